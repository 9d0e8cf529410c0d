package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// A type byte optionally followed by an int value; the value is present only when type == 1.
class OptionalValue {
    int type;
    int value;

    void readFrom(DataInputStream in) throws IOException {
        // At end of stream read() returns -1, which becomes the type. No value is read in that
        // case.
        this.type = in.read();
        if (this.type == 1) {
            this.value = in.readInt();
        }
    }

    void writeTo(DataOutputStream out) throws IOException {
        // Only the low 8 bits of type are written.
        out.write(this.type);
        if (this.type == 1) {
            out.writeInt(this.value);
        }
    }
}
