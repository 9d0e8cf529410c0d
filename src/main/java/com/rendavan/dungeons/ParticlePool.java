/*
 * Four-slot list of labelled TileInfo entries, packed at indices 0 to count-1. add fills the next
 * slot, first evicting the entry with the smallest tileY when all four are used. update subtracts
 * elapsed time from each tileY and drops entries that go below zero, so tileY works as the
 * remaining lifetime, which add starts at x.
 */
package com.rendavan.dungeons;

class ParticlePool
{
    int count;
    TileInfo pool[];

    ParticlePool()
    {
        count = 0;
        pool = new TileInfo[4];
        for(int i = 0; i < 4; i++)
            pool[i] = new TileInfo();

    }

    void add(String name, int x, int y, float dx, float dy, float dw)
    {
        if(count == 4)
            removeOldest();
        TileInfo slot = pool[count];
        slot.layer = x;
        slot.tileX = y;
        slot.tileY = x;
        slot.scale = dx;
        slot.rotation = dy;
        slot.opacity = dw;
        count++;
        slot.label = name;
    }

    void clear()
    {
        for(int i = 0; i < count; i++)
            pool[i].label = null;

        count = 0;
    }

    void removeOldest()
    {
        int low = pool[0].tileY;
        int pos = 0;
        for(int i = 1; i < count; i++)
            if(pool[i].tileY < low)
            {
                low = pool[i].tileY;
                pos = i;
            }

        removeAt(pos);
    }

    void update(long l)
    {
        for(int i = 0; i < count; )
        {
            pool[i].tileY -= l;
            if(pool[i].tileY < 0)
                removeAt(i);
            else
                i++;
        }

    }

    /**
     * Shifts later entries down by copying fields, keeping their order, and nulls the last label;
     * the TileInfo objects stay in their slots.
     */
    void removeAt(int i)
    {
        for(int j = i; j < count - 1; j++)
        {
            TileInfo tr = pool[j];
            TileInfo tr2 = pool[j + 1];
            tr.layer = tr2.layer;
            tr.tileX = tr2.tileX;
            tr.tileY = tr2.tileY;
            tr.scale = tr2.scale;
            tr.rotation = tr2.rotation;
            tr.opacity = tr2.opacity;
            tr.label = tr2.label;
        }

        count--;
        pool[count].label = null;
    }
}
