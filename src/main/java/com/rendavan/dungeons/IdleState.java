/*
 * PackedPair subtype adding no fields or behavior.
 */
package com.rendavan.dungeons;

class IdleState extends PackedPair{
}
