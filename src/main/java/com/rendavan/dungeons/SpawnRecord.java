package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Attack payload handed to the game when a unit strikes; also the base of
 * the pooled nodes in {@link ObjectPool2}.
 */
class SpawnRecord {

    /**
     * read() only assigns the fields whose marker is present, so call reset() first or an absent
     * part keeps the previous record's marker.
     */
    int type;      // 0 = absent, nothing else is stored
    int x, y;
    int subtype;   // 0 = absent
    int subX, subY;
    int count;     // 0 = absent, value is not stored
    int value;

    int index;

    /**
     * Only the presence markers are cleared. Coordinates and value are left alone, since neither
     * write() nor read() touches them while their marker is 0.
     */
    void reset() {
        type     = 0;
        subtype  = 0;
        count    = 0;
    }

    void read(DataInputStream in) throws IOException {
        int t = in.read();
        if (t > 0) {
            type  = t;
            x = in.readInt();
            y = in.readInt();

            int st = in.read();
            if (st > 0) {
                subtype = st;
                subX = in.readInt();
                subY = in.readInt();
            }
        }

        count = in.readUnsignedShort();
        if (count > 0) {
            value = in.readInt();
        }
    }

    void write(DataOutputStream out) throws IOException {
        // Only the low 8 bits of type and subtype and the low 16 bits of count are written. Keep
        // them in 0..255 and 0..65535 so read() sees the same values.
        out.write(type);
        if (type > 0) {
            out.writeInt(x);
            out.writeInt(y);
            out.write(subtype);
            if (subtype > 0) {
                out.writeInt(subX);
                out.writeInt(subY);
            }
        }
        out.writeShort(count);
        if (count > 0) {
            out.writeInt(value);
        }
    }

    SpawnRecord() {}

    SpawnRecord(int index) { this.index = index; }
}
