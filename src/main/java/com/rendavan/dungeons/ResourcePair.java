package com.rendavan.dungeons;

/**
 * Holds an ItemData together with an Asset and has no behaviour.
 */
class ResourcePair
{
    ItemData resource;
    Asset asset;
}
