/*
 * Extends Record with a single integer count field and nothing else.
 */
package com.rendavan.dungeons;

class CounterRecord extends Record {
    int count;
}
