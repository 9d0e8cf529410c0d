/*
 * Models one square cell of a dungeon map, with local coordinates from 0 to 2 on x and y, that
 * owns the objects inside it, sorted by type into separate lists, and links to up to four
 * neighboring cells by side. A single int, state, packs per-side wall bits, two-bit entry and spot
 * counters and several mode flags, and the side masks read either one side's own fields or those
 * of the opposite side to decide whether something may cross between two cells. update,
 * updateHidden and updateDecor advance the contents by a time delta at full, background or
 * decor-only detail, draw queues every part for rendering, and traceSegment and sweepLength find
 * the first hit along a path. Arrivals go through forwardShot, forwardUnit and forwardItem, which
 * relay them through a linked job to a cell looked up by layer and group id before they are kept
 * here. writeState and readState save and restore the changing contents behind a flag word whose
 * bits say which sections follow.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Sides are numbered 0 for the y = 2 edge, 1 for the y = 0 edge, 2 for the x = 2 edge and 3 for
 * the x = 0 edge, so sides 0 and 1 are opposites, as are 2 and 3; neighbors, every per-side table,
 * the clamps and the wall traces all use this order.
 */
class Cell
{
    /**
     * One bit per side, used for the map tile data in addToMap and to test a spot's kills mask in
     * nearestPending.
     */
    static final int[] slotBits = new int[] { 1, 2, 4, 8 };
    /**
     * Masks of the two-bit entry counter of each side, held in state bits 4 to 11.
     */
    static final int[] inMaskA = new int[] { 0x0030, 0x00C0, 0x0300, 0x0C00 };
    /**
     * Shift that brings each side's entry counter down to bit 0, so (state & inMaskA[s]) >>
     * inShiftA[s] is a value from 0 to 3.
     */
    static final int[] inShiftA = new int[] { 4, 6, 8, 10 };
    /**
     * Masks of the two-bit spot counter of each side, held in state bits 12 to 19.
     */
    static final int[] outMaskA = new int[] { 0x3000, 0xC000, 0x30000, 0xC0000 };
    /**
     * Shift that brings each side's spot counter down to bit 0.
     */
    static final int[] outShiftA = new int[] { 12, 14, 16, 18 };
    /**
     * A side's own wall bit, entry counter and spot counter; any of them set closes that side.
     * Side 0 gives 0x3000 | 0x30 | 0x1 = 0x3031.
     */
    static final int[] blockMask = new int[] { 0x3031, 0xC0C2, 0x30304, 0xC0C08 };
    /**
     * The blockMask entry of the opposite side, so a cell entered through side 0 checks its own
     * side 1 fields.
     */
    static final int[] passMask = new int[] { 0xC0C2, 0x3031, 0xC0C08, 0x30304 };
    /**
     * Wall bit and entry counter of a side, without the spot counter; isSideOpen tests these.
     */
    static final int[] inMaskB = new int[] { 0x0031, 0x00C2, 0x0304, 0x0C08 };
    /**
     * Wall bit and entry counter of the opposite side; acceptsFrom tests these together with the
     * trigger-shapes bit.
     */
    static final int[] inBitsB = new int[] { 0x00C2, 0x0031, 0x0C08, 0x0304 };
    /**
     * Wall bits in state bits 0 to 3, one per side; setLevel sets them and the wall part of the
     * traces reads them.
     */
    static final int[] dirBits = new int[] { 1, 2, 4, 8 };
    static final int[] swappedBits = new int[] { 2, 1, 8, 4 };
    static final int[] flagBitsA = new int[] { 0x3001, 0xC002, 0x30004, 0xC0008 };
    static final int[] flagBitsB = new int[] { 0xC002, 0x3001, 0xC0008, 0x30004 };
    static final int[] sideMaskC = new int[] { 0x0030, 0x00C0, 0x0300, 0x0C00 };
    static final int[] sideBitsC = new int[] { 0x00C0, 0x0030, 0x0C00, 0x0300 };
    static final int[] outMaskB = new int[] { 0x3000, 0xC000, 0x30000, 0xC0000 };
    static final int[] outBitsB = new int[] { 0xC000, 0x3000, 0xC0000, 0x30000 };
    /**
     * All 24 orderings of the four sides; pushUnitsOut tries neighbors in the order of one row
     * chosen by randomRotation.
     */
    static int[][] rotations = new int[][]
    {
        new int[] { 0, 1, 2, 3 },
        new int[] { 1, 2, 3, 0 },
        new int[] { 2, 3, 0, 1 },
        new int[] { 3, 0, 1, 2 },
        new int[] { 0, 1, 3, 2 },
        new int[] { 1, 2, 0, 3 },
        new int[] { 2, 3, 1, 0 },
        new int[] { 3, 0, 2, 1 },
        new int[] { 0, 2, 3, 1 },
        new int[] { 1, 3, 2, 0 },
        new int[] { 2, 0, 3, 1 },
        new int[] { 3, 1, 0, 2 },
        new int[] { 0, 2, 1, 3 },
        new int[] { 1, 3, 0, 2 },
        new int[] { 2, 0, 1, 3 },
        new int[] { 3, 1, 2, 0 },
        new int[] { 0, 3, 1, 2 },
        new int[] { 1, 0, 2, 3 },
        new int[] { 2, 1, 0, 3 },
        new int[] { 3, 2, 0, 1 },
        new int[] { 0, 3, 2, 1 },
        new int[] { 1, 0, 3, 2 },
        new int[] { 2, 1, 3, 0 },
        new int[] { 3, 2, 1, 0 }
    };
    /**
     * World position of the cell's local origin; camera directions in draw and the offset to a
     * neighbor in clampShotFrom are computed from it.
     */
    float originX;
    float originY;
    /**
     * Sent as the source value when this cell relays through its job; a receiving cell keeps the
     * arrival instead of relaying again when its job.groupId equals it. In addToMap, kind 1 with
     * level 2 adds map variant 8.
     */
    int level;
    /**
     * Index into Game.instance.layerList.actions of the layer used by the spawner in
     * updateEmitter; values below 2 make spawnVariant return 1.
     */
    int kind;
    short rate;
    /**
     * Bit 0x01 is set by mark and bit 0x10 by markSpecial; any nonzero value makes the first
     * reveal set bit 0x40000000 of state.
     */
    byte flags;
    /**
     * Value 1 is room mode and 2 is core mode; isExitSide only tests the bit of value 2.
     */
    byte mode;
    /**
     * Neighboring cells indexed by side, null where the map has no cell.
     */
    Cell[] neighbors;
    /**
     * lacksId scans the first eight entries, so the array must hold at least eight.
     */
    int[] ids;
    /**
     * Bits 0-3 walls, 4-11 entry counters, 12-19 spot counters, 0x00100000 gate shapes, 0x00200000
     * active, 0x00400000 units active, 0x00800000 trigger shapes, 0x01000000 pinned, 0x02000000
     * route stored, 0x08000000 blocker, 0x10000000 overlay shapes, 0x20000000 hidden on the map,
     * 0x40000000 flagged cell counted, 0x80000000 revealed. writeState stores only the top two
     * bits and readState replaces only those.
     */
    int state = 0;
    /**
     * Per-cell behaviour whose runtime type picks the path: a Command holds a route, a
     * PlayerTarget spawns units, an IndexedNode runs a script entry, an ItemUseTask with a
     * CircleShape target sets the ground height, and an Actor2 with a positive timer expires in
     * update.
     */
    OnFrameBase task = null;
    /**
     * When true, canAcceptAt and canAcceptNow on a neighboring cell refuse this cell as a target.
     */
    boolean locked = false;
    boolean dirty = false;
    boolean ticking = false;
    /**
     * Contents lists, one per object type; add and addDecor sort objects into them, and the loops
     * here cast each element to its list's type, so a wrongly placed object fails with a
     * ClassCastException.
     */
    List overlays = new ArrayList();
    List turrets = new ArrayList();
    List camps = new ArrayList();
    List gates = new ArrayList();
    List triggers = new ArrayList();
    List ground = new ArrayList();
    List shots = new ArrayList();
    List units = new ArrayList();
    /**
     * The single ScriptedActor2 of the cell; its blocker and contact counts follow shots and units
     * as they arrive and leave, and decide when it switches between idle and walking.
     */
    ScriptedActor2 holder = null;
    List items = new ArrayList();
    List sensors = new ArrayList();
    List modifiers = new ArrayList();
    List markers = new ArrayList();
    List waves = new ArrayList();
    List pending = new ArrayList();
    /**
     * -2 while no core slot is attached; 0 or more once attached, which makes update tick the
     * renderer slot and draw add its renderable. readState sets it back to -2 when it clears old
     * shots.
     */
    int coreSlot = -2;
    List zones = new ArrayList();
    /**
     * Link to another cell: while job.isIdle() is true, the forward methods send arrivals to the
     * chunk job.groupId of layer job.value; while job.isBusy() is true, update counts it down.
     */
    Actor2 job = null;
    /**
     * Set by add when an object of exact class Summoner arrives; updated and drawn apart from the
     * units list.
     */
    Summoner hub = null;
    Portal portal = null;

    private boolean isDirFree(int side)
    {
        // Tests only the wall bit of the side, while isSideFree also tests that side's two
        // counters.
        return (state & dirBits[side]) == 0;
    }

    /**
     * Spawner driven by a PlayerTarget task; the first call after lastSpawn is 0 only records the
     * time. Later calls do nothing until more than interval has passed, then try to place count
     * new units, each into the chunk picked from chunkIds.
     */
    private void updateEmitter()
    {
        PlayerTarget target = (PlayerTarget)task;

        if (target.lastSpawn == 0)
            target.lastSpawn = Game.instance.elapsedTotal;
        else
        {
            // The gap must exceed interval; with interval 5000 and lastSpawn 10000, a call at
            // 15000 returns and one at 15001 spawns.
            if (Game.instance.elapsedTotal - target.lastSpawn <= target.interval) return;

            int count = target.spawnCount();
            int[] choices = target.pickSlots();
            Cell cell;
            // The layer is chosen by this cell's kind, so chunk ids are looked up in the same
            // layer as this cell.
            SectorManager layer = (SectorManager)Game.instance.layerList.actions.get(kind);

            for (int n = 0; n < count; n++)
            {
                cell = layer.findChunk(target.chunkIds[choices[n]]);

                // A chunk that is missing, has units or has a hub is skipped for this round and
                // not retried; addOrRoute may still relay the new unit through that chunk's job.
                if (cell != null && cell.units.size() == 0 && cell.hub == null)
                    cell.addOrRoute(Game.instance.createSprite(target.unitTypes[0], cell.spawnVariant(), -1));
            }

            // The time is reset even if every chunk was skipped, so the next try waits a full
            // interval again.
            target.lastSpawn = Game.instance.elapsedTotal;
        }
    }

    private void removeShot(int index, DungeonCard shot)
    {
        // Removal by index: redistribute calls this with the index it is scanning and does not
        // advance it afterwards.
        shots.remove(index);
        shot.resetSlot();

        // A movable holder drops the shot as a blocker; when that frees its last blocker, this
        // cell is not the focus cell and nothing touches it, it goes back to walking.
        if (holder != null && holder.canMove())
        {
            if (holder.releaseBlock(shot) && holder.blockerCount == 0 && Game.instance.focusCell != this)
                if (holder.contactCount == 0) holder.updateWalking();
        }
    }

    static int[] randomRotation()
    {
        // Gives one of the 24 side orderings, chosen at random.
        return rotations[MathUtil.randomIntInRange(0, 23)];
    }

    private void removePending(int index)
    {
        ((SaveableState)pending.get(index)).reset();
        // The entry is reset before it leaves the list, so nothing keeps a live timer that is no
        // longer ticked.
        pending.remove(index);
    }

    private boolean canAcceptAt(int side, int mask)
    {
        // Target test that also requires the neighbor to be in room mode and not locked, on top of
        // the side checks of getAcceptor.
        Cell neighbor = neighbors[side];
        return neighbor != null && neighbor.isRoomMode() && isSideFree(side)
                && neighbors[side].isPassable(side, mask) && !neighbors[side].locked;
    }

    private Cell getAcceptor(int side, int mask)
    {
        // Returns the neighbor when this side is closed by none of its wall bit or counters and
        // the neighbor has none of its opposite-side fields set nor any bit in mask. neighborAt
        // passes 0 for mask, the other wrappers pass flag bits such as 0x00800000.
        if (neighbors[side] != null && isSideFree(side) && neighbors[side].isPassable(side, mask))
            return neighbors[side];
        return null;
    }

    private boolean canAcceptNow(int side, int mask)
    {
        // Same test as canAcceptAt without the room-mode requirement.
        return neighbors[side] != null && isSideFree(side)
                && neighbors[side].isPassable(side, mask) && !neighbors[side].locked;
    }

    boolean isIdle()
    {
        // True while none of the bits from 0x00100000 to 0x01000000 are set: gate shapes, active,
        // units active, trigger shapes and pinned.
        return (state & 0x01F00000) == 0;
    }

    // True when the neighbor on this side and the one beyond it are both passable
    boolean canReachAt(int side, int mask)
    {
        // The first step uses this cell's side fields and the neighbor's opposite fields; the
        // second repeats the same test from the neighbor to its neighbor on the same side, so it
        // checks a straight run of two cells.
        if (neighbors[side] != null && isSideFree(side) && neighbors[side].isPassable(side, mask))
        {
            Cell neighbor = neighbors[side];
            if (neighbor.neighbors[side] != null && neighbor.isSideFree(side)
                    && neighbors[side].neighbors[side].isPassable(side, mask))
                return true;
        }

        return false;
    }

