/*
 * Battle unit with fixed stats that can store up to four DungeonCard shots. Holding any changes
 * its tier bit, its saved data and its choice of action. The array is created lazily when a basic
 * attack takes ammo from a lane, filled from the front, emptied onto the tile when the unit
 * leaves, and disposed with it. readFrom and writeTo pair through the 0x0400 bit from getTier: a
 * count byte, then each card through Game's node reader and writer.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class SquadUnit extends BattleUnit {

	/**
	 * Null until ammo is first taken or read; entries are packed from index 0, so the first null
	 * ends the list.
	 */
	DungeonCard[] children;
	
	SquadUnit() {
		this.children = null;
		this.maxHp = 300;
		this.hp = 300;
		this.attackScale = 5;
		this.attackBase = 10;
		this.defense = 0;
		this.level = 5;
		this.range = 150;
		this.speed = 0.4f;
		this.animations = Game.instance.ledger.hitAnim;
	}
	
	@Override
	int getAttackRange() {
		return 23;
	}
	
	@Override
	int getTier() {
		if (this.children != null) {
			return 0x0400;
		}
		return 0;
	}
	
	@Override
	void readFrom(DataInputStream input, int flags) throws IOException {
		super.readFrom(input, flags);
		if ((flags & 0x0400) != 0) {
			this.children = new DungeonCard[4];
			int count = input.read();
			int i;
			for (i = 0; i < count; i++) {
				this.children[i] = Game.instance.readNode(input);
			}
			while (i < 4) {
				this.children[i] = null;
				i++;
			}
		}
	}
	
	@Override
	void writeTo(DataOutputStream output) throws IOException {
		super.writeTo(output);
		if (this.children != null) {
			int count = 0;
			while (count < 4 && this.children[count] != null) {
				count++;
			}
			output.write(count);
			for (int i = 0; i < count; i++) {
				Game.instance.writeNode(output, this.children[i]);
			}
		}
	}
	
	@Override
	void chooseAction() {
		int direction;
		if (this.children != null) {
			// With stored shots, chooseAttackTarget picks a neighbor to fire at; a shot sets
			// cooldown 500, otherwise the unit falls back to findAttackPath and waits 1000.
			direction = chooseAttackTarget();
			if (direction >= 0) {
				this.target = this.tile.neighbors[direction];
				this.attackFrom = this.tile;
				Game.instance.entityList3.add(this);
				this.cooldown = 500;
			} else {
				direction = findAttackPath();
				if (direction >= 0 && direction < 4 && Game.instance.canAct()) {
					attackNearest();
				}
				this.cooldown = 1000;
			}
		} else {
			direction = findAttackPath();
			// Directions 0 to 3 from findAttackPath lead to attackNearest when Game allows acting.
			if (direction >= 0 && direction < 4) {
				if (Game.instance.canAct()) {
					attackNearest();
				}
			} else if (direction >= 10) {
				// Values of 10 and above encode a neighbor direction plus 10; e.g. 12 targets
				// neighbors[2].
				direction -= 10;
				this.target = this.tile.neighbors[direction];
				this.attackFrom = this.tile;
				Game.instance.entityList3.add(this);
			}
		}
	}
	
	@Override
	void leaveTile() {
		super.leaveTile();
		if (this.children != null) {
			for (int i = 0; i < 4; i++) {
				DungeonCard child = this.children[i];
				if (child == null) {
					// Entries are packed, so the first null ends the drop; each earlier shot is
					// launched at the tile center and cleared.
					return;
				}
				this.tile.launchCentered(child);
				this.children[i] = null;
			}
		}
	}
	
	@Override
	void dispose() {
		// Disposes each stored card up to the first null, then drops the array so getTier returns
		// 0.
		if (this.children != null) {
			for (int i = 0; i < 4; i++) {
				DungeonCard child = this.children[i];
				if (child == null) {
					break;
				}
				child.dispose();
				this.children[i] = null;
			}
			this.children = null;
		}
	}
	
	@Override
	void attackBasic() {
		int laneSlot;
		int i;
		float hitX;
		float hitY;
		float dx;
		float dy;
		int hit;
		GameState lane;
		
		// Nothing happens until the action timer reaches the charge time.
		if (this.actionTimer >= this.chargeTime) {
			hitX = this.positionX + this.tile.originX;
			hitY = this.positionY + this.tile.originY;
			dx = this.target.originX - this.tile.originX;
			dy = this.target.originY - this.tile.originY;
			
			// The hit test starts at the unit's world position and aims along the offset from its
			// tile to the target tile.
			hit = Game.instance.findTargetAt(hitX, hitY, dx, dy);
			if (hit >= 0) {
				// scratchAttack is shared through BattleUnit, so every field is set right before
				// the hitParty call.
				BattleUnit.scratchAttack.type = 1;
				BattleUnit.scratchAttack.x = this.attackScale;
				BattleUnit.scratchAttack.y = this.attackBase;
				BattleUnit.scratchAttack.subtype = 0;
				BattleUnit.scratchAttack.count = 0;
				Game.instance.hitParty(BattleUnit.scratchAttack, hit, 1, getFlagBits());
			}
			
			// Target, state and timer reset whether or not anything was hit.
			this.target = null;
			this.state = 0;
			this.actionTimer = 0L;
			
			// Sometimes take a stored shot from one of the deck lanes
			if (MathUtil.randomPercent() < 25) {
				int[] extras = {0, 1, 2, 3, 1, 0, 3, 2};
				i = MathUtil.randomIntInRange(0, 1);
				// count is i*4+4, so i of 0 scans lanes 0 to 3, and i of 1 scans all eight
				// entries, visiting each lane a second time in another order.
				int count = (i * 4) + 4;
				for (i = 0; i < count; i++) {
					laneSlot = extras[i];
					// Lane indexes at or beyond the current slot count are skipped.
					if (laneSlot < Game.instance.entityList.slotCount) {
						lane = Game.instance.entityList.slots[laneSlot];
						// Only a lane whose hand card has type 27 gives ammo.
						if (lane.slotHand != null && lane.slotHand.data.type == 27) {
							if (this.children == null) {
								this.children = new DungeonCard[4];
								for (int j = 0; j < 4; j++) {
									this.children[j] = null;
								}
							}
							int slot = 0;
							// The first free entry takes four from the lane, the aim animation
							// updates and the method ends; with all four entries full, the scan
							// moves on to the next lane.
							while (slot < 4) {
								if (this.children[slot] == null) {
									this.children[slot] = lane.takeAmmo(4);
									Game.instance.updateAim(this, this.animations[2]);
									return;
								}
								slot++;
							}
						}
					}
				}
			}
		}
	}
}
