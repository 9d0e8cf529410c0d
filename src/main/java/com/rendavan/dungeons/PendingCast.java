/*
 * Tracks one pending DungeonCard cast against a cell: state is 1 while pending and 0 after reset,
 * and slot says where the target lies relative to a cell.
 */
package com.rendavan.dungeons;

class PendingCast {

    int state = 0;
    Cell target = null;
    DungeonCard pendingAction = null;
    int slot = -1;

    /**
     * Slot 8 means the target is the cell itself; 0 upward means the neighbour at that index. A
     * negative slot, meaning nothing is set, never matches.
     */
    boolean isTargeting(Cell cell) {
        if (slot == 8) {
            if (target != cell) {
                return false;
            }
        } else if (slot >= 0) {
            if (target != cell.neighbors[slot]) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    void clearIfPending() {
        if (state == 1) {
            reset();
        }
    }

    /**
     * Resets only while a cast is pending and the removed action is the pending one.
     */
    void onActionRemoved(DungeonCard action) {
        if (state == 1) {
            if (action == pendingAction) {
                reset();
            }
        }
    }

    void reset() {
        state = 0;
        target = null;
        pendingAction = null;
        slot = -1;
    }

    void set(DungeonCard action, Cell cell, int slotIndex) {
        state = 1;
        target = cell;
        pendingAction = action;
        slot = slotIndex;
    }

}