    void update(long delta, boolean active)
    {
        // Stored so that the emitters ticked later in this frame, and the renderer slot, know
        // whether the cell is active.
        ticking = active;
        int count = markers.size();

        int n;

        for (n = 0; n < count; n++)
            ((TimedState)markers.get(n)).advance(delta);

        count = sensors.size();

        for (n = 0; n < count; n++)
            ((LeverMachine)sensors.get(n)).advance(delta);

        count = turrets.size();

        for (n = 0; n < count; n++)
            ((Door)turrets.get(n)).advance(delta);

        count = camps.size();

        for (n = 0; n < count; n++)
            ((ScriptedActor)camps.get(n)).advance(delta);

        count = gates.size();

        for (n = 0; n < count; n++)
            ((ScriptedTrigger)gates.get(n)).advance(delta);

        if (holder != null) holder.advance(delta);
        count = units.size();

        // Units may remove themselves while advancing, so count is fixed at the start and n only
        // moves when advance returns more than 0. With three units where the second returns 0, n
        // goes 0, 1, 1, and the third unit, now at index 1, is still updated once.
        for (n = 0; count > 0; count--)
        {
            if (((BattleUnit)units.get(n)).advance(delta) > 0) n++;
        }

        if (hub != null) hub.advance(delta);
        count = items.size();

        // Same removal-safe loop as the units: update returning 0 or less means the item left the
        // list, so n stays.
        for (n = 0; count > 0; count--)
            if (((MapObject2)items.get(n)).update(delta) > 0) n++;

        count = pending.size();

        // Bonus timers lose delta from their value; one below 0 is reset and removed with n left
        // in place, any other bonus ticks its emitter. Entries that are not BonusTimer are
        // skipped.
        for (n = 0; count > 0; count--)
        {
            BonusTimer bonus;
            SaveableState later = (SaveableState)pending.get(n);

            if (later instanceof BonusTimer)
            {
                bonus = (BonusTimer)later;

                if ((bonus.value -= delta) < 0)
                    removePending(n);
                else
                {
                    bonus.emitter.tick(delta, ticking);
                    n++;
                }
            }
            else
                n++;
        }

        // A busy job ticks its sprites, then counts down in the way its type sets out.
        if (job != null && job.isBusy())
        {
            job.sprites.tick(delta, ticking);

            // A ByteImage job walks the map by a byte script: each step reads the next byte in
            // pixels, and 0 to 3 hand the job to the neighbor on that side when it exists and has
            // no job; other values make it stay.
            if (job instanceof ByteImage)
            {
                ((Actor2)job).timer -= delta;

                // Adding width (the step period) keeps the overshoot. For example, timer 10, delta 30
                // and width 25 give -20, then 5. Only one step is taken per update, however large
                // delta is.
                if (((Actor2)job).timer <= 0)
                {
                    ((Actor2)job).timer += ((ByteImage)job).width;
                    // offset moves on before the value is acted on and wraps to 0 at the end, so
                    // the script loops; with three bytes the offsets read are 0, 1, 2, 0, 1.
                    byte value = ((ByteImage)job).pixels[((ByteImage)job).offset];
                    ((ByteImage)job).offset++;

                    if (((ByteImage)job).offset == ((ByteImage)job).pixels.length)
                        ((ByteImage)job).offset = 0;

                    // When the target neighbor is missing or busy the job stays here, and the next
                    // step reads the next byte instead of retrying this one.
                    if (value == 0)
                    {
                        if (neighbors[0] != null && neighbors[0].job == null)
                        {
                            // setJob on the neighbor flushes this cell's job there at once, so the
                            // job is dropped here only after it has moved.
                            neighbors[0].setJob((Actor2)job);
                            job = null;
                        }
                    }
                    else if (value == 1)
                    {
                        if (neighbors[1] != null && neighbors[1].job == null)
                        {
                            neighbors[1].setJob((Actor2)job);
                            job = null;
                        }
                    }
                    else if (value == 2)
                    {
                        if (neighbors[2] != null && neighbors[2].job == null)
                        {
                            neighbors[2].setJob((Actor2)job);
                            job = null;
                        }
                    }
                    else if (value == 3)
                    {
                        if (neighbors[3] != null && neighbors[3].job == null)
                        {
                            neighbors[3].setJob((Actor2)job);
                            job = null;
                        }
                    }
                }
            }
            else if (job instanceof PulseTimer)
            {
                // A PulseTimer decides for itself when it fires; on true its contents are moved on
                // through flushJob, and the job stays linked.
                if (((PulseTimer)job).tick(delta)) flushJob();
            }
            else
            {
                // Any other job counts down once: only a positive timer counts, and reaching 0 or
                // less releases it. A job whose timer starts at 0 or below stays until something
                // else removes it.
                if (((Actor2)job).timer > 0)
                {
                    ((Actor2)job).timer -= delta;
                    if (((Actor2)job).timer <= 0)
                    {
                        ((Actor2)job).release();
                        job = null;
                    }
                }
            }
        }

        count = waves.size();

        for (n = 0; n < count; n++)
        {
            ((Emitter)(waves.get(n))).tick(delta, ticking);
        }

        if (coreSlot >= 0)
        {
            // The renderer slot is ticked only while the cell is active; background updates skip
            // it.
            if (ticking) Game.instance.prefs.renderer.tickSlot(this, delta);
        }

        count = triggers.size();

        for (n = 0; n < count; n++)
        {
            ((MovingEntity)(triggers.get(n))).tick(delta);
        }

        if (task != null)
        {
            // A timed Actor2 task removes its sprites from waves before they are disposed, so the
            // wave loop never ticks a disposed emitter, and then the task is dropped.
            if (task instanceof Actor2 && ((Actor2)task).timer > 0)
            {
                ((Actor2)task).timer -= delta;
                if (((Actor2)task).timer <= 0)
                {
                    waves.remove(((Actor2)task).sprites);
                    ((Actor2)task).sprites.dispose();
                    task = null;
                }
            }
        }
    }

    // Hands shots and units that do not fit the given side back to the world, then takes the queued ones
    void redistribute(int side)
    {
        int n = 0;
        DungeonCard shot;

        // In-place scan: n advances only when the shot stays, because removeShot shrinks the list
        // at n.
        while (n < shots.size())
        {
            shot = (DungeonCard)shots.get(n);

            if (shot.isEnabled(side)) n++;
            else
            {
                // The shot is handed to the layer list before it is removed here, so the holder
                // update in removeShot sees a shot that is already queued.
                Game.instance.layerList.addAction(this, shot);
                removeShot(n, shot);
            }
        }

        BattleUnit mob;
        n = 0;

        while (n < units.size())
        {
            mob = (BattleUnit)units.get(n);

            if (mob.isEnabled(side)) n++;
            else
            {
                Game.instance.layerList.addAction(this, mob);
                removeUnit(n, mob);
            }
        }

        // beginAttack returning true opens a batch that nextAttack drains until it returns null;
        // finishAttack closes it and runs only for an opened batch.
        if (Game.instance.layerList.beginAttack(this))
        {
            while (true)
            {
                shot = Game.instance.layerList.nextAttack();
                if (shot == null) break;
                // handleShot may relay the shot through this cell's job instead of keeping it.
                handleShot(shot);
            }

            Game.instance.layerList.finishAttack();
        }

        // Units follow the same begin, drain and finish order as shots, through beginSkill,
        // nextSkill and finishSkill.
        if (!Game.instance.layerList.beginSkill(this)) return;

        while (true)
        {
            mob = Game.instance.layerList.nextSkill();
            if (mob == null) break;
            // placeUnit pushes units already here out before adding the new one, unless it is
            // relayed.
            placeUnit(mob);
        }

        Game.instance.layerList.finishSkill();
    }

    boolean canReachNoTriggers(int side)
    {
        // The extra mask is the trigger-shapes bit 0x00800000, so a cell that uses trigger shapes
        // also blocks the run.
        return canReachAt(side, 8388608);
    }

    void updateDecor(long delta, boolean active)
    {
        // Decor-only update: markers and wave emitters are advanced, nothing else in the cell.
        ticking = active;
        int count = markers.size();

        for (int n = 0; n < count; n++)
            ((TimedState)markers.get(n)).advance(delta);

        count = waves.size();

        for (int n = 0; n < count; n++)
            ((Emitter)(waves.get(n))).tick(delta, ticking);
    }

    boolean hitsWithin(float startX, float startY, float startZ, float dx, float dy, float dz)
    {
        // The result is a fraction of the path from start to start plus delta, or -1 when nothing
        // is hit.
        float t = traceSegment(startX, startY, startZ, dx, dy, dz);
        // A hit exactly at the start or at the end of the segment counts.
        return t >= 0F && t <= 1F;
    }

    boolean isSideOpen(int side)
    {
        // Checks the wall bit and entry counter of the side; unlike isSideFree it ignores the spot
        // counter.
        return (state & inMaskB[side]) == 0;
    }

    /**
     * Adds this cell's tile and markers to the lighting map, only for revealed cells not hidden on
     * the map.
     */
    void addToMap()
    {
        if ((state & 0x80000000) == 0) return;
        if ((state & 0x20000000) != 0) return;
        int data = 0;

        // Sets one bit per side that cannot be crossed: no neighbor, this side blocked, or the
        // neighbor's opposite side blocked. With side 3 missing and side 0 blocked, data is 8 | 1
        // = 9.
        for (int n = 0; n < 4; n++)
        {
            if (neighbors[n] == null || isBlocked(n) || neighbors[n].isPassBlocked(n))
                data |= Cell.slotBits[n];
        }

        Game.instance.lighting.addTile(originX, originY, data);

        // The class must be exactly Command, not a subclass; route types 1 and 2 are passed as map
        // variants of the same number.
        if (task != null && task.getClass() == Command.class)
        {
            short id = ((Command)task).x;
            if (id > 0 && id < 3)
                Game.instance.lighting.addVariant(originX, originY, id);
        }

        MovingEntity entity;
        int phase;

        if (triggers.size() > 0)
        {
            for (Iterator it = triggers.iterator(); it.hasNext();)
            {
                entity = (MovingEntity)it.next();
                phase = entity.getPhase();

                // Phase 1 entities close to the middle of an edge mark that edge: x near 0 gives
                // 6, x near 2 gives 7, y near 0 gives 4 and y near 2 gives 5, each with a 0.1
                // tolerance.
                if (phase == 1)
                {
                    if (entity.posY > 0.9F && entity.posY < 1.1F)
                    {
                        if (entity.posX < 0.1F)
                            Game.instance.lighting.addVariant(originX, originY, 6);
                        else if (entity.posX > 1.9F)
                            Game.instance.lighting.addVariant(originX, originY, 7);
                    }
                    else if (entity.posX > 0.9F && entity.posX < 1.1F)
                    {
                        if (entity.posY < 0.1F)
                            Game.instance.lighting.addVariant(originX, originY, 4);
                        else if (entity.posY > 1.9F)
                            Game.instance.lighting.addVariant(originX, originY, 5);
                    }
                }
                else if (phase == 2)
                {
                    // Phase 2 entities whose velY is between 0.6 and 0.8 in size, either sign,
                    // give variant 10; any other gives 3.
                    if ((entity.velY > -0.8F && entity.velY < -0.6F)
                            || (entity.velY > 0.6F && entity.velY < 0.8F))
                        Game.instance.lighting.addVariant(originX, originY, 10);
                    else
                        Game.instance.lighting.addVariant(originX, originY, 3);
                }
            }
        }

        // The level and skeleton variants apply only to cells of kind 1.
        if (kind != 1) return;

        if (level == 2)
            Game.instance.lighting.addVariant(originX, originY, 8);
        else if (modifiers.size() > 0)
        {
            // Only the first skeleton in modifiers is checked.
            if (((BaseSkeleton)modifiers.get(0)).hitCount == 1)
                Game.instance.lighting.addVariant(originX, originY, 9);
        }
    }

    boolean isInsideZone(DungeonCard shot)
    {
        int count = zones.size();

        // No zones means the shot is outside all of them.
        if (count <= 0) return false;

        AreaCheck zone;

        for (int n = 0; n < count; n++)
        {
            zone = (AreaCheck)zones.get(n);
            // Only zones with cellY equal to 0 take part.
            if (zone.cellY != 0) continue;

            // x and y must lie strictly inside the area; radius, used as the height, must lie
            // within minZ less 0.001 and below maxZ, so a shot resting exactly on the floor of the
            // area counts.
            if ((shot.positionX > zone.area.minX) && (shot.positionX < zone.area.maxX))
                if ((shot.positionY > zone.area.minY) && (shot.positionY < zone.area.maxY))
                    if ((shot.radius > zone.area.minZ - 0.001F)
                            && (shot.radius < zone.area.maxZ))
                        return true;
        }

        return false;
    }

    boolean acceptsFrom(int side)
    {
        // True when the opposite side has no wall bit and no entry counter and the cell does not
        // use trigger shapes.
        return (state & (0x00800000 | inBitsB[side])) == 0;
    }

