/*
 * Grid coordinate in a singly linked chain through next, which starts null.
 */
package com.rendavan.dungeons;

class PathNode {
	int gridX;
	int gridY;
	PathNode next;

	PathNode() {
		super();

		this.next = null;
	}
}
