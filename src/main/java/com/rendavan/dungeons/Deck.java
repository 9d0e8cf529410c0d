/*
 * Manages up to four GameState slots: adding them, tracking which are busy, choosing the active
 * one, and carrying the held card's load. Ring positions decide which slots pickReady and its
 * wrappers offer, and canFire looks at positions 0 and 1. recalcStats turns the slots' scale
 * values into frequency and interval, which hasRate and hasInterval test. Effects are ButtonInfo
 * entries kept in pending, keyed by boxX, each owning a render target. write and read handle the
 * slot count, the header (active slot, held card, pause flag, score, effect types) and then every
 * slot, in the same order.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds up to four GameState slots, indexed by slotIndex. slotPositions maps each of the four
 * ring positions to a slot index, or -1 when empty, and each slot's targetIndex points back.
 * busyCount counts slots with hp above 0. The held card's value is always carried as load on the
 * active slot.
 */
class Deck extends BaseMarker {
    /**
     * Derived in recalcStats from the lowest slot scale; -1 means no rate, and hasRate tests for a
     * positive value.
     */
    float frequency;
    /**
     * Also derived in recalcStats; -1 means no interval, which hasInterval checks.
     */
    float interval;
    /**
     * Fixed array of four; only indexes below slotCount hold slots, filled in order by addSlot or
     * read.
     */
    GameState[] slots;
    int slotCount;
    int slotPositions[];
    /**
     * Index into slots, not a ring position; it is written in the low four bits of the header
     * byte.
     */
    int activeSlot;
    /**
     * Lowest scale among the slots at the last recalcStats; isIdle compares it with 0.
     */
    float minValue;
    DungeonCard held;
    /**
     * ButtonInfo effects keyed by their boxX type; each holds a render target that clearEffects
     * releases.
     */
    List pending;
    int score;
    /**
     * Sixteen groups of four, each an ordering of slot indexes 0 to 3; pickFreeSlot scans one
     * group chosen at random.
     */
    static final int[] slotOrder = { 0, 1, 2, 3, 1, 0, 2, 3, 2, 1, 0, 3,
        3, 1, 2, 0, 0, 2, 1, 3, 1, 2, 0, 3, 2, 0, 1, 3, 3, 2, 1, 0, 0,
        1, 3, 2, 1, 0, 3, 2, 2, 1, 3, 0, 3, 1, 0, 2, 0, 3, 2, 1, 1, 3,
        2, 0, 2, 3, 0, 1, 3, 0, 2, 1 };
    int busyCount;
    /**
     * Saved as bit 0x40 of the header byte.
     */
    boolean paused;
    
    Deck() {
        this.slots = new GameState[] { null, null, null, null };
        this.slotCount = 0;
        this.slotPositions = new int[] { -1, -1, -1, -1 };
        this.activeSlot = 0;
        this.held = null;
        this.pending = new ArrayList();
        this.score = 0;
        this.busyCount = 0;
        this.paused = false;
    }
    
    /**
     * Acts only when the given slot is the active one. activeSlot moves to the first slot that is
     * still busy, and a held card's load moves with it. If no slot is busy, activeSlot stays
     * unchanged.
     */
    private void retargetActive(GameState slot) {
        if (slot.slotIndex != this.activeSlot) {
            return;
        }
        // If the first busy slot is the current active one, setActiveSlot leaves everything as it
        // is.
        for (int i = 0; i < this.slotCount; i++) {
            if (this.slots[i].hp > 0) {
                setActiveSlot(i);
                break;
            }
        }
    }
    
    /**
     * Header layout: one flag byte, an optional card, the score int, then the effect list.
     */
    void readHeader(DataInputStream in) throws IOException {
        // readByte sign-extends, so a set 0x80 bit makes b negative; the masks below still read
        // the flags and the low four bits correctly.
        int b = in.readByte();
        this.activeSlot = b & 0xf;
        if ((b & 0x80) != 0) {
            // Only the card is read here; read adds its load to the active slot later, once the
            // slots exist.
            this.held = Game.instance.readNode(in);
        }
        if ((b & 0x40) != 0) {
            this.paused = true;
        }
        this.score = in.readInt();
        readEntries(in);
    }
    