    void draw()
    {
        // Every list is queued for rendering part by part in a fixed order, through the draw
        // helpers that pick a queue by part row and column.
        int count = overlays.size();

        int n;

        for (n = 0; n < count; n++)
            drawOverlay((Collider)overlays.get(n));

        count = modifiers.size();

        for (n = 0; n < count; n++)
            drawSkeleton((Collider)modifiers.get(n));

        count = markers.size();

        for (n = 0; n < count; n++)
            drawMarker((Collider)markers.get(n));

        count = sensors.size();

        for (n = 0; n < count; n++)
            drawModel((Collider)sensors.get(n));

        count = turrets.size();

        for (n = 0; n < count; n++)
            drawObject((Collider)turrets.get(n));

        if (Game.instance.focusCell == this)
        {
            count = camps.size();
            ScriptedActor mob;
            float dirX;
            float dirY;
            float len;

            // Only actors in front of the camera are drawn in the current cell
            for (n = 0; n < count; n++)
            {
                mob = (ScriptedActor)camps.get(n);
                dirX = mob.positionX + originX - Game.instance.cameraX;
                dirY = mob.positionY + originY - Game.instance.cameraY;
                len = (float)(1.0 / Math.sqrt((dirX * dirX) + (dirY * dirY)));
                // The sign of the dot product between the direction to the actor and the view
                // vector decides; 0 counts as in front.
                if ((dirX * len * Game.instance.viewWidth) + (dirY * len * Game.instance.viewHeight) >= 0) drawModel(mob);
            }
        }
        else
        {
            count = camps.size();

            for (n = 0; n < count; n++)
                drawModel((Collider)camps.get(n));
        }

        count = gates.size();

        for (n = 0; n < count; n++)
            drawModel((Collider)gates.get(n));

        if (holder != null) drawHolder(holder);
        count = triggers.size();

        for (n = 0; n < count; n++)
        {
            MovingEntity entity = (MovingEntity)triggers.get(n);
            drawObject(entity);
            // Phase 2 triggers are also passed to the game as Charger, and phase 3 ones draw their
            // effect card when it exists.
            int phase = entity.getPhase();

            if (phase == 2)
                Game.instance.forwardEvent(this, (Charger)entity);
            else if (phase == 3)
            {
                DungeonCard card = ((ShieldEffect)entity).effect;
                if (card != null) drawLit(card);
            }
        }

        count = ground.size();

        for (n = 0; n < count; n++)
            drawSpot((Collider)ground.get(n));

        count = units.size();

        for (n = 0; n < count; n++)
            drawModel((Collider)units.get(n));

        if (hub != null) drawModel(hub);
        count = shots.size();

        for (n = 0; n < count; n++)
        {
            DungeonCard shot = (DungeonCard)shots.get(n);
            drawLit(shot);
            // Shots whose first cellIndex entry is above -2 are also passed to the game after
            // being drawn.
            if (shot.cellIndex[0] > -2) Game.instance.forwardItem(this, shot);
        }

        count = items.size();

        for (n = 0; n < count; n++)
        {
            MapObject2 item = (MapObject2)items.get(n);

            // SlidingActor items draw their position lit; any other item must be a MovingEntity2,
            // whose position goes to the sprite pool.
            if (item instanceof SlidingActor)
                drawLit(((SlidingActor)item).position);
            else
                Game.instance.spritePool.add(this, ((MovingEntity2)item).position);
        }

        if (waves.size() > 0 || job != null || pending.size() > 0)
        {
            // A job is drawn only while idle, that is while it is a link rather than a running
            // countdown.
            if (job != null && job.isIdle())
                Game.instance.spritePool.add(this, job.sprites);

            count = pending.size();

            for (n = 0; n < count; n++)
            {
                SaveableState later = (SaveableState)pending.get(n);
                if (later instanceof BonusTimer) Game.instance.spritePool.add(this, ((BonusTimer)later).emitter);
            }

            count = waves.size();

            for (n = 0; n < count; n++)
            {
                Game.instance.spritePool.add(this, (Animatable)waves.get(n));
            }
        }

        // A linked core slot adds the renderer's renderable for this cell last.
        if (coreSlot >= 0) Game.instance.spritePool.add(this, Game.instance.prefs.renderer.getRenderable(this));
    }

    /**
     * Passes the shot on through a linked job, sending this cell's level as source. The receiver
     * keeps the shot instead of forwarding again when its own job.groupId equals that value.
     * Returns false, with nothing done, when there is no linked job or the target chunk is
     * missing.
     */
    boolean forwardShot(DungeonCard shot)
    {
        if (job != null && job.isIdle())
        {
            // job.value picks the layer and job.groupId the chunk in it.
            SectorManager layer = (SectorManager)Game.instance.layerList.actions.get(job.value);
            Cell cell = layer.findChunk(job.groupId);

            if (cell != null)
            {
                // Passing level lets the receiver stop the relay when its own job leads back here.
                cell.routeTo(shot, level);
                return true;
            }
        }

        return false;
    }

    boolean isPassable(int side, int extra)
    {
        // Tests the opposite side's wall bit and counters, plus any bits in extra, against this
        // cell's state.
        return (state & (Cell.passMask[side] | extra)) == 0;
    }

    void updateHidden(long delta)
    {
        // Background update: like update but with ticking forced off, markers, hub, waves and the
        // core slot skipped, and units advanced through updateMove.
        ticking = false;
        int count = sensors.size();
        int n;

        for (n = 0; n < count; n++)
            ((LeverMachine)sensors.get(n)).advance(delta);

        count = turrets.size();

        for (n = 0; n < count; n++)
            ((Door)turrets.get(n)).advance(delta);

        count = camps.size();

        for (n = 0; n < count; n++)
            ((ScriptedActor)camps.get(n)).advance(delta);

        count = gates.size();

        for (n = 0; n < count; n++)
            ((ScriptedTrigger)gates.get(n)).advance(delta);

        if (holder != null) holder.advance(delta);
        count = units.size();

        for (n = 0; count > 0; count--)
        {
            // Same removal-safe loop as in update: n stays when updateMove returns 0 or less.
            if (((BattleUnit)units.get(n)).updateMove(delta) > 0) n++;
        }

        count = items.size();

        for (n = 0; count > 0; count--)
            if (((MapObject2)items.get(n)).update(delta) > 0) n++;

        count = pending.size();

        for (n = 0; count > 0; count--)
        {
            BonusTimer bonus;
            SaveableState later = (SaveableState)pending.get(n);

            if (later instanceof BonusTimer)
            {
                bonus = (BonusTimer)later;

                // Bonus timers still drain in the background, so they can expire while the cell is
                // not active.
                if ((bonus.value -= delta) < 0)
                    removePending(n);
                else
                {
                    bonus.emitter.tick(delta, false);
                    n++;
                }
            }
            else
                n++;
        }

        if (job != null && job.isBusy())
        {
            job.sprites.tick(delta, false);

            // The ByteImage job steps in the same way as in update, so it keeps moving between
            // cells in the background.
            if (job instanceof ByteImage)
            {
                ((Actor2)job).timer -= delta;

                if (((Actor2)job).timer <= 0)
                {
                    ((Actor2)job).timer += ((ByteImage)job).width;
                    byte value = ((ByteImage)job).pixels[((ByteImage)job).offset];
                    ((ByteImage)job).offset++;

                    if (((ByteImage)job).offset == ((ByteImage)job).pixels.length)
                        ((ByteImage)job).offset = 0;

                    if (value == 0)
                    {
                        if (neighbors[0] != null && neighbors[0].job == null)
                        {
                            neighbors[0].setJob((Actor2)job);
                            job = null;
                        }
                    }
                    else if (value == 1)
                    {
                        if (neighbors[1] != null && neighbors[1].job == null)
                        {
                            neighbors[1].setJob((Actor2)job);
                            job = null;
                        }
                    }
                    else if (value == 2)
                    {
                        if (neighbors[2] != null && neighbors[2].job == null)
                        {
                            neighbors[2].setJob((Actor2)job);
                            job = null;
                        }
                    }
                    else if (value == 3)
                    {
                        if (neighbors[3] != null && neighbors[3].job == null)
                        {
                            neighbors[3].setJob((Actor2)job);
                            job = null;
                        }
                    }
                }
            }
            else if (job instanceof PulseTimer)
            {
                if (((PulseTimer)job).tick(delta)) flushJob();
            }
            else
            {
                if (((Actor2)job).timer > 0)
                {
                    ((Actor2)job).timer -= delta;
                    if (((Actor2)job).timer <= 0)
                    {
                        ((Actor2)job).release();
                        job = null;
                    }
                }
            }
        }

        count = triggers.size();

        for (n = 0; n < count; n++)
        {
            ((MovingEntity)triggers.get(n)).tick(delta);
        }

        if (task != null)
        {
            if (task instanceof Actor2 && ((Actor2)task).timer > 0)
            {
                ((Actor2)task).timer -= delta;
                if (((Actor2)task).timer <= 0)
                {
                    waves.remove(((Actor2)task).sprites);
                    ((Actor2)task).sprites.dispose();
                    task = null;
                }
            }
        }
    }

    boolean forwardUnit(BattleUnit mob)
    {
        SectorManager layer;
        Cell cell;

        // An idle job is tried first and carries any unit; only without it does the exit route
        // come in, and then only for units that are not blocked.
        if (job != null && job.isIdle())
        {
            layer = (SectorManager)Game.instance.layerList.actions.get(job.value);
            cell = layer.findChunk(job.groupId);

            if (cell != null)
            {
                cell.offerUnitToSide(mob, level);
                return true;
            }
        }

        if (!mob.isBlocked())
        {
            // The exit route comes from a trigger's route or from a type 3 Command task.
            Command route = findExitRoute();

            if (route != null)
            {
                layer = (SectorManager)Game.instance.layerList.actions.get(route.value);
                cell = layer.findChunk(route.groupId);

                if (cell != null)
                {
                    cell.offerUnitToSide(mob, level);
                    return true;
                }
            }
        }

        // False means no relay target was found and the caller keeps the unit.
        return false;
    }

    void acceptShot(DungeonCard shot)
    {
        int side;

        // Only shots resting on the floor, radius within 0.001 of 0, are routed; raised shots skip
        // straight to being kept here.
        if (shot.radius >= -0.001 && shot.radius <= 0.001)
        {
            SectorManager layer;
            Cell opposite;

            // An exit route sends the shot to the centre (1, 1) of the target chunk.
            Command route = findExitRoute();

            if (route != null)
            {
                layer = (SectorManager)Game.instance.layerList.actions.get(route.value);
                opposite = layer.findChunk(route.groupId);

                if (opposite != null)
                {
                    opposite.launchAt(shot, 1F, 1F, 0);
                    return;
                }
            }

            route = findLocalRoute();

            if (route != null)
            {
                // A type 1 local route throws the shot to the first existing neighbor, checked in
                // side order 0 to 3, at the middle of the edge it shares with this cell; side 0
                // lands at (1, 0) in the neighbor, which is its side 1 edge.
                if (route.x == 1)
                {
                    for (side = 0; side < 4; side++)
                    {
                        opposite = neighbors[side];

                        if (opposite != null)
                        {
                            if (side == 0)
                                opposite.launchAt(shot, 1F, 0, 0);
                            else if (side == 1)
                                opposite.launchAt(shot, 1F, 2F, 0);
                            else if (side == 2)
                                opposite.launchAt(shot, 0, 1F, 0);
                            else if (side == 3)
                                opposite.launchAt(shot, 2F, 1F, 0);
                            return;
                        }
                    }
                }
                else if (route.x == 2)
                {
                    // A type 2 local route sends the shot to the centre of a chunk looked up like
                    // a job link.
                    layer = (SectorManager)Game.instance.layerList.actions.get(route.value);
                    opposite = layer.findChunk(route.groupId);

                    if (opposite != null)
                    {
                        opposite.launchAt(shot, 1F, 1F, 0);
                        return;
                    }
                }
            }

            // normalizeCard does not stop the shot; it is still added below.
            if (gates.size() > 0)
            {
                for (Iterator it = gates.iterator(); it.hasNext();)
                {
                    ScriptedTrigger item = (ScriptedTrigger)it.next();
                    if (item instanceof Scanner2) ((Scanner2)item).normalizeCard(shot);
                }
            }

            // The floor shot is lifted by the ground height at its position; with a CircleShape
            // giving 0.3 there, radius goes from 0 to 0.3.
            shot.radius += groundHeight(shot.positionX, shot.positionY);

            // The first floor shot in a core-mode cell attaches the core overlay; later shots find
            // coreSlot at 0 or more and skip it.
            if (isCoreMode() && coreSlot < 0)
                Game.instance.prefs.attachOverlay(this);
        }

        shots.add(shot);

        if (holder != null)
        {
            // A movable holder counts the shot as a blocker and goes idle when it becomes the
            // first one, off-focus and untouched; a fixed holder that the shot is free of lifts it
            // by the holder's radius.
            if (holder.canMove())
            {
                if (holder.tryBlock(shot))
                    if (holder.blockerCount == 1 && Game.instance.focusCell != this)
                        if (holder.contactCount == 0) holder.updateIdle();
            }
            else
            {
                if (holder.isFree(shot))
                    shot.radius += holder.getRadius();
            }
        }

        // The render matrix is rebuilt from the final position and height, after every adjustment
        // above.
        MathUtil.setRotationTranslation(shot.offsetX, shot.offsetY, shot.cosAngle, shot.sinAngle, shot.positionX, shot.positionY, shot.radius, shot.matrix);
    }

    boolean forwardItem(MapObject2 item)
    {
        if (job != null && job.isIdle())
        {
            SectorManager layer = (SectorManager)Game.instance.layerList.actions.get(job.value);
            Cell cell = layer.findChunk(job.groupId);

            if (cell != null)
            {
                // The item is turned by job.y before it is handed on.
                item.turn(job.y);
                cell.offerItemTo(item, level);
                return true;
            }
        }

        return false;
    }

    boolean isSpecial()
    {
        // Set by markSpecial; reveal counts such cells once in flaggedCellsSeen.
        return (flags & 0x10) != 0;
    }

    void addUnit(BattleUnit mob)
    {
        // The units-active bit is not set here; the callers set it with setUnitsActive when
        // needed.
        units.add(mob);
        mob.tile = this;
        // The holder goes idle on a new contact when it is flagged or has no blockers.
        if (holder != null && holder.tryContact(mob))
            if (holder.isFlagged() || holder.blockerCount == 0) holder.updateIdle();

        // Turret speeds depend on the units present, so each one is refreshed after a unit
        // arrives.
        for (Iterator it = turrets.iterator(); it.hasNext();)
        {
            ((Door)it.next()).refreshSpeeds();
        }
    }

