/*
 * Wraps an Android SoundPool for short sounds and an AudioPlayer for music behind a static
 * singleton that init creates and shutdown tears down. Each static entry point checks the instance
 * and the pool or music object and returns 0, false or -1 when one is missing, so calls before
 * init or after shutdown do nothing. Callers run init, then allocatePool and startMusic, before
 * loading or playing anything. startMusic, loadFile, the Safe methods, isPlaying, stopAll, pause,
 * resume and shutdown hold the spin lock around music; setMusicRate, setMusicVolume and the pool
 * calls do not take it.
 */
package com.rendavan.dungeons;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.FileDescriptor;
import java.io.IOException;

final class SoundManager {
	
	/**
	 * Guards the music player across threads; it is static so the static wrappers can take it
	 * without an instance.
	 */
	private static SpinLock lock = new SpinLock();
	
	private static SoundManager instance = null;
	
	/**
	 * Stays null until allocatePool succeeds and again after shutdown; every sound call checks it.
	 */
	private SoundPool pool = null;
	private int streamCount = 0;
	private int maxStreams = 0;
	private AudioPlayer music = null;
	
	private SoundManager() { }
	
	// falls back to fewer streams while the pool cannot be created
	private int loadPool(int streams){
		// Only 1 to 23 streams are tried; any other count returns -1 without touching the pool.
		if(streams > 0 && streams < 24){
			pool = getPool(streams);
			// Each failure steps the count down to 16, then 12, then 10; e.g. 20 tries 20, 16, 12
			// and 10, 11 tries 11 and then 10, and a request of 10 or fewer gets a single attempt.
			while(pool == null && streams > 10){
				if (streams > 16){
					streams = 16;
				}else if(streams > 12){
					streams = 12;
				}else{
					streams = 10;
				}
				pool = getPool(streams);
			}
			streamCount = getOutputSampleRate();
			// On success the count that worked is stored and returned; on failure maxStreams is
			// set to 0 and -1 is returned.
			if(pool != null){
				maxStreams = streams;
				return streams;
			}
			maxStreams = 0;
		}
		return -1;
	}

	private static void stopPlayback(){
		if(instance != null && instance.music != null)
			instance.music.stop();
	}

	private int getOutputSampleRate(){
		// Falls back to 44100 when the audio service or the property is unavailable; a non-numeric
		// property makes parseInt throw NumberFormatException.
		AudioManager audio = (AudioManager) Game.instance2.activity.getSystemService(Context.AUDIO_SERVICE);
		if(audio != null){
			String outSampleRate = audio.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			if(outSampleRate != null){
				return Integer.parseInt(outSampleRate);
			}
		}
		return 44100;
	}

	private static int initMusic(float volume){
		// Creates the player only once; a later call returns 0 and keeps the existing player.
		if(instance != null && instance.music == null){
			instance.music = new AudioPlayer2();
			instance.music.setPosition(volume, 1.f);
			return 1;
		}
		return 0;
	}

	private static boolean loadMusic(String path) throws IOException{
		if(instance != null && instance.music != null){
			return instance.music.load(path);
		}
		return false;
	}

	private static boolean playMusic(){
		if(instance != null && instance.music != null){
			instance.music.setSpeed(1.f);
			return instance.music.isPlaying();
		}
		return false;
	}

	private static boolean playFile(String path) throws IOException{
		if(instance != null && instance.music != null){
			if(instance.music.load(path)){
				instance.music.setSpeed(1.f);
				return instance.music.isPlaying();
			}
		}
		return false;
	}

	private static boolean playRange(String path, long amount, long offset) throws IOException{
		if(instance != null && instance.music != null){
			if(instance.music.loadSegment(path, amount, offset)){
				instance.music.setSpeed(1.f);
				return instance.music.isPlaying();
			}
		}
		return false;
	}

	private static boolean isMusicPlaying(){
		if(instance != null && instance.music != null){
			return instance.music.isLooping();
		}
		return false;
	}
	
	static void pauseAll(){
		if(instance != null){
			instance.pauseInstance();
			// autoPause pauses every active SoundPool stream, and autoResume in resumeAll restarts
			// them.
			if(instance.pool != null)
				instance.pool.autoPause();
		}
	}

	private void pauseInstance(){
		lock.lock();
		if(music != null)
			music.play();
		lock.unlock();
	}
	
