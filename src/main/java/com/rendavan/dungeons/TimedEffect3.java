/*
 * Abstract base carrying only an active flag, which FlashEffect sets and clears.
 */
package com.rendavan.dungeons;

abstract class TimedEffect3 {
    boolean active;
}
