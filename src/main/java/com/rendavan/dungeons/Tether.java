package com.rendavan.dungeons;

/**
 * Script command. duration is read with the script; when the command runs, remaining is set from
 * it and the script stays on this command until it is resumed through delayQueue.
 */
class Tether extends Piece {
    int duration;
    int remaining;
}
