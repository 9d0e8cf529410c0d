package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An enemy BattleUnit that uses sizeClass as a behaviour phase with its own phaseTimer.
 * chooseAction attacks when findAttackPath allows, entering phase 1. Otherwise phase 1 turns into
 * a rest in phase 2, phase 2 pursues on an attackChance roll, and phase 3 always pursues. Damage
 * pushes phase 0 or 2 into 3, and advance counts the timer down, moving 3 to 2 and 2 to 0.
 */
class WanderingEnemy extends BattleUnit {
	final int minRestTime = 7000;
	final int maxRestTime = 15000;
	final int minAttackDelay = 2000;
	final int maxAttackDelay = 5000;
	int phaseTimer = 0;
	int attackChance = 20;

	WanderingEnemy() {
		maxHp = 500;
		hp = 500;
		attackScale = 35;
		attackBase = 40;
		defense = 5;
		level = 10;
		// Attack and animation data come from Game.instance.ledger, which must exist before an
		// enemy is built.
		LevelLoader fp = Game.instance.ledger;
		pendingAttack = fp.thirdSpawn;
		range = 200;
		speed = 0.7F;
		animations = fp.defaultAnimations;
		resistPhysical = -10;
		resistMagic = 20;
		resistFire = 20;
	}

	@Override
	int getAttackRange() {
		return 18;
	}

	protected void update() {
		throw new AbstractMethodError();
	}

	void pursue() {
		int move = findFirstEnemy();

		if (move >= 0) {
			target = tile.neighbors[move];
			attackFrom = tile;
			Game.instance.entityList3.add(this);
		}
	}

	void attackAt(float x, float y) {
		setFacing(x, y);
		MathUtil.setRotationTranslation(offsetX, offsetY, cosAngle, sinAngle, positionX, positionY,
				radius, matrix);
		state = 7;
		playAnimation(2);

		if (MathUtil.randomPercent() <= 50) {
			Game.instance.updateAim(this, animations[0]);
		}
	}

	@Override
	void onActivate() {
		Game.instance.drawOverlay(tile);
	}

	@Override
	void readFrom(DataInputStream stream, int version) throws IOException {
		super.readFrom(stream, version);

		int cls = sizeClass;

		// phaseTimer is read only in phases 2 and 3, matching writeTo.
		if (cls == 2 || cls == 3) {
			phaseTimer = stream.readInt();
		}
	}

	@Override
	void onCast() {
		rangedAttack(1);
	}

	@Override
	int takeDamage(SpawnRecord source, int damage) {
		int cls = sizeClass;

		// Phase 1 and a running phase 3 are left alone; the phase changes before super.takeDamage
		// runs.
		if (cls == 0 || cls == 2) {
			sizeClass = 3;
			phaseTimer = MathUtil.randomIntInRange(2000, 5000);
		}

		return super.takeDamage(source, damage);
	}

	@Override
	int advance(long delta) {
		int timer = phaseTimer;

		// Only a running timer counts down. With timer 300 and delta 500 it reaches -200, so phase
		// 3 becomes 2 with a new rest timer.
		if (timer > 0 && (phaseTimer = (int) (timer - delta)) <= 0) {
			if (sizeClass == 3) {
				phaseTimer = MathUtil.randomIntInRange(7000, 15000);
				sizeClass = 2;
			} else {
				phaseTimer = 0;
				sizeClass = 0;
			}
		}

		return super.advance(delta);
	}

	@Override
	void writeTo(DataOutputStream stream) throws IOException {
		super.writeTo(stream);

		int cls = sizeClass;

		if (cls == 2 || cls == 3) {
			stream.writeInt(phaseTimer);
		}
	}

	@Override
	void chooseAction() {
		int action = findAttackPath();

		if (action >= 10) {
			sizeClass = 1;
			phaseTimer = 0;

			// Both attack branches enter phase 1 and clear the timer, but act only when
			// Game.canAct() allows it.
			if (Game.instance.canAct()) {
				Cell node = target = Game.instance.focusCell;
				float dx = node.originX - tile.originX;
				float dy = node.originY - tile.originY;
				int cell = Game.instance.directionIndex(dx, dy);

				// With a direction, the enemy attacks only if that edge is reachable and otherwise
				// stays put. Without one, it steps to neighbour action - 10, so 12 gives
				// neighbors[2].
				if (cell >= 0) {
					if (tile.canReachNoTriggers(cell)) {
						attackAt(dx, dy);
					}
				} else {
					action -= 10;
					target = tile.neighbors[action];
					attackFrom = tile;
					Game.instance.entityList3.add(this);
				}
			}
		} else if (action >= 0 && action < 4) {
			sizeClass = 1;
			phaseTimer = 0;

			if (Game.instance.canAct()) {
				Cell node = target = Game.instance.focusCell;
				attackAt(node.originX - tile.originX, node.originY - tile.originY);
			}
		} else {
			int cls = sizeClass;

			if (cls == 1) {
				sizeClass = 2;
				phaseTimer = MathUtil.randomIntInRange(7000, 15000);
			} else if (cls == 2) {
				if (MathUtil.randomPercent() < attackChance) {
					pursue();
				}
			} else if (cls == 3) {
				pursue();
			}
		}
	}
}
