/*
 * Holds model, view and projection arrays of 16 floats each, all allocated in the constructor,
 * plus 2D position, size, scale, rotation, layer and order.
 */
package com.rendavan.dungeons;

class Transform {
    float[] modelMatrix;
    float[] viewMatrix;
    float[] projMatrix;
    float posX, posY;
    float width, height;
    float scaleX, scaleY;
    float rotation;
    short layer;
    short order;

    Transform() {
        this.modelMatrix = new float[16];
        this.viewMatrix  = new float[16];
        this.projMatrix  = new float[16];
    }
}
