/*
 * Abstract holder of three velocity components plus scale, time-left and decay floats.
 */
package com.rendavan.dungeons;

abstract class MotionParams {

    float velocityX;
    float velocityY;
    float velocityZ;
    float speedScale;
    float timeLeft;
    float decayRate;
}
