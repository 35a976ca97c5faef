package com.garbevia.down;

/**
 * The tags of a track that the tag dialog shows.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;
    public String year;
}
