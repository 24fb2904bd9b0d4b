/*
 * Keeps the last loaded or expanded playlist in one volatile static field, and each callback
 * replaces it.
 */
package com.torvalin.djslowseberkassinar;

/**
 * Holds the playlist that the audio service plays, as the PlaylistManager hands it on.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {

        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {

        AudioService.playlist = playlist;
    }
}
