/*
 * Record variant that puts an instance id ahead of the base record, writing and reading the two in
 * that same order.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A {@link Record} that also stores an instance id ahead of the base record. */
class ScriptedSlot extends Record {
    int instanceId;

    ScriptedSlot() {}

    @Override
    void read(DataInputStream in) throws IOException {
        // The id must be read before super.read because write emits it first; swapping either
        // order would misalign every later field.
        this.instanceId = in.readInt();
        super.read(in);
    }

    @Override
    void write(DataOutputStream out) throws IOException {
        out.writeInt(this.instanceId);
        super.write(out);
    }

    ScriptedSlot(int instanceId, int slotIndex) {
        super(slotIndex);
        this.instanceId = instanceId;
    }

    /**
     * Copies the source's id and stores its index in flags, after the implicit no-argument Record
     * constructor has run.
     */
    ScriptedSlot(ColorValue src) {
        this.instanceId = src.id;
        this.flags = src.index;
    }
}
