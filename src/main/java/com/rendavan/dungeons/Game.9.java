package com.rendavan.dungeons;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

class Game {
    static final SpinLock stateLock = new SpinLock();
    // Opposite side for each of the four directions
    static final int[] SWAP_ORDER = {1, 0, 3, 2};
    private static final Region scratchBuffer = new Region();
    static final Tileset easyDifficulty = new Tileset(2, 4, 2, 0.5f, 1500);
    static final float[] DIAG_A = {0.0f, 0.70710677f, 0.70710677f, 0.0f};
    static final Projectile3 SMALL_WALL = new Projectile3(4, 2, 0.5f, 600);
    static final Projectile3 SMALL_WALL_SHORT = new Projectile3(4, 2, 0.5f, 500);
    float cameraX;
    float cameraY;
    SpriteSheet bannerFrame;
    long elapsedMicros;
    TileMap pendingOrderO;
    long startTime;
    TileMap pendingOrderP;
    TileMap pendingOrderQ;
    TileMap pendingOrderT;
    int activeCount;
    int mapHeight;
    int cursorX;
    int viewWidth;
    World world;
    TileMap deferredQueue;
    int frameCounter2;
    int frameCount;
    int lastActionCount;
    Buffer2 frontBuffer;
    TileMap createUnit;
    Buffer2 backBuffer;
    SpriteSheet floorTiles;
    SlotGroup2 attribData;
    TileMap bottomLayer;
    EntryTable board;
    ProgressData[] layers2;
    TileMap orderSlotR0;
    Display renderer;
    TileMap chestSlots;
    Hud hud;
    long localTime;
    Cell currentTile;
    float dirX;
    Cell nextTile;
    boolean paused;
    SpriteSheet dirtWallSheet;
    boolean finished = false;
    Overlay entityList = null;
    private float fadeAlpha;
    long elapsedTotal;
    private long lastSaveTime;
    private short shortFlagB;
    SpritePool2 listenerA;
    Stage activeEffect;
    StepController activeLayer;
    float cameraTop;
    float dirY;
    final float playerRadius;
    long frameDelta;
    int countQ;
    long durationTotal;
    int countdown;
    volatile boolean running;
    volatile int busyFlag;
    volatile boolean ready;
    int countF2;
    boolean paused2;
    boolean finished2;
    int countQ2;
    int bonusCount;
    int selectedItemIndex;
    int animState;
    private final int[] countUnits;
    private final int[] keyStates;
    long lastSessionReportTime;
    long lastReportTime;
    long previousReportTime;
    final RefCounter clock;
    final SpinLock commandQueue;
    Tracker tracker;
    Recorder recorder;
    Hull[] hulls;
    float defaultScale;
    float timeScale;
    float fogDensity;
    int debugFlags;
    SceneState sceneState;
    MediaTrack music;
    MediaTrack ambience;
    MediaTrack jingle;
    MediaTrack fanfare;
    MediaTrack alarm;
    boolean sendHelpRequests;
    List activeItems;
    final Meter gameState;
    MainActivity activity;
    String playerName;
    String mapName;

