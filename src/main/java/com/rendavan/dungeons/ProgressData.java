/*
 * Progress record of which only saveVersion is serialized: read and write each move one int, and a
 * freshly constructed record holds -2 until read runs.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ProgressData {
    int count;
    int[] slots;
    PackedPair[] pairs;
    PackedPair[] pairsCopy;
    int saveVersion;

    ProgressData() {
        this.count = 0;
        this.pairs = null;
        this.pairsCopy = null;
        this.saveVersion = -2;
    }

    void read(DataInputStream stream) throws IOException { this.saveVersion = stream.readInt(); }

    void write(DataOutputStream stream) throws IOException { stream.writeInt(this.saveVersion); }
}
