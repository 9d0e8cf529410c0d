/*
 * Streams audio from a game asset through a MediaExtractor, a decoder and an audio output, with
 * decoding done on its own thread. The calling thread steers that thread only through a shared
 * DecodeState: it writes a command code, the loop clears the code once it has handled it, and the
 * loop reports its own condition in loopState. The integer state records the player's stage and is
 * negated while suspended, with lastState holding the stage to return to. play suspends, pause
 * resumes and reopens a released source, and stop suspends with the decoder resources released.
 */
package com.rendavan.dungeons;

import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

final class AudioPlayer2 extends AudioPlayer {
    private AudioOutput audioTrack;
    private MediaExtractor extractor;
    private VideoDecoder codec;
    private float volume;
    /**
     * Holds the state saved at suspension. A value of -1 means the player is not suspended, which
     * lets play and pause each act once per suspension.
     */
    private int lastState = -1;
    private SourceInfo sourceInfo = null;
    /**
     * Extractor sample time in microseconds, taken when resources are released from a state above
     * 2. The source seeks back to it on reopening in state 4 or 5.
     */
    private long savedPosition = -1;
    /**
     * Used only as a factor on volume: the output gain is volume times this value.
     */
    private float speed = 1.0f;
    /**
     * Taken by the methods that send commands, so those callers do not interleave their writes to
     * decodeState.command.
     */
    SpinLock lock = new SpinLock();
    /**
     * Shared with the decode thread. It is null before the first startDecoder and after
     * releaseAll.
     */
    DecodeState decodeState = null;
    /**
     * 1 is idle, 3 source opened, 5 decoder running, 4 pause sent, 2 loop stopped and 0 released.
     * A failed command adds 100 (102, 104, 105), and suspension stores the value negated.
     */
    private int state = 1;

    /**
     * Stops the decode thread before releasing the extractor, decoder and output it uses, so the
     * loop does not touch released objects. The output is muted before it is stopped.
     */
    private void releaseAll() {
        stopDecoder();
        if (this.extractor != null) {
            this.extractor.release();
            this.extractor = null;
        }
        if (this.codec != null) {
            this.codec.stop();
            this.codec.release();
            this.codec = null;
        }
        if (this.audioTrack != null) {
            this.audioTrack.setVolume(0.0f);
            this.audioTrack.stop();
            this.audioTrack.release();
            this.audioTrack = null;
        }
        if (this.decodeState != null) {
            this.decodeState.reset();
            this.decodeState = null;
        }
    }

    /**
     * Only needed while the loop is paused (loopState 1). The caller spins until the loop has set
     * signaled, then notifies under the same monitor. Because the loop sets signaled and waits
     * while holding that monitor, the notify cannot come before the wait.
     */
    private void awaitDecodeSignal() {
        if (this.decodeState.loopState == 1) {
            while (!this.decodeState.signal.signaled) {
            }
            synchronized (this.decodeState.signal) {
                if (this.decodeState.signal.signaled) {
                    this.decodeState.signal.notifyAll();
                }
            }
        }
    }

