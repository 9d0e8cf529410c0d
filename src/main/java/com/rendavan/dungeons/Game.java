package com.rendavan.dungeons;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

class Game {
    static final SpinLock globalLock;
    static volatile Game instance;
    static Game instance2;
    static final int[] SWAP_ORDER;
    static final float[][] DIRECTIONS;
    private static final Workspace WORKSPACE;
    static final LevelSettings cameraConfig;
    static final LevelSettings playerSettings;
    static final ProjectileProfile BASIC_TOWER;
    static final ProjectileProfile SNIPER_TOWER;
    static final ProjectileProfile easyDifficulty;
    static final ProjectileProfile GRID_SMALL;
    static final ProjectileProfile GRID_LARGE;
    static final ProjectileProfile[] profiles;
    static final int[] activeConfigs;
    static final String[] HERO_NAMES;
    static final float[] halfScaleA;
    static final float[] quatNegHalf;
    static final float[] halfUnit;
    static final float[] DIAG_A;
    static final float[] DIAG_B;
    static float[] identityQuat;
    static float[] BASIS_B;
    static float[] BASIS_C;
    static float[] axisRotation;
    static float[] orientation5;
    static float[] axisZ;
    static Bounds3 cameraState;
    static final EffectConfig bloomConfigShort;
    static final EffectConfig PATH_CONFIG_A;
    static final EffectConfig levelTemplate2;
    static final EffectConfig levelTemplate3;
    static final EffectConfig PATH_CONFIG_B;
    static final EffectConfig SMALL_WALL;
    static final EffectConfig LARGE_WALL;
    static final EffectConfig shadowConfig;
    static final EffectConfig SPLASH_TOWER;
    static final EffectConfig smallConfig;
    static final EffectConfig largeSpriteConfig;
    Cue promptAlpha;
    float velocityY;
    Panel panelAlpha;
    Cue promptBravo;
    float cameraX;
    float cameraFov;
    Panel panelBravo;
    Cue promptCharlie;
    float cameraY;
    float cursorY;
    Panel panelCharlie;
    private Cue drawHighlight;
    Cue promptDelta;
    float viewWidth;
    Panel panelDelta;
    Cue cueEcho;
    Cue promptEcho;
    float viewHeight;
    Panel panelEcho;
    Cue cueFoxtrot;
    Cue promptFoxtrot;
    Panel panelFoxtrot;
    Cue cueGolf;
    Cue promptGolf;
    Panel panelGolf;
    Cue cueHotel;
    Cue promptHotel;
    Panel panelHotel;
    Cue cueIndia;
    Cue promptIndia;
    Cue cueJuliett;
    Cue promptJuliett;
    Panel panelJuliett;
    Cue cueKilo;
    Cue promptKilo;
    Panel panelKilo;
    Cue cueLima;
    Cue promptLima;
    Panel panelLima;
    Cue cueMike;
    Cue promptMike;
    long lastTick;
    Cue cueNovember;
    Cue cueOscar;
    long lastFrameTime;
    Cue cuePapa;
    volatile long heartbeat;
    Cue castAction;
    Cue cueRomeo;
    Cue attackAction;
    Cue cueTango;
    Cue cueUniform;
    Cue cueVictor;
    Cue cueWhiskey;
    Cue cueXray;
    Cue cueYankee;
    long[] timings;
    Cue cueZulu;
    Cue toneAlpha;
    int counterAlpha;
    Cue toneBravo;
    int counterBravo;
    Surface surface;
    Cue toneCharlie;
    int counterCharlie;
    Archive archive;
    Cue toneDelta;
    int counterDelta;
    Ticker ticker;
    Cue toneEcho;
    int counterEcho;
    InputState input;
    Cue toneFoxtrot;
    int counterFoxtrot;
    Batch batchAlpha;
    Cue toneGolf;
    int counterGolf;
    Batch batchBravo;
    Cue toneHotel;
    int counterHotel;
    Batch batchCharlie;
    Cue toneIndia;
    Batch batchDelta;
    Cue toneJuliett;
    Batch batchEcho;
    Cue toneKilo;
    Lighting lighting;
    Batch batchFoxtrot;
    Cue toneLima;
    Panel slotLima;
    Hud hud;
    Cue toneMike;
    ByteBuffer byteBuffer;
    Scene scene;
    Cue toneNovember;
    Mixer mixer;
    Cue toneOscar;
    Projector projector;
    Cue tonePapa;
    Track[] tracks;
    Cue toneQuebec;
    Ledger ledger;
    Cue toneRomeo;
    Inventory inventory;
    Cue toneSierra;
    Panel slotTango;
    Cue toneTango;
    Wave[] waves;
    Cue toneUniform;
    Panel slotUniform;
    Renderer renderer;
    Cue toneVictor;
    Panel slotVictor;
    Level level;
    Cue toneWhiskey;
    float accumTime;
    long elapsedTime;
    Panel slotWhiskey;
    Cell focusCell;
    Cue toneXray;
    float cameraTop;
    Cell nextTile;
    Panel slotXray;
    LayerList layerList;
    Cue toneYankee;
    float cameraZ;
    boolean paused3;
    Panel slotYankee;
    Cue toneZulu;
    float cameraOffsetZ;
    Panel slotZulu;
    boolean paused = false;
    int cycleIndex = 0;
    Overlay entityList = null;
    final float baseScale;
    private float fadeAlpha;
    long elapsedTotal;
    private long lastSaveTime;
    private short flagBits;
    private short extraFlags;
    private final int[] firstCode;
    private final int[] secondCode;
    private final int[] thirdCode;
    private final int codeConstant;
    private int codeIndex;
    private final int[] fourthCode;
    private final int[] fifthCode;
    private final int[] sixthCode;
    private int codeCursor;
    Progress progress;
    ViewSettings settings;
    LabelInfo activeEffect;
    final StepController[] layers;
    StepController activeLayer;
    List entityList3;
    float posX;
    float posY;
    float posZ;
    float dirX;
    float dirY;
    float dirZ;
    final float gravity;
    final float damping;
    float accumX;
    float accumY;
    float aspect;
    float fadeLevel;
    LevelSettings activeSequence;
    int configLimit;
    int selectedIndex;
    long frameDelta;
    int frameCounter;
    long maxFrameTime;
    long minFrameTime;
    long fpsWindowMs;
    long fpsCount;
    float minFps;
    float maxFps;
    float fpsAverage;
    int pendingMode;
    int currentMode;
    int modeTarget;
    volatile boolean running;
    volatile int busyFlag;
    volatile boolean ready;
    int retryCount;
    final SpinLock dataLock;
    Thread gameThread;
    boolean paused2;
    boolean dirty;
    boolean drawPending;
    boolean syncRequested;
    boolean suspended;
    boolean deferred;
    AtomicInteger busyCounter;
    int queuedCount;
    int servedCount;
    int bonusCount;
    int activeCount;
    boolean waiting;
    SlotData delayQueue;
    GameStateMachine dialogs;
    int animState;
    float[] cameraMatrix;
    private final int[] seventhCode;
    private final int[] eighthCode;
    long startTime;
    long pauseTime;
    long stopTime;
    final RefCounter clock;
    final SpinLock commandQueue;
    int bufferIndex;
    ObjectPool4[] spriteLayers;
    ObjectPool4 animationState;
    ObjectPool4 bufferB;
    SpriteFrame spriteFrame;
    PendingCast collisionHandler;
    Target touchState;
    final Bounds bounds;
    IntList[] trailPool;
    IntList readBuffer;
    IntList mesh;
    final SpinLock bufferLock;
    final SpinLock eventLock;
    int selectedSlot;
    RecordData[] sprites;
    int bonusTimer;
    int bonusLimit;
    float defaultScale;
    float timeScale;
    List scaleEntries;
    List entityList2;
    float fogDensity;
    int fogTicks;
    int debugFlags;
    Summoner activeRoom;
    Cell actionQueue;
    List activeList;
    List canDraw;
    ObjectPool2 particleSystem;
    SpawnRecord spawnRecord;
    List pendingActions;
    Panel[] panels;
    AppPreferences prefs;
    ItemPool dialogBox;
    ItemPool attribLoader;
    ItemPool minorPool;
    ItemPool hudOverlay;
    ItemPool buttonSkin;
    ItemPool loaderB;
    ItemPool loaderC;
    SpritePool spritePool;
    boolean finished;
    List activeTiles;
    List activeItems;
    final ParticleEmitter gameState;
    MainActivity activity;
    String language;
    String deviceTag;

