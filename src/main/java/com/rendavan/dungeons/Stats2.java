/*
 * Record subclass adding attack, defense and speed fields.
 */
package com.rendavan.dungeons;

class Stats2 extends Record {
    int attack;
    int defense;
    int speed;
}
