/*
 * Five float settings: min and max, start and end, and variance.
 */
package com.rendavan.dungeons;

class Tuning {
    float minValue;
    float maxValue;
    float startValue;
    float endValue;

    float variance;
}