    class ViewSettings {
        int difficulty;
        float alpha;
        float baseSpeed;
        float damageMultiplier;
        float healthMultiplier;
        float armorMultiplier;
        int bonusGold;
        boolean enabled;
        int maxCount;
        int lives;

        ViewSettings() {
            this.difficulty = 2;
            this.alpha = 1.0F;
            this.baseSpeed = 1.0F;
            this.damageMultiplier = 1.0F;
            this.healthMultiplier = 1.0F;
            this.armorMultiplier = 1.0F;
            this.bonusGold = 0;
            this.enabled = false;
            this.maxCount = 100;
            this.lives = 4;
        }
    }

    class LabelInfo {
        int index;
        String label;
    }

    static class LevelSettings {
        int offset;
        int sizeB;
        int radius;
        int scale;
        int sizeE;
        float[] curveA;
        float[] curveB;

        LevelSettings(int offset, int sizeB, int radius, int scale, int sizeE) {
            this.offset = offset;
            this.sizeB = sizeB;
            this.radius = radius;
            this.scale = scale;
            this.sizeE = sizeE;
            this.curveA = MathUtil.randomFloats(0, sizeE);
            // Both curves get sizeE as their size argument. curveB reads the field, which was
            // already set above.
            this.curveB = MathUtil.randomFloats(1, this.sizeE);
        }
    }

