/*
 * Plain mutable holder of four int and three float values, without behaviour.
 */
package com.rendavan.dungeons;

class Stats3 {

    int damage;
    int range;
    int cost;
    int level;
    float speed;
    float accuracy;
    float critical;
}
