package com.rendavan.dungeons;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

class Game
{
    private static final Region scratchBuffer = new Region();
    static final LevelSettings cameraConfig = new LevelSettings(3000, 1000, 500, 1000, 25);
    static final Tileset BASIC_TOWER = new Tileset(0, 4, 2, 0.5f,
            700);
    static final Tileset SNIPER_TOWER = new Tileset(1, 4, 2, 0.5f,
            1500);
    static final Tileset GRID_LARGE = new Tileset(4, 4, 2, 0.5f,
            500);
    static final float[] halfUnit = {0.5f, 0.5f, 0.5f, 0.5f};
    /**
     * Quaternion of a 90-degree turn about X, in x, y, z, w order like identityQuat. 0.70710677 is
     * both cos 45° and sin 45°.
     */
    static final float[] DIAG_B =
    {
        0.70710677f, 0.0f, 0.0f, 0.70710677f
    };
    static float[] identityQuat = {0.0f, 0.0f, 0.0f, 1.0f};
    static final TilePattern PATTERN_SMALL = new TilePattern(4, 2, 0.5f, 500);
    static final TilePattern PATTERN_DENSE = new TilePattern(16, 4, 0.25f, 1000);
    static final TilePattern PATTERN_SOFT = new TilePattern(4, 2, 0.5f, 0.5f,
            1000, false);
    static final TilePattern PATTERN_SMALL_ALT = new TilePattern(4, 2, 0.5f, 500);
    float cameraX;
    float cameraY;
    private TileMap drawHighlight;
    TileMap createUnit;
    float viewWidth;
    Texture frontCell;
    float viewHeight;
    Texture pathMap;
    TileMap leftPanel;
    Texture backupLevel;
    long elapsedMicros;
    int animState;
    AssetTable dungeonMap;
    int coinCount;
    int cursorX;
    int cursorY;
    TileMap chestSlots;
    int frameCount;
    int bonusCount;
    SoundSet soundSet;
    TileMap findTile;
    int activeCount;
    Texture screenTexture;
    VariableStore variables;
    GameAssets resources;
    DungeonScreen renderer;
    TileMap overlayMap;
    World world;
    float accumX;
    Cell playerCell;
    float accumY;
    float cameraZ;
    Overlay entityList = null;
    long elapsedTotal;
    private final int[] scratch;
    InputState inputState;
    TouchState touchState;
    final StepController[] layers;
    float posX;
    float posY;
    float posZ;
    float dirX;
    float dirY;
    float posZ2;
    float screenAspect;
    float screenAspect2;
    float cameraTop;
    LevelSettings activeSequence;
    int configLimit;
    int frameCounter;
    long frameDelta;
    int animTick;
    long maxFrameTime;
    long minFrameTime;
    long fpsWindowMs;
    long fpsCount;
    float minFps;
    float maxFps;
    float avgFrameTime;
    int lastActionCount;
    int countdown;
    int activeEdge;
    boolean deferred;
    boolean destroyed;
    boolean flagL2;
    boolean flagL;
    boolean dirty;
    AtomicInteger busyFlag2;
    int mapWidth;
    int totalEnemies;
    boolean flagT2;
    Cell2 delayQueue;
    int pendingCount;
    float[] colorBuffer;
    private final int[] frameTimes;
    Particle[] particles;
    float timeScale;
    float fogDensity;
    int debugFlags;
    Hub activeRoom;
    Cell actionQueue;
    List activeList;
    List canDraw;
    Event bufferS3;
    AudioPlayer audioPlayer;
    MainActivity activity;
    String mapName;
    String playerName;

    static class LevelSettings
    {
        int radius;
        int sizeB;
        int scale;
        int offset;
        int sizeE;
        float[] curveA;
        float[] curveB;

