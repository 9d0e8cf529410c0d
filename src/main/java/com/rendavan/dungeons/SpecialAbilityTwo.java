package com.rendavan.dungeons;

class SpecialAbilityTwo extends ScaledEffect {

    @Override
    boolean canUse(int index) {
        return index == 0 && hasSpecialTarget();
    }

    @Override
    int getRange() {
        return 20;
    }

    /**
     * Same flow as SpecialAbilityOne: no selection spends the ability, and mode 1 bypasses
     * readiness.
     */
    @Override
    int tryUse(int index, int mode) {
        if (Game.instance.selection.selectedCard == null) {
            markUsed();
            return untargetedResult();
        }
        if (mode == 1 || isReady()) {
            markUsed();
            return 1;
        }
        return 0;
    }

    /**
     * Accepts kinds 16, 24 and 18; SpecialAbilityOne omits 18.
     */
    boolean hasSpecialTarget() {
        DungeonCard card = Game.instance.selection.selectedCard;
        if (card != null) {
            int kind = card.data.kind;
            if (kind == 16 || kind == 24 || kind == 18) {
                return true;
            }
        }
        return false;
    }
}
