/*
 * An effect that accepts only index 0 while the held card's type is 16 or 24; it lasts 20 and
 * fades when the held card is gone, when mode is 1, or when the cell has changed.
 */
package com.rendavan.dungeons;

class SpecialAbilityOne extends ScaledEffect {

    @Override
    boolean accepts(int index) {
        return index == 0 && hasSpecialTarget();
    }

    @Override
    int duration() {
        return 20;
    }

    @Override
    int advance(int index, int mode) {
        if (Game.instance.entityList.held == null) {
            beginFade();
            // With no held card, the result comes from bump() instead of the fixed 1.
            return bump();
        }
        if (mode == 1 || isCellChanged()) {
            beginFade();
            return 1;
        }
        return 0;
    }

    boolean hasSpecialTarget() {
        DungeonCard card = Game.instance.entityList.held;
        if (card != null) {
            int kind = card.data.type;
            if (kind == 16 || kind == 24) {
                return true;
            }
        }
        return false;
    }
}
