package com.rendavan.dungeons;

/**
 * Turret stats are fixed here; state2 starts with the default item and a zero count.
 */
class TurretBase extends DraggableActor {

	InventorySlot state2;
	
	TurretBase() {
		this.maxHp = 180;
		this.hp = 180;
		this.attackScale = 15;
		this.attackBase = 20;
		this.defense = 10;
		this.level = 20;
		this.chargeTime = 700;
		this.range = 20;
		this.speed = 0.8f;
		this.animations = Game.instance.ledger.idleAnim;
		InventorySlot slot = new InventorySlot();
		this.state2 = slot;
		slot.item = Game.instance.ledger.defaultItem;
		slot.count = 0;
		this.resistFire = 10;
		this.resistMagic = -10;
	}
	
	@Override
	int getAttackRange() {
		return 12;
	}
	
	@Override
	void onKeyframeEvent(int kind, float motion) {
		Game.instance.updateAimTarget(this, this.state2, motion);
	}
	
	@Override
	void leaveTile() {
		super.leaveTile();
		// The slot count holds the sound handle from updateAimTarget. Zero means none plays, so
		// only a nonzero handle is stopped.
		int id = this.state2.count;
		if (id != 0) {
			Game.instance.deleteBuffer(id);
		}
	}
}