    void readEntries(DataInputStream in) throws IOException {
        int i = 0;
        // Each entry is an effect type. getEffect reuses an existing entry, so a repeated type
        // adds nothing, and an unknown type yields null and is skipped.
        int n = in.readInt();
        while (i < n) {
            int val = in.readInt();
            i++;
            // Type 8 read after type 1 turns that entry into type 8; type 1 read after type 8
            // finds the type-8 entry and adds nothing.
            getEffect(val);
        }
    }
    
    /**
     * True only when ring positions 0 and 1 are each empty or hold a slot whose hp is exactly 0.
     */
    boolean canFire() {
        int i = this.slotPositions[0];
        if (i != -1 && this.slots[i].hp != 0) {
            return false;
        }
        i = this.slotPositions[1];
        if (i != -1 && this.slots[i].hp != 0) {
            return false;
        }
        return true;
    }
    
    /**
     * Reflects the last recalcStats: true when the lowest scale is 0.
     */
    boolean isIdle() {
        return this.minValue == 0.0f;
    }
    
    /**
     * Puts item into the first empty sub-slot, scanning slots in index order, and adds its value
     * to that slot's weight. Returns false when every slot is full or there are no slots.
     */
    boolean attach(DungeonCard item) {
        for (int i = 0; i < this.slotCount; i++) {
            GameState slot = this.slots[i];
            int idx = slot.findEmptySlot();
            if (idx >= 0) {
                this.slots[i].slots[idx] = item;
                this.slots[i].adjustWeight(item.getValue());
                return true;
            }
        }
        return false;
    }
    
    /**
     * Releases everything the deck owns: each slot's contents, the held card and every effect
     * texture. It then sets all counters, positions and flags back to the constructor's values.
     */
    void reset() {
        for (int i = 0; i < this.slotCount; i++) {
            this.slots[i].clearSlotsAll();
            this.slots[i] = null;
        }
        // The held card's load is not subtracted, because the slots carrying it were discarded
        // above.
        if (this.held != null) {
            this.held.dispose();
            this.held = null;
        }
        clearEffects();
        this.slotCount = 0;
        this.busyCount = 0;
        this.slotPositions[0] = -1;
        this.slotPositions[1] = -1;
        this.slotPositions[2] = -1;
        this.slotPositions[3] = -1;
        this.activeSlot = 0;
        this.paused = false;
        this.score = 0;
    }
    
    /**
     * Each effect owns a texture, so the textures are released before the list drops the entries.
     */
    void clearEffects() {
        Iterator it = this.pending.iterator();
        while (it.hasNext()) {
            ButtonInfo t = (ButtonInfo)((Iterator)it).next();
            GlRenderer.releaseTexture(t.target);
        }
        this.pending.clear();
    }
    
    /**
     * Reloads targets and views into the same textures, keeping both the list and the slots.
     */
    void releaseAll() {
        Iterator it = this.pending.iterator();
        while (it.hasNext()) {
            ButtonInfo t = (ButtonInfo)((Iterator)it).next();
            Game.instance.drawFrameA(t.target);
        }
        for (int i = 0; i < this.slotCount; i++) {
            Game.instance.loadSpriteSheetA(this.slots[i].texture);
        }
    }
    
    /**
     * Each slot's texture is released and then loaded again into the same object.
     */
    void clearSlots() {
        for (int i = 0; i < this.slotCount; i++) {
            GlRenderer.releaseTexture(this.slots[i].texture);
            Game.instance.loadSpriteSheetA(this.slots[i].texture);
        }
    }
    
    /**
     * Brings a slot with hp 0 back and counts it as busy again. A slot already above 0 is ignored,
     * so busyCount is not raised twice.
     */
    void onSlotReady(GameState slot) {
        if (slot.hp == 0) {
            this.slots[slot.slotIndex].resetHpAndEnergy();
            this.slots[slot.slotIndex].recompute();
            this.busyCount++;
        }
    }
    
