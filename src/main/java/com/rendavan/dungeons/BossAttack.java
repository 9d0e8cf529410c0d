/*
 * Configures an attack controller for one of two modes and, each time attackNearest runs, picks a
 * facing and an attack animation at random. Mode 1 uses attack base 6, dodge chance 60 and phase
 * 1. Any other mode uses attack base 10 and phase 0, and getBaseRange reports the phase.
 */
package com.rendavan.dungeons;

class BossAttack extends TimedAiController{
    int phase;
    
    BossAttack(final int mode){
        if(mode == 1){
            this.maxHp = 60;
            this.attackScale = 3;
            this.attackBase = 6;
            this.dodgeChance = 60;
            this.phase = 1;
        }else{
            this.maxHp = 60;
            this.attackScale = 3;
            this.attackBase = 10;
            this.phase = 0;
        }
        this.hp = this.maxHp;
        this.defense = 1;
        this.level = 3;
        this.range = 10;
        this.speed = 0.6f;
        this.animations = Game.instance.ledger.attackAnimations;
    }
    
    protected void update(){
        throw new AbstractMethodError();
    }
    
    @Override
    int getBaseRange(){
        return this.phase;
    }
    
    @Override
    int getAttackRange(){
        return 2;
    }
    
    @Override
    void attackNearest(){
        // A roll above 80 faces the target with true and uses animation 2. Rolls from 40 to 80 use
        // animation 1, and lower rolls use animation 0.
        final int picked = MathUtil.randomPercent();
        if(picked > 80){
            this.faceTarget(true);
            Game.instance.updateAim(this, this.animations[2]);
        }else{
            this.faceTarget(false);
            if(picked >= 40){
                Game.instance.updateAim(this, this.animations[1]);
            }else{
                Game.instance.updateAim(this, this.animations[0]);
            }
        }
    }
}