    class CellLink {
        Marker marker;
        Cell cell;
        int index;

        CellLink(Marker marker, Cell cell, int index) {
            this.marker = marker;
            this.cell = cell;
            this.index = index;
        }
    }

    Game(MainActivity activity) {
        this.baseScale = 0.5F;
        this.fadeAlpha = 1.0F;
        this.elapsedTotal = 0L;
        this.lastSaveTime = MathUtil.randomBetween(60000, 120000);
        this.flagBits = 0;
        this.extraFlags = 0;
        this.firstCode = new int[]{54, 246, 214, 226, 22, 230, 70, 39, 246, 150, 70, 226, 103, 86, 230, 70, 150, 230, 118};
        this.secondCode = new int[]{54, 246, 214, 226, 54, 150, 198, 119, 22, 39, 86, 226, 70, 87, 230, 118, 86, 246, 230, 55};
        this.thirdCode = new int[]{68, 87, 230, 118, 86, 246, 230, 55, 2, 246, 102, 2, 52, 22, 198, 22, 70, 39, 22, 182};
        this.codeConstant = 12;
        this.codeIndex = 0;
        this.fourthCode = new int[]{39, 246, 226, 7, 39, 246, 70, 87, 54, 71, 226, 214, 246, 70, 86, 198};
        this.fifthCode = new int[]{55, 70, 182};
        this.sixthCode = new int[]{149, 246, 87, 2, 119, 150, 198, 198, 2, 38, 86, 2, 7, 87, 230, 150, 55, 134, 86, 70, 18};
        this.codeCursor = 0;
        this.progress = new Progress();
        this.settings = new ViewSettings();
        this.activeEffect = null;
        this.layers = new StepController[]{new StepController()};
        this.activeLayer = null;
        this.entityList3 = new ArrayList<>();
        this.posX = 1.0F;
        this.posY = 1.0F;
        this.posZ = 1.0F;
        this.dirX = 0.0F;
        this.dirY = 1.0F;
        this.dirZ = 0.0F;
        this.gravity = 0.6F;
        this.damping = 0.1F;
        this.accumX = 0.0F;
        this.accumY = 0.0F;
        this.aspect = 0.0F;
        this.fadeLevel = 1.0F;
        this.activeSequence = null;
        this.configLimit = 3000;
        this.selectedIndex = -1;
        this.frameDelta = 0L;
        this.frameCounter = 0;
        this.maxFrameTime = 0L;
        // Minimum trackers start very high and maximum trackers start at zero, so the first
        // measured frame replaces both.
        this.minFrameTime = 1000000L;
        this.fpsWindowMs = 0L;
        this.fpsCount = 0L;
        this.minFps = 1E06F;
        this.maxFps = 0.0F;
        this.fpsAverage = 0.0F;
        this.pendingMode = -3;
        this.currentMode = -3;
        this.modeTarget = -1;
        this.running = false;
        this.busyFlag = 0;
        this.ready = false;
        this.retryCount = 0;
        this.dataLock = new SpinLock();
        this.gameThread = null;
        this.paused2 = false;
        this.dirty = false;
        this.drawPending = false;
        this.syncRequested = false;
        this.suspended = false;
        this.deferred = false;
        this.busyCounter = new AtomicInteger(0);
        this.queuedCount = 0;
        this.servedCount = 0;
        this.bonusCount = 0;
        this.activeCount = 0;
        this.waiting = false;
        this.delayQueue = null;
        this.dialogs = new GameStateMachine();
        this.animState = 0;
        this.cameraMatrix = new float[16];
        this.seventhCode = new int[]{134, 71, 71, 7, 55, 163, 242, 242, 119, 119, 119, 226, 118, 22, 214, 86, 55, 226, 54, 150, 198,
                119, 22, 39, 86, 226, 54, 246, 214, 242, 54, 22, 198, 22, 70, 39, 22, 182, 242, 87, 55, 86, 39, 55, 242,
                39, 86, 23, 87, 86, 55, 71, 226, 7, 134, 7};
        this.eighthCode = new int[]{54, 70, 22, 182};
        this.startTime = 0L;
        this.pauseTime = 0L;
        this.stopTime = 0L;
        this.clock = new RefCounter();
        this.commandQueue = new SpinLock();
        this.bufferIndex = 0;
        // animationState and bufferB are the same objects as spriteLayers[0] and spriteLayers[1].
        // Putting a new pool into the array does not change these fields. The same holds for
        // trailPool, readBuffer and mesh below.
        ObjectPool4[] pools = {new ObjectPool4(32), new ObjectPool4(32)};
        this.spriteLayers = pools;
        this.animationState = pools[0];
        this.bufferB = pools[1];
        this.spriteFrame = new SpriteFrame();
        this.collisionHandler = new PendingCast();
        this.touchState = new Target();
        this.bounds = new Bounds();
        IntList[] lists = {new IntList(16), new IntList(16)};
        this.trailPool = lists;
        this.readBuffer = lists[0];
        this.mesh = lists[1];
        this.bufferLock = new SpinLock();
        this.eventLock = new SpinLock();
        this.selectedSlot = -1;
        this.sprites = null;
        this.bonusTimer = 1200000;
        this.bonusLimit = 900000;
        this.defaultScale = 0.18F;
        this.timeScale = 0.18F;
        this.scaleEntries = new ArrayList<>();
        this.entityList2 = new ArrayList<>();
        // Reads timeScale, which was set just above, so fogDensity starts at 0.18.
        this.fogDensity = this.timeScale;
        this.fogTicks = 0;
        this.debugFlags = 0;
        this.activeRoom = null;
        this.actionQueue = null;
        this.activeList = new ArrayList<>();
        this.canDraw = new ArrayList<>();
        this.particleSystem = new ObjectPool2(12);
        this.spawnRecord = new SpawnRecord();
        this.pendingActions = new ArrayList<>();
        this.panels = new Panel[19];
        this.prefs = new AppPreferences();
        this.dialogBox = new ItemPool(1024);
        this.attribLoader = new ItemPool(1024);
        this.minorPool = new ItemPool(128);
        this.hudOverlay = new ItemPool(128);
        this.buttonSkin = new ItemPool(128);
        this.loaderB = new ItemPool(32);
        this.loaderC = new ItemPool(32);
        this.spritePool = new SpritePool(128);
        this.finished = false;
        this.activeTiles = new ArrayList<>();
        this.activeItems = new ArrayList<>();
        this.gameState = new ParticleEmitter();
        this.activity = activity;
        // Setup runs in this order: register, initialize, then language and deviceTag, then
        // setupState and prepare. language and deviceTag are still null while initialize runs.
        registerInstance(this);
        this.initialize();
        this.language = Locale.getDefault().getLanguage();
        this.deviceTag = this.loadDeviceTag();
        this.setupState();
        this.prepare();
    }

