/*
 * Record prefixed by a type and flags4, written before the base Record fields. An extra int
 * follows only when the low nibble of flags4 is 4.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class Pickup2 extends Record {
    int type;
    int flags4;
    int extraData;

    @Override
    void read(DataInputStream in) throws IOException {
        type = in.readInt();
        flags4 = in.readInt();
        if ((flags4 & 0xf) == 4) {
            extraData = in.readInt();
        }
        super.read(in);
    }

    @Override
    void write(DataOutputStream out) throws IOException {
        out.writeInt(type);
        out.writeInt(flags4);
        if ((flags4 & 0xf) == 4) {
            out.writeInt(extraData);
        }
        super.write(out);
    }

    Pickup2() {}

    /**
     * extraData starts at -1, so a record built this way writes -1 when flags4's low nibble is 4.
     */
    Pickup2(int type, int flags4, int flags) {
        super(flags);
        this.type = type;
        this.flags4 = flags4;
        extraData = -1;
    }

    /**
     * Takes its type from the entry's index and the base flags from its count; flags4 of 0 means
     * no extra int is serialized.
     */
    Pickup2(CountedTrigger entry) {
        type = entry.index;
        flags = entry.count;
        flags4 = 0;
    }
}
