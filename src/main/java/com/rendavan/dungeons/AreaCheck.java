package com.rendavan.dungeons;

import java.util.List;

class AreaCheck {
    int cellX;
    int cellY;
    int cellZ;
    Cell level;
    Bounds area = new Bounds();

    AreaCheck() {
    }

    /**
     * True when an item of the given mode lies inside area on its z level (within 0.001). With
     * singleOnly, no other item may share the area.
     */
    boolean hasItemInArea(int type, boolean singleOnly) {
        boolean hasType = false;
        int inAreaCount = 0;
        for (DungeonCard item : (List<DungeonCard>) this.level.shots) {
            Bounds bounds = this.area;
            if (item.posX >= bounds.minX && item.posX <= bounds.maxX && item.posY >= bounds.minY && item.posY <= bounds.maxY && item.posZ >= bounds.z - 0.001d && item.posZ <= bounds.z + 0.001d) {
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