    /**
     * entityList is dereferenced here without a check, so it must be set before a reset; the
     * constructor leaves it null.
     */
    private void resetState() {
        this.entityList.reset();
        this.resetCounters();
        this.renderer.unloadAll();
        this.releaseLayers();
        this.defaultScale = 0.18F;
        this.timeScale = 0.18F;
        this.scaleEntries.clear();
        this.entityList2.clear();
        // fogDensity copies timeScale, so this line must come after timeScale is reset.
        this.fogDensity = this.timeScale;
        this.fogTicks = 0;
        this.posX = this.posY = this.posZ = 1.0F;
        this.dirX = 0.0F;
        this.dirY = 1.0F;
        this.dirZ = 0.0F;
        // Board state is reset only in animState 5.
        if (this.animState == 5) {
            this.resetBoardState();
        }

        this.cycleIndex = 0;
        this.entityList3.clear();
        this.elapsedTime = 0L;
        this.nextTile = null;
        this.paused3 = false;
        this.cameraOffsetZ = 0.0F;
        this.velocityY = 0.0F;
        this.cameraFov = 0.0F;
        this.cursorY = 0.0F;
        this.activeRoom = null;
        this.actionQueue = null;
        this.activeList.clear();
        this.canDraw.clear();
        this.particleSystem.reset();
        this.pendingActions.clear();
        this.flushAudio();
        this.dialogBox.clear();
        this.attribLoader.clear();
        this.minorPool.clear();
        this.hudOverlay.clear();
        this.spritePool.clear();
        this.buttonSkin.clear();
        this.loaderC.clear();
        this.loaderB.clear();
        this.activeTiles.clear();
        this.activeItems.clear();
    }

