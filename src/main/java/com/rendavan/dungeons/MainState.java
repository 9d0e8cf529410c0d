package com.rendavan.dungeons;

class MainState extends Indexer {
    CountdownTimer backgroundLayer = new CountdownTimer();
    TimedFade2 hudLayer = new TimedFade2();
    TimedFade effectsLayer = new TimedFade();
    boolean started = false;
    int timer;

    @Override
    int indexOf(long delta) {
        // The screen is cleared every frame, including during the delay.
        GlRenderer.clearScreen();

        // Counts up to 2000 ms after start, then parks at -1. Layers draw only after that.
        if (timer >= 0) {
            timer += delta;
            if (timer >= 2000) {
                timer = -1;
            }
        }
        // The title music starts on the first frame, and layer updates begin on a later frame.
        if (!started) {
            Game.instance.renderer.assignTitleMusic();
            started = true;
        } else if (timer < 0) {
            backgroundLayer.tick(delta);
            backgroundLayer.render();
            hudLayer.update(delta);
            hudLayer.applyProgress();
            effectsLayer.advance(delta);
            effectsLayer.draw();
        }
        // Runs every frame whether or not the layers drew, and ends the frame as the intro's does.
        Game.instance.renderer.update(delta);
        Game.instance.renderer.draw();
        Game.instance.throttleFrame();
        return 1;
    }

    void pause() {
        hudLayer.advancePhase();
    }

    void start() {
        backgroundLayer.start();
        hudLayer.reset();
        hudLayer.startCycle();
        effectsLayer.initialize();
        timer = 0;
    }

    /**
     * The music is stopped only if it was started, keeping the two paired: isPlaying stops the
     * player and leaves it idle, as a new game does, where stopAll would hold it until the activity
     * resumes. Resetting timer to 0 restores the 2000 ms delay.
     */
    void stop() {
        if (started) {
            SoundManager.isPlaying();
            started = false;
        }
        backgroundLayer.stop();
        hudLayer.clearState();
        effectsLayer.clear();
        timer = 0;
    }
}
