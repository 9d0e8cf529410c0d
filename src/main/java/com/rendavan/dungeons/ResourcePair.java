package com.rendavan.dungeons;

/**
 * Holds an ItemData together with an Entity2 and has no behaviour.
 */
class ResourcePair
{
    ItemData resource;
    Entity2 asset;
}
