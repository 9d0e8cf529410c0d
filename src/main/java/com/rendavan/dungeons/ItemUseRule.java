package com.rendavan.dungeons;

/**
 * Item use rules with keyItem check
 */
class ItemUseRule extends ChainedState {

    /** returns true only for use code 1 when keyItem exists */
    @Override
    boolean canUse(int action) {
        return action == 1 && this.hasKeyItem();
    }

    @Override
    int getMaxCount() {
        return 20;
    }

    @Override
    int useItem(int itemId, int mode) {
        // With the key item, mode 1 returns 0 and stays, and other modes finish and advance.
        // Without it, the rule finishes and returns 3.
        if (this.hasKeyItem()) {
            if (mode != 1) {
                this.finish();
                return this.nextState();
            }
            return 0;
        }
        this.finish();
        return 3;
    }

    /** checks whether the selected card exists and has type 18 */
    boolean hasKeyItem() {
        DungeonCard keyItem = Game.instance.selection.card;
        // The key item is a selected card of type 18; data must not be null.
        return keyItem != null && keyItem.data.type == 18;
    }
}
