/*
 * Saves and restores a single int that counts down from 10000, and drives a light emitter from it.
 * `load` replays the elapsed part on a freshly created emitter.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class BonusTimer extends SaveableState {
  int value;
  ParticleEmitter emitter;

  BonusTimer() {
    this.value = 10000;
    this.initEmitter();
  }

  @Override
  int getTypeId() {
    return 1;
  }

  @Override
  void load(DataInputStream stream) throws IOException {
    // The emitter is advanced by the time already used up. For example, a saved `value` of 7500
    // emits 2500.
    this.value = stream.readInt();
    int elapsed = 10000 - this.value;
    this.emitter.emit(elapsed);
  }

  @Override
  void reset() {
    this.emitter.dispose();
  }

  @Override
  void save(DataOutputStream stream) throws IOException {
    stream.writeInt(this.value);
  }

  void initEmitter() {
    this.emitter = (ParticleEmitter)Game.instance.prefs.createLight(1.0F, 1.0F, 0.9F, 10000);
  }
}