    boolean isExitSide(int side)
    {
        // An exit side has no neighbor and the cell's mode has the bit of value 2.
        return (mode & 2) != 0 && neighbors[side] == null;
    }

    boolean isCoreMode()
    {
        return mode == 2;
    }

    // True while SlotPool.attach has given this cell a core slot
    boolean isLinked()
    {
        // coreSlot stays at -2 until then.
        return coreSlot >= 0;
    }

    // Monsters are none of the listed kinds, so add put them with the overlays
    void removeMonster(Monster monster)
    {
        // Removes by identity from overlays only.
        overlays.remove(monster);
    }

    void handleShot(DungeonCard shot)
    {
        // The shot is kept here only when no idle job relays it.
        if (!forwardShot(shot)) acceptShot(shot);
    }

    void pauseJob()
    {
        // Does nothing when there is no job.
        if (job != null) job.setPending();
    }

    /**
     * Clears the changing contents, disposing or resetting each object, then loads them in the
     * section order writeState uses. The stream must hold data written by writeState for a cell
     * with the same turrets, camps, gates, holder, sensors and triggers, because those read their
     * state without a count.
     */
    void readState(DataInputStream stream) throws IOException
    {
        int saved;
        int n;

        if (shots.size() > 0)
        {
            for (Iterator it = shots.iterator(); it.hasNext();)
            {
                ((DungeonCard)it.next()).dispose();
            }

            shots.clear();
            // coreSlot goes back to -2 only when old shots existed; a core slot with no shots
            // stays attached.
            coreSlot = -2;
        }

        if (ground.size() > 0)
        {
            for (Iterator it = ground.iterator(); it.hasNext();)
            {
                ((Spot)it.next()).dispose();
            }

            ground.clear();
            // The spot counters are derived from the spots, so they are cleared with them and
            // rebuilt as add loads new spots.
            clearSpotCounts();
        }

        if (items.size() > 0)
        {
            for (Iterator it = items.iterator(); it.hasNext();)
            {
                ((MapObject2)it.next()).stopMoving();
            }

            items.clear();
        }

        if (units.size() > 0)
        {
            for (Iterator it = units.iterator(); it.hasNext();)
            {
                ((BattleUnit)it.next()).dispose();
            }

            units.clear();
        }

        if (hub != null)
        {
            hub.dispose();
            hub = null;
        }

        if (job != null)
        {
            job.release();
            job = null;
        }

        if (triggers.size() > 0)
        {
            for (Iterator it = triggers.iterator(); it.hasNext();)
            {
                MovingEntity item = (MovingEntity)it.next();
                int phase = item.getPhase();

                if (phase == 3)
                {
                    ShieldEffect guard = (ShieldEffect)item;

                    if (guard.effect != null)
                    {
                        guard.effect.dispose();
                        guard.effect = null;
                    }
                }
                else if (phase == 2)
                {
                    Charger taser = (Charger)item;
                    // Charger timers are zeroed here and restored only if the saved word has bit
                    // 0x200.
                    taser.timer = 0;

                    if (taser.level != 0)
                    {
                        Game.instance.deleteBuffer(taser.level);
                        taser.level = 0;
                    }
                }
            }
        }

        if (gates.size() > 0)
        {
            for (Iterator it = gates.iterator(); it.hasNext();)
            {
                ScriptedTrigger item = (ScriptedTrigger)it.next();
                if (item instanceof TimedSlotAction) ((TimedSlotAction)item).releaseSlot();
            }
        }

        clearUnitsActive();

        // Waves with id above 0 are saved and reloaded, so they are removed; waves with id 0 or
        // below are not in the save and stay.
        if (waves.size() > 0)
            for (n = 0; n < waves.size();)
            {
                Emitter wave = (Emitter)waves.get(n);

                if (wave.id > 0)
                {
                    wave.dispose();
                    waves.remove(n);
                }
                else
                    n++;
            }

        if (pending.size() > 0)
        {
            for (Iterator it = pending.iterator(); it.hasNext();)
            {
                ((SaveableState)it.next()).reset();
            }

            pending.clear();
        }

        saved = stream.readInt();
        // The low 30 bits of the current state are kept and the top two, revealed and
        // flagged-counted, come from the save. With state 0x00400031 and saved 0x80000009 the
        // result is 0x80400031.
        state = 0x3FFFFFFF & state | 0xC0000000 & saved;

        // These sections have no presence bit; each object reads its own part in list order.
        for (Iterator it = turrets.iterator(); it.hasNext();)
        {
            ((Door)it.next()).readState(stream);
        }

        for (Iterator it = camps.iterator(); it.hasNext();)
        {
            ((ScriptedActor)it.next()).readState(stream);
        }

        for (Iterator it = gates.iterator(); it.hasNext();)
        {
            ((ScriptedTrigger)it.next()).readState(stream);
        }

        if (holder != null) holder.readState(stream);

        if ((saved & 0x01) != 0)
        {
            n = stream.readInt();

            for (int m = 0; m < n; m++)
                shots.add(Game.instance.readNode(stream));

            // After a load the holder rebuilds its blocker count from all shots at once.
            if (holder != null) holder.blockAll(shots);
            // A core-mode cell with a floor shot needs its overlay attached again, since coreSlot
            // was reset.
            if (isCoreMode() && hasGroundShot()) Game.instance.prefs.attachOverlay(this);
        }

        if ((saved & 0x02) != 0)
            for (Iterator it = sensors.iterator(); it.hasNext();)
            {
                Game.instance.idleAction(stream, (LeverMachine)it.next());
            }

        if ((saved & 0x04) != 0)
        {
            // Spot and unit counts are stored in one signed byte each; add files each spot or unit
            // by type and updates the spot counters.
            n = stream.readByte();

            for (int m = 0; m < n; m++)
                add(Game.instance.readSpot(stream));
        }

        if ((saved & 0x08) != 0)
        {
            n = stream.readByte();

            for (int m = 0; m < n; m++)
                add(Game.instance.readEntity2(stream));

            if (holder != null) holder.contactAll(units);
        }

        if ((saved & 0x10) != 0) add(Game.instance.readHub(stream));

        if ((saved & 0x20) != 0) job = Game.instance.readActor(stream);

        // One mask bit per phase 3 trigger, in list order: the bit moves on for each phase 3
        // trigger, while a card is read only where the bit is set.
        if ((saved & 0x40) != 0)
        {
            n = stream.readByte();
            int bit = 1;

            for (Iterator it = triggers.iterator(); it.hasNext();)
            {
                MovingEntity item = (MovingEntity)it.next();

                if (item.getPhase() == 3)
                {
                    if ((n & bit) != 0)
                        ((ShieldEffect)item).effect = Game.instance.readNode(stream);

                    bit <<= 1;
                }
            }
        }

        if ((saved & 0x80) != 0)
        {
            // Item, wave and pending counts are read unsigned, from 0 to 255.
            n = stream.readUnsignedByte();

            for (int m = 0; m < n; m++)
            {
                MapObject2 item = Game.instance.readEntity5(stream);
                items.add(item);
                item.currentNode = this;
            }
        }

        if ((saved & 0x100) != 0)
        {
            n = stream.readUnsignedByte();

            for (int m = 0; m < n; m++)
            {
                Emitter wave = Game.instance.readEmitter(stream);
                waves.add(wave);
            }
        }

        // 0x200 carries one timer int per phase 2 trigger in list order; 0x400 sets previousState
        // to 1 on every phase 2 trigger.
        if ((saved & 0x600) != 0)
            for (Iterator it = triggers.iterator(); it.hasNext();)
            {
                MovingEntity item = (MovingEntity)it.next();

                if (item.getPhase() == 2)
                {
                    if ((saved & 0x200) != 0)
                        ((Charger)item).timer = stream.readInt();

                    if ((saved & 0x400) != 0)
                        ((Charger)item).previousState = 1;
                }
            }

        if ((saved & 0x800) != 0)
        {
            n = stream.readUnsignedByte();

            for (int m = 0; m < n; m++)
            {
                SaveableState later = Game.instance.readTrigger(stream);
                pending.add(later);
            }
        }

        // A cell that stores its route reads a tag byte: 0 clears the task, 1 reads a Command of
        // two shorts and two ints, and any other value leaves the task as it was.
        if (storesRoute())
        {
            n = stream.readUnsignedByte();

            if (n == 0)
                task = null;
            else if (n == 1)
            {
                Command route = new Command();
                route.x = stream.readShort();
                route.y = stream.readShort();
                route.value = stream.readInt();
                route.groupId = stream.readInt();
                task = route;
            }
        }
        else
        {
            // The saved value is in thousandths of lastSpawn's unit; 12 becomes 12000.
            if (task != null && task instanceof PlayerTarget)
            {
                ((PlayerTarget)task).lastSpawn = stream.readInt() * 1000L;
            }
        }
    }

    // Keeps a shot inside the open walls and pushes it off edge objects of the neighbor it came from
    void clampShotFrom(DungeonCard shot, int side)
    {
        // The wall clamp matches clampShot: each side with no neighbor pushes the shot's bounds
        // back inside the 0 to 2 range.
        boolean changed = false;
        Box area = shot.computeWorldBounds();

        if (neighbors[0] == null)
        {
            // With positionY 1.8 and maxY 0.4 the offset is 0.2 and positionY becomes 1.6, so the
            // top of the bounds sits on 2.
            float offset = shot.positionY + area.maxY - 2F;

            if (offset > 0F)
            {
                shot.positionY -= offset;
                changed = true;
            }
        }

        if (neighbors[1] == null)
        {
            float offset = shot.positionY + area.minY;

            if (offset < 0F)
            {
                shot.positionY -= offset;
                changed = true;
            }
        }

        if (neighbors[2] == null)
        {
            float offset = shot.positionX + area.maxX - 2F;

            if (offset > 0F)
            {
                shot.positionX -= offset;
                changed = true;
            }
        }

        if (neighbors[3] == null)
        {
            float offset = shot.positionX + area.minX;

            if (offset < 0F)
            {
                shot.positionX -= offset;
                changed = true;
            }
        }

        Cell source = neighbors[side];

        if (source != null)
        {
            int count = source.turrets.size();

            if (count > 0)
            {
                for (int n = 0; n < count; n++)
                {
                    Door item = (Door)source.turrets.get(n);

                    // Only shaped turrets of the source neighbor with flag 0x8000 and kind 2 push
                    // the shot.
                    if ((item.flags & 0x8000) != 0 && item.getKind() == 2)
                    {
                        if (item.shape != null)
                        {
                            // The shot's position is moved into the source cell's coordinates by
                            // the difference of the two origins before measuring.
                            float moveX = source.originX - originX;
                            float moveY = source.originY - originY;
                            float offset = item.edgeDistance(shot.positionX - moveX, shot.positionY - moveY, side);

                            if (offset > 0F)
                            {
                                // A positive edge distance moves the shot back along the axis of
                                // that side, past the distance and its own bounds extent on that
                                // side.
                                if (side == 0)
                                    shot.positionY -= offset + area.maxY;
                                else if (side == 1)
                                    shot.positionY += offset - area.minY;
                                else if (side == 2)
                                    shot.positionX -= offset + area.maxX;
                                else if (side == 3)
                                    shot.positionX += offset - area.minX;

                                changed = true;
                            }
                        }
                    }
                }
            }
        }

        // The matrix is rebuilt only when some clamp moved the shot.
        if (changed) MathUtil.setRotationTranslation(shot.offsetX, shot.offsetY, shot.cosAngle, shot.sinAngle, shot.positionX, shot.positionY, shot.radius, shot.matrix);
    }

    void resumeJob()
    {
        if (job != null)
        {
            // The pending mark is cleared first and then the contents are moved on; a null job
            // does nothing.
            job.clearPending();
            flushJob();
        }
    }

    void dropStrayShots()
    {
        // releaseShot removes the shot from this list, so n and count both step back to keep the
        // scan in place.
        for (int n = 0, count = shots.size(); n < count; n++)
        {
            DungeonCard shot = (DungeonCard)shots.get(n);

            // Only shots tied to a slot whose action cooldown is running are checked.
            if (shot.lastSlot >= 0)
            {
                GameState slotState = Game.instance.entityList.slots[shot.lastSlot];

                if (slotState.actionCooldown > 0)
                {
                    // Sweeps from the cell centre (1, 1, 1) to the shot, passing the path from the
                    // centre as the delta, with the shot's own position as the end point.
                    float toTime = sweepLength(1F, 1F, 1F, shot.positionX - 1F, shot.positionY
                            - 1F, shot.radius - 1F, shot.positionX, shot.positionY, shot.radius);

                    // A result below 0 means nothing was hit, and above 1 means the first hit lies
                    // past the shot; in both cases the path to the shot is clear.
                    if ((toTime < 0F) || (toTime > 1F))
                    {
                        // The shot is released when the slot holds nothing or holds the same data
                        // id.
                        if (slotState.slotHand == null || slotState.slotHand.data.id == shot.data.id)
                        {
                            slotState.release(shot);
                            releaseShot(shot);
                            count--;
                            n--;
                        }
                    }
                }
            }
        }
    }

    // Index of the bonus with the least time left once four are pending, else -1
    int oldestBonusIndex()
    {
        int count = pending.size();
        int latest = Integer.MAX_VALUE;
        int winner = -1;
        int result = 0;

        for (int n = 0; n < count; n++)
        {
            SaveableState later = (SaveableState)pending.get(n);

            if (later instanceof BonusTimer)
            {
                result++;

                // The smallest value wins and ties keep the earlier entry; entries that are not
                // BonusTimer are skipped and not counted.
                if (winner < 0)
                {
                    latest = ((BonusTimer)later).value;
                    winner = n;
                }
                else if (((BonusTimer)later).value < latest)
                {
                    latest = ((BonusTimer)later).value;
                    winner = n;
                }
            }
        }

        // With values 50, 20, 30 and 20, index 1 is returned; with only three bonuses the result
        // is -1 whatever their values.
        if (result >= 4) return winner;
        return -1;
    }

