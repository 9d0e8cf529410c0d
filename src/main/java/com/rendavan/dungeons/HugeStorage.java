/*
 * Combat entity whose energy starts at 200 and whose limit is 200 at every level.
 */
package com.rendavan.dungeons;

class HugeStorage extends CombatEntity {
    HugeStorage() {
        energy = 200;
    }

    @Override
    protected int computeLimit(int level) {
        return 200;
    }
}
