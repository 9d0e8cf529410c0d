/*
 * Fixed-size pool of TaskGroup objects, all created up front and chained into a free list through
 * their flags field. acquire pops the head slot and overwrites its flags with the signature in the
 * top byte and the slot index below it. release pushes the slot given by getValue back, rejecting
 * values outside 0 to capacity-1.
 */
package com.rendavan.dungeons;

class ObjectPool5 extends BasePool {
    private TaskGroup[] items;

    ObjectPool5(Byte signature, int capacity) {
        stride = signature << 24;
        items = new TaskGroup[capacity];
        this.capacity = capacity;
        // Chain all slots into the free list; each slot's flags holds the next free index
        for (int i = 0, lim = capacity - 1; i < lim; i++) {
            items[i] = new TaskGroup();
            items[i].tileX |= 0x80000000;
            items[i].flags = i + 1;
        }
        // The last slot ends the chain with -1; a capacity below 1 fails on this index.
        items[capacity - 1] = new TaskGroup();
        items[capacity - 1].tileX |= 0x80000000;
        items[capacity - 1].flags = -1;
        freeCount = capacity;
        freeHead = 0;
    }

    TaskGroup acquire() {
        if (freeCount == 0) return null;
        int head = freeHead;
        TaskGroup obj = items[head];
        freeHead = obj.flags;
        // Example: signature 3 taking slot 5 leaves flags 0x03000005.
        obj.flags = stride | head;
        freeCount--;
        return obj;
    }

    boolean release(TaskGroup element) {
        int s = element.getValue();
        if (s >= 0 && s < capacity) {
            element.flags = freeHead;
            freeHead = s;
            freeCount++;
        }
        else {
            return false;
        }
        return true;
    }

}
