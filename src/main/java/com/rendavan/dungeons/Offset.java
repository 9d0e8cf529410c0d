/*
 * Plain pair of integer x and y deltas.
 */
package com.rendavan.dungeons;

class Offset {
	int dx;
	int dy;
}
