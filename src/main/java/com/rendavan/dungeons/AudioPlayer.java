/*
 * Abstract playback contract: load a whole asset or a byte segment of one, then control playing,
 * pausing, volume, speed, position and release.
 */
package com.rendavan.dungeons;

import java.io.IOException;

abstract class AudioPlayer {
    abstract void play();

    abstract void pause();

    abstract void stop();

    abstract boolean load(String assetPath) throws IOException;

    abstract boolean loadSegment(String assetPath, long segmentOffset, long segmentLength) throws IOException;

    abstract void release();

    abstract void setVolume(float volume);

    abstract void setSpeed(float speed);

    abstract void setPosition(float x, float y);

    abstract boolean isPlaying();

    abstract boolean isLooping();
}
