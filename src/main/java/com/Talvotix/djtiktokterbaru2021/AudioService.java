/*
 * A static holder that the playlist managers update through two hooks. Both hooks just replace the
 * one shared reference, which is volatile so other threads see the latest playlist.
 */
package com.Talvotix.djtiktokterbaru2021;

/**
 * Hooks through which the PlaylistManagers hand the audio service the playlist to play.
 */
public final class AudioService {
    /**
     * The playlist loaded or expanded last.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }
}
