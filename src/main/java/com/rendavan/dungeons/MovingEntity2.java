/*
 * Abstract entity that moves a position through grid cells on each update, crossing into
 * neighbouring cells. Its move ends when it is blocked, runs out of range, hits units or a hub, or
 * reaches the player. load creates the position tile and save writes it. Every ending path goes
 * through onStop, onExit, onBlocked or onArrive, and each of these leads to finishMove, which
 * removes the entity from its cell and stops it. stopMoving and stopAnimation release the tile's
 * model first, so position must be loaded before either runs.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

abstract class MovingEntity2 extends MapObject2 {
AnimatedTile position = null;

@Override
void stopMoving() {
Game.instance.releaseData(position.model);
super.stopMoving();
}

@Override
void stopAnimation() {
Game.instance.releaseData(position.model);
super.stopAnimation();
}

// Rotates the in-tile position so it matches the new facing direction.
@Override
void turn(int direction) {
// Directions of 0 or less change nothing, and the others map to internal directions 0 to 3 by
// subtracting one.
if (direction <= 0) {
return;
}
int old = Game.instance.directionOf(posX, posY);
int dir = direction - 1;
if (old == dir) {
return;
}
// Velocity is set to prevY along the new axis, and the in-tile position is rotated about (1, 1) by
// the turn's angle. For example, turning from 2 to 0 maps (0.5, 1.5) to (0.5, 0.5).
if (dir == 0) {
posX = 0.0F;
posY = prevY;
posZ = 0.0F;
if (old == 1) {
position.positionX = 2.0F - position.positionX;
position.positionY = 2.0F - position.positionY;
} else if (old == 2) {
AnimatedTile v = position;
float old2 = v.positionX;
v.positionX = 2.0F - v.positionY;
v.positionY = old2;
} else if (old == 3) {
AnimatedTile v = position;
float old2 = v.positionX;
v.positionX = v.positionY;
v.positionY = 2.0F - old2;
}
} else if (dir == 1) {
posX = 0.0F;
posY = -prevY;
posZ = 0.0F;
if (old == 0) {
position.positionX = 2.0F - position.positionX;
position.positionY = 2.0F - position.positionY;
} else if (old == 2) {
AnimatedTile v = position;
float old2 = v.positionX;
v.positionX = v.positionY;
v.positionY = 2.0F - old2;
} else if (old == 3) {
AnimatedTile v = position;
float old2 = v.positionX;
v.positionX = 2.0F - v.positionY;
v.positionY = old2;
}
} else if (dir == 2) {
posX = prevY;
posY = 0.0F;
posZ = 0.0F;
if (old == 0) {
AnimatedTile v = position;
float old2 = v.positionX;
v.positionX = v.positionY;
v.positionY = 2.0F - old2;
} else if (old == 1) {
AnimatedTile v = position;
float old2 = v.positionX;
v.positionX = 2.0F - v.positionY;
v.positionY = old2;
} else if (old == 3) {
position.positionX = 2.0F - position.positionX;
position.positionY = 2.0F - position.positionY;
}
} else if (dir == 3) {
posX = -prevY;
posY = 0.0F;
posZ = 0.0F;
if (old == 0) {
AnimatedTile v = position;
float old2 = v.positionX;
v.positionX = 2.0F - v.positionY;
v.positionY = old2;
} else if (old == 1) {
AnimatedTile v = position;
float old2 = v.positionX;
v.positionX = v.positionY;
v.positionY = 2.0F - old2;
} else if (old == 2) {
position.positionX = 2.0F - position.positionX;
position.positionY = 2.0F - position.positionY;
}
}
}

@Override
int update(long elapsed) {
	// elapsed is divided by 1000 and the pos fields act as velocity, so posX 3 with elapsed 500
	// moves x by 1.5.
	float dt = ((float)elapsed) / 1000.0F;
	float vx = posX * dt;
	float vy = posY * dt;
	float vz = posZ * dt;
	float x = position.positionX + vx;
	float y = position.positionY + vy;
	float z = position.radius + vz;
	int naturalTiming;
	// A positive prevX (the range left) drains by distance travelled. When it reaches zero the
	// move stops at the new point.
	if (prevX > 0.0F) {
		prevX -= prevY * dt;
		// For example, prevX 2 with prevY 4 and dt 0.5 drops to 0, so the move stops.
		if (prevX <= 0.0F) {
			onStop(x, y, z);
			return -1;
		}
	}
	// The sweep is checked in the current cell before any cell change, so a hit leaves the entity
	// at its old point.
	if (currentNode.hitsWithin(position.positionX, position.positionY, position.radius, vx, vy, vz)) {
		onBlocked(position.positionX, position.positionY, position.radius);
		return -1;
	}
	int dir = quadrant(x, y);
	// 8 means the new position is still inside the current cell.
	if (dir != 8) {
		// Crossing into a neighbour checks the sweep there too, then re-expresses the position in
		// that cell's frame by subtracting the origin offset. A missing neighbour counts as
		// blocking.
		Cell cell = currentNode.neighbors[dir];
		if (cell == null) {
			onBlocked(position.positionX, position.positionY, position.radius);
			return -1;
		}
		float offsetX = cell.originX - currentNode.originX;
		float offsetY = cell.originY - currentNode.originY;
		if (cell.hitsWithin(position.positionX - offsetX, position.positionY - offsetY, position.radius, vx, vy, vz)) {
			onBlocked(position.positionX, position.positionY, position.radius);
			return -1;
		}
		currentNode.removeItem(this);
		currentNode = cell;
		position.positionX = x - offsetX;
		position.positionY = y - offsetY;
		cell.addItem(this);
		x = position.positionX;
		y = position.positionY;
		// The return value is 0 after a cell change and 1 for a move that stays in its cell.
		naturalTiming = 0;
	} else {
		naturalTiming = 1;
	}
	// An entity whose marker is not the entity list can reach the player in the current room, a
	// hub other than its marker, or units other than its marker. Entities of the list hit units,
	// with the result recorded for markerIndex, or a hub, which is sent BLOCKED.
	if (marker != Game.instance.entityList) {
		if (Game.instance.isCurrentRoom(currentNode)) {
			if (Game.instance.isNearPlayer(currentNode.originX + x, currentNode.originY + y, radius)) {
				onArrive(x, y, z);
				return -1;
			}
		} else if (currentNode.hub != null && marker != currentNode.hub) {
			if (currentNode.hub.overlaps(x, y, radius)) {
				onExit(x, y, z);
				return -1;
			}
		} else if (currentNode.units.size() > 0) {
			boolean hit = false;
			int damage = getKindFlags();
			for (BattleUnit u : (List<BattleUnit>) currentNode.units) {
				if (marker != u && u.overlapsRect(x, y, z, radius)) {
					Game.instance.hitMonster(u, spawn, damage);
					hit = true;
				}
			}
			if (hit) {
				onExit(x, y, z);
				return -1;
			}
		}
	} else if (currentNode.units.size() > 0) {
		boolean hit = false;
		int damage = getKindFlags();
		for (BattleUnit u : (List<BattleUnit>) currentNode.units) {
			if (u.overlaps(x, y, radius)) {
				int kills = Game.instance.hitMonster(u, spawn, damage);
				Game.instance.setMemberPose(markerIndex, kills);
				hit = true;
			}
		}
		if (hit) {
			onExit(x, y, z);
			return -1;
		}
	} else if (currentNode.hub != null && currentNode.hub.overlaps(x, y, radius)) {
		currentNode.hub.sendMessage(StringTable2.BLOCKED);
		onExit(x, y, z);
		return -1;
	}
	// Only a move that passes every check commits the new position and advances the animation by
	// elapsed.
	position.positionX = x;
	position.positionY = y;
	position.radius = z;
	position.advanceFrame((int)elapsed);
	return naturalTiming;
}

@Override
int hitTest(float low, float high) {
	// The span low to high is tested on both axes against a box of half-size radius around the
	// position, and any overlap counts as arriving.
	if (position.positionX + radius > low && position.positionX - radius < high
			&& position.positionY + radius > low && position.positionY - radius < high) {
		onArrive(position.positionX, position.positionY, position.radius);
		return -1;
	} else {
		return 1;
	}
}

@Override
void load(DataInputStream in) throws IOException {
	position = new AnimatedTile();
	position.readFrom(in);
}

@Override
void save(DataOutputStream out) throws IOException {
	position.writeTo(out);
}

void onBlocked(float x, float y, float z) {
	// A list-marked entity blocked inside the focus cell counts as arriving, and any other entity
	// is placed without success.
	if (marker == Game.instance.entityList && currentNode == Game.instance.focusCell) {
		onArrive(x, y, z);
	} else {
		place(x, y, z, false);
		finishMove();
	}
}

void onStop(float x, float y, float z) {
	place(x, y, z, false);
	finishMove();
}

void onExit(float x, float y, float z) {
	place(x, y, z, false);
	finishMove();
}

void onArrive(float x, float y, float z) {
	// The party is hit before the entity is placed with success, and a positive soundId buffer is
	// deleted after the move finishes.
	Game.instance.hitParty(spawn, 8, 4, dominantAxis());
	place(x, y, z, true);
	finishMove();
	if (soundId > 0) {
		Game.instance.deleteBuffer(soundId);
	}
}

void finishMove() {
	currentNode.removeItem(this);
	stopMoving();
}

abstract void place(float x, float y, float z, boolean success);
}
