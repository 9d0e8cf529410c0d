package com.rendavan.dungeons;

/**
 * Nine float values laid out as a 3x3 matrix
 */
class Matrix3 {
    /**
     * The fields start at 0, so a new instance is all zeros, not identity.
     */
    float m00, m01, m02;
    float m10, m11, m12;
    float m20, m21, m22;
}
