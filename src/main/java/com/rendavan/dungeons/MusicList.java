package com.rendavan.dungeons;

/**
 * The music tracks, each a file in folder.
 */
class MusicList {
    String folder;
    Track[] tracks;
}
