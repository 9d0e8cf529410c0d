package com.rendavan.dungeons;

/**
 * Empty abstract layer.
 */
abstract class ItemBase {
}
