package com.rendavan.dungeons;

/**
 * Item use rules with keyItem check
 */
class ItemUseRule extends ChainedState {

    /** returns true only for use code 1 when keyItem exists */
    @Override
    boolean accepts(int action) {
        return action == 1 && this.hasKeyItem();
    }

    @Override
    int duration() {
        return 20;
    }

    @Override
    int advance(int itemId, int mode) {
        // With the key item, mode 1 returns 0 and stays, and other modes finish and advance.
        // Without it, the rule finishes and returns 3.
        if (this.hasKeyItem()) {
            if (mode != 1) {
                this.beginFade();
                return this.bump();
            }
            return 0;
        }
        this.beginFade();
        return 3;
    }

    /** checks whether the selected card exists and has type 18 */
    boolean hasKeyItem() {
        DungeonCard keyItem = Game.instance.entityList.held;
        // The key item is a selected card of type 18; data must not be null.
        return keyItem != null && keyItem.data.type == 18;
    }
}