    private void resetCounters() {
        this.counterAlpha = 0;
        this.counterBravo = 0;
        this.counterCharlie = 0;
        this.counterDelta = 0;
        this.counterEcho = 0;
        this.counterFoxtrot = 0;
        this.counterGolf = 0;
        this.counterHotel = 0;
    }

    /**
     * Layout: a short node count, then a short type per node taken from gridX. Type 1 adds one
     * byte of gridY, type 2 adds two ints of -1, and other types add nothing. The list is walked
     * twice so the count can precede the entries. Returns the position of current in the list, or
     * -1 if current is null or absent, and puts the count in outCount[0].
     */
    private int writePathNodes(DataOutputStream out, PathNode head, PathNode current, int[] outCount) throws IOException {
        int count = 0;
        int currentIndex = -1;
        PathNode node = head;

        while(node != null) {
            if (node == current) {
                currentIndex = count;
            }

            ++count;
            node = node.next;
        }

        // writeShort keeps only the low 16 bits, and readPathNodes reads the count back as a
        // signed short. Lists must stay within 32767 nodes to round-trip.
        out.writeShort(count);
        node = head;

        while(node != null) {
            out.writeShort(node.gridX);
            switch (node.gridX) {
                case 1:
                    // write keeps only the low 8 bits and the reader takes the value back with
                    // read(), so gridY round-trips only for 0 to 255.
                    out.write(node.gridY);
                    break;
                case 2:
                    out.writeInt(-1);
                    out.writeInt(-1);
                    break;
            }

            node = node.next;
        }

        outCount[0] = count;
        return currentIndex;
    }

    /**
     * One type byte, then the int list. Whatever reads this record must take them in the same
     * order.
     */
    static final void copyEntryRecord(DataInputStream source, DataOutputStream dest) throws IOException {
        int entryType = source.read();
        dest.write(entryType);
        StepController.copyIntList(source, dest);
    }

