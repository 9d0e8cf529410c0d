/*
 * Streams 16-bit PCM sound through one Android AudioTrack, built from game-usage music attributes
 * and the given sample rate and channel mask; setVolume and write go straight to that track.
 */
package com.rendavan.dungeons;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

class AndroidAudioOutput extends AudioOutput
{
	AndroidAudioOutput(int sampleRate, int channels, int bufferSize)
	{
		AudioAttributes attributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
		
		AudioFormat format = new AudioFormat.Builder()
				.setSampleRate(sampleRate)
				.setChannelMask(channels)
				.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
				.build();

		this.track = new AudioTrack(attributes, format, bufferSize, AudioTrack.MODE_STREAM, 0);
	}

	@Override
	void setVolume(float volume)
	{
		this.track.setVolume(volume);
	}

	@Override
	int write(ByteBuffer buffer, int length)
	{
		// Blocking mode waits until the bytes are queued, and returns the track's own count or
		// negative error code.
		return this.track.write(buffer, length, AudioTrack.WRITE_BLOCKING);
	}
}
