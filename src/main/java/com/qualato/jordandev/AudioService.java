/*
 * Keeps, in a volatile static field, the last playlist PlaylistManager loaded or expanded, so any
 * thread reading it sees the newest reference.
 */
package com.qualato.jordandev;

/**
 * Stand-in for the app's playback service, which is not part of this code. It only keeps the
 * playlist that the playlist service hands it as the one to play.
 */
public class AudioService
{
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }
}
