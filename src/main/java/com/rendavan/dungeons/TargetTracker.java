package com.rendavan.dungeons;

class TargetTracker {
	int lastPhase;
	float bestDistance;
	int pendingFlags; // bitmask of pending triggers to clear (bits 0,1,2)
	MeleeSkill primaryTarget;
	RangedSkill backupTarget;
	StandStep mainCollider;
	SpecialAbilityOne pendingEvent;

	TargetTracker() {
		lastPhase = -1;
		// A large start value makes the first distance reading become the best one.
		bestDistance = 10000000;
		pendingFlags = 7;
	}

	// checks the pending trigger bits against the new phase and the tracked distance,
	// then records the phase
	void updatePhase(StepController controller, int phase) {
		if (pendingFlags != 0) {
			if ((pendingFlags & 2) != 0) {
				// bit 1: fires when the phase transitions 1 → 0
				if (lastPhase == 1 && phase == 0) {
					pendingFlags &= ~2;
					mainCollider.disabled = true;
					if (controller.current != mainCollider) {
						controller.active.remove(mainCollider);
					}
				}
			}
			if ((pendingFlags & 4) != 0) {
				// bit 2: fires once the distance rises above its lowest reading
				float dist = Game.cameraState.distance;
				if (dist > bestDistance) {
					pendingFlags &= ~4;
					primaryTarget.finished = true;
					if (controller.current != primaryTarget) {
						controller.active.remove(primaryTarget);
					}
					if (controller.current != backupTarget) {
						controller.active.remove(backupTarget);
					}
				} else {
					bestDistance = dist;
				}
			}
		}
		// Recorded on every call, even with no pending flags, so the 1 → 0 transition must come
		// from consecutive calls.
		lastPhase = phase;
	}

	// resets phase and distance tracking, clears all pending flags and marks both targets as done
	void activate() {
		// With pendingFlags 0, updatePhase changes nothing but lastPhase until deactivate re-arms
		// it.
		lastPhase = -1;
		bestDistance = 10000000;
		pendingFlags = 0;
		mainCollider.disabled = true;
		primaryTarget.finished = true;
	}

	// resets tracking and re-arms all three triggers (0b111)
	void deactivate() {
		lastPhase = -1;
		bestDistance = 10000000;
		pendingFlags = 7;
		mainCollider.disabled = false;
		primaryTarget.finished = false;
	}

	// consumes pending trigger bits.
	// clearing bit 0 also removes the pending event from the controller.
	void clearFlag(StepController controller, int flag) {
		// flag may hold several bits. The call is ignored only when none of them are pending.
		if (flag == 0 || (pendingFlags & flag) == 0)
			return;

		pendingFlags &= ~flag;

		// This tests flag, not what was pending: flag 3 with only bit 1 pending still removes
		// pendingEvent.
		if ((flag & 1) != 0) {
			controller.active.remove(pendingEvent);
		}
	}
}