    int spawnVariant()
    {
        // Kinds 0 and 1, and any negative kind, give 1; all others give 0.
        if (kind < 2) return 1;
        return 0;
    }

    void enter()
    {
        // -1 is the side hint of a plain entry, which tickWithTarget swaps for level before
        // travelling on.
        tickWithTarget(-1);
    }

    void clampShot(DungeonCard shot)
    {
        // Keeps the shot's bounds within 0 to 2 on each side that has no neighbor; sides with a
        // neighbor are left open.
        boolean changed = false;
        Box area = shot.computeWorldBounds();

        if (neighbors[0] == null)
        {
            float offset = shot.positionY + area.maxY - 2F;

            if (offset > 0F)
            {
                shot.positionY -= offset;
                changed = true;
            }
        }

        if (neighbors[1] == null)
        {
            float offset = shot.positionY + area.minY;

            if (offset < 0F)
            {
                shot.positionY -= offset;
                changed = true;
            }
        }

        if (neighbors[2] == null)
        {
            float offset = shot.positionX + area.maxX - 2F;

            if (offset > 0F)
            {
                shot.positionX -= offset;
                changed = true;
            }
        }

        if (neighbors[3] == null)
        {
            float offset = shot.positionX + area.minX;

            if (offset < 0F)
            {
                shot.positionX -= offset;
                changed = true;
            }
        }

        if (changed) MathUtil.setRotationTranslation(shot.offsetX, shot.offsetY, shot.cosAngle, shot.sinAngle, shot.positionX, shot.positionY, shot.radius, shot.matrix);
    }

    Door findObject(int typeId)
    {
        for (Iterator it = turrets.iterator(); it.hasNext();)
        {
            Door item = (Door)it.next();
            // Returns the first turret with this typeId, or null.
            if (item.typeId == typeId) return item;
        }

        return null;
    }

    void revisit(float offsetX, float offsetY)
    {
        // The task runs as in tickWithTarget, but an idle job sends the player on with hint -1 in
        // every case, and units are not pushed out, the active flag is not set and items do not
        // settle.
        if (task != null)
        {
            if (task instanceof IndexedNode)
                Game.instance.runWithEntry(((IndexedNode)task).index, this);
            else if (task instanceof PlayerTarget) updateEmitter();
        }

        if (job != null && job.isIdle())
        {
            Game.instance.setMode2(Game.instance.mapMode);
            Game.instance.enterSector(job.value, job.groupId, job.y, -1);
        }
        else
        {
            activateHolder();
            refreshObjects();
            dropStrayShots();
            reveal();
        }
    }

    float groundHeight(float localX, float localY)
    {
        // 0 unless the task is an ItemUseTask whose target is a CircleShape.
        if (task == null) return 0F;
        if (!(task instanceof ItemUseTask)) return 0F;
        if (!(((ItemUseTask)task).target instanceof CircleShape)) return 0F;
        // Local coordinates are shifted by -1 so the shape is measured from the cell centre (1,
        // 1).
        return ((CircleShape)((ItemUseTask)task).target).valueAt(localX - 1F, localY - 1F);
    }

    /**
     * A linked job whose groupId differs from sideHint sends the player straight on, and nothing
     * else runs. Otherwise units are pushed out, the active bit is set, and items settle before
     * the holder, objects, stray shots and reveal.
     */
    void tickWithTarget(int sideHint)
    {
        if (task != null)
        {
            if (task instanceof IndexedNode)
                Game.instance.runWithEntry(((IndexedNode)task).index, this);
            else if (task instanceof PlayerTarget) updateEmitter();
        }

        // A job whose groupId equals the hint is treated as no link, so a player who arrived from
        // there is not sent straight back.
        if (job != null && job.groupId != sideHint && job.isIdle())
        {
            // -1 from enter never equals a groupId unless a job uses -1, and it is swapped for
            // level before travelling.
            if (sideHint == -1) sideHint = level;
            Game.instance.setMode2(Game.instance.mapMode);
            Game.instance.enterSector(job.value, job.groupId, job.y, sideHint);
        }
        else
        {
            pushUnitsOut();
            setActiveFlag();

            int count = items.size();

            if (count > 0)
            {
                // Items may leave the list inside hitTest, so n moves only when it returns more
                // than 0, as in the update loops.
                for (int n = 0; count > 0; count--)
                    if (((MapObject2)items.get(n)).hitTest(0.5F, 1.5F) > 0)
                        n++;
            }

            activateHolder();
            refreshObjects();
            dropStrayShots();
            reveal();
        }
    }

    void flushJob()
    {
        // Needs a job, because job.value and job.groupId are read; contents stay here when the
        // target chunk is not found.
        if (shots.size() > 0 || units.size() > 0 || items.size() > 0)
        {
            SectorManager layer = (SectorManager)Game.instance.layerList.actions.get(job.value);
            Cell cell = layer.findChunk(job.groupId);
            short relay = job.y;

            if (cell != null)
            {
                DungeonCard shot;

                for (Iterator it = shots.iterator(); it.hasNext();)
                {
                    shot = (DungeonCard)it.next();
                    shot.resetSlot();
                    // Shots keep their local position and height in the target cell and may be
                    // relayed again from there.
                    cell.launchAt(shot, shot.positionX, shot.positionY, shot.radius);
                }

                shots.clear();
                BattleUnit mob;

                for (Iterator it = units.iterator(); it.hasNext();)
                {
                    mob = (BattleUnit)it.next();
                    // Units travel through the game with job.y as the relay value, then the list
                    // and the units-active bit are cleared.
                    Game.instance.transferUnit(mob, cell, relay);
                }

                units.clear();
                clearUnitsActive();
                MapObject2 item;

                for (Iterator it = items.iterator(); it.hasNext();)
                {
                    item = (MapObject2)it.next();
                    cell.addItem(item);
                }

                items.clear();
            }
        }

        // When the player is in this cell the game moves the player to the linked chunk too.
        if (Game.instance.focusCell == this)
        {
            Game.instance.setMode2(Game.instance.mapMode);
            Game.instance.enterSector(job.value, job.groupId, job.y, -1);
        }

        if (holder != null)
        {
            // With blockers and contacts gone the holder's counters are reset and it returns to
            // walking.
            holder.resetCounters();
            holder.updateWalking();
        }
    }

    // Route offered by a trigger, else a type 3 route task
    Command findExitRoute()
    {
        for (Iterator it = gates.iterator(); it.hasNext();)
        {
            Command route = ((ScriptedTrigger)it.next()).route();
            // Triggers are asked first, in list order, and the first route offered wins.
            if (route != null) return route;
        }

        if (task != null && task instanceof Command)
        {
            // Only a Command of type 3 counts as an exit route.
            if (((Command)task).x == 3) return (Command)task;
        }

        return null;
    }

    void leave()
    {
        // Clears the active bit and lets a ready holder walk again.
        clearActiveFlag();
        deactivateHolder();
    }

    DungeonCard findShotById(int modeId)
    {
        for (Iterator it = shots.iterator(); it.hasNext();)
        {
            DungeonCard item = (DungeonCard)it.next();
            // Matches on the shot's mode, returning the first match or null.
            if (item.mode == modeId) return item;
        }

        return null;
    }

    void leaveAt(float localX, float localY)
    {
        // Does the same as leave; the coordinates do not change the result.
        clearActiveFlag();
        deactivateHolder();
    }

    void removeUnit(int index, BattleUnit mob)
    {
        // The holder contact and units-active bit are cleared only when the last unit leaves.
        units.remove(index);

        if (units.size() == 0)
        {
            clearUnitsActive();

            if (holder != null && holder.releaseContact(mob))
                if (holder.isFlagged() || holder.blockerCount == 0) holder.updateWalking();
        }
    }

    // Nearest spot open toward the given side
    Spot nearestPending(float ax, float ay, int side)
    {
        // Compares squared distances, starting from 1000000, so a spot 1000 or more units away is
        // never chosen; null when no spot's kills include this side.
        Spot result = null;
        float distance = 1000000F;
        float dx;
        float dy;
        float next;

        for (Iterator it = ground.iterator(); it.hasNext();)
        {
            Spot item = (Spot)it.next();

            if ((item.kills & slotBits[side]) != 0)
            {
                dx = item.positionX - ax;
                dy = item.positionY - ay;
                next = (dx * dx) + (dy * dy);

                if (next < distance)
                {
                    distance = next;
                    result = item;
                }
            }
        }

        return result;
    }

    void refreshObjects()
    {
        // Each turret recalculates its speeds from the cell's current contents.
        for (Iterator it = turrets.iterator(); it.hasNext();)
        {
            ((Door)it.next()).refreshSpeeds();
        }
    }

    /**
     * Only clears entries, so the caller starts with all true. A turret blocks while both counter
     * and step are 0.
     */
    void markBlockedSides(boolean[] allow)
    {
        Door item;
        Spot floor;

        for (Iterator it = turrets.iterator(); it.hasNext();)
        {
            item = (Door)it.next();

            // A turret's index is a side mask, so index 5 closes sides 0 and 2.
            if ((item.counter == 0) && (item.getState() == 0))
            {
                if ((item.index & 1) != 0) allow[0] = false;
                if ((item.index & 2) != 0) allow[1] = false;
                if ((item.index & 4) != 0) allow[2] = false;
                if ((item.index & 8) != 0) allow[3] = false;
            }
        }

        for (Iterator it = ground.iterator(); it.hasNext();)
        {
            floor = (Spot)it.next();

            // Only ranged spots close sides, using their kills mask.
            if (floor.isRanged())
            {
                if ((floor.kills & 1) != 0) allow[0] = false;
                if ((floor.kills & 2) != 0) allow[1] = false;
                if ((floor.kills & 4) != 0) allow[2] = false;
                if ((floor.kills & 8) != 0) allow[3] = false;
            }
        }
    }

    Cell getActiveSide(int side)
    {
        // Unlike neighborAt it checks only this side's wall bit, not its counters or the
        // neighbor's side.
        if (neighbors[side] == null) return null;
        if (!isDirFree(side)) return null;
        return neighbors[side];
    }

    void activateHolder()
    {
        // The holder goes idle only when ready and either flagged or without blockers.
        if (holder != null)
            if (holder.isReady() && (holder.isFlagged() || holder.blockerCount == 0)) holder.updateIdle();
    }

    void setLevel(int value)
    {
        // Only the low four bits are ORed in, so walls can be added but not removed; setLevel(5)
        // sets walls on sides 0 and 2.
        state |= 0xF & value;
    }

    Emitter findWaveById(int waveId)
    {
        for (Iterator it = waves.iterator(); it.hasNext();)
        {
            Emitter wave = (Emitter)it.next();
            // Returns the first wave with this id, or null.
            if (wave.id == waveId) return wave;
        }

        return null;
    }

    void deactivateHolder()
    {
        // Mirror of activateHolder, sending the holder back to walking under the same conditions.
        if (holder != null)
            if (holder.isReady() && (holder.isFlagged() || holder.blockerCount == 0)) holder.updateWalking();
    }

    AreaCheck findZoneById(int tag)
    {
        int count = zones.size();
        AreaCheck zone;

        for (int n = 0; n < count; n++)
        {
            zone = (AreaCheck)zones.get(n);
            // Matches a zone by cellX, while isInsideZone filters zones by cellY.
            if (zone.cellX == tag) return zone;
        }

        return null;
    }

    void dispatchRoute(Command route)
    {
        DungeonCard shot;

        // A null route does nothing.
        if (route == null) return;

        for (Iterator it = units.iterator(); it.hasNext();)
        {
            // Each unit is moved by the game to the route's layer and chunk.
            Game.instance.relocateUnit(((BattleUnit)it.next()), route.value, route.groupId);
        }

        int count = shots.size();

        if (count > 0)
        {
            SectorManager layer = (SectorManager)Game.instance.layerList.actions.get(route.value);
            Cell cell = layer.findChunk(route.groupId);

            if (cell != null)
            {
                // Floor shots go to the target chunk at their current position; n stays after a
                // removal because the list shrinks, and raised shots stay here.
                for (int n = 0; n < count;)
                {
                    shot = (DungeonCard)shots.get(n);

                    if (shot.radius >= -0.001 && shot.radius <= 0.001)
                    {
                        cell.launchAt(shot, shot.positionX, shot.positionY, shot.radius);
                        shots.remove(shot);
                        count--;
                    }
                    else
                        n++;
                }
            }
        }

        // The player's focus follows the route when it is in this cell.
        if (Game.instance.focusCell == this)
        {
            Game.instance.moveFocus(route.value, route.groupId);
        }
    }

