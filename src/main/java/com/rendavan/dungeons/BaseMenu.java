package com.rendavan.dungeons;

/**
 * Empty abstract base type; MenuScreen2 extends it.
 */
abstract class BaseMenu {
}