        LevelSettings(int rad, int sb, int sc, int off, int se)
        {
            radius = rad;
            sizeB = sb;
            scale = sc;
            offset = off;
            sizeE = se;
            // Two arrays of se random floats. applySettings copies radius into configLimit.
            curveA = MathUtil.randomFloats(0, se);
            curveB = MathUtil.randomFloats(
                    1, sizeE);
        }
    }

    // Runs script commands from the current position.
    // Returns 0 when the script ends, 1 when it waits and 2 when it stops or restarts.
    int runCommands(Cell2 queue)
    {
        // The script resumes at queue.count. Every command that waits stores its own resume point
        // there before returning 1, because position is local and is lost on return.
        int position = queue.count;

        while (position < queue.pieces.length) {
            Record cmd = queue.pieces[position];

            if (cmd instanceof SizedEntity) {
                SizedEntity frag = (SizedEntity) cmd;

                // queue.count is not moved on this wait, so the next call runs again from the
                // stored resume point. The command passes once its size has been counted down to
                // zero.
                if (--frag.size > 0) {
                    return 1;
                }
            }
            else if (cmd instanceof PairData) {
                PairData dd = (PairData) cmd;
                GameObject target = world.findObject(dd.minValue);
                
                if (target != null) {
                	int code = dd.maxValue;

                	if (code == 256) {
                		target.tick();
                	}
                	else if (code == 512) {
                		target.incrementCounter();
                	}
                	else if (code == 1) {
                		target.interact();
                	}
                	else if (code == 2) {
                		target.tick2();
                	}
                	else if (code == 258) {
                		target.tick();
                		target.tick2();
                	}
                	else {
                		// Any code not listed above, 0 included, runs update4.
                		target.update4();
                	}
                }
            }
            else if (cmd instanceof Hitbox) {
                Hitbox fd = (Hitbox) cmd;
                EffectBase fx = findTexture(fd.offsetX);

                if (fx != null) {
                    if (fd.offsetY == 0) {
                        fx.tryEnd();
                    }
                    else {
                        fx.tryStart();
                    }
                }
            }
            else if (cmd instanceof StatBlock) {
                StatBlock dto = (StatBlock) cmd;
                GameObject target = world.findObject(dto.count);
                Zone region = target.tile.findZoneById(dto.delay);

                if (region == null) {
                    region = world.findZone(dto.delay);
                }

                boolean stateFlag;

                if (dto.limit == 0) {
                    target.interact();
                    stateFlag = true;
                }
                else {
                    target.tick2();
                    stateFlag = false;
                }

                if (region != null) {
                    region.cellY = stateFlag ? 1 : 0;

                    for (Shot spr : (List<Shot>) region.level.shots) {
                        // The floor bound is widened by 0.001 so a shot resting exactly on minZ
                        // still counts. The other bounds are strict, so a shot lying on a side
                        // face is left out.
                        if (spr.posX > region.area.minX &&
                            spr.posX < region.area.maxX &&
                            spr.posY > region.area.minY &&
                            spr.posY < region.area.maxY &&
                            spr.posZ > (region.area.minZ - 0.001) &&
                            spr.posZ < region.area.maxZ) {
                            spr.setFlagBit(stateFlag ? 1 : 0);
                        }
                    }
                }
            }
            else if (cmd instanceof Wall) {
                // Rewinding to 0 makes the next call replay the script from its first command.
                queue.count = 0;

                return 2;
            }
            else if (cmd instanceof EmptyScreen) {
                // Moving to the end makes later calls return 0 at once.
                queue.count = queue.pieces.length;

                return 2;
            }
            else if (cmd instanceof Blocker) {
                queue.count = queue.pieces.length;
                resetGame();

                return 2;
            }
            else if (cmd instanceof TileCell) {
                TileCell fto = (TileCell) cmd;

                if (activeRoom == null) {
                    selectAt(fto.column, fto.row, 0);
                }
                else {
                    attachItem(activeRoom, fto.column,
                        fto.row);
                }
            }
            else if (cmd instanceof Vector2) {
                Vector2 dto2 = (Vector2) cmd;

                if (!world.canEnter(dto2.x, dto2.y)) {
                    return 1;
                }
            }
            else if (cmd instanceof DungeonBlock) {
                DungeonBlock ddb = (DungeonBlock) cmd;
                Shot spr = loadSpriteFrame(ddb.column, ddb.row);

                actionQueue.addShot(spr);
            }
            else if (cmd instanceof Achievement) {
                Achievement ddb2 = (Achievement) cmd;
                Shot spr2 = loadSpriteFrame(ddb2
                        .column, ddb2.row);

                if (!canPlace(spr2)) {
                    showToast(Text.cannotPlace);
                    // An item that cannot be placed goes to the player's cell after the notice.
                    playerCell.addShot(spr2);
                }
                // Unlocked pickups also add a coin.
                if (ddb2.unlocked) {
                    coinCount++;
                }
                addSpriteEffect(Utils.format(Text.pickedUp,
                    spr2.type.name), 5000, 0.95f, 0.95f,
                    0.95f);
            }
            else if (cmd instanceof LoadoutEntry) {
                LoadoutEntry coe = (LoadoutEntry) cmd;

                renderer.startBattle(coe.battleId,
                    activeRoom, queue);
                // The resume point is the next command, so the script continues there after the
                // battle.
                queue.count = (position + 1);

                return 1;
            }
            else if (cmd instanceof ToggleState2) {
                flagT2 = ((ToggleState2) cmd).enabled;
            }
            else if (cmd instanceof Switchable) {
                Switchable ddd = (Switchable) cmd;

                applyItem(activeRoom, ddd.enabled);

                if (ddd.enabled) {
                    // When enabled, the script waits and resumes after this command.
                    queue.count = (position + 1);

                    return 1;
                }
            }
            else if (cmd instanceof CounterRecord2) {
                CounterRecord2 dtw = (CounterRecord2) cmd;
                int indexA = dtw.count;

                // 65536 selects the item store directly instead of a counter slot in
                // queue.offsets.
                if (indexA == 65536) {
                    if (useItem(dtw.limit, dtw.step) > 0) {
                        // This increment plus the one at the loop end skips the following command,
                        // so a conditional command guards the single command after it.
                        position++;
                    }
                }
                else {
                    int res = consume(dtw.limit, dtw.step,
                            queue.offsets[indexA]);

                    // Only the amount actually consumed is taken off the counter.
                    queue.offsets[dtw.count] -= res;

                    if (res > 0) {
                        position++;
                    }
                }
            }
            else if (cmd instanceof IndexRange) {
                IndexRange dt2 = (IndexRange) cmd;

                if (queue.offsets[dt2.first] != dt2.second) {
                    position++;
                }
            }
            else if (cmd instanceof IndexedSlot2) {
                IndexedSlot2 dti = (IndexedSlot2) cmd;

                // One less than the target, because the increment at the loop end lands on slot.
                position = (dti.slot - 1);
            }
            else if (cmd instanceof YieldMarker) {
                queue.count = (position + 1);

                return 1;
            }
            else if (cmd instanceof IndexedRecord) {
                IndexedRecord dtz = (IndexedRecord) cmd;

                // queue.count stays on this command and the queue is listed in activeList, so
                // stepDelay can count lastIndex down and later move past it.
                dtz.lastIndex = dtz.count;

                activeList.add(queue);

                queue.count = position;

                return 1;
            }
            else if (cmd instanceof GridPosition2) {
                GridPosition2 dt22 = (GridPosition2) cmd;
                Cell sq = world.findCell(dt22.col);

                if (sq != null) {
                    int i10 = dt22.row;

                    if (i10 == 1) {
                    	if (sq.hasTask()) {
                            sq.task = null;
                    	}
                    }
                    else if (i10 == 2) {
                        sq.clearJob();
                    }
                    else if (i10 == 3) {
                        sq.cancelJob();
                    }
                    else if (i10 == 4) {
                        sq.refreshJob();
                    }
                }
            }
            else if (cmd instanceof ScoreBadge) {
                ScoreBadge dt23 = (ScoreBadge) cmd;
                Cell sq = world.findCell(dt23.cellId);

                if (sq != null) {
                    sq.addTimer(new BonusTimer());
                }
            }
            else if (cmd instanceof KeyboardKeyState) {
                KeyboardKeyState dt24 = (KeyboardKeyState) cmd;

                world.spawnEntity(dt24.keyCode,
                    dt24.pressCount, dt24.lastKey,
                    dt24.alpha, dt24.scaleX,
                    dt24.scaleY);
            }
            else if (cmd instanceof Stats2) {
                Stats2 dt25 = (Stats2) cmd;
                int i11 = dt25.defense;

                if (i11 == 0) {
                    world.changeItemType(dt25.attack, dt25.speed);
                }
                else if (i11 == 1) {
                    world.removeItem(dt25.attack);
                }
            }
            else if (cmd instanceof ProgressState) {
                ProgressState dt26 = (ProgressState) cmd;
                Cell sq = world.findCell(dt26.toIndex);

                // A unit is spawned only into an empty cell that is not the player's cell.
                if ((sq != null) && (sq.units.size() == 0)) {
                    if (sq != playerCell) {
                        Unit ldz = createSprite(dt26.fromIndex,
                                dt26.step, -1);

                        sq.addOrRoute(ldz);
                        ldz.activate();
                    }
                }
            }
            else if (cmd instanceof EntityState) {
                EntityState dt27 = (EntityState) cmd;
                Cell sq = world.findCell(dt27.cellId);

                if (sq != null) {
                    if (!sq.isIdle()) {
                        int i12 = 0;

                        for (i12 = 0; i12 < 4; i12++) {
                            // Moves the spawn to the first of the four sides whose neighbor is
                            // idle.
                            if ((sq.getSide(i12) == null) ||
                                (!sq.neighbors[i12].isIdle())) {
                                continue;
                            }
                            sq = sq.neighbors[i12];

                            break;
                        }
                        // With no idle neighbor, the original cell is cleared instead and the
                        // spawn goes into it. Timers are updated for the player's cell, and units
                        // are destroyed for any other cell.
                        if (i12 == 4) {
                            if (sq == playerCell) {
                                entityList.updateTimers();
                            }
                            else if (sq.units.size() > 0) {
                                for (Unit ldz : (List<Unit>) sq.units) {
                                    destroyEntity(ldz);
                                }
                            }
                        }

                        Unit ldz = createSprite(dt27.typeId,
                                dt27.variant, dt27.count);

                        sq.addOrRoute(ldz);
                        ldz.activate();

                        if (dt27.isEnabled()) {
                            ldz.onTileChange(playerCell);
                        }
                    }
                    else {
                        Unit ldz = createSprite(dt27.typeId,
                                dt27.variant, dt27.count);

                        sq.addOrRoute(ldz);
                        ldz.activate();

                        if (dt27.isEnabled()) {
                            ldz.onTileChange(playerCell);
                        }
                    }
                    // The overlay marks the cell the unit ended up in, which may be a neighbor.
                    if (dt27.isVisible()) {
                        drawOverlay(sq, 1.0f,
                                1.0f, 0.5f);
                    }
                }
            }
            else if (cmd instanceof Wall2Marker) {
                Wall2Marker dt28 = (Wall2Marker) cmd;

                throttleFrame2(dt28.value);
            }
            else if (cmd instanceof SkillBase) {
                SkillBase ee = (SkillBase) cmd;

                for (int i13 = 0, cnt2 = world.cells
                        .size(); i13 < cnt2; i13++) {
                    Cell sq = (Cell) world.cells
                            .get(i13);
                    List units = sq.units;

                    if (units != null) {
                        for (Unit u : (List<Unit>) units) {
                            if (u instanceof Stand) {
                                u.hp -= ee.minValue;

                                // A stand is never left at 0 or below; it is set back to 10.
                                if (u.hp <= 0) {
                                    u.hp = 10;
                                }
                                applyZoom(resources.levelMap);

                                // Only the first stand found is hit
                                i13 = cnt2;

                                break;
                            }
                        }
                    }
                }
            }
            else if (cmd instanceof ToggleState) {
                ToggleState ee2 = (ToggleState) cmd;

                dropAtRoom(activeRoom, ee2.enabled);
            }
            else if (cmd instanceof PairRecord) {
                PairRecord eem = (PairRecord) cmd;

                if (entityList != null) {
                    Lane s = entityList.findSlot(eem.first);

                    if (s != null) {
                        s.setSlotValue(eem.second);
                    }
                }
            }
            else if (cmd instanceof Bounds) {
                Bounds ee3 = (Bounds) cmd;

                variables.set(ee3.width, ee3.height);
            }
            else if (cmd instanceof GridPoint) {
                GridPoint een = (GridPoint) cmd;
                KeyValue ep = variables.find(een.column);

                if ((ep == null) ||
                    (ep.value != een.row)) {
                    position++;
                }
            }
            else if (cmd instanceof RecordLevel) {
                RecordLevel dd2 = (RecordLevel) cmd;
                int[] ofs = queue.offsets;

                if (ofs != null) {
                    int i14 = dd2.level;

                    if (i14 < ofs.length) {
                        // Stores the current time, truncated to int, as a timestamp in that
                        // counter slot. An index past the array is ignored.
                        ofs[i14] = ((int) elapsedTotal);
                    }
                }
            }
            else if (cmd instanceof IntPair) {
                IntPair dd3 = (IntPair) cmd;
                int[] ofs = queue.offsets;

                if (ofs != null) {
                    int i15 = dd3.first;

                    if (i15 < ofs.length) {
                        int lFront = (int) elapsedTotal;

                        // Skips the next command while fewer than second time units have passed
                        // since the stamp stored at first. For example, stored 1000, now 1400 and
                        // second 500 skip it.
                        if ((lFront - ofs[i15]) < dd3.second) {
                            position++;
                        }
                    }
                }
            }
            else if (cmd instanceof Tether) {
                Tether dta = (Tether) cmd;

                // The script stays on this command and is resumed later through delayQueue.
                dta.remaining = dta.duration;
                delayQueue = queue;
                queue.count = position;

                renderer.enterSaveState();

                return 1;
            }
            else if (cmd instanceof LabeledCount) {
                LabeledCount dtb = (LabeledCount) cmd;

                addLabel(dtb.label, dtb.count, 1,
                    0.95f, 0.95f, 0.95f);
            }
            else if (cmd instanceof LabeledCount2) {
                LabeledCount2 dtc = (LabeledCount2) cmd;

                playSound(dtc.label, dtc.count);
            }
            else if (cmd instanceof FlagCommand) {
                FlagCommand dh = (FlagCommand) cmd;

                writeTetherFlag(dh.value);
            }
            else if (cmd instanceof CounterRecord) {
                CounterRecord deffect = (CounterRecord) cmd;

                playEffect(deffect.count);
            }
        	++position;
        }
        return 0;
    }