	static void resumeAll(){
		if(instance != null){
			instance.resumeInstance();
			if(instance.pool != null)
				instance.pool.autoResume();
		}
	}
	
	private void resumeInstance(){
		lock.lock();
		if(music != null)
			music.pause();
		lock.unlock();
	}
	
	static void stopAll(){
		lock.lock();
		stopPlayback();
		lock.unlock();
	}
	
	private SoundPool getPool(int streams){
		return SoundPoolFactory.create(streams);
	}
	
	static int getStreamCount(){
		if(instance != null)
			return instance.streamCount;
		return 0;
	}
	
	static int allocatePool(int streams){
		if(instance != null)
			return instance.loadPool(streams);
		return -1;
	}
	
	static int startMusic(float volume){
		int ret = 0;
		lock.lock();
		ret = initMusic(volume);
		lock.unlock();
		return ret;
	}
	
	static synchronized void init(){
		// Synchronized together with shutdown, so creation and teardown never interleave.
		instance = new SoundManager();
	}
	
	static int loadFd(FileDescriptor fd, long offset, long length, int sound){
		// The last argument goes to SoundPool.load's priority parameter; without a pool the
		// returned sound id is 0.
		if(instance != null && instance.pool != null )
			return instance.pool.load(fd, offset, length, sound);
		return 0;
	}
	
	static boolean loadFile(String file) throws IOException {
		boolean ret = false;
		lock.lock();
		ret = loadMusic(file);
		lock.unlock();
		return ret;
	}
	
	static final int playSound(int sound, float volume){
		// Plays with the same volume on both channels, priority 1, no loop and normal rate;
		// returns the stream id, or 0 when there is no pool.
		if(instance != null && instance.pool != null)
			return instance.pool.play(sound, volume, volume, 1, 0, 1.f);
		return 0;
	}
	
	static final int playSoundEx(int sound, float lvol, float rvol, int priority, int loop, float speed){
		if(instance != null && instance.pool != null)
			return instance.pool.play(sound, lvol, rvol, priority, loop, speed);
		return 0;
	}
	
	private void disposeMusic(){
		lock.lock();
		if(music != null){
			music.release();
			music = null;
		}
		lock.unlock();
	}
	
	private void releasePool(){
		if(pool != null){
			pool.release();
			pool = null;
		}
		// The counts are reset so that getStreamCount reports 0 after release.
		streamCount = 0;
		maxStreams = 0;
	}
	
	static synchronized void shutdown(){
		if(instance != null){
			// Music is disposed under the lock before the pool is released and the instance
			// cleared.
			instance.disposeMusic();
			instance.releasePool();
			instance = null;
		}
	}

	static void setMusicRate(float speed){
		if(instance != null && instance.music != null)
			instance.music.setVolume(speed);
	}

	static void setMusicVolume(float volume){
		if(instance != null && instance.music != null)
			instance.music.setSpeed(volume);
	}

	static void setSoundVolume(int soundId, float volume){
		if(instance != null && instance.pool != null)
			instance.pool.setVolume(soundId, volume, volume);
	}
	
	static boolean playMusicSafe(){
		boolean ret = false;
		lock.lock();
		ret = playMusic();
		lock.unlock();
		return ret;
	}
	
	static boolean playFileSafe(String filename) throws IOException{
		boolean ret = false;
		lock.lock();
		ret = playFile(filename);
		lock.unlock();
		return ret;
	}
	
	static boolean playRangeSafe(String filename, long amount, long offset) throws IOException{
		boolean ret = false;
		lock.lock();
		ret = playRange(filename, amount, offset);
		lock.unlock();
		return ret;
	}

	static void stopSound(int soundId){
		if(instance != null && instance.pool != null){
			// The stream is silenced and given the lowest priority rather than stopped, so it
			// stays allocated but is the first to be stolen when streams run out.
			instance.pool.setPriority(soundId, 0);
			instance.pool.setVolume(soundId, 0, 0);
		}
	}

	static void stopSoundAndLoop(int soundId){
		if(instance != null && instance.pool != null){
			instance.pool.setPriority(soundId, 0);
			// Setting the loop count to 0 as well lets a looping stream end after its current
			// pass.
			instance.pool.setLoop(soundId, 0);
			instance.pool.setVolume(soundId, 0, 0);
		}
	}

	static boolean isPlaying(){
		boolean ret = false;
		lock.lock();
		ret = isMusicPlaying();
		lock.unlock();
		return ret;
	}
}
