package com.rendavan.dungeons;

/**
 * One music track: its file in the MusicList folder and the byte offset where playback starts.
 */
class Track {
    String file;
    long offset;
}
