/*
 * Base for timed steps that fade in and out. A step moves from state 0 to 1 on `start` and to 2 on
 * `beginFade`, and `timer` counts down toward the end of the current state. `process` calls `tick`
 * and then draws only when the step's slot is active. It reports false once a fade (state 2) runs
 * out, which tells the caller the step is finished.
 */
package com.rendavan.dungeons;

abstract class Step extends HitResolver {
  int slot;
  int state;
  int timer;
  int amount;
  int index = -1;
  int phase = 0;
  int lastCellLevel = -1;
  int attempts = 0;
  boolean paused = false;

  boolean isBlocked() {
    return false;
  }

  void start() {
    this.timer = this.duration();
    this.state = 1;
  }

  int duration() {
    return 200;
  }

  void beginFade() {
    if (this.state == 1) {
      // This keeps the visual progress when a step fades partway through state 1. For example, a
      // timer of 150 out of 200 gives (1 - 0.75) × 1000 = 250.
      this.timer = (int)((1.0F - (float)this.timer / this.duration()) * this.fullTime());
    } else {
      this.timer = this.fullTime();
    }

    this.state = 2;
  }

  int fullTime() {
    return 1000;
  }

  void clearAttempts() {
    this.attempts = 0;
    this.resetState();
  }

  abstract boolean accepts(int value);

  abstract int advance(int delta, int activeSlot);

  boolean isCellChanged() {
    Cell cell = Game.instance.focusCell;
    // The cell counts as changed only if its level differs and it also lacks the id of the level
    // recorded at `enter`.
    return cell.level != this.lastCellLevel && cell.lacksId(this.lastCellLevel);
  }

  void resetState() {
    this.state = 0;
    this.timer = 0;
    this.lastCellLevel = -1;
  }

  /**
   * The first two calls return 2, and the third and any later call return 1, until `clearAttempts`
   * resets the count.
   */
  int bump() {
    ++this.attempts;
    int result;
    if (this.attempts >= 3) {
      result = 1;
    } else {
      result = 2;
    }

    return result;
  }

  void setAmount(int amount) {
    this.amount = amount;
  }

  int enter() {
    this.resetState();
    this.lastCellLevel = Game.instance.focusCell.level;
    return 4;
  }

  abstract void draw(int delta);

  int poll() {
    return 0;
  }

  /**
   * When the timer runs out, the state drops to 0 and the old state is returned. For example, a
   * timer of 50 with a `delta` of 60 in state 2 returns 2. A timer that is already zero never
   * fires again.
   */
  int tick(int delta) {
      if (this.timer > 0 && (this.timer -= delta) <= 0) {
          int prevState = this.state;
          this.state = 0;
          return prevState;
      }
      return 0;
  }

  boolean process(int delta, int activeSlot) {

    int finished = this.tick(delta);
    if (finished == 2) {
      return false;
    } else {
      if (this.slot == activeSlot) {
        this.draw(delta);
      }

      return true;
    }
  }
}
