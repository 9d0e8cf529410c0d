/*
 * Plain slot record that starts with index and time at -1, no owner, and count and state at zero.
 */
package com.rendavan.dungeons;

class LevelSlot {
int index;
long time;
int count;
PackedTile owner;
int state;

LevelSlot () {
index = -1;
time = -1L;
count = 0;
owner = null;
state = 0;
}
}