    PackedTile loadRoom(int index) throws IOException {
        LevelSlot slot = attribData.slots[index];
        // A slot is parsed only on its first use; later calls return the cached owner and only
        // bump the count, so count acts as a reference count.
        if (slot.count == 0 && slot.state == 0) {
            DataInputStream stream = new DataInputStream(new BufferedInputStream(activity.getAssets().open(attribData.name)));
            // The stored time value is used as the byte offset of this record in the asset, taken
            // from the table read by loadAtlas.
            DataReader2.skipDataBytes(stream, attribData.slots[index].time);
            PackedTile tile = new PackedTile();
            attribData.slots[index].owner = tile;
            tile.index = index;
            tile.type = DataReader2.readLittleShort(stream);
            tile.variant = DataReader2.readLittleShort(stream);
            // Each reader must consume exactly its own payload, because the frame table is read
            // straight after it from the same stream.
            switch (tile.type) {
                case 1:
                    readFullRecord(stream, tile);
                    tile.category = 1;
                    if (tile.variant == 7) {
                        tile.flags = 2;
                    }
                    break;
                case 2:
                    readLevelHeader(stream, tile);
                    tile.category = 2;
                    break;
                case 3:
                    readLevelHeader(stream, tile);
                    tile.category = 3;
                    break;
                case 4:
                    readLevelHeader(stream, tile);
                    tile.category = 4;
                    break;
                case 5:
                    readLevelHeader(stream, tile);
                    tile.category = 5;
                    break;
                case 6:
                    readLevelHeader(stream, tile);
                    tile.category = 6;
                    break;
                case 7:
                    readLevelHeader(stream, tile);
                    tile.category = 7;
                    break;
                case 8:
                    readItemHeader(stream, tile);
                    tile.category = -1;
                    tile.flags = 16;
                    break;
                case 9:
                    readSpriteDataC(stream, tile);
                    tile.category = 0;
                    break;
                case 10:
                    readEntityHeader(stream, tile);
                    tile.category = -1;
                    break;
                case 11:
                    readSpriteDataB(stream, tile);
                    tile.category = 0;
                    break;
                case 12:
                    readItemHeader(stream, tile);
                    tile.category = -1;
                    break;
                case 13:
                    readSpriteDataB(stream, tile);
                    tile.category = 0;
                    break;
                case 14:
                    readTileHeader(stream, tile);
                    tile.category = 0;
                    break;
                case 15:
                    readItemHeader(stream, tile);
                    tile.category = -1;
                    break;
                case 16:
                    readTileSprite(stream, tile);
                    tile.category = 0;
                    tile.flags = 1;
                    break;
                case 17:
                    readItemHeader(stream, tile);
                    tile.category = 0;
                    tile.flags = 1;
                    break;
                case 18:
                    readRecordExtras(stream, tile);
                    tile.category = 2;
                    break;
                case 19:
                    readItemHeader(stream, tile);
                    tile.category = 0;
                    tile.flags = 1;
                    break;
                case 20:
                    readItemHeader(stream, tile);
                    tile.category = -1;
                    break;
                case 21:
                    readSpriteDataA(stream, tile);
                    tile.category = 0;
                    break;
                case 22:
                    readHeaderExtra(stream, tile);
                    tile.category = -1;
                    break;
                case 23:
                    readItemHeader(stream, tile);
                    tile.category = 0;
                    tile.flags = 1;
                    break;
                case 24:
                    readItemHeader(stream, tile);
                    tile.category = 0;
                    tile.flags = 1;
                    break;
                case 25:
                    readItemHeader(stream, tile);
                    tile.category = 2;
                    break;
                case 26:
                    readItemHeader(stream, tile);
                    tile.category = 0;
                    tile.flags = 1;
                    break;
                case 27:
                    readEntityHeader(stream, tile);
                    tile.category = 2;
                    break;
                case 28:
                    readTileLayers(stream, tile);
                    tile.category = 8;
                    tile.flags = 16;
                    break;
                case 29:
                    readTileLayers(stream, tile);
                    tile.category = 9;
                    break;
                case 30:
                    readLevelHeader(stream, tile);
                    tile.category = 10;
                    break;
                case 31:
                    readLevelHeader(stream, tile);
                    tile.category = 11;
                    break;
                case 32:
                    readItemHeader(stream, tile);
                    tile.category = 0;
                    tile.flags = 1;
                    break;
                case 33:
                    readItemHeader(stream, tile);
                    if (tile.variant == 2) {
                        tile.category = 0;
                    } else {
                        tile.category = -1;
                    }
                    break;
                // Unknown type codes are still parsed with the item-header layout and get category
                // -1.
                default:
                    readItemHeader(stream, tile);
                    tile.category = -1;
                    break;
            }
            tile.frames = readFrameTable(stream);
            stream.close();
        }
        LevelSlot slot2 = attribData.slots[index];
        slot2.count++;
        return slot2.owner;
    }

