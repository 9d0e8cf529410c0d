/*
 * Holds a single ActorData array and contains no logic.
 */
package com.rendavan.dungeons;

class ComponentList {
	ActorData[] items;
}