    /**
     * Format: a slot count byte, the header, then for each slot its ring position byte followed by
     * the slot's own data; read consumes the same sequence.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeByte(this.slotCount);
        writeHeader(out);
        for (int i = 0; i < this.slotCount; i++) {
            out.writeByte(this.slots[i].targetIndex);
            this.slots[i].writeTo(out);
        }
    }
    
    void writeHeader(DataOutputStream out) throws IOException {
        // activeSlot fits in the low four bits because it is at most 3; bit 7 marks a held card
        // and bit 6 the pause flag.
        int b = this.activeSlot;
        if (this.held != null) {
            b |= 0x80;
        }
        if (this.paused) {
            b |= 0x40;
        }
        out.writeByte(b);
        // The card follows the flag byte only when bit 7 is set, matching readHeader.
        if (this.held != null) {
            Game.instance.writeNode(out, this.held);
        }
        out.writeInt(this.score);
        writeEntries(out);
    }
    
    void writeEntries(DataOutputStream out) throws IOException {
        // Only each effect's type is stored; on read, createEffectInfo rebuilds the box values and
        // a new target from that type.
        out.writeInt(this.pending.size());
        Iterator it = this.pending.iterator();
        while (it.hasNext()) {
            ButtonInfo t = (ButtonInfo)((Iterator)it).next();
            out.writeInt(t.boxX);
        }
    }
    
    /**
     * Called once for each slot that stops being busy. The active slot moves first so the finished
     * slot loses it, and onAllSlotsDone fires when the last busy slot finishes.
     */
    void slotFinished(GameState slot) {
        retargetActive(slot);
        this.busyCount--;
        if (this.busyCount == 0) {
            Game.instance.onAllSlotsDone();
        }
    }
    
    void setActiveSlot(int slot) {
        // Switching to the same slot, or to one whose hp is not above 0, is ignored.
        if (this.activeSlot != slot && this.slots[slot].hp > 0) {
            if (this.held != null) {
                // The held card's value moves with the active slot: it is taken off the old slot
                // and added to the new one.
                int v = this.held.getValue();
                this.slots[this.activeSlot].adjustWeight(-v);
                this.slots[slot].adjustWeight(v);
            }
            this.activeSlot = slot;
        }
    }
    
    /**
     * Adds the card's value to the active slot. An earlier held card's value is not removed here,
     * so the load matches held only when nothing was held before.
     */
    void holdItem(DungeonCard item) {
        this.held = item;
        this.slots[this.activeSlot].adjustWeight(item.getValue());
    }
    
    /**
     * Also updates the targetIndex back-links. A -1 entry is swapped without touching any slot.
     */
    void swapSlots(int posA, int posB) {
        int a = this.slotPositions[posA];
        int b = this.slotPositions[posB];
        this.slotPositions[posA] = b;
        this.slotPositions[posB] = a;
        if (b >= 0) {
            this.slots[b].targetIndex = posA;
        }
        if (a >= 0) {
            this.slots[a].targetIndex = posB;
        }
    }
    