    void applyAttraction(EffectBase effect, TileMap map) {
        Cell cell = effect.script;
        // Only cells flagged by activateRoom play the sound, and only within 8 units of the
        // camera.
        if (cell.dirty) {
            float dx = cell.originX + effect.offsetX - this.cameraX;
            float dy = cell.originY + effect.offsetY - this.cameraY;
            float dist = (float) Math.sqrt(dx * dx + dy * dy);
            if (dist < 8.0f) {
                float strength = falloff(dist) * this.fadeAlpha;
                Validator.playSound(map.index, strength);
            }
        }
    }

    void setViewOffset(float x, float y) {
        this.renderer.scrollMessageLog(x, y);
    }

    /**
     * The layout must match the reader exactly: reward count and pairs, then for each cell its
     * count, its offsets with no length prefix, and per piece either a size or, only at the piece
     * index equal to count, an Effect's lastIndex.
     */
    void writeMapData(DataOutputStream stream) throws IOException {
        int size = board.rewards.size();
        stream.writeInt(size);
        for (int i = 0; i < size; i++) {
            KeyValue pair = (KeyValue) board.rewards.get(i);
            stream.writeInt(pair.key);
            stream.writeInt(pair.value);
        }
        for (int i = 0; i < this.board.cells.length; i++) {
            stream.writeInt(this.board.cells[i].count);
            if (this.board.cells[i].offsets != null) {
                for (int j = 0; j < this.board.cells[i].offsets.length; j++) {
                    stream.writeInt(this.board.cells[i].offsets[j]);
                }
            }
            Record[] pieces = this.board.cells[i].pieces;
            int j = 0;
            for (Record piece : pieces) {
                if (piece instanceof SizedEntity) {
                    stream.writeInt(((SizedEntity) piece).size);
                } else if (piece instanceof Effect && this.board.cells[i].count == j) {
                    stream.writeInt(((Effect) piece).lastIndex);
                }
                j++;
            }
        }
    }

    void stopTask() {
        StepController task = this.activeLayer;
        if (task != null) {
            task.clearAll();
            this.activeLayer = null;
        }
    }

    /**
     * Mirrors tryUseItem but uses the other direction slot and confirm panel, and pauses on
     * success; SWAP_ORDER gives the side of the neighbour that faces back.
     */
    boolean tryInteract() {
        boolean hasEntities = this.entityList.hasRate();
        boolean result = false;
        if (hasEntities) {
            int slot = getDirectionSlotAlt();
            Cell cell = this.currentTile.getSideSpecial(slot);
            if (cell != null) {
                result = tryRouteTo(cell, SWAP_ORDER[slot]);
            } else if (this.currentTile.hasFreeSide(slot)) {
                drawTitle();
            }
            this.renderer.activeTile2 = this.renderer.confirmPanel;
            if (!result) {
                setKnockback(0.1f);
            } else {
                this.paused = true;
            }
            return result;
        }
        // With no entities the smaller value is applied and no move is tried.
        setKnockback(0.02f);
        return false;
    }

    // Marks the room as active, updates its lock and charger effects, then recurses into neighbours up to maxDepth
    void activateRoom(Cell cell, int depth, int maxDepth) {
        cell.dirty = true;
        cell.locked = true;
        this.activeItems.add(cell);
        int size = cell.gates.size();
        int side = 0;
        for (int i = 0; i < size; i++) {
            EffectBase effect = (EffectBase) cell.gates.get(i);
            if (effect instanceof Lock) {
                Lock lock = (Lock) effect;
                float x = cell.originX + 1.0f;
                float y = cell.originY + 1.0f;
                int slot = lock.slot;
                // A slot of 0 means no effect exists yet; the new handle is stored so later
                // activations reuse it at the same position.
                if (slot == 0) {
                    lock.slot = applyRangeEffect(x, y, this.createUnit, -1);
                } else {
                    applyEffectAt(slot, x, y);
                }
            }
        }
        for (Trigger trigger : (List<Trigger>) cell.triggers) {
            // Only triggers in phase 2 are treated as chargers; the cast relies on that phase.
            if (trigger.getPhase() != 2) {
                continue;
            }
            Charger charger = (Charger) trigger;
            if (charger.state == 0) {
                int target = charger.target;
                if (target == 0) {
                    charger.target = applyRangeEffect(cell.originX + charger.offsetX, cell.originY + charger.offsetY, this.chestSlots, -1);
                } else {
                    applyEffectAt(target, cell.originX + charger.offsetX, cell.originY + charger.offsetY);
                }
            } else {
                // An inactive charger drops its effect and resets target to 0, so the next
                // activation creates a fresh one.
                int target = charger.target;
                if (target != 0) {
                    deleteBuffer(target);
                    charger.target = 0;
                }
            }
        }
        if (depth < maxDepth) {
            for (; side < 4; side++) {
                Cell neighbor = cell.neighbors[side];
                if (neighbor != null && !neighbor.locked) {
                    activateRoom(neighbor, depth + 1, maxDepth);
                }
            }
        }
    }

