/*
 * Stores up to four byte keys with int values and serialises them as a count byte followed by key
 * and value pairs; read and write use the same layout.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class KeyValueRecord {
    byte[] keys = {0, 0, 0, 0};
    int[] values = {-1, -1, -1, -1};

    /**
     * Builds a one-entry record with key 1 and the next int from the reader.
     */
    static KeyValueRecord createFrom(DataReader r) throws IOException {
        KeyValueRecord rec = new KeyValueRecord();
        rec.keys[0] = (byte) 1;
        int v = r.readInt();
        rec.values[0] = v;
        return rec;
    }

    static KeyValueRecord read(DataInputStream in) throws IOException {
        KeyValueRecord result = new KeyValueRecord();
        // A count of 0, or -1 at end of stream, leaves the defaults in place: keys 0 and values
        // -1.
        int count = in.read();
        for (int i = 0; i < count; i++) {
            result.keys[i] = in.readByte();
            result.values[i] = in.readInt();
        }
        return result;
    }

    void write(DataOutputStream out) throws IOException {
        // entries end at the first zero key
        int count = 0;
        while (count < 4 && keys[count] != 0) {
            count++;
        }
        out.writeByte(count);
        for (int i = 0; i < count; i++) {
            out.writeByte(keys[i]);
            out.writeInt(values[i]);
        }
    }
}
