package com.Talvotix.djtiktokterbaru2021;

/**
 * Hooks through which the PlaylistManagers hand the audio service the playlist to play.
 */
public final class AudioService {
    /**
     * The playlist loaded last, or null once it has been replaced by its expansion.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    static void playlistLoaded(Playlist loadedPlaylist) {
        onPlaylistLoaded(loadedPlaylist);
    }

    /**
     * The given playlist was replaced by its expansion, so it is no longer kept.
     */
    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        if (playlist == expandedPlaylist) {
            playlist = null;
        }
    }

    static void playlistExpanded(Playlist expandedPlaylist) {
        onPlaylistExpanded(expandedPlaylist);
    }
}
