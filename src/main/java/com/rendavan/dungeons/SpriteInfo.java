/*
 * Plain record of sprite parameters; colorBytes starts as a four-element byte array.
 */
package com.rendavan.dungeons;

class SpriteInfo {

    int typeId;
    int level;
    float scale;
    float rotation;
    float alpha;
    byte[] colorBytes = {0,0,0,0};
    float offsetX;
    float offsetY;
    float speed;
    float weight;
    int duration;
}