    void lockBusy()
    {
        // This is a spin lock: it busy-waits until the flag moves from 0 to 1. flagL2 and dirty
        // are changed only while the lock is held, and the flag is set back to 0 afterwards.
        while (!busyFlag2.compareAndSet(0, 1)) {
            continue;
        }

        flagL2 = false;
        dirty = true;

        busyFlag2.set(0);
    }

    void applySettings(LevelSettings sett)
    {
        // Only the first non-null settings take effect. Later ones are ignored while
        // activeSequence is set.
        if ((activeSequence == null) && (sett != null)) {
            activeSequence = sett;
            configLimit = sett.radius;
            frameCounter = 0;
        }
    }

    void updateCamera()
    {
        cameraX = (posX);
        cameraY = (posY);
        // The eye sits 0.6 direction lengths behind the position and 0.1 below posZ. It looks one
        // direction length ahead at the same height, with Z up. For example, pos (5, 5) and dir
        // (1, 0) give eye (4.4, 5) and target (5.4, 5).
        accumX = (cameraX - (dirX * 0.6f));
        accumY = (cameraY - (dirY * 0.6f));
        cameraZ = (posZ - 0.1f);

        viewWidth = (dirX);
        viewHeight = (dirY);

        updateViewOffset(frameDelta);
        world.update(frameDelta);

        Graphics.resetMatrices();
        Graphics.setPerspective(Graphics.fieldOfView, Graphics.aspectRatio, 0.1f, 25.0f);
        Graphics.lookAt(accumX, accumY, cameraZ,
            accumX + viewWidth, accumY + viewHeight, cameraZ, 0.0f,
            0.0f, 1.0f);
        Graphics.applyView();
        Graphics.setFog(fogDensity);
        Graphics.bindTexture(1, screenTexture);
        Graphics.setBlendMode(0);

        world.draw();

        // Bit 8 of debugFlags turns on the frame-time overlay.
        if ((debugFlags & 8) != 0) {
            if (frameDelta > maxFrameTime) {
                maxFrameTime = frameDelta;
            }
            if (frameDelta < minFrameTime) {
                minFrameTime = frameDelta;
            }
            fpsWindowMs += frameDelta;
            ++fpsCount;

            if (fpsWindowMs >= 1000) {
                // Averages over windows of at least 1000 ms of frame time. For example, 60 frames
                // in 1002 ms give 16.7 ms, shown as about 59.9.
                avgFrameTime = ((float) fpsWindowMs / fpsCount);
                // minFps and maxFps hold frame times, not rates, so the display inverts them: the
                // longest frame gives the lowest rate.
                minFps = minFrameTime;
                maxFps = maxFrameTime;
                fpsWindowMs = 0L;
                fpsCount = 0L;
                // Reset high so the first frame of the next window becomes the minimum.
                minFrameTime = 1000000L;
                maxFrameTime = 0L;
            }

            Graphics.setColor(1.0f, 1.0f, 1.0f);
            Graphics.setFont(Graphics.defaultFont);
            Graphics.beginText();
            Graphics.drawText(0, 0,
                Utils.format("%.1f  (%.1f - %.1f) R", 1000.0f / avgFrameTime,
                    1000.0f / maxFps, 1000.0f / minFps));
        }

        renderer.tick(frameDelta);
        renderer.updateScene();

        elapsedTotal += frameDelta;

        throttleFrame();

        // Animation tick wraps every 4 seconds
        animTick = ((int) (animTick + frameDelta) % 4000);
    }