    boolean isCurrentRoom(Cell cell) {
        // The next tile counts as current only while animState is 1.
        return cell == this.currentTile || (this.animState == 1 && cell == this.nextTile);
    }

    void readEntity(DataInputStream stream, Body body) throws IOException {
        // The field order here is the save format, big-endian as DataInputStream reads it, unlike
        // the little-endian records in loadRoom.
        body.transform = loadSprite(stream.readShort());
        // read() returns 0 to 255, or -1 at end of stream, which makes the array size invalid.
        body.parts = new Fixture[body.partCount = stream.read()];
        for (int i = 0; i < body.partCount; i++) {
            body.parts[i] = readSpawnEntry(stream);
        }
        short shapeIndex = stream.readShort();
        // A negative index means the body has no shape.
        if (shapeIndex >= 0) {
            body.shape = loadAssetAt(shapeIndex);
        }
        body.positionX = stream.readFloat();
        body.positionY = stream.readFloat();
        body.positionZ = stream.readFloat();
        body.offsetX = stream.readFloat();
        body.offsetY = stream.readFloat();
        body.cosAngle = stream.readFloat();
        float sinAngle = body.sinAngle = stream.readFloat();
        MathUtil.setRotationTranslation(body.offsetX, body.offsetY, body.cosAngle, sinAngle, body.positionX, body.positionY, body.positionZ, body.matrix);
    }

    void sendLaunchPing() {
        // The lock is held for the whole call; the report itself runs later on its own thread.
        this.commandQueue.lock();
        reportStats(6, -1, null);
        this.commandQueue.unlock();
    }

    SlotGroup2 loadAtlas(String name) throws IOException {
        DataInputStream stream = new DataInputStream(new BufferedInputStream(activity.getAssets().open(name)));
        // Skips an 8-byte header; a count follows, then count pairs of little-endian index and
        // unsigned offset.
        DataReader2.skipDataBytes(stream, 8L);
        int count = DataReader2.readLittleInt(stream);
        SlotGroup2 group = new SlotGroup2(name, count);
        for (int i = 0; i < count; i++) {
            group.slots[i].index = DataReader2.readLittleInt(stream);
            group.slots[i].time = DataReader2.readLittleUnsignedInt(stream);
        }
        stream.close();
        return group;
    }

    void notifyAction(int index) {
        this.entityList.notifySlots(index);
    }

