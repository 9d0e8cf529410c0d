package com.rendavan.dungeons;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

class Game {
    static final SpinLock stateLock = new SpinLock();
    static Game instance2 = null;
    private static final Region scratchBuffer = new Region();
    static final LevelSettings cameraConfig = new LevelSettings(3000, 1000, 500, 1000, 25);
    static final LevelSettings playerSettingsB = new LevelSettings(700, 1000, 50, 200, 25);
    static final Tileset LARGE_WALL = new Tileset(0, 4, 2, 0.5F, 700);
    static final Tileset SNIPER_TOWER = new Tileset(1, 4, 2, 0.5F, 1500);
    static final Tileset GRID_SMALL = new Tileset(3, 4, 2, 0.5F, 500);
    static final Tileset GRID_LARGE = new Tileset(4, 4, 2, 0.5F, 500);
    static final Tileset[] profiles = {Game.LARGE_WALL, Game.SNIPER_TOWER, Game.easyDifficulty, Game.GRID_SMALL, Game.GRID_LARGE};
    static final String[] characterNames = {"Dward", "Thiel", "Elfil", "Magnus"};
    static final float[] halfScaleA = {0.5F, 0.5F, 0.5F, 0.5F};
    static final float[] quatNegHalf = {0.5F, -0.5F, -0.5F, 0.5F};
    static float[] BASIS_C = {0.0F, 0.0F, 1.0F, 0.0F};
    static float[] axisRotation = {0.0F, 0.0F, -0.70710677F, 0.70710677F};
    static float[] axisZ = {0.0F, 0.0F, 0.0F, 1.0F};
    static final Projectile3 shadowConfig = new Projectile3(8, 4, 0.25F, 0.5F, 1000, false);
    static final Projectile3 smallConfig = new Projectile3(4, 2, 0.5F, 500);
    IndexPair sample94;
    Texture hudTexture;
    IndexPair sample95;
    Texture menuTexture;
    IndexPair sample96;
    Texture fontTexture;
    private IndexPair sample0;
    IndexPair sample97;
    Texture iconTexture;
    IndexPair sample1;
    IndexPair sample98;
    Texture cursorTexture;
    IndexPair sample2;
    IndexPair sample99;
    IndexPair sample4;
    IndexPair sample100;
    IndexPair sample3;
    IndexPair sample101;
    Texture mapTexture;
    IndexPair sample5;
    IndexPair sample102;
    IndexPair sample6;
    IndexPair sample103;
    IndexPair sample7;
    IndexPair sample106;
    IndexPair sample8;
    IndexPair sample107;
    IndexPair sample55;
    IndexPair sample111;
    long elapsedMicros;
    IndexPair sample68;
    IndexPair sample9;
    IndexPair sample10;
    IndexPair sample64;
    IndexPair sample11;
    IndexPair sample12;
    IndexPair sample13;
    IndexPair sample14;
    IndexPair sample70;
    IndexPair sample71;
    IndexPair sample69;
    IndexPair sample62;
    long[] timers;
    IndexPair sample72;
    IndexPair sample25;
    IndexPair sample26;
    int countdown;
    DungeonMap dungeonMap;
    IndexPair sample30;
    int bonusCount;
    SlotSet indexTable;
    IndexPair sample31;
    AnimationSet animBank;
    IndexPair sample66;
    int frameCounter;
    NamedSlotTable inputHandler;
    IndexPair sample32;
    NamedLongArray imageIndex;
    IndexPair sample33;
    NamedLongArray monsterDefA;
    IndexPair sample34;
    NamedLongArray actorGroup;
    IndexPair sample35;
    NamedLongArray introGroup;
    IndexPair sample65;
    IndexPair sample67;
    SpriteBatch spriteBatch;
    IndexPair sample78;
    Texture bufferTexture;
    AttributeTable attributes;
    IndexPair sample80;
    ByteBuffer textureBuffer;
    TileTable tileTable;
    IndexPair sample109;
    ScriptPack scripts;
    IndexPair sample73;
    StepController activeLayer;
    IndexPair sample81;
    ProgressData[] progressList;
    IndexPair sample82;
    LevelLoader levelData;
    IndexPair sample83;
    SpawnDefaults spawnDefaults;
    IndexPair sample88;
    Texture splashTexture;
    IndexPair sample89;
    CollisionBox[] frames;
    IndexPair sample90;
    DungeonScreen renderer;
    IndexPair sample86;
    Layer startLayer;
    IndexPair sample87;
    float cameraYaw;
    Cell startCell;
    IndexPair sample91;
    float cameraPitch;
    LevelMap levelMap;
    IndexPair sample92;
    IndexPair sample93;
    Texture panelTexture;
    Deck entityList = null;
    private final int[] slotIndices;
    TouchInput touchInput;
    KeyInput keyInput;
    MusicTrack musicTrack;
    float spawnX;
    float spawnY;
    float spawnAngle;
    int levelIndex;
    long lastFrameTime;
    long pauseStart;
    long totalPlayTime;
    int gameState2;
    int activeCount;
    int pendingState;
    volatile int busyFlag;
    int frameSkip;
    final SpinLock dataLock;
    Thread gameThread;
    boolean running;
    boolean finishedLoading;
    int scrollOffset;
    int scrollLimit;
    int animState;
    final EventQueue eventQueue;
    HandlingZone handlingZone;
    PauseState pauseState;
    List activeItems;
    float fogDensity;
    int actionCount;
    List effectList;
    GameWorld audioPlayer;
    Panel mainPanel;
    Panel sidePanel;
    Panel statusPanel;
    Panel dialogPanel;
    boolean started;
    List eventList;
    final ProgressBar gameState;
    MainActivity activity;
    String mapName;

