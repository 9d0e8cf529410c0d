package com.rendavan.dungeons;

class GameStateMachine extends Indexer {
    FlashEffect fadeState = new FlashEffect();
    BurstEffect introState = new BurstEffect();
    MainState mainState = new MainState();
    boolean started;
    Indexer currentState = null;

    /**
     * Returns 1 while a state runs. Once stopped, every call renders with a reset and returns 0.
     */
    @Override
    int indexOf(long delta) {
        if (currentState != null) {
            // The intro returns 0 once its run is over, and the main state follows it.
            if (currentState.indexOf(delta) == 0) {
                switchToMain();
            }
            // The fade updates after the current state, and only while it is active.
            if (fadeState.active)
                fadeState.update(delta);
            return 1;
        } else {
            Game.instance.resetRender();
            return 0;
        }
    }

    void pause() {
        mainState.pause();
    }

    /**
     * Begins in the intro state. switchToMain moves on to the main state.
     */
    void start() {
        fadeState.reset();
        introState.init();
        mainState.start();
        currentState = introState;
    }

    void stop() {
        fadeState.stop();
        introState.release();
        mainState.stop();
        currentState = null;
    }

    void switchToMain() {
        currentState = mainState;
    }
}
