package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// A unit that pursues a target cell and otherwise wanders at random.
//
// sizeClass  0 = initial
//            1 = pursuing            (moving toward pendingTarget)
//            2 = wandering           (random steps until hit again)
abstract class TargetingUnit extends BattleUnit {

	Cell pendingTarget = null;
	Cell lastTarget    = null;
	int  spawnChance   = 50;   // percent chance to take a random step in seekTarget

	// Returns the side index (0-3) toward lastTarget, or -1.
	int indexOfTarget() {
		// Also -1 when lastTarget is not one of the four neighbours.
		if (lastTarget == null || tile == lastTarget) return -1;
		for (int i = 0; i < 4; i++) {
			if (tile.neighbors[i] == lastTarget) return i;
		}
		return -1;
	}

	// Randomly decides whether to take a step; if so, adds self to active list.
	void seekTarget() {
		if (MathUtil.randomPercent() < spawnChance) {
			int dir = findOpenEnemy(indexOfTarget());
			if (dir >= 0) {
				target     = tile.neighbors[dir];
				attackFrom = tile;
				// Remembers the tile being left, so next turn indexOfTarget points back at it.
				lastTarget = attackFrom;
				Game.instance.entityList3.add(this);
			}
		} else {
			lastTarget = null;
		}
	}

	// Continues pursuing pendingTarget; switches to wandering if the path is blocked or exhausted.
	void updateTarget() {
		if (sizeClass == 1) {
			int dir = pathLengthTo(pendingTarget);
			// Results of 8 or below 0 both mean no usable path; the unit starts wandering and may
			// still step this turn.
			if (dir != 8 && dir >= 0) {
				target     = tile.neighbors[dir];
				attackFrom = tile;
				lastTarget = attackFrom;
				Game.instance.entityList3.add(this);
			} else {
				sizeClass = 2;
				pendingTarget = null;
				seekTarget();
			}
		} else if (sizeClass == 2) {
			seekTarget();
		}
	}

	@Override
	void readFrom(DataInputStream input, int format) throws IOException {
		super.readFrom(input, format);
		if (sizeClass == 1) {
			// Must mirror writeTo: one byte kind, then an int id, only in state 1.
			int kind = input.read();
			int id   = input.readInt();
			pendingTarget = ((SectorManager)Game.instance.layerList.actions.get(kind)).findChunk(id);
		} else {
			pendingTarget = null;
		}
	}

	@Override
	void chooseAction() {
		int dir = findAttackPath();
		if (dir < 0 || dir >= 4) {
			// Values of 10 and up carry a side index plus 10, so 12 means side 2; anything else
			// outside 0-3 falls back to updateTarget.
			if (dir < 10) {
				updateTarget();
				return;
			}
			sizeClass     = 1;
			pendingTarget = Game.instance.focusCell;
			dir -= 10;
			target     = tile.neighbors[dir];
			attackFrom = tile;
			Game.instance.entityList3.add(this);
		} else {
			sizeClass     = 1;
			pendingTarget = Game.instance.focusCell;
			if (Game.instance.canAct()) attackNearest();
		}
	}

	@Override
	int takeDamage(SpawnRecord origin, int side) {
		if (sizeClass == 0 || sizeClass == 2) {
			// A hit while idle or wandering aims the unit two cells along that side; if either
			// cell is missing it wanders. State 1 keeps its target.
			int dir  = Game.SWAP_ORDER[side];
			Cell neighbor = tile.neighbors[dir];
			if (neighbor != null) {
				neighbor = neighbor.neighbors[dir];
				if (neighbor != null) {
					sizeClass     = 1;
					pendingTarget = neighbor;
				} else {
					sizeClass     = 2;
					pendingTarget = null;
				}
			} else {
				sizeClass     = 2;
				pendingTarget = null;
			}
		}
		return super.takeDamage(origin, side);
	}

	@Override
	void writeTo(DataOutputStream output) throws IOException {
		super.writeTo(output);
		if (sizeClass == 1) {
			// write keeps only the low 8 bits, so kind must be 0-255 to read back; pendingTarget
			// must be non-null in state 1.
			output.write(pendingTarget.kind);
			output.writeInt(pendingTarget.level);
		}
	}
}