    boolean checkActivityState()
    {
        GameSave settings = activity.getDisplayConfig();
        // Old values are captured before resetProgress reloads the settings, so that changes can
        // be detected.
        boolean old_a = settings.musicEnabled;
        int old_c = settings.bonusCount;
        int old_d = settings.sizeTier;
        boolean divChg;
        boolean musicChg;
        boolean fsChg;
        boolean pwrChg;

        settings.resetProgress(activity);

        pwrChg = ((settings.musicEnabled != old_a) ||
                (settings.bonusCount != old_c));
        fsChg = (settings.sizeTier != old_d);
        divChg = (pwrChg || fsChg);

        if (divChg) {
            // A size tier change resets input and rebuilds modules. A music or bonus change only
            // plays a notice.
            if (fsChg) {
                renderer.resetInput();
                updateAllModules();
            }
            if (pwrChg) {
                playSound(Text.settingsChanged, 3000);
            }
        }
        return divChg;
    }

    Item createProjectile(BaseMarker action, float x2, float y2, 
		    float z2, float cx, float cy, float cz, float time,
		    Event ev2)
    {
        BoxRenderer prj = new BoxRenderer();

        prj.tile = createSpawnerTemplate();
        prj.tile.posX = x2;
        prj.tile.posY = y2;
        prj.tile.posZ = z2;
        prj.marker = action;
        // A null event falls back to the default event.
        prj.event = (ev2 != null ? ev2 : resources.defaultEvent);
        prj.scale = 0.25f;
        prj.velocityX = (cx);
        prj.velocityY = (cy);
        prj.velocityZ = (cz);
        // length is the magnitude of the velocity: (3, 4, 0) gives 5.
        prj.length = ((float) Math.sqrt(cx * cx +
                cy * cy + cz * cz));
        prj.lifetime = time;

        return prj;
    }

