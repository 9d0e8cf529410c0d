package com.rendavan.dungeons;

/**
 * Openable object animated by its "Open" and "Close" tracks
 */
class LeverMachine extends AnimationPlayer {
    /** state flags: bits 0-7 = state enum (0-3), bit 15 = locked flag */
    int stateBits;
    /** attached cards */
    DungeonCard[] slots;
    /** selects the slot count: 4 for 1, otherwise 9 */
    int slotCountParam = -1;

    /** computes half-shifted power: (1 << shift) >> 1 */
    static int halfPower(int shift) {
        // Shift 3 gives 8 >> 1 = 4; shift 0 gives 1 >> 1 = 0.
        return ((1 << shift)) >> 1;
    }

    /** computes slot count: 4 for param 1, otherwise 9 */
    static int slotCount(int shift) {
        // Any param other than 1, including the initial -1, gives 9.
        return shift != 1 ? 9 : 4;
    }

    /** releases all DungeonCard slots and nullifies pointers */
    void releaseSlots() {
        // setSlotCount must have run first; the loop length comes from slotCountParam, not
        // slots.length.
        int maxSlots = getSlotCount();
        for (int i = 0; i < maxSlots; ++i) {
            DungeonCard card = this.slots[i];
            if (card != null) {
                card.dispose();
                // Clearing the slot after dispose keeps a second release from disposing the same
                // card again.
                this.slots[i] = null;
            }
        }
    }

    /** selects the "Open" (0) or "Close" (1) track; returns its index or -1 */
    int selectState(int targetState) {
        if (this.transform instanceof SkeletonAnimator skelAnim && targetState >= 0 && targetState < 2) {
            String[] stateNames = {"Open", "Close"};
            int track = skelAnim.indexOfTrack(stateNames[targetState]);
            if (track >= 0) {
                // Switching tracks restarts at time 0. Reselecting the current track rewinds only
                // when its id is 0.
                if (this.clipIndex != track) {
                    this.clipIndex = track;
                    this.frameTime = 0.0f;
                }
                else if ((skelAnim.tracks[track].id == 0)) {
                    this.frameTime = 0.0f;
                }
                return track;
            }
        }
        return -1;
    }

    /** replaces low-byte state bits while preserving lock flag */
    void setStateBits(int state) {
        // -256 masks off the low byte, so 0x8001 with state 2 becomes 0x8002. state must stay
        // within 0..255 or it leaks into the lock bit.
        this.stateBits = (state) | (this.stateBits & -256);
    }

    @Override
    void dispose() {
        super.dispose();
        this.releaseSlots();
    }

    @Override
    int advance(long dt_ms) {
        int state = this.getState();
        // States: 0 closed, 1 opening, 2 open, 3 closing. Only the two moving states advance.
        if (state == 1 || state == 3) {
            int clip = this.clipIndex;
            if (clip >= 0) {
                if (this.transform instanceof SkeletonAnimator skelAnim) {
                    SpriteDefinition trackObj = skelAnim.tracks[clip];
                    // A track's speedY serves as its length in seconds; frameTime grows by dt_ms /
                    // 1000.
                    float duration = trackObj.speedY;
                    if (duration > 0.0f) {
                        if (this.frameTime < duration) {
                            this.frameTime += (float) dt_ms / 1000.0f;
                            if ((trackObj.id) == 1) {
                                // Tracks with id 1 wrap around and never finish, so the state
                                // never settles.
                                while (this.frameTime >= skelAnim.tracks[this.clipIndex].speedY) {
                                    this.frameTime -= skelAnim.tracks[this.clipIndex].speedY;
                                }
                            }
                            else if (this.frameTime >= duration) {
                                // Clamp to the end, settle 1 to 2 or 3 to 0, and return 1 to
                                // report that the move finished.
                                this.frameTime = duration;
                                if (state == 1) {
                                    this.setStateBits(2);
                                }
                                else {
                                    this.setStateBits(0);
                                }
                                return 1;
                            }
                        }
                    }
                    else {
                        // With a zero or negative length, time stays at 0 and the state never
                        // settles.
                        this.frameTime = 0.0f;
                    }
                }
            }
            else if (state == 1) {
                this.setStateBits(2);
            }
            else {
                this.setStateBits(0);
            }
        }
        return 0;
    }

    /** requests machine close: only from open state, selects the "Close" track */
    int requestClose() {
        if (this.getState() != 2) {
            // Any state other than open is a no-op that still returns 1.
            return 1;
        }
        // The state is set before the track lookup so a missing track can overwrite it with
        // closed.
        this.setStateBits(3);
        if (this.selectState(1) < 0) {
            // With no Close track, the machine jumps straight to closed at clip 0.
            this.clipIndex = 0;
            this.frameTime = 0.0f;
            this.setStateBits(0);
        }
        return 1;
    }

    /** returns locked flag bit 15 of state bits */
    boolean isLocked() {
        // 32768 is bit 15.
        return (this.stateBits & 32768) != 0;
    }

    /** returns the slot count for the current param */
    int getSlotCount() {
        return slotCount(slotCountParam);
    }

    /** returns low byte state (bits 0-7 of state bits) */
    int getState() {
        return this.stateBits & 255;
    }

    /** places the "Open" track at its start or end to match the stored state */
    void resetToState() {
        if (this.transform instanceof SkeletonAnimator skelAnim) {
            int state = this.getState();
            // States 1 and 3 are left as they are.
            if (state == 0) {
                // closed
                this.clipIndex = skelAnim.indexOfTrack("Open");
                this.frameTime = 0.0f;
            }
            else if (state == 2) {
                // open
                this.clipIndex = skelAnim.indexOfTrack("Open");
                if (this.clipIndex >= 0) {
                    // Open shows the last frame of the Open track, so time is set to its full
                    // length.
                    this.frameTime = (skelAnim.tracks[this.clipIndex].speedY);
                }
                else {
                    this.frameTime = 0.0f;
                }
            }
        }
    }

    /** sets slot count param, allocates and nullifies slot array */
    void setSlotCount(int shift) {
        this.slotCountParam = shift;
        int count = slotCount(shift);
        this.slots = new DungeonCard[count];
        for (int i = 0; i < count; ++i) {
            this.slots[i] = null;
        }
    }

    /** requests machine open: only from closed state */
    int requestOpen() {
        // Any state but closed returns 1 untouched. Locked returns 0, the only failure result.
        if (this.getState() != 0) {
            return 1;
        }
        if (this.isLocked()) {
            return 0;
        }
        this.setStateBits(1);
        if (this.selectState(0) < 0) {
            this.clipIndex = 0;
            this.frameTime = 0.0f;
            // With no Open track, the machine is open at once.
            this.setStateBits(2);
        }
        return 1;
    }

    protected void update() {
        throw new AbstractMethodError();
    }
}