    void drawSpinningText(float x, float y, int index, String text) {
        float radius = Gfx.scaleToInt(256) * 0.5f;
        float halfWidth = Gfx.screenWidth * 0.5f;
        float halfHeight = Gfx.screenHeight * 0.5f;
        // One full turn takes 5000 index steps, since 5000 * PI / 2500 is 2 PI.
        double angle = (double) index * Math.PI / 2500.0;
        float cos = radius * (float) Math.cos(angle);
        float sin = radius * (float) Math.sin(angle);
        // These give the corners of a square of half-size radius, rotated by angle around the
        // screen centre.
        float diffA = cos - sin;
        float sumB = cos + sin;
        Gfx.useProgram(Gfx.alphaProgram);
        Gfx.setupScreen();
        // x sets the alpha of the frame and y the alpha of the text.
        Gfx.setUniformAlpha(x);
        Gfx.drawQuad(halfWidth - diffA, halfHeight - sumB, halfWidth + sumB, halfHeight - diffA, halfWidth - sumB, halfHeight + diffA, halfWidth + diffA, halfHeight + sumB, this.bannerFrame);
        Gfx.setUniformAlpha(1.0f);
        Gfx.setCurrentFont(2);
        int textWidth = Gfx.getTextWidthPx(text);
        int lineHeight = Gfx.getLineHeight();
        Gfx.setTextColor(1.0f, 1.0f, 1.0f, y);
        Gfx.useProgram(Gfx.fontProgram);
        Gfx.setupScreen();
        Gfx.drawString((Gfx.screenWidth - textWidth) / 2, (Gfx.screenHeight - lineHeight) / 2, text);
        Gfx.setCurrentFont(0);
        // Called once per frame, so it also advances the clock and throttles.
        this.elapsedTotal += this.frameDelta;
        throttleFrame();
    }

    void writeEntities(DataOutputStream stream) throws IOException {
        ProgressData[] layers = this.layers2;
        for (ProgressData layer : layers) {
            layer.write(stream);
        }
    }

