/*
 * Counts a delay down and then shows a fading text label. `resetState` loads `remaining` from
 * `initialTime`. Each `advance` call takes the elapsed time off `remaining`. When it runs out,
 * `start` moves the step into state 1 with a timer of `duration`, and `draw` turns the step's
 * state and timer into the label's alpha.
 */
package com.rendavan.dungeons;

class Countdown extends Step {
  int remaining;
  Descriptor label;

  // Like HurtStep and MeleeSkill, it runs in the state its slot names.
  @Override
  boolean accepts(int value) {
    return value == this.slot;
  }

  @Override
  int duration() {
    return 1000;
  }

  /**
   * Once `remaining` hits zero it is clamped there and the step starts, and only that call returns
   * 4. For example, `remaining` 300 and `delta` 500 give -200, which is clamped to 0 and returns
   * 4. Later calls return 0 until `resetState` reloads the time.
   */
  @Override
  int advance(int delta, int activeSlot) {
    int var3 = this.remaining;
    int result = 0;
    if (var3 > 0) {
      var3 -= delta;
      this.remaining = var3;
      result = 0;
      if (var3 <= 0) {
        this.remaining = 0;
        this.start();
        result = 4;
      }
    }

    return result;
  }

  @Override
  void draw(int delta) {
    GlRenderer.useProgram(GlRenderer.fontProgram);
    GlRenderer.setupScreen();
    int state = this.state;
    float alpha = 1;
    // In state 1 alpha rises from 0 to 1 as the timer drains from 1000. In state 2 it falls from 1
    // to 0. In any other state the label is drawn fully opaque.
    if (state != 1) {
      if (state == 2) {
        alpha = (float)this.timer / this.fullTime();
      }
    } else {
      alpha = 1 - (float)this.timer / this.duration();
    }

    GlRenderer.setTextColor(0.95F, 0.95F, 0.95F, alpha);
    Descriptor label = this.label;
    GlRenderer.drawString(label.x, label.y, label.label);
  }

  // The plain countdown runs for one step duration; subclasses may set their own time.
  int initialTime() {
    return this.duration();
  }

  @Override
  void resetState() {
    this.remaining = this.initialTime();
    super.resetState();
  }

  /**
   * `super.enter` resets the countdown and records the focus cell level, but this override reports
   * 0 instead of the base 4.
   */
  @Override
  int enter() {
    super.enter();
    return 0;
  }
}
