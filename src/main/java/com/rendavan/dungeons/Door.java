/*
 * Drives a door through a five-step cycle kept in the low byte of state. Steps 0 and 2 are resting
 * steps, 1 plays the Open clip and ends in 2, 3 plays Close and ends in 0, and 4 plays Open again
 * after a closing door was stopped. When counter is 0, tick starts or reverses motion; advance
 * moves the clip time each frame and moves the step on when a clip ends. The 0x8000 bit records
 * whether this door's spot sides are on its Cell, and lock phases 256 and 512 make a closing door
 * bounce off the focus cell or the units on its tile. write and readState save and restore the
 * same fields in the same order.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

class Door extends AnimationPlayer {

	/**
	 * Position in this array is the animation index taken by selectAnimation, setAnimationAt and
	 * seekAnimation and saved by write; 0 is the Open clip and 1 the Close clip.
	 */
	static final String[] animNames = { "Open", "Close" }; 
	
	/**
	 * Compared with the saved id in readState; on a mismatch the saved record is read past and not
	 * applied.
	 */
	int typeId;
	/**
	 * The low four bits give the kind that getKind uses to pick the move sound; bit 128 turns on
	 * the blocking-threshold computation.
	 */
	int flags;
	// low byte: step, bits 0xf00: lock flags, bit 0x8000: tile bits applied
	int state;
	/**
	 * Kept within 0..255 by the increment and decrement helpers; tick only starts or reverses
	 * motion while it is 0.
	 */
	int counter;
	/**
	 * Passed to the tile's addSpotSides and removeSpotSides to name this door's side.
	 */
	int index;
	/**
	 * speedA is the Close-clip progress at which a blocked door gives way, and speedB is the
	 * Open-clip progress at which the bouncing door starts closing again; both are set by
	 * computeSpeeds.
	 */
	float speedA;
	float speedB;

	/**
	 * Milliseconds to wait between bounces while phase 512 holds; while it is nonzero, advance
	 * only counts it down.
	 */
	int timer = 0;

	/**
	 * Set by attachTo; every method that positions a sound or changes spot sides dereferences it.
	 */
	Cell tile;
	/**
	 * Handle returned by playSoundAt for the move sound, 0 when there is none; it is deleted
	 * before a new one starts and when a move ends.
	 */
	int pendingHandle = 0;
	
	/**
	 * Reads exactly what write produced, in the same order. Nothing is applied unless the saved
	 * type id matches this door; another door's record is read past.
	 */
	void readState(DataInputStream stream) throws IOException {
		int loadedId = stream.readInt();
		if(this.typeId == loadedId) {
			// The bit from before the load is kept so the tile only changes when the saved bit
			// differs; for example, a saved 0x8000 over a cleared bit calls engageTile.
			int oldGate = this.state & 32768;
			this.counter = stream.readUnsignedShort();
			this.state = stream.readUnsignedShort();
			int newGate = this.state & 32768;
			if(newGate != oldGate) {
				if(oldGate != 0) {
					this.releaseTile();
				} else {
					this.engageTile();
				}
			}

			// Lock data is present only when the saved lock bits are nonzero, as write produces
			// it.
			if(this.getLockFlags() != 0) {
				this.timer = stream.readInt();
				this.speedA = stream.readFloat();
				this.speedB = stream.readFloat();
			}

			int state = this.getState();
			// Moving steps restore their exact clip and time; resting steps 0 and 2 rebuild their
			// pose from the step alone.
			if(state != 2 && state != 0) {
				this.seekAnimation(stream.readInt(), stream.readFloat());
			} else {
				this.applyStateAnimation();
			}
		} else {
			// The skipped record holds counter and state, then 12 bytes (an int and two floats)
			// when lock bits are set, then 8 bytes (an int and a float) when the step is neither 0
			// nor 2.
			stream.readUnsignedShort();
			int skipped = stream.readUnsignedShort();
			if((skipped & 3840) != 0) {
				stream.skipBytes(12);
			}
			if((skipped & 255) != 2 && (skipped & 255) != 0) {
				stream.skipBytes(8);
			}
		}
	}

	/**
	 * Saturates at 255 so the value always fits the unsigned short written by write.
	 */
	int incrementCounter() {
		if(this.counter < 255) {
			this.counter += 1;
		}

		return this.counter;
	}

	/**
	 * Handles tick for steps 0, 3 and 4: it opens a resting door, reverses a closing one, or ends
	 * a bounce. It returns 1 only when opening starts from step 0.
	 */
	int update2() {
		if(this.counter == 0) {
			int state = this.getState();
			float frame;
			if(state == 0) {
				this.setStep(1);
				// With no Open clip, the door goes straight to the open rest step 2 on clip 0 at
				// time 0 and removes its spot sides.
				int anim = this.selectAnimation(0);
				if(anim < 0) {
					this.clipIndex = 0;
					this.frameTime = 0.0F;
					this.setStep(2);
					this.disengage();
				}
				this.updateSprite();
				return 1;
			}

			if(state == 3) {
				int trackIdx = this.clipIndex;
				if(trackIdx >= 0 && this.transform instanceof SkeletonAnimator) {
					SkeletonAnimator tracksdata = (SkeletonAnimator)this.transform;
					frame = tracksdata.tracks[trackIdx].speedY;
					if(frame > 0.0F) {
						// Reversing resumes at the mirrored point. For example, Close of length
						// 2.0 at time 0.5 gives progress 0.25, and an Open clip of length 1.0
						// resumes at 1.0 × 0.75 = 0.75.
						float progress = this.frameTime / frame;
						int anim = this.selectAnimation(0);
						if(anim < 0) {
							this.clipIndex = 0;
							this.frameTime = 0.0F;
							this.setStep(2);
							this.disengage();
						} else {
							frame = tracksdata.tracks[this.clipIndex].speedY;
							this.frameTime = frame * (1.0F - progress);
							this.setStep(1);
						}
					}
				}

				// Clearing the lock phase ends any bounce cycle, so advance takes the plain
				// animation path again.
				this.setPhase(0);
			} else if(state == 4) {
				// A bouncing door keeps its current Open clip and time and simply becomes an
				// opening door.
				this.setStep(1);
				this.setPhase(0);
			}
		}

		return -1;
	}

	/**
	 * Replaces the previous move sound with one chosen by kind, played at the door's position plus
	 * the tile origin. Kinds 1 and 2 share one effect, as do 3 and 15; any other kind uses the
	 * default.
	 */
	void updateSprite() {
		if(this.pendingHandle != 0) {
			Game.instance.deleteBuffer(this.pendingHandle);
		}

		IndexPair entity;
		float x;
		switch(this.getKind()) {
		case 1:
			entity = Game.instance.doorEffectKind1;
			break;
		case 2:
			entity = Game.instance.doorEffectKind1;
			break;
		case 3:
			entity = Game.instance.doorEffectKind3;
			break;
		case 4:
			entity = Game.instance.doorEffectKind4;
			break;
		default:
			entity = Game.instance.defaultDoorEffect;
			break;
		case 15:
			entity = Game.instance.doorEffectKind3;
		}

		Game game = Game.instance;
		x = this.positionX + this.tile.originX;
		float y = positionY + this.tile.originY;
		this.pendingHandle = game.playSoundAt(x, y, entity);
	}

	/**
	 * Stops the move sound and plays the impact effect at the door's position; the new handle is
	 * not stored in pendingHandle.
	 */
	void playEffect() {
		this.releaseSprite();
		IndexPair entity = this.getKind() == 2 ? Game.instance.doorImpactEffect : Game.instance.doorImpactEffect;

		float x = this.positionX + this.tile.originX;
		float y = positionY + this.tile.originY;
		Game.instance.playSoundAt(x, y, entity);
	}

	/**
	 * Adds elapsed milliseconds to the clip time and returns the share played. Tracks with id 1
	 * wrap; others clamp and report 1.0, as does a door with no clip, a zero-length clip or a
	 * finished clip. Example: length 2.0, time 0.5 and elapsed 500 give time 1.0 and a result of
	 * 0.5.
	 */
	float advanceProgress(long elapsed) {
		int trackIndex = this.clipIndex;
		if(trackIndex >= 0 && this.transform instanceof SkeletonAnimator) {
			SkeletonAnimator tracks = (SkeletonAnimator)this.transform;
			SpriteDefinition track = tracks.tracks[trackIndex];
			if(track.speedY > 0.0F) {
				if(this.frameTime < track.speedY) {
					this.frameTime += (float)elapsed / 1000.0F;
					if(track.id == 1) {
						while(this.frameTime >= tracks.tracks[this.clipIndex].speedY) {
							this.frameTime -= tracks.tracks[this.clipIndex].speedY;
						}
					} else if(this.frameTime >= track.speedY) {
						this.frameTime = track.speedY;
						return 1.0F;
					}

					return this.frameTime / tracks.tracks[this.clipIndex].speedY;
				}
			} else {
				this.frameTime = 0.0F;
			}
		}

		return 1.0F;
	}

	/**
	 * Called when a moving clip ends. Finishing step 1 rests the door at 2 and removes its spot
	 * sides; finishing any other step rests it at 0.
	 */
	void onAnimationEnd(int lastState) {
		if(lastState == 1) {
			this.setStep(2);
			this.disengage();
		} else {
			this.setStep(0);
		}

	}

	/**
	 * Lock data and animation data are written only under the same conditions that readState
	 * tests, so both sides must change together.
	 */
	void write(DataOutputStream stream) throws IOException {
		stream.writeInt(this.typeId);
		stream.writeShort(this.counter);
		stream.writeShort(this.state);
		if(this.getLockFlags() != 0) {
			stream.writeInt(this.timer);
			stream.writeFloat(this.speedA);
			stream.writeFloat(this.speedB);
		}

		int state = this.getState();
		if(state != 2 && state != 0) {
			stream.writeInt(this.findAnimationIndex());
			stream.writeFloat(this.frameTime);
		}

	}

	/**
	 * Returns the track index for animNames[animIndex], or -1. Switching to another track restarts
	 * it at time 0; reselecting the same track restarts it only when that track's id is 0.
	 */
	int selectAnimation(int animIndex) {
		if(this.transform instanceof SkeletonAnimator && animIndex >= 0 && animIndex < 2) {
			SkeletonAnimator tracks = (SkeletonAnimator)this.transform;
			int trackIdx = tracks.indexOfTrack(animNames[animIndex]);
			if(trackIdx >= 0) {
				if(this.clipIndex != trackIdx) {
					this.clipIndex = trackIdx;
					this.frameTime = 0.0F;
				} else if(tracks.tracks[trackIdx].id == 0) {
					this.frameTime = 0.0F;
				}

				return trackIdx;
			}
		}

		return -1;
	}

	/**
	 * Clamps progress to 0..1 and sets the clip time to that share of the clip's length; for
	 * example, 0.4 on a 2.0 clip gives time 0.8.
	 */
	int setAnimationAt(int animIndex, float progress) {
		if(this.transform instanceof SkeletonAnimator && animIndex >= 0 && animIndex < 2) {
			SkeletonAnimator tracks = (SkeletonAnimator)this.transform;
			int trackIdx = tracks.indexOfTrack(animNames[animIndex]);
			if(trackIdx >= 0) {
				this.clipIndex = trackIdx;
				if(progress > 1.0F) {
					progress = 1.0F;
				} else if(progress < 0.0F) {
					progress = 0.0F;
				}

				this.frameTime = progress * tracks.tracks[trackIdx].speedY;
				return trackIdx;
			}
		}

		return -1;
	}

	/**
	 * Works like setAnimationAt but takes an absolute time clamped to the clip length. readState
	 * passes the saved index here, and an index of -1 leaves the clip unchanged.
	 */
	int seekAnimation(int animIndex, float time) {
		if(this.transform instanceof SkeletonAnimator && animIndex >= 0 && animIndex < 2) {
			SkeletonAnimator tracks = (SkeletonAnimator)this.transform;
			int trackIdx = tracks.indexOfTrack(animNames[animIndex]);
			if(trackIdx >= 0) {
				this.clipIndex = trackIdx;
				float duration = tracks.tracks[trackIdx].speedY;
				if(time > duration) {
					time = duration;
				} else if(time < 0.0F) {
					time = 0.0F;
				}

				this.frameTime = time;
				return trackIdx;
			}
		}

		return -1;
	}

	int setPhase(int phase) {
		// -3841 is ~0xF00, so only the lock bits are replaced; the callers here pass 0, 256 or
		// 512.
		this.state = this.state & -3841 | phase;
		return phase;
	}

	/**
	 * A door attached at step 0 adds its spot sides at once and sets the 0x8000 bit; at other
	 * steps the tile is left untouched.
	 */
	void attachTo(Cell cell) {
		this.tile = cell;
		if(this.getState() == 0) {
			this.state |= 32768;
			this.tile.addSpotSides(this.index);
		}

	}

	void engage() {
		this.state |= 32768;
		this.tile.addSpotSides(this.index);
	}

	void setStep(int step) {
		// -256 keeps every bit above the low byte, so step must fit in 0..255 to leave the lock
		// and tile bits intact.
		this.state = step | this.state & -256;
	}

	void releaseSprite() {
		if(this.pendingHandle != 0) {
			Game.instance.deleteBuffer(this.pendingHandle);
			this.pendingHandle = 0;
		}

	}

	/**
	 * Steps 1 and 2 go to interact, which closes a resting open door or reverses an opening one;
	 * 0, 3 and 4 go to update2.
	 */
	int tick() {
		int state = this.getState();
		return state != 2 && state != 1 ? this.update2() : this.interact();
	}

	int decrementCounter() {
		if(this.counter > 0) {
			this.counter -= 1;
		}

		return this.counter;
	}

	void disengage() {
		// -32769 is ~0x8000, so the marker bit is cleared before the sides are removed from the
		// tile.
		this.state &= -32769;
		this.tile.removeSpotSides(this.index);
	}

	/**
	 * With flag 128 set and the door not resting open, the blocking thresholds are recomputed; a
	 * blocked door (phase 512) also has its spot sides removed.
	 */
	void refreshSpeeds() {
		if((this.flags & 128) != 0 && this.getState() != 2) {
			this.computeSpeeds();
			if(this.getLockFlags() == 512) {
				this.disengage();
			}
		}

	}

	/**
	 * Acts only when the tile is the focus cell or holds units. It sets phase 512, sets speedA to
	 * 0.3 for the focus cell or to 1 minus the fastest unit's speed, and sets speedB to 1 − speedA
	 * + 0.11. Example: a fastest unit of 0.4 gives speedA 0.6 and speedB 0.51.
	 */
	void computeSpeeds() {
		if(this.tile == Game.instance.focusCell || this.tile.units.size() > 0) {
			this.setPhase(512);
			if(this.tile == Game.instance.focusCell) {
				this.speedA = 0.3F;
			} else {
				this.speedA = 0.0F;

				// take the highest speed of the units on the tile
				BattleUnit bu;
				for(Iterator it = this.tile.units.iterator(); it.hasNext(); this.speedA = bu.speed > this.speedA ? bu.speed : this.speedA) {
					bu = (BattleUnit)it.next();
				}

				this.speedA = 1.0F - this.speedA;
			}

			this.speedB = 1.0F - this.speedA + 0.11F;
		}
	}

	/**
	 * engageTile and releaseTile change only the tile, not the 0x8000 bit; readState calls them
	 * after the bit has already been loaded.
	 */
	void engageTile() {
		tile.addSpotSides(index);
	}

	void releaseTile() {
		tile.removeSpotSides(index);
	}

	void updateSpeeds() {
		if((this.flags & 128) != 0) {
			this.computeSpeeds();
		}
	}

	/**
	 * Closes a door resting open, or reverses an opening one at the mirrored clip time. It returns
	 * 1 only when closing starts from step 2.
	 */
	int interact() {
		if(this.counter == 0) {
			int state = this.getState();
			float frame;
			if(state == 2) {
				// Thresholds are computed before closing; if this sets a lock phase, the spot
				// sides stay off while the door closes.
				this.updateSpeeds();
				this.setStep(3);
				int anim = this.selectAnimation(1);
				if(anim < 0) {
					this.clipIndex = 0;
					this.frameTime = 0.0F;
					this.setStep(0);
				}

				if(this.getLockFlags() == 0) {
					this.engage();
				}

				this.updateSprite();
				return 1;
			}

			if(state == 1) {
				int trackIdx = this.clipIndex;
				if(trackIdx >= 0 && this.transform instanceof SkeletonAnimator) {
					SkeletonAnimator tracks = (SkeletonAnimator)this.transform;
					frame = tracks.tracks[trackIdx].speedY;
					if(frame > 0.0F) {
						float progress = this.frameTime / frame;
						int anim = this.selectAnimation(1);
						if(anim < 0) {
							this.clipIndex = 0;
							this.frameTime = 0.0F;
							this.setStep(0);
						} else {
							frame = tracks.tracks[this.clipIndex].speedY;
							this.frameTime = frame * (1.0F - progress);
							this.setStep(3);
						}
					}
				}
			}
		}

		return -1;
	}

	/**
	 * Maps the current clip back to its animNames position for saving: 0 for Open, 1 for Close,
	 * and -1 for no clip, no animator or an unknown name.
	 */
	int findAnimationIndex() {
		int trackIndex = this.clipIndex;
		if(trackIndex >= 0 && this.transform instanceof SkeletonAnimator) {
			SkeletonAnimator tracks = (SkeletonAnimator)this.transform;
			String trackName = tracks.getTrackName(trackIndex);
			if(trackName != null) {
				int idx = 0;
				String[] names = animNames;
				int count = names.length;

				for(int n = 0; n < count; ++n) {
					String animName = names[n];
					if(trackName.equals(animName)) {
						return idx;
					}

					++idx;
				}
			}
		}

		return -1;
	}

	int getLockFlags() {
		return this.state & 3840;
	}

	int getKind() {
		return this.flags & 15;
	}

	int getState() {
		return this.state & 255;
	}

	/**
	 * Poses resting doors: step 0 shows the Open clip at its first frame and step 2 at its last,
	 * or at time 0 if the clip is missing. Moving steps are left alone.
	 */
	void applyStateAnimation() {
		if(this.transform instanceof SkeletonAnimator) {
			SkeletonAnimator tracks = (SkeletonAnimator)this.transform;
			int state = this.getState();
			if(state == 0) {
				this.clipIndex = tracks.indexOfTrack("Open");
				this.frameTime = 0.0F;
			} else if(state == 2) {
				this.clipIndex = tracks.indexOfTrack("Open");
				if(this.clipIndex >= 0) {
					this.frameTime = tracks.tracks[this.clipIndex].speedY;
				} else {
					this.frameTime = 0.0F;
				}
			}
		}

	}

	@Override
	int advance(long elapsed) {
		int state = this.getState();
		int lockFlags = this.getLockFlags();
		if(lockFlags > 0) {
			// The block lifts once the tile is neither the focus cell nor occupied. The spot sides
			// go back on, and a door caught re-opening keeps phase 256, so it turns to closing
			// once more before the phase clears.
			if(lockFlags == 512 && this.tile != Game.instance.focusCell && this.tile.units.size() == 0) {
				this.engage();
				if(state == 4) {
					lockFlags = this.setPhase(256);
				} else {
					lockFlags = this.setPhase(0);
				}
			}

			if(lockFlags > 0) {
				if(this.timer == 0) {
					// The clip advances only while no pause timer is running.
					float progress = this.advanceProgress(elapsed);
					if(state == 3) {
						// Example with speedA 0.6: past 60% of the Close clip the door bounces.
						// The focus cell triggers setupDrawCommand, otherwise each unit on the
						// tile takes 5 damage, and Open resumes at progress 0.4.
						if(progress > this.speedA) {
							if(this.tile == Game.instance.focusCell) {
								Game.instance.setupDrawCommand(5, 8, 4, 1);
								this.setStep(4);
								this.setAnimationAt(0, 1.0F - this.speedA);
								this.playEffect();
							} else {
								Iterator it = this.tile.units.iterator();

								while(it.hasNext()) {
									BattleUnit unit = (BattleUnit)it.next();
									Game.instance.damageUnit(unit, 5);
								}

								this.setStep(4);
								this.setAnimationAt(0, 1.0F - this.speedA);
								this.playEffect();
							}
						}
					} else if(state == 4) {
						if(progress > this.speedB) {
							this.setStep(3);
							this.setAnimationAt(1, 1.0F - this.speedB);
							this.updateSprite();
							// Phase 256 ends the cycle with this close; under phase 512 the door
							// waits 700 ms before the close continues toward the next bounce.
							if(lockFlags == 256) {
								this.setPhase(0);
							} else {
								this.timer = 700;
							}
						}
					}
				} else {
					// Counts down by the frame's milliseconds and stops at 0.
					this.timer = (int)((long)this.timer - elapsed);
					if(this.timer < 0) {
						this.timer = 0;
					}
				}

				return 0;
			}
		}

		if(state == 1 || state == 3) {
			int trackIndex = this.clipIndex;
			if(trackIndex >= 0 && this.transform instanceof SkeletonAnimator) {
				SkeletonAnimator tracks = (SkeletonAnimator)this.transform;
				SpriteDefinition track = tracks.tracks[trackIndex];
				if(track.speedY > 0.0F) {
					if(this.frameTime < track.speedY) {
						this.frameTime += (float)elapsed / 1000.0F;
						// Tracks with id 1 wrap around and never end a step.
						if(track.id == 1) {
							while(this.frameTime >= tracks.tracks[this.clipIndex].speedY) {
								this.frameTime -= tracks.tracks[this.clipIndex].speedY;
							}

							return 0;
						}

						if(this.frameTime >= track.speedY) {
							this.frameTime = track.speedY;
							this.onAnimationEnd(state);
							this.releaseSprite();
							return 1;
						}

						return 0;
					}

					this.frameTime = track.speedY;
				} else {
					this.frameTime = 0.0F;
				}
			}

			// Reached with a clip already at its end, a zero-length clip or no animator: the step
			// ends at once, and the move sound is not stopped here.
			this.onAnimationEnd(state);
		}

		return 0;
	}
	
	/**
	 * Always throws AbstractMethodError; the door's per-frame work is done in advance.
	 */
	protected void update() {
		throw new AbstractMethodError();
	}
}
