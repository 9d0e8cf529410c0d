/*
 * Runs a one-shot timeline driven by update with elapsed milliseconds: alpha rises in phase 1,
 * stays at 1 in phase 2 and falls in phase 3, and pulse rises in phase 5. While phases 1 to 3 run,
 * the default label is drawn at the current alpha. reset gives phase 0 its full second. After
 * phase 5 ends, advance returns -1 and nothing more is drawn.
 */
package com.rendavan.dungeons;

class FlashEffect extends TimedEffect3 {
    int timer;
    float pulse;
    float alpha;
    int phase;
    
    void reset() {
        this.active = false;
        // Phase 0 lasts one full second from here.
        this.timer = 1000;
        this.pulse = 0.0f;
        this.alpha = 0.0f;
        this.phase = 0;
    }
    
    void applyAlpha() {
        if (this.phase >= 1 && this.phase <= 3) {
            Game.instance.drawMessage(this.alpha, StringTable2.defaultLabel);
        }
    }
    
    void stop() {
        this.active = false;
        // Phase is left as it is, so a later advance carries on from the current phase with a
        // timer of -1, which ends that phase on the first call.
        this.timer = -1;
        this.pulse = 0.0f;
        this.alpha = 0.0f;
    }
    
    void start() {
        this.active = true;
    }
    
    // Steps through six one-second phases: wait, fade in, hold, fade out, wait, final fade.
    int advance(long delta) {
        // Phase 6 marks the end, so update stops drawing.
        if (this.phase < 0 || this.phase >= 6) {
            return -1;
        }
        if (this.phase == 0) {
            this.timer = (int)(this.timer - delta);
            if (this.timer <= 0) {
                // Overshoot past 0 is dropped: each phase restarts from a full 1000 ms, however
                // large delta was.
                this.timer = 1000;
                this.phase = 1;
            }
        } else if (this.phase == 1) {
            this.timer = (int)(this.timer - delta);
            if (this.timer <= 0) {
                this.alpha = 1.0f;
                this.timer = 1000;
                this.phase = 2;
            } else {
                // Example: 250 ms left gives alpha 0.75.
                this.alpha = (this.timer / 1000.0f);
                this.alpha = 1.0f - this.alpha;
            }
        } else if (this.phase == 2) {
            this.timer = (int)(this.timer - delta);
            if (this.timer <= 0) {
                this.timer = 1000;
                this.phase = 3;
            }
        } else if (this.phase == 3) {
            this.timer = (int)(this.timer - delta);
            if (this.timer <= 0) {
                this.alpha = 0.0f;
                this.timer = 1000;
                this.phase = 4;
            } else {
                // Falls from 1 toward 0 as the timer runs down; with 400 ms left, alpha is 0.4.
                this.alpha = (this.timer / 1000.0f);
            }
        } else if (this.phase == 4) {
            this.timer = (int)(this.timer - delta);
            if (this.timer <= 0) {
                this.timer = 1000;
                this.phase = 5;
            }
        } else if (this.phase == 5) {
            this.timer = (int)(this.timer - delta);
            if (this.timer <= 0) {
                // Ends with pulse at exactly 1 and timer at -1, so no phase follows.
                this.pulse = 1.0f;
                this.timer = -1;
                this.phase = 6;
            } else {
                this.pulse = (this.timer / 1000.0f);
                this.pulse = 1.0f - this.pulse;
            }
        }
        return 1;
    }
    
    /**
     * advance does not check active; the effect runs whenever update is called.
     */
    void update(long delta) {
        int r = advance(delta);
        if (r > 0) {
            applyAlpha();
        }
    }
    
}
