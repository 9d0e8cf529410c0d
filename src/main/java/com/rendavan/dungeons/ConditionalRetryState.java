package com.rendavan.dungeons;

class ConditionalRetryState extends ScaledEffect {

    //--------------------------------------------------------------------------
    // Ready only in cell 5456 and only while the ready count is exactly 1.
    //--------------------------------------------------------------------------
    @Override
    boolean accepts(int flags) {
        // The level 5456 must match the one in advance and the chunk in isBlocked.
        return Game.instance.focusCell.level == 5456
            && Game.instance.entityList.busyCount == 1;
    }

    @Override
    int duration() {
        return 1000;
    }

    //--------------------------------------------------------------------------
    // In cell 5456: complete with 1 once the first actor is in state 2, count
    // an attempt when the ready count is not 1, else keep waiting (0). Outside
    // cell 5456 an attempt is always counted.
    //--------------------------------------------------------------------------
    @Override
    int advance(int startTime, int parentValue) {
        Cell root = Game.instance.focusCell;
        if (root.level == 5456) {
            // The first camp is cast to ScriptedActor. An empty camps list throws here.
            if (((ScriptedActor)root.camps.get(0)).getState() == 2) {
                beginFade();
                return 1;
            }
            if (Game.instance.entityList.busyCount != 1) {
                beginFade();
                return bump();
            }
        } else {
            beginFade();
            return bump();
        }
        // 0 means keep waiting, without completing and without counting an attempt.
        return 0;
    }

    //--------------------------------------------------------------------------
    // Complete once the first actor of chunk 5456 in layer 1 is in state 2.
    //--------------------------------------------------------------------------
    @Override
    boolean isBlocked() {
        // Layer 1 and the found chunk are used without checks. A missing chunk or an empty camps
        // list throws.
        return ((ScriptedActor) ((SectorManager)Game.instance.layerList.actions.get(1))
                .findChunk(5456).camps.get(0)).getState() == 2;
    }

    // Count the attempt and signal retry.
    @Override
    int bump() {
        // 2 is the same retry value that advance passes back.
        attempts++;
        return 2;
    }

    //--------------------------------------------------------------------------
    // Check attempt limit. Returns 4 once more than 3 attempts were made,
    // otherwise 0; the superclass check still runs but its result is unused.
    //--------------------------------------------------------------------------
    @Override
    int enter() {
        super.enter();
        // Three attempts give 0; the fourth gives 4.
        if (attempts > 3)
            return 4;
        return 0;
    }
}
