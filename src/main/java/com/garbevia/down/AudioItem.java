package com.garbevia.down;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public String title;
    public String url;
    public String description;
    public String trackType;
}
