/*
 * Combat entity whose energy starts at 150 and whose limit is 150 at every level.
 */
package com.rendavan.dungeons;

class LargeStorage extends CombatEntity {
    LargeStorage() {
        energy = 150;
    }

    @Override
    protected int computeLimit(int level) {
        return 150;
    }
}
