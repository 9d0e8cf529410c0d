/*
 * A PackedPair subtype that adds no fields or behaviour of its own.
 */
package com.rendavan.dungeons;

class PlainLayer extends PackedPair {
}
