package com.rendavan.dungeons;

/**
 * Empty abstract layer over UvRect.
 */
abstract class ItemBase extends UvRect {
}
