/*
 * Holds source and target coordinates, a speed of 48 by default and a finished flag, for
 * subclasses that compute each frame's step.
 */
package com.rendavan.dungeons;

abstract class Mover
{
    int sourceX;
    int sourceY;

    int targetX;
    int targetY;

    int speed;

    boolean finished;

    Mover()
    {
        speed = 48;
        finished = false;
    }

    abstract int computeStep(int frameTimeMs);
}
