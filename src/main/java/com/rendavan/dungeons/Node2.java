/*
 * Base for singly linked nodes; each subclass reports a fixed kind number.
 */
package com.rendavan.dungeons;

abstract class Node2 {
    Node2 next;
    
    Node2() {
    	this.next = null;
    }

	abstract int getKind();
}
