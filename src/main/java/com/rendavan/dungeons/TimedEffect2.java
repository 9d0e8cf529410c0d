/*
 * PackedPair extended with an int duration field.
 */
package com.rendavan.dungeons;

class TimedEffect2 extends PackedPair {
    int duration;
}
