/*
 * Tutorial effect lasting 20 that applies while the held dungeon card has type 1; advance with a
 * nonzero mode keeps it while that holds, otherwise it fades and gives 1.
 */
package com.rendavan.dungeons;

class TutorialStepHandler extends ScaledEffect {
    TutorialStepHandler() {
    }

    @Override
    boolean accepts(int value) {
        return activeCardMatches();
    }

    @Override
    int duration() {
        return 20;
    }

    @Override
    int advance(int value, int mode) {
        if (mode != 0 && activeCardMatches()) {
            return 0;
        }
        beginFade();
        return 1;
    }

    boolean activeCardMatches() {
        DungeonCard dungeonCard = Game.instance.entityList.held;
        return dungeonCard != null && dungeonCard.data.type == 1;
    }
}
