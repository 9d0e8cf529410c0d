/*
 * Holds a count and four slot values, all starting at zero.
 */
package com.rendavan.dungeons;

class Slots
{
    int count;
    int slotValues[] = {
        0, 0, 0, 0
    };

    Slots()
    {
    }
}
