/*
 * Drives a grid-bound combat unit that stands on one Cell and is stepped by advance(dt). Each step
 * runs the base animation, adds dt to actionTimer and dispatches on state to idle decisions,
 * cell-to-cell walks, lunges, strikes, casting or spawning. When the unit has been idle longer
 * than cooldown, chooseAction runs a depth-limited search toward Game.instance.focusCell and
 * either attacks or prepares a one-cell walk. The recursive searches mark expanded cells with
 * Cell.locked and unlock them on the way back, and they share the static sharedSearch and
 * searchLimit, so one search must finish before the next starts. Incoming damage passes through
 * resistances and a defense roll, and id, hp and hitCount round-trip through writeTo and readFrom.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

abstract class BattleUnit extends AnimationPlayer {
	Cell tile;
	/**
	 * Behaviour selector read by advance: 0 idle, 1 walking, 3 lunge, 6 and 8 strikes, 7 casting,
	 * 9 spawning; advance resets any other value to 0.
	 */
	int state = 0;
	int unitId;
	int flags = 0;
	int variant; // read with fixture flag 2; a Summoner's order and the hero class it joins as
	PathNode attackSprite = null;
	PathNode hitSprite = null;
	SmallByteMap effect = null;
	int maxHp = 20;
	int hp = 20;
	/**
	 * attackScale and attackBase become the x and y of the strike record, each scaled by
	 * damageScale/100 in strike.
	 */
	int attackScale = 1;
	int attackBase = 5;
	SpawnRecord pendingAttack = null;
	int defense = 0;
	int level = 1;
	int range = 10;
	float speed = 0.55f;
	int resistPhysical = 0;
	int resistMagic = 0;
	int resistFire = 0;
	int resistIce = 0;
	/**
	 * Starts at a random offset from MathUtil.randomIntUpTo(500), so units created together reach
	 * their first cooldown at staggered times.
	 */
	long actionTimer = MathUtil.randomIntUpTo(500);
	/**
	 * target is the cell being walked to or struck; attackFrom is the cell a walk or lunge started
	 * from, and states 1 and 3 read both on every tick.
	 */
	Cell target = null;
	Cell attackFrom = null;
	/**
	 * Indexed by playAnimation: 0 is the idle clip, 1 is used when a walk begins, and faceTarget
	 * uses 2 and 4.
	 */
	static String[] ANIM_NAMES = new String[]{
			"Stay", "Walk", "Attack", "RangedAttack", "AttackC",
			"Spawn", "Cast", "Invoke", "Charge", "ChargeAttack",
			"Taunt", "Sleep", "WakeUp", "FallDown"};

	abstract int getAttackRange();

	/**
	 * One record shared by all units, refilled by strike before each hitParty call and overwritten
	 * by the next strike.
	 */
	static final SpawnRecord scratchAttack = new SpawnRecord();
	/**
	 * steps and maxDepth act as depth limits that shrink as hits are found, firstStep is the side
	 * to take from the unit's own cell, and bestCount and bestTarget describe the best straight
	 * run.
	 */
	static class PathSearch {
		int firstStep;
		int steps;
		float threshold; // passed to hasFasterUnit during skill path searches
		int maxDepth;
		int bestCount;
		int bestTarget;
		int[] path = new int[8]; // sides taken so far during the search
	}
	/**
	 * The find* methods return this same object, so its fields must be read before another search
	 * runs.
	 */
	static PathSearch sharedSearch = new PathSearch();
	/**
	 * Returned by chooseBestTarget for a neighbour that is itself the focus cell, keeping that
	 * case apart from -1 for no candidate.
	 */
	static int noPath = -2;

	/**
	 * The attack and skill searches write ps.path[depth] for depth up to this value, so it must
	 * stay at most 7 for the 8-entry path array.
	 */
	int searchDepth = 3;
	int cooldown = 1000;
	float moveDuration = 500f;
	/**
	 * strike and rangedAttack wait until actionTimer reaches this before the hit or projectile is
	 * released.
	 */
	int chargeTime = 200;
	/**
	 * A normal strike lands only when randomPercent() exceeds this; strikes scaled above 100 skip
	 * the roll.
	 */
	int dodgeChance = 45;
	/**
	 * Used by attackNearest: slot 0 is the default aim, slot 1, when present, is picked about half
	 * the time.
	 */
	IndexPair[] animations = null;
	static int searchLimit; // static scratch threshold for searchEnemyDepth; set before call, lowered as recursion finds hits
	int sizeClass = 0;
	int hitCount = 0;
	int spriteSlot = 0; // looping sound started by Game.updateAim, stopped by Game.freeSprite; 0 when none

	int getBaseRange() {
		return 0;
	}

	void playIdle() {
		playAnimation(0);
	}

	/**
	 * Tests dy before dx, so a diagonal such as (1, 1) faces direction 0, and any offset with both
	 * parts strictly between -1 and 1, including (0, 0), faces direction 3. The z-axis rotation is
	 * stored as four quaternion components for setRotationTranslation.
	 */
	int setFacing(float dx, float dy) {
		float[] q = new float[4];
		float angle;
		int facingDir;
		if (dy >= 1.0f) {
			angle = 3.14159265f;
			facingDir = 0;
		} else if (dx >= 1.0f) {
			angle = 1.57079632f;
			facingDir = 2;
		} else if (dy <= -1.0f) {
			angle = 0.0f;
			facingDir = 1;
		} else {
			angle = -1.57079632f;
			facingDir = 3;
		}
		MathUtil.axisAngleToQuat(0.0f, 0.0f, 1.0f, angle, q);
		offsetX = q[0]; offsetY = q[1]; cosAngle = q[2]; sinAngle = q[3];
		return facingDir;
	}

	/**
	 * Scans each neighbour and one cell beyond it, picking the unit missing the most hit points;
	 * ties keep the first found and null means every unit seen is at full health, since the score
	 * must exceed 0. Extra cells are locked so one reached twice is scanned once, then all are
	 * unlocked before returning.
	 */
	BattleUnit findBestTarget() {
		Cell[] temp = new Cell[4];
		BattleUnit bestTarget = null;
		float bestScore = 0f;
		int count = 0;
		for (int i = 0; i < 4; i++) {
			Cell adj = tile.getActiveSide(i);
			if (adj != null) {
				if (adj.units.size() > 0) {
					for (BattleUnit u : (List<BattleUnit>) adj.units) {
						float hp = u.maxHp - u.hp;
						if (hp > bestScore) { bestScore = hp; bestTarget = u; }
					}
				}
				// sideStart is 0 for sides 0 and 1 and 2 for sides 2 and 3, so the inner loop runs
				// once, with j = 2 or j = 0.
				int sideStart = (i / 2) * 2;
				for (int j = 2 - sideStart; j < 3 - sideStart; j++) {
					Cell ally = adj.getActiveSide(j);
					if (ally != null && !ally.locked) {
						temp[count++] = ally;
						ally.locked = true;
						if (ally.units.size() > 0) {
							for (BattleUnit u : (List<BattleUnit>) ally.units) {
								float hp = u.maxHp - u.hp;
								if (hp > bestScore) { bestScore = hp; bestTarget = u; }
							}
						}
					}
				}
			}
		}
		for (int i = 0; i < count; i++) temp[i].locked = false;
		return bestTarget;
	}

	/**
	 * An unknown dir uses angle 0 yet is returned unchanged.
	 */
	int setFacingDir(int dir) {
		float[] q = new float[4];
		float angle;
		switch (dir) {
		case 0: angle = 3.14159265f; break;
		case 1: angle = 0.0f; break;
		case 2: angle = 1.57079632f; break;
		case 3: angle = -1.57079632f; break;
		default: angle = 0.0f; break;
		}
		MathUtil.axisAngleToQuat(0.0f, 0.0f, 1.0f, angle, q);
		offsetX = q[0]; offsetY = q[1]; cosAngle = q[2]; sinAngle = q[3];
		return dir;
	}

	/**
	 * Only an idle target starts the walk; otherwise nothing changes. Resetting actionTimer makes
	 * walk progress start at 0.
	 */
	void beginApproach() {
		Cell t = target;
		if (t != null && t.isIdle()) {
			setFacing(t.originX - tile.originX, t.originY - tile.originY);
			target.setUnitsActive();
			state = 1;
			playAnimation(1);
			actionTimer = 0;
		}
	}

	/**
	 * Clears the target's active units only during a walk to a different cell, then releases the
	 * sprite, leaves the tile and reports the tile to the game.
	 */
	void cancelTarget() {
		if (state == 1 && target != tile) target.clearUnitsActive();
		target = null;
		leaveTile();
		tile.detachUnit(this);
		Game.instance.onUnitRemoved(tile);
	}

	/**
	 * Returns a side rather than a length: 8 when already on dest, otherwise the first side of a
	 * path within searchDepth steps, or -1.
	 */
	int pathLengthTo(Cell dest) {
		if (tile == dest) return 8;
		PathSearch ps = sharedSearch;
		ps.steps = searchDepth;
		tile.locked = true;
		int result = findPathTo(tile, dest, 0, ps);
		tile.locked = false;
		return result;
	}

	/**
	 * 0 when cell is the focus cell, otherwise the shallowest depth at which searchEnemyDepth
	 * finds it (1 when adjacent), or -1 when not found within the limit of 5.
	 */
	int threatScore(Cell cell) {
		if (cell == Game.instance.focusCell) return 0;

		cell.locked = true;
		searchLimit = 5;
		int depth = searchEnemyDepth(cell, 1);
		cell.locked = false;

		if (depth >= 0) return depth;
		if (depth < -1) return searchLimit;
		return -1;
	}

	/**
	 * Tries sides in random order skipping origSide, then falls back to origSide; with -1 every
	 * side is tried and there is no fallback.
	 */
	int findOpenNear(int origSide) {
		int[] perm = Cell.randomRotation();
		for (int i = 0; i < 4; i++) {
			int side = perm[i];
			if (side != origSide && tile.canAcceptUnblocked(side)) return side;
		}
		if (origSide >= 0 && tile.canAcceptUnblocked(origSide)) return origSide;
		return -1;
	}

	int findFirstEnemy() {
		int[] perm = Cell.randomRotation();
		for (int i = 0; i < 4; i++) {
			int side = perm[i];
			if (tile.canEnterUnblocked(side)) return side;
		}
		return -1;
	}

	int findOpenEnemy(int origSide) {
		int[] perm = Cell.randomRotation();
		for (int i = 0; i < 4; i++) {
			int side = perm[i];
			if (side != origSide && tile.canEnterUnblocked(side)) return side;
		}
		if (origSide >= 0 && tile.canEnterUnblocked(origSide)) return origSide;
		return -1;
	}

	void resetHp() {
		hp = maxHp;
	}

	/**
	 * Fixed order 0 to 3, so the lowest enterable side leading straight to the focus cell wins.
	 */
	int findTargetIndex() {
		for (int i = 0; i < 4; i++) {
			if (tile.canEnterNoTriggers(i) && tile.neighbors[i] == Game.instance.focusCell) return i;
		}
		return -1;
	}

	/**
	 * 0..3 means the focus cell is adjacent through that side; 10..13 means it is farther and the
	 * value minus 10 is the first step, so a focus cell two steps away through side 2 gives 12.
	 * result[0] starts as the depth limit and ends as the hit depth.
	 */
	int findAttackPath() {
		int[] result = { searchDepth };
		tile.locked = true;
		int r = findChargePath(tile, 0, result);
		tile.locked = false;
		if (r >= 0) {
			return (result[0] == 0) ? r : r + 10;
		}
		return -1;
	}

	/**
	 * Returns sharedSearch with firstStep set, or null when no path lies within searchDepth.
	 */
	PathSearch findPathToEnemy() {
		PathSearch ps = sharedSearch;
		ps.steps = searchDepth;
		tile.locked = true;
		int side = findTargetPath(tile, 0, ps);
		tile.locked = false;
		if (side >= 0) { sharedSearch.firstStep = side; return sharedSearch; }
		return null;
	}

	/**
	 * Differs from findPathToEnemy only in testing cells with canEnterNoPins.
	 */
	PathSearch findPathAttack() {
		PathSearch ps = sharedSearch;
		ps.steps = searchDepth;
		tile.locked = true;
		int side = findMoveTarget(tile, 0, ps);
		tile.locked = false;
		if (side >= 0) { sharedSearch.firstStep = side; return sharedSearch; }
		return null;
	}

	/**
	 * bestCount -1 lets any hit count, even one with no straight run; a non-negative value
	 * afterwards means a path was found.
	 */
	PathSearch findPathAttackWithin() {
		PathSearch ps = sharedSearch;
		ps.maxDepth = searchDepth;
		ps.bestCount = -1;
		tile.locked = true;
		searchAttackPaths(tile, 0, ps);
		tile.locked = false;
		if (sharedSearch.bestCount >= 0) return sharedSearch;
		return null;
	}

	/**
	 * Cells where hasFasterUnit(threshold) holds are not entered; ps.steps doubles as the depth
	 * limit and drops to 0 once a fully straight path is found.
	 */
	PathSearch findSkillPath(float threshold) {
		PathSearch ps = sharedSearch;
		ps.steps = searchDepth;
		ps.maxDepth = searchDepth;
		ps.bestCount = -1;
		ps.threshold = threshold;
		tile.locked = true;
		searchSkillPaths(tile, 0, ps);
		tile.locked = false;
		if (sharedSearch.bestCount >= 0) return sharedSearch;
		return null;
	}

	/**
	 * Index must be 0..13 into ANIM_NAMES. The frame restarts on a clip change, or on the same
	 * clip when its track id is 0.
	 */
	int playAnimation(int index) {
		if (!(transform instanceof SkeletonAnimator) || index < 0 || index > 13)
			return -1;
		SkeletonAnimator sa = (SkeletonAnimator) transform;
		// -1 means the skeleton has no clip of that name, and the current clip and frame stay as
		// they were.
		int newIndex = sa.indexOfTrack(ANIM_NAMES[index]);
		if (newIndex >= 0) {
			if (clipIndex != newIndex) {
				clipIndex = newIndex;
				frameTime = 0f;
			} else if (sa.tracks[newIndex].id == 0) {
				frameTime = 0f;
			}
			return newIndex;
		}
		return -1;
	}

	void onActivate() {
	}

	void onTileChange(Cell cell) {
	}

	int advance2(long dt) {
		return super.advance(dt);
	}

	// Calls the animation base directly, bypassing any subclass advance() override.
	int updateMove(long delta) {
		int r = super.advance(delta);
		if (r == 1) playIdle();
		actionTimer += delta;
		switch (state) {
		// Unlike advance, an idle unit here only resets its timer and never calls chooseAction;
		// arrival skips onMoveDone, and state 9 or unknown states are left unchanged.
		case 0: // Idle
			if (actionTimer > cooldown) {
				actionTimer = 0;
			}
			break;
		case 1: { // Walking
			float ratio = actionTimer / moveDuration;
			if (ratio > 1.0f) {
				// Arrived
				state = 0;
				positionX = 1.0f;
				positionY = 1.0f;
				Cell prev = tile;
				if (prev != target) {
					prev.detachUnit(this);
					target.receiveUnit(this);
					MathUtil.setRotationTranslation(offsetX, offsetY, cosAngle, sinAngle, positionX, positionY, radius, matrix);
					r = 0;
				}
				target = null;
				attackFrom = null;
				playAnimation(0);
				actionTimer = 0;
			} else {
				// Interpolate position
				float dx = target.originX - attackFrom.originX;
				float dy = target.originY - attackFrom.originY;
				float px = positionX = ratio * dx + (attackFrom.originX - tile.originX + 1.0f);
				float py = positionY = ratio * dy + (attackFrom.originY - tile.originY + 1.0f);
				if (px < 0.0f || px > 2.0f || py < 0.0f || py > 2.0f) {
					if (!isBlocked() && target.isSpecial()) {
						// Reroute
						Command rt = target.currentRoute();
						target.clearUnitsActive();
						if (rt != null) {
							state = 0;
							target = null;
							attackFrom = null;
							playAnimation(0);
							actionTimer = 0;
							Game.instance.relocateUnit(this, rt.value, rt.groupId);
						} else {
							tile.detachUnit(this);
						}
					} else {
						// Move into the target cell and rebase the local position
						tile.detachUnit(this);
						target.receiveUnit(this);
						if (positionX < 0.0f) positionX += 2.0f; else if (positionX > 2.0f) positionX -= 2.0f;
						if (positionY < 0.0f) positionY += 2.0f; else if (positionY > 2.0f) positionY -= 2.0f;
					}
					r = 0;
				}
			}
			MathUtil.setRotationTranslation(offsetX, offsetY, cosAngle, sinAngle, positionX, positionY, radius, matrix);
			break;
		}
		case 3: { // Brief lunge
			float jt = actionTimer / moveDuration;
			if (jt > 1.0f) {
				state = 0;
				positionX = 1.0f;
				positionY = 1.0f;
				playAnimation(0);
				actionTimer = 0;
			} else if (jt > 0.2f) {
				positionX = 1.0f;
				positionY = 1.0f;
				playAnimation(0);
			} else {
				float dx = target.originX - attackFrom.originX;
				float dy = target.originY - attackFrom.originY;
				positionX = jt * dx + (attackFrom.originX - tile.originX + 1.0f);
				positionY = jt * dy + (attackFrom.originY - tile.originY + 1.0f);
			}
			MathUtil.setRotationTranslation(offsetX, offsetY, cosAngle, sinAngle, positionX, positionY, radius, matrix);
			break;
		}
		case 6: // Attack
			attackBasic();
			break;
		case 8: // AttackSpecial
			strikeSpecial();
			break;
		case 7: // Casting
			onCast();
			break;
		}
		return r;
	}

	void attackNearest() {
		faceTarget(false);
		if (animations != null) {
			if (animations[1] != null && MathUtil.randomPercent() >= 50) {
				Game.instance.updateAim(this, animations[1]);
			} else {
				Game.instance.updateAim(this, animations[0]);
			}
		}
	}

	void faceTarget(boolean especial) {
		Cell x = Game.instance.focusCell;
		target = x;
		setFacing(x.originX - tile.originX, x.originY - tile.originY);
		MathUtil.setRotationTranslation(offsetX, offsetY, cosAngle, sinAngle, positionX, positionY, radius, matrix);
		if (especial) {
			state = 8;
			playAnimation(4);
		} else {
			state = 6;
			playAnimation(2);
		}
	}

	int healthLevel(int difference) {
		if (hp == 0) return 2;
		return (difference > maxHp / 5) ? 1 : 0;
	}

	int computeDamage(int damageType, int dmgMin, int dmgMax) {
		int base = MathUtil.randomIntInRange(dmgMin, dmgMax);
		int reduced;
		if (damageType == 2) { reduced = resistPhysical * base / 100; base -= reduced; }
		else if (damageType == 3) { reduced = resistMagic * base / 100; base -= reduced; }
		else if (damageType == 4) { reduced = resistFire * base / 100; base -= reduced; }
		else if (damageType == 5) { reduced = resistIce * base / 100; base -= reduced; }
		int defRoll = MathUtil.randomIntInRange(defense, level);
		// Example: base 10 with resistFire 30 loses 3 to give 7. A defense roll of 5 gives 20/25 =
		// 0.8, and with damageMultiplier 1 that is 5.6, rounded to 6.
		float reduction = 20f / ((float) defRoll + 20f);
		int adjusted = Math.round((float) base * reduction * Game.instance.settings.damageMultiplier);
		if (adjusted <= 0) adjusted = 0;
		return adjusted;
	}

	void idle() {
		playAnimation(0);
	}

	/**
	 * Read order must match writeTo: int id, int hp, one byte hitCount. Flags come from the low
	 * byte of entryFlags and sizeClass from its bits 16 and up; neither is stored in the stream.
	 */
	void readFrom(DataInputStream in, int entryFlags) throws IOException {
		unitId = in.readInt();
		// -1 matches no track, so the next playAnimation always counts as a clip change and
		// restarts the frame.
		clipIndex = -1;
		frameTime = 0.0f;
		// Example: entryFlags 0x20003 gives flags 3 and sizeClass 2; bits 8 to 15 are dropped.
		flags = entryFlags & 0xFF;
		sizeClass = entryFlags >>> 16;
		hp = in.readInt();
		hitCount = in.read();
	}

	/**
	 * Prepares a one-cell walk without changing state; beginApproach switches to walking using
	 * this target and origin.
	 */
	void targetTile(int side) {
		target = tile.neighbors[side];
		attackFrom = tile;
		Game.instance.entityList3.add(this);
	}

	/**
	 * Flags of 0 enable every bit; flags 5 enables b = 4 but not b = 2.
	 */
	@Override
	boolean isEnabled(int b) {
		if (flags == 0) return true;
		return (flags & b) != 0;
	}

	/**
	 * Returns depth when the focus cell is next to cell, -2 once depth reaches searchLimit,
	 * otherwise the best result from enterable neighbours or -1. Each hit lowers the static
	 * searchLimit, so later branches stop sooner and the result is the shallowest hit. blocked
	 * holds the sides that can be entered.
	 */
	int searchEnemyDepth(Cell cell, int depth) {
		boolean[] blocked = new boolean[4];
		for (int i = 0; i < 4; i++) {
			if ((blocked[i] = cell.canEnterNoPins(i)) && cell.neighbors[i] == Game.instance.focusCell)
				return depth;
		}
		if (depth >= searchLimit) return -2;
		int best = -1;
		for (int i = 0; i < 4; i++) {
			if (!blocked[i]) continue;
			cell.locked = true;
			int found = searchEnemyDepth(cell.neighbors[i], 1 + depth);
			if (found >= 0) { searchLimit = found; best = found; }
			cell.locked = false;
		}
		return best;
	}

	/**
	 * The adjacency test runs before the limit test, so a hit at exactly ps.steps still counts. A
	 * hit sets ps.steps to its depth, pruning deeper branches, so the side returned, from the last
	 * successful branch, is never deeper than earlier hits.
	 */
	int findPathTo(Cell cell, Cell dest, int depth, PathSearch ps) {
		boolean[] blocked = new boolean[4];
		int[] perm = Cell.randomRotation();
		for (int i = 0; i < 4; i++) {
			int side = perm[i];
			// blocked[i] belongs to side perm[i]; the second loop reads it with the same i, so
			// both loops follow one random order.
			if ((blocked[i] = cell.canEnterNoTriggers(side)) && cell.neighbors[side] == dest) {
				ps.steps = depth;
				return side;
			}
		}
		if (depth >= ps.steps) return -1;
		int result = -1;
		for (int i = 0; i < 4; i++) {
			if (!blocked[i]) continue;
			cell.locked = true;
			int side = perm[i];
			if (findPathTo(cell.neighbors[side], dest, 1 + depth, ps) >= 0) result = side;
			cell.locked = false;
		}
		return result;
	}

	void attackBasic() {
		strike(100);
	}

	/**
	 * After chargeTime the unit rolls to hit and probes from its world position toward target; hit
	 * or miss, it then returns to idle with target cleared. Example: attackScale 1, attackBase 5
	 * and scale 120 give x 1 and y 6 by integer division.
	 */
	void strike(int damageScale) {
		if (actionTimer >= chargeTime) {
			if (damageScale > 100 || MathUtil.randomPercent() > dodgeChance) {
				float ax = positionX + tile.originX;
				float ay = positionY + tile.originY;
				float dx = target.originX - tile.originX;
				float dy = target.originY - tile.originY;
				int hitSide = Game.instance.findTargetAt(ax, ay, dx, dy);
				if (hitSide >= 0) {
					scratchAttack.type = 1;
					scratchAttack.x = attackScale * damageScale / 100;
					scratchAttack.y = attackBase * damageScale / 100;
					scratchAttack.subtype = 0;
					scratchAttack.count = 0;
					// getFlagBits tags the hit with this unit's attack range plus bit 24.
					Game.instance.hitParty(scratchAttack, hitSide, 1, getFlagBits());
				}
			}
			target = null;
			state = 0;
			actionTimer = 0;
		}
	}

	void strikeSpecial() {
		strike(120);
	}

	/**
	 * An adjacent focus cell triggers an attack only when Game.instance.canAct() allows; a farther
	 * one prepares a walk toward the first step, and -1 leaves the unit idle.
	 */
	void chooseAction() {
		int path = findAttackPath();
		if (path >= 0 && path < 4) {
			if (Game.instance.canAct()) {
				attackNearest();
			}
		} else if (path >= 10) {
			int side = path - 10;
			target = tile.neighbors[side];
			attackFrom = tile;
			Game.instance.entityList3.add(this);
		}
	}

	void leaveTile() {
		Game.instance.freeSprite(this);
	}

	/**
	 * A second component from subX and subY applies only when type and subtype are both positive.
	 * Hit points floor at 0, and notifyDamage fires only for damage above 0.
	 */
	int takeDamage(SpawnRecord r, int side) {
		int total = 0;
		if (r.type > 0) {
			total = computeDamage(r.type, r.x, r.y);
			if (r.subtype > 0) total += computeDamage(r.subtype, r.subX, r.subY);
		}
		hp -= total;
		if (total > 0) {
			if (hp < 0) hp = 0;
			Game.instance.notifyDamage(this, side, healthLevel(total));
		}
		return total;
	}

	/**
	 * Skips resistances and the settings multiplier: amount 10 with a defense roll of 20 gives 5.
	 */
	void takeMagicDamage(int amount) {
		int defRoll = MathUtil.randomIntInRange(defense, level);
		int adjusted = Math.round((float) amount * 20f / ((float) defRoll + 20f));
		if (adjusted > 0) {
			hp -= adjusted;
			if (hp < 0) hp = 0;
			Game.instance.notifyDamage(this, 8, healthLevel(adjusted));
		}
	}

	void onMoveDone() {
	}

	void resetState() {
		state = 0;
	}

	void onCast() {
	}

	/**
	 * delta is forwarded as fireProjectile's spawn mode, and release waits for chargeTime.
	 */
	void rangedAttack(int delta) {
		fireProjectile(delta, chargeTime);
	}

	/**
	 * Returns the base animation result, or 0 on any tick where the unit changed cell; a base
	 * result of 1 puts the idle clip back.
	 */
	@Override
	int advance(long dt) {
		int r = super.advance(dt);
		if (r == 1) playIdle();
		actionTimer += dt;
		switch (state) {
		case 0: // Idle
			if (actionTimer > cooldown) { chooseAction(); actionTimer = 0; }
			break;
		case 1: { // Walking
			// Above 1 the walk is over and the unit snaps to the centre of target, local position
			// (1, 1).
			float ratio = actionTimer / moveDuration;
			if (ratio > 1.0f) {
				// Arrived
				state = 0;
				positionX = 1.0f;
				positionY = 1.0f;
				Cell prev = tile;
				// A unit that never crossed the cell edge is still on its start tile, so it moves
				// here; a crossing already moved it below.
				if (prev != target) {
					prev.detachUnit(this);
					target.receiveUnit(this);
					MathUtil.setRotationTranslation(offsetX, offsetY, cosAngle, sinAngle, positionX, positionY, radius, matrix);
					r = 0;
				}
				target = null;
				attackFrom = null;
				playAnimation(0);
				actionTimer = 0;
				onMoveDone();
			} else {
				// Interpolate position
				float dx = target.originX - attackFrom.originX;
				float dy = target.originY - attackFrom.originY;
				// Local position is measured from the current tile. With origins 2 apart and
				// attackFrom = tile, ratio 0.6 gives px 2.2, the unit joins target and px wraps to
				// 0.2; next tick the formula gives 0.6 * 2 - 2 + 1 = 0.2, keeping the path
				// continuous.
				float px = positionX = ratio * dx + (attackFrom.originX - tile.originX + 1.0f);
				float py = positionY = ratio * dy + (attackFrom.originY - tile.originY + 1.0f);
				if (px < 0.0f || px > 2.0f || py < 0.0f || py > 2.0f) {
					// For a special target the unit is not blocked from, a route from the target
					// stops the walk and relocates the unit, while no route detaches it from its
					// tile without placing it elsewhere.
					if (!isBlocked() && target.isSpecial()) {
						// Reroute
						Command rt = target.currentRoute();
						target.clearUnitsActive();
						if (rt != null) {
							state = 0;
							target = null;
							attackFrom = null;
							playAnimation(0);
							actionTimer = 0;
							Game.instance.relocateUnit(this, rt.value, rt.groupId);
						} else {
							tile.detachUnit(this);
						}
					} else {
						// Move into the target cell and rebase the local position
						tile.detachUnit(this);
						target.receiveUnit(this);
						if (positionX < 0.0f) positionX += 2.0f; else if (positionX > 2.0f) positionX -= 2.0f;
						if (positionY < 0.0f) positionY += 2.0f; else if (positionY > 2.0f) positionY -= 2.0f;
					}
					r = 0;
				}
			}
			MathUtil.setRotationTranslation(offsetX, offsetY, cosAngle, sinAngle, positionX, positionY, radius, matrix);
			break;
		}
		case 3: { // Brief lunge
			// The unit moves toward target for the first 20% of moveDuration, then stands at
			// centre until the end; with moveDuration 500 that is 0 to 100 moving, 100 to 500
			// centred.
			float jt = actionTimer / moveDuration;
			if (jt > 1.0f) {
				state = 0;
				positionX = 1.0f;
				positionY = 1.0f;
				playAnimation(0);
				actionTimer = 0;
			} else if (jt > 0.2f) {
				positionX = 1.0f;
				positionY = 1.0f;
				playAnimation(0);
			} else {
				float dx = target.originX - attackFrom.originX;
				float dy = target.originY - attackFrom.originY;
				positionX = jt * dx + (attackFrom.originX - tile.originX + 1.0f);
				positionY = jt * dy + (attackFrom.originY - tile.originY + 1.0f);
			}
			MathUtil.setRotationTranslation(offsetX, offsetY, cosAngle, sinAngle, positionX, positionY, radius, matrix);
			break;
		}
		case 6: // Attack
			attackBasic();
			break;
		case 8: // AttackSpecial
			strikeSpecial();
			break;
		case 7: // Casting
			onCast();
			break;
		case 9: // Spawning
			onSpawnDone();
			break;
		// States without a handler, such as 2, 4 or 5, fall back to idle.
		default:
			resetState();
			break;
		}
		return r;
	}

	/**
	 * Spawns the projectile one unit from the current position toward target at speed 8: a target
	 * 3 across and 4 up gives direction (0.6, 0.8) and velocity (4.8, 6.4). pendingAttack goes to
	 * createByType with it.
	 */
	void fireProjectile(int spawnMode, int cooldownThreshold) {
		if (actionTimer >= cooldownThreshold) {
			float dx = target.originX - tile.originX;
			float dy = target.originY - tile.originY;
			float len = (float) Math.sqrt((double) (dx * dx + dy * dy));
			float dx2 = dx / len;
			float dy2 = dy / len;
			MapObject2 item = Game.instance.createByType(this, spawnMode,
					positionX + dx2, positionY + dy2, radius + 0.9f,
					offsetX, offsetY, cosAngle, sinAngle,
					dx2 * 8.0f, dy2 * 8.0f, 0.0f,
					pendingAttack);
			if (spawnMode == 130) Game.instance.playSoundAt(tile.originX, tile.originY, Game.instance.effectType);
			tile.addItem(item);
			target = null;
			state = 0;
			actionTimer = 0;
		}
	}

	void onSpawnDone() {
		state = 0;
	}

	/**
	 * hitCount is written as one byte, so only its low 8 bits survive; flags and sizeClass come
	 * back from entryFlags instead.
	 */
	void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(unitId);
		out.writeInt(hp);
		out.write(hitCount);
	}

	int getTier() {
		return 0;
	}

	/**
	 * Without a shape, a square test of half-width r around (ox, oy) with edges excluded.
	 */
	boolean overlaps(float ox, float oy, float r) {
		if (shape != null) return shape.containsPoint(ox, oy, r, matrix);
		return positionX > ox - r && positionX < ox + r && positionY > oy - r && positionY < oy + r;
	}

	int findChargePath(Cell cell, int depth, int[] out) {
		boolean[] blocked = new boolean[4];
		int[] perm = Cell.randomRotation();
		for (int i = 0; i < 4; i++) {
			int side = perm[i];
			if ((blocked[i] = cell.canEnterNoTriggers(side)) && cell.neighbors[side] == Game.instance.focusCell) {
				out[0] = depth;
				return side;
			}
		}
		if (depth >= out[0]) return -1;
		int result = -1;
		for (int i = 0; i < 4; i++) {
			if (!blocked[i]) continue;
			cell.locked = true;
			int side = perm[i];
			if (findChargePath(cell.neighbors[side], 1 + depth, out) >= 0) result = side;
			cell.locked = false;
		}
		return result;
	}

	/**
	 * Without a shape, a box test of half-size scale on x and y, with radius compared against r.
	 */
	boolean overlapsRect(float ox, float oy, float r, float scale) {
		if (shape != null) return shape.intersects(ox, oy, r, scale, matrix);
		return positionX > ox - scale && positionX < ox + scale
			&& positionY > oy - scale && positionY < oy + scale
			&& radius > r - scale && radius < r + scale;
	}

	int findTargetPath(Cell cell, int depth, PathSearch ps) {
		boolean[] blocked = new boolean[4];
		int[] perm = Cell.randomRotation();
		for (int i = 0; i < 4; i++) {
			int side = perm[i];
			if ((blocked[i] = cell.canEnterNoTriggers(side)) && cell.neighbors[side] == Game.instance.focusCell) {
				ps.steps = depth;
				return side;
			}
		}
		if (depth >= ps.steps) return -1;
		int result = -1;
		for (int i = 0; i < 4; i++) {
			if (!blocked[i]) continue;
			cell.locked = true;
			int side = perm[i];
			if (findTargetPath(cell.neighbors[side], 1 + depth, ps) >= 0) result = side;
			cell.locked = false;
		}
		return result;
	}

	/**
	 * Score 1 weighs 10, 2 weighs 30, 3 or more weighs score * 20, and a focus-cell neighbour
	 * weighs 15 and yields -1; negative scores are left out. Scores 1 and 3 give weights 10 and
	 * 60, total 70, so draws 0-9 pick the first and 10-69 the second. -1 also means no candidate.
	 */
	int chooseAttackTarget() {
		int[] weights = new int[4];
		int[] cumWeights = new int[4];
		int count = 0;
		int totalWeight = 0;
		for (int i = 0; i < 4; i++) {
			Cell n = tile.neighborAtNoPins(i);
			if (n != null) {
				int score = threatScore(n);
				if (score > 0) {
					int w;
					if (score == 1) w = score * 10;
					else if (score == 2) w = score * 15;
					else w = score * 20;
					totalWeight += w;
					cumWeights[count] = totalWeight;
					weights[count] = i;
					count++;
				} else if (score == 0) {
					totalWeight += 15;
					cumWeights[count] = totalWeight;
					weights[count] = -1;
					count++;
				}
			}
		}
		if (count > 0) {
			if (count > 1) {
				int r = MathUtil.randomIntInRange(0, totalWeight - 1);
				for (int i = 0; i < count; i++) if (r < cumWeights[i]) return weights[i];
			} else {
				return weights[0];
			}
		}
		return -1;
	}

	int findMoveTarget(Cell cell, int depth, PathSearch ps) {
		boolean[] blocked = new boolean[4];
		int[] perm = Cell.randomRotation();
		for (int i = 0; i < 4; i++) {
			int side = perm[i];
			if ((blocked[i] = cell.canEnterNoPins(side)) && cell.neighbors[side] == Game.instance.focusCell) {
				ps.steps = depth;
				return side;
			}
		}
		if (depth >= ps.steps) return -1;
		int result = -1;
		for (int i = 0; i < 4; i++) {
			if (!blocked[i]) continue;
			cell.locked = true;
			int side = perm[i];
			if (findMoveTarget(cell.neighbors[side], 1 + depth, ps) >= 0) result = side;
			cell.locked = false;
		}
		return result;
	}

	/**
	 * Same weighting as chooseAttackTarget, but a focus-cell neighbour yields noPath, distinct
	 * from -1.
	 */
	int chooseBestTarget() {
		int[] weights = new int[4];
		int[] cumWeights = new int[4];
		int count = 0;
		int totalWeight = 0;
		for (int i = 0; i < 4; i++) {
			Cell n = tile.neighborAtNoPins(i);
			if (n != null) {
				int score = threatScore(n);
				if (score > 0) {
					int w;
					if (score == 1) w = score * 10;
					else if (score == 2) w = score * 15;
					else w = score * 20;
					totalWeight += w;
					cumWeights[count] = totalWeight;
					weights[count] = i;
					count++;
				} else if (score == 0) {
					totalWeight += 15;
					cumWeights[count] = totalWeight;
					weights[count] = noPath;
					count++;
				}
			}
		}
		if (count > 0) {
			if (count > 1) {
				int r = MathUtil.randomIntInRange(0, totalWeight - 1);
				for (int i = 0; i < count; i++) if (r < cumWeights[i]) return weights[i];
			} else {
				return weights[0];
			}
		}
		return -1;
	}

	/**
	 * Seeks the route whose final straight run into the focus cell is longest; ps.path records the
	 * side taken at each depth. Cells where hasFasterUnit(0.5f) holds are not entered, and special
	 * cells start a straight slide through searchAttackPath instead of normal recursion.
	 */
	void searchAttackPaths(Cell cell, int depth, PathSearch ps) {
		boolean[] blocked = new boolean[4];
		int[] perm = Cell.randomRotation();
		for (int i = 0; i < 4; i++) {
			int side = perm[i];
			if (!(blocked[i] = cell.canEnterNoPins(side))) continue;
			Cell ally = cell.neighbors[side];
			if (ally == Game.instance.focusCell) {
				int index = depth - 1;
				ps.path[depth] = side;
				int len = 0;
				while (index >= 0 && ps.path[index--] == side) len++;
				if (len > ps.bestCount) {
					ps.firstStep = ps.path[0];
					ps.bestTarget = side;
					ps.bestCount = len;
					ps.steps = depth - len;
				}
				return;
			}
			if (ally.hasFasterUnit(0.5f)) {
				blocked[i] = false;
				continue;
			}
			if (cell.neighbors[side].isSpecial()) {
				if (depth < ps.maxDepth) {
					ps.path[depth] = side;
					if (searchAttackPath(cell.neighbors[side], side, depth + 1, ps)) return;
				}
				blocked[i] = false;
			}
		}
		if (depth >= ps.maxDepth) return;
		for (int i = 0; i < 4; i++) {
			if (!blocked[i]) continue;
			cell.locked = true;
			int side = perm[i];
			ps.path[depth] = side;
			searchAttackPaths(cell.neighbors[side], 1 + depth, ps);
			cell.locked = false;
		}
	}

	boolean isBlocked() {
		return false;
	}

	/**
	 * Slides along one side until it cannot enter, meets hasFasterUnit(0.5f), reaches maxDepth, or
	 * arrives beside the focus cell; only the last returns true.
	 */
	boolean searchAttackPath(Cell cell, int side, int depth, PathSearch ps) {
		while (cell.canEnterNoPins(side)) {
			Cell ally = cell.neighbors[side];
			if (ally == Game.instance.focusCell) {
				int index = depth - 1;
				ps.path[depth] = side;
				int len = 0;
				while (index >= 0 && ps.path[index--] == side) len++;
				if (len > ps.bestCount) {
					ps.firstStep = ps.path[0];
					ps.bestTarget = side;
					ps.bestCount = len;
					ps.steps = depth - len;
				}
				return true;
			}
			if (ally.hasFasterUnit(0.5f)) return false;
			if (depth >= ps.maxDepth) return false;
			ps.path[depth] = side;
			cell = cell.neighbors[side];
			depth++;
		}
		return false;
	}

	SpawnRecord getAttack() {
		return null;
	}

	/**
	 * A fully straight path sets bestCount to its depth and ps.steps to 0, stopping further
	 * expansion; a bent path sets bestCount 0 and limits later branches to its depth. Each hit
	 * overwrites the last.
	 */
	void searchSkillPaths(Cell cell, int depth, PathSearch ps) {
		boolean[] blocked = new boolean[4];
		int[] perm = Cell.randomRotation();
		for (int i = 0; i < 4; i++) {
			int side = perm[i];
			if (!(blocked[i] = cell.canEnterNoPins(side))) continue;
			Cell ally = cell.neighbors[side];
			if (ally == Game.instance.focusCell) {
				int index = depth - 1;
				ps.path[depth] = side;
				while (index >= 0 && ps.path[index] == side) index--;
				if (index < 0) {
					ps.firstStep = ps.path[0];
					ps.bestTarget = side;
					ps.bestCount = depth;
					ps.steps = 0;
				} else {
					ps.firstStep = ps.path[0];
					ps.bestTarget = side;
					ps.bestCount = 0;
					ps.steps = depth;
				}
				return;
			}
			if (ally.hasFasterUnit(ps.threshold)) {
				blocked[i] = false;
				continue;
			}
			if (cell.neighbors[side].isSpecial()) {
				if (depth < ps.steps) {
					ps.path[depth] = side;
					if (searchSkillPath(cell.neighbors[side], side, depth + 1, ps)) return;
				}
				blocked[i] = false;
			}
		}
		if (depth >= ps.steps) return;
		for (int i = 0; i < 4; i++) {
			if (!blocked[i]) continue;
			cell.locked = true;
			int side = perm[i];
			ps.path[depth] = side;
			searchSkillPaths(cell.neighbors[side], 1 + depth, ps);
			cell.locked = false;
		}
	}

	int getFlagBits() {
		return getAttackRange() | 0x1000000;
	}

	/**
	 * A bent path that reaches the focus cell returns false and records nothing.
	 */
	boolean searchSkillPath(Cell cell, int side, int depth, PathSearch ps) {
		while (cell.canEnterNoPins(side)) {
			Cell ally = cell.neighbors[side];
			if (ally == Game.instance.focusCell) {
				int index = depth - 1;
				ps.path[depth] = side;
				while (index >= 0 && ps.path[index] == side) index--;
				if (index < 0) {
					ps.firstStep = ps.path[0];
					ps.bestTarget = side;
					ps.bestCount = depth;
					ps.steps = 0;
					return true;
				}
				return false;
			}
			if (ally.hasFasterUnit(ps.threshold)) return false;
			if (depth >= ps.steps) return false;
			ps.path[depth] = side;
			cell = cell.neighbors[side];
			depth++;
		}
		return false;
	}

}