    // First hit along the segment as a fraction of its length, or -1 when nothing is hit
    final float traceSegment(float startX, float startY, float startZ, float dx, float dy, float dz)
    {
        // Overlay shapes, when any exist, replace the four walls; otherwise each wall bit tests
        // one edge. A start already outside a walled side returns 0. With only the side 1 wall, a
        // start at (1, 1) and delta (0, -2), value1 is -1 / -2 = 0.5 and x there is 1, so the
        // result is 0.5.
        float result = -1F;

        if ((state & 0x10000000) != 0)
        {
            int count = overlays.size();

            for (int n = 0; n < count; n++)
            {
                Collider collider = (Collider)overlays.get(n);
                if (collider.shape == null) continue;
                float length = collider.distanceToSegment(
                        startX,
                        startY,
                        dx,
                        dy);
                // Keeps the smallest non-negative length; -1 means nothing has been hit yet.
                if (length >= 0F && (length < result || result < 0F))
                    result = length;
            }
        }
        else if ((state & 15) != 0)
        {
            float value1;
            float value2;

            if ((state & Cell.dirBits[1]) != 0)
            {
                if (startY < 0F) return 0F;

                if (dy < 0F)
                {
                    value1 = -startY / dy;
                    value2 = startX + (value1 * dx);

                    // The crossing must fall within the 0 to 2 span of that edge to count.
                    if (value2 >= 0F && value2 <= 2F) result = value1;
                }
            }

            if ((state & Cell.dirBits[0]) != 0)
            {
                if (startY > 2F) return 0F;

                if (dy > 0F)
                {
                    value1 = (2F - startY) / dy;

                    if (value1 < result || result < 0F)
                    {
                        value2 = startX + (value1 * dx);

                        if (value2 >= 0F && value2 <= 2F) result = value1;
                    }
                }
            }

            if ((state & Cell.dirBits[3]) != 0)
            {
                if (startX < 0F) return 0F;

                if (dx < 0F)
                {
                    value1 = -startX / dx;

                    if (value1 < result || result < 0F)
                    {
                        value2 = startY + (value1 * dy);

                        if (value2 >= 0F && value2 <= 2F) result = value1;
                    }
                }
            }

            if ((state & Cell.dirBits[2]) != 0)
            {
                if (startX > 2F) return 0F;

                if (dx > 0F)
                {
                    value1 = (2F - startX) / dx;

                    if (value1 < result || result < 0F)
                    {
                        value2 = startY + (value1 * dy);

                        if (value2 >= 0F && value2 <= 2F) result = value1;
                    }
                }
            }
        }

        int count;

        // At most one of triggers, gates and ground is tested, chosen by the state bits in that
        // order; turrets and sensors are tested in every case.
        if ((state & 0x00800000) != 0)
        {
            count = triggers.size();

            for (int n = 0; n < count; n++)
            {
                Collider collider = (Collider)triggers.get(n);
                if (collider.shape == null) continue;
                float length = collider.distanceToSegment(
                        startX,
                        startY,
                        dx,
                        dy);
                if (length >= 0F && (length < result || result < 0F))
                    result = length;
            }
        }
        else if ((state & 0x00100000) != 0)
        {
            count = gates.size();

            for (int n = 0; n < count; n++)
            {
                Collider collider = (Collider)gates.get(n);
                if (collider.shape == null) continue;
                float length = collider.distanceToSegment(
                        startX,
                        startY,
                        dx,
                        dy);
                if (length >= 0F && (length < result || result < 0F))
                    result = length;
            }
        }
        else if ((state & 0x000FF000) != 0)
        {
            // Ground shapes are tested only while some spot counter is above 0.
            count = ground.size();

            for (int n = 0; n < count; n++)
            {
                Collider collider = (Collider)ground.get(n);
                if (collider.shape == null) continue;
                float length = collider.distanceToSegment(
                        startX,
                        startY,
                        dx,
                        dy);
                if (length >= 0F && (length < result || result < 0F))
                    result = length;
            }
        }

        count = turrets.size();

        int n;

        if (count > 0)
        {
            for (n = 0; n < count; n++)
            {
                Door item = (Door)turrets.get(n);

                // Only turrets flagged 0x8000 collide. Unshaped ones, unless of kind 1,
                // use a thin trace of radius 0.05, the only check here that uses the z values.
                if ((item.flags & 0x8000) != 0)
                {
                    if (item.shape != null)
                    {
                        float length = item.distanceToSegment(
                                startX,
                                startY,
                                dx,
                                dy);
                        if (length >= 0F && (length < result || result < 0F))
                            result = length;
                    }
                    else if (item.getKind() != 1)
                    {
                        float length = item.distanceToLine(
                                startX,
                                startY,
                                startZ,
                                dx,
                                dy,
                                dz,
                                0.05F);
                        if (length >= 0F && (length < result || result < 0F))
                            result = length;
                    }
                }
            }
        }

        // Shaped sensors are tested last and can still lower the result.
        count = sensors.size();

        if (count > 0)
        {
            for (n = 0; n < count; n++)
            {
                Collider collider = (Collider)sensors.get(n);
                if (collider.shape == null) continue;
                float length = collider.distanceToSegment(
                        startX,
                        startY,
                        dx,
                        dy);
                if (length >= 0F && (length < result || result < 0F))
                    result = length;
            }
        }

        return result;
    }

    void pushUnitsOut()
    {
        BattleUnit mob;

        // Does nothing for an empty cell.
        if (units.size() <= 0) return;
        int sides[] = randomRotation();
        Cell neighbor;

        for (int n = 0; n < 4; n++)
        {
            // Neighbors are tried in a random order, and the first that passes the unit mask and
            // holds no units takes every unit here.
            neighbor = neighborAtForUnits(sides[n]);

            if (neighbor != null)
                if (neighbor.units.size() == 0)
                {
                    for (Iterator it = units.iterator(); it.hasNext();)
                    {
                        mob = (BattleUnit)it.next();
                        // addOrRoute may relay a unit on through the neighbor's job.
                        neighbor.addOrRoute(mob);
                    }

                    units.clear();
                    clearUnitsActive();
                    return;
                }
        }

        // With no free neighbor each unit is evicted through the game; this list is not cleared
        // here.
        for (Iterator it = units.iterator(); it.hasNext();)
        {
            mob = (BattleUnit)it.next();
            Game.instance.evictUnit(mob);
        }
    }

    final float sweepLength(float hx, float hy, float hz, float cx,
            float cy, float cz, float dx, float dy, float dz)
    {
        // Same structure as traceSegment: (hx, hy) is the start and (cx, cy) the delta for the
        // walls, gates, ground and shaped turrets, overlays sweep the full shape, and triggers and
        // sensors use raycastOutside with d.
        float result = -1F;
        float value1;
        float value2;

        if ((state & 0x10000000) != 0)
        {
            int count = overlays.size();

            for (int n = 0; n < count; n++)
            {
                Collider collider = (Collider)overlays.get(n);
                if (collider.shape == null) continue;
                float length = collider.castShape(hx, hy, hz, cx, cy,
                        cz, dx, dy, dz);
                if (length >= 0F && (length < result || result < 0F))
                    result = length;
            }
        }
        else if ((state & 15) != 0)
        {
            if ((state & Cell.dirBits[1]) != 0)
            {
                if (hy < 0F) return 0F;

                if (cy < 0F)
                {
                    value1 = -hy / cy;
                    value2 = hx + (value1 * cx);

                    if (value2 >= 0F && value2 <= 2F) result = value1;
                }
            }

            if ((state & Cell.dirBits[0]) != 0)
            {
                if (hy > 2F) return 0F;

                if (cy > 0F)
                {
                    value1 = (2F - hy) / cy;

                    if (value1 < result || result < 0F)
                    {
                        value2 = hx + (value1 * cx);

                        if (value2 >= 0F && value2 <= 2F) result = value1;
                    }
                }
            }

            if ((state & Cell.dirBits[3]) != 0)
            {
                if (hx < 0F) return 0F;

                if (cx < 0F)
                {
                    value1 = -hx / cx;

                    if (value1 < result || result < 0F)
                    {
                        value2 = hy + (value1 * cy);

                        if (value2 >= 0F && value2 <= 2F) result = value1;
                    }
                }
            }

            if ((state & Cell.dirBits[2]) != 0)
            {
                if (hx > 2F) return 0F;

                if (cx > 0F)
                {
                    value1 = (2F - hx) / cx;

                    if (value1 < result || result < 0F)
                    {
                        value2 = hy + (value1 * cy);

                        if (value2 >= 0F && value2 <= 2F) result = value1;
                    }
                }
            }
        }

        int count;

        if ((state & 0x00800000) != 0)
        {
            count = triggers.size();

            for (int n = 0; n < count; n++)
            {
                Collider collider = (Collider)triggers.get(n);
                if (collider.shape == null) continue;
                float length = collider.raycastOutside(hx, hy, cx, cy,
                        dx, dy, dz);
                if (length >= 0F && (length < result || result < 0F))
                    result = length;
            }
        }
        else if ((state & 0x00100000) != 0)
        {
            count = gates.size();

            for (int n = 0; n < count; n++)
            {
                Collider collider = (Collider)gates.get(n);
                if (collider.shape == null) continue;
                float length = collider.distanceToSegment(
                        hx,
                        hy,
                        cx,
                        cy);
                if (length >= 0F && (length < result || result < 0F))
                    result = length;
            }
        }
        else if ((state & 0x000FF000) != 0)
        {
            count = ground.size();

            for (int n = 0; n < count; n++)
            {
                Collider collider = (Collider)ground.get(n);
                if (collider.shape == null) continue;
                float length = collider.distanceToSegment(
                        hx,
                        hy,
                        cx,
                        cy);
                if (length >= 0F && (length < result || result < 0F))
                    result = length;
            }
        }

        count = turrets.size();

        int n;

        if (count > 0)
        {
            for (n = 0; n < count; n++)
            {
                Door item = (Door)turrets.get(n);

                if ((item.flags & 0x8000) != 0)
                {
                    if (item.shape != null)
                    {
                        float length = item.distanceToSegment(
                                hx,
                                hy,
                                cx,
                                cy);
                        if (length >= 0F && (length < result || result < 0F))
                            result = length;
                    }
                    else if (item.getKind() != 1)
                    {
                        // Unshaped turrets other than kind 1 use a thinner radius of 0.025 here,
                        // against 0.05 in traceSegment.
                        float length = item.segmentDistance(
                                hx,
                                hy,
                                hz,
                                cx,
                                cy,
                                cz,
                                dx,
                                dy,
                                0.025F);
                        if (length >= 0F && (length < result || result < 0F))
                            result = length;
                    }
                }
            }
        }

        count = sensors.size();

        if (count > 0)
        {
            for (n = 0; n < count; n++)
            {
                Collider collider = (Collider)sensors.get(n);
                if (collider.shape == null) continue;
                float length = collider.raycastOutside(
                        hx,
                        hy,
                        cx,
                        cy,
                        dx,
                        dy,
                        dz);
                if (length >= 0F && (length < result || result < 0F))
                    result = length;
            }
        }

        return result;
    }

    Command findLocalRoute()
    {
        // Only Command tasks of type 1 or 2 count as local routes.
        if (task != null && task instanceof Command)
            if (((Command)task).x == 1 || ((Command)task).x == 2) return (Command)task;
        return null;
    }

    void disposeAll()
    {
        // Disposes every owned object without clearing the lists, so the cell is not meant to be
        // used afterwards.
        for (Iterator it = overlays.iterator(); it.hasNext();)
        {
            ((Collider)it.next()).dispose();
        }

        for (Iterator it = turrets.iterator(); it.hasNext();)
        {
            ((Door)it.next()).dispose();
        }

        for (Iterator it = camps.iterator(); it.hasNext();)
        {
            ((ScriptedActor)it.next()).dispose();
        }

        for (Iterator it = gates.iterator(); it.hasNext();)
        {
            ((ScriptedTrigger)it.next()).dispose();
        }

        for (Iterator it = triggers.iterator(); it.hasNext();)
        {
            ((MovingEntity)it.next()).dispose();
        }

        for (Iterator it = ground.iterator(); it.hasNext();)
        {
            ((Spot)it.next()).dispose();
        }

        for (Iterator it = shots.iterator(); it.hasNext();)
        {
            ((DungeonCard)it.next()).dispose();
        }

        for (Iterator it = units.iterator(); it.hasNext();)
        {
            ((BattleUnit)it.next()).dispose();
        }

        if (holder != null) holder.dispose();

        for (Iterator it = items.iterator(); it.hasNext();)
        {
            ((MapObject2)it.next()).stopAnimation();
        }

        for (Iterator it = markers.iterator(); it.hasNext();)
        {
            ((TimedState)it.next()).dispose();
        }

        for (Iterator it = sensors.iterator(); it.hasNext();)
        {
            ((LeverMachine)it.next()).dispose();
        }

        for (Iterator it = modifiers.iterator(); it.hasNext();)
        {
            ((BaseSkeleton)it.next()).dispose();
        }

        for (Iterator it = waves.iterator(); it.hasNext();)
        {
            ((Emitter)it.next()).dispose();
        }

        for (Iterator it = pending.iterator(); it.hasNext();)
        {
            ((SaveableState)it.next()).reset();
        }

        if (job != null) job.release();
        if (hub != null) hub.dispose();
        if (task != null) task.release();
    }

    Command currentRoute()
    {
        // When a job exists it alone decides: an idle job is returned, a busy one gives null even
        // if the task is a Command.
        if (job != null)
        {
            if (job.isIdle()) return job;
        }
        else if (task != null && task instanceof Command)
            return (Command)task;

        return null;
    }

    void removeSpot(Spot floor)
    {
        // The spot's sides are taken off the spot counters, the reverse of add.
        ground.remove(floor);
        removeSpotSides(floor.kills);
    }

    ScriptedTrigger findTrigger(int triggerId)
    {
        for (Iterator it = gates.iterator(); it.hasNext();)
        {
            ScriptedTrigger item = (ScriptedTrigger)it.next();
            // Returns the first trigger with this scriptId, or null.
            if (item.scriptId == triggerId) return item;
        }

        return null;
    }

    void releaseShot(DungeonCard shot)
    {
        // Removal by identity, with the same holder update as removeShot.
        shots.remove(shot);
        shot.resetSlot();

        if (holder != null && holder.canMove())
        {
            if (holder.releaseBlock(shot) && holder.blockerCount == 0 && Game.instance.focusCell != this)
                if (holder.contactCount == 0) holder.updateWalking();
        }

        SmallByteMap tags = shot.linkedTarget;

        if (tags != null)
        {
            // A positive script tag under key 2 is run for this cell, and a result of 2 unlinks
            // the shot from its target.
            int tag = tags.getValueForKey((byte)2);
            if (tag > 0 && Game.instance.runWithEntry(tag, this) == 2)
                shot.linkedTarget = null;
        }

        // The core overlay is rendered once a linked core-mode cell has no floor shot left.
        if (isCoreMode() && coreSlot >= 0 && !hasGroundShot()) Game.instance.prefs.renderOverlay(this);
    }