    private void setViewMode(int mode) {
        // difficulty is stored before applyDifficultyPreset runs.
        this.settings.difficulty = mode;
        this.applyDifficultyPreset();
    }

    /**
     * Layout: one byte with the count of used slots, then a one-byte key and a four-byte value per
     * entry. Three entries take 1 + 3 * 5 = 16 bytes. readByteMap reads the count unsigned, so up
     * to 255 entries round-trip.
     */
    private SmallByteMap writeByteMap(DataOutputStream out, SmallByteMap map) throws IOException {
        int count = map.firstEmptySlot();
        out.writeByte(count);

        for(int i = 0; i < count; ++i) {
            out.writeByte(map.keys[i]);
            out.writeInt(map.values[i]);
        }

        return map;
    }

    /**
     * Seven bytes in this order: short row, short level, byte column, short region.right. column
     * keeps only its low 8 bits and region.right only its low 16.
     */
    private void writeNodeRecord(DataOutputStream out, Node node) throws IOException {
        out.writeShort(node.row);
        out.writeShort(node.level);
        out.writeByte(node.column);
        out.writeShort(node.region.right);
    }

    /**
     * There are three tiers: below 3, 3 to 5, and 6 and above. In each tier bonusTimer is 120000
     * more than bonusLimit.
     */
    private void applyDifficultyTimers() {
        int tier = this.level.tier;
        if (tier < 3) {
            this.bonusTimer = 1020000;
            this.bonusLimit = 900000;
        } else if (tier < 6) {
            this.bonusTimer = 1320000;
            this.bonusLimit = 1200000;
        } else {
            this.bonusTimer = 1920000;
            this.bonusLimit = 1800000;
        }

    }

    private void setNoticeShown() {
        this.renderer.effectsLayer.visible = true;
    }

