/*
 * A record with two extra ints, kind and extra2, that are written and read ahead of the parent
 * record; both building constructors move bit 0x80 out of flags into extra2.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class TileData extends com.rendavan.dungeons.Record
{
    int kind;
    int extra2;

    @Override
    void read(DataInputStream is)
        throws IOException
    {
        // The read order must mirror write: kind, then extra2, then the parent record.
        this.kind = is.readInt();
        this.extra2 = is.readInt();
        super.read(is);
    }

    @Override
    void write(DataOutputStream os)
        throws IOException
    {
        os.writeInt(this.kind);
        os.writeInt(this.extra2);
        super.write(os);
    }

    TileData()
    {
        super();
    }

    TileData(int slot, int attrs, int flags)
    {
        this.kind = slot;
        this.flags = attrs;
        this.extra2 = flags;
        int mask = 0x80;
        // Example: attrs 0x85 with flags 0x01 stores flags 0x05 and extra2 0x81.
        if ((attrs & mask) != 0) 
        {
            this.flags = attrs & (mask ^ 0xFFFFFFFF);
            this.extra2 = flags | mask;
        }
    }

    TileData(Size slot)
    {
        super();
        this.kind = slot.width;
        this.flags = slot.height;
        this.extra2 = 0;

        int mask = 0x80;
        if ((this.flags & mask) != 0)
        {
            this.flags = this.flags & (mask ^ 0xFFFFFFFF);
            // Here extra2 becomes exactly 128, since it started at 0.
            this.extra2 = 128;
        }
    }

}
