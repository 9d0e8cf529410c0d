/*
 * Node2 of kind 4 with a pair of float offsets and its own Spawn.
 */
package com.rendavan.dungeons;

class Spell4 extends Node2 {
    float offsetX;
    float offsetY;
    Spawn buffer;

    Spell4() {
        this.buffer = new Spawn();
    }
    
    @Override
    int getKind() {
    	return 4;
    }
}
