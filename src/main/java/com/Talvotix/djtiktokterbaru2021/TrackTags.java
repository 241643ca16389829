/*
 * Reads the artist, album and year of an MP3 file with mp3agic, taking them from whichever ID3 tag
 * it has and preferring ID3v2.
 */
package com.Talvotix.djtiktokterbaru2021;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

/**
 * The ID3 tags of a track file shown in the track info.
 */
public class TrackTags {
    public final String artist;
    public final String album;
    public final String year;

    public TrackTags(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the ID3v2 tag of an MP3 file, else its ID3v1 tag; null when it has neither.
     */
    static TrackTags read(String path) throws IOException, UnsupportedTagException, InvalidDataException {
        // Mp3File parses the whole file and throws IOException, UnsupportedTagException or
        // InvalidDataException when it can't.
        Mp3File mp3 = new Mp3File(path);
        // In mp3agic the ID3v2 type extends ID3v1, so both tags fit this variable. When a file has
        // both tags, ID3v2 wins.
        ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;
        return (tag == null) ? null : new TrackTags(tag.getArtist(), tag.getAlbum(), tag.getYear());
    }
}
