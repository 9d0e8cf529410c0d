/*
 * Groups three SpriteLayer instances, each created up front so none starts null.
 */
package com.rendavan.dungeons;

/**
 * Holds three sprite layers
 */
class ThreeLayerSet {
    SpriteLayer idleState = new SpriteLayer();
    SpriteLayer walkState = new SpriteLayer();
    SpriteLayer attackState = new SpriteLayer();
}
