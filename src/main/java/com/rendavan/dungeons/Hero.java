/*
 * Battle unit with a heal on a cooldown. Its chooseAction prefers a heal when one is ready and
 * findBestTarget returns a unit; otherwise it steps, moves or attacks. A heal puts the unit in
 * state 10 for a second and starts a 5000 ms cooldown, which advance counts down. Moving and
 * aiming turn the unit toward a tile and rebuild its transform matrix.
 */
package com.rendavan.dungeons;

class Hero extends TargetingUnit {
    /**
     * Milliseconds until the heal can be used again; 0 means ready.
     */
    int cooldown4 = 0;
    
    Hero() {
        this.maxHp = 100;
        this.hp = 100;
        this.attackScale = 5;
        this.attackBase = 10;
        this.defense = 1;
        this.level = 4;
        // The starting attack and the animation slots come from the shared level loader.
        LevelLoader loader = Game.instance.ledger;
        this.pendingAttack = loader.firstSpawn;
        this.range = 50;
        this.speed = 0.6f;
        this.animations = loader.ropeSlots;
        this.resistIce = -20;
    }

    @Override
    int getAttackRange() {
    	return 5;
    }
    
    /**
     * Heals only when the cooldown is 0 and findBestTarget returns a unit; on success the cooldown
     * starts at 5000 ms.
     */
    boolean tryActivate() {
        if (this.cooldown4 == 0) {
        	BattleUnit v = findBestTarget();
            if (v != null) {
                this.cooldown4 = 5000;
                activateOn(v);
                return true;
            }
        }
        return false;
    }
    
    // Heals the target by a quarter of its max hp, at least 20, capped at max hp.
    void activateOn(BattleUnit v) {
        // Faces along the tile offset to the target, then rebuilds the transform from the new
        // angle.
        this.setFacing(v.tile.originX - this.tile.originX,
        	v.tile.originY - this.tile.originY);
        MathUtil.setRotationTranslation(this.offsetX, this.offsetY,
            this.cosAngle, this.sinAngle,
            this.positionX, this.positionY,
            this.radius, this.matrix);
        // resetState holds state 10 until actionTimer reaches 1000.
        this.state = 10;
        this.playAnimation(3);
        Game.instance.spawnBurst(v.tile, 1.0f, 1.0f, 0.5f);
        int h = v.maxHp;
        // Example: maxHp 60 gives 15, which is raised to 20; maxHp 200 gives 50, and hp 180
        // becomes 230, which is capped at 200.
        int hp = h / 4;
        if (hp < 20) {
            hp = 20;
        }
        v.hp += hp;
        if (v.hp > h) {
            v.hp = h;
        }
    }
    
    /**
     * Heads for Game's focus cell and keeps it as target.
     */
    void moveToTarget() {
        this.target = Game.instance.focusCell;
        moveBy(this.target.originX - this.tile.originX,
            this.target.originY - this.tile.originY);
    }
    
    void moveBy(float dx, float dy) {
        this.setFacing(dx, dy);
        MathUtil.setRotationTranslation(this.offsetX, this.offsetY,
            this.cosAngle, this.sinAngle,
            this.positionX, this.positionY,
            this.radius, this.matrix);
        // Sets state 7 with animation 3. The aim update needs animations and its entry 1 to exist;
        // without them the move only turns and animates.
        this.state = 7;
        this.playAnimation(3);
        if (this.animations == null) {
            return;
        }
        IndexPair v = this.animations[1];
        if (v == null) {
            return;
        }
        Game.instance.updateAim(this, v);
    }
    
    @Override
    void attackNearest() {
        // Moves toward the focus cell when randomPercent is below 25; otherwise it turns to the
        // target and aims with animation entry 0.
        if (MathUtil.randomPercent() < 25) {
            moveToTarget();
        } else {
        	faceTarget(false);
        	if (this.animations != null) {
	            Game.instance.updateAim(this, this.animations[0]);
        	}
        }
    }
    
    @Override
    void chooseAction() {
        // Does nothing while actions are disallowed.
        if (!Game.instance.canAct()) {
            return;
        }
        // With a path, the unit steps along it unless a heal fires, moves when only bestCount is
        // positive, and otherwise attacks. Without a path, a ready heal takes priority over
        // updateTarget.
        BattleUnit.PathSearch path = findPathAttackWithin();
        if (path != null) {
            this.sizeClass = 1;
            this.pendingTarget = Game.instance.focusCell;
            if (path.steps > 0) {
                if (!tryActivate()) {
                    this.targetTile(path.firstStep);
                }
            } else if (path.bestCount > 0) {
                moveToTarget();
            } else {
                attackNearest();
            }
        } else if (!tryActivate()) {
            this.updateTarget();
        }
    }
    
    @Override
    void resetState() {
        // Only the heal state is handled here; every other state follows the base rules.
        if (this.state == 10) {
            if (this.actionTimer >= 1000) {
                this.actionTimer = 0;
                this.state = 0;
            }
        } else {
            super.resetState();
        }
    }
    
    @Override
    void onCast() {
    	rangedAttack(1);
    }

    @Override
    int advance(long delta) {
        // Counts the cooldown down before the base advance; example: 300 left with delta 500 goes
        // to -200 and is clamped to 0.
        int c = cooldown4;
        if (c > 0) {
            cooldown4 = (int)(c - delta);
            if (cooldown4 <= 0) {
                cooldown4 = 0;
            }
        }
        return super.advance(delta);
    }
    
    protected void update() {
        throw new AbstractMethodError();
    }

}
