package com.garbevia.down;

import java.nio.charset.StandardCharsets;

/**
 * The raw ID3v1 tag of a track (128 bytes starting with "TAG"), decoded on request.
 */
public class TrackTag {
    /** The ID3v1 genres 0 to 79; other numbers are shown as they are. */
    private static final String[] GENRES = {"Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk",
            "Grunge", "Hip-Hop", "Jazz", "Metal", "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae",
            "Rock", "Techno", "Industrial", "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack",
            "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance", "Classical",
            "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise", "AlternRock", "Bass",
            "Soul", "Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic",
            "Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream", "Southern Rock",
            "Comedy", "Cult", "Gangsta", "Top 40", "Christian Rap", "Pop/Funk", "Jungle", "Native American",
            "Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes", "Trailer", "Lo-Fi", "Tribal",
            "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock"};

    private final byte[] tag;

    public TrackTag(byte[] tag) {
        this.tag = tag;
    }

    /** Hands the decoded tag to the callback. */
    public void decode(TrackInfoCallback callback) {
        TrackInfo info = new TrackInfo();
        info.artist = text(33, 30);
        info.album = text(63, 30);
        info.year = text(93, 4);
        int genre = tag[127] & 0xff;
        info.genre = genre < GENRES.length ? GENRES[genre] : (genre == 255 ? "" : String.valueOf(genre));
        callback.onResult(info);
    }

    /** A fixed-width field: Latin-1, ending at the first NUL, trimmed. */
    private String text(int offset, int length) {
        int end = offset;
        while (end < offset + length && tag[end] != 0) {
            end++;
        }
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}
