/*
 * A `PackedPair` subtype with no members of its own.
 */
package com.rendavan.dungeons;

class PlainTile extends PackedPair {
}
