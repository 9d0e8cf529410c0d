/*
 * Shares pooled particle effects among cells through a fixed array of slots linked by index: a
 * free list from freeHead and an active list from activeHead to activeTail, both doubly linked,
 * with idleHead as a round-robin cursor over the active slots. attach gives a cell a slot,
 * creating its effect on first use, and counts a reference; detach drops one and recycles the slot
 * when no references remain. tickSlot advances each effect at most once between clearFlags calls,
 * using a tileX bit. The nested renderer draws a scrolling textured quad under the camera when
 * enabled.
 */
package com.rendavan.dungeons;

import java.nio.ByteBuffer;

class SlotPool {
    Slot[] slots;
    int capacity;
    int activeHead;
    int activeTail;
    int freeHead;
    int idleHead;
    SpinRenderer renderer = new SpinRenderer();

    /**
     * n must be at least 1, since the last slot is set up outside the loop.
     */
    SlotPool(int n) {
        slots = new Slot[n];
        capacity = n;
        // every slot starts out chained into the free list
        for (int i = 0; i < n - 1; i++) {
            slots[i] = new Slot();
            slots[i].renderable = null;
            slots[i].refCount = 0;
            slots[i].next = i + 1;
            slots[i].prev = i - 1;
        }
        slots[n - 1] = new Slot();
        slots[n - 1].renderable = null;
        slots[n - 1].refCount = 0;
        slots[n - 1].next = -1;
        slots[n - 1].prev = n - 2;
        activeHead = -1;
        activeTail = -1;
        freeHead = 0;
        idleHead = -1;
    }

    // Takes a slot from the free list; when none is free, hands out active slots in turn.
    private int acquireSlot() {
        // Unlinks the free head and appends it to the tail of the active list.
        int i = freeHead;
        if (i >= 0) {
            Slot s = slots[i];
            int nf = s.next;
            if (nf >= 0) slots[nf].prev = -1;
            s.prev = activeTail;
            s.next = -1;
            if (activeTail < 0) {
                activeTail = i;
                activeHead = i;
                idleHead = i;
            } else {
                slots[activeTail].next = i;
                activeTail = i;
            }
            freeHead = nf;
            return i;
        }
        // The cursor advances and wraps to activeHead, so with active slots 0, 1 and 2 successive
        // calls return 0, 1, 2, then 0 again, and the caller shares that slot's effect.
        i = idleHead;
        if (i >= 0) {
            idleHead = slots[i].next;
            if (idleHead < 0) idleHead = activeHead;
            return i;
        }
        return -1;
    }

    private boolean releaseSlot(GameWorld gw, int slotIdx) {
        Slot s = slots[slotIdx];
        // Returns true only when this drop brings the count to zero and the slot goes back to the
        // free list.
        s.refCount--;
        if (s.refCount == 0) {
            int tmp = s.prev;
            int nx = s.next;
            if (nx >= 0) slots[nx].prev = tmp;
            if (tmp >= 0) slots[tmp].next = nx;
            if (slotIdx == activeHead) activeHead = nx;
            if (slotIdx == activeTail) activeTail = tmp;
            // A cursor on the removed slot moves to its successor, wrapping to activeHead.
            if (slotIdx == idleHead) {
                idleHead = nx;
                if (nx < 0) idleHead = activeHead;
            }
            Entity r = s.renderable;
            if (r != null) {
                gw.releaseEffect(r);
                slots[slotIdx].renderable = null;
            }
            // The slot is pushed onto the front of the free list, so it is the next one handed
            // out.
            int oh = freeHead;
            if (oh >= 0) slots[oh].prev = slotIdx;
            slots[slotIdx].next = oh;
            slots[slotIdx].prev = -1;
            freeHead = slotIdx;
            return true;
        }
        return false;
    }

    void attach(GameWorld gw, Cell cell) {
        int slot = acquireSlot();
        if (slot >= 0) {
            // A reused active slot keeps its existing effect; only an empty slot gets a new one,
            // which must be a ParticleRenderer.
            if (slots[slot].renderable == null) {
                Entity r = gw.createEffect(cell, 1.0F, 1.0F, 0.0F, gw.smokeStream);
                slots[slot].renderable = r;
                ((ParticleRenderer) slots[slot].renderable).resetPool();
            }
            slots[slot].refCount++;
            cell.coreSlot = slot;
        }
    }

    void clearFlags() {
        // Clears bit 0x10000000 on every active effect so that tickSlot will advance each one
        // again.
        for (int i = activeHead; i >= 0; i = slots[i].next) {
            Entity r = slots[i].renderable;
            if (r != null) r.tileX &= 0xEFFFFFFF;
        }
    }

    void reset(GameWorld gw) {
        // Releases every active effect and zeroes its count; the relinking below then restores the
        // constructor's free chain, so slot 0 is handed out first again.
        for (int i = activeHead; i >= 0; i = slots[i].next) {
            gw.releaseEffect(slots[i].renderable);
            slots[i].renderable = null;
            slots[i].refCount = 0;
        }
        for (int i = 0; i < capacity - 1; i++) {
            slots[i].next = i + 1;
            slots[i].prev = i - 1;
        }
        slots[capacity - 1].next = -1;
        slots[capacity - 1].prev = capacity - 2;
        activeHead = -1;
        activeTail = -1;
        freeHead = 0;
        idleHead = -1;
    }

