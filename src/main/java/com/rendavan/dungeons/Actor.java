/*
 * Holds the per-frame data of one animated, textured actor: size, position, velocity, target,
 * health, animation frame, timer and hitbox; getKind reports 11.
 */
package com.rendavan.dungeons;

class Actor extends Node2{
    float width;
    float height;
    Texture texture;
    float posX;
    float posY;
    float velX;
    float velY;
    float targetX;
    float targetY;
    int health;
    int type;
    int state;
    ColorRamp animation;
    int frame;
    int timer;
    RectBounds hitbox = new RectBounds();
    float offsetX;
    float offsetY;
    
    @Override
    int getKind(){
        return 11;
    }
}