    /**
     * stateCode is 1 while the worker runs. This method always returns true.
     */
    private boolean startWorker() {
        this.gameState.stateCode = 1;
        this.dataLock.lock();
        // dataLock stays held until start() returns, so stopWorker never sees a thread that is
        // stored here but not yet started. Such a thread would report isAlive false and would be
        // neither interrupted nor joined.
        this.gameThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The sign of waitForReply's result picks the final stateCode: below zero gives 3,
                // zero gives 4, above zero gives 2. triggerEvent always runs first, while
                // stateCode is still 1.
                int result = Game.this.waitForReply();
                Game.this.triggerEvent();
                if (result < 0) {
                    Game.this.gameState.stateCode = 3;
                } else if (result == 0) {
                    Game.this.gameState.stateCode = 4;
                } else {
                    Game.this.gameState.stateCode = 2;
                }

                Game.this.dataLock.lock();
                Game.this.gameThread = null;
                Game.this.dataLock.unlock();
            }
        });
        this.gameThread.start();
        this.dataLock.unlock();
        return true;
    }

    private void stopWorker() {
        this.dataLock.lock();
        // The reference is taken and cleared under the lock, so when the worker clears gameThread
        // at its end it finds null and changes nothing.
        Thread thread = this.gameThread;
        this.gameThread = null;
        this.dataLock.unlock();
        // The join happens after unlock because the worker takes dataLock just before it exits;
        // joining while holding the lock would stall it for the whole wait. The wait is capped at
        // 10 seconds, and an interrupt of the calling thread ends it early with a printed stack
        // trace.
        if (thread != null && thread.isAlive()) {
            thread.interrupt();

            try {
                thread.join(10000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reads fields in exactly the order writePathNodes wrote them. The current position is not
     * restored here; only the head is returned, which is null when the count is zero.
     */
    private PathNode readPathNodes(DataInputStream in) throws IOException {
        short count = in.readShort();
        PathNode head = null;
        PathNode current = null;

        for(int i = 0; i < count; ++i) {
            short type = in.readShort();
            PathNode node = null;
            if (type == 1) {
                node = new PathNode();
                node.gridX = type;
                node.gridY = in.read();
            } else if (type == 2) {
                node = new PathNode();
                // The two ints written for type 2 are read and discarded so the stream stays
                // aligned with the next entry.
                in.readInt();
                in.readInt();
            }

            if (head == null) {
                head = node;
            } else {
                current.next = node;
            }

            current = node;
        }

        return head;
    }

    /**
     * Bits 24 to 31 hold the major number, bits 16 to 23 the minor and bits 0 to 15 the patch.
     * 0x01020003 gives "1.2.3". A zero patch drops the third part, so 0x01020000 gives "1.2". Zero
     * alone gives "Old".
     */
    static String formatVersion(int version) {
        if (version == 0) {
            return "Old";
        } else {
            int major = (-16777216 & version) >> 24;
            int minor = (16711680 & version) >> 16;
            int patch = 65535 & version;
            return patch != 0 ? IoUtils.format("%d.%d.%d", major, minor, patch) : IoUtils.format("%d.%d", major, minor);
        }
    }

    /**
     * Returns false when the cell has gates or units, and true otherwise. Gates whose flags are
     * zero or below are skipped, and only the first unit of the cell is used.
     */
    private boolean applyUnitAction(Cell cell, int unit) {
        if (cell.hasGates()) {
            List gates = cell.gates;
            int count = gates.size();

            for(int i = 0; i < count; ++i) {
                ScriptedTrigger trigger = (ScriptedTrigger)gates.get(i);
                int flags = trigger.getFlags();
                if (flags > 0) {
                    this.setupDrawCommand(flags, unit, 2, 2);
                    this.applyZoom(this.castAction);
                }
            }

            return false;
        } else if (cell.hasUnits()) {
            if (cell.units.size() > 0) {
                BattleUnit battleUnit = (BattleUnit)cell.units.get(0);
                SpawnRecord attack = battleUnit.getAttack();
                if (attack != null) {
                    this.applyToSlots(attack, unit, 2, 5);
                    this.applyZoom(this.castAction);
                }
            }

            return false;
        } else {
            Command command = cell.getJobRoute();
            // Routes of kind 3, like a missing route, fall through to the activation branch below.
            if (command != null && command.kind != 3) {
                if (command instanceof Job) {
                    this.applyZoom(this.attackAction);
                }

                this.selectCell(command.row, command.column, command.size, cell.level);
                // The camera values are read from posX, posY, posZ, dirX and dirY after selectCell
                // has run. The view point sits 0.6 back along the look direction and 0.1 lower.
                // With position (1, 1, 1) and direction (0, 1) this gives accumTime 1, cameraTop
                // 0.4 and cameraZ 0.9.
                float targetX = this.cameraX = this.posX;
                float targetY = this.cameraY = this.posY;
                float lookX = this.dirX;
                this.accumTime = targetX - lookX * 0.6F;
                float lookY = this.dirY;
                this.cameraTop = targetY - 0.6F * lookY;
                this.cameraZ = this.posZ - 0.1F;
                this.viewWidth = lookX;
                this.viewHeight = lookY;
            } else {
                this.setMode2(1);
                this.nextTile = cell;
                this.elapsedTime = 0L;
                this.cameraFov = this.entityList.frequency;
                cell.activate();
                this.applyZoom(this.drawHighlight);
            }

            return true;
        }
    }

    /**
     * The offset is 0.25 with no entityList or with one slot, 0.1 with two slots, and 0 otherwise.
     * baseSpeed is alpha minus the offset, so alpha 1.0 with one slot gives 0.75.
     */
    private void updateViewOffset(boolean update) {
        float offset = 0.25F;
        if (this.entityList != null) {
            int slotCount = this.entityList.slotCount;
            if (slotCount != 1) {
                offset = slotCount == 2 ? 0.1F : 0.0F;
            }
        }

        this.settings.baseSpeed = this.settings.alpha - offset;
        if (update) {
            // The layer list is reseeded with the lives count only when update is set.
            this.layerList.setSeed(this.settings.lives);
        }

    }

    private SmallByteMap readByteMap(DataInputStream in) throws IOException {
        SmallByteMap map = new SmallByteMap();
        // read() returns 0 to 255, or -1 at end of stream, which leaves the map empty.
        int count = in.read();

        for(int i = 0; i < count; ++i) {
            byte key = in.readByte();
            int value = in.readInt();
            map.keys[i] = key;
            map.values[i] = value;
        }

        return map;
    }

    static {
        globalLock = new SpinLock();
        instance = null;
        instance2 = null;
        // SWAP_ORDER maps each index of DIRECTIONS to its opposite. Index 0 (0, 1) pairs with 1
        // (0, -1), and index 2 (1, 0) pairs with 3 (-1, 0). Reordering either array breaks this
        // pairing.
        SWAP_ORDER = new int[]{1, 0, 3, 2};
        DIRECTIONS = new float[][]{{0.0F, 1.0F}, {0.0F, -1.0F}, {1.0F, 0.0F}, {-1.0F, 0.0F}};
        WORKSPACE = new Workspace();
        cameraConfig = new LevelSettings(3000, 1000, 500, 1000, 25);
        playerSettings = new LevelSettings(700, 1000, 50, 200, 25);
        // The first argument of each profile equals its index in profiles, 0 to 4. Keep the two
        // matched when adding or reordering profiles.
        BASIC_TOWER = new ProjectileProfile(0, 4, 2, 0.5F, 700);
        SNIPER_TOWER = new ProjectileProfile(1, 4, 2, 0.5F, 1500);
        easyDifficulty = new ProjectileProfile(2, 4, 2, 0.5F, 1500);
        GRID_SMALL = new ProjectileProfile(3, 4, 2, 0.5F, 500);
        GRID_LARGE = new ProjectileProfile(4, 4, 2, 0.5F, 500);
        profiles = new ProjectileProfile[]{BASIC_TOWER, SNIPER_TOWER, easyDifficulty, GRID_SMALL, GRID_LARGE};
        activeConfigs = new int[]{1, 2, 3, 4};
        HERO_NAMES = new String[]{"Dward", "Thiel", "Elfil", "Magnus"};
        // 0.70710677 is the square root of one half, so the four-element arrays below have unit
        // length. Two such entries give 0.5 + 0.5 = 1, and four entries of 0.5 give 4 * 0.25 = 1.
        halfScaleA = new float[]{0.5F, 0.5F, 0.5F, 0.5F};
        quatNegHalf = new float[]{0.5F, -0.5F, -0.5F, 0.5F};
        halfUnit = new float[]{0.5F, 0.5F, 0.5F, 0.5F};
        DIAG_A = new float[]{0.0F, 0.70710677F, 0.70710677F, 0.0F};
        DIAG_B = new float[]{0.70710677F, 0.0F, 0.0F, 0.70710677F};
        identityQuat = new float[]{0.0F, 0.0F, 0.0F, 1.0F};
        BASIS_B = new float[]{0.0F, 0.0F, 0.0F, 1.0F};
        BASIS_C = new float[]{0.0F, 0.0F, 1.0F, 0.0F};
        axisRotation = new float[]{0.0F, 0.0F, -0.70710677F, 0.70710677F};
        orientation5 = new float[]{0.0F, 0.0F, 0.70710677F, 0.70710677F};
        axisZ = new float[]{0.0F, 0.0F, 0.0F, 1.0F};
        cameraState = new Bounds3();
        bloomConfigShort = new EffectConfig(4, 2, 0.5F, 700);
        PATH_CONFIG_A = new EffectConfig(4, 2, 0.5F, 500);
        levelTemplate2 = new EffectConfig(4, 2, 0.5F, 500);
        levelTemplate3 = new EffectConfig(4, 2, 0.5F, 1000);
        PATH_CONFIG_B = new EffectConfig(4, 2, 0.5F, 500);
        SMALL_WALL = new EffectConfig(4, 2, 0.5F, 600);
        LARGE_WALL = new EffectConfig(16, 4, 0.25F, 1000);
        shadowConfig = new EffectConfig(8, 4, 0.25F, 0.5F, 1000, false);
        SPLASH_TOWER = new EffectConfig(4, 2, 0.5F, 0.5F, 1000, false);
        smallConfig = new EffectConfig(4, 2, 0.5F, 500);
        largeSpriteConfig = new EffectConfig(16, 4, 0.25F, 500);
    }
}
