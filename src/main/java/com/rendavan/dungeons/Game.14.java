package com.rendavan.dungeons;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

// This file holds one part of the Game class. It covers the frame loop, touch and event
// routing, sprite and tile asset loading, and the save helpers. Members used here but
// declared in other parts of the class:
//   static final Tileset BASIC_TOWER
//   static final Tileset SNIPER_TOWER
//   boolean isMoveActive()
//   int writeSaveData(OutputStream stream)
//   Texture preloadSprite(int index)
//   boolean tryPushEntity(Bounds3 bounds, boolean flag)
//   boolean handleTouchDown(SpriteFrame event)
//   SpriteFrame handleTouchMove(SpriteFrame event)
//   void tryApplyAt(Cell cell, float x, float y, IndexPair pair)
//   void resetLogic()
//   long currentTime()
//   Texture loadSpriteFromAsset(NamedLongArray array, int index, boolean a, boolean b, boolean c)
//   void waitAndFlush()
//   void restartGame()
//   void reportStats(int count, int total, String label)
//   boolean isReadyForLoad()
//   void releaseBuffers()
//   void moveWithCollisions(float x, float y)
//   void loadTileChunk(Texture texture, NamedLongArray array, int index, int level, boolean z1, boolean z2, boolean z3)
//   int unpackSave(InputStream stream, boolean flag)
//   int runFrames()
//   void loadMapSlot(int index)
//   void handleKey(int key)
//   void readItemHeader(DataInputStream stream, PackedTile tile) throws IOException
//   void applyToSlots(SpawnRecord record, int first, int last, int extra)
//   GameState loadState(int id, int slot, String name)
//   Bounds3 toBounds(float x, float y)
//   boolean advanceSequence()
//   boolean isInView(Cell cell)
//   void setDrawing(boolean drawing)
//   void updateTiming()
//   void showToast(String message)
//   void throttleFrame()
//   void swapBuffers()
//   void resumeThread()
//   int getClampedLevel()
//   void tickAllObjects(long delta)
//   class ProgressBar
class Game {
    private static final Region scratchBuffer = new Region();
    static final Tileset easyDifficulty = new Tileset(2, 4, 2, 0.5f, 0x5DC);
    static final Tileset GRID_SMALL = new Tileset(3, 4, 2, 0.5f, 500);
    static final Tileset GRID_LARGE = new Tileset(4, 4, 2, 0.5f, 500);
    /**
     * Order is fixed: profileFor(i) indexes this array, so 0 is BASIC_TOWER and 1 is SNIPER_TOWER.
     */
    static final Tileset[] profiles = new Tileset[] {
        BASIC_TOWER,
        SNIPER_TOWER,
        easyDifficulty,
        GRID_SMALL,
        GRID_LARGE
    };
    static final int[] levelIds = new int[] { 1, 2, 3, 4 };
    /**
     * 0.70710677 is √2/2, the cosine of 45 degrees.
     */
    static final float[] DIAG_A = new float[] { 0f, 0.70710677f, 0.70710677f, 0f };
    static final float[] DIAG_B = new float[] { 0.70710677f, 0f, 0f, 0.70710677f };
    static final AnimationSpec DEFAULT_ANIMATION = new AnimationSpec(8, 4, 0.25f, 0.5f, 1000, false);
    float viewX;
    float viewY;
    IndexPair foreLayer;
    float lookDirX;
    Texture fontTexture;
    float lookDirY;
    Texture cursorTexture;
    Texture shadowTexture;
    IndexPair backLayer;
    long savedElapsed;
    long frameIntervalMs;
    volatile long clockStart;
    IndexPair bottomLayer;
    IndexPair shadowLayer;
    IndexPair midLayer;
    int mapWidth;
    SlotTable dungeonMap;
    int mapHeight;
    NamedLongArray monsterDefB;
    NamedLongArray monsterDefA;
    NamedLongArray monsterDefC;
    NamedLongArray itemDefs;
    IndexPair topLayer;
    LightMap lightMap;
    NamedLongArray tileDefs;
    IndexPair decalLayer;
    Texture lightmapTexture;
    Inventory inventory;
    IndexPair floorLayer;
    ByteBuffer vertexBuffer;
    Minimap minimap;
    IndexPair wallLayer;
    IndexPair ceilingLayer;
    DungeonScreen dialogs;
    World world;
    float cameraX;
    Cell hoverCell;
    IndexPair hazardLayer;
    float cameraY;
    Cell targetCell;
    float cameraZ;
    Overlay entityList = null;
    private float volume;
    long elapsedTotal;
    final Ruleset[] rulesets;
    Ruleset activeRuleset;
    float focusX;
    float focusY;
    float focusZ;
    float dirX;
    float dirY;
    float dirZ;
    final float tileSize;
    float lookDirZ;
    long frameDelta;
    int animationsValue;
    long maxFrameTime;
    long minFrameTime;
    long frameTimeSum;
    long frameCount;
    float shownMinFrameTime;
    float shownMaxFrameTime;
    float avgFrameTime;
    int gameMode;
    int turnCount;
    volatile boolean running;
    int pendingCount;
    boolean paused;
    boolean dirty;
    boolean deferred;
    boolean drawPending;
    boolean sceneReady;
    AtomicInteger pendingLoads;
    int countP;
    int countQ;
    int countR;
    int countS;
    Stats stats;
    final GameTimer gameTimer;
    final SpinLock state;
    int errorFlags;
    EventQueue eventQueue;
    SpriteFrame syntheticEvent;
    DragState collisionHandler;
    Target touchState;
    Marker[] markers;
    float baseScale;
    float currentScale;
    float lightLevel;
    int viewFlags;
    Hud hud;
    List pendingActions;
    Weather weather;
    SpawnRecord drawCommands;
    EffectSystem audioPlayer;
    Track musicTrack;
    Track ambientTrack;
    boolean finished;
    List messages;
    final ProgressBar progressBar;
    MainActivity activity;
    String mapName;

