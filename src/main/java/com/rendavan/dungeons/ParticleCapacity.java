/*
 * A combat entity that starts with energy 100 and has limit 100 at every level.
 */
package com.rendavan.dungeons;

class ParticleCapacity extends CombatEntity {

    ParticleCapacity() {
        this.energy = 100;
    }

    @Override
    protected int computeLimit(int level) {
        return 100;
    }
}
