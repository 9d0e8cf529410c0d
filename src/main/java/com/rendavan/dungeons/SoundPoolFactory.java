/*
 * Builds a SoundPool capped at maxStreams simultaneous streams and tagged with game usage and
 * sonification content type.
 */
package com.rendavan.dungeons;

import android.media.AudioAttributes;
import android.media.SoundPool;

abstract class SoundPoolFactory
{
	static SoundPool create(int maxStreams)
	{
		AudioAttributes audioAttributes;
		
		audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
    		.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
			.build();
		return new SoundPool.Builder().setMaxStreams(maxStreams)
			.setAudioAttributes(audioAttributes)
			.build();
	}
}
