/*
 * Two-option control driven by a skeleton animation: option 0 plays the "Open" track and option 1
 * plays "Close". The low 8 bits of flags are a state. States 0 and 2 pin Open to its start or end,
 * and other states also save the chosen option and its time. readState and writeState share this
 * layout and must branch on the same states.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class ToggleControl extends AnimationPlayer {
	static final String[] OPTION_NAMES = {"Open", "Close"};
	int flags;
	/**
	 * bits is ORed in unmasked, so a value above 0xFF also sets upper flag bits.
	 */
	void setStateBits(final int bits) {
		this.flags = (bits | (this.flags & 0xFFFFFF00));
	}
	/**
	 * Maps the playing track's name back to its option index. Returns -1 when no clip plays, the
	 * transform is not a SkeletonAnimator, or neither name matches.
	 */
	int getSelectedIndex() {
		if (this.clipIndex >= 0 && this.transform instanceof SkeletonAnimator) {
			final String trackName = ((SkeletonAnimator)this.transform).getTrackName(this.clipIndex);
			if (trackName != null) {
				final String[] names = ToggleControl.OPTION_NAMES;
				for (int length = names.length, i = 0, n = 0; i < length; ++i, ++n) {
					if (trackName.equals(names[i])) {
						return n;
					}
				}
			}
		}
		return -1;
	}
	int getState() {
		return this.flags & 0xFF;
	}
	/**
	 * speedY serves as the track's end time here, as in setOptionValue; other states leave the
	 * clip untouched.
	 */
	void syncFromSource() {
		if (this.transform instanceof SkeletonAnimator) {
			final SkeletonAnimator skeletonAnimator = (SkeletonAnimator)this.transform;
			switch (this.getState()) {
				case 0: {
					this.clipIndex = skeletonAnimator.indexOfTrack(ToggleControl.OPTION_NAMES[0]);
					this.frameTime = 0.0f;
					break;
				}
				case 2: {
					this.clipIndex = skeletonAnimator.indexOfTrack(ToggleControl.OPTION_NAMES[0]);
					if (this.clipIndex >= 0) {
						this.frameTime = skeletonAnimator.tracks[this.clipIndex].speedY;
						break;
					}
					this.frameTime = 0.0f;
					break;
				}
			}
		}
	}
	void readState(final DataInputStream dataInputStream) throws IOException {
		this.flags = dataInputStream.readInt();
		switch (this.getState()) {
			case 2:
			case 0: {
				this.syncFromSource();
				break;
			}
			default: {
				// A saved index of -1 fails setOptionValue's range check and changes nothing.
				this.setOptionValue(dataInputStream.readInt(), dataInputStream.readFloat());
				break;
			}
		}
	}
	void writeState(final DataOutputStream dataOutputStream) throws IOException {
		dataOutputStream.writeInt(this.flags);
		switch (this.getState()) {
			case 2:
			case 0: {
				break;
			}
			default: {
				dataOutputStream.writeInt(this.getSelectedIndex());
				dataOutputStream.writeFloat(this.frameTime);
				break;
			}
		}
	}
	/**
	 * Returns the track index or -1. Reselecting the playing track restarts it only when that
	 * track's id is 0.
	 */
	int selectOption(final int clipIndex) {
		if (this.transform instanceof SkeletonAnimator && clipIndex >= 0 && clipIndex < 2) {
			final SkeletonAnimator skeletonAnimator = (SkeletonAnimator)this.transform;
			final int indexOfTrack = skeletonAnimator.indexOfTrack(ToggleControl.OPTION_NAMES[clipIndex]);
			if (indexOfTrack >= 0) {
				if (this.clipIndex != indexOfTrack) {
					this.clipIndex = indexOfTrack;
					this.frameTime = 0.0f;
					return indexOfTrack;
				}
				if (skeletonAnimator.tracks[indexOfTrack].id == 0) {
					this.frameTime = 0.0f;
					return indexOfTrack;
				}
				return indexOfTrack;
			}
		}
		return -1;
	}
	/**
	 * With speedY 1.5, time 2 becomes 1.5 and -1 becomes 0.
	 */
	int setOptionValue(final int clipIndex, final float time) {
		if (this.transform instanceof SkeletonAnimator && clipIndex >= 0 && clipIndex < 2) {
			final SkeletonAnimator skeletonAnimator = (SkeletonAnimator)this.transform;
			final int indexOfTrack = skeletonAnimator.indexOfTrack(ToggleControl.OPTION_NAMES[clipIndex]);
			if (indexOfTrack >= 0) {
				this.clipIndex = indexOfTrack;
				final float duration = skeletonAnimator.tracks[indexOfTrack].speedY;
				if (time > duration) {
					this.frameTime = duration;
					return indexOfTrack;
				}
				if (time < 0.0f) {
					this.frameTime = 0.0f;
					return indexOfTrack;
				}
				this.frameTime = time;
				return indexOfTrack;
			}
		}
		return -1;
	}
}