    void drawHighlight(Cell fd, float dx, float dy, float dz,
            boolean shadow)
    {
        if (canDraw(fd) && shadow) {
            audioPlayer.play(0.0f, 0.0f, dz,
                    audioPlayer.defaultSound);
        } 
    }

    /**
     * Returns 0 when there are no save files and 1 when every counted file was written. It returns
     * -1 on an I/O error or when the files found differ from the count.
     */
    int writeArchive(OutputStream out)
    {
        int n = countSaveFiles();

        if (n == 0) {
            return 0;
        }

        InputStream is = null;
        DataOutputStream dos = null;

        try {
            byte[] buffer = new byte[1024];
            // nowrap=true writes raw deflate without a zlib header or checksum, so the reader
            // needs an Inflater created with nowrap as well.
            Deflater deflater = new Deflater(
                    Deflater.BEST_COMPRESSION, true);

            dos = new DataOutputStream
                (new DeflaterOutputStream(out, deflater));

            // Magic number

            buffer[0] = 0x53;
            buffer[1] = 0x41;
            buffer[2] = 0x56;
            buffer[3] = 0x45;
            dos.write(buffer, 0, 4);

            // Archive format version

            dos.writeInt(6488064);

            // Save slot count

            dos.write(n);

            // Each present slot is stored as a slot byte, a long timestamp, an int length and that
            // many raw bytes. The count byte written before keeps only the low 8 bits of n, which
            // is enough for 5 slots.
            for (int slot = 1; slot <= 5; slot++) {
                is = null;

                File file = new File(activity.getFilesDir(),
                    saveFileName(slot));

                if (file.exists()) {
                    int len = (int) file.length();

                    // Slot number

                    dos.write(slot);

                    // Slot timestamp

                    dos.writeLong(file.lastModified());

                    // Data length

                    dos.writeInt(len);

                    // Slot data

                    is = new FileInputStream(file);

                    while (true) {
                        len = is.read(buffer);

                        if (len > 0) {
                            dos.write(buffer, 0, len);
                        }
                        else {
                            break;
                        }
                    }
                    is.close();
                    // n counts down for each slot written, so it reaches 0 only when the files
                    // found match the earlier count.
                    n--;
                }
            }

            // Finish the compressed stream
            dos.close();
            is = null;
            // Closing dos has also closed the caller's out stream.
            dos = null;
        }
        catch (IOException ex) {
            ex.printStackTrace();

            Utils.closeOutputStream(dos);
            Utils.closeInputStream(is);

            return -1;
        }
        if (n == 0) {
            return 1;
        }
        return -1;
    }

