/*
 * Reads and writes one keyed attribute record: an unsigned short key, whose masked type decides
 * which extra fields follow, then an int value.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class Attribute2 {
    int key;
    int value;
    int extra;
    int extraShort;

    void read(DataInputStream in) throws IOException {
        key = in.readUnsignedShort();
        int type = RetryPolicy.maskType(key);
        // Types 0x100 and 0x400 carry a second int and 0x1000 a signed short; 0x200 and any other
        // type carry only the value.
        if (type == 0x100 || type == 0x400) {
            value = in.readInt();
            extra = in.readInt();
        } else if (type == 0x200) {
            value = in.readInt();
        } else if (type == 0x1000) {
            value = in.readInt();
            extraShort = in.readShort();
        } else {
            value = in.readInt();
        }
    }

    /**
     * The order mirrors read, so a record written here reads back field for field.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeShort(key);
        out.writeInt(value);
        int type = RetryPolicy.maskType(key);
        if (type == 0x100 || type == 0x400) {
            out.writeInt(extra);
        } else if (type == 0x1000) {
            out.writeShort(extraShort);
        }
    }
}