    // Blends two neighbouring entries of the tint table over a 4000 ms cycle.
    float angleFromTime()
    {
        // Example: animationsValue 1100 gives st 5.5, so entries 5 and 6 are weighted 0.5 each.
        // The value wraps at 4000 in renderFrame, so stFrame stays in 0..19.
        float st = animationsValue / 4000.0f * 20.0f;
        int stFrame = (int)st;
        float stFraction = st - stFrame;
        int glowFrame = (int)stFrame % 20;

        return (1.0f - stFraction) * DungeonCard.tintTable[glowFrame] + stFraction * DungeonCard.tintTable[glowFrame + 1];
    }

    void onRestart() {
        restartGame();
    }

    Texture getFrameCopy(int index) {
        return loadSpriteFromAsset(monsterDefB, index, true, false, true);
    }

    void processEvents() {
        swapBuffers();
        while (true) {
            SpriteFrame event = pollEvent();
            if (event == null) {
                return;
            }
            Ruleset ruleset = activeRuleset;
            // An event goes first to an enabled ruleset, then to the dialogs, and only then to
            // game dispatch.
            if (ruleset != null && ruleset.enabled && ruleset.handleEvent(event)) {
                continue;
            }
            int result = dialogs.dispatchTouch(event);
            if (result > 0) {
                // A dialog result of 100 is consumed without a key. Other positive results are
                // forwarded as key codes.
                if (result != 100) {
                    handleKey(result);
                }
                continue;
            }
            dispatchEvent(event);
        }
    }

    // Sprite based on existing sheets
    void drawFrameA(Texture sprite) {
        loadTileChunk(sprite, this.monsterDefC, sprite.index, getClampedLevel(), true, false, true);
    }

    void showFloatingText(String text, int style, int time, float x, float y, float z) {
        dialogs.showFloatingText(text, style, time, x, y, z);
    }

    void shutdown() {
        progressBar.reset();
        progressBar.clear();
        resumeThread();
        releaseBuffers();
        setDrawing(false);
    }

    void readSpriteDataA(DataInputStream stream, PackedTile packed) throws IOException {
        readItemHeader(stream, packed);
        packed.primaryValue = IoUtils.readLittleInt(stream);
    }

    AnimatedTile createTemplateA() {
        AnimatedTile template = new AnimatedTile();
        template.model = loadFrame(185);
        template.tileset = profileFor(1);
        template.offsetX = 0.5f;
        template.offsetY = 0.5f;
        return template;
    }

