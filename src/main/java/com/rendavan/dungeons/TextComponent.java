package com.rendavan.dungeons;

/**
 * A Dialogue with a second text field. Only subclasses can be created.
 */
abstract class TextComponent extends Dialogue{
    String text2;
}