    ScriptedActor findActor(int typeId)
    {
        for (Iterator it = camps.iterator(); it.hasNext();)
        {
            ScriptedActor item = (ScriptedActor)it.next();
            // Returns the first camp actor with this typeId, or null.
            if (item.typeId == typeId) return item;
        }

        return null;
    }

    void detachUnit(BattleUnit mob)
    {
        // Same as removeUnit, but by identity.
        units.remove(mob);

        if (units.size() == 0)
        {
            clearUnitsActive();

            if (holder != null && holder.releaseContact(mob))
                if (holder.isFlagged() || holder.blockerCount == 0) holder.updateWalking();
        }
    }

    // True when some shot rests on the floor
    boolean hasGroundShot()
    {
        DungeonCard shot;
        int count = shots.size();
        int n = 0;

        while (n < count)
        {
            shot = (DungeonCard)shots.get(n);
            // Stops at the first shot whose radius is within 0.001 of 0; reaching count means none
            // was found.
            if ((shot.radius >= -0.001) && (shot.radius <= 0.001)) break;
            n++;
        }

        return n != count;
    }

    void removeWave(Emitter wave)
    {
        // Removes by identity; the wave is not disposed.
        waves.remove(wave);
    }

    void launchCentered(DungeonCard shot)
    {
        // Places the shot at the centre (1, 1) on the floor.
        launchAt(shot, 1F, 1F, 0);
    }

    boolean isPinned()
    {
        return (state & 0x01000000) != 0;
    }

    void removeItem(MapObject2 item)
    {
        items.remove(item);
    }

    void launchAt(DungeonCard shot, float originX, float originY, float originZ)
    {
        // The parameters share names with the cell's origin fields but set only the shot's
        // position and height.
        shot.positionX = originX;
        shot.positionY = originY;
        shot.radius = originZ;

        if (!forwardShot(shot)) acceptShot(shot);
    }

    boolean hasFasterUnit(float time)
    {
        int count;
        BattleUnit mob;

        // Only checked while the units-active bit is set; returns true for the first unit whose
        // speed exceeds time.
        if ((state & 0x00400000) != 0)
            if (units.size() > 0)
            {
                count = units.size();

                for (int n = 0; n < count; n++)
                {
                    mob = (BattleUnit)units.get(n);
                    if (mob.speed > time) return true;
                }
            }

        return false;
    }

    void addOrRoute(BattleUnit mob)
    {
        // The unit is kept here, with the units-active bit set, only when no relay takes it.
        if (!forwardUnit(mob))
        {
            addUnit(mob);
            setUnitsActive();
        }
    }

    boolean isBlocked(int side)
    {
        // The opposite of isSideFree: any of the side's wall bit or counters.
        return (state & blockMask[side]) != 0;
    }

    void cancelJob()
    {
        // The job is released and dropped without moving its contents.
        if (job != null)
        {
            job.release();
            job = null;
        }
    }

    void addDecor(Collider overlay)
    {
        // Sensors, skeletons and markers go to their lists; anything else is an overlay.
        if (overlay instanceof LeverMachine)
            sensors.add((LeverMachine)overlay);
        else if (overlay instanceof BaseSkeleton)
            modifiers.add((BaseSkeleton)overlay);
        else if (overlay instanceof TimedState)
            markers.add((TimedState)overlay);
        else
        {
            overlays.add(overlay);
            // The first overlay with a shape switches both traces from the wall bits to overlay
            // shapes.
            if (overlay.shape != null) state |= 0x10000000;
        }
    }

    boolean unitsActive()
    {
        // Set when units are added and cleared when the cell is emptied.
        return (state & 0x00400000) != 0;
    }

    void writeState(DataOutputStream stream) throws IOException
    {
        // Only revealed and flagged-counted survive from state; bits 0x01 to 0x800 mark which
        // sections follow.
        int data = state & 0xC0000000;

        if (shots.size() > 0) data = data | 0x01;
        if (sensors.size() > 0) data = data | 0x02;
        if (ground.size() > 0) data = data | 0x04;
        if (units.size() > 0) data = data | 0x08;
        if (hub != null) data = data | 0x10;
        if (job != null) data = data | 0x20;

        // mask gets one bit per phase 3 trigger in list order, set when it holds an effect card;
        // it is written as one byte.
        int mask = 0;
        int flag = 1;

        if (triggers.size() > 0)
        {
            for (Iterator it = triggers.iterator(); it.hasNext();)
            {
                MovingEntity item = (MovingEntity)it.next();
                int threat = item.getPhase();

                if (threat == 3)
                {
                    data |= 0x40;
                    if (((ShieldEffect)item).effect != null) mask |= flag;
                    flag <<= 1;
                }
                else if (threat == 2)
                {
                    Charger taser = (Charger)item;
                    if (taser.timer > 0) data |= 0x0200;
                    // 0x0400 is one bit for the whole cell. On load every phase 2 trigger gets
                    // previousState = 1 if any of them had it.
                    if (taser.previousState == 1) data |= 0x0400;
                }
            }
        }

        if (items.size() > 0) data |= 0x80;
        int mask2 = 0;

        if (waves.size() > 0)
        {
            for (Iterator it = waves.iterator(); it.hasNext();)
            {
                Emitter wave = (Emitter)it.next();

                if (wave.id > 0)
                {
                    data |= 0x100;
                    // mask2 counts only waves with id above 0, which are the only waves written.
                    mask2++;
                }
            }
        }

        if (pending.size() > 0) data |= 0x800;
        // The section order below must match readState exactly, since readers take their sizes
        // from the flag word.
        stream.writeInt(data);

        // Turrets, camps, gates and the holder are always written, with no count.
        for (Iterator it = turrets.iterator(); it.hasNext();)
        {
            ((Door)it.next()).write(stream);
        }

        for (Iterator it = camps.iterator(); it.hasNext();)
        {
            ((ScriptedActor)it.next()).writeState(stream);
        }

        for (Iterator it = gates.iterator(); it.hasNext();)
        {
            ((ScriptedTrigger)it.next()).writeState(stream);
        }

        if (holder != null) holder.writeState(stream);

        if (shots.size() > 0)
        {
            stream.writeInt(shots.size());

            for (Iterator it = shots.iterator(); it.hasNext();)
            {
                Game.instance.writeNode(stream, (DungeonCard)it.next());
            }
        }

        if (sensors.size() > 0)
            for (Iterator it = sensors.iterator(); it.hasNext();)
            {
                Game.instance.writeRoot(stream, (LeverMachine)it.next());
            }

        if (ground.size() > 0)
        {
            // Ground, units, items and pending are written with one byte count each.
            stream.writeByte(ground.size());

            for (Iterator it = ground.iterator(); it.hasNext();)
            {
                Game.instance.writeSaveData(stream, (Spot)it.next());
            }
        }

        if (units.size() > 0)
        {
            stream.writeByte(units.size());

            for (Iterator it = units.iterator(); it.hasNext();)
            {
                Game.instance.writeUnit(stream, (BattleUnit)it.next());
            }
        }

        if (hub != null) Game.instance.writeEntry(stream, hub);
        if (job != null) Game.instance.writeEntity(stream, job);

        if ((data & 0x40) != 0)
        {
            stream.writeByte(mask);

            for (Iterator it = triggers.iterator(); it.hasNext();)
            {
                MovingEntity item = (MovingEntity)it.next();

                if (item.getPhase() == 3)
                {
                    DungeonCard card = ((ShieldEffect)item).effect;
                    if (card != null) Game.instance.writeNode(stream, card);
                }
            }
        }

        if (items.size() > 0)
        {
            stream.writeByte(items.size());

            for (Iterator it = items.iterator(); it.hasNext();)
            {
                Game.instance.writeEntry(stream, (MapObject2)it.next());
            }
        }

        if ((data & 0x100) != 0)
        {
            stream.writeByte(mask2);

            for (Iterator it = waves.iterator(); it.hasNext();)
            {
                Emitter wave = (Emitter)it.next();
                if (wave.id > 0) Game.instance.writeHitBox(stream, wave);
            }
        }

        if ((data & 0x200) != 0)
            for (Iterator it = triggers.iterator(); it.hasNext();)
            {
                MovingEntity item = (MovingEntity)it.next();
                if (item.getPhase() == 2) stream.writeInt(((Charger)item).timer);
            }

        if (pending.size() > 0)
        {
            stream.writeByte(pending.size());

            for (Iterator it = pending.iterator(); it.hasNext();)
            {
                Game.instance.writeEntry(stream, (SaveableState)it.next());
            }
        }

        // A cell that stores its route writes 0 for no task and 1 with the four Command fields.
        if (storesRoute())
        {
            if (task == null)
                stream.writeByte(0);
            else if (task instanceof Command)
            {
                stream.writeByte(1);
                Command route = (Command)task;
                stream.writeShort(route.x);
                stream.writeShort(route.y);
                stream.writeInt(route.value);
                stream.writeInt(route.groupId);
            }
        }
        else
        {
            // lastSpawn is stored divided by 1000, so the part below 1000 is lost; 12345 saves as
            // 12.
            if (task != null && task instanceof PlayerTarget)
                stream.writeInt((int)(((PlayerTarget)task).lastSpawn / 1000L));
        }
    }

    void addWave(Emitter wave)
    {
        // Adds without disposing anything or checking for duplicates.
        waves.add(wave);
    }

    boolean hasUnitsOrTriggers()
    {
        // True when units are active or trigger shapes are in use.
        return (state & 0x00C00000) != 0;
    }

    void useTriggerShapes()
    {
        // From then on traces test trigger shapes, and the trigger-shapes mask bit refuses this
        // cell as a target.
        state |= 0x00800000;
    }

    void addZone(AreaCheck zone)
    {
        // The zone gets a back-reference to this cell before it is listed.
        zone.level = this;
        zones.add(zone);
    }

    boolean usesGateShapes()
    {
        // Traces test gate shapes only while trigger shapes are off.
        return (state & 0x00100000) != 0;
    }

    // Raises the two-bit spot counter of every side in the mask, capped at 3
    void addSpotSides(int flags)
    {
        // Flags 5 raise the counters of sides 0 and 2; a counter already at 3 stays 3, so bits
        // never spill into the next side's counter.
        int count = 0;

        for (flags &= 15; flags != 0; flags >>= 1)
        {
            if ((flags & 1) != 0)
            {
                int value = state & outMaskA[count];
                int shift = outShiftA[count];

                if ((value >> shift) < 3)
                    state += 1 << shift;
            }

            count++;
        }
    }

    void addItem(MapObject2 item)
    {
        // Kept here only when no relay takes the item.
        if (!forwardItem(item))
        {
            items.add(item);
            item.currentNode = this;
        }
    }

    boolean isPassBlocked(int side)
    {
        // Any of the opposite side's wall bit or counters set.
        return (state & passMask[side]) != 0;
    }

    // Raises the two-bit entry counter of every side in the mask, capped at 3
    void addEntrySides(int flags)
    {
        // Works like addSpotSides on the entry counters in bits 4 to 11.
        int count = 0;

        for (flags &= 15; flags != 0; flags >>= 1)
        {
            if ((flags & 1) != 0)
            {
                int value = state & inMaskA[count];
                int shift = inShiftA[count];

                if ((value >> shift) < 3)
                    state += 1 << shift;
            }

            count++;
        }
    }

    // Sorts an object into the list matching its type
    void add(Collider object)
    {
        // The instanceof checks run in order, so an object matching several types goes to the
        // first matching list.
        if (object instanceof Door)
        {
            turrets.add(((Door)object));
            ((Door)object).attachTo(this);
        }
        else if (object instanceof ScriptedActor)
            camps.add(((ScriptedActor)object));
        else if (object instanceof ScriptedTrigger)
        {
            // A trigger gets this cell as owner before its script advances.
            gates.add(((ScriptedTrigger)object));
            ((ScriptedTrigger)object).owner = this;
            ((ScriptedTrigger)object).advanceScript();
        }
        else if (object instanceof BattleUnit)
        {
            // Only the exact class Summoner becomes the hub; any other BattleUnit joins units.
            // Both set the units-active bit.
            if (object.getClass() == Summoner.class)
            {
                hub = (Summoner)object;
                hub.tile = this;
                setUnitsActive();
            }
            else
            {
                units.add(((BattleUnit)object));
                ((BattleUnit)object).tile = this;
                setUnitsActive();
            }
        }
        else if (object instanceof DungeonCard)
            shots.add(((DungeonCard)object));
        else if (object instanceof ScriptedActor2)
        {
            holder = (ScriptedActor2)object;
            holder.tile = this;
        }
        else if (object instanceof MovingEntity)
            triggers.add(((MovingEntity)object));
        else if (object instanceof Spot)
        {
            ground.add(((Spot)object));
            // New spots raise the spot counters of the sides in their kills mask.
            addSpotSides(((Spot)object).kills);
        }
        else
            overlays.add(object);
    }

    boolean storesRoute()
    {
        // Controls whether writeState and readState carry the route section.
        return (state & 0x02000000) != 0;
    }

    void setStoresRoute()
    {
        state |= 0x02000000;
    }

    void addBonus(BonusTimer later)
    {
        // Keeps at most four bonus timers: with four or more, the one with the least time left is
        // reset and removed first.
        int start = oldestBonusIndex();

        if (start >= 0)
        {
            ((SaveableState)pending.get(start)).reset();
            pending.remove(start);
        }

        pending.add(later);

        // The bonus effect is applied at the cell centre.
        Game.instance.tryApplyAt(this, 1F, 1F, Game.instance.bonusEffect);
    }