    /**
     * Returns false when no decode state exists or the wait for the previous command is
     * interrupted; otherwise it returns true, even when nothing was sent. A pause (2) is written
     * only while the loop runs (loopState 0). Any other command is written and the loop is woken
     * if paused. With waitDone, the result says whether the loop consumed the command.
     */
    private boolean sendCommand(int command, boolean waitDone) {
        if (this.decodeState == null || !waitForCommand()) {
            return false;
        }
        if (this.decodeState.loopState > -1) {
            if (command == 2) {
                if (this.decodeState.loopState == 0) {
                    this.decodeState.command = command;
                    if (waitDone) {
                        return waitForCommand();
                    }
                }
            } else {
                this.decodeState.command = command;
                awaitDecodeSignal();
                if (waitDone) {
                    return waitForCommand();
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Runs on the decode thread. Each pass applies a pending command, blocks on the signal while
     * paused, then feeds one input sample and drains one output buffer, each with a 5000 timeout.
     * Once loopState drops below 0 or finished is set, it sets loopState to -3 and returns.
     */
    private void decodeLoop(DecodeState state) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        state.loopState = 0;
        boolean outputStarted = false;
        while (true) {
            // 0 while input is fed, 4 once the end-of-stream buffer has been queued
            int inputFlags = 0;
            while (true) {
                stop: {
                    if (state.loopState >= 0 && !state.finished) {
                        if (state.command != 0) {
                            // Commands -2 and 1 both end the loop. If the output has started, it
                            // is muted, paused, flushed and stopped first.
                            if (state.command == -2 || state.command == 1) {
                                state.loopState = -2;
                                if (outputStarted) {
                                    this.audioTrack.setVolume(0.0f);
                                    this.audioTrack.pause();
                                    this.audioTrack.flush();
                                    this.audioTrack.stop();
                                }
                                state.command = 0;
                                break stop;
                            }
                            // Pause (2) and resume (3) only touch the output after it has started
                            // playing.
                            if (state.command == 2) {
                                state.loopState = 1;
                                if (outputStarted) {
                                    this.audioTrack.pause();
                                }
                            } else if (state.command == 3) {
                                state.loopState = 0;
                                if (outputStarted) {
                                    this.audioTrack.setVolume(getEffectiveVolume());
                                    this.audioTrack.play();
                                }
                            }
                            state.command = 0;
                        }
                        if (state.loopState == 1) {
                            // signaled is set inside the monitor before waiting, so
                            // awaitDecodeSignal can notify only once this thread is in wait. An
                            // interrupt ends the loop.
                            synchronized (state.signal) {
                                state.signal.signaled = true;
                                try {
                                    state.signal.wait();
                                    state.signal.signaled = false;
                                } catch (InterruptedException e) {
                                    state.loopState = -2;
                                    state.signal.signaled = false;
                                    break stop;
                                }
                                continue;
                            }
                        }
                        if (state.loopState == 0 && state.command == 0) {
                            // Input is fed until the end-of-stream buffer has been queued.
                            // inputFlags stays 4 until the outer loop restarts after the decoder
                            // has flushed.
                            if (!state.finished && inputFlags == 0) {
                                int inputBufferId = this.codec.dequeueInput(5000);
                                if (inputBufferId >= 0) {
                                    ByteBuffer inputBuffer = this.codec.getInputBuffer(inputBufferId);
                                    if (!state.finished) {
                                        int sampleSize = this.extractor.readSampleData(inputBuffer, 0);
                                        long presentationTimeUs = this.extractor.getSampleTime();
                                        // When no data is left, the extractor is rewound to the
                                        // start and an empty end-of-stream buffer is queued, so
                                        // the stream plays again from the top.
                                        if (sampleSize <= 0) {
                                            this.extractor.seekTo(0L, 1);
                                            presentationTimeUs = 0;
                                            inputFlags = 4;
                                            sampleSize = 0;
                                        } else {
                                            this.extractor.advance();
                                        }
                                        this.codec.queueInput(inputBufferId, 0, sampleSize, presentationTimeUs, inputFlags);
                                    } else {
                                        this.codec.queueInput(inputBufferId, 0, 0, 0L, 4);
                                    }
                                }
                            }
                            // Rechecks after the input step so that a command arriving meanwhile
                            // is handled before the thread blocks on output.
                            if (state.command != 0 || state.finished) {
                                continue;
                            }
                            int outputBufferId = this.codec.dequeueOutput(info, 5000);
                            if (outputBufferId >= 0) {
                                if (info.size > 0) {
                                    ByteBuffer outputBuffer = this.codec.getOutputBuffer(outputBufferId, info);
                                    if (!state.finished) {
                                        // A full write needs nothing more. After a short write,
                                        // the output is started the first time, then the rest is
                                        // written from the offset. For example, a size of 4096
                                        // with 1024 accepted leaves remaining 3072 at info.offset
                                        // + 1024.
                                        int writeResult = this.audioTrack.write(outputBuffer, info.size);
                                        if (writeResult != info.size && !state.finished) {
                                            if (writeResult >= 0) {
                                                if (!outputStarted) {
                                                    this.audioTrack.setVolume(getEffectiveVolume());
                                                    this.audioTrack.play();
                                                    outputStarted = true;
                                                }
                                                int offset = info.offset + writeResult;
                                                int remaining = info.size - writeResult;
                                                // Only zero-byte writes use up a retry, 10 ms apart,
                                                // for at most 50 of them. A negative result, finish
                                                // or interrupt ends the loop instead.
                                                int retries = 50;
                                                while (true) {
                                                    if (remaining <= 0 || retries <= 0) {
                                                        break;
                                                    }
                                                    ((Buffer) outputBuffer).position(offset);
                                                    int retryResult = this.audioTrack.write(outputBuffer, remaining);
                                                    offset += retryResult;
                                                    remaining -= retryResult;
                                                    if (retryResult <= 0) {
                                                        if (retryResult != 0) {
                                                            state.loopState = -2;
                                                            break;
                                                        }
                                                        if (state.finished) {
                                                            state.loopState = -2;
                                                            break;
                                                        }
                                                        retries--;
                                                        try {
                                                            Thread.sleep(10L);
                                                            if (state.finished) {
                                                                state.loopState = -2;
                                                                break;
                                                            }
                                                        } catch (InterruptedException e) {
                                                            state.loopState = -2;
                                                            break;
                                                        }
                                                    }
                                                }
                                            } else {
                                                state.loopState = -2;
                                            }
                                        }
                                        ((Buffer) outputBuffer).clear();
                                    }
                                }
                                this.codec.releaseOutput(outputBufferId);
                                if ((info.flags & 4) != 0) {
                                    // end of stream reached: flush and start feeding the rewound extractor again
                                    this.codec.flush();
                                    break;
                                }
                                continue;
                            }
                            // -2 is handled as a new output format, whose sample rate is passed to
                            // the output. -3 refreshes the decoder's output buffers.
                            if (outputBufferId == -2) {
                                MediaFormat outputFormat = this.codec.getOutputFormat();
                                this.audioTrack.setRate(outputFormat.getInteger("sample-rate"));
                                continue;
                            }
                            if (outputBufferId == -3) {
                                this.codec.refreshOutputBuffers();
                            }
                        }
                        continue;
                    }
                }
                state.loopState = -3;
                return;
            }
        }
    }

    /**
     * Polls every 5 ms until the loop has cleared the command or has stopped (loopState -1 or
     * less). It returns false only if interrupted.
     */
    private boolean waitForCommand() {
        while (this.decodeState.command != 0 && this.decodeState.loopState > -1) {
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Busy-waits until the loop has exited (loopState -3).
     */
    private void waitForThreadStop() {
        while (this.decodeState.loopState > -3) {
            Thread.yield();
        }
    }

    /**
     * For example, volume 0.8 with speed 0.5 gives a gain of 0.4.
     */
    private float getEffectiveVolume() {
        return this.volume * this.speed;
    }

    private boolean resetToIdle() {
        this.state = 1;
        return true;
    }

    /**
     * Opens the asset and builds the extractor, decoder and output from track 0. A length of -1
     * means up to the end of the asset, and offset is relative to the asset's start. The
     * descriptor is closed once the extractor has it. sourceInfo keeps the arguments so the same
     * segment can be reopened later, and state becomes 3.
     */
    private boolean openSource(String assetPath, long offset, long length) throws IOException {
        AssetFileDescriptor afd = Game.instance.activity.getAssets().openFd(assetPath);
        if (length == -1) {
            length = afd.getLength();
        }
        this.extractor = new MediaExtractor();
        try {
            this.extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset() + offset, length);
        } finally {
            afd.close();
        }
        this.extractor.selectTrack(0);
        MediaFormat format = this.extractor.getTrackFormat(0);
        this.codec = VideoDecoder.create(format);
        this.codec.start();
        // The channel argument is 4 for a one-channel track and 12 for any other channel count.
        this.audioTrack = AudioOutput.createOutput(format.getInteger("sample-rate"), format.getInteger("channel-count") == 1 ? 4 : 12, 24000);
        this.audioTrack.setVolume(getEffectiveVolume());
        if (this.sourceInfo == null) {
            this.sourceInfo = new SourceInfo();
        }
        this.sourceInfo.path = assetPath;
        this.sourceInfo.offset = offset;
        this.sourceInfo.length = length;
        this.state = 3;
        return true;
    }

    void releaseAndReset() {
        releaseAll();
        this.state = 1;
    }

    /**
     * Starts or resumes the decode thread, returning 5 on success and 105 when the command could
     * not be sent.
     */
    int getPlayingState() {
        return startDecoder() ? 5 : 105;
    }

    /**
     * Sends command 1, which ends the decode loop, returning 2 on success and 102 otherwise.
     */
    int getPausedState() {
        return startOutput() ? 2 : 102;
    }

    /**
     * Suspends the player: it saves the state once, sends a pause to a running decoder (5 becomes
     * 4 or 104), and stores the result negated. Repeated calls do nothing until pause.
     */
    @Override
    void play() {
        if (this.lastState == -1) {
            this.lastState = this.state;
            if (this.state == 5) {
                this.state = getSeekingState();
            }
            this.state = -this.state;
        }
    }

    /**
     * Resumes from a suspension. If the output was released meanwhile, the player returns to idle;
     * for a saved state above 1 it reopens the source, and for states 4 and 5 it also seeks back
     * to savedPosition. States 2, 4 and 5 are re-entered through their command; other saved states
     * are restored unchanged.
     */
    @Override
    void pause() {
        if (this.lastState > -1) {
            if (this.lastState > 0) {
                if (this.audioTrack == null) {
                    resetToIdle();
                    if (this.lastState > 1) {
                        try {
                            openSource(this.sourceInfo.path, this.sourceInfo.offset, this.sourceInfo.length);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (this.lastState == 5 || this.lastState == 4) {
                            this.extractor.seekTo(this.savedPosition, 0);
                        }
                    }
                }
                if (this.lastState == 2) {
                    this.state = getPausedState();
                } else if (this.lastState == 4) {
                    this.state = getSeekingState();
                } else if (this.lastState == 5) {
                    this.state = getPlayingState();
                } else {
                    this.state = this.lastState;
                }
            } else {
                this.state = this.lastState;
            }
            this.lastState = -1;
        }
    }

    /**
     * When already suspended, a player whose resources are live and whose saved state is above 2
     * records its position, stops the loop and is marked -2. Its resources are then released, and
     * lastState is left as it was.
     */
    @Override
    void stop() {
        if (this.lastState > -1) {
            if (this.audioTrack != null) {
                if (this.lastState > 2) {
                    this.savedPosition = this.extractor.getSampleTime();
                    this.state = getPausedState();
                    this.state = -2;
                }
                releaseAll();
                return;
            }
            return;
        }
        // Not suspended: record the state and, above 2, the extractor position; stop a playing loop
        // (saved as 2), release and store the state negated.
        this.lastState = this.state;
        if (this.audioTrack != null) {
            if (this.state > 2) {
                this.savedPosition = this.extractor.getSampleTime();
            }
            if (this.state == 5) {
                getPausedState();
                this.state = 2;
            }
            releaseAll();
        }
        this.state = -this.state;
    }

    @Override
    boolean load(String assetPath) throws IOException {
        return loadSegment(assetPath, 0L, -1L);
    }

    /**
     * Refuses while released (0) or suspended (negative). A loaded player stops its loop, unless
     * already at 2, and is released before the new source opens.
     */
    @Override
    boolean loadSegment(String assetPath, long offset, long length) throws IOException {
        if (this.state < 1) {
            return false;
        }
        if (this.state >= 2) {
            if (this.state != 2) {
                this.state = getPausedState();
            }
            releaseAndReset();
        }
        return openSource(assetPath, offset, length);
    }

    void reopenSource() {
        try {
            openSource(this.sourceInfo.path, this.sourceInfo.offset, this.sourceInfo.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    void release() {
        if (this.audioTrack != null) {
            if (this.state > 2) {
                this.state = getPausedState();
            }
            releaseAll();
        }
        // State 0 marks the player released, so loadSegment refuses it afterwards.
        this.state = 0;
    }

    @Override
    void setVolume(float value) {
        this.volume = value;
        if (this.audioTrack != null) {
            this.audioTrack.setVolume(this.volume * this.speed);
        }
    }

    @Override
    void setSpeed(float value) {
        this.speed = value;
        if (this.audioTrack != null) {
            this.audioTrack.setVolume(this.volume * this.speed);
        }
    }

    /**
     * Sets both factors of the output gain at once: value as volume and position as speed.
     */
    @Override
    void setPosition(float value, float position) {
        this.volume = value;
        this.speed = position;
        if (this.audioTrack != null) {
            this.audioTrack.setVolume(this.volume * this.speed);
        }
    }

    @Override
    boolean isPlaying() {
        // States 2 to 4 restart decoding; from state 2 the source is opened again first. Returns
        // true only when the state reaches 5.
        if (this.state >= 2 && this.state < 5) {
            if (this.state == 2) {
                reopenSource();
            }
            this.state = getPlayingState();
            return this.state == 5;
        }
        return false;
    }

    @Override
    boolean isLooping() {
        // Unloads an opened source and returns to idle. Returns false when nothing is loaded
        // (state 1 or below).
        if (this.state <= 1) {
            return false;
        }
        if (this.state > 2) {
            this.state = getPausedState();
        }
        releaseAndReset();
        this.state = 1;
        return true;
    }

    boolean pauseOutput() {
        this.lock.lock();
        boolean r = sendCommand(2, false);
        this.lock.unlock();
        return r;
    }

    boolean startDecoder() {
        boolean r;
        this.lock.lock();
        // The first call creates the shared state and the thread, with loopState set to 0 before
        // the thread starts so sendCommand sees a running loop at once. Later calls send resume
        // (3).
        if (this.decodeState == null) {
            this.decodeState = new DecodeState();
            this.decodeState.loopState = 0;
            new Thread() {
                @Override
                public void run() {
                    AudioPlayer2.this.decodeLoop(AudioPlayer2.this.decodeState);
                }
            }.start();
            r = true;
        } else {
            r = sendCommand(3, false);
        }
        this.lock.unlock();
        return r;
    }

    boolean startOutput() {
        this.lock.lock();
        boolean r = sendCommand(1, false);
        this.lock.unlock();
        return r;
    }

    boolean stopDecoder() {
        boolean r = true;
        this.lock.lock();
        // Sends -2 and waits for the loop to exit. If the command cannot be delivered, finished is
        // set so the loop exits on its own, and false is returned.
        if (this.decodeState != null) {
            boolean sent = sendCommand(-2, true);
            if (sent) {
                waitForThreadStop();
            } else {
                this.decodeState.finished = true;
                r = sent;
            }
        }
        this.lock.unlock();
        return r;
    }

    /**
     * Sends pause (2), returning 4 on success and 104 otherwise.
     */
    int getSeekingState() {
        return pauseOutput() ? 4 : 104;
    }

    class SourceInfo {
        long length;
        long offset;
        String path;

        SourceInfo() {
        }
    }

    class DecodeState {
        /**
         * Pending command: 0 means none, -2 or 1 end the loop, 2 pauses and 3 resumes.
         */
        volatile int command = 0;
        /**
         * Set by reset or by a failed stop; the loop exits at its next check.
         */
        volatile boolean finished = false;
        final Signal signal = new Signal();
        /**
         * -1 means not started or reset, 0 running, 1 paused, -2 ending and -3 exited.
         */
        volatile int loopState = -1;

        DecodeState() {
        }

        void reset() {
            AudioPlayer2.this.decodeState.finished = true;
            AudioPlayer2.this.decodeState.command = 0;
            AudioPlayer2.this.decodeState.loopState = -1;
        }

        class Signal {
            volatile boolean signaled = false;

            Signal() {
            }
        }
    }
}
