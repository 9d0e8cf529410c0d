package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ThrownProjectile extends Pickup {

	ThrownProjectile() {
	}
	
	/**
	 * Called last in each landing handler, after the carried shot has been placed.
	 */
	@Override
	void detach() {
		this.tile = null;
		Game.game.releaseIndex(this.index);
	}
	
	@Override
	void readState(DataInputStream input) throws IOException {
		this.position = Game.game.readCard(input);
	}
	
	@Override
	void writeState(DataOutputStream output) throws IOException {
		Game.game.writeCard(output, (Shot) this.position);
	}
	
	@Override
	int getMaxSpeed() {
		return 128;
	}
	
	@Override
	float adjustSlide(float step, float dt) {
		// While moving, radius shrinks by 9.8 per unit of dt. A non-positive step stops the slide.
		if (step > 0f) {
			this.radius -= dt * 9.8f;
			return step;
		}
		return 0f;
	}
	
	@Override
	void onBlocked() {
		// The projectile is removed first, then the carried shot is placed at its cell, kept in
		// bounds and tagged with slotIndex.
		this.tile.removeItem(this);
		((Shot) this.position).setOrientation(Game.game.cellIndexAt(this.positionX, this.positionY));
		this.tile.launchAt((Shot) this.position, this.position.positionX, this.position.positionY, 0f);
		this.tile.clampToBounds((Shot) this.position);
		((Shot) this.position).lastSlot = (short) this.slotIndex;
		detach();
	}
	
	@Override
	void onFailedMove(int direction) {
		this.tile.removeItem(this);
		((Shot) this.position).setOrientation(Game.game.cellIndexAt(this.positionX, this.positionY));
		this.tile.launchAt((Shot) this.position, this.position.positionX, this.position.positionY, 0f);
		this.tile.clampInside((Shot) this.position, direction);
		((Shot) this.position).lastSlot = (short) this.slotIndex;
		detach();
	}
	
	/**
	 * The shot lands at the given x and y with no bounds clamp.
	 */
	@Override
	void onReachedTarget(float x, float y) {
		this.tile.removeItem(this);
		((Shot) this.position).setOrientation(Game.game.cellIndexAt(this.positionX, this.positionY));
		this.tile.launchAt((Shot) this.position, x, y, 0f);
		((Shot) this.position).lastSlot = (short) this.slotIndex;
		detach();
	}
}
