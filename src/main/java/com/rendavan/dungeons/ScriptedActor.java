/*
 * Drives a scripted actor through a four-state cycle and, at each step, runs a list of packed
 * actions against doors, triggers, zones, cells and the game. From state 0, stepTurn calls
 * onIdleEnd, which sets state 1, picks animation option 0 and runs runActionsFull; advance then
 * plays the clip and moves to state 2, or back to 0 for subtypes 1 and 2. From state 2, stepTurn
 * calls onWalkEnd, which sets state 3, picks option 1 and runs runActions; advance then returns to
 * state 0. flags2 packs the subtype in its low four bits and an inactive bit 0x80, while bits 8-15
 * of flags hold a countdown slot.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

class ScriptedActor extends ToggleControl
{
    /**
     * writeState writes this first, and readState compares it against the first int it reads.
     */
    int typeId;
    int flags2;
    /**
     * When this is 1, stepTurn plays the alternate toggle effect instead of the usual one.
     */
    int mode;
    float speedX;
    float speedY;
    float accelX;
    float accelY;
    int frameTime2;
    /**
     * Each entry's columnIndex selects its handler, and rowIndex is the id looked up in the level;
     * entries of some types must be the matching subclass because they are cast, and a mismatch
     * throws ClassCastException.
     */
    PackedPair[] actions;

    int getSubtype()
    {
        // Takes the low four bits of flags2, so the result is always 0 to 15; e.g. flags2 0x93
        // gives 3.
        return this.flags2 & 0xf;
    }

    int getSlot()
    {
        // Takes bits 8-15 of flags; e.g. flags 0x0305 gives 3.
        return (this.flags & 0xff00) >> 8;
    }

    boolean isActive()
    {
        // A set 0x80 bit in flags2 means inactive; setActive(false) sets it.
        return (this.flags2 & 0x80) == 0;
    }

    void runActions()
    {
        // onWalkEnd calls this, and runIfIdle calls it in state 0; it handles types 2, 3, 4, 5 and
        // 7 and skips all other types.
        int i = 0;
        while (true)
        {
            if (i >= this.actions.length)
                break;
            PackedPair j = this.actions[i];
            int type = j.columnIndex;
            if (type == 2)
            {
                Door door;
                // A missing door skips the whole entry.
                door = Game.instance.level.findLayer(j.rowIndex);
                if (door != null)
                {
                    int high;
                    // highByte() is compared against 512 and 256 directly, and the counter change
                    // brackets the door call: 512 decrements before it and 256 increments after
                    // it.
                    high = this.actions[i].highByte();
                    if (high == 512)
                        door.decrementCounter();
                    int low = this.actions[i].lowByte();
                    // Low byte 1 calls update2 and 2 calls interact; 0 ticks for subtype 3 and
                    // interacts otherwise; any other value makes no door call.
                    if (low == 1)
                        door.update2();
                    else if (low == 2)
                        door.interact();
                    else if (low == 0)
                        if (getSubtype() == 3)
                            door.tick();
                        else
                            door.interact();
                    if (high == 256)
                        door.incrementCounter();
                }
            }
            else if (type == 3)
            {
                ScriptedTrigger trigger = Game.instance.level.findTile(j.rowIndex);
                if (trigger != null)
                {
                    // Only packed values 0 and 512 act here; any other value leaves the trigger
                    // alone.
                    int packed = this.actions[i].packedValue;
                    if (packed == 0)
                        trigger.tryEnd();
                    else if (packed == 512)
                        trigger.clearPaused();
                }
            }
            else if (type == 4)
            {
                AreaCheck zone = null;
                Door door = Game.instance.level.findLayer(j.rowIndex);
                if (door != null)
                    zone = door.tile.findZoneById(((TimedEffect2)this.actions[i]).duration);
                if (zone == null)
                    zone = Game.instance.level.findZone(((TimedEffect2)this.actions[i]).duration);
                // The door interacts only when packedValue is 0, whether or not a zone was found.
                if (door != null)
                    if (this.actions[i].packedValue == 0)
                        door.interact();
                if (zone != null)
                {
                    // In this path the zone and every card inside it are always marked with 1.
                    zone.cellY = 1;
                    // flag every card that lies inside the zone's box
                    for (DungeonCard w : (List<DungeonCard>) zone.level.shots) {
                        float cardX = w.positionX;
                        Box box = zone.area;
                        // x and y must lie strictly inside the box; the radius may sit up to 0.001
                        // below minZ but must be strictly below maxZ.
                        if (cardX > box.minX && cardX < box.maxX && w.positionY > box.minY && w.positionY < box.maxY && w.radius > box.minZ - 1.0E-3 && w.radius < box.maxZ){
                            w.setFlagBit(1);
                        }
                    }
                }
            }
            else if (type == 5)
            {
                CombatStats stats = (CombatStats)j;
                Cell cell = Game.instance.level.findChunk(stats.rowIndex);
                // This path cancels the cell's job, whereas runActionsFull creates one.
                if (cell != null)
                    cell.cancelJob();
            }
            else if (type == 7)
            {
                PlainTile action = (PlainTile)j;
                Cell cell = Game.instance.level.findChunk(action.rowIndex);
                int value = action.packedValue;
                // Packed 2, 4 and 3 map to triggerJob(0), (3) and (4); any other value does
                // nothing.
                if (cell != null)
                {
                    if (value == 2)
                        cell.triggerJob(0);
                    else if (value == 4)
                        cell.triggerJob(3);
                    else if (value == 3)
                        cell.triggerJob(4);
                }
            }
            i++;
        }
    }

    void runActionsFull()
    {
        int i = 0;
        // onIdleEnd calls this, and runIfIdle calls it in state 2; it handles types 2 to 7 and 9
        // to 11 and skips the rest.
        while (i < this.actions.length)
        {
            PackedPair j = this.actions[i];
            int type = j.columnIndex;
            if (type == 2)
            {
                Door door;
                door = Game.instance.level.findLayer(j.rowIndex);
                if (door != null)
                {
                    // The counter roles are swapped relative to runActions: here 256 decrements
                    // before the door call and 512 increments after it.
                    int high = this.actions[i].highByte();

                    if (high == 256)
                        door.decrementCounter();
                    int low = this.actions[i].lowByte();
                    // Low byte 1 or 4 interacts and 2 or 5 calls update2; 0 ticks for subtypes 2
                    // and 3 and calls update2 for the rest.
                    if ((low == 1 || low == 4))
                        door.interact();
                    else if ((low == 2) || (low == 5))
                        door.update2();
                    else if (low == 0)
                        if (getSubtype() == 2 ||
                                getSubtype() == 3)
                            door.tick();
                        else
                            door.update2();
                    if (high == 512)
                        door.incrementCounter();
                }
            }
            else if (type == 3)
            {
                ScriptedTrigger trigger = Game.instance.level.findTile(j.rowIndex);
                if (trigger != null)
                {
                    int packed = this.actions[i].packedValue;
                    // Packed 1 ends the trigger and 512 pauses it; 2 or any other value starts it.
                    if (packed == 1)
                        trigger.tryEnd();
                    else if (packed == 2)
                        trigger.tryStart();
                    else if (packed == 512)
                        trigger.setPaused();
                    else
                        trigger.tryStart();
                }
            }
            else if (type == 4)
            {
                AreaCheck zone = null;
                Door door = Game.instance.level.findLayer(j.rowIndex);

                if (door != null)
                    zone = door.tile.findZoneById(((TimedEffect2)this.actions[i]).duration);
                if (zone == null)
                    zone = Game.instance.level.findZone(((TimedEffect2)this.actions[i]).duration);
                // Unlike runActions, this path marks the zone only when a door was found.
                if (door != null)
                {
                    // val records the outcome: it stays 1 when packedValue is 1 and the door
                    // interacts, and becomes 0 after update2; it is then written to the zone and
                    // to every card inside it.
                    int val = 1;
                    int packed = this.actions[i].packedValue;
                    if (packed == 1)
                        door.interact();
                    else
                    {
                        if (packed == 2)
                            door.update2();
                        else
                            door.update2();
                        val = 0;
                    }
                    if (zone != null)
                    {
                        zone.cellY = val;
                        // flag every card that lies inside the zone's box
                        for (DungeonCard w : (List<DungeonCard>) zone.level.shots)
                        {
                            float cardX = w.positionX;
                            Box box = zone.area;
                            if (cardX > box.minX && cardX < box.maxX && w.positionY > box.minY && w.positionY < box.maxY && w.radius > box.minZ - 1.0E-3 && w.radius < box.maxZ){
                                w.setFlagBit(val);
                            }
                        }
                    }
                }
            }
            else if (type == 5)
            {
                CombatStats stats = (CombatStats)j;
                Cell cell = Game.instance.level.findChunk(stats.rowIndex);
                if (cell != null)
                    if (cell.job == null)
                        cell.setJob(new Actor2(stats.defense, stats.health, stats.maxHealth, stats.attack));
            }
            else if (type == 6)
            {
                IdleState state = (IdleState)j;
                // Packed 1 computes a sell value for rowIndex; any other value unlinks that
                // effect.
                if (state.packedValue == 1)
                    Game.instance.computeSellValue(state.rowIndex);
                else
                    Game.instance.unlinkEffect(state.rowIndex);
            }
            else if (type == 7)
            {
                PlainTile action = (PlainTile)j;
                Cell cell = Game.instance.level.findChunk(action.rowIndex);
                if (cell != null)
                    cell.triggerJob(action.packedValue);
            }
            else if (type == 9)
            {
                RangeSlot slot = (RangeSlot)j;
                Cell cell = Game.instance.level.findChunk(slot.rowIndex);
                // A unit is spawned only into an empty cell that is not the focus cell.
                if (cell != null)
                    if (cell.units.size() == 0)
                        if (cell != Game.instance.focusCell)
                        {
                            BattleUnit unit = Game.instance.createSprite(slot.minLevel, slot.maxLevel, slot.maxValue);
                            int facing = slot.minValue;
                            // minValue 0 keeps the unit's default facing; a positive value is
                            // stored one lower, e.g. 3 gives facing 2, and the
                            // rotation-translation matrix is then rebuilt from the new angle.
                            if (facing > 0)
                            {
                                unit.setFacingDir(facing - 1);
                                MathUtil.setRotationTranslation(unit.offsetX, unit.offsetY, unit.cosAngle, unit.sinAngle, unit.positionX, unit.positionY, unit.radius, unit.matrix);
                            }
                            // onActivate runs only after the unit has been placed in the cell.
                            cell.addOrRoute(unit);
                            unit.onActivate();
                        }
            }
            else if (type == 10)
            {
                CountedEntry entry = (CountedEntry)j;
                int value = entry.packedValue;
                // 0 changes the item at rowIndex using count, 1 removes it, and any other value
                // does nothing.
                if (value == 0)
                    Game.instance.level.changeItemType(entry.rowIndex, entry.count);
                else
                {
                    if (value == 1)
                        Game.instance.level.removeItem(entry.rowIndex);
                }
            }
            else if (type == 11)
            {
                ScriptedActor actor = Game.instance.level.findMarker(j.rowIndex);
                if (actor != null)
                {
                    int packed = this.actions[i].packedValue;
                    // Only packed 6 acts, chaining into the other actor's runIfIdle, which can in
                    // turn run that actor's action list.
                    if (packed == 6)
                        actor.runIfIdle();
                }
            }
            i++;
        }
    }

    void runIfIdle()
    {
        // Only subtype 0 reacts: state 0 runs runActions, state 2 runs runActionsFull, and states
        // 1 and 3 do nothing.
        int state = getState();
        if (getSubtype() == 0)
        {
            if (state == 0)
                this.runActions();
            else if (state == 2)
                this.runActionsFull();
        }
    }

    void setActive(boolean active)
    {
        // -129 is ~0x80, so activating clears only the inactive bit, while deactivating sets it.
        if (active)
            this.flags2 &= -129;
        else
            this.flags2 |= 128;
    }

    // the slot counter is kept in bits 8-15 of flags
    void setSlot(int slot)
    {
        // -65281 is ~0xFF00, so all other bits survive; the slot is masked to 8 bits, e.g. 300 is
        // stored as 44.
        this.flags = (slot & 0xff) << 8 | this.flags & -65281;
    }

    void stepTurn()
    {
        int h = this.getState();
        int subtype = this.getSubtype();

        // Subtypes 1 and 2 only start a cycle from state 0; other subtypes also finish it from
        // state 2.
        if((subtype == 1) || (subtype == 2))
        {
            if(h == 0)
                this.onIdleEnd();
        }
        else if(h == 0)
            this.onIdleEnd();
        else if(h == 2)
            this.onWalkEnd();

        int slot;
        slot = this.getSlot();
        // A positive slot counts down once per turn and deactivates the actor when it reaches 0,
        // e.g. slot 1 becomes 0 and sets the inactive bit; a slot of 0 is left alone.
        if(slot > 0)
        {
            slot--;
            this.setSlot(slot);
            if(slot == 0)
                this.setActive(false);
        }

        // The effect plays on every call, even when the state matched neither branch.
        if(this.mode == 1)
           Game.instance.playEffect(Game.instance.altToggleEffect);
        else
            Game.instance.playEffect(Game.instance.toggleEffect);
    }

    void onWalkEnd()
    {
        // State 3 is set before the animation is chosen so that advance can finish the clip into
        // state 0; if option 1 gives a negative index there is no clip, so the clip is reset and
        // state 0 is set at once.
        this.setStateBits(3);
        if(this.selectOption(1) < 0)
        {
            this.clipIndex = 0;
            this.frameTime = 0.0F;

            this.setStateBits(0);
        }
        // The actions run after the state change, whether or not a clip was found.
        this.runActions();
    }

    void onIdleEnd()
    {
        this.setStateBits(1);
        // With no clip, subtypes 1 and 2 fall straight back to state 0, and the rest go to state 2
        // without animating.
        if(this.selectOption(0) < 0)
        {
            this.clipIndex = 0;
            this.frameTime = 0.0F;
            int subtype = this.getSubtype();

            if((subtype == 1) || (subtype == 2))
                this.setStateBits(0);
            else
                this.setStateBits(2);
        }

        this.runActionsFull();
    }

    @Override
    int advance(long dt)
    {
        int h;
        float n;

        h = this.getState();
        // Only states 1 and 3 are animated; other states return 0 untouched.
        if (h == 1 || h == 3)
        {
            // A negative clipIndex means there is no clip, so the state moves on at once, just as
            // when a clip ends.
            if (this.clipIndex >= 0)
            {
                if ((this.transform instanceof SkeletonAnimator))
                {
                    SkeletonAnimator animator = (SkeletonAnimator)this.transform;
                    SpriteDefinition track = animator.tracks[this.clipIndex];
                    // speedY is the track length in seconds, since frameTime grows by dt/1000; a
                    // length of zero or less resets frameTime to 0.
                    n = track.speedY;
                    if (n > 0.0F)
                    {
                        float time = this.frameTime;
                        // Once a one-shot track is clamped to its length, frameTime equals n and
                        // this branch stops advancing it.
                        if (time < n)
                        {
                            this.frameTime = n = time + (float)dt / 1000.0F;
                            if (track.id != 1)
                            {
                                // Example: with length 0.5, frameTime 0.45 and dt 100, the time
                                // reaches 0.55, so frameTime clamps to 0.5, state 1 becomes 2 (or
                                // 0 for subtypes 1 and 2), and 1 is returned to signal the
                                // transition.
                                if (n >= track.speedY)
                                {
                                    this.frameTime = track.speedY;

                                    int subtype = this.getSubtype();

                                    if((subtype == 1) || (subtype == 2))
                                        this.setStateBits(0);
                                    else
                                    {
                                        if (h == 1)
                                            this.setStateBits(2);
                                        else
                                            this.setStateBits(0);
                                    }

                                    n = 1.0F;
                                    return (int)n;
                                }
                            }
                            else
                            {
                                // looping track: wrap the time back into range
                                float n2 = animator.tracks[this.clipIndex].speedY;
                                // Subtracting the length repeatedly handles a dt that spans
                                // several loops, e.g. 1.3 with length 0.5 wraps to 0.3.
                                while (this.frameTime >= n2)
                                {
                                    this.frameTime = this.frameTime - n2;
                                    n2 = animator.tracks[this.clipIndex].speedY;
                                }
                            }
                        }
                    }
                    else
                        this.frameTime = 0.0F;
                }
            }
            else
            {
                int subtype = this.getSubtype();
                if ((subtype == 1) || (subtype == 2))
                    this.setStateBits(0);
                else
                {
                    if (h == 1)
                        this.setStateBits(2);
                    else
                        this.setStateBits(0);
                }
            }
        }
        // Returns 0 whenever no transition happened in this call.
        return 0;
    }

    protected void update()
    {
        // Calling this always throws AbstractMethodError.
        throw new AbstractMethodError();
    }

    @Override
    void readState(DataInputStream is)
        throws IOException
    {
        // On a type id mismatch, flags2 and the parent state are read into a spare actor.
        int val = is.readInt();
		// On a match, flags2 and then the parent state are read, mirroring writeState's order.
		if (this.typeId == val)
        {
            this.flags2 = is.readInt();
            super.readState(is);
        }
        else
        {
            // The spare actor is dropped after reading, so this actor's own fields stay unchanged.
            ScriptedActor spare = new ScriptedActor();
            spare.typeId = val;
            spare.readState(is);
        }
    }

    @Override
    void writeState(DataOutputStream os)
        throws IOException
    {
        // The type id goes first so that readState can check it before reading anything else.
        os.writeInt(this.typeId);
        os.writeInt(this.flags2);
        super.writeState(os);
    }
}
