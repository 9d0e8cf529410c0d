package com.rendavan.dungeons;

class SpecialAbilityOne extends ScaledEffect {

    @Override
    boolean canUse(int index) {
        return index == 0 && hasSpecialTarget();
    }

    @Override
    int getRange() {
        return 20;
    }

    /**
     * With no selected card the ability is spent and returns the untargeted result. Mode 1 skips
     * the readiness check.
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
     * Kinds 16 and 24 qualify; SpecialAbilityTwo also accepts 18.
     */
    boolean hasSpecialTarget() {
        DungeonCard card = Game.instance.selection.selectedCard;
        if (card != null) {
            int kind = card.data.kind;
            if (kind == 16 || kind == 24) {
                return true;
            }
        }
        return false;
    }
}
