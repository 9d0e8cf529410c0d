/*
 * Emits particles in mirrored pairs from a pooled array whose entries are chained through their
 * duration field. initialHead starts the free chain, and head and tail bound the active chain.
 * spawn stores a velocity hitbox and a color ramp. onRestart pops two free entries and appends
 * them to the active chain. update(long) ages, colors and moves each active particle and returns
 * expired ones to the free chain.
 */
package com.rendavan.dungeons;

class ParticleEmitter2 extends QuadBatch {
  /**
   * Supplies the spread width, the speed range and the draw parameters; spawn sets it.
   */
  Hitbox2 offset;

  @Override
   void update() {
    drawQuads(offset.shape, offset.sizeY, offset.angle);
  }

  @Override
   void onRestart() {
    // Two free entries are needed because both particles are taken at once; with fewer free
    // entries nothing spawns.
    if (count - activeCount >= 2) {
      // A random value drawn between posY and sizeX sets the outward speed of both particles.
      float effectiveAngle = MathUtil.randomFloatInRange(offset.posY, offset.sizeX);
      float width = offset.posX;

      // two particles are spawned on either side of the origin, perpendicular to the view direction
      float tx = width * Game.instance.dirY;
      float ty = -width * Game.instance.dirX;
      // The velocity uses the same perpendicular direction, scaled by the random speed.
      float vx = Game.instance.dirY * effectiveAngle;
      float vy = -effectiveAngle * Game.instance.dirX;

      int leftIndex = initialHead;
      // The right slot is the entry after the left one in the free chain, and it is read before
      // the chain head moves.
      int rightIndex = items[leftIndex].duration;

      items[leftIndex].scale = positionX + tx;
      items[leftIndex].rotation = positionY + ty;
      // alpha starts at radius and is later raised or lowered by speed in update.
      items[leftIndex].alpha = radius;
      items[leftIndex].offsetX = vx;
      items[leftIndex].offsetY = vy;
      items[leftIndex].speed = 0.f + 0.25f;
      // Bit 1 of typeId marks the entry as live, and level is its age in milliseconds.
      items[leftIndex].typeId = 1;

      items[leftIndex].level = 0;
      activeCount += 1;
      // Pops the left entry: the free head becomes rightIndex, and -1 marks the entry as the end
      // of the active chain.
      initialHead = items[leftIndex].duration;
      items[leftIndex].duration = -1;

      // An empty active chain (head -1) makes the new entry its head; otherwise the entry is
      // linked after the old tail.
      if (head < 0) {
        head = leftIndex;
      } else {
        items[tail].duration = leftIndex;
      }
      tail = leftIndex;
      items[rightIndex].scale = positionX - tx;
      items[rightIndex].rotation = positionY - ty;
      items[rightIndex].alpha = radius;
      items[rightIndex].offsetX = -vx;
      items[rightIndex].offsetY = -vy;
      items[rightIndex].speed = 0.25f;
      items[rightIndex].typeId = 1;

      items[rightIndex].level = 0;
      activeCount = activeCount + 1;
      initialHead = items[rightIndex].duration;
      items[rightIndex].duration = -1;

      if (head < 0) {
        head = rightIndex;
      } else {
        // tail is leftIndex at this point, so this links left to right.
        items[leftIndex].duration = rightIndex;
      }
      tail = rightIndex;
    }
  }

  @Override
   void update(long dt) {
    // dt is in milliseconds and w is the same step in seconds, e.g. 16 ms gives 0.016.
    float w = ((float)dt * 0.001f);
    // The count is taken before the loop, so entries freed during it do not change the number of
    // steps.
    int v = activeCount;
    int n = head;
    // u trails n as the previous live entry, so a removed entry can be unlinked.
    int u = -1;

    for (int i = 0; i < v; ++i) {
      if ((items[n].typeId & 1) != 0) {
        items[n].level += dt;

        // An age outside the ramp's range removes the particle at once.
        if (material.isInRange(items[n].level)) {
          int[] quad = material.sampleColor(items[n].level);

          items[n].colorBytes[0] = (byte)quad[0];
          items[n].colorBytes[1] = (byte)quad[1];
          items[n].colorBytes[2] = (byte)quad[2];
          items[n].colorBytes[3] = (byte)quad[3];

          // speed falls by 3 per second, the velocity is damped by the factor 1 - w, and the
          // position moves by the damped velocity; e.g. w 0.016 makes speed drop 0.048 and the
          // velocity keep 98.4%.
          float prevSpeed = items[n].speed - w * 3.f;
          items[n].speed = prevSpeed;
          float upper = items[n].offsetX - items[n].offsetX * w;
          items[n].offsetX = upper;
          float lower = items[n].offsetY - items[n].offsetY * w;
          items[n].offsetY = lower;
          items[n].scale += upper * w;
          items[n].rotation += lower * w;
          float alpha = items[n].alpha = items[n].alpha + prevSpeed * w;

          // Once alpha falls below -1, the particle is pushed onto the free chain and unlinked
          // from the active one, with head or tail fixed if it was at an end.
          if (alpha < -1.f) {
            int o = items[n].duration;

            items[n].typeId = 0;
            activeCount -= 1;
            items[n].duration = initialHead;
            initialHead = n;

            if (n == head) {
              head = o;
            } else {
              items[u].duration = o;
            }
            if (n == tail) {
              tail = u;
            }
            n = o;
          } else {
            u = n;
            n = items[n].duration;
          }
        } else {
          int p = items[n].duration;

          items[n].typeId = 0;
          activeCount -= 1;
          items[n].duration = initialHead;
          initialHead = n;

          if (n == head) {
            head = p;
          } else {
            items[u].duration = p;
          }
          if (n == tail) {
            tail = u;
          }
          n = p;
        }
      }
    }
  }

  void spawn(Cell labelSpot, float originX, float originY, float param, EmitterConfig def) {
    // offset and material are assigned before restartAt so they are already in place for the calls
    // that follow.
    offset = def.velocity;
    material = def.source;
    restartAt(labelSpot, originX + def.offsetX, originY + def.offsetY, param + def.offsetZ);
  }
}
