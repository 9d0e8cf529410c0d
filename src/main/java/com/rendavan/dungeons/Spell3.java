/*
 * Node2 of kind 3 that owns its own Spawn from creation.
 */
package com.rendavan.dungeons;

class Spell3 extends Node2 {
    Spawn buffer = new Spawn();
    
    @Override
    int getKind() {
    	return 3;
    }

}
