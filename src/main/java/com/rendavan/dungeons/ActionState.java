/*
 * Plain node that carries an animation record and a spawn, reporting kind 7.
 */
package com.rendavan.dungeons;

class ActionState extends Node2 {
    Animated dataRecord;
    Spawn effect;

    @Override
    int getKind() {
        return 7;
    }

    ActionState() {
    }
}
