/*
 * Adds timing, ratio, mode and delay fields to a `CombatEntity` and serialises them after the base
 * stats. A status effect of 1 appends one more byte and int. The constructor sets the defaults,
 * and `computeLimit` always returns the same 2000 as the starting energy.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class Turret extends CombatEntity {
    Turret() {
        super();
        energy = 2000;
        timeLimit = 1000;
        ratio = 0;
        delay = 0;
        mode = 3;
    }

    @Override
    protected int computeLimit(int value) {
        return 2000;
    }

    @Override
    void readStats(DataInputStream stream, int version) throws IOException {
        // The read order must mirror `writeStats` exactly, including the conditional pair, or
        // every later field is misread.
        super.readStats(stream, version);
        this.timeLimit = stream.readInt();
        this.ratio = stream.readFloat();
        // `read()` yields 0 to 255, or -1 at end of stream. `write` stores only the low byte of
        // `mode`, so values above 255 do not round-trip.
        this.mode = stream.read();
        this.delay = stream.readInt();
        if (this.statusEffect == 1) {
            this.extraFlag = stream.read();
            this.extraValue = stream.readInt();
        }
    }

    @Override
    void writeStats(DataOutputStream stream) throws IOException {
        super.writeStats(stream);
        stream.writeInt(this.timeLimit);
        stream.writeFloat(this.ratio);
        stream.write(this.mode);
        stream.writeInt(this.delay);
        if (this.statusEffect == 1) {
            stream.write(this.extraFlag);
            stream.writeInt(this.extraValue);
        }
    }

    int extraFlag;
    int extraValue;
    int timeLimit;
    float ratio;
    int delay;
    int mode;

}
