/*
 * Piece subclass that adds no fields or behavior of its own.
 */
package com.rendavan.dungeons;

class EmptyScreen extends Piece {}
