/*
 * A combat entity whose energy starts at 500 and whose computeLimit returns 500 for any input; it
 * saves one extra int for certain status effects.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class StateUnit extends CombatEntity
{
    int savedState;

    StateUnit()
    {
        energy = 500;
    }

    @Override
    protected int computeLimit(int i)
    {
        return 500;
    }

    @Override
    void readStats(DataInputStream datainputstream, int i)
            throws IOException
    {
        super.readStats(datainputstream, i);
        // savedState is read only for statusEffect 2 or 3, the same condition writeStats uses, so
        // reads and writes stay aligned in the stream.
        if(statusEffect == 2 || statusEffect == 3)
            savedState = datainputstream.readInt();
    }

    @Override
    void writeStats(DataOutputStream dataoutputstream)
            throws IOException
    {
        super.writeStats(dataoutputstream);
        if(statusEffect == 2 || statusEffect == 3)
            dataoutputstream.writeInt(savedState);
    }
}
