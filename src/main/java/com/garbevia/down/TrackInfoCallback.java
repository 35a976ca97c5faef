package com.garbevia.down;

public interface TrackInfoCallback {
    /**
     * @param trackInfo the decoded tags, or null when there are none
     */
    void onResult(TrackInfo trackInfo);
}
