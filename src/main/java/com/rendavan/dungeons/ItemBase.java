package com.rendavan.dungeons;

/**
 * Empty abstract layer over ExtendedScrollBar.
 */
abstract class ItemBase extends ExtendedScrollBar {
}
