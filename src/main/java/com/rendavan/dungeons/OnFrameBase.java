package com.rendavan.dungeons;

abstract class OnFrameBase
{
    /**
     * Does nothing by default; subclasses override only when they need per-frame work.
     */
    void onFrame()
    {
        /* NOP */
    }

    /**
     * Does nothing by default; subclasses that hold sprites give them back here.
     */
    void release()
    {
        /* NOP */
    }
}