    void drawEntity(Cell localGroup, float x, float y, float z, Node2 effect) {
        if (isInView(localGroup)) {
            // Shifts the effect along the view direction by z. The effect itself is spawned at
            // height 0.
            float renderX = x + lookDirX * z;
            float renderY = y + lookDirY * z;
            this.audioPlayer.spawnEffect(localGroup, renderX, renderY, 0, effect);
        }
    }

    SpriteRef createSprite(int kind, int frameIndex) {
        return createSpriteWithLayer(kind, frameIndex, 0);
    }

    // Picks a detail tier from the heap limit: 1 below 64 MB, 2 below 128 MB, else 0.
    int getMemoryClass() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        if (maxMemory < 67108864L) {
            return 1;
        }
        if (maxMemory < 134217728L) {
            return 2;
        }
        return 0;
    }

    boolean initAudio() {
        int channels = AudioEngine.allocateChannels(16);
        AudioEngine.setVolume(volume);
        // Fewer than 16 channels sets error bit 1, but any channel at all counts as success.
        if (channels < 16) {
            errorFlags |= 1;
        }
        return channels > 0;
    }

    // Loads the slot's texture on first use and counts the reference.
    Texture loadFrame(int index) {
        Slot slot = this.dungeonMap.slots[index];
        // state counts references, and the texture is read only when both counters are zero. Every
        // call adds one reference, including repeat calls from the template and sprite builders.
        if (slot.state == 0 && slot.count == 0) {
            try {
                DataInputStream stream = new DataInputStream(activity.getAssets().open(this.dungeonMap.name));
                // The slot's timeout value is used as the byte offset of its texture inside the
                // map asset.
                IoUtils.skipDataBytes(stream, this.dungeonMap.slots[index].timeout);
                this.dungeonMap.slots[index].owner = Gfx.loadTextureDefault(stream, true);
                this.dungeonMap.slots[index].owner.index = index;
                stream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        Slot cell = this.dungeonMap.slots[index];
        cell.state++;
        return cell.owner;
    }

    void saveGame(OutputStream stream) {
        // The flush runs even when the stream is null.
        waitAndFlush();
        if (stream == null) { return; }

        int result = writeSaveData(stream);
        // 0 means saved, a negative value an error, and a positive value a notice.
        if (result == 0)
        {
            showToast(StringTable2.savedMessage);
        } else {
            if (result < 0){
                dialogs.sendCommand(3, true, StringTable2.errorTitle /*title*/, StringTable2.saveFailedMessage /* message*/, null, 4);
            } else {
                dialogs.sendCommand(3, true, StringTable2.saveNoticeTitle /*title*/, StringTable2.saveNoticeMessage /* message*/, null, 4);
            }
        }
    }

    void loadSpriteSheetA(Texture screen) {
        try {
            DataInputStream stream = new DataInputStream((activity.getAssets()).open(this.monsterDefA.name));
            IoUtils.skipDataBytes(stream, this.monsterDefA.values[screen.index]);
            Gfx.readTextureInto(screen, stream, true, false, true);
            stream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    void restoreClock() {
        // Backdates the start so elapsedTime() resumes from savedElapsed. Example: now 10000 with
        // 3000 saved gives a start of 7000.
        clockStart = currentTime() - savedElapsed;
    }

    void enterPlayMode() {
        int mode = gameMode;
        // Only modes 0 and 2 enter play; mode 1 is left unchanged. Leaving mode 2 also clears the
        // counters and stats.
        if (mode == 0) {
            resetLogic();
            gameMode = 1;
            // clearFlag(1) restores currentScale to this base value.
            baseScale = 0.18f;
            currentScale = 0.18f;
        } else if (mode == 2) {
            resetLogic();
            gameMode = 1;
            countS = 0;
            countQ = 0;
            countR = 0;
            countP = 0;
            baseScale = 0.18f;
            currentScale = 0.18f;
            stats.reset();
        }
    }

    void readSpriteDataB(DataInputStream stream, PackedTile packed) throws IOException {
        readItemHeader(stream, packed);
        packed.primaryValue = IoUtils.readLittleInt(stream);
        packed.secondaryValue = IoUtils.readLittleInt(stream);
    }

    AnimatedTile createTemplateB() {
        AnimatedTile template = new AnimatedTile();
        template.model = loadFrame(42);
        template.tileset = profileFor(0);
        template.offsetX = 0.5f;
        template.offsetY = 0.5f;
        return template;
    }

    void drawSimple(Cell localGroup, Node2 effect) {
        if (isInView(localGroup)) {
            float range = 1f;
            float height = 0;
            this.audioPlayer.spawnEffect(localGroup, range, range, height, effect);
        }
    }

    SpriteRef createSpriteWithLayer(int kind, int frameIndex, int layer) {
        SpriteRef sprite = new SpriteRef();
        sprite.layer = layer;
        sprite.kind = kind;
        // Every sprite starts at frame 0 and adds one reference to its texture slot.
        sprite.frame = 0;
        sprite.texture = loadFrame(frameIndex);
        return sprite;
    }

    // Turns queued input into tap, drag, release and long-press events.
    SpriteFrame pollEvent() {
        // Touch phase picks the path: 3 emits a release, 256 coalesces moves, any other non-zero
        // phase feeds handleTouchMove, and 0 feeds handleTouchDown. Synthetic events reuse the one
        // syntheticEvent object, so a returned event is overwritten by the next synthetic one and
        // must not be kept.
        Target T = touchState;
        int phase = T.phase;
        if (phase > 0) {
            if (phase == 3) {
                SpriteFrame event = syntheticEvent;
                event.type = 2;
                float x = event.x = T.x;
                float y = event.y = T.y;
                event.startX = x;
                event.startY = y;
                T.phase = 0;
                T.pressed = false;
                T.moved = false;
                T.holdTime = -1L;
                return event;
            }
            if (phase == 256) {
                SpriteFrame evt = eventQueue.poll();
                if (evt != null) {
                    // -1 marks that no move was seen, so a move with a negative coordinate is
                    // dropped by the test below.
                    float lastX = -1.0f;
                    float lastY = -1.0f;
                    // A press or release returns at once and ends the drain. Moves only record
                    // their position, so a burst of moves becomes one event at the last position.
                    for (; evt != null; evt = eventQueue.poll()) {
                        int type = evt.type;
                        if (type == 1) {
                            T.phase = 0;
                            T.pressed = true;
                            T.holdTime = 0L;
                            float x = T.x = evt.x;
                            float y = T.y = evt.y;
                            evt.startX = x;
                            evt.startY = y;
                            return evt;
                        }
                        if (type == 2) {
                            T.phase = 0;
                            T.pressed = false;
                            T.moved = false;
                            T.holdTime = -1L;
                            evt.startX = T.x;
                            evt.startY = T.y;
                            return evt;
                        }
                        if (type == 256) {
                            lastX = evt.x;
                            lastY = evt.y;
                        }
                    }
                    if (lastX >= 0.0f) {
                        evt = syntheticEvent;
                        evt.type = 256;
                        evt.x = lastX;
                        evt.y = lastY;
                        evt.startX = lastX;
                        evt.startY = lastY;
                    }
                }
                return evt;
            }
            SpriteFrame evt;
            for (evt = eventQueue.poll(); evt != null; evt = eventQueue.poll()) {
                evt = handleTouchMove(evt);
                if (evt != null) {
                    break;
                }
            }
            // With nothing queued and the finger still down, hold time grows by frameDelta each
            // call. After 250 ms a type 1 event is emitted and the phase drops to 0.
            if (evt == null && T.pressed) {
                long held = T.holdTime;
                if (held >= 0L && (T.holdTime = held + frameDelta) > 250L) {
                    T.phase = 0;
                    evt = syntheticEvent;
                    evt.type = 1;
                    float x = evt.x = T.x;
                    float y = evt.y = T.y;
                    evt.startX = x;
                    evt.startY = y;
                }
            }
            return evt;
        }
        SpriteFrame evt = eventQueue.poll();
        if (evt != null) {
            // Events that handleTouchDown rejects are consumed and discarded, not left in the
            // queue.
            do {
                if (handleTouchDown(evt)) {
                    return evt;
                }
                evt = eventQueue.poll();
            } while (evt != null);
            return evt;
        }
        if (T.pressed) {
            long held = T.holdTime;
            // The long press fires once per press. Setting holdTime to -1 stops further
            // accumulation, since only values of 0 or more advance.
            if (held >= 0L && (T.holdTime = held + frameDelta) > 700L) {
                T.holdTime = -1L;
                evt = syntheticEvent;
                evt.type = 3;
                float x = evt.x = T.x;
                float y = evt.y = T.y;
                evt.startX = x;
                evt.startY = y;
            }
        }
        return evt;
    }

    // Loads the basic map slots and sprites once.
    void registerDefaults() {
        // finished guards against a second load of the slots and sprites.
        if (finished == false) {
            loadMapSlot(1);
            loadMapSlot(25);
            loadMapSlot(6);
            loadMapSlot(15);
            loadMapSlot(16);
            loadMapSlot(27);
            loadMapSlot(30);
            loadMapSlot(32);

            preloadSprite(42);
            preloadSprite(43);
            preloadSprite(126);
            preloadSprite(185);
            preloadSprite(186);
            preloadSprite(187);
            preloadSprite(221);
            preloadSprite(226);
            preloadSprite(11);

            finished = true;
        }
    }

    TextPack loadTextPack(String path) throws IOException {
        DataInputStream stream = new DataInputStream(activity.getAssets().open(path));
        // Skips a 20-byte header. Three counted string lists follow in the order names, titles,
        // descriptions.
        IoUtils.skipDataBytes(stream, 8L);
        IoUtils.skipDataBytes(stream, 12L);
        TextPack pack = new TextPack(path);
        int nameCount = IoUtils.readLittleInt(stream);
        pack.names = new String[nameCount];
        for (int i = 0; i < nameCount; i++) {
            pack.names[i] = IoUtils.readString(stream);
        }
        int titleCount = IoUtils.readLittleInt(stream);
        pack.titles = new String[titleCount];
        for (int i = 0; i < titleCount; i++) {
            pack.titles[i] = IoUtils.readString(stream);
        }
        int descriptionCount = IoUtils.readLittleInt(stream);
        pack.descriptions = new String[descriptionCount];
        for (int i = 0; i < descriptionCount; i++) {
            pack.descriptions[i] = IoUtils.readString(stream);
        }
        stream.close();
        return pack;
    }

    void loadGame(InputStream stream) {
        waitAndFlush();
        if (stream == null) { return; }
        int flags = unpackSave(stream, true);
        // -3 has its own rejection message; any other negative value is a generic failure.
        if (flags == -3) {
            dialogs.sendCommand(3, true, StringTable2.errorTitle /*title*/, StringTable2.loadRejectedMessage /* message*/, null, 4);
        } else if (flags < 0){
            dialogs.sendCommand(3, true, StringTable2.errorTitle /*title*/, StringTable2.loadFailedMessage /* message*/, null, 4);
        } else {
            dialogs.sendCommand(3, true, StringTable2.loadedTitle /*title*/, StringTable2.loadedMessage /* message*/, null, 4);
        }
    }

    void loadSpriteSheetB(Texture screen) {
        try {
            DataInputStream stream = new DataInputStream((activity.getAssets()).open(this.monsterDefB.name));
            IoUtils.skipDataBytes(stream, this.monsterDefB.values[screen.index]);
            Gfx.readTextureInto(screen, stream, true, false, true);
            stream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    void clearFlag(int flag) {
        if (flag == 1) {
            currentScale = baseScale;
        } else if (flag == 2) {
            if (entityList != null) {
                for (int i = 0; i < entityList.count; i++) {
                    entityList.members[i].setHighlight(0);
                }
            }
        } else if (flag == 4 && entityList != null) {
            for (int i = 0; i < entityList.count; i++) {
                entityList.members[i].setSelected(0);
            }
        }
        // Side effects run only for exactly 1, 2 or 4. A combined value such as 3 still clears
        // both bits but skips the side effects.
        viewFlags = ~flag & viewFlags;
    }

    void readValueList(DataInputStream stream, PackedTile packed) throws IOException {
        // The count is one unsigned byte, 0 to 255. At zero or end of stream (-1), values keeps
        // its previous contents.
        int count = stream.read();
        if (count > 0) {
            packed.values = new int[count];
            for (int i = 0; i < count; i++) {
                packed.values[i] = IoUtils.readLittleInt(stream);
            }
        }
    }

    AnimatedTile createTemplateC() {
        AnimatedTile template = new AnimatedTile();
        template.model = loadFrame(221);
        template.tileset = null;
        template.offsetX = 0.5f;
        template.offsetY = 0.5f;
        return template;
    }

    void drawWithFlip(Cell localGroup, float x, float y, float z, boolean flipped) {
        if (isInView(localGroup)) {
            if (flipped) {
                audioPlayer.spawnEmitterBurst(0, 0, z, audioPlayer.doorSmoke);
            }
            else {
                audioPlayer.spawnEffect(localGroup, x, y, z, audioPlayer.doorSmoke);
            }
            tryApplyAt(localGroup, x, y, this.midLayer);
        }
    }

    Emitter createParticle(int emitterType, float a, float b, float c, int d, boolean allowInfinite) {
        return this.audioPlayer.createProjectile(emitterType, d, a, b, c, allowInfinite);
    }

    Tileset profileFor(int index) {
        return profiles[index];
    }

    // Derives the frame interval from the display's refresh rate, between 5 and 16 ms.
    DisplayMode configureDisplay(int width, int height) {
        DisplayMode mode = activity.selectDisplayMode(width, height);
        float rate = mode.refreshRate;
        // Examples: 60 Hz gives 16.47, truncated to 16 ms; 144 Hz gives 6 ms; 240 Hz gives 3.97
        // and is raised to 5 ms.
        if (rate < 60.0f) {
            frameIntervalMs = 16L;
        } else if ((frameIntervalMs = (long) (1000.0f / rate - 0.2)) < 5L) {
            frameIntervalMs = 5L;
        }
        return mode;
    }

    SlotTable loadSlotTable(String path) throws IOException {
        // Layout: an 8-byte header, a little-endian slot count, then 16 bytes per slot: a 4-byte
        // id, an 8-byte offset and 4 skipped bytes. The stream is buffered because the reads are
        // small.
        DataInputStream stream = new DataInputStream(new BufferedInputStream(activity.getAssets().open(path)));
        IoUtils.skipDataBytes(stream, 8L);
        int count = IoUtils.readLittleInt(stream);
        SlotTable table = new SlotTable(path, count);
        for (int i = 0; i < count; i++) {
            table.slots[i].id = IoUtils.readLittleInt(stream);
            table.slots[i].timeout = IoUtils.readLittleLong(stream);
            IoUtils.skipDataBytes(stream, 4L);
        }
        stream.close();
        return table;
    }

    // Steps through running, loading and saving; returns 0 while a stage is still waiting.
    int updateState() {
        int stage = progressBar.stage;
        if (stage == 1) {
            int output = runFrames();
            if (output > 0) {
                if (isReadyForLoad()) {
                    progressBar.stage = 2;
                    return 0;
                }
                if (isMoveActive() || progressBar.isBusy()) {
                    progressBar.stage = 3;
                    return 0;
                }
            }
            return output;
        }
        if (stage == 2) {
            long lastupdate = currentTime();
            // Each call waits at most 50 ms and then returns 0, so the caller retries on its next
            // call instead of blocking.
            while (progressBar.loadResult == 1) {
                if (currentTime() - lastupdate > 50L) { return 0; }
                Thread.yield();
            }
            // Bit 2 of errorFlags records a load result of 3. Bit 4 records a save result of 3,
            // and bit 1 records a short audio allocation.
            if (progressBar.loadResult == 3) { errorFlags |= 2; }
            if (!isMoveActive() && !progressBar.isBusy()) {
                return 1;
            }
            progressBar.stage = 3;
            return 0;
        }
        if (stage == 3) {
            long lastupdate = currentTime();
            while (progressBar.saveResult == 1 || progressBar.isBusy()) {
                if (currentTime() - lastupdate > 50L) { return 0; }
                Thread.yield();
            }
            if (progressBar.saveResult == 3) {
                errorFlags |= 4;
            } else if (progressBar.saveResult == 4) {
                // Only a save result of 4 aborts with -1. Other finished results continue with 1.
                progressBar.status = 4;
                return -1;
            }
            return 1;
        }
        // An unknown stage returns -1.
        return -1;
    }

    // Reloads every referenced texture and advances the progress bar by a share per slot.
    void reloadTextures(float share) {
        Slot[] slots = dungeonMap.slots;
        if (slots.length > 0) {
            // Example: a share of 0.5 over 50 slots adds 0.01 per slot, unloaded ones included, so
            // a full pass adds exactly the share. Cancelling or an IOException stops partway.
            float step = share / slots.length;
            int i = 0;
            try {
                while (true) {
                    Slot[] current = dungeonMap.slots;
                    if (i >= current.length) {
                        return;
                    }
                    Slot slot = current[i];
                    // Only slots with a live reference are reloaded. Their existing Texture
                    // objects are refilled, so holders keep valid references.
                    if (slot.state > 0 || slot.count > 0) {
                        DataInputStream stream = new DataInputStream(activity.getAssets().open(dungeonMap.name));
                        IoUtils.skipDataBytes(stream, dungeonMap.slots[i].timeout);
                        Gfx.reloadTexture(dungeonMap.slots[i].owner, stream, true);
                        stream.close();
                    }
                    progressBar.progress += step;
                    if (progressBar.cancelled) {
                        return;
                    }
                    i++;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void setupDrawCommand(int id, int first, int last, int extra) {
        SpawnRecord record = drawCommands;
        record.kind = 1;
        record.startId = id;
        // The shared drawCommands record is reused, so each call overwrites the previous command.
        // Equal start and end ids select a single id.
        record.endId = id;
        record.offset = 0;
        record.delay = 0;
        applyToSlots(record, first, last, extra);
    }

    void renderFrame() {
        float x = viewX = focusX;
        float y = viewY = focusY;
        float dx = this.dirX;
        // The camera sits 0.6 behind the focus along the direction and 0.1 below it.
        this.cameraX = x - dx * 0.6f;
        float dy = this.dirY;
        this.cameraY = y - 0.6f * dy;
        this.cameraZ = focusZ - 0.1f;
        lookDirX = dx;
        lookDirY = dy;
        // World, dialogs and objects are advanced before the frame begins, so the draw shows this
        // frame's state.
        world.update(frameDelta);
        dialogs.update(frameDelta);
        tickAllObjects(frameDelta);
        Gfx.beginFrame();
        Gfx.setPerspective(Gfx.fieldOfView, Gfx.aspectRatio, 0.1f, 25.0f);
        // When advanceSequence returns true, the view is not set from the camera here.
        if (!advanceSequence()) {
            float eyeX = this.cameraX;
            float eyeY = this.cameraY;
            float eyeZ = this.cameraZ;
            Gfx.lookAt(eyeX, eyeY, eyeZ, eyeX + lookDirX, eyeY + lookDirY, eyeZ + lookDirZ, 0.0f, 0.0f, 1.0f);
        }
        Gfx.applyView();
        Gfx.setLightLevel(lightLevel);
        Gfx.bindTexture(1, lightmapTexture);
        Gfx.setRenderMode(0);
        world.draw();
        updateTiming();
        audioPlayer.update(frameDelta);
        // Frame time statistics overlay
        if ((viewFlags & 8) != 0) {
            long delta = frameDelta;
            if (delta > maxFrameTime) {
                maxFrameTime = delta;
            }
            if (delta < minFrameTime) {
                minFrameTime = delta;
            }
            long sum = frameTimeSum + delta;
            frameTimeSum = sum;
            long count = frameCount += 1L;
            // Stats cover windows of about one second. Times are shown as rates, so the longest
            // frame gives the lowest rate. Example: 60 frames summing 1002 ms show 59.9.
            if (sum >= 1000L) {
                avgFrameTime = (float) sum / count;
                shownMinFrameTime = minFrameTime;
                shownMaxFrameTime = maxFrameTime;
                frameTimeSum = 0L;
                frameCount = 0L;
                minFrameTime = 1000000L;
                maxFrameTime = 0L;
            }
            Gfx.setColor(1.0f, 1.0f, 1.0f);
            Gfx.useProgram(Gfx.textProgram);
            Gfx.applyProgram();
            Gfx.drawText(0, 0, IoUtils.format("%.1f  (%.1f - %.1f) R", 1000.0f / avgFrameTime, 1000.0f / shownMaxFrameTime, 1000.0f / shownMinFrameTime));
            Gfx.drawText(Gfx.screenWidth / 2, 0, IoUtils.format("click = %.1f  %.1f", InputView.clickX, InputView.clickY));
            Gfx.useProgram(Gfx.spriteProgram);
            Gfx.applyProgram();
            Gfx.drawSprite(0.0f, 0.0f, 0.02734375f, 0.02734375f, (int) InputView.clickX, (int) InputView.clickY, 7, 7, dialogs.uiTexture);
        }
        dialogs.draw();
        elapsedTotal += frameDelta;
        throttleFrame();
        // Wraps at 4000 to match the 4000 ms cycle in angleFromTime.
        animationsValue = (int) (animationsValue + frameDelta) % 4000;
    }

    void readSpriteDataC(DataInputStream stream, PackedTile packed) throws IOException {
        readItemHeader(stream, packed);
        packed.primaryValue = IoUtils.readLittleInt(stream);
        packed.secondaryValue = IoUtils.readLittleInt(stream);
    }

    AnimatedTile createTemplateD() {
        AnimatedTile template = new AnimatedTile();
        template.model = loadFrame(221);
        template.tileset = null;
        template.offsetX = 0.25f;
        template.offsetY = 0.25f;
        return template;
    }

    void drawWithFlipAlt(Cell localGroup, float x, float y, float z, boolean flipped) {
        if (isInView(localGroup)) {
            if (flipped) {
                audioPlayer.spawnEmitterBurst(0, 0, z, audioPlayer.crackDust);
            }
            else {
                audioPlayer.spawnEffect(localGroup, x, y, z, audioPlayer.crackDust);
            }
            tryApplyAt(localGroup, x, y, this.bottomLayer);
        }
    }

    GameState loadDefaultState(int id) {
        return loadState(id, -1, null);
    }

    long elapsedTime() {
        return currentTime() - clockStart;
    }

    void reportFlags(int flags) {
        if (flags != 0) {
            state.lock();
            int bits;
            if ((flags & 1) != 0) {
                bits = 1;
            } else {
                bits = 0;
            }
            // Bit 1 reports as 1 and bit 4 as 2; bit 2 is not reported. Example: flags 5 reports
            // 3.
            reportStats(8, (flags & 4) != 0 ? bits | 2 : bits, null);
            state.unlock();
        }
    }

    void readRuleset(DataInputStream stream) throws IOException {
        int index = stream.read();
        // The index is 1-based: byte 1 selects rulesets[0].
        activeRuleset = rulesets[index - 1];
        activeRuleset.load(stream);
    }

    void dispatchEvent(SpriteFrame event)
    {
        int type = event.type;
        if (type == 1) {
            moveWithCollisions(event.x, event.y);
        }
        else if (type == 2) {
            DragState drag = collisionHandler;
            // A release while dragging always ends the drag. The push is attempted only over the
            // hover cell, and a failed push starts dialog timer 1.
            if (drag.mode == 1) {
                if (drag.isOver(hoverCell)) {
                    Target location = touchState;
                    if (!tryPushEntity(toBounds(location.x, location.y), false))
                    {
                        dialogs.setTimer(1);
                    }
                }
                collisionHandler.reset();
            }
        }
        else if (type == 3) {
            DragState drag = collisionHandler;
            if (drag.mode == 1) {
                if (drag.isOver(hoverCell)) {
                    if (entityList.isReadyForSlot())
                    {
                        // The item is handed to the holder before its source removes it.
                        entityList.holdItem(collisionHandler.item);
                        DragState current = collisionHandler;
                        current.source.removeShotAndNotify(current.item);
                    } else {
                        showToast(StringTable2.cannotHoldMessage);
                    }
                }
                collisionHandler.reset();
            }
        }
    }

    void resetRulesets() {
        int length = rulesets.length;
        for (int i = 0; i < length; i++) {
            rulesets[i].reset();
        }
    }
}