    /** Tests the ray against the cell's objects and handles the first one hit within reach. */
    boolean hitTestObjects(Ray ray, Cell cell, int source) {
        if (cell.objects.size() > 0) {
            float relX = ray.originX - cell.x;
            float relY = ray.originY - cell.y;
            for (SceneObject object : (List<SceneObject>) cell.objects) {
                if (object.isSolid()) {
                    float distance;
                    if (object.isBox()) {
                        // Boxes use the object's own intersection test; 0.14 and 0.16 are passed
                        // through as its size arguments.
                        distance = object.intersect(relX, relY, ray.originZ, ray.dirX, ray.dirY, ray.dirZ, 0.14F, 0.16F);
                    } else {
                        // Objects that are not boxes are tested as spheres of radius 0.25 around
                        // their position.
                        distance = MathUtil.intersectSphere(object.x, object.y, object.z, 0.25F, relX, relY, ray.originZ, ray.dirX, ray.dirY, ray.dirZ);
                    }
                    // Only objects hit within 2.6 units of the ray origin count; a negative
                    // distance means the ray missed or the object lies behind the origin.
                    if (distance >= 0.0F && distance < 2.6) {
                        float hitX = ray.originX + ray.dirX * distance;
                        float hitY = ray.originY + ray.dirY * distance;
                        float hitZ = ray.originZ + distance * ray.dirZ;
                        float eyeX = ray.eyeX;
                        float eyeY = ray.eyeY;
                        float eyeZ = ray.eyeZ;
                        relX = eyeX - cell.x;
                        relY = eyeY - cell.y;
                        // Tests the segment from the eye to the hit point against the cell; the
                        // result is a fraction of that segment.
                        float segment = cell.intersectSegment(relX, relY, eyeZ, hitX - eyeX, hitY - eyeY, hitZ - eyeZ, object.x, object.y, object.z);
                        // A blocking hit inside the segment (0 to 1) hides the object from the
                        // eye, so it is skipped and the next object is tried.
                        if (!(segment < 0.0F) && !(segment > 1.0F)) {
                            continue;
                        }
                        PackedTile data = object.data;
                        // Type 15 objects run their trigger with the stored argument and are
                        // removed instead of being picked up or handled.
                        if (data.type == 15) {
                            runTrigger(data.argument);
                            cell.removeObject(object);
                        } else if (entityList.canPickUp(false)) {
                            entityList.pickUp(object);
                            cell.removeObject(object);
                        } else if (!cell.handleObject(object)) {
                            handlingZone.handle(object, cell, source);
                        }
                        // Only the first reachable, visible object is handled; the method returns
                        // before iterating further.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Index file layout: 8 skipped bytes, a little-endian entry count, then 12-byte entries whose
     * middle 4 bytes are an unsigned offset. Entry 2, for example, has its offset at byte 12 + 2 *
     * 12 + 4 = 40.
     */
    NamedLongArray loadIndexTable(String assetName) throws IOException {
        DataInputStream s = new DataInputStream(activity.getAssets().open(assetName));
        DataReader2.skipDataBytes(s, 8L);
        int n = DataReader2.readLittleInt(s);

        // read index entries
        NamedLongArray r = new NamedLongArray(assetName, n);
        for (int i = 0; i < n; i++) {
            DataReader2.skipDataBytes(s, 4L);
            r.values[i] = DataReader2.readLittleUnsignedInt(s);
            DataReader2.skipDataBytes(s, 4L);
        }
        s.close();
        return r;
    }

    void resetPausedFlag() {
        pauseState.paused = false;
    }

    void resumeGame() {
        GlRenderer.drainRenderQueue();
        // Queued render work is drained before asynchronous rendering is switched off.
        GlRenderer.setAsyncRendering(false);

        // An aborted load skips the minimap rebuild.
        if (gameState.aborted) return;

        rebuildMinimap();
    }

    void applyVolume(float p1) {
        SoundManager.setMusicVolume(p1);
    }

    void restoreState() {
        // Only state 3 restores; activeCount holds the state to return to and is set to -3 once it
        // has been used.
        if (gameState2 == 3) {
            gameState2 = activeCount;
            activeCount = -3;
            waitAndFlush();
        }
    }

    /**
     * The item header comes first, then count and limit.
     */
    void readEntityHeader(DataInputStream p1, PackedTile p2) throws IOException {
        readItemHeader(p1, p2);
        p2.count = DataReader2.readLittleInt(p1);
        p2.limit = DataReader2.readLittleInt(p1);
    }

    Entity createEffectA(BaseMarker p1, float p2, float p3, float p4, float p5, float p6, float p7, float p8, SpawnRecord p9) {
        ParticleEffect mesh = new ParticleEffect();
        Animated p = createTemplateD();
        mesh.origin = p;
        p.x = p2;
        p.y = p3;
        p.z = p4;
        mesh.marker = p1;

        if (p9 != null) {
            mesh.spawn = p9;
        } else {
            mesh.spawn = spawnDefaults.particleSpawn;
        }
        mesh.radius = 0.25F;

        mesh.dirX = p5;
        mesh.dirY = p6;
        mesh.dirZ = p7;

        // Speed is the length of the direction vector, which is not normalised: (3, 4, 0) gives 5.
        mesh.speed = (float) Math.sqrt(p5 * p5 + p6 * p6 + p7 * p7);
        mesh.lifetime = p8;
        return mesh;
    }

    void drawSprite(Cell p1, float p2, float p3, float p4, boolean p5) {
        if (!isDrawable(p1))
            return;

        if (p5) {
            audioPlayer.placeAt(0.0F, 0.0F, p4, audioPlayer.hitMarker);
        } else {
            audioPlayer.placeOnCell(p1, p2, p3, p4, audioPlayer.hitMarker);
        }
        tryApplyAt(p1, p2, p3, sample14);
    }

    BattleUnit createSprite(int p, int p1, int p2) {
        return createEntityByIndex(0, p, p1, p2);
    }

    /**
     * Returns -1 if loading did not reach stage 2, 0 when the time budget ran out and it must be
     * called again, and 1 once loading is done.
     */
    int runFrames() {
        long time = currentTime();

        // Stage 0 starts loading; startGame sets stage 1, so any other stage afterwards means
        // start failed.
        if (gameState.stage == 0) {
            startGame();
            if (gameState.stage != 1) {
                return -1;
            }
        }
        while (true) {
            // A negative result ends polling, 0 means no progress yet so the thread yields, and a
            // positive one polls again at once.
            int result = pollLoader();
            if (result < 0)
                break;

            // give control back after 50 ms
            if (currentTime() - time > 50L)
                return 0;
            if (result == 0)
                Thread.yield();
        }
        if (gameState.stage != 2)
            return -1;

        resetFrame2();
        return 1;
    }

    /**
     * Needs monsterDefA loaded first; an index outside its values throws, and a read failure
     * returns null.
     */
    Texture loadTexture(int p1) {
        try {
            DataInputStream s = new DataInputStream(activity.getAssets().open(monsterDefA.name));

            // The stored offset is a byte position from the start of the asset, so the stream must
            // be freshly opened before skipping.
            DataReader2.skipDataBytes(s, monsterDefA.values[p1]);
            Texture tex = GlRenderer.loadTexture(s, true, false, true);
            tex.id = p1;
            s.close();
            return tex;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    void loadMapSlot(int p1) {
        // Slot numbers are 1-based: 1 to 32 map to entries 0 to 31, anything else is ignored.
        p1--;
        if (p1 < 0 || p1 >= 32)
            return;
        try {
            loadModel(levelData.slots[p1].modelId);
            loadTextureById(levelData.slots[p1].textureId);
            // A negative overlay texture or sprite id means the slot has none.
            if (levelData.slots[p1].overlayTextureId >= 0)
                loadTextureById(levelData.slots[p1].overlayTextureId);
            if (levelData.slots[p1].spriteId >= 0)
                loadSprite(levelData.slots[p1].spriteId);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void loadSoundsProgressively(float p1) {
        if (indexTable.entries.length <= 0)
            return;
        // The progress share is spread evenly: with p1 = 0.4 and 8 entries each adds 0.05,
        // including entries with nothing to load.
        float loaderProgressTemp_A = p1 / indexTable.entries.length;
        try {
            for (int i = 0; i < indexTable.entries.length; i++) {
                if (indexTable.entries[i].frameCount > 0 || indexTable.entries[i].extraCount > 0) {
                    InputStream s = activity.getAssets().open(indexTable.assetName);
                    DataReader2.skipStreamBytes(s, indexTable.entries[i].offset);
                    GlRenderer.loadInto(indexTable.entries[i].handle, s);
                    s.close();
                }
                gameState.progress += loaderProgressTemp_A;
                // An abort is noticed after each entry, so at most one more entry loads after it
                // is raised.
                if (gameState.aborted)
                    return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void playSound(String p1) {
        renderer.playSound(p1);
    }

    int removeItem(Mover p1) {
        DungeonScreen screen = renderer;
        // Returns 1 only when the given mover is the held item, clearing it; otherwise 0 and
        // nothing changes.
        if (screen.heldItem == p1) {
            screen.heldItem = null;
            p1.inUse = false;
            clearHudFlag();
            return 1;
        }
        return 0;
    }

    /**
     * Same as readEntityHeader, followed by the indices.
     */
    void readLevelHeader(DataInputStream p1, PackedTile p2) throws IOException {
        readItemHeader(p1, p2);
        p2.count = DataReader2.readLittleInt(p1);
        p2.limit = DataReader2.readLittleInt(p1);

        readIndices(p1, p2);
    }

    Entity createParticle(BaseMarker p1, float p2, float p3, float p4, float p5, float p6, float p7, float p8, SpawnRecord p9) {
        SoundEffect entry = new SoundEffect();
        Animated p = createTowerTemplate();
        entry.origin = p;
        p.x = p2;
        p.y = p3;
        p.z = p4;
        entry.marker = p1;

        if (p9 != null) {
            entry.spawn = p9;
        } else {
            entry.spawn = spawnDefaults.soundSpawn;
        }
        entry.radius = 0.25F;

        entry.dirX = p5;
        entry.dirY = p6;
        entry.dirZ = p7;

        // Speed is the length of the unnormalised direction vector, as in createEffectA.
        entry.speed = (float) Math.sqrt(p5 * p5 + p6 * p6 + p7 * p7);
        entry.lifetime = p8;
        return entry;
    }

    void incrementCounter() {
        actionCount++;
    }

    BattleUnit createEntityByIndex(int p, int p1, int p2, int p3) {
        // p1 is the 1-based slot number; it is also passed on unchanged as the entity's slot.
        int index = p1 - 1;
        if (index >= 0 && index < 32) {
            try {
                MapSlot slot = levelData.slots[index];
                return createEntity(p, p1, p2, slot.modelId, slot.textureId, slot.overlayTextureId, slot.spriteId, p3);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    String getNameById(int p1) {
        return activeLayer.names[p1];
    }

    void startGame() {
        setupProjection();
        spriteBatch = new SpriteBatch(GlRenderer.scaleToInt(6));
        (textureBuffer = ByteBuffer.allocateDirect(65536)).order(ByteOrder.nativeOrder());
        bufferTexture = GlRenderer.createTextureFromBuffer(256, 256, true, textureBuffer);
        elapsedMicros = currentTime();

        GlRenderer.setAsyncRendering(true);
        // Stage 1 is what runFrames expects right after calling this.
        gameState.stage = 1;
        gameState.progress = 0.01F;

        // The loader thread is created and stored while dataLock is held, so code taking the same
        // lock always sees gameThread set.
        dataLock.lock();
        (gameThread = new Thread(new MapLoader())).start();
        dataLock.unlock();
    }

    /**
     * Same layout as loadIndexTable, read through a buffer.
     */
    NamedLongArray loadBufferedIndexTable(String assetName) throws IOException {
        DataInputStream s = new DataInputStream(new BufferedInputStream(activity.getAssets().open(assetName)));
        DataReader2.skipDataBytes(s, 8L);
        int n = DataReader2.readLittleInt(s);

        // read index entries
        NamedLongArray r = new NamedLongArray(assetName, n);
        for (int i = 0; i < n; i++) {
            DataReader2.skipDataBytes(s, 4L);
            r.values[i] = DataReader2.readLittleUnsignedInt(s);
            DataReader2.skipDataBytes(s, 4L);
        }
        s.close();
        return r;
    }

    void handleButton(int button) {
        // buttons 8..11 select the party slots
        if (button >= 8 && button <= 11) {
            // Buttons 8 to 11 give slots 0 to 3.
            int slot = button - 8;
            if (entityList.slots[slot].isAlive()) {
                Deck deck = entityList;
                Script member = deck.slots[slot];
                SceneObject equipped = member.equipped;
                // Category 5 equipment changes what a hero button does instead of simply selecting
                // the hero.
                if (equipped != null && equipped.data.category == 5) {
                    DungeonScreen screen = renderer;
                    if (screen.activeSlot == member) {
                        screen.closeSlot();
                        selectHero(slot);
                        return;
                    }
                    // While the deck has pending entries the hero is never selected; the slot menu
                    // opens only if that hero is ready.
                    if (deck.pending.size() > 0) {
                        if (entityList.slots[slot].isReady()) {
                            renderer.openSlotMenu(entityList.slots[slot]);
                        }
                        return;
                    }
                    selectHero(slot);
                    return;
                }
            }
            selectHero(slot);
        } else if (button != 12) {
            if (button == 13) {
                DungeonScreen screen = renderer;
                // Skill and command are read before clearSelection so they survive the clear.
                Skill skill = screen.selectedSkill;
                Command command = screen.selectedCommand;
                screen.clearSelection();
                if (skill != null) {
                    int actionId = skill.actionId;
                    // A skill with a positive action id wins; otherwise the command, if any, runs.
                    if (actionId > 0) {
                        performAction(actionId, skill);
                    } else if (command != null) {
                        performCommand(command);
                    }
                } else if (command != null) {
                    performCommand(command);
                }
            } else if (button == 14) {
                DungeonScreen screen = renderer;
                screen.activeSlot.use(screen.slotArgument);
                renderer.closeSlot();
            } else {
                // Panel buttons act only in state 0 or 5; in any other state they are ignored.
                int state = animState;
                if (state == 0) {
                    if (button == 1) {
                        openCharacterPanel();
                    } else if (button == 2) {
                        openInventoryPanel();
                    } else if (button == 3) {
                        openSpellPanel();
                    } else if (button == 4) {
                        openMapPanel();
                    } else if (button == 5) {
                        openJournalPanel();
                    } else if (button == 6) {
                        openOptionsPanel();
                    } else if (button == 7) {
                        openMenu();
                    }
                } else if (state == 5) {
                    // In state 5 the menu is closed first, so button 7 there only closes it.
                    closeMenu();
                    if (button == 1) {
                        openCharacterPanel();
                    } else if (button == 2) {
                        openInventoryPanel();
                    } else if (button == 3) {
                        openSpellPanel();
                    } else if (button == 4) {
                        openMapPanel();
                    } else if (button == 5) {
                        openJournalPanel();
                    } else if (button == 6) {
                        openOptionsPanel();
                    }
                }
            }
        }
    }

    void loadLevel(String assetName) throws IOException {
        clearLevel();
        clearObjects();
        resetView();
        byte[] header = new byte[4];
        DataInputStream stream = new DataInputStream(new BufferedInputStream(activity.getAssets().open(assetName)));
        // The 4 header bytes are read but never checked.
        stream.readFully(header);
        int i = 0;
        DataReader2.skipRecord(stream);
        DataReader2.skipRecord(stream);
        readLevelInfo(stream);
        int cellCount = DataReader2.readLittleInt(stream);
        levelMap = new LevelMap();
        Layer layer = new Layer();
        levelMap.addLayer(layer);
        int layerIndex = 0;
        int loadingStep = 0;
        for (int n = 0; n < cellCount; n++) {
            Cell cell = readCell(stream);
            // Cells are read in layer runs; the current layer changes only when a cell names a
            // different index.
            if (cell.layerIndex != layerIndex) {
                int size = levelMap.layers.size();
                // add the missing layers up to the cell's one
                if (cell.layerIndex >= size) {
                    // Adds layers up to and including the cell's index: with 1 layer and index 3,
                    // three layers are added, giving 4.
                    for (int k = 0; k <= cell.layerIndex - size; k++) {
                        levelMap.addLayer(new Layer());
                    }
                }
                layer = (Layer) levelMap.layers.get(cell.layerIndex);
                layerIndex = cell.layerIndex;
            }
            if (cell.type == 2) {
                startLayer = layer;
                startCell = cell;
                // Spawn coordinates are added, not assigned, so they end as their earlier value
                // plus every type 2 cell position.
                spawnX += cell.x;
                spawnY += cell.y;
            }
            layer.add(cell);
            // The loading indicator advances every 1024 cells and cycles through steps 0 to 3.
            if (n % 1024 == 0) {
                loadingStep++;
                showLoadingStep(loadingStep % 4);
            }
        }
        int size = levelMap.layers.size();
        // One timer per layer, all starting at 0.
        timers = new long[size];
        for (; i < size; i++) {
            ((Layer) levelMap.layers.get(i)).finish();
            timers[i] = 0L;
        }
        stream.close();
        rebuildMinimap();
        onLevelLoaded();
    }

    void playSoundAt(String p1, int p2, float p3, float p4, float p5) {
        renderer.playSoundAt(p1, p2, p3, p4, p5);
    }

    void endLevelCleanup() {
        clearSelection();
        clearHudFlag();
    }

    /**
     * Field order is name id, flags, argument, all little-endian; the name id indexes
     * activeLayer.names, so activeLayer must be loaded first.
     */
    void readItemHeader(DataInputStream p2, PackedTile p3) throws IOException {
        p3.name = getNameById(DataReader2.readLittleInt(p2));
        p3.flags = DataReader2.readLittleInt(p2);
        p3.argument = DataReader2.readLittleInt(p2);
    }

    Entity createBullet(BaseMarker p1, float p2, float p3, float p4, float p5, float p6, float p7, float p8, SpawnRecord p9) {
        BoxShape mesh = new BoxShape();
        Animated p = createEmitterTemplate();
        mesh.origin = p;
        p.x = p2;
        p.y = p3;
        p.z = p4;
        mesh.marker = p1;

        if (p9 != null) {
            mesh.spawn = p9;
        } else {
            mesh.spawn = spawnDefaults.boxSpawn;
        }
        mesh.radius = 0.25F;

        mesh.dirX = p5;
        mesh.dirY = p6;
        mesh.dirZ = p7;

        // Speed is the length of the unnormalised direction vector, as in createEffectA.
        mesh.speed = (float) Math.sqrt(p5 * p5 + p6 * p6 + p7 * p7);
        mesh.lifetime = p8;
        return mesh;
    }

    void drawOverlay(Cell p1) {
        if (!isDrawable(p1))
            return;

        // A null cell is placed at a fixed position instead of on a cell.
        if (p1 == null)
            audioPlayer.placeAt(1.0F, 1.0F, 0.5F, audioPlayer.overlayMarker);
        else
            audioPlayer.placeOnCell(p1, 1.0F, 1.0F, 0.5F, audioPlayer.overlayMarker);
    }

    BattleUnit createEntity(int team, int slot, int variant, int modelId, int textureId, int overlayTextureId, int spriteId, int drop) throws IOException {
        BattleUnit mesh = createStep(slot, variant);
        mesh.model = loadModelAt(modelId);

        // A non-negative overlay texture adds a second layer; a negative one keeps a single layer.
        if (overlayTextureId >= 0) {
            mesh.layerCount = 2;
        } else {
            mesh.layerCount = 1;
        }

        (mesh.layers = new Node[mesh.layerCount])[0] = createLayerA(0, textureId);
        if (overlayTextureId >= 0)
            mesh.layers[1] = createLayerB(1, overlayTextureId, 2);

        if (spriteId >= 0)
            mesh.sprite = loadAssetAt(spriteId);

        mesh.scaleX = 1.0F;
        mesh.scaleY = 1.0F;
        mesh.offset = 0.0F;

        mesh.rotX = 0.0F;
        mesh.rotY = 0.0F;
        mesh.rotZ = 0.0F;
        // (0, 0, 0, 1) is the identity rotation.
        mesh.rotW = 1.0F;

        MathUtil.setRotationTranslation(0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F, mesh.transform);

        mesh.team = team;
        mesh.state = 0;
        mesh.target = -1;
        mesh.timer = 0.0F;

        // Loot is created only for a positive drop; it holds item id 1 in that amount.
        if (drop > 0) {
            DropTable loot = new DropTable();
            loot.ids[0] = 1;
            loot.amounts[0] = drop;
            mesh.loot = loot;
        }
        mesh.init();
        return mesh;
    }

    void loadResources(DataInputStream p1) throws IOException {
        // read asset list
        byte n = p1.readByte();
        for (int i = 0; i < n; i++) {
            byte c = p1.readByte();

            if (c == 1) {
                dungeonMap = readNamedMap(DataReader2.readNullTerminatedString(p1));
            } else if (c == 2) {
                indexTable = loadMapHeader(DataReader2.readNullTerminatedString(p1));
            } else if (c == 3) {
                animBank = loadAssetIndex(DataReader2.readNullTerminatedString(p1));
            } else if (c == 9) {
                inputHandler = loadAtlas2(DataReader2.readNullTerminatedString(p1));
            }
        }

        (frames = new CollisionBox[1])[0] = new CollisionBox();
        CollisionBox box = frames[0];
        box.minX = -0.1F;
        box.minY = -0.1F;
        box.minZ = 0.0F;
        box.maxX = 0.1F;
        box.maxY = 0.1F;
        box.maxZ = 0.2F;
        box.id = -2;

        playMusic("dac_intro.ogg");

        sample0 = openSampleBuffer(0);
        sample1 = openSampleBuffer(1);
        sample2 = openSampleBuffer(2);
        sample3 = openSampleBuffer(3);
        sample4 = openSampleBuffer(4);
        sample5 = openSampleBuffer(5);
        sample6 = openSampleBuffer(6);
        sample7 = openSampleBuffer(7);
        sample8 = openSampleBuffer(8);
        sample55 = openSampleBuffer(55);
        sample68 = openSampleBuffer(68);
        sample9 = openSampleBuffer(9);
        sample10 = openSampleBuffer(10);
        sample64 = openSampleBuffer(64);
        sample11 = openSampleBuffer(11);
        sample12 = openSampleBuffer(12);
        sample13 = openSampleBuffer(13);
        sample14 = openSampleBuffer(14);
        sample70 = openSampleBuffer(70);
        sample71 = openSampleBuffer(71);
        sample69 = openSampleBuffer(69);
        sample62 = openSampleBuffer(62);
        sample72 = openSampleBuffer(72);
        sample25 = openSampleBuffer(25);
        sample26 = openSampleBuffer(26);
        sample30 = openSampleBuffer(30);
        sample31 = openSampleBuffer(31);
        sample66 = openSampleBuffer(66);
        sample32 = openSampleBuffer(32);
        sample33 = openSampleBuffer(33);
        sample34 = openSampleBuffer(34);
        sample35 = openSampleBuffer(35);
        sample65 = openSampleBuffer(65);
        sample67 = openSampleBuffer(67);

        sample78 = openSampleBuffer(78);
        sample80 = openSampleBuffer(80);
        sample109 = openSampleBuffer(109);
        sample73 = openSampleBuffer(73);
        sample81 = openSampleBuffer(81);
        sample82 = openSampleBuffer(82);
        sample83 = openSampleBuffer(83);

        sample86 = openSampleBuffer(86);
        sample87 = openSampleBuffer(87);
        sample88 = openSampleBuffer(88);
        sample89 = openSampleBuffer(89);
        sample90 = openSampleBuffer(90);
        sample91 = openSampleBuffer(91);
        sample92 = openSampleBuffer(92);
        sample93 = openSampleBuffer(93);
        sample94 = openSampleBuffer(94);
        sample95 = openSampleBuffer(95);

        sample96 = openSampleBuffer(96);
        sample97 = openSampleBuffer(97);
        sample98 = openSampleBuffer(98);
        sample99 = openSampleBuffer(99);
        sample100 = openSampleBuffer(100);
        sample101 = openSampleBuffer(101);
        sample102 = openSampleBuffer(102);
        sample103 = openSampleBuffer(103);
        sample106 = openSampleBuffer(106);
        sample107 = openSampleBuffer(107);
        sample111 = openSampleBuffer(111);

        // Everything up to endLoading is loaded between these two audio calls.
        audioPlayer.beginLoading();

        levelData = loadAtlas("Mtr.pk");
        resetState2Loader();
        // The progress list comes from the same stream, straight after the asset list.
        progressList = readProgressList(p1);
        // Loaded before any item header is read, since those resolve names through it.
        activeLayer = loadAnimation("en.pk");
        monsterDefA = loadIndexTable("ImgSpl.pkc");
        // monsterDefA must be loaded just before, because loadTexture takes its offsets from it.
        splashTexture = loadTexture(0);
        imageIndex = loadBufferedIndexTable("Img.pkc");
        attributes = loadAttributes("Attrib.pk");
        tileTable = buildTileTable("dummy");
        scripts = loadMapAsset("Scr.pk");

        audioPlayer.endLoading();
    }
}