    // Creates the effect of the given type (1 to 8). Type 1 yields to an
    // existing type 8 effect, and type 8 replaces an existing type 1 effect.
    ButtonInfo createEffectInfo(int type) {
        // boxX stores the type; it is the key used by findEffect and getEffect, and the only field
        // writeEntries saves.
        if (type == 1) {
            ButtonInfo t = findEffect(8);
            boolean exists = (t != null);
            if (!exists) {
                t = new ButtonInfo();
                t.label = LocalizedStrings.classNames[type - 1];
                t.boxX = type;
                t.boxY = 2;
                t.boxW = 4000;
                t.boxH = 8;
                t.target = Game.instance.createButtonTarget(type);
                this.pending.add(t);
            }
            return t;
        }
        if (type == 2) {
            // Types 2 to 7 always add a new entry. getEffect checks for an existing one first, so
            // calling this directly adds another.
            ButtonInfo t = new ButtonInfo();
            t.label = LocalizedStrings.classNames[type - 1];
            t.boxX = type;
            t.boxY = 4;
            t.boxW = 10000;
            t.boxH = 20;
            t.target = Game.instance.createButtonTarget(type);
            this.pending.add(t);
            return t;
        }
        if (type == 3) {
            ButtonInfo t = new ButtonInfo();
            t.label = LocalizedStrings.classNames[type - 1];
            t.boxX = type;
            t.boxY = 3;
            t.boxW = 6000;
            t.boxH = 12;
            t.target = Game.instance.createButtonTarget(type);
            this.pending.add(t);
            return t;
        }
        if (type == 4) {
            ButtonInfo t = new ButtonInfo();
            t.label = LocalizedStrings.classNames[type - 1];
            t.boxX = type;
            t.boxY = 4;
            t.boxW = 8000;
            t.boxH = 18;
            t.target = Game.instance.createButtonTarget(type);
            this.pending.add(t);
            return t;
        }
        if (type == 5) {
            ButtonInfo t = new ButtonInfo();
            t.label = LocalizedStrings.classNames[type - 1];
            t.boxX = type;
            t.boxY = 4;
            t.boxW = 8000;
            t.boxH = 16;
            t.target = Game.instance.createButtonTarget(type);
            this.pending.add(t);
            return t;
        }
        if (type == 6) {
            ButtonInfo t = new ButtonInfo();
            t.label = LocalizedStrings.classNames[type - 1];
            t.boxX = type;
            t.boxY = 3;
            t.boxW = 8000;
            t.boxH = 15;
            t.target = Game.instance.createButtonTarget(type);
            this.pending.add(t);
            return t;
        }
        if (type == 7) {
            ButtonInfo t = new ButtonInfo();
            t.label = LocalizedStrings.classNames[type - 1];
            t.boxX = type;
            t.boxY = 3;
            t.boxW = 8000;
            t.boxH = 10;
            t.target = Game.instance.createButtonTarget(type);
            this.pending.add(t);
            return t;
        }
        if (type == 8) {
            ButtonInfo t = findEffect(1);
            boolean exists = (t != null);
            // The existing entry keeps its place in pending; only its texture is released and
            // replaced, and its fields are rewritten below.
            if (exists) {
                GlRenderer.releaseTexture(t.target);
            } else {
                t = new ButtonInfo();
            }
            t.label = LocalizedStrings.classNames[type - 1];
            t.boxX = type;
            t.boxY = 4;
            t.boxW = 8000;
            t.boxH = 16;
            t.target = Game.instance.createButtonTarget(type);
            if (!exists) {
                this.pending.add(t);
            }
            return t;
        }
        // Any type outside 1 to 8 adds nothing and returns null.
        return null;
    }
    
    DungeonCard getHeld() {
        return this.held;
    }
    
    /**
     * The party's action state is the camera animation Game plays for it: 0 none, 1 a move to
     * the next tile, 2 and 4 a turn, 3 a bump, 5 the board view.
     */
    int getActionState() {
        return Game.instance.animState;
    }
    
    /**
     * read uses this to apply the held card's load; unlike addCharge, it goes through addWeight
     * and then updateScaleNow.
     */
    void setActiveCharge(int v) {
        this.slots[this.activeSlot].addWeight(v);
        this.slots[this.activeSlot].updateScaleNow();
    }
    