    void waitAndFlush() {
        int attempts = 10;
        // Waits at most about one second, in 10 steps of 100 ms, for running to become true.
        while (!this.running && attempts > 0) {
            try {
                Thread.sleep(100L);
                attempts--;
            } catch (InterruptedException ex) {
            }
        }
        if (this.countdown < 0) {
            this.elapsedMicros = elapsedSincePause();
        }
        if ((this.busyFlag & 1) != 0) {
            // The loading view is hidden on the UI thread, as Android requires for view changes.
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    Game.this.activity.hideLoading();
                }
            });
        }
        // busyFlag is read above before it is cleared here.
        this.busyFlag = 0;
        this.ready = false;
        this.running = false;
    }

    boolean isBusy() {
        return this.entityList.hasActiveSlots();
    }

    void recordCollected(Unit unit) {
        this.viewWidth += unit.range;
        this.frameCounter2++;
        int type = unit.getAttackRange();
        // Types 29, 31 and 32 are also counted in frameCount.
        if (type == 29 || type == 31 || type == 32) {
            this.frameCount++;
        }
        this.listenerA.flush();
    }

    float falloff(float distance) {
        // Clamped to 1; for example a distance of 2 gives 10/(2+8) = 1, a distance of 4 gives
        // about 0.147, and 0 gives infinity, which clamps to 1.
        float value = 10.0f / (distance + distance * distance * distance);
        return value > 1.0f ? 1.0f : value;
    }

    ResourceHolder readFrameTable(DataInputStream stream) throws IOException {
        int count = stream.readUnsignedByte();
        // A count of 3 yields one primary target plus an array of 2; a count of 0 or 1 still reads
        // exactly one int.
        if (count > 1) {
            int extra = count - 1;
            ResourceArrayHolder arrayHolder = new ResourceArrayHolder(extra);
            arrayHolder.target = getFrameCopy(DataReader2.readLittleInt(stream));
            for (int i = 0; i < extra; i++) {
                arrayHolder.targets[i] = getFrameCopy(DataReader2.readLittleInt(stream));
            }
            return arrayHolder;
        }
        ResourceHolder holder = new ResourceHolder();
        holder.target = getFrameCopy(DataReader2.readLittleInt(stream));
        return holder;
    }

    void addScore(int value) {
        this.mapHeight += value;
        adjustScore(value);
    }

    void setDisplayAlpha(float alpha, int index) {
        this.renderer.drawOrbit(alpha, index);
    }

    void writeActiveTask(DataOutputStream stream) throws IOException {
        StepController task = this.activeLayer;
        if (task != null) {
            // Writes only the low byte of stage + 1; nothing at all is written when there is no
            // active task.
            stream.write(task.stage + 1);
            this.activeLayer.writeSaved(stream);
        }
    }

    void toggleFlagBit(int bit) {
        if ((this.debugFlags & bit) == 0) {
            applyStateFlags(bit);
        } else {
            applyFlags(bit);
        }
    }

    boolean tryUseItem() {
        if (this.entityList.hasRate()) {
            int slot = getDirectionSlot();
            Cell cell = this.currentTile.getSideSpecial(slot);
            boolean result;
            if (cell != null) {
                result = tryRouteTo(cell, SWAP_ORDER[slot]);
            } else {
                if (this.currentTile.hasFreeSide(slot)) {
                    drawTitle();
                }
                result = false;
            }
            this.renderer.activeTile2 = this.renderer.leftPanel;
            if (!result) {
                startMove(0.1f);
            } else {
                this.paused = false;
            }
            return result;
        }
        startMove(0.02f);
        return false;
    }

    boolean isNearPlayer(float x, float y, float radius) {
        float camX = this.cameraX;
        float camY = this.cameraY;
        // Tests the square around the point against a unit square centred on the camera; with a
        // radius of 0.25, x must lie within 0.75 of cameraX.
        return x + radius > camX - 0.5f && x - radius < camX + 0.5f && y + radius > camY - 0.5f && y - radius < camY + 0.5f;
    }

    void countStep() {
        this.lastActionCount++;
    }

    void addDefaultFlags() {
        addFlags(2);
    }

    void restartGame() {
        // The queue is drained before async rendering is turned off, so queued work does not run
        // after the reset.
        Gfx.drainRenderQueue();
        Gfx.setAsyncRendering(false);
        registerDefaults();
        this.defaultScale = 1.0f;
        this.timeScale = 1.0f;
        this.fogDensity = 1.0f;
        Wave wave = createParticle(0, 3.0f, 1.0f, 4.0f, 10, false);
        this.currentTile.addWave(wave);
        if (!this.gameState.enabled) {
            rebuildMinimap();
        }
    }

    void closeMenu() {
        this.entityList.updateAll();
    }

    void drawMessage(float alpha, String text) {
        // Text is drawn only in renderer state 9, but time still advances and the frame is still
        // throttled.
        if (this.renderer.getState() == 9) {
            Gfx.setCurrentFont(2);
            int textWidth = Gfx.getTextWidthPx(text);
            int lineHeight = Gfx.getLineHeight();
            Gfx.setTextColor(1.0f, 1.0f, 1.0f, alpha);
            Gfx.useProgram(Gfx.fontProgram);
            Gfx.setupScreen();
            Gfx.drawString((Gfx.screenWidth - textWidth) / 2, (Gfx.screenHeight - lineHeight) / 2, text);
            Gfx.setCurrentFont(0);
        }
        this.elapsedTotal += this.frameDelta;
        throttleFrame();
    }

    // Rate-limited status report, posted on a background thread
    void reportStats(int kind, int value, String suffix) {
        long now = currentTime();
        // Proceeds only if a second has passed since the last report, or for kind 8 if the
        // previous two reports were at least a second apart; otherwise the call is dropped
        // silently.
        if (now - this.lastReportTime >= 1000L || (kind == 8 && this.lastReportTime - this.previousReportTime >= 1000L)) {
            if (kind == 1 || kind == 2) {
                // Kinds 1 and 2 are further limited to one every 30 seconds, on top of the
                // one-second gate.
                if (now - this.lastSessionReportTime < 30000L) {
                    return;
                }
                this.lastSessionReportTime = now;
            }
            this.previousReportTime = this.lastReportTime;
            this.lastReportTime = now;
            final String name = this.mapName;
            final int[] keys = this.keyStates;
            // Acquired on the calling thread before the worker starts; every exit path of the
            // worker releases it exactly once.
            this.clock.acquire();
            new Thread(new Runnable() {
                public void run() {
                    HttpURLConnection connection = null;
                    URL url = null;
                    try {
                        url = new URL(unpackName(Game.this.countUnits));
                    } catch (MalformedURLException ex) {
                    }
                    if (url == null) {
                        Game.this.clock.release();
                        return;
                    }
                    if (AppHelper.ServiceHost.isNetworkAvailable()) {
                        String codeText;
                        if (kind == 1) {
                            codeText = "u";
                        } else if (kind == 2) {
                            int raw = value;
                            // The low byte picks the letter and the top byte is appended as a
                            // number; the shift keeps the sign, so 0x05000003 gives "sa5" and
                            // 0x80000000 gives a number of -128.
                            int slot = raw & 0xFF;
                            codeText = DataReader2.format("s%c%d", new Object[]{
                                    Character.valueOf(slot == 0 ? 'p' : slot == 1 ? 'i' : slot == 2 ? 'n' : slot == 3 ? 'a' : slot == 4 ? 'x' : '-'),
                                    (int) ((raw & 0xFF000000) >> 24)
                            });
                            if (suffix != null) {
                                codeText = codeText + suffix;
                            }
                        } else if (kind == 4) {
                            codeText = DataReader2.format("q%d", new Object[]{value});
                            if (suffix != null) {
                                codeText = codeText + suffix;
                            }
                        } else if (kind == 5) {
                            codeText = "e";
                        } else if (kind == 6) {
                            codeText = "b";
                        } else if (kind == 7) {
                            int raw = value;
                            if (raw > 0) {
                                codeText = "rr";
                            } else if (raw == 0) {
                                codeText = "rl";
                            } else {
                                codeText = "rx";
                            }
                        } else if (kind == 8) {
                            // Negative values give "qx" plus the magnitude, so -4 gives "qx4";
                            // zero gives "x-"; for positive values bit 1 adds "b" plus the
                            // session's error text and bit 0 adds a trailing "a", so 1 gives "xa".
                            int raw = value;
                            if (raw != 0) {
                                if (raw < 0) {
                                    codeText = DataReader2.format("qx%d", -raw);
                                } else {
                                    if ((2 & raw) != 0) {
                                        codeText = new StringBuilder().append("x").append("b").toString();
                                        Network session = Game.this.activity.getGameSession();
                                        if (session != null) {
                                            codeText += session.getErrorsText();
                                        }
                                    } else {
                                        codeText = "x";
                                    }
                                    if ((value & 0x1) != 0) {
                                        codeText += "a";
                                    }
                                }
                            } else {
                                codeText = "x-";
                            }
                        } else {
                            codeText = "-";
                        }
                        // The name and the suffixes are appended exactly as given, into a
                        // form-encoded body.
                        String body = new StringBuilder()
                                .append("i=").append(name)
                                .append("&v=0.99.3")
                                .append("&r=").append(codeText)
                                .append("&c=").append(unpackName(keys))
                                .toString();
                        byte[] bytes = null;
                        try {
                            bytes = body.getBytes("UTF-8");
                        } catch (UnsupportedEncodingException ex) {
                        }
                        if (bytes == null) {
                            Game.this.clock.release();
                            return;
                        }
                        int length = bytes.length;
                        try {
                            HttpsURLConnection secureConnection = (HttpsURLConnection) url.openConnection();
                            connection = secureConnection;
                            try {
                                secureConnection.setDoOutput(true);
                                // Redirects are not followed, so any non-200 reply is simply
                                // ignored.
                                connection.setInstanceFollowRedirects(false);
                                connection.setRequestMethod("POST");
                                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                connection.setRequestProperty("charset", "utf-8");
                                connection.setRequestProperty("Content-Length", Integer.toString(length));
                                connection.setUseCaches(false);
                                connection.setChunkedStreamingMode(0);
                                connection.setConnectTimeout(10000);
                                connection.setReadTimeout(10000);
                                connection.connect();
                                OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                                out.write(bytes);
                                out.close();
                                // On success only the first byte of the reply is read; its content
                                // is never used.
                                if (connection.getResponseCode() == 200) {
                                    InputStream in = new BufferedInputStream(connection.getInputStream());
                                    in.read();
                                    in.close();
                                }
                            } catch (IOException ex) {
                            }
                        } catch (IOException ex) {
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                            Game.this.clock.release();
                        }
                    } else {
                        Game.this.clock.release();
                    }
                }
            }).start();
        }
    }
}
