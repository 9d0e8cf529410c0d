/*
 * Plain data holder extending BaseHazard with fifteen int fields and no methods of its own.
 */
package com.rendavan.dungeons;

class BarState extends BaseHazard {
    int value;
    int maxValue;
    int minValue;
    int step;
    int start;
    int end;
    int current;
    int target;
    int speed;
    int typeId;
    int hp;
    int mask;
    int buffValue;
    int level;
    int spawnParam;
}