    /**
     * Needs a held card. It moves the card into the first empty sub-slot and shifts its value from
     * the active slot's load to that slot's weight. When that slot is the active one, the two
     * adjustments cancel out.
     */
    boolean tryInsertHeld() {
        for (int i = 0; i < this.slotCount; i++) {
            GameState slot = this.slots[i];
            int idx = slot.findEmptySlot();
            if (idx >= 0) {
                int v = this.held.getValue();
                this.slots[i].slots[idx] = this.held;
                this.slots[i].adjustWeight(v);
                this.slots[this.activeSlot].adjustWeight(-v);
                this.held = null;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Needs a held card. It removes the card's load from the active slot and disposes the card;
     * discardHeld does the same without dispose.
     */
    void dropHeld() {
        int v = this.held.getValue();
        this.slots[this.activeSlot].adjustWeight(-v);
        this.held.dispose();
        this.held = null;
    }
    
    void discardHeld() {
        int v = this.held.getValue();
        this.slots[this.activeSlot].adjustWeight(-v);
        this.held = null;
    }
    
    void addCharge(int v) {
        this.slots[this.activeSlot].adjustWeight(v);
    }
    
    /**
     * Needs at least one slot, since slots[0] is read. minBl ends as the smallest positive scale,
     * or -1 when there is none. Example: scales 2 and 4 give minValue 2, frequency 1000 and
     * interval 600; scales 0 and 3 give frequency -1 and interval 400.
     */
    void recalcStats() {
        this.minValue = this.slots[0].scale;
        float minBl = (this.slots[0].scale > 0.0f) ? this.slots[0].scale : -1.0f;
        for (int i = 1; i < this.slotCount; i++) {
            float v = this.slots[i].scale;
            if (v < this.minValue) {
                this.minValue = v;
            }
            if (v > 0.0f && (minBl < 0.0f || v < minBl)) {
                minBl = v;
            }
        }
        // A lowest scale of 0 would divide by zero, so frequency is marked -1 and interval falls
        // back to the smallest positive scale.
        if (this.minValue == 0.0f) {
            this.frequency = -1.0f;
            if (minBl < 0.0f) {
                this.interval = -1.0f;
            } else {
                this.interval = 1200.0f / minBl;
            }
        } else {
            this.frequency = 2000.0f / this.minValue;
            this.interval = this.frequency * 0.6f;
        }
    }
    
    /**
     * Returns the new count, 1 to 4, or -1 when four slots are already held; in that case slot is
     * left untouched.
     */
    int addSlot(GameState slot) {
        if (this.slotCount < 4) {
            slot.deck = this;
            slot.slotIndex = this.slotCount;
            this.slots[this.slotCount] = slot;
            this.slotCount++;
            // Only a slot with hp above 0 counts toward busyCount.
            if (slot.hp > 0) {
                this.busyCount++;
            }
            recalcStats();
            // The slot takes the first empty ring position, and its targetIndex records which one.
            for (int i = 0; i < 4; i++) {
                if (this.slotPositions[i] < 0) {
                    this.slotPositions[i] = slot.slotIndex;
                    slot.targetIndex = i;
                    break;
                }
            }
            return this.slotCount;
        }
        return -1;
    }
    
    void notifySlots(int v) {
        for (int i = 0; i < this.slotCount; i++) {
            this.slots[i].addExperience(v);
        }
    }
    
    /**
     * Find or create: returns the entry whose boxX equals id, or else the result of
     * createEffectInfo, which may be null.
     */
    ButtonInfo getEffect(int id) {
        Iterator it = this.pending.iterator();
        while (it.hasNext()) {
            ButtonInfo t = (ButtonInfo)((Iterator)it).next();
            if (t.boxX == id) {
                return t;
            }
        }
        return createEffectInfo(id);
    }
    
    boolean hasActiveSlots() {
        return this.busyCount > 0;
    }
    
    boolean hasRate() {
        return this.frequency > 0.0f;
    }
    
    boolean hasInterval() {
        return this.interval > 0.0f;
    }
    
    /**
     * Fills out[0] with the first ready slot of the two ring positions, trying posA first. out[1]
     * is written only when both are ready, so any earlier value there is kept. Returns false and
     * writes nothing when neither position holds a slot with hp above 0. Example: posA empty and
     * posB ready puts posB's slot in out[0].
     */
    boolean pickReady(int posA, int posB, int[] out) {
        int a = this.slotPositions[posA];
        if (a >= 0 && this.slots[a].hp > 0) {
            out[0] = a;
            int b = this.slotPositions[posB];
            if (b >= 0 && this.slots[b].hp > 0) {
                out[1] = b;
            }
            return true;
        }
        int b = this.slotPositions[posB];
        if (b >= 0 && this.slots[b].hp > 0) {
            out[0] = b;
            return true;
        }
        return false;
    }
    
    /**
     * With false this is true when nothing is held; with true it is true when a card is held.
     */
    boolean heldMatches(boolean requireItem) {
        return (this.held != null) == requireItem;
    }
    
    /**
     * Every holds check returns false when nothing is held.
     */
    boolean holdsType(int t) {
        return this.held != null && this.held.mode == t;
    }
    
    boolean holdsElement(int e) {
        return this.held != null && this.held.data.type == e;
    }
    
    boolean holdsElementAndType(int e, int t) {
        return this.held != null && this.held.data.type == e && this.held.mode == t;
    }
    
    boolean holdsExact(int k, int e, int t) {
        return this.held != null && this.held.data.type == k && this.held.data.variant == e
            && this.held.mode == t;
    }
    
    void updateAll() {
        for (int i = 0; i < this.slotCount; i++) {
            this.slots[i].stop();
        }
    }
    
    /**
     * Prefers ring positions 2 and 3, falling back to 0 and 1. pickPreferredB uses the reverse
     * order, pickOther tries 0 with 2 before 1 with 3, and pickAlt tries them the other way round.
     */
    void pickPreferredA(int[] out) {
        if (!pickReady(2, 3, out)) {
            pickReady(0, 1, out);
        }
    }
    
    void pickPreferredB(int[] out) {
        if (!pickReady(0, 1, out)) {
            pickReady(2, 3, out);
        }
    }
    
    /**
     * Returns the slot index at a ring position, or -1 for an empty position or one outside 0 to
     * 3.
     */
    int getSlotIndex(int pos) {
        if (pos >= 0 && pos < 4) {
            return this.slotPositions[pos];
        }
        return -1;
    }
    
    /**
     * Needs a held card. It removes the card's load from the active slot and hands the card to the
     * caller without disposing it.
     */
    DungeonCard takeHeld() {
        DungeonCard tmp = this.held;
        this.slots[this.activeSlot].adjustWeight(-tmp.getValue());
        this.held = null;
        return tmp;
    }
    
    void pickOther(int[] out) {
        if (!pickReady(0, 2, out)) {
            pickReady(1, 3, out);
        }
    }
    
    /**
     * Linear search by slot id; returns null when none matches.
     */
    GameState findSlot(int id) {
        for (int i = 0; i < this.slotCount; i++) {
            GameState slot = this.slots[i];
            if (slot.id == id) {
                return slot;
            }
        }
        return null;
    }
    
    /**
     * Acts only when some slot is not busy. A random group of slotOrder is scanned, so the choice
     * among slots with hp 0 varies; null entries past slotCount are skipped.
     */
    GameState pickFreeSlot() {
        if (this.busyCount < this.slotCount) {
            int base = MathUtil.randomIntInRange(0, 15) * 4;
            int end = base + 4;
            while (base < end) {
                GameState slot = this.slots[slotOrder[base]];
                if (slot != null && slot.hp == 0) {
                    return slot;
                }
                base++;
            }
        }
        return null;
    }
    
    void pickAlt(int[] out) {
        if (!pickReady(1, 3, out)) {
            pickReady(0, 2, out);
        }
    }
    
    ButtonInfo findEffect(int targetType) {
        Iterator it = this.pending.iterator();
        while (it.hasNext()) {
            ButtonInfo t = (ButtonInfo)((Iterator)it).next();
            if (t.boxX == targetType) {
                return t;
            }
        }
        return null;
    }
    
    /**
     * Revives every slot, busy or not, and marks all of them busy. Returns how many were not busy
     * before; with 4 slots of which 1 was busy, it returns 3.
     */
    int tickSlots(int v) {
        int i = this.slotCount - this.busyCount;
        for (int j = 0; j < this.slotCount; j++) {
            this.slots[j].revive(v);
            this.slots[j].recompute();
        }
        this.busyCount = this.slotCount;
        return i;
    }
    
    /**
     * Like tickSlots, but it restores hp and energy instead of calling revive, and returns
     * nothing.
     */
    void finishAll() {
        for (int i = 0; i < this.slotCount; i++) {
            this.slots[i].resetHpAndEnergy();
            this.slots[i].recompute();
        }
        this.busyCount = this.slotCount;
    }
    
    /**
     * Calls die on each slot; busyCount is not changed here.
     */
    void updateTimers() {
        for (int i = 0; i < this.slotCount; i++) {
            this.slots[i].die();
        }
    }
    
    /**
     * Read in the same order write uses. Each targetIndex must be 0 to 3 because it indexes
     * slotPositions.
     */
    void read(DataInputStream in) throws IOException {
        // reset clears the current slots, held card and effects first, so the stream fully
        // replaces the state.
        reset();
        // The count must be 0 to 4, because slots has four entries.
        this.slotCount = in.readByte();
        this.busyCount = 0;
        readHeader(in);
        for (int i = 0; i < this.slotCount; i++) {
            this.slots[i] = new GameState();
            this.slots[i].deck = this;
            this.slots[i].slotIndex = i;
            this.slots[i].targetIndex = in.readByte();
            this.slots[i].readFrom(in);
            // Ring positions that no slot names stay at -1 from reset.
            this.slotPositions[this.slots[i].targetIndex] = i;
            if (this.slots[i].hp > 0) {
                this.busyCount++;
            }
        }
        // The held card was read before any slot existed, so its load is applied to the active
        // slot only now.
        if (this.held != null) {
            setActiveCharge(this.held.getValue());
        }
        recalcStats();
    }
    
}
