package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ScriptedTrigger extends ToggleControl {
	int scriptId;    // must match the id stored in saved state for it to be restored
	Cell owner;

	// The low 8 bits of flags hold the state.
	@Override
	void setStateBits(int i) {
		// Only the low 8 bits are replaced; i must stay in 0..255, or it spills into the pause bit
		// 0x100 and the group bits.
		this.flags = i | this.flags & ~0xff;
	}

	/**
	 * Moves state 2 to 3, or straight to 0 with the owner flag cleared when option 1 cannot be
	 * selected. Any other state returns -1.
	 */
	int tryStart() {
		if (getState() == 2) {
			setStateBits(3);
			if (selectOption(1) < 0) {
				this.clipIndex = -1;
				this.frameTime = 0;
				setStateBits(0);
				owner.clearGateShapes();
			}
			return 1;
		}
		return -1;
	}

	int getPriority() {
		return 0;
	}

	void setPaused() {
		this.flags |= 0x100;
	}

	void clearPaused() {
		this.flags &= ~0x100;
	}

	int getFlags() {
		return 0;
	}

	int getGroup() {
		// Bits 12 and up hold the group; for example, flags 0x3102 gives group 3.
		return (flags & ~0xFFF) >> 12;
	}

	void advanceScript() {
		if (getState() == 2)
			owner.useGateShapes();
	}

	Command route() {
		return null;
	}

	/**
	 * Mirrors tryStart: state 0 goes to 1, or straight to 2 with the flag set when option 0
	 * cannot be selected.
	 */
	int tryEnd() {
		if (getState() == 0) {
			setStateBits(1);
			if (selectOption(0) < 0) {
				this.clipIndex = -1;
				this.frameTime = 0;
				setStateBits(2);
				owner.useGateShapes();
			}
			return 1;
		}
		return -1;
	}

	/**
	 * Finishing state 1 lands in 2 with the flag set; finishing state 3 lands in 0 with it
	 * cleared.
	 */
	void switchState(int dt) {
		if (dt == 1) {
			setStateBits(2);
			owner.useGateShapes();
		} else {
			setStateBits(0);
			owner.clearGateShapes();
		}
	}

	int getResult() {
		return -1;
	}

	// Sets the owner's flag when the trigger is in state 2 or 3, clears it otherwise.
	void finishState() {
		int st = getState();
		if (st == 2 || st == 3)
			owner.useGateShapes();
		else
			owner.clearGateShapes();
	}

	int updateBase(long elapsedMs) {
		return super.advance(elapsedMs);
	}

	// Advances the current clip's timer; switches state once a non-looping clip has finished.
	int advanceTimer(long elapsedMs, int state) {
		int index = this.clipIndex;
		if (index >= 0) {
			Animated animated = this.transform;
			if (animated instanceof SkeletonAnimator) {
				SkeletonAnimator clipAnimated = (SkeletonAnimator) animated;
				SpriteDefinition clip = clipAnimated.tracks[index];
				float duration = clip.speedY;
				if (duration > 0.0F) {
					float elapsed = this.frameTime;
					if (elapsed < duration) {
						float updated = this.frameTime = elapsed + elapsedMs / 1000.0F;
						// Looping clips wrap elapsed and never finish, so they never switch state.
						if (clip.id == 1) {
							while (true) {
								float current = this.frameTime;
								float length = clipAnimated.tracks[this.clipIndex].speedY;
								if (!(current >= length)) {
									return 0;
								}
								this.frameTime = current - length;
							}
						}
						// Elapsed is clamped before switching: 0.9 s into a 1 s clip plus 200 ms
						// gives 1.0, not 1.1.
						if (updated >= duration) {
							this.frameTime = duration;
							switchState(state);
							return 1;
						}
					}
				} else {
					// A clip without a positive duration never finishes here.
					this.frameTime = 0.0F;
				}
			}
		} else {
			switchState(state);
		}
		return 0;
	}

	@Override
	int advance(long elapsedMs) {
		int st = getState();
		// Only the transitional states 1 and 3 advance time.
		if (st != 1 && st != 3) {
			return 0;
		}
		return advanceTimer(elapsedMs, st);
	}

	@Override
	int getState() {
		return this.flags & 0xff;
	}

	@Override
	void readState(DataInputStream in) throws IOException {
		int id = in.readInt();
		// Base state is applied only on a matching id and read into a spare trigger otherwise; the
		// owner flag is synced with the state either way.
		if (scriptId == id) {
			super.readState(in);
		} else {
			new ScriptedTrigger().readBaseState(in);
		}
		finishState();
	}

	private void readBaseState(DataInputStream in) throws IOException {
		super.readState(in);
	}

	@Override
	void writeState(DataOutputStream out) throws IOException {
		// The id goes first so readState() can check it before the base record.
		out.writeInt(scriptId);
		super.writeState(out);
	}

	protected void missingImplementation() {
		throw new AbstractMethodError();
	}
}
