/*
 * Sliding actor that carries a DungeonCard in position. Each way its slide can end (blocked,
 * failed move or target reached) removes it from the current node, places and orients the card
 * there, records markerIndex as the card's lastSlot, then calls stopMoving. Only the carried card
 * is saved and loaded.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ThrownProjectile extends SlidingActor {

	ThrownProjectile() {
	}
	
	@Override
	void stopMoving() {
		// currentNode is cleared before the spawn event is dispatched, so callers must finish
		// using the node first.
		this.currentNode = null;
		Game.instance.dispatchEvent(this.spawn);
	}
	
	@Override
	void load(DataInputStream input) throws IOException {
		this.position = Game.instance.readNode(input);
	}
	
	@Override
	void save(DataOutputStream output) throws IOException {
		Game.instance.writeNode(output, (DungeonCard) this.position);
	}
	
	@Override
	int getKind() {
		return 128;
	}
	
	@Override
	float adjustSlide(float step, float dt) {
		if (step > 0f) {
			// While step is positive, radius drops by 9.8 per unit of dt, e.g. 4.9 for dt 0.5; a
			// step of zero or less returns 0.
			this.radius -= dt * 9.8f;
			return step;
		}
		return 0f;
	}
	
	@Override
	void onBlocked() {
		// The projectile is removed first, then the carried shot is placed at its cell, kept in
		// bounds and tagged with markerIndex.
		this.currentNode.removeItem(this);
		((DungeonCard) this.position).setOrientation(Game.instance.directionOf(this.posX, this.posY));
		this.currentNode.launchAt((DungeonCard) this.position, this.position.positionX, this.position.positionY, 0f);
		this.currentNode.clampShot((DungeonCard) this.position);
		((DungeonCard) this.position).lastSlot = (short) this.markerIndex;
		stopMoving();
	}
	
	@Override
	void onFailedMove(int direction) {
		this.currentNode.removeItem(this);
		((DungeonCard) this.position).setOrientation(Game.instance.directionOf(this.posX, this.posY));
		this.currentNode.launchAt((DungeonCard) this.position, this.position.positionX, this.position.positionY, 0f);
		// Unlike onBlocked, the clamp here also receives the direction of the failed move.
		this.currentNode.clampShotFrom((DungeonCard) this.position, direction);
		((DungeonCard) this.position).lastSlot = (short) this.markerIndex;
		stopMoving();
	}
	
	@Override
	void onReachedTarget(float x, float y) {
		this.currentNode.removeItem(this);
		((DungeonCard) this.position).setOrientation(Game.instance.directionOf(this.posX, this.posY));
		// Here the card lands at the given target point and is not clamped.
		this.currentNode.launchAt((DungeonCard) this.position, x, y, 0f);
		((DungeonCard) this.position).lastSlot = (short) this.markerIndex;
		stopMoving();
	}
}