    void writeUnit(DataOutputStream dos, Unit e) throws IOException
    {
        int position = packPair(e.getTileX(), e.getTileY());
        int value = e.getFlags() | e.stateFlags;

        if (e.path != null) {
            // 0x200 tells the reader that a path chain and its index follow. 0x100 below marks a
            // trailing tether.
            value |= 0x200;
        }

        dos.writeInt(e.attachment != null ? value | 0x100 : value);
        // writeShort keeps only the low 16 bits of the packed tile pair.
        dos.writeShort(position);

        writeEntity(dos, e);

        e.writeState(dos);

        PathNode path = e.path;

        if (path != null) {
            int[] total = {0};
            int index2 = writeNodeChain(dos, path,
                    e.pathEnd, total);

            // While a type-1 move is between two different tiles, the saved index steps back one
            // node, wrapping from the first node to the last. With 4 nodes, index 0 is saved as 3.
            if ((e.moveType == 1) &&
                (e.moveFrom != e.moveTo)) {
                if (index2 > 0) {
                    index2--;
                }
                else {
                    index2 = total[0] - 1;
                }
            }
            dos.writeShort(index2);
        }

        Attachment attachment = e.attachment;

        if (attachment != null) {
            writeTether(dos, attachment);
        }
    }

    int countSaveFiles()
    {
        int count = 0;

        for (int n = 1; n <= 5; n++) {
            File f = new File(activity.getFilesDir(),
                    saveFileName(n));

            if (f.exists()) {
                count++;
            }
        }
        return count;
    }

