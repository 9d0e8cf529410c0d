package com.rendavan.dungeons;

import java.nio.ByteBuffer;

class NodePool extends BasePool {
    int columns;
    ColorState[] cells;
    ParticleSystem[] nodes;

    /**
     * Each node owns columns consecutive cells: with columns 4, node 2 uses cells 8 to 11.
     * capacity must be at least 1.
     */
    NodePool(Byte kind, int capacity, int columns, NativeFloatArray positions, ByteBuffer velocities) {
        this.capacity = capacity;
        this.columns = columns;
        int total = capacity * columns;
        this.cells = new ColorState[total];
        for (int i = 0; i < total; i++) {
            this.cells[i] = new ColorState();
        }
        this.nodes = new ParticleSystem[capacity];
        for (int i2 = 0; i2 < capacity; i2++) {
            this.nodes[i2] = new ParticleSystem();
        }
        initNodes(kind, capacity, this.nodes, positions, velocities);
    }

    /**
     * Pops the free-list head, or returns null when none is left. A taken node's flags hold
     * the kind in its top byte and the slot index below it. Bit 29 marks a node that has been
     * freed; its max count is reset to columns when it is reused.
     */
    ParticleSystem allocate() {
        if (this.freeCount == 0) {
            return null;
        }
        int taken = this.freeHead;
        ParticleSystem node = this.nodes[taken];
        this.freeHead = node.flags;
        node.flags = this.stride | taken;
        this.freeCount--;
        if ((536870912 & node.tileX) != 0) {
            node.tileX &= -536870913;
            node.setMaxCount(this.columns);
        }
        return this.nodes[taken];
    }

    void initNodes(Byte kind, int capacity, ParticleSystem[] nodes, NativeFloatArray positions, ByteBuffer velocities) {
        // Chains every node into the free list in index order; the last node ends the list with
        // -1.
        this.stride = kind.byteValue() << 24;
        this.capacity = capacity;
        int index = 0;
        int cellOffset = 0;
        while (index < capacity - 1) {
            nodes[index].tileX |= Integer.MIN_VALUE;
            nodes[index].flags = index + 1;
            nodes[index].load(this.columns, cellOffset, this.cells, positions, velocities);
            cellOffset += this.columns;
            index++;
        }
        nodes[index].tileX |= Integer.MIN_VALUE;
        nodes[index].flags = -1;
        nodes[index].load(this.columns, cellOffset, this.cells, positions, velocities);
        this.freeCount = capacity;
        this.freeHead = 0;
    }

    /**
     * Pushes the node back onto the free list; false when its slot index is out of range.
     */
    boolean free(ParticleSystem item) {
        int slot = item.getValue();
        if (slot < 0 || slot >= this.capacity) {
            return false;
        }
        item.tileX |= 536870912;
        item.flags = this.freeHead;
        this.freeHead = slot;
        this.freeCount++;
        return true;
    }
}
