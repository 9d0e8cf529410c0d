/*
 * Scripted map object driven by a four-state cycle held by the parent's state bits. updateIdle
 * moves state 0 or 3 into 1, and updateWalking moves 2 or 1 into 3; advance plays the selected
 * clip and, at its end, finishState lands 1 in 2 and 3 in 0. flags3 packs a sub-state in its low 4
 * bits that chooses how and when the actions array fires, and it also packs an enable bit (bit 7),
 * a contact-off bit (0x20) and bit 4, which gates blockAll. Each action is dispatched on its
 * columnIndex to doors, triggers, cells, markers or progress records that Game.instance looks up.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

class ScriptedActor2 extends ToggleControl {
	int id;
	/**
	 * Bit layout as read by the methods below: 0xF is the sub-state, bit 4 clear allows blockAll,
	 * 0x20 clear allows contact, and bit 7 set disables the actor.
	 */
	int flags3;
	Cell tile;
	int kind;
	/**
	 * In milliseconds. -1 means no sub-state-4 lockout is pending. Sub-state 2 uses it as a repeat
	 * timer and sub-state 4 as a lockout before actions can fire again.
	 */
	int cooldown;
	int blockerCount;
	int contactCount;
	PackedPair[] actions;
	
	ScriptedActor2() {
		// Starting at -1 lets the first activation in sub-state 4 fire, because updateIdle fires
		// there only when cooldown < 0.
		cooldown = -1;
		blockerCount = 0;
		contactCount = 0;
	}
	
	void resetCounters()
	{
		blockerCount = 0;
		contactCount = 0;
	}

	
	/**
	 * Sub-states as the code uses them: 1 disables the actor after it first fires; 2 repeats
	 * actions every 2000 ms in state 2; 3 uses applyActionsAlt and skips end actions; 4 adds a
	 * lockout through flag 0x200; 5 turns door sub-op 0 into tick.
	 */
	int getStateIndex() {
		return (flags3 & 0xF);
	}
	
	boolean isActive() {
		return (flags3 & (1 << 7)) == 0;
	}
	
	boolean allowsContact() {
		return (flags3 & 0x20) == 0;
	}
	
	/**
	 * Tests the same bit as isFlagged, with the opposite result.
	 */
	boolean canMove() {
		return (flags3 & (1 << 4)) == 0;
	}
	
	boolean isReady() {
		return true;
	}
	
	boolean isFlagged() {
		return (flags3 & (1 << 4)) != 0;
	}
	
	/**
	 * Enters state 3 from state 2, or reverses a clip that is still playing in state 1. When
	 * selectOption(1) finds no clip, the actor jumps straight to state 0 with no animation.
	 */
	void updateWalking() {
		int state = getState();
				
		if (state == 2 || state == 1) {
			setStateBits(3);
					
			if (state == 1) {
				if (clipIndex >= 0 && transform instanceof SkeletonAnimator) {
					float length = ((SkeletonAnimator)transform).tracks[clipIndex].speedY;

					if (length > 0.0f) {
						// fraction comes from the old clip's length and is applied to the new
						// clip's length. Example: frameTime 0.5 of a 2.0 s clip gives fraction
						// 0.25, so a 2.0 s reverse clip resumes at 1.5.
						float fraction = frameTime / length;

						if (selectOption(1) < 0) {
							clipIndex = -1;
							frameTime = 0.0f;
							setStateBits(0);
							markTimedOut();
						} else {
							// continue from the mirrored position of the reverse clip
							frameTime = (1.0f - fraction) * ((SkeletonAnimator)transform).tracks[clipIndex].speedY;
						}
					}
				}
			} else if (selectOption(1) < 0) {
				clipIndex = -1;
				frameTime = 0.0f;
				setStateBits(0);
				markTimedOut();
			}
					
			// Kinds 3, 5 and 6 make no sound when moving toward state 3.
			if (kind != 3 && kind != 5 && kind != 6) {
				if (kind == 2) {
					playSound(Game.instance.sfxWalkAlt);
				} else {
					playSound(Game.instance.sfxWalk);
				}
			}

			// In sub-state 4 the end actions are skipped while the 0x200 lockout flag is set. That
			// flag can have just been set by markTimedOut above when no clip exists. Sub-state 3
			// never runs end actions.
			if (isActive()) {
				int subState = getStateIndex();
				
				if (subState != 4) {
					if (subState != 3) {
						applyActionsEnd();						
					}
				} else {
					if ((flags & 0x200) == 0) {
						applyActionsEnd();					
					}
				}
			}
		}
	}

	/**
	 * Enters state 1 from state 0, or reverses a clip still playing in state 3, using option 0.
	 * When no clip exists it jumps to state 2 and, unlike updateWalking, does not call
	 * markTimedOut.
	 */
	void updateIdle() {
		int state = getState();
				
		if (state == 0 || state == 3) {
			setStateBits(1);
					
			if (state == 3) {
				if (clipIndex >= 0 && transform instanceof SkeletonAnimator) {
					float length = ((SkeletonAnimator)transform).tracks[clipIndex].speedY;

					if (length > 0.0f) {
						float fraction = frameTime / length;

						if (selectOption(0) < 0) {
							clipIndex = -1;
							frameTime = 0.0f;
							setStateBits(2);
						} else {
							frameTime = (1.0f - fraction) * ((SkeletonAnimator)transform).tracks[clipIndex].speedY;
						}
					}
				}
			} else if (selectOption(0) < 0) {
				clipIndex = -1;
				frameTime = 0.0f;
				setStateBits(2);
			}
					
			if (kind != 3) {
				if (kind == 2) {
					playSound(Game.instance.sfxIdleAlt);
				} else if (kind == 5) {
					playSound(Game.instance.sfxSpecial);
				} else if (kind == 6) {
					playSound(Game.instance.sfxSpecial);
				} else {
					playSound(Game.instance.sfxIdle);
				}
			}
					
			if (isActive()) {
				int subState = getStateIndex();
				
				// Case 2 falls through into default, so it fires at once and also arms the 2000 ms
				// repeat that advance counts down. Case 4 fires only when no lockout is pending.
				switch (subState) {
				case 4:
					if (cooldown < 0) {
						cooldown = 2000;
						applyActions();
					}
					break;
				case 3:
					applyActionsAlt();
					break;
				case 2:
					cooldown = 2000;
				default:
					applyActions();
					break;
				}

				// Sub-state 1 clears the enable bit after firing once, so later activations skip
				// all actions until setActive(true) is called.
				if (subState == 1) {
					setActive(false);
				}
			}
		}

	}
	
	/**
	 * Plays only when the owning cell's dirty flag is set. The position is converted to world
	 * space by adding the cell's origin.
	 */
	void playSound(IndexPair sound)
	{
		if (tile.dirty) {
			Game.instance.playSoundAt(positionX + tile.originX, positionY + tile.originY, sound);
		}
	}
	
	/**
	 * Actions run when the actor leaves toward state 3. For doors the counter steps are mirrored
	 * from applyAction: here high value 0x200 decrements before the low-byte operation and 0x100
	 * increments after it. Types 5 and 7 cast the entry to CombatStats and PlainTile, so those
	 * entries must be of those classes.
	 */
	void applyActionsEnd()
	{
		for (int i = 0; i < actions.length; i++) {
			int type = actions[i].columnIndex;
			
			if (type == 2) {
				Door door = Game.instance.level.findLayer(actions[i].rowIndex);
				
				if (door != null) {
					int subOp = actions[i].highByte();
					
					if (subOp == 0x200) {
						door.decrementCounter();
					}
					
					subOp = actions[i].lowByte();
					
					if (subOp == 0x1) {
						door.update2();
					} else if (subOp == 0x2) {
						door.interact();
					} else if (subOp == 0x0) {
						if (getStateIndex() == 5) {
							door.tick();							
						} else {
							door.interact();							
						}
					}
					
					subOp = actions[i].highByte();
					
					if (subOp == 0x100) {
						door.incrementCounter();
					}
				}
			} else if (type == 3) {
				ScriptedTrigger trigger = Game.instance.level.findTile(actions[i].rowIndex);

				if (trigger != null) {
					int subOp = actions[i].packedValue;
					
					if (subOp == 0x0) {
						trigger.tryEnd();
					} else if (subOp == 0x200) {
						trigger.clearPaused();
					}
				}
			} else if (type == 5) {
				CombatStats element = (CombatStats)actions[i];
				Cell tile = Game.instance.level.findChunk(element.rowIndex);
				
				if (tile != null) {
					tile.cancelJob();
				}
			} else if (type == 7) {
				PlainTile action = (PlainTile)actions[i];
				Cell tile = Game.instance.level.findChunk(action.rowIndex);
				int slotIdx = action.packedValue;
				
				if (tile != null) {
					// packedValue 2, 4 and 3 map to job slots 0, 3 and 4.
					if (slotIdx == 0x2) {
						tile.triggerJob(0);
					} else if (slotIdx == 0x4) {
						tile.triggerJob(3);
					} else if (slotIdx == 0x3) {
						tile.triggerJob(4);
					}
				}
			} else if (type == 11) {
				ScriptedActor actor = Game.instance.level.findMarker(actions[i].rowIndex);
				
				if (actor != null && actions[i].packedValue == 7) {
					actor.setActive(false);
				}
			}
		}
	}

	
	void applyActions()
	{
		for (int i = 0; i < actions.length; i++) {
			applyAction(actions[i]);
		}
	}
	
	/**
	 * Used only by sub-state 3, in place of applyActions.
	 */
	void applyActionsAlt()
	{
		for (int i = 0; i < actions.length; i++) {
			int type = actions[i].columnIndex;
			
			if (type == 2) {
				Door door = Game.instance.level.findLayer(actions[i].rowIndex);
				
				if (door != null) {
					int subOp = actions[i].highByte();
					
					if (subOp == 0x100) {
						door.decrementCounter();
					} else if (subOp == 0x200) {
						door.incrementCounter();
					}
					
					subOp = actions[i].lowByte();
					
					if (subOp == 0x1) {
						door.interact();
					} else if (subOp == 0x2) {
						door.update2();
					} else if (subOp == 0x0) {
						door.tick();
					}
				}
			} else if (type == 3) {
				ScriptedTrigger trigger = Game.instance.level.findTile(actions[i].rowIndex);

				if (trigger != null) {
					int subOp = actions[i].packedValue;
					
					if (subOp == 0x1) {
						trigger.tryEnd();
					} else if (subOp == 0x2) {
						trigger.tryStart();
					} else {
						// Any packedValue other than 1 or 2 only calls getResult.
						trigger.getResult();
					}
				}
			}			
		}
	}
	
	/**
	 * Ending in state 0 while in sub-state 4 sets 0x200, which starts the lockout countdown in
	 * advance.
	 */
	void finishState(int state)
	{
		if (state == 1) {
			setStateBits(2);
					
		} else {
			setStateBits(0);
					
			if (getStateIndex() == 4) {
				flags |= 0x200;
			}			
		}
	}

	/**
	 * Replaces the parent's advance without calling it, so no keyframe events are reported here.
	 * Returns 1 when a transition clip finishes and 0 otherwise.
	 */
	@Override
	int advance(long delta) {
		int state = getState();
		float speed;
		int timer;
		int subState;
		int flags;

		if (state == 1 || state == 3) {
			if (clipIndex >= 0) {
				if (transform instanceof SkeletonAnimator) {
					speed = ((SkeletonAnimator)transform).tracks[clipIndex].speedY;
					if (speed > 0.0f) {
						if (frameTime < speed) {
							frameTime += (float)delta / 1000.0f;
							if (((SkeletonAnimator)transform).tracks[clipIndex].id == 1) {
								while (frameTime >= ((SkeletonAnimator)transform).tracks[clipIndex].speedY) {
									frameTime -= ((SkeletonAnimator)transform).tracks[clipIndex].speedY;
								}
							} else if (frameTime >= speed) {
								frameTime = speed;
								finishState(state);
								return 1;
							}
						} else {
							// A frameTime already at or past the end on entry finishes the
							// transition at once.
							finishState(state);
							return 1;
						}
					} else {
						frameTime = 0.0f;
					}
				}
			} else {
				// With no clip the transition ends immediately, and the cooldown logic below still
				// runs in the same call.
				finishState(state);
			}
		}

		subState = getStateIndex();
		if (subState == 2) {
			if (state == 2) {
				// Adding 2000 instead of setting it keeps the overshoot. Example: cooldown 100 and
				// delta 150 give -50, then 1950, and the actions fire.
				timer = (int)(cooldown - delta);
				cooldown = timer;
				if (timer < 0) {
					cooldown += 2000;
					applyActions();					
				}
			}
		} else if (subState == 4) {
			flags = this.flags;
			
			if ((flags & 0x200) != 0) {
				timer = (int)(cooldown - delta);
				cooldown = timer;
				// When the lockout expires the flag is cleared and cooldown returns to -1. If the
				// actor has meanwhile reached state 1 or 2, it fires once more and starts a new
				// 2000 ms cooldown.
				if (timer <= 0) {
					cooldown = -1;
					this.flags = flags & ~0x200;
					if (state == 2 || state == 1) {
						cooldown = 2000;
						applyActions();
					}
				}
			}
		}
		
		return 0;
	}

	@Override
	void writeState(DataOutputStream out) throws IOException {
		out.writeInt(id);
		out.writeInt(flags3);
		
		if (getStateIndex() == 4) {
			out.writeInt(cooldown);
		}

		super.writeState(out);
	}
	
	@Override
	void readState(DataInputStream in) throws IOException {
		int id = in.readInt();

		// With a different id, only that int is consumed and the fields keep their values. The
		// counters are zeroed either way, and blockAll and contactAll can count them again.
		if (this.id == id) {
			flags3 = in.readInt();
	
			if (getStateIndex() == 4) {
				cooldown = in.readInt();
			}
	
			super.readState(in);
		}
		
		blockerCount = 0;
		contactCount = 0;
	}

	void setActive(boolean state) {
		if (state) {
			flags3 &= ~(1 << 7);
		} else {
			flags3 |= 1 << 7;
		}
	}

	/**
	 * Dispatches on columnIndex. Types 5, 6, 7, 8 and 9 cast the entry to their matching subclass.
	 */
	void applyAction(PackedPair action) {
		int type = action.columnIndex;
		
		if (type == 2) {
			Door door = Game.instance.level.findLayer(action.rowIndex);
			
			if (door != null) {
				int subOp = action.highByte();
				
				// Door high value 0x100 decrements before the low-byte operation, and 0x200
				// increments after it.
				if (subOp == 0x100) {
					door.decrementCounter();
				}
				
				subOp = action.lowByte();
				
				if (subOp == 0x1) {
					door.interact();
				} else if (subOp == 0x4) {
					door.interact();
				} else if (subOp == 0x2) {
					door.update2();
				} else if (subOp == 0x5) {
					door.update2();
				} else if (subOp == 0x0) {
					// Low byte 0 ticks the door only in sub-state 5; otherwise it calls update2.
					if (getStateIndex() == 5) {
						door.tick();
					} else {
						door.update2();
					}
				}
				
				subOp = action.highByte();
				
				if (subOp == 0x200) {
					door.incrementCounter();
				}
			}
		} else if (type == 3) {
			ScriptedTrigger trigger = Game.instance.level.findTile(action.rowIndex);

			if (trigger != null) {
				int subOp = action.packedValue;
				
				// 0x200 pauses the trigger, and any value other than 1 or 0x200 starts it.
				if (subOp == 0x1) {
					trigger.tryEnd();
				} else if (subOp == 0x2) {
					trigger.tryStart();
				} else if (subOp == 0x200) {
					trigger.setPaused();
				} else {
					trigger.tryStart();
				}
			}			
		} else if (type == 5) {
			CombatStats element = (CombatStats)action;
			Cell tile = Game.instance.level.findChunk(element.rowIndex);
			
			// A new job is set only when the cell has none, so repeated firing does not replace a
			// running job.
			if (tile != null && tile.job == null) {
				tile.setJob(new Actor2(element.defense, element.health, element.maxHealth, element.attack));
			}
		} else if (type == 6) {
			IdleState element = (IdleState)action;
			Game.instance.computeSellValue(element.rowIndex);
		} else if (type == 7) {
			PlainTile action2 = (PlainTile)action;
			Cell tile = Game.instance.level.findChunk(action2.rowIndex);
			int slotIdx = action2.packedValue;
			
			if (tile != null) {
				tile.triggerJob(slotIdx);
			}
		} else if (type == 8) {
			PlainLayer element = (PlainLayer)action;
			// saveVersion indexes the next expected id in slots, and -1 means completed.
			// Example: slots {4, 7} triggered by 4 then 7 goes 0→1→2→-1, then the pairs
			// actions run.
			ProgressData prog = Game.instance.getSpawnAt(element.rowIndex);
			
			// pairs and pairsCopy may contain type-8 actions too, which re-enter this method
			// recursively.
			if (prog.saveVersion >= 0) {
				if (prog.slots[prog.saveVersion] == id) {
					prog.saveVersion++;
					
					if (prog.saveVersion >= prog.slots.length) {
						prog.saveVersion = -1;
						if (prog.pairs != null) {
							for (int i = 0; i < prog.pairs.length; i++) {
								applyAction(prog.pairs[i]);
							}
						}						
					}
				} else if (prog.count == 2) {
					prog.saveVersion = 0;
					if (prog.pairsCopy != null) {
						for (int i = 0; i < prog.pairsCopy.length; i++) {
							applyAction(prog.pairsCopy[i]);
						}
					}
				} else if (prog.saveVersion > 0) {
					prog.saveVersion = 0;
					if (prog.pairsCopy != null) {
						for (int i = 0; i < prog.pairsCopy.length; i++) {
							applyAction(prog.pairsCopy[i]);
						}
					}
				}
			} else if (prog.count == 1 || prog.saveVersion == -2) {
				prog.saveVersion = 0;
				
				if (prog.slots[prog.saveVersion] == id) {
					prog.saveVersion++;
				
					if (prog.saveVersion >= prog.slots.length) {
						prog.saveVersion = -1;
						
						if (prog.pairs != null) {
							for (int i = 0; i < prog.pairs.length; i++) {
								applyAction(prog.pairs[i]);
							}
						}							
					}
				} else if (prog.pairsCopy != null) {
					for (int i = 0; i < prog.pairsCopy.length; i++) {
						applyAction(prog.pairsCopy[i]);
					}
				}
			}
		} else if (type == 9) {
			RangeSlot element = (RangeSlot)action;
			Cell tile2 = Game.instance.level.findChunk(element.rowIndex);

			// A unit spawns only into an existing cell with no units that is not the focus cell.
			if (tile2 != null && tile2.units.size() == 0 && tile2 != Game.instance.focusCell) {
				BattleUnit unit = Game.instance.createSprite(element.minLevel, element.maxLevel, element.maxValue);
				
				// minValue 0 keeps the default facing; otherwise facing is minValue - 1 and the
				// matrix is rebuilt to match.
				if (element.minValue > 0) {
					unit.setFacingDir(element.minValue - 1);
					MathUtil.setRotationTranslation(unit.offsetX, unit.offsetY, unit.cosAngle, unit.sinAngle, unit.positionX, unit.positionY, unit.radius, unit.matrix);
				}	
				
				tile2.addOrRoute(unit);
				unit.onActivate();
			}
		} else if (type == 11) {
			ScriptedActor actor = Game.instance.level.findMarker(action.rowIndex);

			if (actor != null && action.packedValue == 7) {
				actor.setActive(true);
			}
		}
	}

	float getRadius() {
		return 0.01f;
	}
	
	boolean tryBlock(DungeonCard unit) {
		if (isFree(unit)) {
			blockerCount++;
			return true;
		}
		return false;		
	}

	boolean releaseBlock(DungeonCard unit) {
		if (isFree(unit)) {
			blockerCount--;
			return true;
		}
		return false;		
	}

	
	/**
	 * Without a shape, the unit must have a radius within ±0.001 and a local position in [0.5,
	 * 1.5] on both axes. Example: (1.0, 1.2) with radius 0 passes, and (0.4, 1.0) fails.
	 */
	boolean isFree(DungeonCard unit) {
		if (shape != null) {
			return shape.containsBox(unit.positionX - positionX, unit.positionY - positionY, 0.005f);
		} else {
			float dist = unit.radius;
			
			if (dist < -0.001 || dist > 0.001) {
				return false;
			}
			
			dist = unit.positionX;
			
			if (dist < 0.5 || dist > 1.5) {
				return false;
			}

			dist = unit.positionY;
			
			if (dist < 0.5 || dist > 1.5) {
				return false;
			}
			
			return true;
		}				
	}
	
	/**
	 * Counts only while contact is allowed (0x20 clear) and the unit is not blocked;
	 * releaseContact applies the same test.
	 */
	boolean tryContact(BattleUnit unit) {
		if (allowsContact() && !unit.isBlocked()) {
			contactCount++;
			return true;
		}			

		return false;
	}
	
	boolean releaseContact(BattleUnit unit) {
		if (allowsContact() && !unit.isBlocked()) {
			contactCount--;
			return true;
		}			

		return false;
	}
	
	void markTimedOut() {
		if (getStateIndex() == 4) {
			flags |= 0x200;		
		}
	}
	
	/**
	 * Unlike tryBlock, counts nothing at all unless bit 4 of flags3 is clear.
	 */
	void blockAll(List<DungeonCard> units) {
		if (canMove()) {
			int count = units.size();

			for (int i = 0; i < count; i++) {
				DungeonCard unit = units.get(i);
				
				if (isFree(unit)) {
					blockerCount++;
				}
			}
		}
	}
	
	void contactAll(List<BattleUnit> units) {
		if (allowsContact()) {
			int count = units.size();

			for (int i = 0; i < count; i++) {
				BattleUnit unit = units.get(i);
				
				if (!unit.isBlocked()) {
					contactCount++;
				}
			}
		}					
	}

}