    boolean isRoomMode()
    {
        return mode == 1;
    }

    void setMode(byte value)
    {
        mode = value;
    }

    void placeUnit(BattleUnit mob)
    {
        // Unlike addOrRoute, units already here are pushed out before the new one is added.
        if (!forwardUnit(mob))
        {
            pushUnitsOut();
            addUnit(mob);
            setUnitsActive();
        }
    }

    boolean isMarked()
    {
        return (flags & 0x1) != 0;
    }

    void pin()
    {
        state |= 0x01000000;
    }

    void offerUnitToSide(BattleUnit mob, int source)
    {
        // When the job leads back to source, or there is none, the unit stays; otherwise it may be
        // relayed on.
        if (job != null && job.groupId != source)
        {
            if (!forwardUnit(mob))
            {
                pushUnitsOut();
                addUnit(mob);
                setUnitsActive();
            }
        }
        else
        {
            pushUnitsOut();
            addUnit(mob);
            setUnitsActive();
        }
    }

    boolean isRevealed()
    {
        // The top state bit, set by reveal on this cell and its visible neighbors.
        return (state & 0x80000000) != 0;
    }

    void mark()
    {
        flags |= 0x1;
    }

    void drawSpot(Collider terrain)
    {
        Node part;

        for (int n = 0; n < terrain.partCount; n++)
        {
            part = terrain.parts[n];

            // Parts with row bit 0x02 go to the sprite pool as commands; the rest go to the dialog
            // box queue.
            if ((part.row & 0x02) != 0)
                Game.instance.spritePool.addCommand(this, terrain, n);
            else
                Game.instance.dialogBox.add(this, terrain, n);
        }
    }

    boolean lacksId(int kind)
    {
        // True when none of the first eight ids match.
        for (int n = 0; n < 8; n++)
            if (ids[n] == kind) return false;
        return true;
    }

    // Marks this cell and the neighbors visible through open sides as revealed
    void reveal()
    {
        boolean[] open =
        {
            true, true, true, true
        };

        // The flagged-cell bits are set once, on the first reveal of a cell with nonzero flags,
        // and a special cell raises flaggedCellsSeen then.
        state |= 0x80000000;

        if (flags != 0 && (state & 0x40000000) == 0)
        {
            state |= 0xC0000000;
            if (isSpecial()) Game.instance.flaggedCellsSeen++;
        }

        // Sides closed by idle turrets or ranged spots hide the neighbor behind them.
        markBlockedSides(open);

        for (int n = 0; n < 4; n++)
        {
            if (neighbors[n] == null)
                continue;

            if (open[n])
            {
                // Each visible neighbor is revealed and repeats the side test, revealing cells up
                // to two steps away; only this cell gets the flagged-cell bookkeeping.
                neighbors[n].state |= 0x80000000;
                boolean[] open1 =
                {
                    true, true, true, true
                };
                neighbors[n].markBlockedSides(open1);

                for (int o = 0; o < 4; o++)
                {
                    if (neighbors[n].neighbors[o] == null)
                        continue;
                    if (open1[o])
                        neighbors[n].neighbors[o].state |= 0x80000000;
                }
            }
        }
    }

    void drawSkeleton(Collider terrain)
    {
        Node part;

        for (int n = 0; n < terrain.partCount; n++)
        {
            part = terrain.parts[n];

            // Skeleton parts with row bit 0x02 go to the button skin queue, others to the dialog
            // box.
            if ((part.row & 0x02) != 0)
                Game.instance.buttonSkin.add(this, terrain, n);
            else
                Game.instance.dialogBox.add(this, terrain, n);
        }
    }

    boolean isSideFree(int side)
    {
        // True when the side's wall bit and both counters are clear.
        return (state & blockMask[side]) == 0;
    }

    void setUnitsActive()
    {
        state |= 0x00400000;
    }

    void drawLit(Collider bullet)
    {
        // Every part goes to the attribute loader queue.
        for (int n = 0; n < bullet.partCount; n++)
        {
            Game.instance.attribLoader.add(this, bullet, n);
        }
    }

    void hideOnMap()
    {
        // addToMap skips cells with this bit.
        state |= 0x20000000;
    }

    void drawOverlay(Collider collider)
    {
        Node part;

        for (int n = 0; n < collider.partCount; n++)
        {
            part = collider.parts[n];

            // Parts with row bit 0x02 go to the sprite pool when column is 16, otherwise to the
            // button skin; the rest go to the dialog box.
            if ((part.row & 0x02) != 0)
                if (part.column == 16)
                    Game.instance.spritePool.addCommand(this, collider, n);
                else
                    Game.instance.buttonSkin.add(this, collider, n);
            else
                Game.instance.dialogBox.add(this, collider, n);
        }
    }

    boolean canAcceptUnblocked(int side)
    {
        // The mask is the blocker, pinned and trigger-shapes bits.
        return canAcceptAt(side, 0x9800000);
    }

    void setActiveFlag()
    {
        state |= 0x00200000;
    }

    void drawMarker(Collider collider)
    {
        Node part;
        // A SkeletonAnimator transform sends parts to loaderC or the minor pool; other transforms
        // use the sprite pool or the dialog box.
        boolean physics = collider.transform instanceof SkeletonAnimator;

        if (physics)
            for (int n = 0; n < collider.partCount; n++)
            {
                part = collider.parts[n];

                if ((part.row & 0x02) != 0)
                    Game.instance.loaderC.add(this, collider, n);
                else
                    Game.instance.minorPool.add(this, collider, n);
            }
        else
            for (int n = 0; n < collider.partCount; n++)
            {
                part = collider.parts[n];

                if ((part.row & 0x02) != 0)
                    Game.instance.spritePool.addCommand(this, collider, n);
                else
                    Game.instance.dialogBox.add(this, collider, n);
            }
    }

    void markSpecial()
    {
        flags |= 0x10;
    }

    void drawHolder(Collider collider)
    {
        // Skeleton-animated holders go to the HUD overlay queue, others to the attribute loader.
        boolean physics = (collider.transform instanceof SkeletonAnimator);

        if (physics)
        {
            for (int n = 0; n < collider.partCount; n++)
                Game.instance.hudOverlay.add(this, collider, n);
        }
        else
        {
            for (int n = 0; n < collider.partCount; n++)
                Game.instance.attribLoader.add(this, collider, n);
        }
    }

    Cell neighborAt(int side)
    {
        // Plain side test with no extra flag bits.
        return getAcceptor(side, 0);
    }

    void setBlockerFlag()
    {
        // getAcceptor masks that include 0x08000000 refuse this cell from then on.
        state |= 0x8000000;
    }

    void drawModel(Collider collider)
    {
        Node part;
        // Same row and column routing as drawObject, but parts without row bit 0x02 go to the HUD
        // overlay or attribute loader.
        boolean physics = collider.transform instanceof SkeletonAnimator;

        if (physics)
            for (int n = 0; n < collider.partCount; n++)
            {
                part = collider.parts[n];

                if ((part.row & 0x02) != 0)
                    if (part.column == 16)
                        Game.instance.loaderC.add(this, collider, n);
                    else
                        Game.instance.loaderB.add(this, collider, n);
                else
                    Game.instance.hudOverlay.add(this, collider, n);
            }
        else
            for (int n = 0; n < collider.partCount; n++)
            {
                part = collider.parts[n];

                if ((part.row & 0x02) != 0)
                    if (part.column == 16)
                        Game.instance.spritePool.addCommand(this, collider, n);
                    else
                        Game.instance.buttonSkin.add(this, collider, n);
                else
                    Game.instance.attribLoader.add(this, collider, n);
            }
    }

    Cell passableNeighborAt(int side)
    {
        // Checks this side's wall bit and entry counter and the neighbor's opposite ones plus its
        // trigger-shapes bit; spot counters are ignored here.
        if (neighbors[side] == null) return null;
        if (!isSideOpen(side)) return null;
        if (!neighbors[side].acceptsFrom(side)) return null;
        return neighbors[side];
    }

    void triggerJob(int source)
    {
        // The contents are moved on only when setStatus accepts the source.
        if (job != null && job.setStatus(source)) flushJob();
    }

    void drawObject(Collider collider)
    {
        Node part;
        // A SkeletonAnimator transform selects loaderC, loaderB or the minor pool; otherwise the
        // sprite pool, button skin or dialog box, by row bit 0x02 and column 16.
        boolean physics = collider.transform instanceof SkeletonAnimator;

        if (physics)
        {
            for (int n = 0; n < collider.partCount; n++)
            {
                part = collider.parts[n];

                if ((part.row & 0x02) != 0)
                {
                    if (part.column == 16)
                        Game.instance.loaderC.add(this, collider, n);
                    else
                        Game.instance.loaderB.add(this, collider, n);
                }
                else
                    Game.instance.minorPool.add(this, collider, n);
            }
        }
        else
        {
            for (int n = 0; n < collider.partCount; n++)
            {
                part = collider.parts[n];

                if ((part.row & 0x02) != 0)
                {
                    if (part.column == 16)
                        Game.instance.spritePool.addCommand(this, collider, n);
                    else
                        Game.instance.buttonSkin.add(this, collider, n);
                }
                else
                    Game.instance.dialogBox.add(this, collider, n);
            }
        }
    }

    Cell neighborAtNoTriggers(int side)
    {
        // Refuses neighbors that use trigger shapes.
        return getAcceptor(side, 8388608);
    }

    void useGateShapes()
    {
        state |= 0x00100000;
    }

    void setJob(Actor2 floater)
    {
        // The new job takes this cell's contents at once through flushJob.
        job = floater;
        flushJob();
    }

    Cell neighborAtNoPins(int side)
    {
        // Refuses neighbors that use trigger shapes or are pinned.
        return getAcceptor(side, 25165824);
    }

    // Lowers the two-bit spot counter of every side in the mask, not below 0
    void removeSpotSides(int flags)
    {
        // Mirror of addSpotSides; a counter at 0 stays 0.
        int count = 0;

        for (flags &= 15; flags != 0; flags >>= 1)
        {
            if ((flags & 1) != 0)
            {
                int value = state & outMaskA[count];
                int shift = outShiftA[count];

                if ((value >> shift) > 0)
                    state -= 1 << shift;
            }

            count++;
        }
    }

    void receiveUnit(BattleUnit mob)
    {
        // A relayed unit clears this cell's units-active bit; a kept unit is added without setting
        // it.
        if (!forwardUnit(mob))
            addUnit(mob);
        else
            clearUnitsActive();
    }

    Cell neighborAtUnblocked(int side)
    {
        // Refuses neighbors that are blockers, pinned or use trigger shapes.
        return getAcceptor(side, 0x9800000);
    }

    void clearSpotCounts()
    {
        // Zeroes all four spot counters; the spots themselves stay listed.
        state &= ~0x000FF000;
    }

    /**
     * With no job, or a job whose groupId equals source, the shot lands here instead of being
     * passed on again.
     */
    void routeTo(DungeonCard shot, int source)
    {
        // With a job leading elsewhere the shot may relay on; otherwise it lands here through
        // acceptShot.
        if (job != null && job.groupId != source)
        {
            if (!forwardShot(shot)) acceptShot(shot);
        }
        else
            acceptShot(shot);
    }

    Cell neighborAtForUnits(int side)
    {
        // Refuses neighbors with the blocker or trigger-shapes bit.
        return getAcceptor(side, 142606336);
    }

    // Lowers the two-bit entry counter of every side in the mask, not below 0
    void removeEntrySides(int flags)
    {
        // Mirror of addEntrySides; a counter at 0 stays 0.
        int count = 0;

        for (flags &= 15; flags != 0; flags >>= 1)
        {
            if ((flags & 1) != 0)
            {
                int value = state & inMaskA[count];
                int shift = inShiftA[count];

                if ((value >> shift) > 0)
                    state -= 1 << shift;
            }

            count++;
        }
    }

    void offerItemTo(MapObject2 item, int source)
    {
        // Same rule as routeTo, applied to items.
        if (job != null && job.groupId != source)
        {
            if (!forwardItem(item))
            {
                items.add(item);
                item.currentNode = this;
            }
        }
        else
        {
            items.add(item);
            item.currentNode = this;
        }
    }

    void unpin()
    {
        // Clears only the pinned bit 0x01000000.
        state &= 0xFEFFFFFF;
    }

    void placeShot(DungeonCard shot, float originX, float originY, float originZ)
    {
        shot.positionX = originX;
        shot.positionY = originY;
        shot.radius = originZ;
        // Skips forwardShot, so the shot is kept here even when a job is linked.
        acceptShot(shot);
    }

    boolean canEnterNoTriggers(int side)
    {
        // Like canEnterUnblocked but only the trigger-shapes bit is refused.
        return canAcceptNow(side, 8388608);
    }

    void clearUnitsActive()
    {
        // Clears the bit while leaving the units list as it is.
        state &= ~0x00400000;
    }

    void requeueUnit(BattleUnit mob)
    {
        // Adds straight back with no relay and no push.
        addUnit(mob);
        setUnitsActive();
    }

    boolean canEnterNoPins(int side)
    {
        // Refuses neighbors that are pinned or use trigger shapes.
        return canAcceptNow(side, 25165824);
    }

    void clearActiveFlag()
    {
        state &= ~0x00200000;
    }

    boolean isQuiet()
    {
        // True when none of gate shapes, active, units active or trigger shapes is set; unlike
        // isIdle it ignores the pinned bit.
        return (state & 0x00F00000) == 0;
    }

    boolean canEnterUnblocked(int side)
    {
        // Refuses locked neighbors and those with the blocker, pinned or trigger-shapes bit.
        return canAcceptNow(side, 0x9800000);
    }

    void clearGateShapes()
    {
        // Traces stop testing gate shapes and, if no trigger shapes are set, fall through to the
        // ground test.
        state &= ~0x00100000;
    }
}
