/*
 * Tests whether the DungeonCard items in the level's shots list include one of a given mode inside
 * the area box, optionally requiring that it be the only item there.
 */
package com.rendavan.dungeons;

import java.util.List;

class AreaCheck {
    int cellX;
    int cellY;
    int cellZ;
    Cell level;
    Box area = new Box();

    AreaCheck() {
    }

    boolean hasItemInArea(int type, boolean singleOnly) {
        boolean hasType = false;
        int inAreaCount = 0;
        for (DungeonCard item : (List<DungeonCard>) this.level.shots) {
            Box bounds = this.area;
            // Depth is matched through the radius field against minZ with a 0.001 tolerance, so
            // the box acts as a single layer.
            if (item.positionX >= bounds.minX && item.positionX <= bounds.maxX && item.positionY >= bounds.minY && item.positionY <= bounds.maxY && item.radius >= bounds.minZ - 0.001d && item.radius <= bounds.minZ + 0.001d) {
                inAreaCount++;
                if (item.mode == type) {
                    hasType = true;
                }
            }
        }
        if (hasType) {
            return !singleOnly || inAreaCount <= 1;
        }
        return false;
    }
}