    Texture loadTexture(int index)
    {
        SaveSlot res = dungeonMap.entries[index];

        // Data is read from the asset only when the entry is neither preloaded nor referenced.
        // Otherwise the existing texture is shared.
        if ((res.preloadCount == 0) &&
            (res.refCount == 0)) {
            try {
                DataInputStream dis = new DataInputStream
                    (activity.getAssets().open(dungeonMap.assetName));

                // The asset is reopened on each load and skipped forward to this entry's offset.
                Utils.skip(dis, dungeonMap.entries[index].offset);

                dungeonMap.entries[index].texture =
                    Graphics.loadTexture(dis, true);
                dungeonMap.entries[index].texture.id = (index);

                dis.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        res = dungeonMap.entries[index];
        // Every call adds a reference, including when loading threw.
        res.refCount += 1;

        return res.texture;
    }

    void layoutOverlay()
    {
        final int play_height = Graphics.dp(36);
        final int margin = Graphics.dp(6);
        // The panel height is 4 dp per row, so 3 rows give dp(12).
        final int rect_height = Graphics.dp(getPanelRowCount() * 4);
        final int offset_y = Graphics.screenHeight - play_height -
			rect_height;

        // The sizes are computed here and captured as finals. placeOverlay runs on the UI thread,
        // because Android views may only be changed there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Game.this.activity.placeOverlay(offset_y, 0,
                    play_height, margin, 0);
            }
        });
    }

    int stepDelay(Cell2 queue, long waitTime)
    {
        Record[] program = queue.pieces;
        int pp = queue.count;
        // Only an IndexedRecord at the resume point is counted down; for any other command this
        // returns 0.
        Record target = program[pp];

        if (target instanceof IndexedRecord) {
            IndexedRecord targetWait = (IndexedRecord) target;

            // lastIndex counts down by the elapsed wait. At 0 or below it is set to -1 and the
            // script moves past the wait command.
            targetWait.lastIndex -= waitTime;

            if (targetWait.lastIndex <= 0) {
                targetWait.lastIndex = -1;
                queue.count = (pp + 1);

                return 1;
            }
        }
        return 0;
    }

    boolean tryLoadAutoSave(boolean trial)
    {
        // A slot stored in the display config takes precedence, and trial falls back to slot 0.
        // With no save files, nothing is loaded.
        if (countSaveFiles() > 0) {
            int[] value = { 0 };

            if (activity.getDisplayConfig().tryGetFlagValue(value)) {
                backupSlot(value[0]);

                return true;
            }
            if (trial) {
                backupSlot(0);

                return true;
            }
        }
        return false;
    }
}
