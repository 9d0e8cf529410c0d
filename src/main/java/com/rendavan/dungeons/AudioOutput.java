/*
 * Wraps an Android AudioTrack for 16-bit PCM playback. Subclasses supply write and setVolume,
 * while the transport calls go straight to the shared track field. A subclass therefore has to set
 * that field before any of those calls.
 */
package com.rendavan.dungeons;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

abstract class AudioOutput {
	protected AudioTrack track;

	abstract int write(ByteBuffer buffer, int elements);

	abstract void setVolume(float f);

	void play() {
		track.play();
	}

	void pause() {
		track.pause();
	}

	void stop() {
		track.stop();
	}

	void flush() {
		track.flush();
	}

	void release() {
		track.release();
	}

	int setRate(int hertz) {
		return track.setPlaybackRate(hertz);
	}

	static AudioOutput createOutput(int sampleRate, int channels, int bufferHint) {
		int minimum = AudioTrack.getMinBufferSize(sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT);
		// A hint above the minimum is rounded to the nearest whole multiple of it: a minimum of
		// 4096 and a hint of 10000 give round(2.44) = 2, so 8192 bytes. A hint at or below the
		// minimum uses the minimum.
		int bufferSize = (minimum < bufferHint) ? minimum * Math.round((float) bufferHint / (float) minimum) : minimum;
		return new AndroidAudioOutput(sampleRate, channels, bufferSize);
	}
}
