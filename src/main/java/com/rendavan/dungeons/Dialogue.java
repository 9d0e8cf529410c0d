/*
 * Abstract holder of a text, a speaker id, a line index and a line count.
 */
package com.rendavan.dungeons;

abstract class Dialogue {
    String text;
    int speakerId;
    int lineIndex;
    int lineCount;
}