    Entity getRenderable(Cell cell) {
        int s = cell.coreSlot;
        return s >= 0 ? slots[s].renderable : null;
    }

    void loadResources() {
        renderer.load();
    }

    /**
     * Must follow a successful attach, since coreSlot is used as an array index; afterwards -2
     * marks the cell as having no slot.
     */
    void detach(GameWorld gw, Cell cell) {
        releaseSlot(gw, cell.coreSlot);
        cell.coreSlot = -2;
    }

    class Slot {
        Entity renderable;
        int refCount;
        int prev;
        int next;
    }

    void setEnabled(boolean enabled) {
        renderer.enabled = enabled;
    }

    void tickSlot(Cell cell, long dt) {
        int s = cell.coreSlot;
        if (s >= 0) {
            Entity r = slots[s].renderable;
            int f = r.tileX;
            // 0x10000000 marks the renderable as already ticked this frame
            if ((f & 0x10000000) == 0) {
                r.tileX = f | 0x10000000;
                r.matches(dt);
            }
        }
    }

    void update(long dt) {
        if (renderer.enabled) renderer.render(dt);
    }

    class SpinRenderer {
        boolean enabled = false;
        float phase = 0.0F;
        float angle = 0.0F;
        Texture primaryTexture;
        Texture secondaryTexture;
        NativeFloatArray mesh;
        ByteBuffer vertexBuffer;

        /**
         * Must run before render, which writes into mesh and binds both textures.
         */
        void load() {
            mesh = BufferUtil.createVertexArray(1, 24);
            vertexBuffer = BufferUtil.createIndexBuffer(1);
            primaryTexture = (Game.instance).overlayTexture;
            secondaryTexture = (Game.instance).overlayMaskTexture;
        }

        void render(long dt) {
            // Looks from the camera toward the camera plus (viewWidth, viewHeight, accumX), with z
            // as up.
            GlRenderer.setPerspective(GlRenderer.verticalFov, GlRenderer.aspect, 0.1F, 250000.0F);
            Game g = Game.instance;
            GlRenderer.setLookAt(g.cameraX, g.cameraY, g.cameraZ, g.cameraX + g.viewWidth, g.cameraY + g.viewHeight,
                    g.cameraZ + g.accumX, 0.0F, 0.0F, 1.0F);
            GlRenderer.useProgram(GlRenderer.noiseProgram);
            GlRenderer.uploadMvp();
            float t = (float) dt * 0.001F;
            // phase grows by 0.25 per second and keeps only its fraction once it passes 1, so 1.3
            // becomes 0.3.
            float p = phase += 0.25F * t;
            if (p > 1.0F) phase = p - (int) p;
            // angle grows by 0.025 radians per second and wraps at 2 pi.
            float a = angle += t * 0.025F;
            if (a >= 6.2831855F) angle = a % 6.2831855F;
            GlRenderer.bindTexture(0, primaryTexture);
            GlRenderer.bindTexture(1, secondaryTexture);
            GlRenderer.enableBlend();
            byte pack = -1;
            float color = BufferUtil.bytesToFloat(pack, pack, pack, pack);
            float[] m = mesh.getValues();
            Game g2 = Game.instance;
            float ox = g2.cameraX;
            float oy = g2.cameraY;
            // a large quad centred under the camera
            float[] size = {5000.0F, 5000.0F, 0.0F};
            float[] v = {5000.0F, -5000.0F, 0.0F};
            // Four vertices of six floats each: x, y, z, two values of plus or minus 12, then the
            // colour; the corners run (-,-), (+,-), (+,+), (-,+) at height -200.
            m[0] = ox - size[0];
            m[1] = oy - size[1];
            m[2] = -200.0F - size[2];
            m[3] = -12.0F;
            m[4] = -12.0F;
            m[5] = color;
            m[6] = ox + v[0];
            m[7] = oy + v[1];
            m[8] = -200.0F + v[2];
            m[9] = 12.0F;
            m[10] = -12.0F;
            m[11] = color;
            m[12] = ox + size[0];
            m[13] = oy + size[1];
            m[14] = -200.0F + size[2];
            m[15] = 12.0F;
            m[16] = 12.0F;
            m[17] = color;
            m[18] = ox - v[0];
            m[19] = oy - v[1];
            m[20] = -200.0F - v[2];
            m[21] = -12.0F;
            m[22] = 12.0F;
            m[23] = color;
            mesh.uploadValues(24);
            float cs = (float) Math.cos(angle);
            float sn = (float) Math.sin(angle);
            GlRenderer.setScrollParams(1.0F, cs, sn, phase, phase);
            GlRenderer.drawCompactMesh(6, mesh.getByteBuffer(), vertexBuffer);
            GlRenderer.resetBlend();
        }
    }
}
