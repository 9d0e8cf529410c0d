/*
 * Scripted trigger that fires projectiles from its own position according to a numbered attack
 * pattern. tryStart fires once unless flag bit 256 is set and arms cooldown to the group interval.
 * advance counts that cooldown down by elapsed time and fires again each time it runs out. tryEnd
 * zeroes cooldown, which stops advance from firing. attackPattern and cooldown are saved after the
 * parent's state.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ShooterEnemy extends ScriptedTrigger {
	int attackPattern;
	/**
	 * Copied onto each bullet of patterns 3 and 5.
	 */
	int burstCount = 0;
	/**
	 * Time left until the next shot, in the units advance receives; zero or less means no shot is
	 * pending.
	 */
	int cooldown = 0;

	ShooterEnemy() {
	}

	@Override
	int tryStart() {
		setStateBits(0);
		// With flag bit 256 set, the trigger starts without firing and cooldown keeps its old
		// value, so advance fires later only if a cooldown was already pending.
		if ((this.flags & 256) == 0) {
			this.cooldown = this.getGroup();
			this.fireAttack();
		}
		return 1;
	}

	@Override
	int getPriority() {
		return 1;
	}

	@Override
	void advanceScript() {
	}

	@Override
	int tryEnd() {
		this.setStateBits(2);
		// Once cooldown is zero, advance skips its countdown until tryStart arms it again.
		this.cooldown = 0;
		return 1;
	}

	@Override
	void finishState() {
	}

	/**
	 * Each pattern builds a velocity in local space, rotates it by this.matrix into world space,
	 * and spawns at height radius + 0.9. Unknown patterns fall to the default.
	 */
	void fireAttack() {
		switch (this.getAttackPattern()) {
		case 0: {
			// Three type-129 bullets, along local -Y, along local -X and diagonally between them;
			// 7.071068 is 10/√2, so each local velocity has length 10.
			float[] arrf = new float[]{0.0f, -10.0f, 0.0f};
			float[] arrf1 = new float[]{0.0f, 0.0f, 0.0f};
			MathUtil.transformPoint3(arrf, this.matrix, arrf1);
			MapObject2 bullet = Game.instance.createDefault(this, 129, this.positionX, this.positionY, this.radius + 0.9f, arrf1[0], arrf1[1], arrf1[2], null);
			this.owner.addItem(bullet);
			// The input array is refilled and arrf1 is overwritten, which is fine because the
			// previous bullet already received its three floats.
			arrf[0] = -10.0f;
			arrf[1] = 0.0f;
			arrf[2] = 0.0f;
			MathUtil.transformPoint3(arrf, this.matrix, arrf1);
			bullet = Game.instance.createDefault(this, 129, this.positionX, this.positionY, this.radius + 0.9f, arrf1[0], arrf1[1], arrf1[2], null);
			this.owner.addItem(bullet);
			arrf[0] = -7.071068f;
			arrf[1] = -7.071068f;
			arrf[2] = 0.0f;
			MathUtil.transformPoint3(arrf, this.matrix, arrf1);
			bullet = Game.instance.createDefault(this, 129, this.positionX, this.positionY, this.radius + 0.9f, arrf1[0], arrf1[1], arrf1[2], null);
			this.owner.addItem(bullet);
			Game.instance.playSound(this, Game.instance.idleSound);
			break;
		}
		case 1: {
			// One type-129 bullet along local -Y at speed 8.
			float[] arrf = new float[]{0.0f, -8.0f, 0.0f};
			float[] arrf2 = new float[]{0.0f, 0.0f, 0.0f};
			MathUtil.transformPoint3(arrf, this.matrix, arrf2);
			MapObject2 bullet = Game.instance.createDefault(this, 129, this.positionX, this.positionY, this.radius + 0.9f, arrf2[0], arrf2[1], arrf2[2], null);
			this.owner.addItem(bullet);
			Game.instance.playSound(this, Game.instance.idleSound);
			break;
		}
		case 2: {
			// One type-1 bullet at speed 4, played with the attack sound.
			float[] arrf = new float[]{0.0f, -4.0f, 0.0f};
			float[] arrf3 = new float[]{0.0f, 0.0f, 0.0f};
			MathUtil.transformPoint3(arrf, this.matrix, arrf3);
			MapObject2 bullet = Game.instance.createDefault(this, 1, this.positionX, this.positionY, this.radius + 0.9f, arrf3[0], arrf3[1], arrf3[2], null);
			this.owner.addItem(bullet);
			Game.instance.playSound(this, Game.instance.attackSound);
			break;
		}
		case 3: {
			// One type-2 bullet at speed 5 that also carries this enemy's burstCount.
			float[] arrf = new float[]{0.0f, -5.0f, 0.0f};
			float[] arrf4 = new float[]{0.0f, 0.0f, 0.0f};
			MathUtil.transformPoint3(arrf, this.matrix, arrf4);
			MapObject2 bullet = Game.instance.createDefault(this, 2, this.positionX, this.positionY, this.radius + 0.9f, arrf4[0], arrf4[1], arrf4[2], null);
			bullet.burstCount = this.getBurstCount();
			this.owner.addItem(bullet);
			Game.instance.playSound(this, Game.instance.attackSound);
			break;
		}
		case 4: {
			// Type 130 goes through createByType, which also receives offsetX, offsetY, cosAngle
			// and sinAngle; speed 7, hit sound.
			float[] arrf = new float[]{0.0f, -7.0f, 0.0f};
			float[] arrf5 = new float[]{0.0f, 0.0f, 0.0f};
			MathUtil.transformPoint3(arrf, this.matrix, arrf5);
			MapObject2 bullet = Game.instance.createByType(this, 130, this.positionX, this.positionY, this.radius + 0.9f, this.offsetX, this.offsetY, this.cosAngle, this.sinAngle, arrf5[0], arrf5[1], arrf5[2], null);
			this.owner.addItem(bullet);
			Game.instance.playSound(this, Game.instance.hitSound);
			break;
		}
		case 5: {
			// One type-6 bullet at speed 4 that carries burstCount.
			float[] arrf = new float[]{0.0f, -4.0f, 0.0f};
			float[] arrf6 = new float[]{0.0f, 0.0f, 0.0f};
			MathUtil.transformPoint3(arrf, this.matrix, arrf6);
			MapObject2 bullet = Game.instance.createDefault(this, 6, this.positionX, this.positionY, this.radius + 0.9f, arrf6[0], arrf6[1], arrf6[2], null);
			bullet.burstCount = this.getBurstCount();
			this.owner.addItem(bullet);
			Game.instance.playSound(this, Game.instance.attackSound);
			break;
		}
		case 6: {
			// One type-10 bullet at speed 4.
			float[] arrf = new float[]{0.0f, -4.0f, 0.0f};
			float[] arrf7 = new float[]{0.0f, 0.0f, 0.0f};
			MathUtil.transformPoint3(arrf, this.matrix, arrf7);
			MapObject2 bullet = Game.instance.createDefault(this, 10, this.positionX, this.positionY, this.radius + 0.9f, arrf7[0], arrf7[1], arrf7[2], null);
			this.owner.addItem(bullet);
			Game.instance.playSound(this, Game.instance.attackSound);
			break;
		}
		default: {
			// Same as pattern 1 but slower: one type-129 bullet at speed 4.
			float[] arrf = new float[]{0.0f, -4.0f, 0.0f};
			float[] arrf8 = new float[]{0.0f, 0.0f, 0.0f};
			MathUtil.transformPoint3(arrf, this.matrix, arrf8);
			MapObject2 bullet = Game.instance.createDefault(this, 129, this.positionX, this.positionY, this.radius + 0.9f, arrf8[0], arrf8[1], arrf8[2], null);
			this.owner.addItem(bullet);
			Game.instance.playSound(this, Game.instance.idleSound);
		}
		}
	}

	int getBurstCount() {
		return this.burstCount;
	}

	int getAttackPattern() {
		return this.attackPattern;
	}

	@Override
	int advance(long l) {
		if (this.cooldown > 0) {
			// Elapsed time is subtracted as a long and cast back to int.
			this.cooldown = (int) ((long) this.cooldown - l);
			if (this.cooldown <= 0) {
				int n = this.getGroup();
				// catch up on every interval that elapsed, then fire once
				do {
					if (this.cooldown > 0) {
						this.fireAttack();
						return 0;
					}
					// Example: group 100, cooldown 30, l 250 gives cooldown -220; adding 100 three
					// times reaches 80, then one shot fires and 0 is returned.
					this.cooldown += n;
				} while (true);
			}
		}
		return 0;
	}

	@Override
	void readState(DataInputStream dataInputStream) throws IOException {
		super.readState(dataInputStream);
		// Loads the pattern as one unsigned byte and then cooldown, in the order writeState saves
		// them.
		this.attackPattern = dataInputStream.read();
		this.cooldown = dataInputStream.readInt();
	}

	@Override
	void writeState(DataOutputStream dataOutputStream) throws IOException {
		super.writeState(dataOutputStream);
		dataOutputStream.write(this.attackPattern);
		dataOutputStream.writeInt(this.cooldown);
	}

	protected void update() {
		throw new AbstractMethodError();
	}
}
