package com.rendavan.dungeons;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import javax.net.ssl.HttpsURLConnection;

class Game {
    static final SpinLock globalLock;
    static volatile Game instance;
    static Game instance2;
    static final int[] SWAP_ORDER;
    static final float[][] DIRECTIONS;
    private static final Region WORKSPACE;
    static final LevelSettings cameraConfig;
    static final LevelSettings playerSettings;
    static final Tileset BASIC_TOWER;
    static final Tileset SNIPER_TOWER;
    static final Tileset easyDifficulty;
    static final Tileset GRID_SMALL;
    static final Tileset GRID_LARGE;
    static final Tileset[] profiles;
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
    static final Projectile3 bloomConfigShort;
    static final Projectile3 PATH_CONFIG_A;
    static final Projectile3 levelTemplate2;
    static final Projectile3 levelTemplate3;
    static final Projectile3 PATH_CONFIG_B;
    static final Projectile3 SMALL_WALL;
    static final Projectile3 LARGE_WALL;
    static final Projectile3 shadowConfig;
    static final Projectile3 SPLASH_TOWER;
    static final Projectile3 smallConfig;
    static final Projectile3 largeSpriteConfig;
    IndexPair promptAlpha;
    float velocityY;
    Texture panelAlpha;
    IndexPair promptBravo;
    float cameraX;
    float cameraFov;
    Texture panelBravo;
    IndexPair promptCharlie;
    float cameraY;
    float cursorY;
    Texture panelCharlie;
    private IndexPair drawHighlight;
    IndexPair promptDelta;
    float viewWidth;
    Texture panelDelta;
    IndexPair cueEcho;
    IndexPair promptEcho;
    float viewHeight;
    Texture panelEcho;
    IndexPair cueFoxtrot;
    IndexPair promptFoxtrot;
    Texture panelFoxtrot;
    IndexPair cueGolf;
    IndexPair promptGolf;
    Texture panelGolf;
    IndexPair cueHotel;
    IndexPair promptHotel;
    Texture panelHotel;
    IndexPair cueIndia;
    IndexPair promptIndia;
    IndexPair cueJuliett;
    IndexPair promptJuliett;
    Texture panelJuliett;
    IndexPair cueKilo;
    IndexPair promptKilo;
    Texture panelKilo;
    Texture sprite;
    IndexPair cueLima;
    IndexPair promptLima;
    Texture panelLima;
    IndexPair cueMike;
    IndexPair promptMike;
    long lastTick;
    IndexPair cueNovember;
    IndexPair cueOscar;
    long lastFrameTime;
    IndexPair cuePapa;
    volatile long heartbeat;
    IndexPair castAction;
    IndexPair cueRomeo;
    IndexPair attackAction;
    IndexPair cueTango;
    IndexPair cueUniform;
    IndexPair cueVictor;
    IndexPair cueWhiskey;
    IndexPair cueXray;
    IndexPair cueYankee;
    long[] timings;
    IndexPair cueZulu;
    IndexPair idleSound, attackSound, hitSound, playerHurtSound, effectType, cueEntity, triggerSlot;
    // Played when a charger is used; not filled by the loaded tables yet.
    IndexPair timerValue;
    IndexPair sfxWalk, sfxWalkAlt, sfxIdle, sfxIdleAlt, sfxSpecial;
    IndexPair doorEffectKind1, doorEffectKind3, doorEffectKind4, defaultDoorEffect, doorImpactEffect;
    int toggleEffect, altToggleEffect;
    IndexPair toneAlpha;
    int counterAlpha;
    IndexPair toneBravo;
    int counterBravo;
    ActiveSlotTable surface;
    IndexPair toneCharlie;
    int counterCharlie;
    SlotSet archive;
    IndexPair toneDelta;
    int counterDelta;
    SlotGroup ticker;
    IndexPair toneEcho;
    int counterEcho;
    NamedSlotTable input;
    IndexPair toneFoxtrot;
    int counterFoxtrot;
    NamedLongArray batchAlpha;
    IndexPair toneGolf;
    int counterGolf;
    NamedLongArray batchBravo;
    IndexPair toneHotel;
    int counterHotel;
    // Sprite textures GameWorld's effect configs draw with; nothing loads them yet.
    Texture SPRITE_SMOKE;
    Texture SPRITE_FIRE;
    Texture SPRITE_ICE;
    Texture SPRITE_STONE;
    Texture SPRITE_CRATE;
    Texture SPRITE_BARREL;
    Texture SPRITE_TORCH;
    Texture SPRITE_GLOW;
    Texture SPRITE_DUST;
    Texture SPRITE_PILLAR;
    Texture SPRITE_URN;
    Texture SPRITE_HEALTH;
    Texture SPRITE_BEAM;
    Texture overlayTexture;
    Texture overlayMaskTexture;
    IndexPair bonusEffect;
    int flaggedCellsSeen;
    int mapMode;
    NamedLongArray batchCharlie;
    IndexPair toneIndia;
    NamedLongArray batchDelta;
    IndexPair toneJuliett;
    NamedLongArray batchEcho;
    IndexPair toneKilo;
    SpriteBatch lighting;
    MusicList musicList;
    NamedLongArray batchFoxtrot;
    IndexPair toneLima;
    Texture slotLima;
    SlotGroup2 hud;
    IndexPair toneMike;
    ByteBuffer byteBuffer;
    AnimationSet scene;
    IndexPair toneNovember;
    EntryTable mixer;
    IndexPair toneOscar;
    StringTable projector;
    IndexPair tonePapa;
    ProgressData[] tracks;
    IndexPair toneQuebec;
    LevelLoader ledger;
    IndexPair toneRomeo;
    ItemTable inventory;
    IndexPair toneSierra;
    Texture slotTango;
    IndexPair toneTango;
    BoxShape[] waves;
    IndexPair toneUniform;
    Texture slotUniform;
    DungeonScreen renderer;
    IndexPair toneVictor;
    Texture slotVictor;
    SectorManager level;
    IndexPair toneWhiskey;
    float eyeX;
    long elapsedTime;
    Texture slotWhiskey;
    Cell focusCell;
    IndexPair toneXray;
    float eyeY;
    Cell nextTile;
    Texture slotXray;
    AttackQueue layerList;
    IndexPair toneYankee;
    float cameraZ;
    boolean paused3;
    Texture slotYankee;
    IndexPair toneZulu;
    IndexPair soundAttack;
    IndexPair soundCharge;
    IndexPair soundDrink;
    IndexPair soundError;
    IndexPair soundOk;
    IndexPair soundRare;
    // The spells' hit records; which record each spell deals is not set here.
    SpawnRecord fireStat;
    SpawnRecord iceStat;
    SpawnRecord poisonStat;
    SpawnRecord holyStat;
    SpawnRecord lightStat;
    // Sample played when a held flask or bottle is filled; not filled here.
    IndexPair soundFill;
    // Torches the party holds lit in a hand.
    final List litTorches = new ArrayList<>();
    float cameraOffsetZ;
    Texture slotZulu;
    boolean paused = false;
    int cycleIndex = 0;
    Deck entityList = null;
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
    LevelCode progress;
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
    int suspendCount;
    int modeTarget;
    volatile boolean running;
    volatile int busyFlag;
    volatile boolean inputLocked;
    int retryCount;
    final SpinLock dataLock;
    Thread gameThread;
    boolean paused2;
    boolean dirty;
    boolean drawPending;
    boolean syncRequested;
    boolean suspended;
    boolean gameOver;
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
    TouchState touchState;
    final Tally bounds;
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
    List evictedUnits;
    Texture[] panels;
    GameWorld prefs;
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
    final ProgressBar gameState;
    MainActivity activity;
    String language;
    String deviceTag;
    FlashTimer damageFlash;
    final static int STATE_RESET = 256;
    final static int MODE_GAME_OVER = 2;
    final static int ATT_A = 1;
    final static int MSX_LEVEL = 130;

    class ViewSettings {
        /**
         * captureState copies this value into hCountTotal.
         */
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

        void setSoundEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    class LabelInfo {
        int index;
        String label;
    }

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
        // The volume the menu's gauge last wrote to Game.cfg.
        this.fadeAlpha = activity.getDisplayConfig().volume;
        this.elapsedTotal = 0L;
        this.lastSaveTime = MathUtil.randomIntInRange(60000, 120000);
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
        this.progress = new LevelCode();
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
        this.inputLocked = false;
        this.retryCount = 0;
        this.dataLock = new SpinLock();
        this.gameThread = null;
        this.paused2 = false;
        this.dirty = false;
        this.drawPending = false;
        this.syncRequested = false;
        this.suspended = false;
        // No game has begun at the menu.
        this.gameOver = true;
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
        this.touchState = new TouchState();
        this.bounds = new Tally();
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
        this.evictedUnits = new ArrayList<>();
        this.panels = new Texture[19];
        this.prefs = new GameWorld();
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
        this.gameState = new ProgressBar();
        // The party is empty until a game starts or is read; the menu scene's units, the options
        // and taps on the scene already ask it.
        this.entityList = new Deck();
        this.activity = activity;
        // setInstance creates the sound manager that initAudio fills. The licence status flags are
        // set before the device tag is built, because the tag reports them.
        setInstance(this);
        this.updateStatusFlags();
        this.language = Locale.getDefault().getLanguage();
        this.deviceTag = this.buildDeviceTag();
        this.damageFlash = new FlashTimer();
        this.initAudio();
        this.createDefaults();
        // The loading screen and the start of the load (startGame) draw from these two tables
        // before the loader runs.
        this.batchDelta = this.loadMapOrNull("Ui.pkc");
        this.batchBravo = this.loadMapOrNull("ImgSpl.pkc");
    }

    /**
     * entityList is dereferenced here without a check; the constructor makes it, empty.
     */
    private void resetState() {
        this.entityList.reset();
        this.resetCounters();
        this.renderer.resetState();
        this.releaseAudio();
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
            this.lookAhead();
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
        this.evictedUnits.clear();
        this.prefs.resetEffects();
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
        this.applyDifficulty();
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
     * Seven bytes in this order: short row, short level, byte column, short region.index. column
     * keeps only its low 8 bits and region.index only its low 16.
     */
    private void writeNodeRecord(DataOutputStream out, Node node) throws IOException {
        out.writeShort(node.row);
        out.writeShort(node.level);
        out.writeByte(node.column);
        out.writeShort(node.region.index);
    }

    /**
     * There are three tiers: below 3, 3 to 5, and 6 and above. In each tier bonusTimer is 120000
     * more than bonusLimit.
     */
    private void applyDifficultyTimers() {
        int tier = this.level.index;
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
        this.dialogs.mainState.effectsLayer.active = true;
    }

    /**
     * stateCode is 1 while the worker runs. This method always returns true.
     */
    private boolean startWorker() {
        this.gameState.stateD = 1;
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
                    Game.this.gameState.stateD = 3;
                } else if (result == 0) {
                    Game.this.gameState.stateD = 4;
                } else {
                    Game.this.gameState.stateD = 2;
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
        if (cell.usesGateShapes()) {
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
        } else if (cell.unitsActive()) {
            if (cell.units.size() > 0) {
                BattleUnit battleUnit = (BattleUnit)cell.units.get(0);
                SpawnRecord attack = battleUnit.getAttack();
                if (attack != null) {
                    this.hitParty(attack, unit, 2, 5);
                    this.applyZoom(this.castAction);
                }
            }

            return false;
        } else {
            Command command = cell.currentRoute();
            // Routes of kind 3, like a missing route, fall through to the activation branch below.
            if (command != null && command.x != 3) {
                if (command instanceof Actor2) {
                    this.applyZoom(this.attackAction);
                }

                this.enterSector(command.value, command.groupId, command.y, cell.level);
                // The camera values are read from posX, posY, posZ, dirX and dirY after enterSector
                // has run. The view point sits 0.6 back along the look direction and 0.1 lower.
                // With position (1, 1, 1) and direction (0, 1) this gives eyeX 1, eyeY
                // 0.4 and cameraZ 0.9.
                float targetX = this.cameraX = this.posX;
                float targetY = this.cameraY = this.posY;
                float lookX = this.dirX;
                this.eyeX = targetX - lookX * 0.6F;
                float lookY = this.dirY;
                this.eyeY = targetY - 0.6F * lookY;
                this.cameraZ = this.posZ - 0.1F;
                this.viewWidth = lookX;
                this.viewHeight = lookY;
            } else {
                this.setMode2(1);
                this.nextTile = cell;
                this.elapsedTime = 0L;
                this.cameraFov = this.entityList.frequency;
                cell.setActiveFlag();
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
        WORKSPACE = new Region();
        cameraConfig = new LevelSettings(3000, 1000, 500, 1000, 25);
        playerSettings = new LevelSettings(700, 1000, 50, 200, 25);
        // The first argument of each profile equals its index in profiles, 0 to 4. Keep the two
        // matched when adding or reordering profiles.
        BASIC_TOWER = new Tileset(0, 4, 2, 0.5F, 700);
        SNIPER_TOWER = new Tileset(1, 4, 2, 0.5F, 1500);
        easyDifficulty = new Tileset(2, 4, 2, 0.5F, 1500);
        GRID_SMALL = new Tileset(3, 4, 2, 0.5F, 500);
        GRID_LARGE = new Tileset(4, 4, 2, 0.5F, 500);
        profiles = new Tileset[]{BASIC_TOWER, SNIPER_TOWER, easyDifficulty, GRID_SMALL, GRID_LARGE};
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
        bloomConfigShort = new Projectile3(4, 2, 0.5F, 700);
        PATH_CONFIG_A = new Projectile3(4, 2, 0.5F, 500);
        levelTemplate2 = new Projectile3(4, 2, 0.5F, 500);
        levelTemplate3 = new Projectile3(4, 2, 0.5F, 1000);
        PATH_CONFIG_B = new Projectile3(4, 2, 0.5F, 500);
        SMALL_WALL = new Projectile3(4, 2, 0.5F, 600);
        LARGE_WALL = new Projectile3(16, 4, 0.25F, 1000);
        shadowConfig = new Projectile3(8, 4, 0.25F, 0.5F, 1000, false);
        SPLASH_TOWER = new Projectile3(4, 2, 0.5F, 0.5F, 1000, false);
        smallConfig = new Projectile3(4, 2, 0.5F, 500);
        largeSpriteConfig = new Projectile3(16, 4, 0.25F, 500);
    }

    class TempFiles {
        File file;
        File oldFile;

        TempFiles(String name, String oldName) {
            file = new File(Game.this.activity.getFilesDir(), name);
            oldFile = new File(Game.this.activity.getFilesDir(), oldName);
        }

        void deleteAll() {
            if (oldFile.exists()) {
                oldFile.delete();
            }
            if (file.exists()) {
                file.delete();
            }
        }

        void deleteOld() {
            if (oldFile.exists()) {
                oldFile.delete();
            }
        }
    }

    /**
     * Level 0 is the easiest and level 3 the hardest. Any other value, including the default 2,
     * gets the neutral set. currentEnemyScale is always reset to the new base scale.
     */
    private void applyDifficulty() {
        ViewSettings s = settings;
        int level = s.difficulty;
        if (level != 0) {
            if (level != 1) {
                if (level != 3) {
                    s.lives = 4;
                    s.alpha = 1.0F;
                    s.damageMultiplier = 1.0F;
                    s.healthMultiplier = 1.0F;
                    s.armorMultiplier = 1.0F;
                    s.bonusGold = 0;
                    s.maxCount = 100;
                    s.enabled = false;
                } else {
                    s.lives = 8;
                    s.alpha = 1.25F;
                    s.damageMultiplier = 0.75F;
                    s.healthMultiplier = 1.0F;
                    s.armorMultiplier = 1.0F;
                    s.bonusGold = -10;
                    s.maxCount = 100;
                    s.enabled = false;
                }
            } else {
                s.lives = 2;
                s.alpha = 0.75F;
                s.damageMultiplier = 1.25F;
                s.healthMultiplier = 0.9F;
                s.armorMultiplier = 0.9F;
                s.bonusGold = 0;
                s.maxCount = 125;
                s.enabled = true;
            }
        } else {
            s.lives = 1;
            s.alpha = 0.5F;
            s.damageMultiplier = 1.5F;
            s.healthMultiplier = 0.8F;
            s.armorMultiplier = 0.8F;
            s.bonusGold = 10;
            s.maxCount = 150;
            s.enabled = true;
        }
        s.baseSpeed = s.alpha;
    }

    private Node readMaterialSlotCompact(DataInputStream stream) throws IOException {
        Node slot = new Node();
        slot.row = stream.readShort();
        slot.level = stream.readShort();
        slot.column = stream.readByte();
        slot.region = getTexture(stream.readShort());
        return slot;
    }

    static void dispatchEvent(int event) {
        // Events are dropped while no game is attached.
        Game game = Game.instance2;
        if (game != null) {
            game.handleKey(event);
        }
    }

    // Returns 1 if converted, 0 if already current, negative on failure.
    private int convertSaveFile(File file, File backupDir) {
        // Any IOException while reading the header closes the stream and is reported as -2, the
        // same code as a failed conversion or move.
        DataInputStream stream = null;
        File movedFile = null;
        try {
            stream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            int header = stream.readInt();
            int success = 0;
            int needsConversion;
            // 0x01000003 marks the current save header
            if (header != 16777219) {
                needsConversion = 1;
            } else {
                needsConversion = 0;
            }
            int version;
            if (needsConversion != 0) {
                version = SaveConverter.readVersion(header, stream);
            } else {
                version = stream.readUnsignedShort();
                if (version != layerList.slotCount) {
                    needsConversion = 1;
                } else {
                    needsConversion = 0;
                }
            }
            stream.close();
            TempFiles temp;
            if (needsConversion != 0) {
                // Only headers 0x01000001 to 0x01000003 with versions 2 to 4 can be converted. A
                // save below that range gives -4 and one above it gives -3, so callers can tell an
                // old file from a newer one.
                if (header < 16777217 || header > 16777219 || version < 2 || version > 4) {
                    postRestart();
                    if (header <= 16777219 && version <= 4) {
                        return -4;
                    }
                    return -3;
                }
                temp = new TempFiles("Convert.tmp", "Convert.tmp.old");
                // Conversion writes into Convert.tmp first, so the original file is untouched
                // until the final rename.
                if (SaveConverter.convert(file, temp.file) <= 0) {
                    temp.deleteAll();
                    return -2;
                }
                temp.deleteOld();
            } else {
                temp = null;
            }
            if (temp != null) {
                if (backupDir != null) {
                    movedFile = new File(backupDir, file.getName());
                }
                int canMove;
                int removeAfter;
                // The original goes into the backup folder only when no file of that name is
                // already there. Otherwise it is parked as "<name>.rem" in the files folder and
                // deleted once the swap succeeds.
                if (movedFile != null && !movedFile.exists()) {
                    canMove = 1;
                    removeAfter = 0;
                } else {
                    movedFile = new File(activity.getFilesDir(), file.getName() + ".rem");
                    // If a stale .rem file cannot be deleted, nothing is moved and the call
                    // returns -2 with the original still in place.
                    if (movedFile.exists() && !movedFile.delete()) {
                        canMove = 0;
                    } else {
                        canMove = 1;
                    }
                    removeAfter = 1;
                }
                if (canMove != 0) {
                    // The original must be renamed away before the converted file can take its
                    // name. If that second rename fails, the original is renamed back so a save
                    // file always exists.
                    if (file.renameTo(movedFile)) {
                        if (!temp.file.renameTo(file)) {
                            movedFile.renameTo(file);
                        } else {
                            if (removeAfter != 0) {
                                movedFile.delete();
                            }
                            success = canMove;
                        }
                    }
                } else {
                    success = canMove;
                }
                // This removes leftover temp files whether or not the swap worked.
                temp.deleteAll();
                if (success != 0) {
                    return 1;
                }
                return -2;
            }
            return 0;
        } catch (IOException e) {
            IoUtils.closeInputStream(stream);
            return -2;
        }
    }

    private String buildDeviceTag() {
        String device = Build.DEVICE;
        String result = "-";
        int hasFlags = 0;
        if (device != null && device.length() != 0) {
            if (device.length() > 32) {
                device = device.substring(0, 32);
            }
        } else {
            device = "-";
        }
        String userId = activity.getDisplayConfig().getSaveId();
        if (userId != null && userId.length() != 0) {
            if (userId.length() > 16) {
                userId = userId.substring(0, 16);
            }
        } else {
            userId = "-";
        }
        String version = language;
        if (version != null && version.length() != 0) {
            if (version.length() > 8) {
                version = version.substring(0, 8);
            }
        } else {
            version = "-";
        }
        String installer = AppHelper.InstallerInfo.getInstallerPackage(activity);
        // Any of the low three feature flags switches the mode letter to its upper form: "/A/" or
        // "/P/" instead of "/c/" or "/C/".
        if ((codeIndex & 7) > 0) {
            hasFlags = 1;
        }
        // Each part is cut to a fixed width (version 8, device 32, user id 16) or replaced by "-"
        // when absent. For example, version "1.2", device "x", no installer and no user id give
        // "1.2/x/C/-" before encoding.
        String tag = version + "/" + device
                + (installer != null && installer.startsWith(unpackName(firstCode)) ? hasFlags == 0 ? "/c/" : "/A/" : hasFlags == 0 ? "/C/" : "/P/") + userId;
        try {
            // 11 = URL_SAFE | NO_WRAP | NO_PADDING
            result = Base64.encodeToString(tag.getBytes("UTF-8"), 11);
        } catch (UnsupportedEncodingException e) {}
        // This stays "-" only if UTF-8 encoding throws.
        return result;
    }

    /**
     * The swing sound plays even when no attack results.
     */
    private void attackMonster(GameState hero, Cell room, Monster monster) {
        SpawnRecord attack = hero.rollSpawn(monster.getDefense());
        applyZoom(cueFoxtrot);
        if (attack != null) {
            int damage;
            if (attack.type == 1) {
                damage = MathUtil.randomIntInRange(attack.x, attack.y);
            } else {
                damage = 0;
            }
            if (attack.subtype == 1) {
                int bonus = attack.subX;
                damage += MathUtil.randomIntInRange(bonus, bonus);
            }
            // A monster dies only when its hit points fall below zero. Reaching exactly zero
            // counts as a hit.
            monster.hitPoints -= damage;
            applyZoom(cueEcho);
            if (monster.hitPoints < 0) {
                monster.onDeath(room);
                monster.dropLoot(room);
                room.removeMonster(monster);
            } else {
                monster.onHit(room);
            }
            hero.setSlotCharge(damage);
        }
    }

    // Packs a type in the low 12 bits and a variant above them.
    static int packId(int type, int variant) {
        return type | variant << 12;
    }

    private void shiftTimers(boolean delayed, int costIndex) {
        // Every slot's base and current max hp are shifted by bonusGold minus costIndex. For
        // example, bonusGold 10 and costIndex 0 add 10. hp is then clamped so it never exceeds
        // the new max.
        if(costIndex != settings.bonusGold) {
            for(int i = 0,remainingCoins = settings.bonusGold-costIndex;
                i < entityList.slotCount;
                i++) {
                GameState arrivalTime = entityList.slots[i];
                arrivalTime.baseMaxHp += remainingCoins;
                arrivalTime.maxHp += remainingCoins;
                if(arrivalTime.hp > arrivalTime.maxHp) {
                    arrivalTime.hp = arrivalTime.maxHp;
                }
            }
        }
        // The category-30 sprite is added only when it is not delayed, the difficulty enables it,
        // and no category-24 item exists anywhere. If it cannot be placed, it is launched from the
        // current tile with a message.
        if(!delayed && settings.enabled && !hasSpecialItem()) {
            DungeonCard specialItem = createItem(30);
            specialItem.setFilterMask(3);
            if(!entityList.attach(specialItem)) {
                renderer.showMessage(StringTable2.cannotPlace);
                focusCell.launchCentered(specialItem);
            }
        }
    }

    boolean backupSlot(int slot) {
        String dirName = formatVersion(slot);
        String baseDir = "Backup" + File.separator + dirName;
        File backupDir = new File(activity.getFilesDir(), baseDir);
        if (!backupDir.exists()) backupDir.mkdirs();
        return backupFiles(slot, backupDir);
    }

    /**
     * This child loop is also used by readChest. The count is one unsigned byte, or -1 at end of
     * stream, which skips the loop. The target array must hold at least that many slots.
     */
    private void readEffectEntry(DataInputStream inStream, ComboBlock group, int flags) throws IOException {
        readItemStack(inStream, group, flags);
        int numberOfShapesRemaining = inStream.read();
        for(int i = 0; i < numberOfShapesRemaining; i++) {
            IoUtils.readLittleUnsignedShort(inStream);
            // The first short of each child is read only to advance the stream. Every child's
            // flags get bit 30 added before it is read.
            int newFlags   = IoUtils.readLittleUnsignedShort(inStream)|0x40000000;
            group.children[i] = new DungeonCard();
            readItemStack(inStream, group.children[i] , newFlags);
        }
    }

    private void stopGameThread() {
        // === Phase 1: Request shutdown (under lock) ===
        while (!busyCounter.compareAndSet(0, 1)) {}  // CAS spin-lock
        boolean wasRunning = !paused2;
        paused2 = true;
        busyCounter.set(0);  // Release lock

        // Only the call that actually moved paused2 from false to true stops the worker. Repeated
        // calls do nothing.
        if (wasRunning) {
            stopWorker();

            // === Phase 2: Wait for the worker, up to 200 × 50 ms ===
            int retryCount = 200;
            while (!busyCounter.compareAndSet(0, 1)) {}  // CAS spin-lock
            boolean wasActive = suspended;
            busyCounter.set(0);

            // The wait is bounded at 10 s (200 × 50 ms). On timeout or interrupt, deferred is
            // still seen as set, so the shared resources are not released.
            while (wasActive && retryCount > 0) {
                try {
                    Thread.sleep(50L);
                    retryCount--;
                } catch (InterruptedException e) {
                    break;
                }
                while (!busyCounter.compareAndSet(0, 1)) {}  // CAS spin-lock
                wasActive = suspended;
                busyCounter.set(0);
            }

            if (!wasActive) {
                // === Phase 3: Safe to clear ===
                clearInstance();
            }
        }
    }

    private void collectFixture(BattleUnit fixture) {
        // Only fixtures in state 0 are collected. The fixture is removed even when it has no loot
        // or its kind-1 amount is zero.
        if (fixture.state == 0) {
            SmallByteMap loot = fixture.effect;
            if (loot != null) {
                int amount = loot.getValueForKey((byte) 1);
                if (amount > 0) {
                    runWithEntry(amount, fixture.tile);
                }
            }
            fixture.cancelTarget();
        }
    }

    /**
     * This converts each existing save in slots 1 to 5, moving originals into backupDir. It
     * records whether any failed, and returns true only when none did.
     */
    private boolean backupFiles(int slot, File backupDir) {
        boolean result = false;
        int failures = 0;
        for (int i = 1; i <= 5; i++) {
            File saveFile = new File(activity.getFilesDir(), saveFileName(i));
            if (saveFile.exists() && convertSaveFile(saveFile, backupDir) < 0) {
                failures++;
            }
        }
        activity.getDisplayConfig().setFlagEntry(activity, slot, failures != 0);
        return failures == 0 ? true : result;
    }

    private void readMonster(DataInputStream stream, Monster monster, int flags) throws IOException {
        readSceneObject(stream, monster, flags);
        monster.flags = IoUtils.readLittleInt(stream);
        monster.kind = IoUtils.readLittleUnsignedShort(stream);
        monster.level = IoUtils.readLittleUnsignedShort(stream);
        monster.onLoaded();
    }

    private void clearEvents() {
        canDraw.clear();
    }

    private void setAllModules(boolean enable) {
        int count = layers.length;
        for (int i = 0; i < count; i++) {
            // Passing true suspends every layer.
            layers[i].setSuspended(enable);
        }
    }

    static void shutdownGame() {
        SpinLock lock = globalLock;
        lock.lock();
        // instance is cleared under stateLock before the thread is stopped. instance2 stays set
        // until clearInstance runs, so dispatchEvent keeps reaching the game during the wait.
        if (instance != null) {
            instance = null;
            instance2.stopGameThread();
        }
        lock.unlock();
    }

    // -1 when the app is debuggable (ApplicationInfo flag 2)
    private final int getDebugFlag() {
        return (activity.getApplicationInfo().flags & 2) != 0 ? -1 : 0;
    }

    private void resetAllModules() {
        int count = layers.length;
        for (int i = 0; i < count; i++) {
            layers[i].reset();
        }
    }

    private void readChest(DataInputStream stream, LeverMachine chest, int flags) throws IOException {
        readSceneObject(stream, chest, flags);
        // Bits 8 to 14 select the slot count and the rest stay as state bits. For example, 0x0305
        // gives selector 3 and state bits 0x0005.
        int packed = IoUtils.readLittleInt(stream);
        chest.setSlotCount((packed & 0x7f00) >> 8);
        chest.stateBits = packed & ~0x7f00;
        byte mask = stream.readByte();
        // Mask bits 1 and 2 each announce one short that is read and discarded, to keep the stream
        // aligned.
        if ((mask & 1) != 0) {
            IoUtils.readLittleUnsignedShort(stream);
        }
        if ((mask & 2) != 0) {
            IoUtils.readLittleUnsignedShort(stream);
        }
        int count = stream.read();
        for (int i = 0; i < count; i++) {
            IoUtils.readLittleUnsignedShort(stream);
            int itemFlags = IoUtils.readLittleUnsignedShort(stream) | 0x40000000;
            chest.slots[i] = new DungeonCard();
            readItemStack(stream, chest.slots[i], itemFlags);
        }
        chest.resetToState();
    }

    private final int detectEmulator() {
        int result = 0;
        try {
            // Returns -1 when the property matches, 1 when it does not, and 0 if the lookup
            // throws.
            result = (readSystemProperty(unpackName(fourthCode)).equals(unpackName(fifthCode)) ? -1 : 1);
        }
        catch(Exception e)
        {}
        return result;
    }

    private void readDevice(DataInputStream stream, Door device, int flags) throws IOException {
        readSceneObject(stream, device, flags);
        device.flags = IoUtils.readLittleInt(stream);
        // Each of these four fields is one unsigned byte, 0 to 255.
        device.state = stream.read();
        device.typeId = stream.read();
        device.counter = stream.read();
        device.index = stream.read();
        byte mask = stream.readByte();
        if ((mask & 1) != 0) {
            IoUtils.readLittleUnsignedShort(stream);
        }
        if ((mask & 2) != 0) {
            IoUtils.readLittleUnsignedShort(stream);
        }
        device.applyStateAnimation();
    }

    static void clearInstance() {
        GlRenderer.releaseTextures();
        SoundManager.shutdown();
        instance2 = null;
    }

    int getLicenseFlagA() {
        String installer = AppHelper.AppIdentity.getPackageName(activity);
        boolean matches = installer != null && (codeIndex & 1) != 0 && installer.equals(unpackName(secondCode));
        // This returns 0 when both the feature bit and the package match, and -1 otherwise.
        // getLicenseFlagB and getLicenseFlagC follow the same 0/-1 rule.
        return (matches ? 1 : 0) - 1;
    }

    private void readMechanism(DataInputStream stream, Summoner mechanism, int flags) throws IOException {
        // The id is read here because the mechanism object already exists, unlike in readFixture.
        readFixtureBody(stream, mechanism, flags, IoUtils.readLittleUnsignedShort(stream));
        mapOrderToCode(mechanism);
    }

    private void requestClearFlag() { addFlags(128); }

    private final int getLicenseScore() {
        // The sum is 0 only when both checks pass, and -1 or -2 otherwise.
        return getLicenseFlagA() + getLicenseFlagB();
    }

    private void readItemStack(DataInputStream stream, DungeonCard item, int flags) throws IOException {
        readSceneObject(stream, item, flags);
        // An object saved without a shape gets the first shared frame.
        if (item.shape == null) {
            item.shape = waves[0];
        }
        item.mode = IoUtils.readLittleInt(stream);
        int typeId = IoUtils.readLittleUnsignedShort(stream);
        item.stateBits = IoUtils.readLittleUnsignedShort(stream);
        // Flag bit 0x2 means a filter mask byte follows, and 0x100 means a loot block ends the
        // record. The read order must match the writer.
        if ((flags & 2) != 0) {
            item.filterMask = stream.readUnsignedByte();
        }
        PackedTile type = loadRoom(typeId);
        item.data = type;
        int kind = type.type;
        // Type 11 never has charges. Type 18 takes its charges from a table indexed by variant - 1,
        // so its variants start at 1.
        if (kind == 11) {
            item.stacks = 0;
        } else if (kind == 18) {
            item.stacks = DungeonCard.longDelays[type.variant - 1];
        } else if (item.isSelectable()) {
            item.initCellIndex();
        }
        if ((flags & 0x100) != 0) {
            item.linkedTarget = readPairTable(stream);
        }
    }

    private final int getLicenseFlagB() {
        String digest = AppHelper.AppIdentity.getLabel(activity);
        return (digest != null && (codeIndex & 2) != 0 && digest.equals(unpackName(thirdCode)) ? 1 : 0) - 1;
    }

    /**
     * One object record of a cell: a type short, a flags short, then that type's section. Bodies
     * (child false) are chests, skeletons and timed states; children are units, triggers, actors,
     * items and doors, as Cell.addDecor and Cell.add sort them. Any other type is a plain object.
     */
    private Collider readObject(DataInputStream stream, boolean child) throws IOException {
        int type = IoUtils.readLittleUnsignedShort(stream);
        int flags = IoUtils.readLittleUnsignedShort(stream);
        if (!child) {
            switch (type) {
                case 1: {
                    LeverMachine chest = new LeverMachine();
                    readChest(stream, chest, flags);
                    return chest;
                }
                case 2: {
                    BaseSkeleton skeleton = new BaseSkeleton();
                    readProjectileSection(stream, skeleton, flags);
                    return skeleton;
                }
                case 3: {
                    TimedState state = new TimedState();
                    readAndFinalize(stream, state, flags);
                    return state;
                }
            }
        } else {
            switch (type) {
                case 1:
                    return readFixture(stream, flags);
                case 2: {
                    Summoner hub = new Summoner();
                    readMechanism(stream, hub, flags);
                    return hub;
                }
                case 3:
                    return readEffect(stream, flags);
                case 4: {
                    ShooterEnemy enemy = new ShooterEnemy();
                    readTriggerSection(stream, enemy, flags);
                    return enemy;
                }
                case 5: {
                    ScriptedActor actor = new ScriptedActor();
                    readTileSection(stream, actor, flags);
                    return actor;
                }
                case 6: {
                    ScriptedActor2 holder = new ScriptedActor2();
                    readFeatureSection(stream, holder, flags);
                    return holder;
                }
                case 7:
                    return readActorSection(stream, flags);
                case 8: {
                    DungeonCard item = new DungeonCard();
                    readItemStack(stream, item, flags);
                    return item;
                }
                case 9: {
                    ComboBlock group = new ComboBlock();
                    readEffectEntry(stream, group, flags);
                    return group;
                }
                case 10: {
                    Door door = new Door();
                    readDevice(stream, door, flags);
                    return door;
                }
            }
        }
        Collider object = new Collider();
        readSceneObject(stream, object, flags);
        return object;
    }

    private BattleUnit readFixture(DataInputStream stream, int flags) throws IOException {
        int id = IoUtils.readLittleUnsignedShort(stream);
        BattleUnit fixture = createStep(getIndexBits(id), getFlagBits(id));
        readFixtureBody(stream, fixture, flags, id);
        return fixture;
    }

    private final int getPlatformTier() {
        String installerPackage = AppHelper.InstallerInfo.getInstallerPackage(activity);
        if (installerPackage == null) return -1;
        // Returns -1 with no installer, 2 when the installer matches the prefix, and 1 for any
        // other installer.
        return installerPackage.startsWith(unpackName(firstCode)) ? 2 : 1;
    }

    /**
     * Target index and progress are runtime state, reset on every load. The optional variant,
     * trigger and loot blocks are read in this fixed order.
     */
    private void readFixtureBody(DataInputStream stream, BattleUnit fixture, int flags, int id) throws IOException {
        readSceneObject(stream, fixture, flags);
        fixture.flags = IoUtils.readLittleInt(stream);
        fixture.clipIndex = -1;
        fixture.frameTime = 0.0F;
        if ((flags & 2) != 0) {
            fixture.variant = stream.readUnsignedByte();
        }
        if ((flags & 0x200) != 0) {
            fixture.attackSprite = readTriggers(stream);
        }
        if ((flags & 0x100) != 0) {
            fixture.effect = readPairTable(stream);
        }
        fixture.idle();
    }

    private final int getLicenseFlagC() {
        return (AppHelper.AppIdentity.getVersionCode(activity) == 12 && (codeIndex & 4) != 0 ? 1 : 0) - 1;
    }

    int getActivityState() {
        RewardedAdController gameEngine = activity.getGameEngine();
        // -3 means no engine is available.
        return gameEngine != null ? gameEngine.tryShow() : 0-3;
    }

    static void initialize(MainActivity activity) {
        SpinLock lock = globalLock;
        lock.lock();
        // Creation happens under stateLock so it cannot interleave with shutdown.
        instance = new Game(activity);
        lock.unlock();
        LocalizedStrings.loadStrings("Text.pk");
    }

    private static String readSystemProperty(String key) {
        try {
            // android.os.SystemProperties is not public API, so it is reached through reflection.
            // The receiver passed to invoke is ignored because get is static.
            Class propertiesClass = Class.forName("android.os.SystemProperties");
            return (String) propertiesClass.getMethod("get", String.class).invoke(propertiesClass, key);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        // Any reflection failure falls back to an empty string.
        return "";
    }

    // Reads a singly linked list of triggers.
    private PathNode readTriggers(DataInputStream stream) throws IOException {
        int count = IoUtils.readLittleUnsignedShort(stream);
        int i = 0;
        PathNode first = null;
        PathNode last = null;
        // The list keeps file order. Type 1 carries one byte, type 2 carries two packed ints that
        // are skipped, and other types carry nothing after the type.
        while (i < count) {
            int type = IoUtils.readLittleUnsignedShort(stream);
            PathNode trigger;
            if (type == 1) {
                trigger = new PathNode();
                trigger.gridX = type;
                trigger.gridY = stream.read();
            } else if (type == 2) {
                trigger = new PathNode();
                IoUtils.readLittleInt(stream);
                IoUtils.readLittleInt(stream);
            } else {
                trigger = null;
            }
            if (first == null) {
                first = trigger;
            } else {
                last.next = trigger;
            }
            i++;
            last = trigger;
        }
        return first;
    }

    private boolean hasSpecialItem() {
        DungeonCard held = entityList.held;
        // This searches the held item, each slot's 28 equipment entries, every room's items and
        // every chest. It also looks one level into category-23 containers.
        if (held != null && held.data.category == 24) {
            return true;
        }
        for (int i = 0; i < entityList.slotCount; i++) {
            for (int j = 0; j < 28; j++) {
                DungeonCard item = entityList.slots[i].slots[j];
                if (item != null) {
                    int category = item.data.category;
                    if (category == 24) {
                        return true;
                    }
                    if (category == 23) {
                        for (DungeonCard child : ((ComboBlock) item).children) {
                            if (child != null && child.data.category == 24) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        Iterator iterator = layerList.actions.iterator();
        while (iterator.hasNext()) {
            for (Cell room : (List<Cell>) ((SectorManager) iterator.next()).children) {
                for (DungeonCard item : (List<DungeonCard>) room.shots) {
                    int category = item.data.category;
                    if (category == 24) {
                        return true;
                    }
                    if (category == 23) {
                        for (DungeonCard child : ((ComboBlock) item).children) {
                            if (child != null && child.data.category == 24) {
                                return true;
                            }
                        }
                    }
                }
                Iterator chestIterator = room.sensors.iterator();
                while (chestIterator.hasNext()) {
                    for (DungeonCard item : ((LeverMachine) chestIterator.next()).slots) {
                        if (item != null && item.data.category == 24) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void readSceneObject(DataInputStream stream, Collider object, int flags) throws IOException {
        object.transform = loadModel(IoUtils.readLittleUnsignedShort(stream));
        int i = 0;
        // Flag 0x400 means the record holds a slot count byte. Without it, exactly one material
        // slot is stored.
        if ((flags & 0x400) != 0) {
            object.parts = new Node[object.partCount = stream.read()];
            for (; i < object.partCount; i++) {
                object.parts[i] = readCombatEntry(stream);
            }
        } else {
            object.partCount = 1;
            (object.parts = new Node[1])[0] = readCombatEntry(stream);
        }
        if ((flags & 4) != 0) {
            object.shape = loadAssetAt(IoUtils.readLittleUnsignedShort(stream));
        }
        // The position comes first, then the rotation quaternion (x, y, z, w). The matrix is
        // rebuilt from them.
        object.positionX = IoUtils.readLittleFloat(stream);
        object.positionY = IoUtils.readLittleFloat(stream);
        object.radius = IoUtils.readLittleFloat(stream);
        object.offsetX = IoUtils.readLittleFloat(stream);
        object.offsetY = IoUtils.readLittleFloat(stream);
        object.cosAngle = IoUtils.readLittleFloat(stream);
        float rotW = object.sinAngle = IoUtils.readLittleFloat(stream);
        MathUtil.setRotationTranslation(object.offsetX, object.offsetY, object.cosAngle, rotW, object.positionX, object.positionY, object.radius, object.matrix);
    }

    // Counts down idle entries and frees those no longer referenced.
    private void evictUnusedResources() {
        int length = surface.slots.length;
        int i = 0;
        for (int j = 0; j < length; j++) {
            ActiveSlot entry = surface.slots[j];
            int idle = entry.flags;
            // Only positive counters are decremented. An entry is freed on the pass where its
            // counter reaches 0 while unreferenced, and entries already at 0 are left alone, so
            // each is freed at most once.
            if (idle > 0) {
                idle--;
                entry.flags = idle;
                if (entry.action == 0 && idle == 0) {
                    GlRenderer.releaseTexture(entry.view);
                    surface.slots[j].view = null;
                }
            }
        }
        int length1 = archive.entries.length;
        for (int j = 0; j < length1; j++) {
            ActiveEntry entry = archive.entries[j];
            int idle = entry.flags;
            if (idle > 0) {
                idle--;
                entry.flags = idle;
                if (entry.action == 0 && idle == 0) {
                    GlRenderer.deleteMesh(entry.view);
                    archive.entries[j].view = null;
                }
            }
        }
        int length2 = ticker.slots.length;
        for (int j = 0; j < length2; j++) {
            Slot entry = ticker.slots[j];
            int idle = entry.flags;
            if (idle > 0) {
                idle--;
                entry.flags = idle;
                if (entry.action == 0 && idle == 0) {
                    // Models own no GL handle, so dropping the reference is enough.
                    entry.view = null;
                }
            }
        }
        int length3 = hud.slots.length;
        for (; i < length3; i++) {
            LevelSlot entry = hud.slots[i];
            int idle = entry.state;
            if (idle > 0) {
                idle--;
                entry.state = idle;
                if (entry.count == 0 && idle == 0) {
                    entry.owner.owner.release();
                    hud.slots[i].owner = null;
                }
            }
        }
    }

    void onFadeComplete() {
        this.dialogs.mainState.effectsLayer.active = false;
    }

    private void readAndFinalize(DataInputStream stream, TimedState state, int index) throws IOException {
        readSceneObject(stream, state, index);
        state.resetIfAnimated();
    }

    private void updateStatusFlags() {
        // The three bits 1, 2 and 4 are set independently. This method only sets them and never
        // clears them.
        if (AppHelper.AppIdentity.isPackageMatch(activity, unpackName(secondCode))) {
            codeIndex |= 1;
        }

        if (AppHelper.AppIdentity.isLabelMatch(activity, unpackName(thirdCode))) {
            codeIndex |= 2;
        }

        if (AppHelper.AppIdentity.isVersionMatch(activity, 12)) {
            codeIndex |= 4;
        }
    }

    private SmallByteMap readPairTable(DataInputStream stream) throws IOException {
        SmallByteMap map = new SmallByteMap();

        // The count is a single byte, so there are at most 255 entries. At end of stream read
        // returns -1 and no entries are read.
        int count = stream.read();

        for(int i = 0; i < count; ++i) {
            // Each entry is a single key byte followed by a little-endian int value.
            map.keys[i] = (byte)stream.read();
            map.values[i] = IoUtils.readLittleInt(stream);
        }

        return map;
    }

    static Game getInstance() {
        return instance;
    }

    private Node readCombatEntry(DataInputStream stream) throws IOException {
        Node node = new Node();
        node.row = IoUtils.readLittleUnsignedShort(stream);
        node.level = IoUtils.readLittleUnsignedShort(stream);
        // The column is a signed byte, unlike the unsigned shorts around it.
        node.column = stream.readByte();
        node.region = getTexture(IoUtils.readLittleUnsignedShort(stream));
        return node;
    }

    private Emitter readSpawnRecord(DataInputStream stream) throws IOException {
        int particleId = IoUtils.readLittleInt(stream);
        int particleFlags = IoUtils.readLittleUnsignedShort(stream);
        float x = IoUtils.readLittleFloat(stream);
        float y = IoUtils.readLittleFloat(stream);
        float z = IoUtils.readLittleFloat(stream);
        // The fields are read as id, flags, x, y, z, but passed to createParticle as id, x, y, z,
        // flags.
        return createParticle(particleId, x, y, z, particleFlags, true);
    }

    private void readFeatureSection(DataInputStream stream, ScriptedActor2 holder, int index) throws IOException {
        this.readSceneObject(stream, holder, index);
        holder.id = IoUtils.readLittleInt(stream);
        holder.flags = IoUtils.readLittleUnsignedShort(stream);
        holder.flags3 = IoUtils.readLittleUnsignedShort(stream);
        byte flagsByte = stream.readByte();
        // Same signed high-nibble layer as in readTileSection. Bit 0 marks an extra short that
        // follows.
        holder.kind = flagsByte >> 4;
        // optional value, read and discarded
        if ((flagsByte & 1) != 0) {
            IoUtils.readLittleUnsignedShort(stream);
        }

        int itemCount = IoUtils.readLittleInt(stream);
        holder.actions = new PackedPair[itemCount];

        for(int i = 0; i < itemCount; ++i) {
            holder.actions[i] = this.readItemEntry(stream);
        }

        holder.syncFromSource();
    }

    private void advanceTimer() {
        // keyCursor cycles through 1 to 10, so the sound plays once every ten calls. Starting from
        // 0, the first call plays it.
        this.codeCursor = this.codeCursor % 10 + 1;
        if (this.codeCursor == 1) {
            renderer.showTimedMessage(unpackName(this.sixthCode), 3000);
        }

    }

    private AreaCheck readStatBlock(DataInputStream stream) throws IOException {
        AreaCheck check = new AreaCheck();
        check.cellX = IoUtils.readLittleInt(stream);
        check.cellY = IoUtils.readLittleInt(stream);
        check.cellZ = IoUtils.readLittleInt(stream);
        check.area.minX = IoUtils.readLittleFloat(stream);
        check.area.minY = IoUtils.readLittleFloat(stream);
        check.area.minZ = IoUtils.readLittleFloat(stream);
        check.area.maxX = IoUtils.readLittleFloat(stream);
        check.area.maxY = IoUtils.readLittleFloat(stream);
        check.area.maxZ = IoUtils.readLittleFloat(stream);
        return check;
    }

    private void readTriggerSection(DataInputStream stream, ShooterEnemy enemy, int index) throws IOException {
        // This short comes before the common fields in the stream, and only its high byte is kept.
        // For example, 0x0312 gives pattern 3.
        enemy.attackPattern = IoUtils.readLittleUnsignedShort(stream) >> 8;
        this.readSceneObject(stream, enemy, index);
        enemy.scriptId = IoUtils.readLittleInt(stream);
        enemy.flags = IoUtils.readLittleInt(stream);
        enemy.burstCount = IoUtils.readLittleUnsignedShort(stream);
        byte flags = stream.readByte();
        if ((flags & 1) != 0) {
            IoUtils.readLittleUnsignedShort(stream);
        }

        if ((flags & 2) != 0) {
            IoUtils.readLittleUnsignedShort(stream);
        }

        enemy.syncFromSource();
    }

    static void setInstance(Game game) {
        GlRenderer.releaseTextures();
        SoundManager.init();
        // Only instance2 is assigned here, after the renderer and sounds are released.
        instance2 = game;
    }

    private void tickCounters() {
        // A slot's age advances only while it is referenced or already aging. A slot with refCount
        // 0 and age 0 stays at 0. All four tables follow the same rule.
        int length = surface.slots.length;
        for (int i = 0; i < length; i++) {
            final ActiveSlot slot = surface.slots[i];
            if (slot.action > 0 || slot.flags > 0) {
                slot.flags++;
            }
        }
        length = archive.entries.length;
        for (int i = 0; i < length; i++) {
            final ActiveEntry slot = archive.entries[i];
            if (slot.action > 0 || slot.flags > 0) {
                slot.flags++;
            }
        }
        length = ticker.slots.length;
        for (int i = 0; i < length; i++) {
            final Slot slot = ticker.slots[i];
            if (slot.action > 0 || slot.flags > 0) {
                slot.flags++;
            }
        }
        length = hud.slots.length;
        for (int i = 0; i < length; i++) {
            final LevelSlot slot = hud.slots[i];
            if (slot.count > 0 || slot.state > 0) {
                slot.state++;
            }
        }
    }

    private void readProjectileSection(DataInputStream stream, BaseSkeleton actor, int i) throws IOException {
        readSceneObject(stream, actor, i);
        actor.animationState = IoUtils.readLittleInt(stream);
        actor.hitCount = IoUtils.readLittleInt(stream);
        int textId = IoUtils.readLittleInt(stream);
        actor.steeringScale = 0.3F;

        actor.label = getTextLine(textId);

        // All three offsets are zeroed and the text scale is fixed at 0.3, whatever the stream
        // contains.
        actor.layerTimer = (actor.positionScale = (actor.angleScale = 0.0F));

    }

    private void mapOrderToCode(Summoner roomTransition) {
        int order = roomTransition.variant;
        // Orders 12 to 14 share the count 54. Any order not listed gets 0.
        if (order == 1) {
            roomTransition.counter = 17;
        } else if (order == 2) {
            roomTransition.counter = 18;
        } else if (order == 3) {
            roomTransition.counter = 20;
        } else if (order == 10) {
            roomTransition.counter = 19;
        } else if (order == 11) {
            roomTransition.counter = 30;
        } else if (order == 12) {
            roomTransition.counter = 54;
        } else if (order == 13) {
            roomTransition.counter = 54;
        } else if (order == 14) {
            roomTransition.counter = 54;
        } else if (order == 15) {
            roomTransition.counter = 65;
        } else if (order == 16) {
            roomTransition.counter = 64;
        } else if (order == 20) {
            roomTransition.counter = 53;
        } else {
            roomTransition.counter = 0;
        }
    }

    /**
     * Layout: type byte, header short, link short, four skipped bytes, start int, end int, then
     * the fields for type 5 or type 4. Any other type gets a plain Actor2.
     */
    private Actor2 readBlockEntry(DataInputStream stream) throws IOException {
        Actor2 actor;
        byte type = stream.readByte();
        if (type == 5) {
            actor = new PulseTimer();
        } else if (type == 4) {
            actor = new ByteImage();
        } else {
            actor = new Actor2();
        }
        short header = IoUtils.readLittleShort(stream);
        // The low 15 bits form the id. For example, header 0x8005 gives id 5 with the high bit
        // set.
        actor.x = (short)(header & 0x7fff);
        actor.y = IoUtils.readLittleShort(stream);
        IoUtils.skipDataBytes(stream, 4L);
        actor.value = IoUtils.readLittleInt(stream);
        actor.groupId = IoUtils.readLittleInt(stream);
        if (type == 5) {
            PulseTimer pulse = (PulseTimer)actor;
            pulse.onDuration = IoUtils.readLittleInt(stream);
            pulse.offDuration = IoUtils.readLittleInt(stream);
            // the high bit of the header marks a timer without a start value
            if ((0x8000 & header) != 0) {
                pulse.state = -1;
                // Flag 0x10 is set together with state -1 whenever the high bit is present.
                actor.flags |= 0x10;
            } else {
                pulse.state = pulse.onDuration;
            }
        } else if (type == 4) {
            ByteImage image = (ByteImage)actor;
            image.width = IoUtils.readLittleInt(stream);
            // The pixel data is a little-endian short length followed by exactly that many bytes.
            image.pixels = new byte[IoUtils.readLittleShort(stream)];
            stream.readFully(image.pixels);
            image.timer = image.width;
        }
        return actor;
    }

    private void clearFlagMask() {
        this.clearFlag(128);
    }

    private ScriptedTrigger readEffect(DataInputStream stream, int index) throws IOException {
        ScriptedTrigger effect;
        // Types 1 to 4 choose a subclass. Unknown types still read the base layout, into a plain
        // ScriptedTrigger.
        int type = IoUtils.readLittleUnsignedShort(stream);
        if (type == 1) {
            effect = new CycleAnimator();
            this.readLabelSection(stream, (CycleAnimator)effect, index);
        } else if (type == 2) {
            effect = new TimedSlotAction();
            this.readSectionBase(stream, effect, index, type);
        } else if (type == 3) {
            effect = new Scanner2(-1);
            this.readSectionBase(stream, effect, index, type);
        } else if (type == 4) {
            effect = new Scanner2(0);
            this.readSectionBase(stream, effect, index, type);
        } else {
            effect = new ScriptedTrigger();
            this.readSectionBase(stream, effect, index, type);
        }
        return effect;
    }

    private void readSectionBase(DataInputStream stream, ScriptedTrigger trigger, int index, int type) throws IOException {
        this.readSceneObject(stream, trigger, index);
        trigger.scriptId = IoUtils.readLittleInt(stream);
        trigger.flags = IoUtils.readLittleInt(stream);
        // Each of bits 1 and 2 adds a short that has to be consumed so that the next record starts
        // at the right offset.
        byte flags = stream.readByte();
        if ((flags & 1) != 0) {
            IoUtils.readLittleUnsignedShort(stream);
        }
        if ((flags & 2) != 0) {
            IoUtils.readLittleUnsignedShort(stream);
        }
        trigger.syncFromSource();
    }

    private void readLabelSection(DataInputStream stream, CycleAnimator effect, int index) throws IOException {
        readSectionBase(stream, effect, index, 1);
        effect.pendingAction = new Command();
        // After the base fields come four skipped bytes, then the route's layer index (value) and
        // chunk id (groupId), which Cell.findExitRoute follows.
        IoUtils.skipDataBytes(stream, 4L);
        effect.pendingAction.value = IoUtils.readLittleInt(stream);
        effect.pendingAction.groupId = IoUtils.readLittleInt(stream);
    }

    /**
     * Returns 1 for a direct load, 2 after conversion, -3 for a newer or unconvertible file, and
     * -4 for a file older than conversion supports. Every return path goes through postRestart.
     */
    private int loadLevel(File file) throws IOException {
        resetView();
        progress.recordStateTwo();
        Game.ConvertFileSet convertFiles = null;
        DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        final int headerRead = stream.readInt();
        int fixVersion = 0;
        // older headers or versions have to be converted into a temporary file first
        boolean needsConversion = headerRead != 16777219;
        int versionRead;
        if (needsConversion) {
            versionRead = SaveConverter.readVersion(headerRead, stream);
        } else {
            versionRead = stream.readUnsignedShort();
            needsConversion = versionRead != layerList.slotCount;
        }
        if (needsConversion) {
            stream.close();
            // Only headers 16777217 to 16777219 with versions 2 to 4 can be converted. Anything
            // else is rejected before any temporary file is created.
            if (headerRead < 16777217 || headerRead > 16777219 || versionRead < 2 || versionRead > 4) {
                postRestart();
                // Values above either range count as a newer file and return -3. Values below
                // return -4.
                if (headerRead > 16777219 || versionRead > 4) {
                    return -3;
                }
                return -4;
            }
            convertFiles = new Game.ConvertFileSet("Convert.tmp", "Convert.tmp.old");
            // A result of zero or less counts as failure, and both temporary files are removed
            // before returning.
            if (SaveConverter.convert(file, convertFiles.dataFile) <= 0) {
                convertFiles.deleteAll();
                postRestart();
                return -3;
            }
            convertFiles.deleteBackup();
            stream = new DataInputStream(new BufferedInputStream(new FileInputStream(convertFiles.dataFile)));
            // The converted file begins with its own header and version. They are skipped because
            // the original's values were already checked.
            stream.readInt();
            stream.readUnsignedShort();
        }
        // Play mode is entered, the running script is stopped and the event and shake lists are
        // emptied before the body is read, so the entries read below don't mix with the previous
        // level's entries.
        enterPlayMode();
        tickCounters();
        stopTask();
        fogTicks = 0;
        scaleEntries.clear();
        entityList2.clear();
        focusCell.clearActiveFlag();
        prefs.resetEffects();
        // A length-prefixed block, a long and two single bytes are read and discarded so that the
        // stream stays aligned with the fields that follow.
        IoUtils.skipPrefixedBytes(stream);
        stream.readLong();
        stream.read();
        stream.read();
        // The stored int is scaled by 1000, so a stored 90 becomes 90000.
        elapsedTotal = stream.readInt() * 1000L;
        setViewMode(stream.read());
        counterAlpha = stream.readInt();
        counterBravo = stream.readInt();
        counterCharlie = stream.readInt();
        counterDelta = stream.readInt();
        counterEcho = stream.readInt();
        counterFoxtrot = stream.readInt();
        counterGolf = stream.readInt();
        counterHotel = stream.readInt();
        int progress = 0;
        // Each sector reads its own part in list order, so the list must be in the same order as
        // when the file was written.
        for (SectorManager sector : (List<SectorManager>) layerList.actions) {
            sector.load(stream);
            ++progress;
            // progress % 4 cycles through 1, 2, 3, 0 as the load advances.
            postToUi(progress % 4);
        }
        readDeck(stream);
        ++progress;
        postToUi(progress % 4);
        updateViewOffset(false);
        // Shakes are stored as a count followed by that many pairs of float strength and int
        // duration.
        final int shakeCount = stream.readInt();
        for (int i = 0; i < shakeCount; ++i) {
            final float strength = stream.readFloat();
            final int duration = stream.readInt();
            this.entityList2.add(new Shake(strength, duration));
        }
        final int sectorIndex = stream.readInt();
        final int chunkIndex = stream.readInt();
        final float savedDirX = stream.readFloat();
        final float savedDirY = stream.readFloat();
        // sectorIndex must be a valid index into layerList.actions, otherwise get throws and the
        // load stops.
        this.level = (SectorManager) this.layerList.actions.get(sectorIndex);
        this.focusCell = this.level.findChunk(chunkIndex);
        // The position is set one unit past the chunk's x and y. The saved direction replaces the
        // current one.
        this.posX = this.focusCell.originX + 1.0f;
        this.posY = this.focusCell.originY + 1.0f;
        this.dirX = savedDirX;
        this.dirY = savedDirY;
        if (this.animState == 5) {
            this.lookAhead();
        }
        ++progress;
        postToUi(progress % 4);
        readSaveState(stream);
        readSections(stream);
        // Bit 0 of the returned state means a scene index follows. The sign bit means a fix
        // version int follows, and the scene index comes first.
        final int readState = stream.readInt();
        if ((readState & 1) != 0) {
            readRuleset(stream);
        }
        if ((readState & Integer.MIN_VALUE) != 0) {
            fixVersion = stream.readInt();
        }
        this.layerList.read(stream);
        // The stream is closed before the converted file is deleted.
        stream.close();
        if (convertFiles != null) {
            convertFiles.deleteAll();
        }
        ++progress;
        postToUi(progress % 4);
        rebuildMinimap();
        renderer.layoutSlots();
        onLevelLoaded();
        postRestart();
        if (convertFiles != null) {
            // Fixes are applied only to converted files that carried a nonzero fix version.
            if (fixVersion != 0) {
                SaveConverter.applyFixes(fixVersion);
            }
            return 2;
        }
        return 1;
    }

    private PackedPair readItemEntry(DataInputStream stream) throws IOException {
        PackedPair item;
        // Kinds 4 to 10 each have their own subclass and trailing fields. Every other kind reads a
        // single amount int.
        int kind = IoUtils.readLittleUnsignedShort(stream);
        if (kind == 4) {
            item = new TimedEffect2();
        } else if (kind == 5) {
            item = new CombatStats();
        } else if (kind == 6) {
            item = new IdleState();
        } else if (kind == 7) {
            item = new PlainTile();
        } else if (kind == 8) {
            item = new PlainLayer();
        } else if (kind == 9) {
            item = new RangeSlot();
        } else if (kind == 10) {
            item = new CountedEntry();
        } else {
            item = new PackedPair();
        }
        item.columnIndex = kind;
        item.rowIndex = IoUtils.readLittleInt(stream);
        if (kind == 4) {
            item.packedValue = IoUtils.readLittleInt(stream);
            ((TimedEffect2)item).duration = IoUtils.readLittleInt(stream);
        } else if (kind == 5) {
            // Kinds 5, 8 and 9 store no amount in the stream and are fixed at 0.
            item.packedValue = 0;
            CombatStats stats = (CombatStats)item;
            stats.attack = IoUtils.readLittleInt(stream);
            stats.defense = IoUtils.readLittleInt(stream);
            stats.health = IoUtils.readLittleInt(stream);
            byte bonus = stream.readByte();
            stats.maxHealth = bonus;
        } else if (kind == 6) {
            item.packedValue = IoUtils.readLittleInt(stream);
        } else if (kind == 7) {
            item.packedValue = IoUtils.readLittleInt(stream);
        } else if (kind == 8) {
            item.packedValue = 0;
        } else if (kind == 9) {
            item.packedValue = 0;
            // The low 12 bits become the index and the top 4 bits become the group. For example,
            // 0x3025 gives index 37 and group 3.
            int packed = IoUtils.readLittleUnsignedShort(stream);
            RangeSlot slot = (RangeSlot)item;
            slot.minLevel = getIndexBits(packed);
            slot.maxLevel = getFlagBits(packed);
            byte mode = stream.readByte();
            slot.minValue = mode;
            slot.maxValue = IoUtils.readLittleInt(stream);
        } else if (kind == 10) {
            // Both values are single bytes, 0 to 255, or -1 if the stream has already ended.
            item.packedValue = stream.read();
            ((CountedEntry)item).count = stream.read();
        } else {
            item.packedValue = IoUtils.readLittleInt(stream);
        }

        return item;
    }

    private void readTileSection(DataInputStream stream, ScriptedActor actor, int index) throws IOException {
        readSceneObject(stream, actor, index);
        actor.typeId = IoUtils.readLittleInt(stream);
        actor.flags = IoUtils.readLittleUnsignedShort(stream);
        int variant = IoUtils.readLittleUnsignedShort(stream);
        actor.flags2 = variant;
        // bit 0x80 of the variant belongs to the flags
        if ((variant & 0x80) != 0) {
            // For example, variant 0x85 is stored as 5, and 0x80 is added to the flags.
            actor.flags2 = variant & ~0x80;
            actor.flags |= 0x80;
        }

        actor.speedX = IoUtils.readLittleFloat(stream);
        actor.speedY = IoUtils.readLittleFloat(stream);
        actor.accelX = IoUtils.readLittleFloat(stream);
        actor.accelY = IoUtils.readLittleFloat(stream);
        actor.frameTime2 = IoUtils.readLittleInt(stream);
        byte flagsByte = stream.readByte();
        // The byte is signed before shifting, so bytes of 0x80 and above give a negative layer.
        // For example, 0xF0 gives -1.
        actor.mode = flagsByte >> 4;
        if ((flagsByte & 1) != 0) {
            IoUtils.readLittleUnsignedShort(stream);
        }

        int itemCount = IoUtils.readLittleInt(stream);
        actor.actions = new PackedPair[itemCount];

        for(int i = 0; i < itemCount; ++i) {
            actor.actions[i] = this.readItemEntry(stream);
        }

        actor.syncFromSource();
    }

    private MovingEntity readActorSection(DataInputStream stream, int index) throws IOException {
        int kind = IoUtils.readLittleUnsignedShort(stream);
        MovingEntity actor;
        // Kind 1 is AutoActionTask, 2 is Charger, 3 is ShieldEffect, and anything else is
        // EmptyBehavior.
        if (kind != 1)  {
            if (kind != 2) {
                if (kind != 3) {
                    actor = new EmptyBehavior();
                } else {
                    actor = new ShieldEffect();
                }
            } else {
                actor = new Charger();
            }
        } else {
            actor = new AutoActionTask();
        }

        readSceneObject(stream, actor, index);
        actor.index = IoUtils.readLittleInt(stream);
        int catalogFlags = IoUtils.readLittleUnsignedShort(stream);
        actor.posX = IoUtils.readLittleFloat(stream);
        actor.posY = IoUtils.readLittleFloat(stream);
        actor.velX = IoUtils.readLittleFloat(stream);
        actor.velY = IoUtils.readLittleFloat(stream);
        actor.count = IoUtils.readLittleInt(stream);
        // Only a kind 3 actor with bit 0x8000 in its catalog flags carries a card. The card is a
        // skipped short, then flags with bit 0x40000000 forced on, then the item stack.
        if (kind == 3 && (catalogFlags & 0x8000) != 0) {
            IoUtils.readLittleUnsignedShort(stream);
            int flags = IoUtils.readLittleUnsignedShort(stream) | 0x40000000;
            ShieldEffect shield = (ShieldEffect)actor;
            shield.effect = new DungeonCard();
            this.readItemStack(stream, shield.effect, flags);
        }
        return actor;
    }

    static int getFlagBits(int value) {
        // Bits 12 to 15 of the value. For example, 0xA123 gives 10.
        return (value & 0xf000) >> 12;
    }

    // each entry holds one character with its two nibbles swapped
    static String unpackName(int[] packed) {
        int length = packed.length;
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            int n1 = packed[i];
            int c = (n1 & 0xF0) >> 4;
            int n2 = n1 & 0xF;
            // For example, the entry 0x21 produces the character 0x12.
            builder.append((char)(c + (n2 << 4)));
        }
        return builder.toString();
    }

    static int getIndexBits(int index) {
        // Low 12 bits, so the result always falls in 0 to 4095.
        return index & 0xfff;
    }

    // Inverse of getIndexBits and getFlagBits: index in bits 0 to 11, flag in bits 12 to 15.
    static int packPair(int index, int flag) {
        return (index & 0xfff) | ((flag & 0xf) << 12);
    }

    private BattleUnit createStep(int stepId, int index) {
        BattleUnit unit;
        // Ids 1 to 32 select a unit class, and only some constructors take the index. Any other id
        // falls back to an Archer built without the index.
        switch (stepId) {
            case 1:
                unit = new Archer(index);
                break;
            case 2:
                unit = new BossAttack(index);
                break;
            case 3:
                unit = new Brawler();
                break;
            case 4:
                unit = new BasicTurret();
                break;
            case 5:
                unit = new Hero();
                break;
            case 6:
                unit = new LevelConfig(index);
                break;
            case 7:
                unit = new HeavyTurret();
                break;
            case 8:
                unit = new RoamingMonster();
                break;
            case 9:
                unit = new ChaserEnemy();
                break;
            case 10:
                unit = new PlayerUnit();
                break;
            case 11:
                unit = new ScoutEnemy();
                break;
            case 12:
                unit = new TurretBase();
                break;
            case 13:
                unit = new RangedAttackA();
                break;
            case 14:
                unit = new ShooterEnemy3();
                break;
            case 15:
                unit = new Golem();
                break;
            case 16:
                unit = new Dragon();
                break;
            case 17:
                unit = new ArcherUnit();
                break;
            case 18:
                unit = new WanderingEnemy();
                break;
            case 19:
                unit = new SettingsPanel();
                break;
            case 20:
                unit = new Sniper();
                break;
            case 21:
                unit = new MonsterConfig();
                break;
            case 22:
                unit = new RangedAttackB();
                break;
            case 23:
                unit = new SquadUnit();
                break;
            case 24:
                unit = new Sniper2();
                break;
            case 25:
                unit = new BurstAttack();
                break;
            case 26:
                unit = new DashState();
                break;
            case 27:
                unit = new WanderingMob();
                break;
            case 28:
                unit = new SpreadShooter();
                break;
            case 29:
                unit = new RangedUnit();
                break;
            case 30:
                unit = new ShooterEnemy2();
                break;
            case 31:
                unit = new ArcherEnemy();
                break;
            case 32:
                unit = new SpawnerSkill();
                break;
            default:
                unit = new Archer();
        }

        return unit;
    }

    static void onInputEvent(TimedBonus world) {
        final SpinLock lock = Game.globalLock;
        // GlRenderer.sprite is replaced and the redraw requested while stateLock is held. The
        // redraw is skipped when no instance exists.
        lock.lock();
        GlRenderer.sprite = world;
        if (instance != null) {
            instance.refreshHud();
        }
        lock.unlock();
    }

    void forwardEvent(Cell tile, Charger rule) {
        this.prefs.renderEntity(tile, rule);
    }

    class ConvertFileSet {
        File dataFile;
        File backupFile;

        ConvertFileSet(String dataName, String backupName) {
            // Both temporary files live in the activity's files directory.
            this.dataFile = new File(activity.getFilesDir(), dataName);
            this.backupFile = new File(activity.getFilesDir(), backupName);
        }

        /**
         * Files that don't exist are skipped, so calling this more than once is harmless.
         */
        void deleteAll() {
            if (this.backupFile.exists()) {
                this.backupFile.delete();
            }

            if (this.dataFile.exists()) {
                this.dataFile.delete();
            }

        }

        void deleteBackup() {
            if (this.backupFile.exists()) {
                this.backupFile.delete();
            }
        }
    }

    final boolean writeDeviceInfo()
    {
        // Returns false when no external files directory is available.
        File file = activity.getExternalFilesDir(null);
        if (file == null) return false;
        file = new File(file, "device.info");
        DataOutputStream out = null;
        try
        {
            out = new DataOutputStream(
                                       new BufferedOutputStream(new FileOutputStream(file)));
            String str = "Version : 0.99.3";
            str += "\nDevice = " + android.os.Build.DEVICE;
            str += "\nModel = " + android.os.Build.MODEL;
            str += "\nProduct = " + android.os.Build.PRODUCT;
            str += "\nManufacturer = " + android.os.Build.MANUFACTURER;
            str += "\nBrand = " + android.os.Build.BRAND;
            str += "\nAPI = " + android.os.Build.VERSION.SDK_INT + " ("
                    + android.os.Build.VERSION.RELEASE + ")";
            str += "\nVersion = " + android.os.Build.VERSION.INCREMENTAL;
            str += "\nHardware = " + android.os.Build.HARDWARE;
            str += "\nABIs = ";
            if (android.os.Build.SUPPORTED_ABIS.length > 0)
            {
                str += android.os.Build.SUPPORTED_ABIS[0];
                for (int i = 1; i < android.os.Build.SUPPORTED_ABIS.length; ++i)
                {
                    str += " , " + android.os.Build.SUPPORTED_ABIS[i];
                }
            }
            android.app.ActivityManager.MemoryInfo memInfo = new android.app.ActivityManager.MemoryInfo();
            android.app.ActivityManager am =
                                           (android.app.ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) am.getMemoryInfo(memInfo);
            Runtime ri = Runtime.getRuntime();
            // Byte counts are divided by 1024 * 1024 to report MiB.
            float availMem = (float) memInfo.availMem / (1024.0f * 1024.0f);
            float freeMem = (float) ri.freeMemory() / (1024.0f * 1024.0f);
            float totalMem = (float) ri.totalMemory() / (1024.0f * 1024.0f);
            float totalDevMem = (float) memInfo.totalMem / (1024.0f * 1024.0f);
            str += IoUtils.format("\nMem = %.2f (%.2f) : %.2f (%.2f)", availMem, totalDevMem,
                                  freeMem, totalMem);
            str += IoUtils.format("\nHeap = %d : %d", am.getMemoryClass(),
                                  am.getLargeMemoryClass());
            AppHelper.DisplayInfo.ScreenMetrics metrics =
            AppHelper.DisplayInfo.readMetrics(activity);
            // Physical size in inches is pixels divided by dpi. For example, 1080/400 = 2.7 and
            // 1920/400 = 4.8 give a diagonal of about 5.5.
            float width = metrics.windowWidth / metrics.xdpi;
            float height = metrics.windowHeight / metrics.ydpi;
            float diagonal = (float) Math.sqrt(width * width + height * height);
            str += IoUtils.format("\nMetrics = %d x %d : %.1f\"  %.1f %.1f %.1f",
                                  metrics.windowWidth, metrics.windowHeight, diagonal, metrics.xdpi,
                                  metrics.ydpi, metrics.density);
            str += IoUtils.format("\nSurface = %d x %d : %.1f\"  %.1f %.1f %.1f  %.2f",
                                  GlRenderer.screenWidth, GlRenderer.screenHeight, GlRenderer.diagonal,
                                  GlRenderer.refWidth, GlRenderer.refHeight, GlRenderer.refDepth, GlRenderer.viewScale);
            str += IoUtils.format("\n%d %d %d %d : %d %d", GameGLView.eglConfigValues[0],
                                  GameGLView.eglConfigValues[1], GameGLView.eglConfigValues[2],
                                  GameGLView.eglConfigValues[3], GameGLView.eglConfigValues[4],
                                  GameGLView.eglConfigValues[5]);
            str += IoUtils.format("\n%d %d %d %d : %d %d", GlRenderer.glLimits[0],
                                  GlRenderer.glLimits[1], GlRenderer.glLimits[2], GlRenderer.glLimits[3],
                                  GlRenderer.glLimits[4], GlRenderer.glLimits[5]);
            str += IoUtils.format("\nScale = %.1f : %.1f : %.1f", GlRenderer.density,
                                  GlRenderer.roundedScale, GlRenderer.rawScale);
            str += IoUtils.format("\n%s\n%s\n%s", GlRenderer.glVersion, GlRenderer.glVendor,
                                  GlRenderer.glRenderer);
            str += IoUtils.format("\nVertex precision = %d %d %d\nFragment precision = %d %d %d",
                                  GlRenderer.vertexHighpPrecision[0], GlRenderer.vertexMediumpPrecision[0],
                                  GlRenderer.vertexLowpPrecision[0], GlRenderer.fragmentHighpPrecision[0],
                                  GlRenderer.fragmentMediumpPrecision[0], GlRenderer.fragmentLowpPrecision[0]);
            // writeUTF stores a 2-byte length, so text longer than 65535 encoded bytes throws, and
            // the method then returns false.
            out.writeUTF(str);
            out.close();
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        IoUtils.closeOutputStream(out);
        return false;
    }

    void writeRoot(DataOutputStream out, LeverMachine container) throws IOException
    {
        out.writeInt(container.stateBits);
        int count = container.getSlotCount();
        int bitmap = 0;
        // The first slot ends up in the highest used bit. With 3 slots where only slot 0 is
        // filled, the bitmap is 0b100.
        for (int i = 0; i < count; ++i)
        {
            bitmap <<= 1;
            if (container.slots[i] != null)
            {
                bitmap |= 1;
            }
        }
        // Only the low 16 bits are written, so at most 16 slots can be described.
        out.writeShort(bitmap);
        for (int i = 0; i < count; ++i)
        {
            DungeonCard slot = container.slots[i];
            if (slot != null) writeNode(out, slot);
        }
    }

    /**
     * Returns -1 when sprites is null, so that case can be told apart from an empty table that
     * returns 0.
     */
    int countLoadedSlots()
    {
        if (sprites != null)
        {
            int count = 0;
            for (int i = 0, length = sprites.length; i < length; ++i)
            {
                if (sprites[i] != null) ++count;
            }
            return count;
        }
        return -1;
    }

    /**
     * Reads the header of each save in slots 1 to count into sprites; an absent slot stays null.
     */
    void loadSaveSlots(int count)
    {
        sprites = new RecordData[count];
        for (int i = 0; i < count; ++i)
        {
            File file = getSaveFile(i + 1);
            if (file != null) sprites[i] = readSaveInfo(file);
        }
    }

    SlotGroup loadAssetIndex(String filename) throws IOException
    {
        DataInputStream in = new DataInputStream(
                                                 new BufferedInputStream(activity.getAssets().open(filename)));
        // Layout: an 8-byte header, a little-endian count, then 12-byte records of id, unsigned
        // offset and 4 skipped bytes.
        IoUtils.skipDataBytes(in, 8);
        int count = IoUtils.readLittleInt(in);
        SlotGroup result = new SlotGroup(filename, count);
        for (int i = 0; i < count; ++i)
        {
            // `interval` holds the byte offset within the same asset that loadAssetAt skips to
            // before reading the animation.
            result.slots[i].pointerId = IoUtils.readLittleInt(in);
            result.slots[i].interval = IoUtils.readLittleUnsignedInt(in);
            IoUtils.skipDataBytes(in, 4);
        }
        in.close();
        return result;
    }

    // The code-2 mesh table has the same 12-byte records; loadModel skips to `interval`.
    SlotSet loadMapHeader(String filename) throws IOException
    {
        DataInputStream in = new DataInputStream(
                                                 new BufferedInputStream(activity.getAssets().open(filename)));
        IoUtils.skipDataBytes(in, 8);
        int count = IoUtils.readLittleInt(in);
        SlotSet result = new SlotSet(filename, count);
        for (int i = 0; i < count; ++i)
        {
            result.entries[i].pointerId = IoUtils.readLittleInt(in);
            result.entries[i].interval = IoUtils.readLittleUnsignedInt(in);
            IoUtils.skipDataBytes(in, 4);
        }
        in.close();
        return result;
    }

    // The code-9 sound table: 12-byte records of id, unsigned start offset and unsigned end offset
    // (the field the other tables skip), which openSampleBuffer turns into a SoundPool range.
    NamedSlotTable loadAtlas2(String filename) throws IOException
    {
        DataInputStream in = new DataInputStream(
                                                 new BufferedInputStream(activity.getAssets().open(filename)));
        IoUtils.skipDataBytes(in, 8);
        int count = IoUtils.readLittleInt(in);
        NamedSlotTable result = new NamedSlotTable(filename, count);
        for (int i = 0; i < count; ++i)
        {
            result.slots[i].index = IoUtils.readLittleInt(in);
            result.slots[i].startTime = IoUtils.readLittleUnsignedInt(in);
            result.slots[i].endTime = IoUtils.readLittleUnsignedInt(in);
        }
        in.close();
        return result;
    }

    void showResetHint()
    {
        applyZoom(promptLima);
        renderer.showTimedMessage(StringTable2.resetHint, 2000);
    }

    /**
     * actionQueue is set only for the duration of computeSellValue and cleared afterwards.
     */
    int runWithEntry(int id, Cell cell)
    {
        actionQueue = cell;
        int result = computeSellValue(id);
        actionQueue = null;
        return result;
    }

    /**
     * Returns 0 when the backup directory does not exist, -1 if any slot failed to copy, and 1
     * otherwise. Slots with no file in the backup are left as they are.
     */
    int restoreBackup(int index)
    {
        String dirName = formatVersion(index);
        File backupDir = new File(activity.getFilesDir(), "Backup" + File.separator + dirName);
        if (!backupDir.exists()) return 0;
        boolean failed = false;
        for (int slot = 1; slot <= 5; ++slot)
        {
            String saveFilename = saveFileName(slot);
            File backupFile = new File(backupDir, saveFilename);
            if (backupFile.exists())
            {
                File saveFile = new File(activity.getFilesDir(), saveFilename);
                long lastModified = backupFile.lastModified();
                File savedOld = null;
                if (saveFile.exists())
                {
                    // The current save is moved aside first so it can be renamed back if the copy
                    // fails. It is deleted only after a successful copy.
                    savedOld = new File(activity.getFilesDir(), saveFilename + ".rem");
                    saveFile.renameTo(savedOld);
                }
                if (IoUtils.copyFile(backupFile, saveFile))
                {
                    // The backup's modification time is kept because readSaveInfo falls back to
                    // lastModified for formats that store no timestamp.
                    saveFile.setLastModified(lastModified);
                    if (savedOld != null && savedOld.exists()) savedOld.delete();
                }
                else
                {
                    if (saveFile.exists()) saveFile.delete();
                    if (savedOld != null && savedOld.exists()) savedOld.renameTo(saveFile);
                    failed = true;
                }
            }
        }
        if (failed) return -1;
        return 1;
    }

    void postToUi(final int value)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                activity.setOverlayLevel(value);
            }
        });
    }

    void resetRender()
    {
        GlRenderer.clearScreen();
        updateFrame2();
    }

    Collider createBody(int index, float posX, float posY, float posZ,
                           float radius, float halfHeight, float angleCos, float angleSin)
    {
        Collider result = new Collider();
        try
        {
            // If loading the sprite throws, the body is still built, with transform left unset.
            result.transform = loadModel(scene.attackFrames[index].column);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // A body built here always has exactly one fixture, at column 0 and level 0.
        result.partCount = 1;
        result.parts = new Node[1];
        result.parts[0] = new Node();
        result.parts[0].column = 0;
        result.parts[0].level = 0;
        result.parts[0].region = getTexture(scene.attackFrames[index].row);
        result.positionX = posX;
        result.positionY = posY;
        result.radius = posZ;
        result.offsetX = radius;
        result.offsetY = halfHeight;
        result.cosAngle = angleCos;
        result.sinAngle = angleSin;
        MathUtil.setRotationTranslation(radius, halfHeight, angleCos, angleSin, posX, posY, posZ,
                                        result.matrix);
        return result;
    }

    // The card is built from the same item table as createBody: model, one part at column 0,
    // shape and record; it is placed at the origin with the identity rotation.
    DungeonCard createItem(int index)
    {
        return createCard(scene.attackFrames[index]);
    }

    // A scripted pickup: the item-table card, with count as its stack count.
    DungeonCard createItem(int index, int count)
    {
        DungeonCard card = createItem(index);
        card.stacks = count;
        return card;
    }

    // The scene's three move entries are card variants, built the same way; variant is 0 to 2.
    DungeonCard createCardVariant(int variant)
    {
        return createCard(scene.moveFrames[variant]);
    }

    private DungeonCard createCard(SearchState record)
    {
        DungeonCard card = new DungeonCard();
        try
        {
            card.transform = loadModel(record.column);
            card.shape = loadAssetAt(record.previousIndex);
            card.data = loadRoom(record.cost);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        card.partCount = 1;
        card.parts = new Node[1];
        card.parts[0] = createLayerA(0, record.row);
        card.sinAngle = 1.0F;
        MathUtil.setRotationTranslation(0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, card.matrix);
        return card;
    }

    void forwardItem(Cell cell, DungeonCard item)
    {
        prefs.renderTile(cell, item);
    }

    void showRestartDialog()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // AlertDialog has to be created on the UI thread, and exportSave(1) also runs
                // there when the user confirms.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(StringTable2.restartTitle);
                builder.setMessage(StringTable2.restartBody);
                builder.setNegativeButton(StringTable2.cancelLabel, null);
                builder.setPositiveButton(StringTable2.restartLabel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        exportSave(1);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    void writeEntry(DataOutputStream out, Summoner container) throws IOException
    {
        writeUnit(out, container);
    }

    /**
     * On an IOException the partly filled record is still returned, never null.
     */
    RecordData readSaveInfo(File file)
    {
        RecordData result = new RecordData();
        try
        {
            DataInputStream in = new DataInputStream(new BufferedInputStream(
                                                                             new FileInputStream(file)));
            int version = in.readInt();
            // Newer formats carry an extra short after the version
            if (version >= 16777219)
            {
                in.readUnsignedShort();
            }
            // Formats below the timestamp threshold show the file's modification time instead of a
            // stored one.
            boolean hasTimestamp = (version >= 16777218);
            result.name = IoUtils.readUtf8String(in);
            if (hasTimestamp)
            {
                result.path = new SimpleDateFormat("EEE, MMM dd, yyyy  HH:mm:ss", Locale.US)
                        .format(new Date(in.readLong()));
            }
            else
            {
                result.path = new SimpleDateFormat("EEE, MMM dd, yyyy  HH:mm:ss", Locale.US)
                        .format(new Date(file.lastModified()));
            }
            result.version = in.read();
            result.flags = in.read();
            result.timestamp = in.readInt() * 1000;
            in.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    void openUrl(final String link)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                try
                {
                    activity.startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * activeRoom is set only for the duration of computeSellValue and cleared afterwards.
     */
    int runWithAsset(int id, Summoner entry)
    {
        activeRoom = entry;
        int result = computeSellValue(id);
        activeRoom = null;
        return result;
    }

    /**
     * Busy-waits until busyFlag2 moves from 0 to 1. flagL2 is changed only while holding it, and
     * the flag is released by setting it back to 0.
     */
    void releaseLock()
    {
        while (!busyCounter.compareAndSet(0, 1))
        {
        }
        dirty = false;
        busyCounter.set(0);
    }

    void setConfigMode(int which)
    {
        if (which == 0)
        {
            // Mode 0 cuts the remaining frames down to at most activeSequence.offset. For example,
            // frameCounter 100, configLimit 2000 and offset 1000 give configLimit 1100.
            if (activeSequence != null && selectedIndex >= 0)
            {
                int delta = configLimit - selectedIndex;
                if (delta > activeSequence.offset)
                {
                    configLimit = selectedIndex + activeSequence.offset;
                }
            }
        }
        else
        {
            // Any nonzero value restarts cameraConfig, with that value as the frame limit.
            activeSequence = cameraConfig;
            configLimit = which;
            selectedIndex = 0;
        }
    }

    void drawFrame(float opacity)
    {
        cameraX = posX;
        cameraY = posY;
        // The eye sits 0.6 units behind the position along (dirX, dirY) and 0.1 below posZ. The
        // look target keeps the same height, so the view stays level with +Z as up.
        eyeX = cameraX - dirX * 0.6f;
        eyeY = cameraY - dirY * 0.6f;
        cameraZ = posZ - 0.1f;
        viewWidth = dirX;
        viewHeight = dirY;

        prefs.advance(frameDelta);
        fogDensity *= opacity;
        level.updateInactive(frameDelta);
        GlRenderer.clearScreen();
        GlRenderer.setPerspective(GlRenderer.verticalFov, GlRenderer.aspect, 0.1f, 25.0f);
        GlRenderer.setLookAt(eyeX, eyeY, cameraZ, eyeX + viewWidth, eyeY + viewHeight,
                             cameraZ, 0.0f, 0.0f, 1.0f);
        GlRenderer.enableDepthTest();
        // fogDensity is scaled by opacity before it is handed to the renderer.
        GlRenderer.setAlphaValue(fogDensity);
        // screenTexture goes on unit 1, and unit 0 is made active again so later binds in render()
        // land on unit 0.
        GlRenderer.bindTexture(1, slotLima);
        GlRenderer.activateTextureUnit(0);
        level.render();
        updateFrame2();
    }

    boolean checkDisplayChanged()
    {
        GameSave controls = activity.getDisplayConfig();
        int prevTouch = controls.controlMode;
        int prevRotation = controls.scaleMode;
        int prevMask = controls.touchMode;
        controls.resetControls(activity);
        // The three values are captured before resetControls reloads them. Only a touchMode change
        // is passed on as maskChanged.
        boolean changed =
        (prevTouch != controls.controlMode || prevRotation != controls.scaleMode || prevMask != controls.touchMode);
        if (changed)
        {
            boolean maskChanged = (prevMask != controls.touchMode);
            renderer.updateView(maskChanged);
            setAllModules(maskChanged);
        }
        return changed;
    }

    MapObject2 createEffect(BaseMarker info, float posX, float posY, float posZ,
                        float dirX, float dirY, float dirZ, float radius,
                        float power, float spread, float push, float falloff,
                        SpawnRecord effectData)
    {
        SpecialKind result = new SpecialKind();
        result.position = createBody(6, posX, posY, posZ, dirX, dirY, dirZ, radius);
        result.marker = info;
        if (effectData != null)
        {
            result.spawn = effectData;
        }
        else
        {
            // A null effectData falls back to defaults.helmet.
            result.spawn = inventory.helmet;
        }
        result.posX = power;
        result.posY = spread;
        result.posZ = push;
        // speed is the length of (power, spread, push). For example, 3, 4, 0 gives 5.
        result.prevY = (float) Math.sqrt(power * power + spread * spread + push * push);
        result.prevX = falloff;
        return result;
    }

    void addFlags(int value)
    {
        // Locking keeps concurrent callers from losing each other's bits.
        synchronized (bounds)
        {
            bounds.value |= value;
        }
    }

    /**
     * Returns 0 when there is nothing to save, -2 when the default external directory is missing
     * or not mounted, -1 on any write failure, and 1 on success.
     */
    int saveGame(File directory)
    {
        int count = countSaveFiles();
        if (count == 0) return 0;
        if (directory == null)
        {
            directory = activity.getExternalFilesDir(null);
            if (directory == null) return -2;
            if (!"mounted".equals(AppHelper.Storage.getStorageState(directory)))
            {
                return -2;
            }
        }
        File file = new File(directory, "dungeons.sav");
        DataOutputStream out = null;
        InputStream in = null;
        try
        {
            byte[] data = new byte[1024];
            // Raw deflate with no zlib header (nowrap = true), so the matching reader needs an
            // Inflater created with nowrap as well.
            out = new DataOutputStream(new DeflaterOutputStream(new FileOutputStream(file),
                                                                new Deflater(Deflater.BEST_COMPRESSION, true)));
            // "SAVE" magic
            data[0] = 83;
            data[1] = 65;
            data[2] = 86;
            data[3] = 69;
            out.write(data, 0, 4);
            // Layout after the magic: this int, a one-byte entry count, then for each present slot
            // its slot number byte, last-modified long, length int and the raw file bytes.
            out.writeInt(6488064);
            out.write(count);
            for (int i = 1; i <= 5; ++i)
            {
                String filename = saveFileName(i);
                File saveFile = new File(activity.getFilesDir(), filename);
                if (saveFile.exists())
                {
                    int length = (int) saveFile.length();
                    out.write(i);
                    out.writeLong(saveFile.lastModified());
                    out.writeInt(length);
                    in = new FileInputStream(saveFile);
                    for (;;)
                    {
                        int len = in.read(data);
                        if (len <= 0) break;
                        out.write(data, 0, len);
                    }
                    in.close();
                    // count is set from countSaveEntries and decremented per file written. If the
                    // files on disk no longer match that count, the half-written archive is
                    // deleted and -1 is returned.
                    --count;
                }
            }
            out.close();
            if (count != 0)
            {
                if (file.exists()) file.delete();
                return -1;
            }
            return 1;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        IoUtils.closeOutputStream(out);
        IoUtils.closeInputStream(in);
        if (file.exists()) file.delete();
        return -1;
    }

    /**
     * Header word layout: bits 16 and up hold the child bitmap, 0x200 marks a ComboBlock, 0x400 a
     * SlotGroup3, 0x800000 flags a lastSlot value kept in the top byte, 0x100 flags a tether, and
     * filterMask is ORed into the low bits. For example, a ComboBlock with only children 0 and 8
     * gives bitmap 0x101 and mode 0x1010200 before the mask is added.
     */
    void writeNode(DataOutputStream out, DungeonCard slot) throws IOException
    {
        // Header word: child bitmap or last slot, filter mask and tether flag
        int mode = 0;
        if (slot instanceof ComboBlock)
        {
            ComboBlock container = (ComboBlock) slot;
            int bitmap = 0;
            for (int i = 0; i < 9; ++i)
            {
                bitmap <<= 1;
                if (container.children[i] != null) bitmap |= 1;
            }
            mode = 0x200 | (bitmap << 16);
        }
        else if (slot instanceof SlotGroup3)
        {
            SlotGroup3 container = (SlotGroup3) slot;
            int bitmap = 0;
            for (int i = 0; i < 6; ++i)
            {
                bitmap <<= 1;
                if (container.slots[i] != null) bitmap |= 1;
            }
            mode = 0x400 | (bitmap << 16);
        }
        else if (slot.lastSlot >= 0)
        {
            mode = 0x800000 | (((int) slot.lastSlot) << 24);
        }
        mode |= slot.filterMask;
        if (slot.linkedTarget != null) mode |= 0x100;
        out.writeInt(mode);
        writeEntity(out, slot);
        out.writeInt(slot.mode);
        out.writeShort(slot.data.id);
        out.writeShort(slot.stateBits);
        // Only type codes 11, 18 and 27 carry an extra field, so any reader has to branch on the
        // same codes, in the same write order: header, entity, mode, data id, stateBits, extra,
        // tether, children.
        switch (slot.data.type)
        {
            case 11:
            {
                out.writeInt(slot.stacks);
            }
            break;

            case 18:
            {
                out.writeInt(slot.stacks);
            }
            break;

            case 27:
            {
                out.writeShort(slot.multiplier);
            }
            break;
        }
        if (slot.linkedTarget != null) writeByteMap(out, slot.linkedTarget);
        // Children are written depth-first in index order and null entries are skipped, so a
        // reader rebuilds positions from the bitmap in the header word.
        if (slot instanceof ComboBlock)
        {
            ComboBlock container = (ComboBlock) slot;
            for (int i = 0; i < 9; ++i)
            {
                DungeonCard node = container.children[i];
                if (node != null) writeNode(out, node);
            }
        }
        else if (slot instanceof SlotGroup3)
        {
            SlotGroup3 container = (SlotGroup3) slot;
            for (int i = 0; i < 6; ++i)
            {
                DungeonCard item = container.slots[i];
                if (item != null) writeNode(out, item);
            }
        }
    }

    File getSaveFile(int index)
    {
        String filename;
        // Index 3 maps to "Save.003", and any index below 1 maps to slot 1. Returns null when the
        // file does not exist.
        if (index >= 1)
        {
            filename = IoUtils.format("Save.00%d", Integer.valueOf(index));
        }
        else
        {
            filename = "Save.001";
        }
        File file = new File(activity.getFilesDir(), filename);
        if (file.exists()) return file;
        return null;
    }

    /**
     * Same lazy loading as loadAssetAt: the mesh is read only while flags and action are both 0,
     * and action goes up on every call.
     */
    Animated loadModel(int id) throws IOException
    {
        ActiveEntry entry = archive.entries[id];
        if (entry.flags == 0 && entry.action == 0)
        {
            InputStream in = activity.getAssets().open(archive.label);
            IoUtils.skipStreamBytes(in, archive.entries[id].interval);
            archive.entries[id].view = GlRenderer.loadMeshFromStream(in);
            archive.entries[id].view.index = id;
            in.close();
        }
        ++archive.entries[id].action;
        return archive.entries[id].view;
    }

    void openStorePage()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(StringTable2.storeUrl));
                try
                {
                    // The store app is tried first. If no activity handles that intent, the web
                    // URL is opened instead.
                    intent.setPackage("com.android.vending");
                    activity.startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(StringTable2.webUrl));
                    try
                    {
                        activity.startActivity(webIntent);
                    }
                    catch (ActivityNotFoundException e2)
                    {
                        e2.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Takes up to maxCount cards of the type and item id out of the party members' storage, member
     * by member, and returns how many were taken.
     */
    int consume(int type, int itemId, int maxCount) {
        int removed = 0;
        for (int i = 0; i < entityList.slotCount && removed < maxCount; i++) {
            removed += entityList.slots[i].removeCardsOfType(type, itemId, maxCount - removed);
        }
        return removed;
    }

    /**
     * Takes the held card when its type and item id match, as consume does for storage, and
     * returns 1; otherwise nothing changes and it returns 0.
     */
    int useItem(int type, int itemId) {
        if (entityList.holdsElementAndType(type, itemId)) {
            entityList.takeHeld().dispose();
            return 1;
        }
        return 0;
    }

    // Runs script commands from the current position.
    // Returns 0 when the script ends, 1 when it waits and 2 when it stops or restarts.
    int runCommands(SlotData queue)
    {
        // The script resumes at queue.count. Every command that waits stores its own resume point
        // there before returning 1, because position is local and is lost on return.
        int position = queue.count;

        while (position < queue.pieces.length) {
            Piece cmd = queue.pieces[position];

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
                Door target = level.findLayer(dd.minValue);
                
                if (target != null) {
                	int code = dd.maxValue;

                	if (code == 256) {
                		target.decrementCounter();
                	}
                	else if (code == 512) {
                		target.incrementCounter();
                	}
                	else if (code == 1) {
                		target.interact();
                	}
                	else if (code == 2) {
                		target.update2();
                	}
                	else if (code == 258) {
                		target.decrementCounter();
                		target.update2();
                	}
                	else {
                		// Any code not listed above, 0 included, runs tick.
                		target.tick();
                	}
                }
            }
            else if (cmd instanceof Hitbox) {
                Hitbox fd = (Hitbox) cmd;
                ScriptedTrigger fx = level.findTile(fd.sizeX);

                if (fx != null) {
                    if (fd.sizeY == 0) {
                        fx.tryEnd();
                    }
                    else {
                        fx.tryStart();
                    }
                }
            }
            else if (cmd instanceof StatBlock) {
                StatBlock dto = (StatBlock) cmd;
                Door target = level.findLayer(dto.count);
                AreaCheck region = target.tile.findZoneById(dto.delay);

                if (region == null) {
                    region = level.findZone(dto.delay);
                }

                boolean stateFlag;

                if (dto.limit == 0) {
                    target.interact();
                    stateFlag = true;
                }
                else {
                    target.update2();
                    stateFlag = false;
                }

                if (region != null) {
                    region.cellY = stateFlag ? 1 : 0;

                    for (DungeonCard spr : (List<DungeonCard>) region.level.shots) {
                        // The floor bound is widened by 0.001 so a shot resting exactly on minZ
                        // still counts. The other bounds are strict, so a shot lying on a side
                        // face is left out.
                        if (spr.positionX > region.area.minX &&
                            spr.positionX < region.area.maxX &&
                            spr.positionY > region.area.minY &&
                            spr.positionY < region.area.maxY &&
                            spr.radius > (region.area.minZ - 0.001) &&
                            spr.radius < region.area.maxZ) {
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
                    enterSector(fto.column, fto.row, 0, -1);
                }
                else {
                    relocateUnit(activeRoom, fto.column,
                        fto.row);
                }
            }
            else if (cmd instanceof Vector2) {
                Vector2 dto2 = (Vector2) cmd;

                if (!level.canUseItem(dto2.x, dto2.y)) {
                    return 1;
                }
            }
            else if (cmd instanceof DungeonBlock) {
                DungeonBlock ddb = (DungeonBlock) cmd;
                DungeonCard spr = createItem(ddb.width, ddb.height);

                actionQueue.launchCentered(spr);
            }
            else if (cmd instanceof Achievement) {
                Achievement ddb2 = (Achievement) cmd;
                DungeonCard spr2 = createItem(ddb2
                        .width, ddb2.height);

                if (!entityList.attach(spr2)) {
                    showToast(StringTable2.cannotPlace);
                    // An item that cannot be placed goes to the player's cell after the notice.
                    focusCell.launchCentered(spr2);
                }
                // Unlocked pickups also add a coin.
                if (ddb2.unlocked) {
                    counterCharlie++;
                }
                showMessage(IoUtils.format(StringTable2.pickedUp,
                    spr2.data.label), 5000, 0.95f, 0.95f,
                    0.95f);
            }
            else if (cmd instanceof Loadout2) {
                Loadout2 coe = (Loadout2) cmd;

                renderer.startBattle(coe.entries,
                    activeRoom, queue);
                // The resume point is the next command, so the script continues there after the
                // battle.
                queue.count = (position + 1);

                return 1;
            }
            else if (cmd instanceof ToggleState2) {
                waiting = ((ToggleState2) cmd).enabled;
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
            else if (cmd instanceof ExtendedPiece) {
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
                Cell sq = level.findChunk(dt22.col);

                if (sq != null) {
                    int i10 = dt22.row;

                    if (i10 == 1) {
                    	if (sq.storesRoute()) {
                            sq.task = null;
                    	}
                    }
                    else if (i10 == 2) {
                        sq.pauseJob();
                    }
                    else if (i10 == 3) {
                        sq.cancelJob();
                    }
                    else if (i10 == 4) {
                        sq.resumeJob();
                    }
                }
            }
            else if (cmd instanceof ScoreBadge) {
                ScoreBadge dt23 = (ScoreBadge) cmd;
                Cell sq = level.findChunk(dt23.score);

                if (sq != null) {
                    sq.addBonus(new BonusTimer());
                }
            }
            else if (cmd instanceof KeyboardKeyState) {
                KeyboardKeyState dt24 = (KeyboardKeyState) cmd;

                level.spawnEntity(dt24.keyCode,
                    dt24.pressCount, dt24.lastKey,
                    dt24.alpha, dt24.scaleX,
                    dt24.scaleY);
            }
            else if (cmd instanceof Stats2) {
                Stats2 dt25 = (Stats2) cmd;
                int i11 = dt25.defense;

                if (i11 == 0) {
                    level.changeItemType(dt25.attack, dt25.speed);
                }
                else if (i11 == 1) {
                    level.removeItem(dt25.attack);
                }
            }
            else if (cmd instanceof ProgressState) {
                ProgressState dt26 = (ProgressState) cmd;
                Cell sq = level.findChunk(dt26.toIndex);

                // A unit is spawned only into an empty cell that is not the player's cell.
                if ((sq != null) && (sq.units.size() == 0)) {
                    if (sq != focusCell) {
                        BattleUnit ldz = createSprite(dt26.fromIndex,
                                dt26.step, -1);

                        sq.addOrRoute(ldz);
                        ldz.onActivate();
                    }
                }
            }
            else if (cmd instanceof EntityState) {
                EntityState dt27 = (EntityState) cmd;
                Cell sq = level.findChunk(dt27.cellId);

                if (sq != null) {
                    if (!sq.isIdle()) {
                        int i12 = 0;

                        for (i12 = 0; i12 < 4; i12++) {
                            // Moves the spawn to the first of the four sides whose neighbor is
                            // idle.
                            if ((sq.getActiveSide(i12) == null) ||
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
                            if (sq == focusCell) {
                                entityList.updateTimers();
                            }
                            else {
                                // cancelTarget takes the unit out of units, so the first one is
                                // taken until none is left.
                                while (sq.units.size() > 0) {
                                    ((BattleUnit) sq.units.get(0)).cancelTarget();
                                }
                            }
                        }

                        BattleUnit ldz = createSprite(dt27.typeId,
                                dt27.variant, dt27.count);

                        sq.addOrRoute(ldz);
                        ldz.onActivate();

                        if (dt27.isEnabled()) {
                            ldz.onTileChange(focusCell);
                        }
                    }
                    else {
                        BattleUnit ldz = createSprite(dt27.typeId,
                                dt27.variant, dt27.count);

                        sq.addOrRoute(ldz);
                        ldz.onActivate();

                        if (dt27.isEnabled()) {
                            ldz.onTileChange(focusCell);
                        }
                    }
                    // The overlay marks the cell the unit ended up in, which may be a neighbor.
                    if (dt27.isVisible()) {
                        drawOverlay(sq);
                    }
                }
            }
            else if (cmd instanceof RecordSlot) {
                RecordSlot dt28 = (RecordSlot) cmd;

                setConfigMode(dt28.value);
            }
            else if (cmd instanceof SkillBase) {
                SkillBase ee = (SkillBase) cmd;

                for (int i13 = 0, cnt2 = level.children
                        .size(); i13 < cnt2; i13++) {
                    Cell sq = (Cell) level.children
                            .get(i13);
                    List units = sq.units;

                    if (units != null) {
                        for (BattleUnit u : (List<BattleUnit>) units) {
                            if (u instanceof Stand) {
                                u.hp -= ee.minValue;

                                // A stand is never left at 0 or below; it is set back to 10.
                                if (u.hp <= 0) {
                                    u.hp = 10;
                                }
                                applyZoom(ledger.levelMap);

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
                    GameState s = entityList.findSlot(eem.first);

                    if (s != null) {
                        s.setSlotCharge(eem.second);
                    }
                }
            }
            else if (cmd instanceof Bounds) {
                Bounds ee3 = (Bounds) cmd;

                mixer.put(ee3.width, ee3.height);
            }
            else if (cmd instanceof GridPoint) {
                GridPoint een = (GridPoint) cmd;
                GridPoint3 ep = mixer.find(een.column);

                if ((ep == null) ||
                    (ep.y != een.row)) {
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
            else if (cmd instanceof CellCoord) {
                CellCoord dd3 = (CellCoord) cmd;
                int[] ofs = queue.offsets;

                if (ofs != null) {
                    int i15 = dd3.tileX;

                    if (i15 < ofs.length) {
                        int lFront = (int) elapsedTotal;

                        // Skips the next command while fewer than tileY time units have passed
                        // since the stamp stored at tileX. For example, stored 1000, now 1400 and
                        // tileY 500 skip it.
                        if ((lFront - ofs[i15]) < dd3.tileY) {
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

                showMessageLong(dtb.label, dtb.count, 1,
                    0.95f, 0.95f, 0.95f);
            }
            else if (cmd instanceof LabeledCount2) {
                LabeledCount2 dtc = (LabeledCount2) cmd;

                renderer.showTimedMessage(dtc.label, dtc.count);
            }
            else if (cmd instanceof IntStateHolder) {
                IntStateHolder dh = (IntStateHolder) cmd;

                progress.setFlags(dh.value);
            }
            else if (cmd instanceof CounterRecord) {
                CounterRecord deffect = (CounterRecord) cmd;

                playEffect(deffect.count);
            }
        	++position;
        }
        return 0;
    }

    void resumeGame()
    {
        // This is a spin lock: it busy-waits until the flag moves from 0 to 1. syncRequested and
        // deferred are changed only while the lock is held, and the flag is set back to 0
        // afterwards.
        while (!busyCounter.compareAndSet(0, 1)) {
            continue;
        }

        syncRequested = false;
        deferred = true;

        busyCounter.set(0);
    }

    // An impact in the room the player stands in shakes the view.
    void shakeAt(Cell cell, float x, float y, LevelSettings sett)
    {
        if (isCurrentRoom(cell)) {
            applySettings(sett);
        }
    }

    void applySettings(LevelSettings sett)
    {
        // Only the first non-null settings take effect. Later ones are ignored while
        // activeSequence is set.
        if ((activeSequence == null) && (sett != null)) {
            activeSequence = sett;
            configLimit = sett.radius;
            selectedIndex = 0;
        }
    }

    void updateCamera()
    {
        cameraX = (posX);
        cameraY = (posY);
        // The eye sits 0.6 direction lengths behind the position and 0.1 below posZ. It looks one
        // direction length ahead at the same height, with Z up. For example, pos (5, 5) and dir
        // (1, 0) give eye (4.4, 5) and target (5.4, 5).
        eyeX = (cameraX - (dirX * 0.6f));
        eyeY = (cameraY - (dirY * 0.6f));
        cameraZ = (posZ - 0.1f);

        viewWidth = (dirX);
        viewHeight = (dirY);

        prefs.advance(frameDelta);
        level.updateActive(frameDelta);

        GlRenderer.clearScreen();
        GlRenderer.setPerspective(GlRenderer.verticalFov, GlRenderer.aspect, 0.1f, 25.0f);
        GlRenderer.setLookAt(eyeX, eyeY, cameraZ,
            eyeX + viewWidth, eyeY + viewHeight, cameraZ, 0.0f,
            0.0f, 1.0f);
        GlRenderer.enableDepthTest();
        GlRenderer.setAlphaValue(fogDensity);
        GlRenderer.bindTexture(1, slotLima);
        GlRenderer.activateTextureUnit(0);

        level.render();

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
                fpsAverage = ((float) fpsWindowMs / fpsCount);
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

            GlRenderer.setTextColorRgb(1.0f, 1.0f, 1.0f);
            GlRenderer.useProgram(GlRenderer.fontProgram);
            GlRenderer.setupScreen();
            GlRenderer.drawString(0, 0,
                IoUtils.format("%.1f  (%.1f - %.1f) R", 1000.0f / fpsAverage,
                    1000.0f / maxFps, 1000.0f / minFps));
        }

        renderer.update(frameDelta);
        renderer.draw();

        elapsedTotal += frameDelta;

        throttleFrame();

        // Animation tick wraps every 4 seconds
        frameCounter = ((int) (frameCounter + frameDelta) % 4000);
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
                resetAllModules();
            }
            if (pwrChg) {
                renderer.showTimedMessage(StringTable2.settingsChanged, 3000);
            }
        }
        return divChg;
    }

    MapObject2 createProjectile(BaseMarker action, float x2, float y2, 
		    float z2, float cx, float cy, float cz, float time,
		    SpawnRecord ev2)
    {
        BoxRenderer prj = new BoxRenderer();

        prj.position = createTemplateC();
        prj.position.positionX = x2;
        prj.position.positionY = y2;
        prj.position.radius = z2;
        prj.marker = action;
        // A null event falls back to the default event.
        prj.spawn = (ev2 != null ? ev2 : ledger.defaultSpawn);
        prj.radius = 0.25f;
        prj.posX = (cx);
        prj.posY = (cy);
        prj.posZ = (cz);
        // prevY is the magnitude of the velocity: (3, 4, 0) gives 5.
        prj.prevY = ((float) Math.sqrt(cx * cx +
                cy * cy + cz * cz));
        prj.prevX = time;

        return prj;
    }

    void drawHighlight(Cell fd, float dx, float dy, float dz,
            boolean shadow)
    {
        if (isCurrentRoom(fd) && shadow) {
            prefs.spawnEmitterBurst(0.0f, 0.0f, dz,
                    prefs.defaultSound);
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

            IoUtils.closeOutputStream(dos);
            IoUtils.closeInputStream(is);

            return -1;
        }
        if (n == 0) {
            return 1;
        }
        return -1;
    }

    void writeUnit(DataOutputStream dos, BattleUnit e) throws IOException
    {
        int position = packPair(e.getAttackRange(), e.getBaseRange());
        int value = e.flags | e.getTier() | e.sizeClass << 16;

        if (e.attackSprite != null) {
            // 0x200 tells the reader that a path chain and its index follow. 0x100 below marks a
            // trailing effect map.
            value |= 0x200;
        }

        dos.writeInt(e.effect != null ? value | 0x100 : value);
        // writeShort keeps only the low 16 bits of the packed tile pair.
        dos.writeShort(position);

        writeEntity(dos, e);

        e.writeTo(dos);

        PathNode path = e.attackSprite;

        if (path != null) {
            int[] total = {0};
            int index2 = writePathNodes(dos, path,
                    e.hitSprite, total);

            // While a type-1 move is between two different tiles, the saved index steps back one
            // node, wrapping from the first node to the last. With 4 nodes, index 0 is saved as 3.
            if ((e.state == 1) &&
                (e.attackFrom != e.target)) {
                if (index2 > 0) {
                    index2--;
                }
                else {
                    index2 = total[0] - 1;
                }
            }
            dos.writeShort(index2);
        }

        SmallByteMap attachment = e.effect;

        if (attachment != null) {
            writeByteMap(dos, attachment);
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

    /**
     * One row per party member; none before the party exists.
     */
    int getPanelRowCount()
    {
        return entityList != null ? entityList.slotCount : 0;
    }

    void layoutOverlay()
    {
        final int play_height = GlRenderer.scaleToInt(36);
        final int margin = GlRenderer.scaleToInt(6);
        // The panel height is 4 dp per row, so 3 rows give dp(12).
        final int rect_height = GlRenderer.scaleToInt(getPanelRowCount() * 4);
        final int offset_y = GlRenderer.screenHeight - play_height -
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

    int stepDelay(SlotData queue, long waitTime)
    {
        Piece[] program = queue.pieces;
        int pp = queue.count;
        // Only an IndexedRecord at the resume point is counted down; for any other command this
        // returns 0.
        Piece target = program[pp];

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

    /**
     * The frame time and the frame-time overlay start over, as after construction.
     */
    void resetTimers() {
        frameDelta = 0L;
        maxFrameTime = 0L;
        minFrameTime = 1000000L;
        fpsWindowMs = 0L;
        fpsCount = 0L;
    }

    void restartClock() {
        resetTimers();
        lastTick = currentTime();
        dialogs.stop();
    }

    /**
     * Only kinds 3, 4 and 5 do anything. The kind is reported first, on the calling thread. The
     * dialog is built in runOnUiThread because Android dialogs must be created on the UI thread.
     */
    void applyRenderFlags(int kind) {
        if (kind == 3) {
            sendStateUpdate(kind);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Game.this.activity);
                    builder.setTitle(StringTable2.noticeTitle);
                    builder.setMessage(StringTable2.accountNotice);
                    // Not cancelable, so OK is the only way out, and it always ends the game.
                    builder.setCancelable(false);
                    builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Game.this.returnToMenu();
                        }
                    });
                    builder.create().show();
                }
            });
        } else if (kind == 4) {
            sendStateUpdate(kind);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Game.this.activity);
                    builder.setTitle(StringTable2.noticeTitle);
                    builder.setMessage(StringTable2.dataNotice);
                    builder.setCancelable(false);
                    builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Game.this.returnToMenu();
                        }
                    });
                    builder.create().show();
                }
            });
        } else if (kind == 5) {
            sendStateUpdate(kind);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Game.this.activity);
                    builder.setTitle(StringTable2.noticeTitle);
                    builder.setMessage(StringTable2.updateNotice);
                    builder.setCancelable(false);
                    builder.setNegativeButton(StringTable2.quitLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Game.this.returnToMenu();
                        }
                    });
                    // With a null listener, "later" just dismisses the dialog and play continues.
                    builder.setNeutralButton(StringTable2.laterLabel, null);
                    builder.create().show();
                }
            });
        }
    }

    /**
     * The fixture in the player's own cell on the facing side is checked first. Then come the
     * neighbouring cell's fixture, the first creature in that cell, and finally an empty swing.
     * Action 4 always goes to performSpecial, whatever is in front.
     */
    void useItem(int slot) {
        GameState unit = entityList.slots[slot];
        if (unit.canAct()) {
            int facing = backIndex();
            Spot fixture = focusCell.nearestPending(1.0F, 1.0F, facing);
            if (fixture != null) {
                int action = unit.getBodySubtype();
                if (action == 4) {
                    performSpecial(unit, facing, action);
                } else if (!DungeonCard.isSpecialType(action) && !unit.canStrike()) {
                    unit.cancelAction(true);
                    applyZoom(cueFoxtrot);
                } else {
                    useFixture(unit, focusCell, fixture);
                }
                return;
            }
            Cell next = focusCell.passableNeighborAt(facing);
            if (next != null) {
                int action = unit.getBodySubtype();
                if (action == 4) {
                    performSpecial(unit, facing, action);
                    return;
                }
                if (!DungeonCard.isSpecialType(action) && !unit.canStrike()) {
                    Cell here = focusCell;
                    // The fixture is looked up in the neighbour's frame. The player's position is
                    // moved into that frame, and the side is flipped so it is the side facing the
                    // player.
                    if (next.nearestPending(here.originX - next.originX + 1.0F, here.originY - next.originY + 1.0F, SWAP_ORDER[facing]) != null) {
                        unit.cancelAction(true);
                        applyZoom(cueFoxtrot);
                        return;
                    }
                    // Only the first creature counts, and only while it is strictly inside the
                    // cell's 0–2 square.
                    if (next.units.size() > 0) {
                        BattleUnit target = (BattleUnit) next.units.get(0);
                        float targetX = target.positionX;
                        if (targetX > 0.0F && targetX < 2.0F) {
                            float targetY = target.positionY;
                            if (targetY > 0.0F && targetY < 2.0F) {
                                unit.cancelAction(true);
                                applyZoom(cueFoxtrot);
                                return;
                            }
                        }
                    }
                } else {
                    Cell here = focusCell;
                    Spot facingFixture = next.nearestPending(here.originX - next.originX + 1.0F, here.originY - next.originY + 1.0F, SWAP_ORDER[facing]);
                    if (facingFixture != null) {
                        useFixture(unit, next, facingFixture);
                        return;
                    }
                    if (next.units.size() > 0) {
                        BattleUnit target = (BattleUnit) next.units.get(0);
                        float targetX = target.positionX;
                        if (targetX > 0.0F && targetX < 2.0F) {
                            float targetY = target.positionY;
                            if (targetY > 0.0F && targetY < 2.0F) {
                                SpawnRecord held = unit.rollSpawn100();
                                if (held != null) {
                                    unit.setSlotCharge(hitMonster(target, held, facing));
                                    applyZoom(cueFoxtrot);
                                    applyZoom(cueEcho);
                                } else {
                                    applyZoom(cueFoxtrot);
                                }
                                return;
                            }
                        }
                    }
                }
            } else {
                int action = unit.getBodySubtype();
                if (action == 4) {
                    performSpecial(unit, facing, action);
                    return;
                }
            }
            // Reached when nothing in front took the action. It is cancelled without the failure
            // message.
            unit.cancelAction(false);
            applyZoom(cueFoxtrot);
        }
    }

    /**
     * Throws the rolled attack from the player's position along the facing, as an effect of the
     * action's kind, the way GameState.useButton casts; a failed roll only plays the swing.
     */
    void performSpecial(GameState unit, int facing, int action) {
        SpawnRecord held = unit.rollSpawn100();
        applyZoom(cueFoxtrot);
        if (held != null) {
            Region region = pickRegion();
            MapObject2 item = createDefault(unit.deck, action, region.left, region.top, 0.9F, region.right * 8.0F, region.bottom * 8.0F, 0.0F, held);
            item.markerIndex = unit.targetIndex;
            region.owner.addItem(item);
        }
    }

    void continueWhat() {
        if (countLoadedSlots() > 0) {
            startNewGame();
        }
        else {
            showToast(StringTable2.noSaveWarning);
        }
    }

    /**
     * The two zeros are literal, not padding. So 3 gives "Save.003" and 12 gives "Save.0012".
     * Anything below 1 maps to slot 1.
     */
    String saveFileName(int which) {
        return (which >= 1 ? IoUtils.format("Save.00%d", which) : "Save.001");

    }

    void loadViewState() {
        renderer.resetAnimation();
    }

    /**
     * Nothing happens beyond clearing listeners when pendingMode is negative. State 0 goes through
     * setCurrentLevel, and positive states load the dungeon directly.
     */
    void startGame(int control, int nextLevelIndex, String labelt) {
        progress.reset();
        LabelInfo linfo = new LabelInfo();
        linfo.index = nextLevelIndex;
        linfo.label = labelt;

        if (pendingMode == 0) {
            resetLogic();
            setMotion(control, true);
            setCurrentLevel(linfo);

        }
        else if (pendingMode > 0) {
            enterPlayMode();
            resetLogic();
            setViewMode(control);
            loadDungeonState(linfo);
            updateViewOffset(true);
        }

    }

    /**
     * The flags are read and cleared under bounds. Handling happens outside the lock, so bits
     * set by other threads meanwhile wait for the next call.
     */
    void processPendingFlags() {
        int check;
        synchronized (bounds) {
            check = bounds.value;
            bounds.value = 0;
        }

        if (check != 0) {
            if ((check & 1) != 0) {
                showLoading();
            }
            if ((check & 2) != 0) {
                hideKeyboard();
            }
            // Event 3 is posted only when bits 16 and 32 are both set.
            if ((check & 16) != 0 && (check & 32) != 0) {
                postEvent(3);
            }
            if ((check & 128) != 0) {
                refreshHud();
            }
        }


    }

    /**
     * A nonzero selectedSlot decides everything, and index is then ignored. Otherwise index 0 and a
     * zero or too-large bonusTimer both start the stage. The difficulty timers are applied only
     * when index is 0 or bonusTimer is 0.
     */
    void scrollViewBack(final int index) {
        if (selectedSlot > 0) {
            if (selectedSlot == 1) {
                setupStage(1, null, 0);
            }
            else if (selectedSlot == 2) {
                loadSaveSlots(5);
                renderer.showSaveSlots();
            }
        }
        else {
            if (index == 0) {
                setupStage(1, null, 1);
                applyDifficultyTimers();
            }
            else if (bonusTimer == 0 || bonusTimer > bonusLimit) {
                setupStage(1, null, 2);
                if (bonusTimer == 0) {
                    applyDifficultyTimers();
                }
            }
            else {
                renderer.showHelpText();
            }

        }

    }

    void clearCache() {
        SoundManager.playMusicSafe();
    }

    void updateSlots() {
        loadSaveSlots(sprites.length);
        renderer.resetAnimation();
    }

    void loadDungeonState(LabelInfo linfo) {
        resetState();
        // A failed map load is only logged. Setup continues with whatever state resetState left.
        try {
            loadLevel("DungeonMap.map");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        GameState startUnit = createHero(0, linfo.index, linfo.label);
        entityList.addSlot(startUnit);
        renderer.layoutSlots();
        // The debug bits are applied after the start unit is added so they reach it. Bit 1 resets
        // timeScale to 1, bit 2 sets the hp penalty to 1000 and bit 4 the attack bonus to 98.
        int flags = this.debugFlags;
        if ((flags & 1) != 0) {
            timeScale = 1.0F;
        }
        if ((flags & 2) != 0) {
            for (int u = 0; u < entityList.slotCount; u++) {
                entityList.slots[u].setHpPenalty(1000);
            }
        }
        if ((this.debugFlags & 4) != 0) {
            for (int u = 0; u < entityList.slotCount; u++) {
                entityList.slots[u].setAttackMinBonus(98);
            }
        }
        // The timers are reset after loading, so load time is not counted. The state becomes 1
        // (loading) before the restart is posted.
        elapsedTotal = 0L;
        lastTick = currentTime();
        frameDelta = 0L;
        focusCell.enter();
        pendingMode = 1;
        gameOver = false;
        servedCount = 0;
        bonusCount = 0;
        activeCount = 0;
        queuedCount = 0;
        postRestart();
    }

    void finishWithDialog(final int result) {
        // dirty is set before the UI thread runs, so update() stops updating right away. The
        // result is reported only when it is positive.
        dirty = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result > 0) {
                    Game.this.sendStateUpdate(result);
                }
                Game.this.returnToMenu();
            }
        });
    }

    void showLoading() {
        renderer.handleState();
    }

    /**
     * The write order is the file format: short model index, one byte partCount, the parts, short shape
     * index (-1 for none), then seven floats. The reader must read fields in this exact order.
     */
    void writeEntity(DataOutputStream out, Collider body) throws IOException {

        out.writeShort(body.transform.index);
        // write() keeps only the low 8 bits, so the stored count is 0–255.
        out.write(body.partCount);
        for (int u = 0; u < body.partCount; u++) {
            writeNodeRecord(out, body.parts[u]);
        }
        if (body.shape != null) {
            out.writeShort(body.shape.index);
        }
        else {
            out.writeShort(-1);
        }
        out.writeFloat(body.positionX);
        out.writeFloat(body.positionY);
        out.writeFloat(body.radius);
        out.writeFloat(body.offsetX);
        out.writeFloat(body.offsetY);
        out.writeFloat(body.cosAngle);
        out.writeFloat(body.sinAngle);

    }

    int getDifficulty() {
        return settings.difficulty;
    }

    /**
     * Only 0 to 4, the levels the options screen cycles through, are accepted.
     */
    boolean canSetDifficulty(int difficulty) {
        if (difficulty < 0 || difficulty > 4) {
            return false;
        }
        setDifficulty(difficulty);
        return true;
    }

    int getDisplayMode() {
        return activity.getDisplayConfig().bonusCount;
    }

    /**
     * Only 0, 1 and 2 are accepted. The aspect option is read when the surface is sized, so, as
     * after a reset that changes it, only the notice is shown.
     */
    boolean canSetDisplayMode(int mode) {
        if (mode < 0 || mode > 2) {
            return false;
        }
        activity.getDisplayConfig().bonusCount = mode;
        renderer.showTimedMessage(StringTable2.settingsChanged, 3000);
        return true;
    }

    /**
     * Stores the resolution option prepareViewport hands to computeViewport: 0 native, 2 half, 4
     * quarter, or a surface height such as 720. Like the aspect option it is read when the surface
     * is sized, so only the notice is shown.
     */
    void setResolution(int option) {
        activity.getDisplayConfig().resourceCount = option;
        renderer.showTimedMessage(StringTable2.settingsChanged, 3000);
    }

    SpawnRecord readEntity(DataInputStream in) throws IOException {
        // Positive refs name a shared table entry. -1 means an event stored inline that follows
        // immediately. Zero, other negatives and unknown high bytes give null.
        int ref = in.readInt();
        if (ref > 0) {
            // the high byte selects the table, the low three bytes the index
            int mod = ref & 0xFF000000;
            int index = ref & 0xFFFFFF;
            // 16777216 is 0x01000000, so high byte 1 means inventory.items. For example, 0x01000005
            // gives items[5]. 33554432 is 0x02000000, which means ledger.allSpawns.
            if (mod == 16777216) {
                return      this.inventory.items[index];
            }
            else if (mod == 33554432) {
                return this.ledger.allSpawns[index];
            }
        }
        else if (ref == -1) {
            // Inline events come from particleSystem and are filled from the stream. The stream
            // position must be at the event data.
            SpawnRecord bullet = particleSystem.acquire();
            bullet.read(in);
            return bullet;
        }

        return null;
    }

    int playSoundAt(float x, float y, IndexPair sound) {
        return applyRangeEffect(x, y, sound, 0);
    }

    /**
     * Cell coordinates span 0–2. A hit lying up to 0.5 past an edge enters the neighbour 0.2
     * inside its near edge. A hit farther out, within the 0.5–1.5 band, goes to the neighbour's
     * centre (1,1). Anything else misses.
     */
    boolean tryLaunch(Bounds3 ray, boolean aimed) {
        float originX = ray.originX;
        Cell here = focusCell;
        float relX = originX - here.originX;
        float relY = ray.originY - here.originY;
        float t = MathUtil.rayPlaneHitGeneral(0.0F, 0.0F, 1.0F, 0.0F, relX, relY, ray.originZ, ray.dirX, ray.dirY, ray.dirZ);
        float edgeT = -1.0F;
        // side of the cell the ray leaves through; 8 stays inside, -1 misses
        int side = 3;
        if (t >= 0.0F) {
            // Hits at a ray parameter of 4 or more are ignored.
            if (t < 4.0F) {
                float dirX = ray.dirX;
                float hitX = t * dirX + relX;
                float dirY = ray.dirY;
                float hitY = t * dirY + relY;
                if (hitX > 2.0F) {
                    if (hitY >= 0.0F && hitY <= 2.0F) {
                        if (hitX < 2.5F) {
                            // edgeT is the ray parameter where the ray crosses the cell edge. It
                            // is used when there is no neighbour.
                            edgeT = (2.0F - relX) / dirX;
                            hitX = 0.2F;
                            side = 2;
                        } else if (!(hitY > 0.5F) || !(hitY < 1.5F)) {
                            side = -1;
                        } else {
                            hitX = 1.0F;
                            hitY = 1.0F;
                            side = 2;
                        }
                    } else {
                        side = -1;
                    }
                } else if (!(hitX < 0.0F)) {
                    if (hitY > 2.0F) {
                        if (hitY < 2.5F) {
                            edgeT = (2.0F - relY) / dirY;
                            hitY = 0.2F;
                            side = 0;
                        } else if (!(hitX > 0.5F) || !(hitX < 1.5F)) {
                            side = -1;
                        } else {
                            hitX = 1.0F;
                            hitY = 1.0F;
                            side = 0;
                        }
                    } else if (hitY < 0.0F) {
                        if (hitY > -0.5F) {
                            edgeT = -relY / dirY;
                            hitY = 1.8F;
                            side = 1;
                        } else if (!(hitX > 0.5F) || !(hitX < 1.5F)) {
                            side = -1;
                        } else {
                            hitX = 1.0F;
                            hitY = 1.0F;
                            side = 1;
                        }
                    } else {
                        side = 8;
                    }
                } else if (hitY >= 0.0F && hitY <= 2.0F) {
                    if (hitX > -0.5F) {
                        edgeT = -relX / dirX;
                        hitX = 1.8F;
                    } else if (hitY > 0.5F && hitY < 1.5F) {
                        hitX = 1.0F;
                        hitY = 1.0F;
                    } else {
                        side = -1;
                    }
                } else {
                    side = -1;
                }
                if (side >= 0) {
                    float targetX = ray.hitX;
                    Cell cell = focusCell;
                    float endX = targetX - cell.originX;
                    float endY = ray.hitY - cell.originY;
                    if (side == 8) {
                        return tryPlaceAt(cell, hitX, hitY, endX, endY, ray.hitZ);
                    }
                    Cell neighbor = cell.neighborAt(side);
                    if (neighbor != null) {
                        float nextEndX = ray.hitX - neighbor.originX;
                        float nextEndY = ray.hitY - neighbor.originY;
                        float endZ = ray.hitZ;
                        if (focusCell.traceSegment(endX, endY, endZ, hitX - nextEndX, hitY - nextEndY, -endZ) < 0.0F) {
                            return tryPlaceAt(neighbor, hitX, hitY, nextEndX, nextEndY, ray.hitZ);
                        }
                    } else if (edgeT >= 0.0F && ray.originZ + ray.dirZ * edgeT < 1.65F) {
                        float startX = ray.originX;
                        Cell current = focusCell;
                        float relStartX = startX - current.originX;
                        return tryPlaceAt(current, ray.dirX * edgeT + relStartX, ray.originY - current.originY + edgeT * ray.dirY, endX, endY, ray.hitZ);
                    }
                }
            }
        } else if (aimed) {
            // When the ray misses, an aimed throw can still hit the wall being faced. The ray must
            // point upward and stay within 0.25 of the facing axis.
            float facingY = this.dirY;
            int wallSide;
            if (facingY == 1.0F) {
                float dirX = ray.dirX;
                if (dirX > -0.25F && dirX < 0.25F && ray.dirZ > 0.0F) {
                    wallSide = 0;
                } else {
                    wallSide = -1;
                }
            } else {
                float facingX = this.dirX;
                if (facingX == 1.0F) {
                    float dirY = ray.dirY;
                    if (dirY > -0.25F && dirY < 0.25F && ray.dirZ > 0.0F) {
                        wallSide = 2;
                    } else {
                        wallSide = -1;
                    }
                } else if (facingY == -1.0F) {
                    float dirX = ray.dirX;
                    if (dirX > -0.25F && dirX < 0.25F && ray.dirZ > 0.0F) {
                        wallSide = 1;
                    } else {
                        wallSide = -1;
                    }
                } else {
                    float dirY;
                    if (facingX == -1.0F && (dirY = ray.dirY) > -0.25F && dirY < 0.25F && ray.dirZ > 0.0F) {
                        wallSide = 3;
                    } else {
                        wallSide = -1;
                    }
                }
            }
            if (wallSide >= 0 && focusCell.getActiveSide(wallSide) != null) {
                DungeonCard weapon = entityList.takeHeld();
                // Flat throws (dirZ up to 0.25) use speed 2.5 and final argument 4. Steeper ones
                // use 3.5 and 6.
                if (ray.dirZ <= 0.25F) {
                    float velocityX = this.dirX * 2.5F;
                    float velocityY = this.dirY * 2.5F;
                    float[] launch = getRotationFor(wallSide, weapon.data.type);
                    focusCell.addItem(createEffect(entityList, weapon, 1.0F, 1.0F, 0.9F, launch[0], launch[1], launch[2], launch[3], velocityX, velocityY, 0.0F, 4.0F, null));
                } else {
                    float velocityX = this.dirX * 3.5F;
                    float velocityY = this.dirY * 3.5F;
                    float[] launch = getRotationFor(wallSide, weapon.data.type);
                    focusCell.addItem(createEffect(entityList, weapon, 1.0F, 1.0F, 0.9F, launch[0], launch[1], launch[2], launch[3], velocityX, velocityY, 0.0F, 6.0F, null));
                }
                applyZoom(toneBravo);
                return true;
            }
        }
        return false;
    }

    void saveToSlot(int slot, String name) {
        int result;
        try {
            // Without a name, the save is called "Save N". An exception counts as result 0 and
            // shows the failure message.
            result = saveGame(slot, name == null ? IoUtils.format("Save %d", Integer.valueOf(slot)) : name);
        }
        catch (Exception e) {
            e.printStackTrace();
            result = 0;
        }
        if (result > 0) {
            renderer.showTimedMessage(StringTable2.saveSucceeded, 3000);
        }
        else {
            renderer.showTimedMessage(IoUtils.format(StringTable2.saveFailedFormat, result), 3000);
        }
    }

    void playTrack(int index) {
        try {
            MusicList list = musicList;
            String folder = list.folder;
            Track track = list.tracks[index];
            // A length of -1 plays from the offset to the end of the file.
            SoundManager.playRangeSafe(new File(folder, track.file).getPath(), track.offset, -1L);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the check of syncRequested, paused2 and dirty and the setting of suspended happen under
     * busyCounter. The update itself runs with the lock released, so other threads can set
     * syncRequested meanwhile. The lock is taken again afterwards to act on that.
     * <p>
     * update() drives a state machine on pendingMode. The startup states are -3 (start sync), -2
     * (wait for sync) and -1 (report the start-up flags). Then come 0 (menu), 1 (playing), 2 (the
     * end sequence that resetGame starts), 3 (idle) and 10 (switch to playing). Before that machine
     * runs, a pending resume sequence in retryCount has to finish.
     */
    void update() {
        // spin until the update lock is free
        while (!busyCounter.compareAndSet(0, 1)) {}
        // On this path the lock taken above is still held. It is released only at the bottom of
        // the method.
        if (!syncRequested && !this.paused2 && !dirty) {
            if (deferred) {
                this.retryCount = 1;
                deferred = false;
            }
            suspended = true;
            busyCounter.set(0);
            int stage = this.retryCount;
            // Resume sequence: 1 prepares and picks the next step, 2 polls the upload, any other
            // positive value just clears the screen. All of them end at -3. Because -3 is not
            // positive, the normal state machine runs again from the next tick.
            if (stage > 0) {
                if (stage == 1) {
                    prepareResume();
                    if (pendingMode == -3) {
                        this.retryCount = -3;
                        GlRenderer.clearScreen();
                    }
                    else {
                        flushState();
                        ProgressBar task = gameState;
                        // A sync already at stage 4 is marked for restart. Its textures are
                        // released first.
                        if (task.lastIndex == 4) {
                            GlRenderer.releaseTextures();
                            gameState.ready = true;
                            this.retryCount = 2;
                        }
                        else {
                            int state = pendingMode;
                            // States -1 and up take the same path. Both force sync stage 4 and
                            // wait for the upload in stage 2.
                            if (state >= 0) {
                                task.lastIndex = 4;
                                this.retryCount = 2;
                            }
                            else if (state == -1) {
                                task.lastIndex = 4;
                                this.retryCount = 2;
                            }
                            else if (state == -2) {
                                task.ready = true;
                                this.retryCount = -3;
                            }
                            else {
                                this.retryCount = -3;
                            }
                        }
                    }
                }
                else if (stage == 2) {
                    int upload = pollUpload();
                    if (upload > 0) {
                        if (gameState.ready) {
                            resetFrame();
                            gameState.ready = false;
                            gameState.start2();
                            gameState.lastIndex = 4;
                        }
                        else {
                            if (pendingMode >= 0) {
                                resetFrame();
                            }
                            this.retryCount = -3;
                        }
                    }
                    else if (upload < 0) {
                        // A negative upload result ends the activity through the dialog path.
                        finishWithDialog(2);
                    }
                    else {
                        gameState.draw();
                    }
                }
                else {
                    GlRenderer.clearScreen();
                    this.retryCount = -3;
                }
            }
            else {
                // Input is polled only when nothing has suspended it, so suspendCount must return
                // to zero for input to resume.
                if (suspendCount == 0) {
                    processDialogKeys();
                }
                int state = pendingMode;
                if (state == -3) {
                    gameState.start2();
                    gameState.lastIndex = 1;
                    pendingMode = -2;
                }
                else if (state == -2) {
                    int sync = updateState();
                    if (sync > 0) {
                        pendingMode = -1;
                        if (gameState.ready) {
                            gameState.ready = false;
                            resetFrame();
                            gameState.start2();
                            gameState.lastIndex = 4;
                            this.retryCount = 2;
                        }
                    }
                    else if (sync < 0) {
                        // Sync status 4 finishes without a report. Every other failure reports
                        // 2.
                        if (gameState.stateC == 4) {
                            finishWithDialog(0);
                        }
                        else {
                            finishWithDialog(2);
                        }
                    }
                    else {
                        gameState.draw();
                    }
                }
                else if (state == -1) {
                    renderer = new DungeonScreen(panelBravo, panelEcho, panelAlpha);
                    // The menu's gauge shows the volume read from Game.cfg.
                    setVolume(fadeAlpha);
                    int notices = bufferIndex;
                    if (notices != 0) {
                        // Bit 2 shows the update dialog and is cleared before the other notices
                        // are handled, so showNotices never gets it. Bit 4 adds a restore message.
                        // The remaining bits go to showNotices, and then all flags are cleared.
                        if ((notices & 2) != 0) {
                            applyRenderFlags(5);
                            bufferIndex &= ~2;
                        }
                        int remaining = bufferIndex;
                        if (remaining != 0) {
                            if ((remaining & 4) != 0) {
                                renderer.showTimedMessage(StringTable2.restoreNotice, 5000);
                            }
                            reportFlags(bufferIndex);
                            bufferIndex = 0;
                        }
                    }
                    else {
                        // The intro plays only when there were no notices.
                        sendLaunchPing();
                    }
                    clearCache();
                    resetFrame();
                    // The clock restarts here so time spent in sync and notices is not counted as
                    // play time.
                    lastTick = currentTime();
                    pendingMode = 0;
                    showMainMenu();
                }
                else if (state == 0) {
                    onResume();
                }
                else if (state == 1) {
                    updateGameState();
                }
                else if (state == 2) {
                    updateGameState();
                }
                else if (state == 3) {
                    GlRenderer.clearScreen();
                    // The idle state sleeps 10 ms per tick to avoid a busy loop.
                    try {
                        Thread.sleep(10L);
                    }
                    catch (InterruptedException e) {
                    }
                }
                else if (state == 10) {
                    GlRenderer.clearScreen();
                    pendingMode = 1;
                    renderer.startPlay();
                }
            }
            while (!busyCounter.compareAndSet(0, 1)) {}
            // A stop requested during the update is carried out here, on the updating thread,
            // before suspended is cleared.
            if (syncRequested) {
                shutdown();
            }
            suspended = false;
            busyCounter.set(0);
            return;
        }
        busyCounter.set(0);
    }

    void refreshMenu() {
        renderer.setMenuEnabled(pendingMode != 1);
    }

    void backupOld() {
        File dir = new File(activity.getFilesDir(), "Backup" + File.separator + "Old");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        saveGame(dir);
    }

    String getName(int index) {
        return projector.tags[index];
    }


    NamedLongArray loadMapOrNull(String path)
    {
        try
        {
            return loadBufferedIndexTable(path);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    // Plays a sound whose volume falls off with the distance from the camera
    int applyRangeEffect(float x, float y, IndexPair tile, int soundId)
    {
        float dx = x - cameraX;
        float dy = y - cameraY;
        dx = (float) Math.sqrt((dx * dx) + (dy * dy));

        float value = falloff(dx) * fadeAlpha;
        soundId = SoundManager.playSoundEx(tile.index, value, value, 1, soundId, 1.0f);

        return soundId;
    }

    void applyEffectAt(int soundId, float x, float y)
    {
        float dx = x - cameraX;
        float dy = y - cameraY;
        dx = (float) Math.sqrt((dx * dx) + (dy * dy));

        float value = falloff(dx) * fadeAlpha;
        SoundManager.setSoundVolume(soundId, value);
    }

    void startFirstWave()
    {
        // An existing save in slot 1 leads to a prompt instead of starting directly.
        File saveFile = getSaveFile(1);

        if (saveFile == null)
            startWave(1);
        else
            renderer.sendCommand(1, true, StringTable2.savePromptTitle, StringTable2.savePromptMessage, null, 1);
    }

    void setupStage(int type, String savePath, int levelType)
    {
        pushEvent(levelType);
        saveToSlot(type, savePath);
    }

    void removeSave(String filename)
    {
        try
        {
            SoundManager.playFileSafe(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * A non-negative modeTarget means normal play. Otherwise activeCount selects a phase: 2 fades
     * out, 3 runs the dialogs, and anything else renders with a reset.
     */
    void updateGameState()
    {
        if (modeTarget >= 0)
        {
            processPendingFlags();
            processEvents();
            GlRenderer.clearScreen();
            renderer.draw();
        }
        else
        {
            switch (activeCount)
            {
                case 2:
                    // The frame delta is subtracted from the remaining time each frame.
                    bonusCount = (int) (bonusCount - frameDelta);

                    float value;

                    if (bonusCount <= 0)
                    {
                        value = 0.25f;
                        bonusCount = 0;
                        servedCount = 0;

                        // Moves into phase 3 only once the fade reaches zero, and starts the
                        // dialogs in the same frame.
                        activeCount = 3;
                        dialogs.start();
                    }
                    else
                        value = 0.25f + (0.75f * ((float) bonusCount / servedCount));

                    drawFrame(value);
                    break;
                case 3:
                    processPendingFlags();
                    processEvents();
                    dialogs.indexOf(frameDelta);
                    break;
                default:
                    processPendingFlags();
                    processEvents();
                    resetRender();
                    break;
            }
        }
    }

    /**
     * On a press inside the target zone the event is held back (returns false) and state 1 is
     * recorded, to be replayed on release.
     */
    boolean handleTouchDown(SpriteFrame frame)
    {
        if (frame.frameType == 1)
        {
            if (renderer.isInTargetZone(frame.offsetX, frame.offsetY))
            {
                touchState.pressed = true;
                touchState.downTime = 0L;
                touchState.startX = frame.offsetX;
                touchState.startY = frame.offsetY;
                touchState.phase = 1;
                return false;
            }

            touchState.pressed = true;
            touchState.downTime = 0L;
            frame.scaleX = touchState.startX = frame.offsetX;
            frame.scaleY = touchState.startY = frame.offsetY;

            return true;
        }
        else if (frame.frameType == 2)
        {
            touchState.pressed = false;
            touchState.moved = false;
            touchState.downTime = -1L;
            // A release reports the position where the press started, not where it ended.
            frame.scaleX = touchState.startX;
            frame.scaleY = touchState.startY;

            return true;
        }

        return false;
    }

    /**
     * The one-shot flag is set before the range check, so a code outside 10 to 14 still blocks any
     * later dialog.
     */
    void showEndDialog2(final int code)
    {
        if (dirty)
            return;

        dirty = true;

        if ((code < 10) || (code > 14))
            return;

        sendStateUpdate(code);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run(){

                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

                dialog.setTitle(StringTable2.endDialogTitle);
                dialog.setMessage(StringTable2.endDialogMessage);

                // Because the dialog is not cancelable, only the OK button leads back to the menu.
                dialog.setCancelable(false);
                dialog.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int x)
                    {
                        dialog.dismiss();
                        returnToMenu();
                    }
                });

                dialog.create().show();
            }
        });
    }

    /**
     * Slot numbers are 1-based and must lie within 1 to slotCount. Anything else is ignored.
     */
    void activateSlot(int index)
    {
        if ((entityList != null) && (index >= 1) && (index <= entityList.slotCount))
            renderer.openSlotMenu(entityList.slots[index - 1]);
    }

    /**
     * Only code 1 reads a timer. Any other byte, including -1 at end of stream, yields null and
     * reads nothing more.
     */
    BonusTimer readTrigger(DataInputStream stream) throws IOException
    {
        BonusTimer trigger = null;

        int code = stream.read();
        if (code == 1)
        {
            trigger = new BonusTimer();

            trigger.load(stream);
        }

        return trigger;
    }

    /**
     * The index is 1-based and is not range-checked.
     */
    ProgressData getSpawnAt(int index)
    {
        return tracks[index - 1];
    }

    Texture loadFrame(int index, int code, int flag)
    {
        boolean x = true;
        boolean y = false;
        boolean z = true;

        if (index == 0)
            return loadAssetFrame(batchBravo, code, flag,
                    x, y, z);
        else if (index == 1)
            return loadAssetFrame(batchCharlie, code, flag,
                    x, y, z);

        return null;
    }

    void selectTower(int index)
    {
        IndexPair tile = getPlacedTower(index);

        if (tile != null)
            applyZoom(tile);
    }

    /**
     * Type 1 always starts a new stage. Otherwise selectedSlot decides, and then the bonus timer: 0
     * or above the limit starts a stage, and any other value only plays title music.
     */
    void startWave(int type)
    {
        if (type == 1)
        {
            applyZoom(promptKilo);
            setupStage(1, null, 1);
        }
        else if (selectedSlot > 0)
        {
            switch (selectedSlot) {
                case 1:
                    applyZoom(promptKilo);

                    setupStage(1, null, 0);
                    break;
                case 2:
                    applyZoom(promptKilo);
                    loadSaveSlots(5);
                    renderer.showSaveSlots();
            }
        }
        else if ((bonusTimer == 0) || (bonusTimer > bonusLimit))
        {
            applyZoom(promptKilo);

            setupStage(1, null, 2);

            // The difficulty timers are applied only when no bonus timer was running.
            if (bonusTimer == 0)
                applyDifficultyTimers();
        }
        else
            renderer.assignTitleMusic();
    }

    /**
     * Stores the current volume in the display config and always returns 1.
     */
    int openLevelSelect()
    {
        GameSave config = activity.getDisplayConfig();
        config.volume = fadeAlpha;
        config.writeConfig(activity);

        return 1;
    }

    /**
     * The gauge shows the volume on Slider.setValue's log scale, so its position p is turned back
     * into the volume (10^p - 1) / 9 first. Returns false when the volume is unchanged.
     */
    boolean tryConsume(float position)
    {
        float volume = ((float) Math.pow(10.0, position) - 1.0f) / 9.0f;
        if (volume == fadeAlpha)
            return false;

        fadeAlpha = volume;
        // Music takes the volume as startMusic does; applyVolume sets the fade factor instead.
        SoundManager.setMusicRate(volume);
        return true;
    }

    /**
     * Types are 1-based, and out-of-range values leave the active layer unchanged.
     */
    void playEffect(int type)
    {
        if ((type > 0) && (type <= layers.length))
        {
            activeLayer = layers[type - 1];
            activeLayer.ensureBuilt();
        }
    }

    void updateTimer()
    {
        if (activeCount == 1)
        {
            bonusCount = (int) (bonusCount - frameDelta);

            // timeScale falls by 0.001 per unit of frame delta and is clamped at 0.
            timeScale -= frameDelta * 0.001f;
            if (timeScale < 0.0f)
                timeScale = 0.0f;

            // posY starts rising only in the last 1000 units of the countdown.
            if (bonusCount < 1000)
                posY += frameDelta * 0.001f;

            for (int i = 0, size = focusCell.turrets.size(); i < size; i++)
                ((Door) focusCell.turrets.get(i)).advance(frameDelta);

            updateCamera();

            if (bonusCount < 0)
            {
                servedCount = 0;
                bonusCount = 0;
                activeCount = 0;
                renderer.resetToIdle();
                // The pending level is loaded before activeEffect is cleared, and both time values
                // then restart at 0.18.
                loadDungeonState(activeEffect);
                activeEffect = null;
                fogDensity = 0.18f;
                timeScale = 0.18f;
            }
        }
        else
        {
            processPendingFlags();
            processEvents();
            updateCamera();
        }
    }

    SpriteFrame handleTouchMove(SpriteFrame frame)
    {
        // A drag past the threshold cancels the hold. From below maxY it must go up, and from
        // elsewhere it must go down.
        if (frame.frameType == 256)
        {
            float dy = frame.offsetY - touchState.startY;
            if (touchState.startY > renderer.maxY)
            {
                if (dy < -renderer.dragThreshold)
                {
                    touchState.downTime = -1L;
                    touchState.phase = 2;
                }
            }
            else if (dy > renderer.dragThreshold)
            {
                touchState.downTime = -1L;
                touchState.phase = 2;
            }

            return null;
        }

        if (frame.frameType == 2)
        {
            if (touchState.phase == 1)
            {
                // A press held back in the target zone is replayed as a press on release
                touchState.phase = 3;

                frame.frameType = 1;
                frame.offsetX = touchState.startX;
                frame.offsetY = touchState.startY;
                frame.scaleX = frame.offsetX;
                frame.scaleY = frame.offsetY;

                return frame;
            }

            touchState.pressed = false;
            touchState.moved = false;
            touchState.downTime = -1L;
            touchState.phase = 0;
        }

        return null;
    }

    void refreshCursor()
    {
        if (entityList != null)
            renderer.layoutSlots();
    }

    /**
     * The stream holds the state int, then a 16-bit presence mask, then one node for each set bit.
     */
    void idleAction(DataInputStream stream, LeverMachine object) throws IOException
    {
        object.stateBits = stream.readInt();

        int size = object.getSlotCount();
        // The mask bit starts at topMask(size) and shifts right once per slot, so slot 0 is tested
        // against the starting bit.
        int flag = LeverMachine.halfPower(size);
        short listSize = stream.readShort();

        // Slots are reset before reading, so slots with no bit set keep their reset value.
        object.releaseSlots();

        for (int i = 0; i < size; i++)
        {
            if ((listSize & flag) != 0)
                object.slots[i] = readNode(stream);

            flag >>= 1;
        }

        object.resetToState();
    }

    /**
     * Writes 18 bytes: an int, a short and three floats.
     */
    void writeHitBox(DataOutputStream stream, Emitter object) throws IOException
    {
        stream.writeInt(object.id);
        stream.writeShort(object.kind);
        stream.writeFloat(object.positionX);
        stream.writeFloat(object.positionY);
        stream.writeFloat(object.radius);
    }

    /**
     * Reads back the 18 bytes writeHitBox wrote and rebuilds the emitter through createParticle,
     * warmed up like the emitters a level places.
     */
    Emitter readEmitter(DataInputStream stream) throws IOException
    {
        int id = stream.readInt();
        int kind = stream.readShort();
        float x = stream.readFloat();
        float y = stream.readFloat();
        float z = stream.readFloat();

        return createParticle(id, x, y, z, kind, true);
    }

    String getTextLine(int index)
    {
        if ((index < 1) || (index >= projector.lines.length))
            return projector.lines[0];
        else
            return projector.lines[index];
    }

    Texture loadFlaggedFrame(int index, int code, int flag, boolean x, boolean y, boolean z)
    {
        if (index == 0)
            return loadAssetFrame(batchBravo, code, flag,
                    x, y, z);
        else if (index == 1)
            return loadAssetFrame(batchCharlie, code, flag,
                    x, y, z);

        return null;
    }

    void tryApplyAt(Cell cell, float x, float y, IndexPair tile)
    {
        // Cell-relative coordinates are shifted by the cell origin before the distance to the
        // camera is measured.
        if (cell.dirty)
            applyRangeEffect(x + cell.originX, y + cell.originY, tile, 0);
    }

    void returnToMenu()
    {
        // The loader must finish before the activity task ends.
        waitForLoader();
        activity.finishTask();
    }

    void endGame()
    {
        // Pending commands are flushed before the end save is written.
        flushCommands();

        try
        {
            saveGame(-1, "End");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The busy flags are cleared first, so bit 1 reflects only this call.
     */
    void finishLevel(boolean flag)
    {
        running = true;
        inputLocked = true;

        busyFlag = 0;

        if (flag)
            busyFlag |= 1;

        if (modeTarget < 0)
            restoreClock();

        if (flag)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    activity.showLoading();
                }
            });
    }

    /**
     * Nothing happens when the difficulty is unchanged. An unknown value is announced as normal.
     */
    void setDifficulty(int difficulty)
    {
        ViewSettings settings = this.settings;

        if (difficulty != settings.difficulty)
        {
            // These are read before the calls below, so shiftTimers gets the values from before
            // the change.
            boolean flag = settings.enabled;
            int bonusGold = settings.bonusGold;

            progress.setFlags(difficulty);
            setMotion(difficulty, true);
            shiftTimers(flag, bonusGold);

            String text;

            switch (difficulty)
            {
                case 0:
                    text = StringTable2.difficultyVeryEasy;
                    break;
                case 1:
                    text = StringTable2.difficultyEasy;
                    break;
                case 2:
                    text = StringTable2.difficultyNormal;
                    break;
                case 3:
                    text = StringTable2.difficultyHard;
                    break;
                default:
                    text = StringTable2.difficultyNormal;
            }

            showToast(IoUtils.format(StringTable2.difficultyChangedFormat, text));
        }
    }

    Summoner readHub(DataInputStream stream) throws IOException
    {
        Summoner object = new Summoner();

        readEntityFlags(stream, object, stream.readInt(), stream.readUnsignedShort());
        mapOrderToCode(object);

        return object;
    }

    /**
     * The leading byte selects the layout: 5 for PulseTimer, 4 for ByteImage, 3 for a plain job.
     * PulseTimer is tested first, so it wins if an object matches both.
     */
    void writeEntity(DataOutputStream stream, Actor2 object) throws IOException
    {
        int type;

        if (object instanceof PulseTimer)
            type = 5;
        else if (object instanceof ByteImage)
            type = 4;
        else
        {
            // On a plain job, bit 128 means a flags byte follows and bit 64 means an extra int
            // follows. For example, flags 2 with extra 0 gives type 131, and with extra 5 gives
            // 195.
            type = (object.flags != 0) ? 3 | 128 : 3;

            if (object.timer > 0)
                type |= 64;
        }

        stream.writeByte(type);
        stream.writeShort(object.x);
        stream.writeShort(object.y);
        stream.writeInt(object.value);
        stream.writeInt(object.groupId);

        if (object instanceof PulseTimer)
        {
            PulseTimer pulseJob = (PulseTimer) object;

            stream.writeInt(pulseJob.onDuration);
            stream.writeInt(pulseJob.offDuration);
            stream.writeByte(object.flags);
            stream.writeInt(pulseJob.state);
        }
        else if (object instanceof ByteImage)
        {
            ByteImage timedJob = (ByteImage) object;

            stream.writeInt(timedJob.width);
            // The payload length is stored in 16 bits, so payloads must stay below 65536 bytes for
            // the stored length to match.
            stream.writeShort(timedJob.pixels.length);
            stream.write(timedJob.pixels);
            stream.writeShort(timedJob.offset);
            stream.writeInt(timedJob.timer);
        }
        else
        {
            // These writes must use the same conditions as bits 128 and 64 of the type byte, or
            // the reader loses its place.
            if (object.flags != 0)
                stream.writeByte(object.flags);

            if (object.timer > 0)
                stream.writeInt(object.timer);
        }
    }

    /**
     * Reads back what writeEntity(DataOutputStream, Actor2) wrote, field for field.
     */
    Actor2 readActor(DataInputStream stream) throws IOException
    {
        Actor2 object;
        // The type byte can be 131 or 195, so it is read unsigned.
        int type = stream.readUnsignedByte();

        if (type == 5)
            object = new PulseTimer();
        else if (type == 4)
            object = new ByteImage();
        else
            object = new Actor2();

        object.x = stream.readShort();
        object.y = stream.readShort();
        object.value = stream.readInt();
        object.groupId = stream.readInt();

        if (type == 5)
        {
            PulseTimer pulseJob = (PulseTimer) object;

            pulseJob.onDuration = stream.readInt();
            pulseJob.offDuration = stream.readInt();
            object.flags = stream.readUnsignedByte();
            pulseJob.state = stream.readInt();
        }
        else if (type == 4)
        {
            ByteImage timedJob = (ByteImage) object;

            timedJob.width = stream.readInt();
            timedJob.pixels = new byte[stream.readUnsignedShort()];
            stream.readFully(timedJob.pixels);
            timedJob.offset = stream.readUnsignedShort();
            timedJob.timer = stream.readInt();
        }
        else
        {
            if ((type & 128) != 0)
                object.flags = stream.readUnsignedByte();

            if ((type & 64) != 0)
                object.timer = stream.readInt();
        }

        return object;
    }

    /**
     * The index is 0-based, and outside the table null is returned.
     */
    IndexPair getPlacedTower(int index)
    {
        if ((index < 0) || (index >= input.slots.length))
            return null;

        return input.slots[index].owner;
    }

    Texture loadTowerFrame(int index, int code, boolean x, boolean y, boolean z)
    {
        if (index == 2)
            return loadSpriteFromAsset(batchDelta, code, x, y,
                    z);

        return null;
    }

    void updateAim(BattleUnit unit, IndexPair tile)
    {
        // Sound plays only for units on a dirty tile within 8 units of the camera. Farther units
        // get 0.
        if (unit.tile.dirty)
        {
            float x = cameraX - (unit.tile.originX + unit.positionX);
            float y = cameraY - (unit.tile.originY + unit.positionY);
            x = (float) Math.sqrt((x * x) + (y * y));
            if (x < 8f)
            {
                x = falloff(x) * fadeAlpha;
                unit.spriteSlot = SoundManager.playSound(tile.index, x);
            }
            else
                unit.spriteSlot = 0;
        }
    }

    /**
     * Positive types are reported as kind 8 with the type negated. Otherwise the current stats are
     * captured and sent as kind 4 with the tile kind, or -1 when there is no tile.
     */
    void sendStateUpdate(int type)
    {
        commandQueue.lock();

        if (type > 0)
            reportStats(8, -type, null);
        else
        {
            progress.captureState();

            type = focusCell != null ? focusCell.kind : -1;

            reportStats(4, type, progress.buildCode());
        }

        commandQueue.unlock();
    }

    void writeEvent(DataOutputStream stream, SpawnRecord object) throws IOException
    {
        stream.writeInt(object.index);

        // Index -1 means the event writes its own body after the index.
        if (object.index == -1)
            object.write(stream);
    }

    void resetLogic()
    {
        SoundManager.isPlaying();
    }

    void disposeCurrentEffect()
    {
        if ((activeLayer != null) && activeLayer.enabled)
        {
            activeLayer.update();
            activeLayer.checkPending();

            if (activeLayer.isIdle())
                activeLayer = null;
        }
    }

    boolean hitTest(Cell object, float x, float y)
    {
        // Overlays are tested only when bit 0x10000000 is set. The point is taken relative to each
        // body with a 0.01 box.
        if ((object.state & 0x10000000) != 0)
            for (int i = 0, size = object.overlays.size(); i < size; i++)
            {
                Collider body = (Collider) (object.overlays.get(i));
                if ((body.shape != null) && body.shape.containsBox(x - body.positionX, y - body.positionY, 0.01f))
                    return true;
            }

        return false;
    }

    /**
     * Reads one node and, recursively, its children. The read order is entity, mode int, type
     * short, state short, optional extras, optional linked target, then children, and it must
     * match what the writer produced.
     */
    DungeonCard readNode(DataInputStream stream) throws IOException
    {
        int i, j;

        DungeonCard object;
        int flags = stream.readInt();

        // Bits 512 and 1024 select the node subtype; the high bits mark which children follow
        if ((flags & 512) != 0)
            object = new ComboBlock();
        else if ((flags & 1024) != 0)
            object = new SlotGroup3();
        else
        {
            object = new DungeonCard();

            // Only a plain Shot keeps a last slot. It is taken from the top byte of the flags by a
            // signed shift, so a top byte of 128 or more gives a negative value.
            if ((flags & 8388608) != 0)
                object.lastSlot = (short) (flags >> 24);
        }

        // The low 8 bits of the flags are the filter mask, and bit 256 marks a linked target.
        // These bits are separate from the subtype and child bits.
        object.filterMask = flags & 255;

        readEntity(stream, object);

        // A node stored without a shape falls back to the first shared frame, so a null shape is
        // never left on a node.
        if (object.shape == null)
            object.shape = waves[0];

        object.mode = stream.readInt();

        short type = stream.readShort();
        object.stateBits = stream.readShort();
        object.data = loadRoom(type);

        // Only data kinds 11, 18 and 27 carry an extra field in the stream. Selectable nodes
        // compute their cell index instead and read nothing.
        if (object.data.type == 11)
            object.stacks = stream.readInt();
        else if (object.data.type == 18)
            object.stacks = stream.readInt();
        else if (object.data.type == 27)
            object.multiplier = stream.readShort();
        else if (object.isSelectable())
            object.initCellIndex();

        if ((flags & 256) != 0)
            object.linkedTarget = readByteMap(stream);

        if ((flags & 512) != 0)
        {
            ComboBlock object2 = (ComboBlock) object;

            // The child mask starts at bit 24 and moves down one bit per slot. Child 0 is bit 24
            // and child 8 is bit 16, and absent children stay as constructed.
            j = 16777216;

            for (i = 0; i < 9; i++)
            {
                if ((flags & j) != 0)
                    object2.children[i] = readNode(stream);

                j >>= 1;
            }
        }
        else if ((flags & 1024) != 0)
        {
            SlotGroup3 object2 = (SlotGroup3) object;

            // Slot 0 is bit 21 and slot 5 is bit 16. Each set bit means a nested node follows at
            // that point in the stream.
            j = 2097152;

            for (i = 0; i < 6; i++)
            {
                if ((flags & j) != 0)
                    object2.slots[i] = readNode(stream);

                j >>= 1;
            }
        }

        return object;
    }

    /**
     * Consumes one little-endian section without keeping any of it. Each entry is an int, a ushort
     * count of ints, then a flags byte.
     */
    void skipSection(DataInputStream stream) throws IOException
    {
        int infoCount = IoUtils.readLittleInt(stream);

        for (int i = 0; i < infoCount; i++)
        {
            IoUtils.readLittleInt(stream);

            int behaviorCount = IoUtils.readLittleUnsignedShort(stream);

            for (int j = 0; j < behaviorCount; j++)
                IoUtils.readLittleInt(stream);

            byte flags = stream.readByte();

            // Flag bits 1 and 2 each add a byte count of typed records. A type 2 record carries 6
            // more bytes, a type 9 record 10 more, and any other type nothing beyond its own 2
            // bytes.
            if ((flags & 1) != 0)
            {
                // read() returns -1 at end of stream, and a count of -1 runs no iterations.
                int count = stream.read();

                for (int k = 0; k < count; k++)
                {
                    int type = IoUtils.readLittleUnsignedShort(stream);

                    if (type == 2)
                    {
                        IoUtils.readLittleInt(stream);
                        IoUtils.readLittleUnsignedShort(stream);
                    }
                    else if (type == 9)
                    {
                        IoUtils.readLittleInt(stream);
                        IoUtils.readLittleUnsignedShort(stream);
                        IoUtils.readLittleInt(stream);
                    }
                }
            }

            if ((flags & 2) != 0)
            {
                int count = stream.read();

                for (int k = 0; k < count; k++)
                {
                    int type = IoUtils.readLittleUnsignedShort(stream);

                    if (type == 2)
                    {
                        IoUtils.readLittleInt(stream);
                        IoUtils.readLittleUnsignedShort(stream);
                    }
                    else if (type == 9)
                    {
                        IoUtils.readLittleInt(stream);
                        IoUtils.readLittleUnsignedShort(stream);
                        IoUtils.readLittleInt(stream);
                    }
                }
            }
        }
    }

    long currentTime()
    {
        return System.currentTimeMillis();
    }

    /**
     * Ends a frame: waits out the rest of the frame interval that resize derived from the refresh
     * rate, then measures frameDelta, the time the next frame advances by, from lastTick.
     */
    void throttleFrame()
    {
        long now = currentTime();
        long wait = lastFrameTime - (now - lastTick);
        if (wait > 0L) {
            try {
                Thread.sleep(wait);
            }
            catch (InterruptedException e) {
            }
            now = currentTime();
        }
        frameDelta = now - lastTick;
        lastTick = now;
    }

    /**
     * Seeks to the table offset for this entry and picks one texture variant. Each variant is a
     * level byte, a 4-byte length, then the texture data.
     */
    Texture loadAssetFrame(NamedLongArray entry, int index, int code, boolean z1, boolean z2, boolean z3)
    {
        Texture texture = null;

        try
        {
            InputStream inputStream = activity.getAssets().open(entry.name);
            DataInputStream stream = new DataInputStream(inputStream);

            IoUtils.skipDataBytes(stream, entry.values[index]);

            int count = stream.read();
            int lastIndex = count - 1;

            // Takes the first variant whose level reaches the requested one, else the last
            for (int i = 0; i < count; i++)
            {
                int flags = stream.read();

                // A lower-level variant is skipped by its stored length. The last variant is
                // always taken, even when its level is below the requested one.
                if ((flags < code) && (i != lastIndex))
                    IoUtils.skipDataBytes(stream, IoUtils.readLittleUnsignedInt(stream));
                else
                {
                    // Skips only the length field, leaving the stream at the texture data.
                    IoUtils.skipDataBytes(stream, 4L);
                    texture = GlRenderer.loadTexture(stream, z1, z2, z3);

                    break;
                }
            }

            // With a variant count of 0 no texture is loaded, and this line throws
            // NullPointerException, which the IOException handler does not catch.
            texture.index = index;

            stream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        return texture;
    }

    void updateAimTarget(BattleUnit unit, InventorySlot slot, float moveX)
    {
        if (unit.tile.dirty)
        {
            float x = cameraX - (unit.tile.originX + unit.positionX);
            float y = cameraY - (unit.tile.originY + unit.positionY);
            x = (float) Math.sqrt((x * x) + (y * y));
            if (x < 8f)
            {
                x = falloff(x) * fadeAlpha;
                slot.count = SoundManager.playSound(slot.item.index, x);
            }
            else
                slot.count = 0;
        }
    }

    void sendQuickAction(int index)
    {
        commandQueue.lock();
        reportStats(7, index, null);
        commandQueue.unlock();
    }

    // Rotates Save.old to Save.rem and the current save to Save.old before writing;
    // negative results mean a delete or rename failed.
    int saveGame(int index, String name) throws IOException {
        progress.recordStateThree();
        String filename;
        // Index 3 gives Save.003. Index -1 gives Save.end, whose pattern ignores the index. 0 and
        // other negatives fall back to Save.001.
        if (index >= 1) {
            filename = IoUtils.format("Save.00%d", index);
        } else if (index == -1) {
            filename = IoUtils.format("Save.end", index);
        } else {
            filename = "Save.001";
        }
        File backupFile = new File(activity.getFilesDir(), "Save.rem");
        File oldFile = new File(activity.getFilesDir(), "Save.old");
        File saveFile = new File(activity.getFilesDir(), filename);
        // The rotation runs in this order because each rename needs its target name free: Save.rem
        // is cleared first, then Save.old moves onto it, then the current save moves onto
        // Save.old.
        if (backupFile.exists()) {
            if (!backupFile.delete()) {
                return -6;
            }
        }
        if (oldFile.exists()) {
            if (!oldFile.renameTo(backupFile)) {
                return -5;
            }
        }
        if (saveFile.exists()) {
            if (!saveFile.renameTo(oldFile)) {
                return -4;
            }
        }
        DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(saveFile)));

        // Everything from here to the close is the file format. A reader has to take the same
        // fields in the same order and widths, so any insert or reorder changes what loading sees.
        output.writeInt(16777219);
        output.writeShort(layerList.slotCount);
        IoUtils.writeUtf8String(output, name);
        output.writeLong(currentTime());
        // write() keeps only the low 8 bits of its int, unlike the writeInt calls around it.
        output.write(layerList.version);
        output.write(focusCell.kind);
        // elapsedTotal grows by frameDelta in milliseconds, so this stores whole seconds,
        // truncated: 3,725,900 ms becomes 3725.
        output.writeInt((int) (elapsedTotal / 1000));
        output.write(settings.difficulty);
        output.writeInt(counterAlpha);
        output.writeInt(counterBravo);
        output.writeInt(counterCharlie);
        output.writeInt(counterDelta);
        output.writeInt(counterEcho);
        output.writeInt(counterFoxtrot);
        output.writeInt(counterGolf);
        output.writeInt(counterHotel);

        int count = layerList.actions.size();
        for (int i = 0; i < count; i++) {
            ((SectorManager) layerList.actions.get(i)).save(output);
        }
        writeEntityState(output);
        output.writeInt(entityList2.size());
        for (Shake particle : (List<Shake>) entityList2) {
            output.writeFloat(particle.amplitude);
            output.writeInt(particle.duration);
        }
        // The tile kind is written again here as a full int; the earlier write kept only its low
        // byte.
        output.writeInt(focusCell.kind);
        output.writeInt(focusCell.level);
        output.writeFloat(dirX);
        output.writeFloat(dirY);
        writeMapData(output);
        writeEntities(output);
        // A 1 or 0 flag comes before the optional active task, so a reader knows whether task data
        // follows.
        if (activeLayer != null) {
            output.writeInt(1);
            writeActiveTask(output);
        } else {
            output.writeInt(0);
        }

        layerList.write(output);
        output.close();
        // A zero-length file counts as a failed save. The rotation is then undone in reverse:
        // Save.old goes back to the save name and Save.rem back to Save.old.
        long savedSize = saveFile.length();
        // On success Save.rem is dropped. The result is 1, or 0 when the save is written but
        // Save.rem could not be deleted.
        if (savedSize > 0) {
            if (backupFile.exists()) {
                if (!backupFile.delete()) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                return 1;
            }
        } else {
            saveFile.delete();
            if (oldFile.exists()) {
                if (!oldFile.renameTo(saveFile)) {
                    return -3;
                }
            }
            if (backupFile.exists()) {
                if (!backupFile.renameTo(oldFile)) {
                    return -2;
                }
            }
        }
        // -1 is returned only after an empty write, when the rollback rename steps did not fail.
        return -1;
    }

    void playEffect2(int soundNumber) {
        SoundManager.stopSound(soundNumber);
    }

    /**
     * Waits at most 10 polls of 50 ms, about half a second, and then returns even if the clock is
     * still held. An interrupt is only printed and the polling goes on.
     */
    void waitForLoader() {
        int count = 0;
        while (clock.isHeld() && count < 10) {
            count++;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    void resetFrame() {
        modeTarget = -1;
        SoundManager.resumeAll();
        GlRenderer.resume();
        // elapsedMicros is recomputed only while paused, in a non-negative state.
        if (pendingMode >= 0 && !running) {
            lastTick = elapsedTime();
        }
    }

    /**
     * A negative width or height is normalised by swapping the edges. The test is strict with a
     * 0.75 margin: x=2, width=1 accepts px in (1.25, 3.75).
     */
    boolean hitTestRect(float x, float y, float width, float height, float px, float py) {
        float right = width + x;
        float bottom = height + y;
        if (x > right) {
            float temporary = right;
            right = x;
            x = temporary;
        }
        if (y > bottom) {
            float temporary = bottom;
            bottom = y;
            y = temporary;
        }
        return px > ((float)(x - 0.75)) && px < ((float)(right + 0.75)) && py > ((float)(y - 0.75)) && py < ((float)(bottom + 0.75));
    }

    BattleUnit readEntity2(DataInputStream input) throws IOException {
        int i1st4bytes = input.readInt();
        int type = input.readUnsignedShort();
        BattleUnit entity = createStep(getIndexBits(type), getFlagBits(type));
        readEntityFlags(input, entity, i1st4bytes, type);
        return entity;
    }

    /**
     * Only sprites whose data tag is 12 are swapped. Rotations 0 to 7 pick idle frames 1 to 8, and
     * any other rotation leaves the sprite as it is. The return value is the change in getValue().
     */
    int rotateSprite(DungeonCard baseSprite, int rotation) {
        int unusedA = baseSprite.getValue();
        PackedTile sprite = baseSprite.data;
        if (sprite.type != 12) {
            return -unusedA + baseSprite.getValue();
        }
        int diff;
        if (rotation == 0) {
            diff = 1;
        } else if (rotation == 1) {
            diff = 2;
        } else if (rotation == 2) {
            diff = 3;
        } else if (rotation == 3) {
            diff = 4;
        } else if (rotation == 4) {
            diff = 5;
        } else if (rotation == 5) {
            diff = 6;
        } else if (rotation == 6) {
            diff = 7;
        } else if (rotation == 7) {
            diff = 8;
        } else {
            diff = -1;
        }
        if (diff > 0) {
            // The old slot and tile are released before loading. If the load throws, the sprite
            // keeps references that were already released.
            releaseSlot(sprite);
            releaseData(baseSprite.parts[0].region);
            try {
                SearchState spriteInfo = scene.idleFrames[diff];
                baseSprite.data = loadRoom(spriteInfo.cost);
                baseSprite.parts[0].region = getTexture(spriteInfo.row);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return -unusedA + baseSprite.getValue();
    }

    /**
     * Only axis-aligned vectors get a direction. Diagonals and the zero vector give -1.
     */
    int directionIndex(float dx, float dy) {
        if (dx == 0) {
            if (dy > 0) {
                return 0;
            } else if (dy < 0) {
                return 1;
            }
        } else if (dy == 0) {
            if (dx > 0) {
                return 2;
            } else if (dx < 0) {
                return 3;
            }
        }
        return -1;
    }

    /**
     * values[which] is a byte offset into the asset. The result is null on any IOException.
     */
    Texture loadSpriteFromAsset(NamedLongArray textureInfo, int which, boolean filter, boolean border, boolean flip) {
        Texture textureHandle;
        try {
            DataInputStream byteOffs = new DataInputStream(activity.getAssets().open(textureInfo.name));
            IoUtils.skipDataBytes(byteOffs, textureInfo.values[which]);
            textureHandle = GlRenderer.loadTexture(byteOffs, filter, border, flip);
            textureHandle.index = which;
            byteOffs.close();
        } catch (IOException e) {
            e.printStackTrace();
            textureHandle = null;
        }
        return textureHandle;
    }

    // Plays the sound at the object's place, only while its cell is dirty.
    void playSound(ScriptedTrigger source, IndexPair sound) {
        if (source.owner.dirty) {
            playSoundAt(source.positionX + source.owner.originX, source.positionY + source.owner.originY, sound);
        }
    }

    // Plays the sound with a volume that falls off with the distance from the listener.
    void playSoundAt(BattleUnit source, IndexPair sound) {
        Cell cell = source.tile;
        if (cell.dirty) {
            float dx = cell.originX + source.offsetX - cameraX;
            float dy = cell.originY + source.offsetY - cameraY;
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            // Sources 8 or more units away are not played at all, rather than played at zero
            // volume.
            if (distance < 8.0F) {
                float volume = falloff(distance) * fadeAlpha;
                SoundManager.playSound(sound.index, volume);
            }
        }
    }

    void renderScene() {
        GlRenderer.clearScreen();
        // Geometry outside the 0.1 to 25 depth range is clipped. The look-at uses +z as up.
        GlRenderer.setPerspective(GlRenderer.verticalFov, GlRenderer.aspect, 0.1f, 25);

        float eyeX = this.eyeX, eyeY = this.eyeY, eyeZ = cameraZ;
        GlRenderer.setLookAt(eyeX, eyeY, eyeZ, eyeX + viewWidth, eyeY + viewHeight, eyeZ + accumX, 0, 0, 1);

        GlRenderer.enableDepthTest();

        GlRenderer.setAlphaValue(fogDensity);
        GlRenderer.bindTexture(1, slotLima);
        GlRenderer.activateTextureUnit(0);

        level.render();
        prefs.clearEffects();

        // Frame time overlay
        if ((debugFlags & 8) != 0) {
            long diff = frameDelta;
            if (diff > maxFrameTime) {
                maxFrameTime = diff;
            }
            if (diff < minFrameTime) {
                minFrameTime = diff;
            }
            fpsWindowMs += diff;
            fpsCount++;
            // Once at least 1000 ms have accumulated, the average frame time is published. minFps
            // and maxFps hold frame times in ms, and the overlay turns them into rates: 16.7 ms
            // shows as 59.9.
            if (fpsWindowMs >= 1000) {
                fpsAverage = fpsWindowMs / (float) fpsCount;
                minFps = minFrameTime;
                maxFps = maxFrameTime;
                fpsWindowMs = 0;
                fpsCount = 0;
                // The minimum restarts high so the next frame's time replaces it.
                minFrameTime = 1000000;
                maxFrameTime = 0;
            }
            GlRenderer.setTextColorRgb(1, 1, 1);
            GlRenderer.useProgram(GlRenderer.fontProgram);
            GlRenderer.setupScreen();
            GlRenderer.drawString(0, 0, IoUtils.format("%.1f  (%.1f - %.1f) R", 1000f / fpsAverage, 1000f / maxFps, 1000f / minFps));
            GlRenderer.drawString(GlRenderer.screenWidth / 2, 0, IoUtils.format("click = %.1f  %.1f", GameGLView.touchDownX, GameGLView.touchDownY));
            GlRenderer.useProgram(GlRenderer.alphaProgram);
            GlRenderer.setupScreen();
            GlRenderer.drawSprite(0, 0, 7f / 256, 7f / 256, (int) GameGLView.touchDownX, (int) GameGLView.touchDownY, 7, 7, renderer.uiTexture);
        }
        renderer.draw();
        elapsedTotal += frameDelta;
        throttleFrame();
        // The cast applies to the sum before the modulo, so the tick wraps at 4000: 3990 plus 25
        // gives 15.
        frameCounter = (int) (frameCounter + frameDelta) % 4000;
    }

    void writeEntry(DataOutputStream output, MapObject2 entry) throws IOException {
        entry.writeEntry(output);
    }

    /**
     * Slot 0 means nothing is held. Clearing it makes a second call do nothing.
     */
    void freeSprite(BattleUnit sprite) {
        int handle = sprite.spriteSlot;
        if (handle != 0) {
            deleteBuffer(handle);
            sprite.spriteSlot = 0;
        }
    }

    /**
     * Without a rate the action only launches with the weak 0.02 and reports false. On success the
     * primary action clears paused3 and the secondary one sets it.
     */
    /**
     * A step into a side with no wall that still leads nowhere is refused with the blocked notice.
     */
    void drawTitle() {
        renderer.showTimedMessage(StringTable2.BLOCKED, 1000);
    }

    boolean tryPrimaryAction() {
        if (entityList.hasRate()) {
            int rotation = facingIndex();
            Cell selectedTile = focusCell.getActiveSide(rotation);
            boolean actionApplied = false;
            if (selectedTile != null) {
                rotation = SWAP_ORDER[rotation];
                actionApplied = applyUnitAction(selectedTile, rotation);
            } else {
                if (focusCell.isSideFree(rotation)) {
                    drawTitle();
                }
            }
            renderer.activeTile2 = renderer.infoPanel2;
            if (!actionApplied) {
                launchInDirection(0.1f);
            } else {
                paused3 = false;
            }
            return actionApplied;
        } else {
            launchInDirection(0.02f);
            return false;
        }
    }

    void deleteBuffer(int sound) {
        SoundManager.stopSoundAndLoop(sound);
    }

    /**
     * The order of reads must match the writer: base entity, then the flag-driven extras, and
     * idle() only once every field is set.
     */
    void readEntityFlags(DataInputStream input, BattleUnit entity, int _1st32bits, int typeShort2) throws IOException {
        readEntity(input, entity);
        entity.readFrom(input, _1st32bits);
        if ((_1st32bits & 0x200) != 0) {
            entity.attackSprite = readPathNodes(input);
            // A negative offset means no hit sprite. Otherwise it counts links from the head of
            // the attack path, so 2 selects the third node.
            short offs = input.readShort();
            if (offs >= 0) {
                PathNode sprite = entity.attackSprite;
                for (int i = 0; i < offs; i++) {
                    sprite = sprite.next;
                }
                entity.hitSprite = sprite;
            }
        }
        if ((_1st32bits & 0x100) != 0) {
            entity.effect = readByteMap(input);
        }
        entity.idle();
    }

    void resetGame() {
        pendingMode = 2;
        gameOver = true;
        servedCount = 2000;
        bonusCount = 2000;
        activeCount = 2;
        renderer.enterSaveState();
        endGame();
        setBusyIndicator(true);
        applyZoom(toneNovember);
        // The end sequence's particles are drawn with texture 74.
        sprite = getTexture(74);
    }

    boolean isSoundEnabled() {
        GameSave userConfig = activity.getDisplayConfig();
        return userConfig.tutorialDone;
    }

    /**
     * Asset layout at the offset: a level count byte, then per level a size byte, a 4-byte
     * little-endian length and the data. The first level whose size reaches tupleSize is taken, or
     * the last level if none does.
     */
    Texture loadSpriteFrame(NamedLongArray textureInfo, int level, int tupleSize, boolean filter, boolean border, boolean flip) {
        Texture t = null;
        try {
            DataInputStream dataStream = new DataInputStream(activity.getAssets().open(textureInfo.name));
            IoUtils.skipDataBytes(dataStream, textureInfo.values[level]);
            int numLevels = dataStream.read();
            for (int sat = 0; sat < numLevels; sat++) {
                int maxDim = dataStream.read();
                if (maxDim >= tupleSize || sat == numLevels - 1) {
                    // Skipping the length leaves the stream at the start of the texture data for
                    // the upload.
                    IoUtils.skipDataBytes(dataStream, 4);
                    t = GlRenderer.loadTexture(dataStream, filter, border, flip);
                    break;
                } else {
                    long uncompressedSize = IoUtils.readLittleUnsignedInt(dataStream);
                    IoUtils.skipDataBytes(dataStream, uncompressedSize);
                }
            }
            t.index = level;
            dataStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return t;
    }

    void applyZoom(IndexPair soundAsset) {
        SoundManager.playSound(soundAsset.index, fadeAlpha);
    }

    /**
     * The change in carried weight when a card is used up whole: all of its value leaves, where a
     * type 11 card eaten one stack at a time loses 300 a stack.
     */
    int cardCode(DungeonCard card) {
        return -card.getValue();
    }

    /**
     * Fills the shared WORKSPACE with where a cast starts: the camera position inside focusCell
     * (left, top), the facing (right, bottom) and the cell that receives it.
     */
    Region pickRegion() {
        Region region = WORKSPACE;
        region.owner = focusCell;
        region.left = cameraX - focusCell.originX;
        region.top = cameraY - focusCell.originY;
        region.right = dirX;
        region.bottom = dirY;
        return region;
    }

    void setVolume(float sound) {
        renderer.setVolume(sound);
    }

    /**
     * The state is captured and reported inside one lock so that the code built here belongs to
     * the same capture. The tile kind takes the top 8 bits: kind 3 with effect 5 gives 0x03000005,
     * so the effect has to fit in 24 bits.
     */
    void pushEvent(int effect) {
        commandQueue.lock();
        progress.captureState();
        reportStats(2, effect | focusCell.kind << 24, progress.buildCode());
        commandQueue.unlock();
    }

    boolean trySecondaryAction() {
        boolean actionApplied = false;
        if (entityList.hasRate()) {
            int rotation = leftIndex();
            Cell selectedTile = focusCell.getActiveSide(rotation);
            if (selectedTile != null) {
                rotation = SWAP_ORDER[rotation];
                actionApplied = applyUnitAction(selectedTile, rotation);
            } else {
                if (focusCell.isSideFree(rotation)) {
                    drawTitle();
                }
            }
            renderer.activeTile2 = renderer.cancelPanel;
            if (!actionApplied) {
                applyKnockback(0.1f);
            } else {
                paused3 = true;
            }
            return actionApplied;
        } else {
            applyKnockback(0.02f);
            return false;
        }
    }

    void clearSelection() {
        DungeonScreen display = renderer;
        Mover currentTarget = display.activePanel;
        if (currentTarget != null) {
            currentTarget.finished = false;
            display.activePanel = null;
        }
    }

    /**
     * The cell spans 0 to 2 on each axis. Only positions within 0.5 of a corner are tested, first
     * against the diagonal neighbour and then the two edge neighbours. Coordinates are shifted by
     * 2 into each neighbour's frame. Positions away from a corner return false.
     */
    boolean canMoveTo(Cell toTile, float posX, float posY) {
        if (posX > 1.5f && posY > 1.5f) {
            // Neighbour 4 is the +x,+y diagonal. 5 is +x,-y, 7 is -x,-y and 6 is -x,+y; 0 to 3
            // follow the directionIndex order.
            Cell tile = toTile.neighbors[4];
            if (tile != null) {
                if (hitTest(tile, posX - 2, posY - 2)) {
                    return true;
                }
            }
            tile = toTile.neighbors[2];
            if (tile != null) {
                if (hitTest(tile, posX - 2, posY)) {
                    return true;
                }
            }
            tile = toTile.neighbors[0];
            if (tile != null) {
                if (hitTest(tile, posX, posY - 2)) {
                    return true;
                }
            }
        } else if (posX > 1.5f && posY < 0.5f) {
            Cell tile = toTile.neighbors[5];
            if (tile != null) {
                if (hitTest(tile, posX - 2, posY + 2)) {
                    return true;
                }
            }
            tile = toTile.neighbors[2];
            if (tile != null) {
                if (hitTest(tile, posX - 2, posY)) {
                    return true;
                }
            }
            tile = toTile.neighbors[1];
            if (tile != null) {
                if (hitTest(tile, posX, posY + 2)) {
                    return true;
                }
            }
        } else if (posX < 0.5f && posY < 0.5f) {
            Cell tile = toTile.neighbors[7];
            if (tile != null) {
                if (hitTest(tile, posX + 2, posY + 2)) {
                    return true;
                }
            }
            tile = toTile.neighbors[3];
            if (tile != null) {
                if (hitTest(tile, posX + 2, posY)) {
                    return true;
                }
            }
            tile = toTile.neighbors[1];
            if (tile != null) {
                if (hitTest(tile, posX, posY + 2)) {
                    return true;
                }
            }
        } else if (posX < 0.5f && posY > 1.5f) {
            Cell tile = toTile.neighbors[6];
            if (tile != null) {
                if (hitTest(tile, posX + 2, posY - 2)) {
                    return true;
                }
            }
            tile = toTile.neighbors[3];
            if (tile != null) {
                if (hitTest(tile, posX + 2, posY)) {
                    return true;
                }
            }
            tile = toTile.neighbors[0];
            if (tile != null) {
                if (hitTest(tile, posX, posY - 2)) {
                    return true;
                }
            }
        }

        return false;
    }

    void flushCommands() {
        commandQueue.lock();
        reportStats(5, -1, null);
        commandQueue.unlock();
    }

    /**
     * getCoins() must be 0 to 2, the size tier 0 to 4 and getSelectedSlot() 0 to 2, or the table
     * lookups throw.
     */
    ParticleParams buildLayout() {
        int[] powers = {0, 7, 12};
        int[] creditsMaximums = {0, 4, 8, 16, 32};
        int[] shiftedValues = {0, 1, 2, 2, 2};
        float[] sound = {1, 1.1f, 1.2f};
        ParticleParams emitter = new ParticleParams();
        emitter.looping = false;
        emitter.emitRate = getScore2() * 2;
        int particleCount = powers[getCoins()];
        emitter.burstCount = particleCount;
        GameSave userConfig = activity.getDisplayConfig();
        int sizeTier = userConfig.sizeTier;
        emitter.minLife = GlRenderer.scaleToInt(creditsMaximums[sizeTier]);
        emitter.maxLife = GlRenderer.scaleToInt(shiftedValues[sizeTier]);
        if (GlRenderer.sprite != null) {
            int offX = GlRenderer.viewportX;
            int rightOffset = GlRenderer.windowX - GlRenderer.viewportX - GlRenderer.screenWidth;
            // Wider than 16:10 uses the plain cutout insets. Any result below zero or below the
            // screen margin is clamped to 0.
            if ((float) GlRenderer.windowX / GlRenderer.windowY > 1.6) {
                emitter.maxSpeed = GlRenderer.sprite.getRightBonus() - emitter.minLife;
                if (emitter.maxSpeed < 0 || emitter.maxSpeed < rightOffset) {
                    emitter.maxSpeed = 0;
                }
                emitter.gravity = GlRenderer.sprite.getRightBonus();
                emitter.minSpeed = emitter.maxSpeed;
                emitter.minSize = GlRenderer.sprite.getLeftBonus() - emitter.minLife;
                if (emitter.minSize < 0 || emitter.minSize < offX) {
                    emitter.minSize = 0;
                }
                emitter.maxSize = emitter.minSize;
            } else {
                emitter.maxSpeed = GlRenderer.sprite.tryRightBonus() - emitter.minLife;
                if (emitter.maxSpeed < 0 || emitter.maxSpeed < rightOffset) {
                    emitter.maxSpeed = 0;
                }
                emitter.gravity = GlRenderer.sprite.tryRightWindowBonus();
                emitter.minSpeed = emitter.gravity - emitter.minLife;
                if (emitter.minSpeed < 0 || emitter.minSpeed < rightOffset) {
                    emitter.minSpeed = 0;
                }
                emitter.minSize = GlRenderer.sprite.tryLeftBonus() - emitter.minLife;
                if (emitter.minSize < 0 || emitter.minSize < offX) {
                    emitter.minSize = 0;
                }
                emitter.maxSize = GlRenderer.sprite.tryLeftWindowBonus() - emitter.minLife;
                if (emitter.maxSize < 0 || emitter.maxSize < offX) {
                    emitter.maxSize = 0;
                }
            }
        } else {
            emitter.maxSpeed = 0;
            emitter.minSpeed = 0;
            emitter.minSize = 0;
            emitter.maxSize = 0;
            emitter.gravity = 0;
        }
        emitter.scale = sound[getSelectedSlot()];
        return emitter;
    }

    PackedTile loadRoom(int index) throws IOException {
        LevelSlot slot = hud.slots[index];
        // A slot is parsed only on its first use; later calls return the cached owner and only
        // bump the count, so count acts as a reference count.
        if (slot.count == 0 && slot.state == 0) {
            DataInputStream stream = new DataInputStream(new BufferedInputStream(activity.getAssets().open(hud.name)));
            // The stored time value is used as the byte offset of this record in the asset, taken
            // from the table read by loadAtlas.
            IoUtils.skipDataBytes(stream, hud.slots[index].time);
            PackedTile tile = new PackedTile();
            hud.slots[index].owner = tile;
            tile.id = index;
            tile.type = IoUtils.readLittleShort(stream);
            tile.variant = IoUtils.readLittleShort(stream);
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
                    readObjectWithPair(stream, tile);
                    tile.category = 0;
                    break;
                case 15:
                    readItemHeader(stream, tile);
                    tile.category = -1;
                    break;
                case 16:
                    readSpriteDataA(stream, tile);
                    tile.category = 0;
                    tile.flags = 1;
                    break;
                case 17:
                    readItemHeader(stream, tile);
                    tile.category = 0;
                    tile.flags = 1;
                    break;
                case 18:
                    readObjectWithPair(stream, tile);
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
                    readObjectWithValue(stream, tile);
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
                    readObjectWithExtra(stream, tile);
                    tile.category = 8;
                    tile.flags = 16;
                    break;
                case 29:
                    readObjectWithExtra(stream, tile);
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
            tile.owner = readFrameTable(stream);
            stream.close();
        }
        LevelSlot slot2 = hud.slots[index];
        slot2.count++;
        return slot2.owner;
    }

    void applyAttraction(ScriptedTrigger effect, IndexPair map) {
        Cell cell = effect.owner;
        // Only cells flagged by activateRoom play the sound, and only within 8 units of the
        // camera.
        if (cell.dirty) {
            float dx = cell.originX + effect.offsetX - this.cameraX;
            float dy = cell.originY + effect.offsetY - this.cameraY;
            float dist = (float) Math.sqrt(dx * dx + dy * dy);
            if (dist < 8.0f) {
                float strength = falloff(dist) * this.fadeAlpha;
                SoundManager.playSound(map.index, strength);
            }
        }
    }

    void setViewOffset(float x, float y) {
        this.renderer.scrollMessageLog(x, y);
    }

    /**
     * The layout must match the reader exactly: reward count and pairs, then for each cell its
     * count, its offsets with no length prefix, and per piece either a size or, only at the piece
     * index equal to count, an IndexedRecord's lastIndex.
     */
    void writeMapData(DataOutputStream stream) throws IOException {
        int size = mixer.rewards.size();
        stream.writeInt(size);
        for (int i = 0; i < size; i++) {
            GridPoint3 pair = mixer.rewards.get(i);
            stream.writeInt(pair.x);
            stream.writeInt(pair.y);
        }
        for (int i = 0; i < this.mixer.entries.length; i++) {
            stream.writeInt(this.mixer.entries[i].count);
            if (this.mixer.entries[i].offsets != null) {
                for (int j = 0; j < this.mixer.entries[i].offsets.length; j++) {
                    stream.writeInt(this.mixer.entries[i].offsets[j]);
                }
            }
            Piece[] pieces = this.mixer.entries[i].pieces;
            int j = 0;
            for (Piece piece : pieces) {
                if (piece instanceof SizedEntity) {
                    stream.writeInt(((SizedEntity) piece).size);
                } else if (piece instanceof IndexedRecord && this.mixer.entries[i].count == j) {
                    stream.writeInt(((IndexedRecord) piece).lastIndex);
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
            int slot = rightIndex();
            Cell cell = this.focusCell.getActiveSide(slot);
            if (cell != null) {
                result = applyUnitAction(cell, SWAP_ORDER[slot]);
            } else if (this.focusCell.isSideFree(slot)) {
                drawTitle();
            }
            this.renderer.activeTile2 = this.renderer.confirmPanel;
            if (!result) {
                setKnockback(0.1f);
            } else {
                this.paused3 = true;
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
            ScriptedTrigger effect = (ScriptedTrigger) cell.gates.get(i);
            if (effect instanceof TimedSlotAction) {
                TimedSlotAction lock = (TimedSlotAction) effect;
                float x = cell.originX + 1.0f;
                float y = cell.originY + 1.0f;
                int slot = lock.slot;
                // A slot of 0 means no effect exists yet; the new handle is stored so later
                // activations reuse it at the same position.
                if (slot == 0) {
                    lock.slot = applyRangeEffect(x, y, this.toneHotel, -1);
                } else {
                    applyEffectAt(slot, x, y);
                }
            }
        }
        for (MovingEntity trigger : (List<MovingEntity>) cell.triggers) {
            // Only triggers in phase 2 are treated as chargers; the cast relies on that phase.
            if (trigger.getPhase() != 2) {
                continue;
            }
            Charger charger = (Charger) trigger;
            if (charger.previousState == 0) {
                int target = charger.level;
                if (target == 0) {
                    charger.level = applyRangeEffect(cell.originX + charger.positionX, cell.originY + charger.positionY, this.toneVictor, -1);
                } else {
                    applyEffectAt(target, cell.originX + charger.positionX, cell.originY + charger.positionY);
                }
            } else {
                // An inactive charger drops its effect and resets its handle to 0, so the next
                // activation creates a fresh one.
                int target = charger.level;
                if (target != 0) {
                    deleteBuffer(target);
                    charger.level = 0;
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
        return cell == this.focusCell || (this.animState == 1 && cell == this.nextTile);
    }

    void readEntity(DataInputStream stream, Collider body) throws IOException {
        // The field order here is the save format, big-endian as DataInputStream reads it, unlike
        // the little-endian records in loadRoom.
        body.transform = loadModel(stream.readShort());
        // read() returns 0 to 255, or -1 at end of stream, which makes the array size invalid.
        body.parts = new Node[body.partCount = stream.read()];
        for (int i = 0; i < body.partCount; i++) {
            body.parts[i] = readMaterialSlotCompact(stream);
        }
        short shapeIndex = stream.readShort();
        // A negative index means the body has no shape.
        if (shapeIndex >= 0) {
            body.shape = loadAssetAt(shapeIndex);
        }
        body.positionX = stream.readFloat();
        body.positionY = stream.readFloat();
        body.radius = stream.readFloat();
        body.offsetX = stream.readFloat();
        body.offsetY = stream.readFloat();
        body.cosAngle = stream.readFloat();
        float sinAngle = body.sinAngle = stream.readFloat();
        MathUtil.setRotationTranslation(body.offsetX, body.offsetY, body.cosAngle, sinAngle, body.positionX, body.positionY, body.radius, body.matrix);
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
        IoUtils.skipDataBytes(stream, 8L);
        int count = IoUtils.readLittleInt(stream);
        SlotGroup2 group = new SlotGroup2(name, count);
        for (int i = 0; i < count; i++) {
            group.slots[i].index = IoUtils.readLittleInt(stream);
            group.slots[i].time = IoUtils.readLittleUnsignedInt(stream);
        }
        stream.close();
        return group;
    }

    void notifyAction(int index) {
        this.entityList.notifySlots(index);
    }

    void drawSpinningText(float x, float y, int index, String text) {
        float radius = GlRenderer.scaleToInt(256) * 0.5f;
        float halfWidth = GlRenderer.screenWidth * 0.5f;
        float halfHeight = GlRenderer.screenHeight * 0.5f;
        // One full turn takes 5000 index steps, since 5000 * PI / 2500 is 2 PI.
        double angle = (double) index * Math.PI / 2500.0;
        float cos = radius * (float) Math.cos(angle);
        float sin = radius * (float) Math.sin(angle);
        // These give the corners of a square of half-size radius, rotated by angle around the
        // screen centre.
        float diffA = cos - sin;
        float sumB = cos + sin;
        GlRenderer.useProgram(GlRenderer.alphaProgram);
        GlRenderer.setupScreen();
        // x sets the alpha of the frame and y the alpha of the text.
        GlRenderer.setUniformAlpha(x);
        GlRenderer.drawSprite(halfWidth - diffA, halfHeight - sumB, halfWidth + sumB, halfHeight - diffA, halfWidth - sumB, halfHeight + diffA, halfWidth + diffA, halfHeight + sumB, this.panelKilo);
        GlRenderer.setUniformAlpha(1.0f);
        GlRenderer.setCurrentFont(2);
        int textWidth = GlRenderer.getTextWidthPx(text);
        int lineHeight = GlRenderer.getLineHeight();
        GlRenderer.setTextColor(1.0f, 1.0f, 1.0f, y);
        GlRenderer.useProgram(GlRenderer.fontProgram);
        GlRenderer.setupScreen();
        GlRenderer.drawString((GlRenderer.screenWidth - textWidth) / 2, (GlRenderer.screenHeight - lineHeight) / 2, text);
        GlRenderer.setCurrentFont(0);
        // Called once per frame, so it also advances the clock and throttles.
        this.elapsedTotal += this.frameDelta;
        throttleFrame();
    }

    void writeEntities(DataOutputStream stream) throws IOException {
        ProgressData[] layers = this.tracks;
        for (ProgressData layer : layers) {
            layer.write(stream);
        }
    }

    void readSections(DataInputStream stream) throws IOException {
        // Same order as writeEntities, so the loaded progress list must match the saved one.
        ProgressData[] layers = this.tracks;
        for (ProgressData layer : layers) {
            layer.read(stream);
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
        if (this.modeTarget < 0) {
            this.lastTick = elapsedTime();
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
        this.inputLocked = false;
        this.running = false;
    }

    boolean canAct() {
        return this.entityList.hasActiveSlots();
    }

    /**
     * Ranged units see the party while the party's cell is visible.
     */
    boolean hasLineOfSight() {
        return focusCell != null && focusCell.dirty;
    }

    /**
     * A bar along the bottom edge of the screen, filled to progress (0 to 1), drawn with the
     * interface atlas.
     */
    void showProgress(float progress) {
        int height = GlRenderer.scaleToInt(8);
        GlRenderer.drawSprite(0, GlRenderer.screenHeight - height, GlRenderer.screenWidth * progress, height,
                panelAlpha);
    }

    /**
     * The HUD's party slots, drawn with their origin moved to (x, y).
     */
    void drawHud(int x, int y) {
        GlRenderer.setOffset(x, y);
        renderer.drawSlots();
        GlRenderer.setOffset(0, 0);
    }

    void recordCollected(BattleUnit unit) {
        this.counterDelta += unit.range;
        this.counterEcho++;
        int type = unit.getAttackRange();
        // Types 29, 31 and 32 are also counted in frameCount.
        if (type == 29 || type == 31 || type == 32) {
            this.counterFoxtrot++;
        }
        this.progress.recordStateFour();
    }

    // Alpha for an effect in the cell at (x, y): it fades with distance from the camera as
    // sounds do.
    float depthAt(float x, float y) {
        float dx = x - cameraX;
        float dy = y - cameraY;
        return falloff((float) Math.sqrt(dx * dx + dy * dy));
    }

    // The range holds squared distances from the camera: the value rises from 0 at range.height
    // to 1 at range.width, stays 1 up to range.x and falls back to 0 at range.y.
    float sampleHeight(float x, float y, FloatRect2 range) {
        float dx = x - cameraX;
        float dy = y - cameraY;
        float d = dx * dx + dy * dy;
        if (d <= range.height || d >= range.y) {
            return 0.0f;
        }
        if (d < range.width) {
            return (d - range.height) / (range.width - range.height);
        }
        if (d > range.x) {
            return (range.y - d) / (range.y - range.x);
        }
        return 1.0f;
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
            arrayHolder.target = getFrameCopy(IoUtils.readLittleInt(stream));
            for (int i = 0; i < extra; i++) {
                arrayHolder.targets[i] = getFrameCopy(IoUtils.readLittleInt(stream));
            }
            return arrayHolder;
        }
        ResourceHolder holder = new ResourceHolder();
        holder.target = getFrameCopy(IoUtils.readLittleInt(stream));
        return holder;
    }

    void addScore(int value) {
        this.counterBravo += value;
        notifyAction(value);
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
            clearFlag(bit);
        }
    }

    boolean tryUseItem() {
        if (this.entityList.hasRate()) {
            int slot = backIndex();
            Cell cell = this.focusCell.getActiveSide(slot);
            boolean result;
            if (cell != null) {
                result = applyUnitAction(cell, SWAP_ORDER[slot]);
            } else {
                if (this.focusCell.isSideFree(slot)) {
                    drawTitle();
                }
                result = false;
            }
            this.renderer.activeTile2 = this.renderer.leftPanel;
            if (!result) {
                startMove(0.1f);
            } else {
                this.paused3 = false;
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

    /**
     * A blow from a unit at (x, y) towards the cell (dx, dy) away lands where the party stood. It
     * returns the party side it strikes, as hitParty takes it, or -1 when the party has left that
     * spot or the blow is not along an axis.
     */
    int findTargetAt(float x, float y, float dx, float dy) {
        if (isNearPlayer(x + dx, y + dy, 0.0f)) {
            return directionIndex(dx, dy);
        }
        return -1;
    }

    void countStep() {
        this.counterGolf++;
    }

    void notifyBackPressed() {
        addFlags(2);
    }

    void restartGame() {
        // The queue is drained before async rendering is turned off, so queued work does not run
        // after the reset.
        GlRenderer.drainRenderQueue();
        GlRenderer.setAsyncRendering(false);
        registerDefaults();
        this.defaultScale = 1.0f;
        this.timeScale = 1.0f;
        this.fogDensity = 1.0f;
        Emitter wave = createParticle(0, 3.0f, 1.0f, 4.0f, 10, false);
        this.focusCell.addWave(wave);
        if (!this.gameState.ready) {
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
            GlRenderer.setCurrentFont(2);
            int textWidth = GlRenderer.getTextWidthPx(text);
            int lineHeight = GlRenderer.getLineHeight();
            GlRenderer.setTextColor(1.0f, 1.0f, 1.0f, alpha);
            GlRenderer.useProgram(GlRenderer.fontProgram);
            GlRenderer.setupScreen();
            GlRenderer.drawString((GlRenderer.screenWidth - textWidth) / 2, (GlRenderer.screenHeight - lineHeight) / 2, text);
            GlRenderer.setCurrentFont(0);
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
        if (now - this.pauseTime >= 1000L || (kind == 8 && this.pauseTime - this.stopTime >= 1000L)) {
            if (kind == 1 || kind == 2) {
                // Kinds 1 and 2 are further limited to one every 30 seconds, on top of the
                // one-second gate.
                if (now - this.startTime < 30000L) {
                    return;
                }
                this.startTime = now;
            }
            this.stopTime = this.pauseTime;
            this.pauseTime = now;
            final String name = this.deviceTag;
            final int[] keys = this.eighthCode;
            // Acquired on the calling thread before the worker starts; every exit path of the
            // worker releases it exactly once.
            this.clock.acquire();
            new Thread(new Runnable() {
                public void run() {
                    HttpURLConnection connection = null;
                    URL url = null;
                    try {
                        url = new URL(unpackName(Game.this.seventhCode));
                    } catch (MalformedURLException ex) {
                    }
                    if (url == null) {
                        Game.this.clock.release();
                        return;
                    }
                    if (AppHelper.serviceHost.isNetworkAvailable()) {
                        String codeText;
                        if (kind == 1) {
                            codeText = "u";
                        } else if (kind == 2) {
                            int raw = value;
                            // The low byte picks the letter and the top byte is appended as a
                            // number; the shift keeps the sign, so 0x05000003 gives "sa5" and
                            // 0x80000000 gives a number of -128.
                            int slot = raw & 0xFF;
                            codeText = IoUtils.format("s%c%d", new Object[]{
                                    Character.valueOf(slot == 0 ? 'p' : slot == 1 ? 'i' : slot == 2 ? 'n' : slot == 3 ? 'a' : slot == 4 ? 'x' : '-'),
                                    (int) ((raw & 0xFF000000) >> 24)
                            });
                            if (suffix != null) {
                                codeText = codeText + suffix;
                            }
                        } else if (kind == 4) {
                            codeText = IoUtils.format("q%d", new Object[]{value});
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
                                    codeText = IoUtils.format("qx%d", -raw);
                                } else {
                                    if ((2 & raw) != 0) {
                                        codeText = new StringBuilder().append("x").append("b").toString();
                                        BillingManager session = Game.this.activity.getGameSession();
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

    /**
     * Moves the slot at the given 1-based position past its last piece.
     * If the slot's current piece is an IndexedRecord with a non-negative index, the slot is first removed from the active list.
     * @param offset The 1-based position of the slot.
     * @return 1 if successful, -1 if the position is out of range.
     */
    int unlinkEffect(int offset) {
        int id = offset - 1;
        // Position 1 maps to slot 0, so an offset of 0 or below returns -1.
        if (id < 0 || id >= this.mixer.entries.length) {
            return -1;
        }
        SlotData artboardGrid = this.mixer.entries[id];
        // Если текущий элемент слота — IndexedRecord с неотрицательным индексом, убираем слот из активного списка
        if (artboardGrid.count >= 0 && artboardGrid.count < artboardGrid.pieces.length && artboardGrid.pieces[artboardGrid.count] instanceof IndexedRecord && ((IndexedRecord) artboardGrid.pieces[artboardGrid.count]).lastIndex >= 0) {
            this.activeList.remove(artboardGrid);
        }
        // The slot is moved past its end even when it was not in the active list.
        artboardGrid.count = artboardGrid.pieces.length;// переводим индекс за конец массива
        return 1;
    }

    /**
     * Reads a Cell from the given DataInputStream.
     * The type flags read from the header select the optional sections, the attached task and the bits set on the cell.
     * @param measureDataInputStream The DataInputStream to read from.
     * @return A Cell populated with data from the stream.
     * @throws IOException If there are issues reading from the stream.
     */
    Cell readEntity4(DataInputStream measureDataInputStream) throws IOException {
        // The first unsigned int is read only to advance the stream. The second holds the type
        // flags used throughout.
        IoUtils.readLittleUnsignedInt(measureDataInputStream);
        long typeFlags = IoUtils.readLittleUnsignedInt(measureDataInputStream);
        Cell mapBlock = new Cell();
        mapBlock.level = IoUtils.readLittleInt(measureDataInputStream);
        // Each skip discards 4 bytes to keep the fields that follow aligned with the stream
        // layout.
        IoUtils.skipDataBytes(measureDataInputStream, 4L);
        mapBlock.kind = IoUtils.readLittleInt(measureDataInputStream);
        mapBlock.originX = IoUtils.readLittleFloat(measureDataInputStream);
        mapBlock.originY = IoUtils.readLittleFloat(measureDataInputStream);
        IoUtils.skipDataBytes(measureDataInputStream, 4L);
        IoUtils.skipDataBytes(measureDataInputStream, 4L);
        // Bits 16 to 19 of the type flags give the rate, so it is always 0 to 15. For example,
        // flags 0x00030000 give rate 3.
        mapBlock.rate = (short) ((int) ((983040 & typeFlags) >> 16));
        // Only the neighbor ids are read from the stream. The neighbors array is only allocated
        // here, and its entries stay null in this method.
        mapBlock.neighbors = new Cell[8];
        mapBlock.ids = new int[8];
        for (int i = 0; i < 8; i++) {
            mapBlock.ids[i] = IoUtils.readLittleInt(measureDataInputStream);
        }
        int bodyCount = IoUtils.readLittleInt(measureDataInputStream);
        int childCount = IoUtils.readLittleInt(measureDataInputStream);
        // This third count is read only to advance the stream.
        IoUtils.readLittleInt(measureDataInputStream);
        for (int i = 0; i < bodyCount; i++) {
            mapBlock.addDecor(readObject(measureDataInputStream, false));
        }
        for (int i = 0; i < childCount; i++) {
            // Children not enabled for the current settings.lives are not added to the cell. They
            // go to layerList with the cell. layerList must be non-null here, so this cannot run
            // after releaseAudio if a disabled child is present.
            Collider object2 = readObject(measureDataInputStream, true);
            if (object2.isEnabled(this.settings.lives)) {
                mapBlock.add(object2);
            } else {
                this.layerList.addAction(mapBlock, object2);
            }
        }
        // read() returns -1 at end of stream rather than throwing. A truncated stream then gives
        // zero waves instead of an IOException here.
        int layerCount = measureDataInputStream.read();
        for (int i = 0; i < layerCount; i++) {
            mapBlock.addWave(readSpawnRecord(measureDataInputStream));
        }
        int courseCount = measureDataInputStream.read();
        for (int i = 0; i < courseCount; i++) {
            mapBlock.addZone(readStatBlock(measureDataInputStream));
        }
        // Bit 29 adds a block entry, read before any task.
        if ((536870912 & typeFlags) != 0) {
            mapBlock.job = readBlockEntry(measureDataInputStream);
        }
        // Bits 4 to 6 select which task follows in the stream. Only the values 16, 32, 48, 64 and
        // 80 read a task. For 0, 96 or 112 no bytes are read and task stays unset, so the next
        // section must start right after the bit-7 check.
        long directionFlag = 112 & typeFlags;
        // Bit 7 sets flag 25 whatever task type follows.
        if ((128 & typeFlags) != 0) {
            mapBlock.setStoresRoute();
        }
        if (directionFlag == 16) {
            Command entry9 = new Command();
            entry9.x = IoUtils.readLittleShort(measureDataInputStream);
            entry9.y = IoUtils.readLittleShort(measureDataInputStream);
            IoUtils.skipDataBytes(measureDataInputStream, 4L);
            entry9.value = IoUtils.readLittleInt(measureDataInputStream);
            entry9.groupId = IoUtils.readLittleInt(measureDataInputStream);
            mapBlock.task = entry9;
            // Kinds 4 and 5 are stored as 1 and 2. Afterwards only flag 27 tells them apart:
            // stored kind 1 has flag 27 only if it was read as 1. Stored kind 2 always has it.
            // Other kinds are kept as read and set no flag.
            switch (entry9.x) {
                case 1:
                case 2:
                    mapBlock.setBlockerFlag();
                    break;
                case 3:
                    mapBlock.pin();
                    break;
                case 4:
                    entry9.x = 1;
                    break;
                case 5:
                    entry9.x = 2;
                    mapBlock.setBlockerFlag();
                    break;
            }
        } else if (directionFlag == 32) {
            ShortSize code0 = new ShortSize();
            code0.width = IoUtils.readLittleShort(measureDataInputStream);
            code0.height = IoUtils.readLittleShort(measureDataInputStream);
            mapBlock.task = code0;
        } else if (directionFlag == 48) {
            IndexedNode exit0 = new IndexedNode();
            exit0.index = IoUtils.readLittleInt(measureDataInputStream);
            mapBlock.task = exit0;
        } else if (directionFlag == 64) {
            ItemUseTask special0 = new ItemUseTask();
            special0.target = loadAssetAt(IoUtils.readLittleInt(measureDataInputStream));
            mapBlock.task = special0;
        } else if (directionFlag == 80) {
            PlayerTarget spawn0 = new PlayerTarget();
            // Integer division truncates toward zero. A stored 25 becomes 2 and -7 becomes 0.
            spawn0.interval = IoUtils.readLittleInt(measureDataInputStream) / 10;
            spawn0.priority = measureDataInputStream.readUnsignedByte();
            // Both counts are unsigned bytes, so each array holds 0 to 255 ints and may be empty.
            int conditionCount0 = measureDataInputStream.readUnsignedByte();
            spawn0.chunkIds = new int[conditionCount0];
            for (int i = 0; i < conditionCount0; i++) {
                spawn0.chunkIds[i] = IoUtils.readLittleInt(measureDataInputStream);
            }
            int spawnCount0 = measureDataInputStream.readUnsignedByte();
            spawn0.unitTypes = new int[spawnCount0];
            for (int i = 0; i < spawnCount0; i++) {
                spawn0.unitTypes[i] = IoUtils.readLittleInt(measureDataInputStream);
            }
            mapBlock.task = spawn0;
        }
        // Bits 24 to 27 give the level passed here, 0 to 15. This runs after the task section, so
        // it overrides nothing set there.
        mapBlock.setLevel((int) ((251658240 & typeFlags) >> 24));
        // Bits 28, 23, 30 and 22 each set one independent flag on the cell.
        if ((268435456 & typeFlags) != 0) {
            mapBlock.useTriggerShapes();
        }
        if ((8388608 & typeFlags) != 0) {
            mapBlock.locked = true;
        }
        if ((1073741824 & typeFlags) != 0) {
            mapBlock.markSpecial();
        }
        if ((4194304 & typeFlags) != 0) {
            mapBlock.hideOnMap();
        }
        // Bits 20 to 21 give a mode of 0 to 3. Mode 0 leaves the cell's mode as it was.
        byte modeCount = (byte) ((int) ((3145728 & typeFlags) >>> 20));
        if (modeCount != 0) {
            mapBlock.setMode(modeCount);
        }
        // Shots and units are attached only when a holder is set and the list is non-empty. This
        // runs after every section has been read.
        if (mapBlock.holder != null) {
            if (mapBlock.shots.size() > 0) {
                mapBlock.holder.blockAll(mapBlock.shots);
            }
            if (mapBlock.units.size() > 0) {
                mapBlock.holder.contactAll(mapBlock.units);
            }
        }
        return mapBlock;
    }

    /**
     * Retrieves a ColorRamp based on the provided mode.
     * @param mode The mode indicating the ramp to retrieve. Currently, only mode 0 is supported.
     * @return The requested ColorRamp, or null if an unsupported mode is provided.
     */
    ColorRamp getPanel(int mode) {
        if (mode == 0) {
            // audioPlayer must be non-null for mode 0. Every other mode returns null without
            // touching it.
            return prefs.lightRamp;
        }
        return null;
    }

    /**
     * Synchronizes the input mode based on the flags decoded from the display config.
     * @return 1 if the input mode is successfully synchronized; -1 otherwise.
     */
    int syncInputMode() {
        GameSave session = this.activity.getDisplayConfig();
        int flags = session.decodeAndVerify(session.signature);
        // Only values 0 to 3 are accepted. Any bit above bit 1, including the sign bit, fails. On
        // failure indexZ2 becomes -1 and the session flags are left untouched.
        if (flags < 0 || (flags & -4) != 0) {
            this.selectedSlot = -1;
            return -1;
        }
        // Bit 1 wins over bit 0: flags 1 give 1, flags 2 or 3 give 2, and 0 gives 0.
        if ((flags & 3) != 0) {
            this.selectedSlot = (flags & 2) != 0 ? 2 : 1;
        } else {
            this.selectedSlot = 0;
        }
        this.activity.getGameSession().updateFlags(flags);
        return 1;
    }

    /**
     * Checks the given name through SoundManager.
     * @param name The name to check.
     * @return the result of SoundManager.loadFile for that name.
     */
    boolean isSafeName(String name) throws IOException {
        return SoundManager.loadFile(name);
    }

    void closeOverlay() {
        // entityList must be non-null. Use closeOverlayIfOpen when it may not be set.
        this.entityList.finishAll();
    }

    /**
     * Hands the record to the particle system when its index is -1.
     * @param node The record to be evaluated.
     */
    void dispatchEvent(SpawnRecord node) {
        if (node.index == -1) {
            // When index is -1 the record must be a PoolNode, or the cast throws
            // ClassCastException. Records with any other index are ignored.
            this.particleSystem.release((PoolNode) node);
        }
    }

    /**
     * Sets the scale mode in the display config and refreshes the view.
     * @param mode The desired mode. Valid values are 0 to 2.
     * @return true if the mode was successfully set, false if the mode is invalid.
     */
    boolean setAudioMode(int mode) {
        // Only 0, 1 and 2 are accepted. The config is written first, then the view and all modules
        // are refreshed.
        if (mode < 0 || mode > 2) {
            return false;
        }
        this.activity.getDisplayConfig().scaleMode = mode;
        this.renderer.updateView(false);
        setAllModules(false);
        return true;
    }

    void closeOverlayIfOpen() {
        if (this.entityList != null) {
            closeOverlay();
        }
    }

    void releaseBuffers() {
        // Only bufferA's reset happens while holding bufferLock. bufferB is reset after the lock
        // is released.
        this.bufferLock.lock();
        this.animationState.reset();
        this.bufferLock.unlock();
        this.bufferB.reset();
    }

    /**
     * Retrieves a shape texture based on a given index.
     * If the index is outside 15..33, the first shape is used.
     * @param index The index of the desired shape.
     * @return The requested shape Texture.
     */
    Texture loadShape(int index) {
        // Indices 15 to 33 map to panels 0 to 18, so panels needs at least 19 entries. For
        // example, index 20 gives panel 5 and index 40 falls back to panel 0.
        if (index < 15 || index >= 34) {
            index = 15;
        }
        return this.panels[index - 15];
    }

    /**
     * Waits for a state reply from the game session; on failure requests a refresh and resynchronizes the input mode.
     * @return The state received, the result of the resynchronization on failure, or -1 if there is no game session.
     */
    int waitForReply() {
        BillingManager gameSession = this.activity.getGameSession();
        // A -1 here cannot be told apart from a failed sync below.
        if (gameSession == null) {
            return -1;
        }
        // A negative state means failure. The refresh is requested before resynchronizing, and the
        // result of that sync, 1 or -1, is returned instead of the state.
        int waitForState = gameSession.waitForState(1, 4000);
        if (waitForState < 0) {
            gameSession.requestRefresh();
            return syncInputMode();
        }
        // chooseSlot runs only when a non-negative state was received.
        chooseSlot();
        return waitForState;
    }

    /**
     * Builds an AnimationSet object containing predefined SearchStates for different animations.
     * @return the AnimationSet object with the predefined animations
     */
    AnimationSet buildTileTable(String str) {
        AnimationSet animDatabase = new AnimationSet();
        // Nine idle entries, three move entries and 34 attack entries, indexed 0 to 33. A new set
        // is built on every call.
        animDatabase.idleFrames = new SearchState[9];

        animDatabase.idleFrames[0] = new SearchState();
        animDatabase.idleFrames[0].column = 236;
        animDatabase.idleFrames[0].row = 31;
        animDatabase.idleFrames[0].previousIndex = 69;
        animDatabase.idleFrames[0].cost = 12;

        animDatabase.idleFrames[1] = new SearchState();
        animDatabase.idleFrames[1].column = 236;
        animDatabase.idleFrames[1].row = 104;
        animDatabase.idleFrames[1].previousIndex = 69;
        animDatabase.idleFrames[1].cost = 53;

        animDatabase.idleFrames[2] = new SearchState();
        animDatabase.idleFrames[2].column = 236;
        animDatabase.idleFrames[2].row = 32;
        animDatabase.idleFrames[2].previousIndex = 69;
        animDatabase.idleFrames[2].cost = 13;

        animDatabase.idleFrames[3] = new SearchState();
        animDatabase.idleFrames[3].column = 236;
        animDatabase.idleFrames[3].row = 163;
        animDatabase.idleFrames[3].previousIndex = 69;
        animDatabase.idleFrames[3].cost = 76;

        animDatabase.idleFrames[4] = new SearchState();
        animDatabase.idleFrames[4].column = 236;
        animDatabase.idleFrames[4].row = 181;
        animDatabase.idleFrames[4].previousIndex = 69;
        animDatabase.idleFrames[4].cost = 84;

        animDatabase.idleFrames[5] = new SearchState();
        animDatabase.idleFrames[5].column = 236;
        animDatabase.idleFrames[5].row = 182;
        animDatabase.idleFrames[5].previousIndex = 69;
        animDatabase.idleFrames[5].cost = 85;

        animDatabase.idleFrames[6] = new SearchState();
        animDatabase.idleFrames[6].column = 236;
        animDatabase.idleFrames[6].row = 183;
        animDatabase.idleFrames[6].previousIndex = 69;
        animDatabase.idleFrames[6].cost = 86;

        animDatabase.idleFrames[7] = new SearchState();
        animDatabase.idleFrames[7].column = 236;
        animDatabase.idleFrames[7].row = 184;
        animDatabase.idleFrames[7].previousIndex = 69;
        animDatabase.idleFrames[7].cost = 87;

        animDatabase.idleFrames[8] = new SearchState();
        animDatabase.idleFrames[8].column = 236;
        animDatabase.idleFrames[8].row = 280;
        animDatabase.idleFrames[8].previousIndex = 69;
        animDatabase.idleFrames[8].cost = 154;

        animDatabase.moveFrames = new SearchState[3];

        animDatabase.moveFrames[0] = new SearchState();
        animDatabase.moveFrames[0].column = 210;
        animDatabase.moveFrames[0].row = 110;
        animDatabase.moveFrames[0].previousIndex = 43;
        animDatabase.moveFrames[0].cost = 54;

        animDatabase.moveFrames[1] = new SearchState();
        animDatabase.moveFrames[1].column = 208;
        animDatabase.moveFrames[1].row = 79;
        animDatabase.moveFrames[1].previousIndex = 41;
        animDatabase.moveFrames[1].cost = 31;

        animDatabase.moveFrames[2] = new SearchState();
        animDatabase.moveFrames[2].column = 207;
        animDatabase.moveFrames[2].row = 15;
        animDatabase.moveFrames[2].previousIndex = 40;
        animDatabase.moveFrames[2].cost = 3;

        animDatabase.attackFrames = new SearchState[34];

        animDatabase.attackFrames[0] = new SearchState();
        animDatabase.attackFrames[0].column = 249;
        animDatabase.attackFrames[0].row = 67;
        animDatabase.attackFrames[0].previousIndex = 82;
        animDatabase.attackFrames[0].cost = 90;

        animDatabase.attackFrames[1] = new SearchState();
        animDatabase.attackFrames[1].column = 259;
        animDatabase.attackFrames[1].row = 128;
        animDatabase.attackFrames[1].previousIndex = 92;
        animDatabase.attackFrames[1].cost = 63;

        animDatabase.attackFrames[2] = new SearchState();
        animDatabase.attackFrames[2].column = 260;
        animDatabase.attackFrames[2].row = 141;
        animDatabase.attackFrames[2].previousIndex = 93;
        animDatabase.attackFrames[2].cost = 64;

        animDatabase.attackFrames[3] = new SearchState();
        animDatabase.attackFrames[3].column = 261;
        animDatabase.attackFrames[3].row = 142;
        animDatabase.attackFrames[3].previousIndex = 94;
        animDatabase.attackFrames[3].cost = 65;

        animDatabase.attackFrames[4] = new SearchState();
        animDatabase.attackFrames[4].column = 262;
        animDatabase.attackFrames[4].row = 143;
        animDatabase.attackFrames[4].previousIndex = 95;
        animDatabase.attackFrames[4].cost = 66;

        animDatabase.attackFrames[5] = new SearchState();
        animDatabase.attackFrames[5].column = 220;
        animDatabase.attackFrames[5].row = 93;
        animDatabase.attackFrames[5].previousIndex = 53;
        animDatabase.attackFrames[5].cost = 46;

        animDatabase.attackFrames[6] = new SearchState();
        animDatabase.attackFrames[6].column = 214;
        animDatabase.attackFrames[6].row = 16;
        animDatabase.attackFrames[6].previousIndex = 47;
        animDatabase.attackFrames[6].cost = 4;

        animDatabase.attackFrames[7] = new SearchState();
        animDatabase.attackFrames[7].column = 222;
        animDatabase.attackFrames[7].row = 117;
        animDatabase.attackFrames[7].previousIndex = 55;
        animDatabase.attackFrames[7].cost = 58;

        animDatabase.attackFrames[8] = new SearchState();
        animDatabase.attackFrames[8].column = 381;
        animDatabase.attackFrames[8].row = 231;
        animDatabase.attackFrames[8].previousIndex = 175;
        animDatabase.attackFrames[8].cost = 145;

        animDatabase.attackFrames[9] = new SearchState();
        animDatabase.attackFrames[9].column = 265;
        animDatabase.attackFrames[9].row = 155;
        animDatabase.attackFrames[9].previousIndex = 103;
        animDatabase.attackFrames[9].cost = 72;

        animDatabase.attackFrames[10] = new SearchState();
        animDatabase.attackFrames[10].column = 266;
        animDatabase.attackFrames[10].row = 156;
        animDatabase.attackFrames[10].previousIndex = 104;
        animDatabase.attackFrames[10].cost = 73;

        animDatabase.attackFrames[11] = new SearchState();
        animDatabase.attackFrames[11].column = 267;
        animDatabase.attackFrames[11].row = 157;
        animDatabase.attackFrames[11].previousIndex = 105;
        animDatabase.attackFrames[11].cost = 74;

        animDatabase.attackFrames[12] = new SearchState();
        animDatabase.attackFrames[12].column = 268;
        animDatabase.attackFrames[12].row = 158;
        animDatabase.attackFrames[12].previousIndex = 106;
        animDatabase.attackFrames[12].cost = 75;

        animDatabase.attackFrames[13] = new SearchState();
        animDatabase.attackFrames[13].column = 300;
        animDatabase.attackFrames[13].row = 192;
        animDatabase.attackFrames[13].previousIndex = 126;
        animDatabase.attackFrames[13].cost = 98;

        animDatabase.attackFrames[14] = new SearchState();
        animDatabase.attackFrames[14].column = 301;
        animDatabase.attackFrames[14].row = 193;
        animDatabase.attackFrames[14].previousIndex = 127;
        animDatabase.attackFrames[14].cost = 101;

        animDatabase.attackFrames[15] = new SearchState();
        animDatabase.attackFrames[15].column = 302;
        animDatabase.attackFrames[15].row = 194;
        animDatabase.attackFrames[15].previousIndex = 128;
        animDatabase.attackFrames[15].cost = 99;

        animDatabase.attackFrames[16] = new SearchState();
        animDatabase.attackFrames[16].column = 304;
        animDatabase.attackFrames[16].row = 196;
        animDatabase.attackFrames[16].previousIndex = 129;
        animDatabase.attackFrames[16].cost = 102;

        animDatabase.attackFrames[17] = new SearchState();
        animDatabase.attackFrames[17].column = 305;
        animDatabase.attackFrames[17].row = 197;
        animDatabase.attackFrames[17].previousIndex = 131;
        animDatabase.attackFrames[17].cost = 103;

        animDatabase.attackFrames[18] = new SearchState();
        animDatabase.attackFrames[18].column = 303;
        animDatabase.attackFrames[18].row = 195;
        animDatabase.attackFrames[18].previousIndex = 130;
        animDatabase.attackFrames[18].cost = 100;

        animDatabase.attackFrames[19] = new SearchState();
        animDatabase.attackFrames[19].column = 350;
        animDatabase.attackFrames[19].row = 10;
        animDatabase.attackFrames[19].previousIndex = 166;
        animDatabase.attackFrames[19].cost = 131;

        animDatabase.attackFrames[20] = new SearchState();
        animDatabase.attackFrames[20].column = 359;
        animDatabase.attackFrames[20].row = 35;
        animDatabase.attackFrames[20].previousIndex = 167;
        animDatabase.attackFrames[20].cost = 132;

        animDatabase.attackFrames[21] = new SearchState();
        animDatabase.attackFrames[21].column = 239;
        animDatabase.attackFrames[21].row = 35;
        animDatabase.attackFrames[21].previousIndex = 72;
        animDatabase.attackFrames[21].cost = 15;

        animDatabase.attackFrames[22] = new SearchState();
        animDatabase.attackFrames[22].column = 244;
        animDatabase.attackFrames[22].row = 81;
        animDatabase.attackFrames[22].previousIndex = 77;
        animDatabase.attackFrames[22].cost = 33;

        animDatabase.attackFrames[23] = new SearchState();
        animDatabase.attackFrames[23].column = 245;
        animDatabase.attackFrames[23].row = 82;
        animDatabase.attackFrames[23].previousIndex = 78;
        animDatabase.attackFrames[23].cost = 34;

        animDatabase.attackFrames[24] = new SearchState();
        animDatabase.attackFrames[24].column = 246;
        animDatabase.attackFrames[24].row = 83;
        animDatabase.attackFrames[24].previousIndex = 79;
        animDatabase.attackFrames[24].cost = 35;

        animDatabase.attackFrames[25] = new SearchState();
        animDatabase.attackFrames[25].column = 294;
        animDatabase.attackFrames[25].row = 178;
        animDatabase.attackFrames[25].previousIndex = 120;
        animDatabase.attackFrames[25].cost = 81;

        animDatabase.attackFrames[26] = new SearchState();
        animDatabase.attackFrames[26].column = 295;
        animDatabase.attackFrames[26].row = 179;
        animDatabase.attackFrames[26].previousIndex = 121;
        animDatabase.attackFrames[26].cost = 82;

        animDatabase.attackFrames[27] = new SearchState();
        animDatabase.attackFrames[27].column = 296;
        animDatabase.attackFrames[27].row = 180;
        animDatabase.attackFrames[27].previousIndex = 122;
        animDatabase.attackFrames[27].cost = 83;

        animDatabase.attackFrames[28] = new SearchState();
        animDatabase.attackFrames[28].column = 321;
        animDatabase.attackFrames[28].row = 110;
        animDatabase.attackFrames[28].previousIndex = 147;
        animDatabase.attackFrames[28].cost = 119;

        animDatabase.attackFrames[29] = new SearchState();
        animDatabase.attackFrames[29].column = 289;
        animDatabase.attackFrames[29].row = 174;
        animDatabase.attackFrames[29].previousIndex = 118;
        animDatabase.attackFrames[29].cost = 79;

        animDatabase.attackFrames[30] = new SearchState();
        animDatabase.attackFrames[30].column = 238;
        animDatabase.attackFrames[30].row = 89;
        animDatabase.attackFrames[30].previousIndex = 71;
        animDatabase.attackFrames[30].cost = 38;

        animDatabase.attackFrames[31] = new SearchState();
        animDatabase.attackFrames[31].column = 327;
        animDatabase.attackFrames[31].row = 282;
        animDatabase.attackFrames[31].previousIndex = 189;
        animDatabase.attackFrames[31].cost = 155;

        animDatabase.attackFrames[32] = new SearchState();
        animDatabase.attackFrames[32].column = 429;
        animDatabase.attackFrames[32].row = 350;
        animDatabase.attackFrames[32].previousIndex = 228;
        animDatabase.attackFrames[32].cost = 173;

        animDatabase.attackFrames[33] = new SearchState();
        animDatabase.attackFrames[33].column = 292;
        animDatabase.attackFrames[33].row = 63;
        animDatabase.attackFrames[33].previousIndex = 201;
        animDatabase.attackFrames[33].cost = 167;

        animDatabase.currentFrame = new SearchState();
        animDatabase.currentFrame.column = 242;
        animDatabase.currentFrame.row = 23;
        animDatabase.currentFrame.previousIndex = 75;
        animDatabase.currentFrame.cost = 8;

        return animDatabase;
    }

    /**
     * Checks whether the entity list reports a non-zero value for the given index.
     * @param horizontalIndex The index to look up.
     * @return true if the value for that index is not 0.
     */
    boolean hasOverlayFlag(int horizontalIndex) {
        // entityList must be non-null, since it is dereferenced without a check.
        return this.entityList.tickSlots(horizontalIndex) != 0;
    }

    /**
     * Releases the resources held by the AttackQueue, if it exists.
     */
    void releaseAudio() {
        // The field is read once into a local and cleared after resetAll, so a second call does
        // nothing.
        AttackQueue layers = this.layerList;
        if (layers != null) {
            layers.resetAll();
            this.layerList = null;
        }
    }

    /**
     * Sets the control mode in the display config and refreshes the view.
     * @param mode The desired control mode. Valid values are 0, 1, or 2.
     * @return true if the mode was successfully set, false if the mode is invalid.
     */
    boolean setCameraMode(int mode) {
        // Only 0, 1 and 2 are accepted. The config is written first, then the view and all modules
        // are refreshed.
        if (mode < 0 || mode > 2) {
            return false;
        }
        this.activity.getDisplayConfig().controlMode = mode;
        this.renderer.updateView(false);
        setAllModules(false);
        return true;
    }

    /**
     * Toggles the music flag in the display config.
     * @return always true.
     */
    boolean toggleSound() {
        GameSave session = this.activity.getDisplayConfig();
        // Each call flips the flag, so two calls restore the previous value.
        session.musicEnabled = !session.musicEnabled;
        renderer.showTimedMessage(StringTable2.musicToggled, 3000);
        return true;
    }

    /**
     * The music flag that toggleSound flips.
     */
    boolean isHighContrast() {
        return this.activity.getDisplayConfig().musicEnabled;
    }

    /**
     * Switches to mode 3 and sets the launch offsets from the current direction.
     * @param initialVelocity The offset applied along the current direction.
     */
    void launchInDirection(float initialVelocity) {
        // The mode is switched before elapsedTime and the offsets are reset. Both are always
        // overwritten, whichever branch runs.
        setMode2(3);
        this.elapsedTime = 0;
        this.cameraFov = 70.0f;
        // Directions are compared exactly, and dirY is tested before dirX. When both equal 1.0 the
        // Y branch wins. Any direction not matched, including dirX of -1 or non-unit values, takes
        // the last branch.
        if (this.dirY == 1.0f) {
            this.cameraOffsetZ = 0.0f;
            // Facing +Y puts the offset on velocityY with the sign flipped. Facing +X puts it on
            // cameraZ2, also flipped.
            this.velocityY = -initialVelocity;
            return;
        }
        if (this.dirX == 1.0f) {
            this.cameraOffsetZ = -initialVelocity;
            this.velocityY = 0.0f;
        } else if (this.dirY == -1.0f) {
            this.cameraOffsetZ = 0.0f;
            this.velocityY = initialVelocity;
        } else {
            this.cameraOffsetZ = initialVelocity;
            this.velocityY = 0.0f;
        }
    }

    /**
     * Runs one interaction ray from the player through a fixed priority order, and the first hit
     * wins and returns: camps, then card zones, then walls, then triggers, levers and skeletons in
     * the current cell, then camps in all eight neighbours, then walls of the four side
     * neighbours, then open sides. Reordering these blocks changes which object takes a click when
     * several lie on the same ray.
     */
    void moveWithCollisions(float fracX, float fracY) {
        Cell target;
        Bounds3 bounds = pickRay(fracX, fracY);
        // In state 5 only the wall test runs, and a miss places the held card at the wall point.
        if (animState == 5) {
            if (!hitTestObjects(bounds, focusCell, 8) &&
                    entityList.heldMatches(true)) {
                tryPlaceAt(focusCell, 1.0f, 1.0f,
                        bounds.hitX - focusCell.originX,
                        bounds.hitY - focusCell.originY,
                        bounds.hitZ);
            }
        } else {
            if (focusCell.camps.size() > 0) {
                float rayX = bounds.originX;
                float localX = rayX - focusCell.originX;
                float localY = bounds.originY - focusCell.originY;
                for (ScriptedActor actor : (List<ScriptedActor>) focusCell.camps) {
                    if (actor.isActive()) {
                        int frameTime = actor.frameTime2;
                        if (frameTime > 0) {
                            // An actor with a positive frameTime2 only reacts while the deck holds
                            // that type, and the held item is then dropped. Actors with zero or
                            // less react to any click.
                            if (entityList.holdsType(frameTime) &&
                                    MathUtil.raySphereHit(actor.speedX + actor.positionX, actor.speedY + actor.positionY,
                                            actor.accelX + actor.radius, actor.accelY,
                                            localX, localY, bounds.originZ,
                                            bounds.dirX, bounds.dirY, bounds.dirZ) >= 0.0f) {
                                actor.stepTurn();
                                entityList.dropHeld();
                                return;
                            }
                        } else if (MathUtil.raySphereHit(actor.speedX + actor.positionX, actor.speedY + actor.positionY,
                                actor.accelX + actor.radius, actor.accelY,
                                localX, localY, bounds.originZ,
                                bounds.dirX, bounds.dirY, bounds.dirZ) >= 0.0f) {
                            actor.stepTurn();
                            return;
                        }
                    }
                }
            }
            if (focusCell.zones.size() > 0 &&
                    entityList.heldMatches(true)) {
                float rayX = bounds.originX;
                float localX = rayX - focusCell.originX;
                float localY = bounds.originY - focusCell.originY;
                for (AreaCheck zone : (List<AreaCheck>) focusCell.zones) {
                    // Only zones with cellY 0 accept a card.
                    if (zone.cellY == 0) {
                        Box box = zone.area;
                        float hitT = MathUtil.rayBoxHit(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ, localX, localY, bounds.originZ, bounds.dirX, bounds.dirY, bounds.dirZ);
                        if (hitT >= 0.0f) {
                            float rayZ = bounds.originZ;
                            float rayDirZ = bounds.dirZ;
                            // Intersects the ray with the horizontal plane (normal 0,0,1) at the
                            // height where it entered the zone box. hitZ is the ray parameter on
                            // that plane, so localX + hitZ * dirX is where the card lands.
                            float hitZ = MathUtil.rayPlaneHitGeneral(0.0f, 0.0f, 1.0f, -(hitT * rayDirZ + rayZ), localX, localY, rayZ, bounds.dirX, bounds.dirY, rayDirZ);
                            if (hitZ >= 0.0f) {
                                // A blocked card stays in hand, and only the renderer's timer is
                                // reset.
                                if (entityList.held.isDisabled()) {
                                    renderer.resetTimer();
                                    return;
                                }
                                DungeonCard dungeonCard = entityList.takeHeld();
                                float pushX, pushY, minEdge, maxEdge;
                                // Facing along Y slides the card along X, and it is centred in the
                                // zone across Y. The else branch is the same with the axes
                                // swapped. The orientation index must be set before
                                // computeWorldBounds, because the bounds depend on it.
                                if (dirY != 0.0f) {
                                    if (dirY < 0.0f) {
                                        dungeonCard.setOrientationMatrix(1);
                                    } else {
                                        dungeonCard.setOrientationMatrix(0);
                                    }
                                    Box cardBox = dungeonCard.computeWorldBounds();
                                    pushX = localX + (hitZ * bounds.dirX);
                                    Box entryBox = zone.area;
                                    minEdge = entryBox.minX - cardBox.minX;
                                    maxEdge = entryBox.maxX - cardBox.maxX;
                                    // The card only fits if the clamp range is non-empty. Example:
                                    // zone X 0..2 and card bounds -0.25..0.25 give minEdge 0.25
                                    // and maxEdge 1.75, so pushX is clamped into 0.25..1.75. A
                                    // card wider than the zone is tilted about Z and centred
                                    // instead, using the bounds measured before the tilt.
                                    if (maxEdge <= minEdge) {
                                        dungeonCard.setQuaternion(new float[]{0.0f, 0.0f, -0.131f, 0.991f});
                                        Box entryBox2 = zone.area;
                                        pushX = 0.5f * (entryBox2.minX + entryBox2.maxX - cardBox.minX - cardBox.maxX);
                                    } else if (pushX < minEdge) {
                                        pushX = minEdge;
                                    } else if (pushX > maxEdge) {
                                        pushX = maxEdge;
                                    }
                                    pushY = (entryBox.minY + entryBox.maxY) * 0.5f;
                                } else {
                                    if (dirX < 0.0f) {
                                        dungeonCard.setOrientationMatrix(3);
                                    } else {
                                        dungeonCard.setOrientationMatrix(2);
                                    }
                                    Box cardBox = dungeonCard.computeWorldBounds();
                                    pushY = localY + (hitZ * bounds.dirY);
                                    Box entryBox = zone.area;
                                    minEdge = entryBox.minY - cardBox.minY;
                                    maxEdge = entryBox.maxY - cardBox.maxY;
                                    if (maxEdge <= minEdge) {
                                        dungeonCard.setQuaternion(new float[]{0.0f, 0.0f, -0.131f, 0.991f});
                                        Box entryBox2 = zone.area;
                                        pushY = 0.5f * (entryBox2.minY + entryBox2.maxY - cardBox.minY - cardBox.maxY);
                                    } else if (pushY < minEdge) {
                                        pushY = minEdge;
                                    } else if (pushY > maxEdge) {
                                        pushY = maxEdge;
                                    }
                                    pushX = (entryBox.minX + entryBox.maxX) * 0.5f;
                                }
                                focusCell.launchAt(dungeonCard, pushX, pushY, zone.area.minZ);
                                // A positive cellZ also triggers a sell-value computation for that
                                // amount.
                                if (zone.cellZ > 0) {
                                    computeSellValue(zone.cellZ);
                                }
                                return;
                            }
                        }
                    }
                }
            }
            if (hitTestObjects(bounds, focusCell, 8)) {
                return;
            }
            if (focusCell.triggers.size() > 0) {
                float rayX = bounds.originX;
                float localX = rayX - focusCell.originX;
                float localY = bounds.originY - focusCell.originY;
                for (MovingEntity otherEntityHit : (List<MovingEntity>) focusCell.triggers) {
                    float posXt = otherEntityHit.posX;
                    float ax = otherEntityHit.positionX + posXt;
                    float posYt = otherEntityHit.posY;
                    float ay = otherEntityHit.positionY + posYt;
                    float velZ = otherEntityHit.velX;
                    if (MathUtil.raySphereHit(ax, ay, velZ + otherEntityHit.radius,
                            otherEntityHit.velY, localX, localY,
                            bounds.originZ, bounds.dirX, bounds.dirY, bounds.dirZ) >= 0.0f) {
                        otherEntityHit.reset();
                        return;
                    }
                }
            }
            if (focusCell.sensors.size() > 0) {
                float rayX = bounds.originX;
                float localX = rayX - focusCell.originX;
                float localY = bounds.originY - focusCell.originY;
                for (LeverMachine leverMachine : (List<LeverMachine>) focusCell.sensors) {
                    if (MathUtil.raySphereHit(leverMachine.positionX, leverMachine.positionY,
                            leverMachine.radius + 0.2f, 0.3f,
                            localX, localY, bounds.originZ,
                            bounds.dirX, bounds.dirY, bounds.dirZ) >= 0.0f) {
                        renderer.setActiveTile(leverMachine);
                        return;
                    }
                }
            }
            if (focusCell.modifiers.size() > 0) {
                float rayX = bounds.originX;
                float localX = rayX - focusCell.originX;
                float localY = bounds.originY - focusCell.originY;
                for (BaseSkeleton baseSkeleton : (List<BaseSkeleton>) focusCell.modifiers) {
                    float startX = baseSkeleton.positionX;
                    float endX = baseSkeleton.layerTimer + startX;
                    float startY = baseSkeleton.positionY;
                    float endY = baseSkeleton.positionScale + startY;
                    float startZ = baseSkeleton.radius;
                    if (MathUtil.raySphereHit(endX, endY, startZ + baseSkeleton.angleScale,
                            baseSkeleton.steeringScale, localX, localY, bounds.originZ,
                            bounds.dirX, bounds.dirY, bounds.dirZ) >= 0.0f) {
                        renderer.setSceneState(baseSkeleton);
                        return;
                    }
                }
            }
            for (int n = 0; n < 8; n++) {
                Cell neighbor = focusCell.neighbors[n];
                if (neighbor != null && neighbor.camps.size() > 0) {
                    float rayX = bounds.originX;
                    Cell neighborCell = focusCell.neighbors[n];
                    float localX = rayX - neighborCell.originX;
                    float localY = bounds.originY - neighborCell.originY;
                    for (ScriptedActor actor : (List<ScriptedActor>) neighborCell.camps) {
                        if (actor.isActive()) {
                            int frameTime = actor.frameTime2;
                            if (frameTime > 0) {
                                if (entityList.holdsType(frameTime)) {
                                    float hitT = MathUtil.raySphereHit(actor.speedX + actor.positionX, actor.speedY + actor.positionY,
                                            actor.accelX + actor.radius, actor.accelY, localX,
                                            localY, bounds.originZ, bounds.dirX, bounds.dirY, bounds.dirZ);
                                    // Objects in neighbouring cells only react within a ray
                                    // parameter of 2.6. Objects in the current cell have no such
                                    // limit.
                                    if (hitT >= 0.0f && hitT < 2.6) {
                                        actor.stepTurn();
                                        entityList.dropHeld();
                                        return;
                                    }
                                }
                            } else {
                                float hitT = MathUtil.raySphereHit(actor.speedX + actor.positionX, actor.speedY + actor.positionY,
                                        actor.accelX + actor.radius, actor.accelY, localX,
                                        localY, bounds.originZ, bounds.dirX, bounds.dirY, bounds.dirZ);
                                if (hitT >= 0.0f && hitT < 2.6) {
                                    actor.stepTurn();
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            float minX = bounds.hitX;
            Cell cell = focusCell;
            // Walls of the side neighbours are only tried when the ray leaves the current cell
            // without hitting it (negative length). Only sides 0..3 are tried here, while camps
            // use all eight neighbours.
            if (cell.traceSegment(minX - cell.originX, bounds.hitY - cell.originY,
                    bounds.hitZ, bounds.dirX, bounds.dirY, bounds.dirZ) < 0.0f) {
                for (int n = 0; n < 4; n++) {
                    Cell neighbor = focusCell.neighbors[n];
                    if (neighbor != null && hitTestObjects(bounds, neighbor, n)) {
                        return;
                    }
                }
            }
            for (int n = 0; n < 4; n++) {
                target = focusCell.getActiveSide(n);
                if (target != null) {
                    if (target.triggers.size() > 0) {
                        float localX = bounds.originX - target.originX;
                        float localY = bounds.originY - target.originY;
                        for (MovingEntity otherEntityHit2 : (List<MovingEntity>) target.triggers) {
                            float hitT = MathUtil.raySphereHit(otherEntityHit2.posX + otherEntityHit2.positionX, otherEntityHit2.posY + otherEntityHit2.positionY, otherEntityHit2.velX + otherEntityHit2.radius, otherEntityHit2.velY, localX, localY, bounds.originZ, bounds.dirX, bounds.dirY, bounds.dirZ);
                            if (hitT >= 0.0f && hitT < 2.6) {
                                otherEntityHit2.reset();
                                return;
                            }
                        }
                        // A side that has triggers never checks its summoner, even when no trigger
                        // was hit.
                        continue;
                    }
                    Summoner summoner = target.hub;
                    if (summoner != null) {
                        float localX = bounds.originX - target.originX;
                        float localY = bounds.originY - target.originY;
                        // A summoner with a model uses its own hit test. Otherwise it is a sphere
                        // of radius 0.5 centred 0.5 above its position.
                        float hitT = summoner.transform != null
                                ? summoner.sweepDistance(localX, localY, bounds.originZ, bounds.dirX, bounds.dirY, bounds.dirZ)
                                : MathUtil.raySphereHit(summoner.positionX, summoner.positionY, (summoner.radius + 0.5f), 0.5f, localX, localY, bounds.originZ, bounds.dirX, bounds.dirY, bounds.dirZ);
                        if (hitT >= 0.0f && hitT < 2.6) {
                            target.hub.onSummon();
                            return;
                        }
                    }
                }
            }
            // This is the fallback when nothing on the ray took the click, and it needs the same
            // held-card condition as the zones.
            if (entityList.heldMatches(true)) {
                tryLaunch(bounds, true);
            }
        }
    }

    int getCoins() {
        return activity.getDisplayConfig().scaleMode;
    }

    /**
     * Dialogues are checked in the order 1, 2, 0 and the first with lineIndex 1 wins, choosing
     * slot 2, 3 or 1. With none, slot 0 is used. Assumes at least three dialogues.
     */
    boolean chooseSlot() {
        Dialogue[] dialogues = activity.getGameSession().getPremiumProducts();
        int slot = 0;
        if (dialogues != null) {
            if (dialogues[1].lineIndex == 1) {
                slot = 2;
                selectedSlot = 2;
            } else if (dialogues[2].lineIndex == 1) {
                slot = 3;
                selectedSlot = 2;
            } else if (dialogues[0].lineIndex == 1) {
                slot = 1;
                selectedSlot = 1;
            } else {
                selectedSlot = 0;
            }
            return useSlot(slot);
        }
        return false;
    }

    /**
     * The low byte selects the type and the high byte is passed as flags, not shifted. Example:
     * header 0x0305 gives type 5 and flags 0x0300.
     */
    MapObject2 readEntity5(DataInputStream dataInputStream)
            throws IOException {
        int header = dataInputStream.readUnsignedShort();
        final MapObject2 entity5 = createEntityType(header & 0xFF);
        entity5.readEntry(dataInputStream, header & 0xFF00);
        return entity5;
    }

    /**
     * Builds an empty object for the kind its getKind() returns, which MapObject2.writeEntry
     * stores in the low byte of the header. Other kinds give null.
     */
    MapObject2 createEntityType(int kind) {
        switch (kind) {
            case 1:
                return new LightEffect();
            case 2:
                return new ShakeEffect();
            case 3:
                return new Cannon();
            case 4:
                return new SoundEffect();
            case 5:
                return new SpawnEffect();
            case 6:
                return new TeleportEffect();
            case 7:
                return new ParticleEffect();
            case 8:
                return new BoxRenderer();
            case 128:
                return new ThrownProjectile();
            case 129:
                return new SpecialKind();
            case 130:
                return new HudStatus();
            default:
                return null;
        }
    }

    // Takes the summoner out of its cell; with effect set, a burst marks where it stood.
    void dropAtRoom(Summoner summoner, boolean effect) {
        Cell cell = summoner.tile;
        if (effect) {
            spawnBurst(cell, summoner.positionX, summoner.positionY, summoner.radius);
        }
        cell.hub = null;
        summoner.dispose();
        // As in Cell.detachUnit, the cell stays active while other units remain.
        if (cell.units.size() == 0) {
            cell.clearUnitsActive();
        }
    }

    void applyItem(Summoner summoner, boolean setStartPos) {
        // The deck holds at most four entries, and a full deck ignores the item.
        if (entityList.slotCount < 4) {
            dropAtRoom(summoner, false);
            GameState createDefaultEffect = loadDefaultState(summoner.variant);
            if (entityList.addSlot(createDefaultEffect) > 0) {
                renderer.layoutSlots();
            }
            // Debug bit 2 sets the hp penalty to 1000 and bit 4 the attack bonus to 98, the same
            // as readDeck.
            if ((debugFlags & 2) != 0) {
                createDefaultEffect.setHpPenalty(1000);
            }
            if ((debugFlags & 4) != 0) {
                createDefaultEffect.setAttackMinBonus(98);
            }
            updateViewOffset(false);
            if (setStartPos) {
                applyZoom(cueIndia);
                renderer.attachCharacter(createDefaultEffect);
            }
        }
    }

    boolean setMode(final int touchMode) {
        // Only modes 0..2 are stored. Any other value changes nothing and returns false.
        if (touchMode >= 0 && touchMode <= 2) {
            activity.getDisplayConfig().touchMode = touchMode;
            renderer.updateView(true);
            setAllModules(true);
            return true;
        }
        return false;
    }

    boolean toggleMode() {
        final GameSave displayConfig = activity.getDisplayConfig();
        // Returns the new value after flipping it.
        displayConfig.tutorialDone = !displayConfig.tutorialDone;
        if (displayConfig.tutorialDone) {
            this.tickAll();
        } else {
            this.updateLayers();
        }
        return displayConfig.tutorialDone;
    }

    /**
     * The sign is the opposite of setKnockback. Example: facing +Y gives cameraZ2 -a here and +a
     * there, with velocityY 0 in both.
     */
    void applyKnockback(final float a) {
        this.setMode2(3);
        this.elapsedTime = 0L;
        this.cameraFov = 70.0f;
        if (this.dirY == 1.0f) {
            this.cameraOffsetZ = -a;
            this.velocityY = 0.0f;
        } else if (this.dirX == 1.0f) {
            this.cameraOffsetZ = 0.0f;
            this.velocityY = a;
        } else if (this.dirY == -1.0f) {
            this.cameraOffsetZ = a;
            this.velocityY = 0.0f;
        } else {
            this.cameraOffsetZ = 0.0f;
            this.velocityY = -a;
        }
    }

    void postRestart() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Game.this.activity.hideOverlay();
            }
        });
    }

    int getScore2() {
        return activity.getDisplayConfig().controlMode;
    }

    /**
     * The config is saved only when setSlot reports a change, but the session is always asked to
     * use the slot.
     */
    boolean useSlot(int slot) {
        GameSave displayConfig = activity.getDisplayConfig();
        if (displayConfig.updateSignature(slot)) {
            displayConfig.saveNow(activity);
        }
        return activity.getGameSession().updateFlags(slot);
    }

    /**
     * The upgrade from the first premium tier to the second (product 21, premium_1_up_2) can be
     * bought: the game holds tier 1 and the store has answered for both product kinds, which
     * startPurchase needs.
     */
    boolean canAfford() {
        BillingManager session = activity.getGameSession();
        return selectedSlot == 1 && session != null && session.getPremiumProducts() != null
                && session.getSubsProducts() != null;
    }

    void purchase() {
        activity.getGameSession().startPurchase(21);
    }

    void createDefaults() {
        (inventory = new ItemTable()).init();
        // A spell that sends something out carries the record its kind's maker falls back to.
        fireStat = inventory.shield;
        iceStat = inventory.armor;
        poisonStat = inventory.sword;
        holyStat = inventory.bow;
        lightStat = inventory.ring;
    }

    /**
     * The deck is created on first use. The debug overrides run after reading, so they replace the
     * loaded values.
     */
    void readDeck(DataInputStream stream) throws IOException {
        if (entityList == null) {
            entityList = new Deck();
        }
        entityList.read(stream);
        if ((debugFlags & 2) != 0) {
            for (int n = 0; n < entityList.slotCount; n++) {
                entityList.slots[n].setHpPenalty(1000);
            }
        }
        if ((debugFlags & 4) != 0) {
            for (int n = 0; n < entityList.slotCount; n++) {
                entityList.slots[n].setAttackMinBonus(98);
            }
        }
    }

    /**
     * Only kinds 0 and 1 load a chunk, and other values do nothing.
     */
    void fireAt(final Texture texture, final int n, final int n2, final int n3) {
        if (n != 0) {
            if (n == 1) {
                this.loadTileChunk(texture, this.batchCharlie, n2, n3, true, false, true);
            }
        } else {
            this.loadTileChunk(texture, this.batchBravo, n2, n3, true, false, true);
        }
    }

    void startTurn() {
        if (this.entityList.hasRate()) {
            // Here the second test is dirX == -1, while both knockback methods test dirX == 1. The
            // final else covers every other facing.
            if (this.dirY == 1.0f) {
                this.cameraOffsetZ = -1.0f;
                this.velocityY = 0.0f;
            } else if (this.dirX == -1.0f) {
                this.cameraOffsetZ = 0.0f;
                this.velocityY = -1.0f;
            } else if (this.dirY == -1.0f) {
                this.cameraOffsetZ = 1.0f;
                this.velocityY = 0.0f;
            } else {
                this.cameraOffsetZ = 0.0f;
                this.velocityY = 1.0f;
            }
            renderer.activeTile2 = renderer.selectedTile;
            setMode2(2);
            elapsedTime = 0L;
            cursorY = entityList.frequency;
            applyZoom(drawHighlight);
        } else {
            // Without a ready deck, the vector is the facing turned by one degree (cos 1° =
            // 0.9998477, sin 1° = 0.017452406). It runs as mode 4 for a fixed 70, not turnSpeed.
            if (dirY == 1.0f) {
                cameraOffsetZ = -0.017452406f;
                velocityY = 0.9998477f;
            } else if (dirX == -1.0f) {
                cameraOffsetZ = -0.9998477f;
                velocityY = -0.017452406f;
            } else if (dirY == -1.0f) {
                cameraOffsetZ = 0.017452406f;
                velocityY = -0.9998477f;
            } else {
                cameraOffsetZ = 0.9998477f;
                velocityY = 0.017452406f;
            }
            renderer.activeTile2 = renderer.selectedTile;
            setMode2(4);
            elapsedTime = 0L;
            cursorY = 70.0f;
        }
    }

    void setKnockback(final float a) {
        this.setMode2(3);
        this.elapsedTime = 0L;
        this.cameraFov = 70.0f;
        if (this.dirY == 1.0f) {
            this.cameraOffsetZ = a;
            this.velocityY = 0.0f;
        } else if (this.dirX == 1.0f) {
            this.cameraOffsetZ = 0.0f;
            this.velocityY = -a;
        } else if (this.dirY == -1.0f) {
            this.cameraOffsetZ = -a;
            this.velocityY = 0.0f;
        } else {
            this.cameraOffsetZ = 0.0f;
            this.velocityY = a;
        }
    }

    /**
     * The state is restored under bufferLock, and the flags are added after unlocking. Mode 1 adds
     * 48 (16 plus 32), any other mode only 16.
     */
    void restartLevel(final int n) {
        this.bufferLock.lock();
        this.restoreState();
        this.bufferLock.unlock();
        this.addFlags((n == 1) ? 48 : 16);
    }

    boolean isFinished() {
        return touchState.pressed;
    }

    int getSelectedSlot() {
        return activity.getDisplayConfig().touchMode;
    }

    /**
     * Returns -1 without external storage, 0 when no such file exists, and 1 when it exists, even
     * if the copy failed.
     */
    int copyAssetToFiles(int levelNum) {
        File extDir = activity.getExternalFilesDir(null);
        if (extDir == null) {
            return -1;
        }
        String filename = saveFileName(levelNum);
        File externalFile = new File(extDir, filename);
        File internalFile = new File(this.activity.getFilesDir(), filename);
        if (externalFile.exists()) {
            try {
                InputStream in = new FileInputStream(externalFile);
                OutputStream out = new FileOutputStream(internalFile);
                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 at end of stream, which ends the loop.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.close();
                return 1;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return 1;
        }
        return 0;
    }

    /**
     * Skips an 8-byte header, then one kind byte. 4 is a box, 5 a circle, 13 a box list, and any
     * other kind gives null. The float order must match the file layout.
     */
    ShapeTest readAnimation(InputStream in)
            throws IOException {
        final InflatingReader reader = new InflatingReader(in);
        reader.skipBytes(8);
        final int kind = reader.readByte() & 0xFF;
        if (kind == 4) {
            final BoxShape boxShape = new BoxShape();
            boxShape.scaleX = reader.readFloat();
            boxShape.scaleY = reader.readFloat();
            boxShape.minZ = reader.readFloat();
            boxShape.skewX = reader.readFloat();
            boxShape.skewY = reader.readFloat();
            boxShape.maxZ = reader.readFloat();
            reader.close();
            return boxShape;
        }
        if (kind == 5) {
            final CircleShape circleShape = new CircleShape();
            circleShape.centerX = reader.readFloat();
            circleShape.centerY = reader.readFloat();
            circleShape.velocity = reader.readFloat();
            circleShape.radius = reader.readFloat();
            circleShape.value = reader.readFloat();
            reader.close();
            return circleShape;
        }
        if (kind == 13) {
            // The count is a signed 16-bit value.
            final int count = reader.readShort();
            final BoxSet boxSet = new BoxSet(count);
            for (int i = 0; i < count; ++i) {
                boxSet.boxes[i].minX = reader.readFloat();
                boxSet.boxes[i].minY = reader.readFloat();
                boxSet.boxes[i].minZ = reader.readFloat();
                boxSet.boxes[i].maxX = reader.readFloat();
                boxSet.boxes[i].maxY = reader.readFloat();
                boxSet.boxes[i].maxZ = reader.readFloat();
            }
            reader.close();
            return boxSet;
        }
        reader.close();
        return null;
    }

    /**
     * cameraFov serves as the move duration here, so n is progress from 0 to 1. Example:
     * elapsedTime 35 with cameraFov 70 gives n 0.5.
     */
    void updateMotion() {
        this.elapsedTime += this.frameDelta;
        float n = this.elapsedTime / this.cameraFov;
        // Past 60% of the move, a special target cell may reroute the player to another cell, and
        // the rest of this move is abandoned.
        if (n > 0.6f) {
            if (this.nextTile.isSpecial()) {
                final Command nextCommand = this.nextTile.currentRoute();
                if (nextCommand != null) {
                    this.moveFocus(nextCommand.value, nextCommand.groupId);
                    this.nextTile.clearActiveFlag();
                    this.nextTile = null;
                    this.renderer.activeTile2.alpha = this.renderer.dimAlpha2;
                    this.renderer.activeTile2 = null;
                    return;
                }
            }
            if (n >= 1.0f) {
                this.animState = 0;
                n = 1.0f;
            }
        }
        final float n2 = 1.0f - n;
        // Interpolates towards the centre of the next cell (its pos plus 1). Example: posX 3, next
        // posX 4, n 0.5 gives cameraX 4, and with dirX 1 the eye sits 0.6 behind at 3.4.
        this.cameraX = this.posX * n2 + n * (this.nextTile.originX + 1.0f);
        this.cameraY = n2 * this.posY + n * (this.nextTile.originY + 1.0f);
        this.eyeX = this.cameraX - this.dirX * 0.6f;
        this.eyeY = this.cameraY - this.dirY * 0.6f;
        this.cameraZ = this.posZ - 0.1f;
        this.viewWidth = this.dirX;
        this.viewHeight = this.dirY;
        if (this.animState == 0) {
            this.posX = this.nextTile.originX + 1.0f;
            this.posY = this.nextTile.originY + 1.0f;
            // The old cell is told the player left before currentTile changes, then the new cell
            // is entered with the same facing.
            this.focusCell.leaveAt(this.dirX, this.dirY);
            this.focusCell = this.nextTile;
            this.nextTile = null;
            this.focusCell.revisit(this.dirX, this.dirY);
            this.renderer.activeTile2.alpha = this.renderer.dimAlpha2;
            this.renderer.activeTile2 = null;
            if (this.focusCell.task != null && this.focusCell.task instanceof ShortSize
                    && ((ShortSize) this.focusCell.task).height > 0) {
                // height 1..7 maps to cases 0..6: face +Y, -Y, +X, -X, turn one way, turn the
                // other way, reverse. Height 0 or above 7 keeps the facing.
                switch (((ShortSize) this.focusCell.task).height - 1) {
                    default: {
                        break;
                    }
                    case 6: {
                        this.dirX = -this.dirX;
                        this.dirY = -this.dirY;
                        break;
                    }
                    case 5: {
                        float f = this.dirX;
                        this.dirX = -this.dirY;
                        this.dirY = f;
                        break;
                    }
                    case 4: {
                        float f = this.dirX;
                        this.dirX = this.dirY;
                        this.dirY = -f;
                        break;
                    }
                    case 3: {
                        this.dirX = -1.0f;
                        this.dirY = 0.0f;
                        this.dirZ = 0.0f;
                        break;
                    }
                    case 2: {
                        this.dirX = 1.0f;
                        this.dirY = 0.0f;
                        this.dirZ = 0.0f;
                        break;
                    }
                    case 1: {
                        this.dirX = 0.0f;
                        this.dirY = -1.0f;
                        this.dirZ = 0.0f;
                        break;
                    }
                    case 0: {
                        this.dirX = 0.0f;
                        this.dirY = 1.0f;
                        this.dirZ = 0.0f;
                        break;
                    }
                }
            }
            // A touch still held when the step ends is dispatched again, so holding keeps the
            // player moving.
            if (this.isFinished()) {
                this.handleKey(this.renderer.handleTouch2(this.touchState.startX, this.touchState.startY));
            }
        } else {
            // The target tile is highlighted at 0.8 while moving and restored to dimAlpha2 once
            // the move ends or is rerouted.
            this.renderer.activeTile2.alpha = 0.8f;
        }
    }

    /**
     * Only kind 2 loads a frame.
     */
    void fireWithMode(final Texture texture, final int n, final int n2, final boolean b, final boolean b2, final boolean b3) {
        if (n == 2) {
            this.loadMesh(texture, this.batchDelta, n2, b, b2, b3);
        }
    }

    void setMotion(int n, boolean b) {
        // The view mode is set before the offset is updated.
        setViewMode(n);
        updateViewOffset(b);
    }

    /**
     * Sets up a turn from the current facing.
     */
    void startTurn2() {
        // With an interval pending, the vector lies exactly along the facing axis and mode 2 runs
        // for entityList.interval. Otherwise mode 4 runs with the axis turned by one degree.
        if(entityList.hasInterval()) {
            // Facings are tested as exact float matches in this order. The final else takes every
            // other value, including a dirX of -1.
            if(dirY == 1f) {
                cameraOffsetZ = 1f;
                velocityY = 0f;
            } else if(dirX == 1f) {
                cameraOffsetZ = 0f;
                velocityY = -1f;
            } else if(dirY == -1f) {
                cameraOffsetZ = -1f;
                velocityY = 0f;
            } else {
                cameraOffsetZ = 0f;
                velocityY = 1f;
            }

            renderer.activeTile2 = renderer.helpPanel;
            setMode2(2);
            elapsedTime = 0;
            cursorY = entityList.interval;
            applyZoom(this.drawHighlight);
            return;
        }

        if(dirY == 1f) {
            // 0.017452406 and 0.9998477 are sin 1° and cos 1°. Each pair below is the facing axis
            // turned by one degree, so it keeps unit length.
            cameraOffsetZ = 0.017452406f;
            velocityY = 0.9998477f;
        } else if(dirX == 1f) {
            cameraOffsetZ = 0.9998477f;
            velocityY = -0.017452406f;
        } else if(dirY == -1f) {
            cameraOffsetZ = -0.017452406f;
            velocityY = -0.9998477f;
        } else {
            cameraOffsetZ = -0.9998477f;
            velocityY = 0.017452406f;
        }

        renderer.activeTile2 = renderer.helpPanel;
        setMode2(4);
        elapsedTime = 0;
        // cursorY is a fixed 70 here, where the interval branch takes it from entityList.interval.
        cursorY = 70f;
    }

    /**
     * Starts a move of the given distance along the current facing.
     */
    void startMove(float distance) {

        // Mode and timer are reset first, so a move always starts at elapsed time 0 with a field
        // of view of 70.
        setMode2(3);
        elapsedTime = 0;
        cameraFov = 70f;

        // The whole distance goes to one axis, and a negative distance moves against the facing.
        // E.g. facing +y with distance 2 gives (cameraZ2, velocityY) = (0, 2).
        if(dirY == 1f) {
            cameraOffsetZ = 0f;
            velocityY = distance;
        } else if(dirX == 1f) {
            cameraOffsetZ = distance;
            velocityY = 0f;
        } else if(dirY == -1f) {
            cameraOffsetZ = 0f;
            velocityY = -distance;
        } else {
            cameraOffsetZ = -distance;
            velocityY = 0f;
        }
    }

    /**
     * Calls the activity's helper when indexZ2 is not positive.
     */
    void triggerEvent() {
        // Zero counts as not positive, so the helper also runs when indexZ2 is 0. A null from
        // getGameEngine skips the call.
        if(selectedSlot <= 0) {
            RewardedAdController rc = this.activity.getGameEngine();
            if(rc != null) {
                rc.initialize();
            }
        }
    }

    /**
     * Pauses the state machine if it has been started.
     */
    void flushPhase() {
        if(dialogs.started) {
            renderer.markDirty();
            dialogs.pause();
        }
    }

    /**
     * Maps a unit direction to its side index.
     */
    int directionOf(float x, float y) {

        // Thresholds are used, not equality. A y of at least 1 wins over x, so (1, 1) maps to 0,
        // and anything unmatched, including (0, 0), maps to 3.
        if(y >= 1.0f) {
            return 0;
        } else if(x >= 1.0f) {
            return 2;
        } else if(y <= -1.0f) {
            return 1;
        } else return 3;
    }

    /**
     * Makes the given mover the selected one; returns 1 if the selection changed.
     */
    int setActiveScreen(Mover mover) {
        // Reselecting the current mover changes nothing and returns 0. A differing mover must be
        // non-null because its flag is set, and the old one is unflagged first so it does not stay
        // selected.
        if(this.renderer.activePanel != mover) {
            if(this.renderer.activePanel != null) {
                this.renderer.activePanel.finished = false;
            }
            this.renderer.activePanel = mover;
            mover.finished = true;
            this.requestClearFlag();
            return 1;
        } else return 0;
    }

    /**
     * Builds a projectile whose body is a shape of kind 5 at (ax, ay, az), turned by the rotation
     * (vx, vy, vz, extent). A null event falls back to inventory.fallback.
     */
    MapObject2 createOrientedEffect(BaseMarker marker, float ax, float ay, float az, float vx, float vy, float vz, float extent, float dx, float dy, float dz, float life, SpawnRecord e) {
        HudStatus item = new HudStatus();

        item.position = createBody(5, ax, ay, az, vx,vy, vz, extent);
        item.marker = marker;

        if(e != null) {
            item.spawn = e;
        } else {
            item.spawn = inventory.fallback;
        }

        item.posX = dx;
        item.posY = dy;
        item.posZ = dz;
        // speed is the length of the direction, e.g. (3, 4, 0) gives 5. The direction itself is
        // stored as given, not normalized.
        item.prevY = (float)(Math.sqrt(dx * dx + dy * dy + dz * dz));

        item.prevX = life;
        return item;
    }

    void postEvent(int eventIndex) {
        this.setupStage(1, null, eventIndex);
        this.applyDifficultyTimers();
    }

    /**
     * Builds the player's state from the player data.
     */
    ComboBlock buildPlayerState() {
        // If any load below throws IOException, the remaining fields keep their initial values and
        // the partly filled block is still returned.
        ComboBlock dungeonBlock = new ComboBlock();
        try {
            dungeonBlock.transform = loadModel(scene.currentFrame.column);
            dungeonBlock.partCount = 1;
            dungeonBlock.parts = new Node[1];
            dungeonBlock.parts[0] = createLayerA(0, scene.currentFrame.row);
            dungeonBlock.positionX = 0f;
            dungeonBlock.positionY = 0f;
            dungeonBlock.radius = 0f;
            dungeonBlock.offsetX = 0f;
            dungeonBlock.offsetY = 0f;
            dungeonBlock.cosAngle = 0f;
            dungeonBlock.sinAngle = 1f;
            dungeonBlock.shape = this.loadAssetAt(scene.currentFrame.previousIndex);
            dungeonBlock.mode = 0;
            dungeonBlock.stateBits = 0;
            dungeonBlock.data = loadRoom(scene.currentFrame.cost);

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // These two sprites are set outside the try, so they are assigned even when loading
        // failed.
        dungeonBlock.children[0] = createItem(25);
        dungeonBlock.children[1] = createItem(28);

        return dungeonBlock;
    }

    /**
     * Starts a new game.
     */
    void startNewGame() {
        // The file name matches the one loadSave reads.
        FileAccess.launchSave(this.activity, "dungeons.sav");
        this.finishLevel(false);
        this.beginRound();
    }

    /**
     * Parks the game in the idle state 3 while the picker is shown; restoreState returns it to the
     * state kept in currentMode.
     */
    void beginRound() {
        currentMode = pendingMode;
        pendingMode = 3;
    }

    /**
     * Reads an archive written by writeArchive or saveGame(File) back into the save slots. Returns
     * the number of slots restored, -3 when the stream is not such an archive and -1 on a read or
     * write failure. With backupFirst the current saves go to Backup/Old before any is replaced.
     */
    int unpackSave(InputStream in, boolean backupFirst) {
        // Raw deflate (nowrap), as the writers use.
        DataInputStream stream = new DataInputStream(new java.util.zip.InflaterInputStream(in, new java.util.zip.Inflater(true)));
        OutputStream out = null;
        try {
            byte[] data = new byte[1024];
            stream.readFully(data, 0, 4);
            // "SAVE" magic, then the archive version
            if (data[0] != 83 || data[1] != 65 || data[2] != 86 || data[3] != 69 || stream.readInt() != 6488064) {
                stream.close();
                return -3;
            }
            if (backupFirst) {
                backupOld();
            }
            int count = stream.read();
            for (int i = 0; i < count; i++) {
                int slot = stream.read();
                long modified = stream.readLong();
                int length = stream.readInt();
                File file = new File(activity.getFilesDir(), saveFileName(slot));
                out = new FileOutputStream(file);
                while (length > 0) {
                    int len = stream.read(data, 0, Math.min(length, data.length));
                    if (len <= 0) {
                        throw new java.io.EOFException();
                    }
                    out.write(data, 0, len);
                    length -= len;
                }
                out.close();
                out = null;
                file.setLastModified(modified);
            }
            stream.close();
            return count;
        } catch (IOException e) {
            e.printStackTrace();
        }
        IoUtils.closeOutputStream(out);
        IoUtils.closeInputStream(stream);
        return -1;
    }

    //load from existing save

    /**
     * Returns -2 when no usable storage is available and 0 when there is no save file.
     */
    int loadSave(File dir, boolean continuing) {

        File f;
        // Storage is checked only when no directory is passed; a caller-supplied dir is used as
        // is. A read-only mount still counts as usable, since loading only reads.
        if(dir == null) {
            dir = this.activity.getExternalFilesDir(null);
            if(dir == null) return -2;
            String state = AppHelper.Storage.getStorageState(dir);
            if(!Environment.MEDIA_MOUNTED.equals(state) &&
                    !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) return -2;
        }

        // Any other result comes from unpackSave. 0 also covers the file vanishing between
        // exists() and opening it.
        f = new File(dir, "dungeons.sav");
        if (f.exists()) {
            try {
                FileInputStream in = new FileInputStream(f);
                return this.unpackSave(in, continuing);

            } catch (FileNotFoundException ex) {
                return 0;
            }
        }

        return 0;
    }

    //read from an existing save

    void readSaveState(DataInputStream dis) throws IOException {
        // Both lists are emptied first, so entries from an earlier load do not remain and
        // activeEvents holds only the events restored below.
        this.activeList.clear();
        this.canDraw.clear();

        // The read order must match the order the save was written in: a pair count with two ints
        // per pair, then per entry its step, its conditions and its action values.
        int size = dis.readInt();
        mixer.rewards.clear();
        int i;
        for(i = 0; i < size; i++) {
            mixer.rewards.add(new GridPoint3(dis.readInt(), dis.readInt()));
        }

        //load each event's step, its condition values and the saved action state
        int j;
        // The entry count comes from the loaded map table, not from the stream, so a save only
        // lines up with the same map's table. Entries with null conditions read none.
        for(i = 0; i < mixer.entries.length; i++) {
            mixer.entries[i].count = dis.readInt();
            if(mixer.entries[i].offsets != null) {
                for(j = 0; j < mixer.entries[i].offsets.length; j++) {
                    mixer.entries[i].offsets[j] = dis.readInt();
                }
            }
            // k counts every action, including other types and null ones, so step is compared with
            // the action's position in the list.
            int k = 0;
            for(Piece lta : mixer.entries[i].pieces) {
                if(lta instanceof SizedEntity) {
                    ((SizedEntity)lta).size = dis.readInt();
                } else if(lta instanceof IndexedRecord) {
                    // Only the IndexedRecord at the entry's current step has a saved state. The entry
                    // becomes active when that state is 0 or more.
                    if(mixer.entries[i].count == k) {
                        ((IndexedRecord)lta).lastIndex = dis.readInt();
                        if(((IndexedRecord)lta).lastIndex >= 0) {
                            activeList.add(mixer.entries[i]);
                        }
                    }
                }
                k++;
            }

        }


    }

    //write entityList data for the current floor

    void writeEntityState(DataOutputStream dos) throws IOException {

        // debug flags 2 and 4 zero these values while writing and restore them afterwards
        int i;
        // Bit 2 covers hp penalties and bit 4 attack bonuses. After writing they are set to fixed
        // values of 1000 and 98, not to the values held before.
        if((this.debugFlags & 2) != 0) {
            for(i = 0; i < this.entityList.slotCount; i++) {
                this.entityList.slots[i].setHpPenalty(0);
            }
        }

        if((this.debugFlags & 4) != 0) {
            for(i = 0; i < this.entityList.slotCount; i++) {
                this.entityList.slots[i].setAttackMinBonus(0);
            }
        }

        // The zeroed values are the ones that reach the stream.
        this.entityList.write(dos);

        if((this.debugFlags & 2) != 0) {
            for(i = 0; i < this.entityList.slotCount; i++) {
                this.entityList.slots[i].setHpPenalty(1000);
            }
        }

        if((this.debugFlags & 4) != 0) {
            for(i = 0; i < this.entityList.slotCount; i++) {
                this.entityList.slots[i].setAttackMinBonus(98);
            }
        }
    }

    /**
     * Loads a texture from the table entry at the given index, choosing the first level that reaches the requested one.
     */
    void loadTileChunk(Texture mesh, NamedLongArray archive, int index, int level, boolean loadNormals, boolean loadColors, boolean loadUvs) {
        // After the offset the entry holds one byte with the level count, then per level one byte
        // with its level value followed by that level's data.
        try {
            DataInputStream stream = new DataInputStream(this.activity.getAssets().open(archive.name));
            IoUtils.skipDataBytes(stream, archive.values[index]);
            // read() returns -1 at end of stream. A count of 0 or less runs no loop and reads no
            // mesh, yet mesh.index is still set.
            int count = stream.read();
            int last = count - 1;
            for(int i = 0; i < count; i++) {
                // The first level whose value is at least the requested one is used, and the last
                // level is the fallback. E.g. with values 1, 2, 4, requests for 3 and for 5 both
                // read the third.
                if(stream.read() >= level || i == last) {
                    // The four bytes ahead of the chosen level's mesh data are skipped unused.
                    IoUtils.skipDataBytes(stream, 4L);
                    GlRenderer.readTextureInto(mesh, stream, loadNormals, loadColors, loadUvs);
                    break;
                }
                // A level passed over is skipped by the length read from the stream.
                IoUtils.skipDataBytes(stream, IoUtils.readLittleUnsignedInt(stream));
            }
            mesh.index = index;
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads a texture from the table entry at the given index.
     */
    void loadMesh(Texture mesh, NamedLongArray archive, int index, boolean loadNormals, boolean loadColors, boolean loadUvs) {
        try {
            DataInputStream stream = new DataInputStream(this.activity.getAssets().open(archive.name));
            // Here the offset points straight at texture data, with no level table.
            IoUtils.skipDataBytes(stream, archive.values[index]);
            GlRenderer.readTextureInto(mesh, stream, loadNormals, loadColors, loadUvs);
            mesh.index = index;
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    void resetView() {
        renderer.resetState();
        progress.reset();
    }

    void updateSpawn(Summoner hub) {
        // A script id of 0 or less runs nothing.
        if(hub.counter > 0) {
            this.runWithAsset(hub.counter, hub);
        }
    }

    /**
     * Drops one reference to the queue's animation slot and frees the slot when it is no longer used.
     */
    void releaseCooldown(ShapeTest queue) {
        // Out-of-range slots, including the -1 left after freeing, are ignored, as is a slot whose
        // count is already 0.
        if(queue.index >= 0 && queue.index < this.ticker.slots.length) {
            Slot slot = ticker.slots[queue.index];
            if(slot.action > 0) {
                slot.action--;
                // The slot is freed only when no references and no locks remain. While it is still
                // locked, the queue keeps its slot index.
                if(slot.action == 0 && slot.flags == 0) {
                    slot.view = null;
                    queue.index = -1;
                }
            }
        }
    }

    /**
     * Drops one reference to the model's mesh slot and frees the slot when it is no longer used.
     */
    void releaseAnimated(Animated model) {
        // Same rules as releaseCooldown, on the mesh table that loadModel fills.
        if(model.index >= 0 && model.index < this.archive.entries.length) {
            ActiveEntry entry = archive.entries[model.index];
            if(entry.action > 0) {
                entry.action--;
                if(entry.action == 0 && entry.flags == 0) {
                    GlRenderer.deleteMesh(entry.view);
                    entry.view = null;
                    model.index = -1;
                }
            }
        }
    }

    /**
     * Drops one reference to the texture's slot and frees the slot when it is no longer used.
     */
    void releaseData(Texture texture) {
        // Same rules as releaseCooldown, on the texture table that getTexture fills.
        if(texture.index >= 0 && texture.index < this.surface.slots.length) {
            ActiveSlot slot = surface.slots[texture.index];
            if(slot.action > 0) {
                slot.action--;
                if(slot.action == 0 && slot.flags == 0) {
                    GlRenderer.releaseTexture(slot.view);
                    slot.view = null;
                    texture.index = -1;
                }
            }
        }
    }

    /**
     * Drops one reference to the cell's attribute slot and frees the slot when it is no longer used.
     */
    void releaseSlot(PackedTile added) {
        // Same rules as releaseCooldown, with the tile's frame textures released as well.
        if(added.id >= 0 && added.id < this.hud.slots.length) {
            LevelSlot slot = this.hud.slots[added.id];
            if(slot.count > 0) {
                slot.count--;
                if(slot.count == 0 && slot.state == 0) {
                    // The buffer is released before the slot data is cleared. Slot -1 then marks
                    // the cell as holding no slot.
                    added.owner.release();
                    this.hud.slots[added.id].owner = null;
                    added.id = -1;
                }
            }
        }
    }

    /**
     * Shows a confirmation dialog; confirming calls restartLevel(1).
     */
    void showExitDialog() {
        // Dialogs must be built and shown on the UI thread, so this may be called from any thread.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(Game.this.activity);

                builder.setTitle(StringTable2.confirmTitle);
                String msg = StringTable2.confirmMessage;
                builder.setMessage(msg);
                // A null listener means cancel only closes the dialog.
                builder.setNegativeButton(StringTable2.cancelLabel, null);
                builder.setPositiveButton(StringTable2.confirmLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Game.this.restartLevel(1);
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Reads the map event table and the actions of each event from an asset.
     */
    EntryTable loadMapAsset(String fileName) throws IOException {
        // Values in this asset are little-endian, unlike DataInputStream's own big-endian ints.
        // Layout: an 8-byte header, the event count, then per event a skipped 4-byte field, the
        // enabled flag, a counted condition list and a counted, type-tagged action list.
        DataInputStream mis = new DataInputStream(new BufferedInputStream(this.activity.getAssets().open(fileName)));

        IoUtils.skipDataBytes(mis, 8L);
        int listLength = IoUtils.readLittleInt(mis);

        EntryTable mapEventList = new EntryTable(listLength);

        int i, j;
        SlotData mapEvent;
        for(i = 0; i < listLength; i++) {
            mapEvent = mapEventList.entries[i];

            IoUtils.skipDataBytes(mis, 4L);
            // Any nonzero value enables the event.
            mapEvent.enabled = IoUtils.readLittleInt(mis) != 0;

            int size = IoUtils.readLittleInt(mis);
            // A count of 0 or less leaves conditions null, which readSaveState treats as having no
            // condition values.
            if(size > 0) {
                mapEvent.offsets = new int[size];
                for(int k = 0; k < size; k++) {
                    mapEvent.offsets[k] = IoUtils.readLittleInt(mis);
                }
            }

            size = IoUtils.readLittleInt(mis);
            mapEvent.pieces = new Piece[size];
            for(j = 0; j < size; j++) {
                int type = IoUtils.readLittleInt(mis);
                // Each case reads exactly its own payload after the type. The default reads none,
                // so the stream stays aligned only if an unknown type carries no payload.
                switch (type) {
                    case 1:
                        mapEvent.pieces[j] = new EmptyScreen();
                        break;

                    case 2:
                        mapEvent.pieces[j] = new Wall();
                        break;

                    case 3: {
                        IndexedSlot2 gotoAction = new IndexedSlot2();
                        gotoAction.slot = IoUtils.readLittleInt(mis);
                        mapEvent.pieces[j] = gotoAction;
                        break;
                    }

                    case 4: {
                        IndexedRecord effect = new IndexedRecord();
                        effect.count = IoUtils.readLittleInt(mis);
                        mapEvent.pieces[j] = effect;
                        break;
                    }

                    case 5:
                        mapEvent.pieces[j] = new ExtendedPiece();
                        break;

                    case 6: {
                        SizedEntity sized = new SizedEntity();
                        sized.size = IoUtils.readLittleInt(mis);
                        mapEvent.pieces[j] = sized;
                        break;
                    }

                    case 7: {
                        TileCell teleport = new TileCell();
                        teleport.column = IoUtils.readLittleInt(mis);
                        teleport.row = IoUtils.readLittleInt(mis);
                        mapEvent.pieces[j] = teleport;
                        break;
                    }

                    case 8: {
                        Vector2 move = new Vector2();
                        move.x = IoUtils.readLittleInt(mis);
                        move.y = IoUtils.readLittleInt(mis);
                        mapEvent.pieces[j] = move;
                        break;
                    }

                    case 9: {
                        PairRecord setVar = new PairRecord();
                        setVar.first = IoUtils.readLittleInt(mis);
                        setVar.second = IoUtils.readLittleInt(mis);
                        mapEvent.pieces[j] = setVar;
                        break;
                    }

                    case 10: {
                        StatBlock random = new StatBlock();
                        random.count = IoUtils.readLittleInt(mis);
                        random.limit = IoUtils.readLittleInt(mis);
                        random.delay = IoUtils.readLittleInt(mis);
                        mapEvent.pieces[j] = random;
                        break;
                    }

                    case 11: {
                        IndexRange compare = new IndexRange();
                        compare.first = IoUtils.readLittleInt(mis);
                        compare.second = IoUtils.readLittleInt(mis);
                        mapEvent.pieces[j] = compare;
                        break;
                    }

                    case 12: {
                        int count = IoUtils.readLittleInt(mis);
                        Loadout2 itemList = new Loadout2();
                        itemList.entries = new Tag[count];
                        for(int k = 0; k < count; k++) {
                            itemList.entries[k] = new Tag();
                            // Names are stored as ints and resolved through getTextLine.
                            itemList.entries[k].name = this.getTextLine(IoUtils.readLittleInt(mis));
                            itemList.entries[k].count = IoUtils.readLittleInt(mis);
                        }
                        mapEvent.pieces[j] = itemList;
                        break;
                    }

                    case 13: {
                        Achievement pickup = new Achievement();
                        pickup.width = IoUtils.readLittleInt(mis);
                        int height = IoUtils.readLittleInt(mis);
                        pickup.height = height;
                        if((0x80000000 & height) != 0) {//the high bit marks an unlocked pickup
                            // E.g. 0x80000005 gives height 5 with unlocked set. count counts every
                            // such pickup in the table.
                            pickup.height = height & 0x7fffffff;
                            pickup.unlocked = true;
                            mapEventList.count += 1;
                        }
                        mapEvent.pieces[j] = pickup;
                        break;
                    }

                    case 14: {
                        CounterRecord2 counter = new CounterRecord2();
                        counter.count = IoUtils.readLittleInt(mis);
                        counter.step = IoUtils.readLittleInt(mis);
                        counter.limit = IoUtils.readLittleInt(mis);
                        mapEvent.pieces[j] = counter;
                        break;
                    }

                    case 15:
                        mapEvent.pieces[j] = new Blocker();
                        break;

                    case 16: {
                        Hitbox sound = new Hitbox();
                        sound.sizeX = IoUtils.readLittleInt(mis);
                        sound.sizeY = IoUtils.readLittleInt(mis);
                        mapEvent.pieces[j] = sound;
                        break;
                    }

                    case 17: {
                        PairData command = new PairData();
                        command.minValue = IoUtils.readLittleInt(mis);
                        command.maxValue = IoUtils.readLittleInt(mis);
                        mapEvent.pieces[j] = command;
                        break;
                    }

                    case 18: {
                        DungeonBlock spawn = new DungeonBlock();
                        spawn.width = IoUtils.readLittleInt(mis);
                        spawn.height = IoUtils.readLittleInt(mis);
                        mapEvent.pieces[j] = spawn;
                        break;
                    }

                    case 19: {
                        ScoreBadge music = new ScoreBadge();
                        music.score = IoUtils.readLittleInt(mis);
                        mapEvent.pieces[j] = music;
                        break;
                    }

                    case 20: {
                        KeyboardKeyState emitter = new KeyboardKeyState();
                        emitter.keyCode = IoUtils.readLittleInt(mis);
                        emitter.pressCount = IoUtils.readLittleInt(mis);
                        emitter.lastKey = IoUtils.readLittleInt(mis);
                        emitter.alpha = IoUtils.readLittleFloat(mis);
                        emitter.scaleX = IoUtils.readLittleFloat(mis);
                        emitter.scaleY = IoUtils.readLittleFloat(mis);
                        mapEvent.pieces[j] = emitter;
                        break;
                    }

                    case 21: {
                        Stats2 condition = new Stats2();
                        condition.attack = IoUtils.readLittleInt(mis);
                        // A speed follows in the stream only for defense 0. Other values read just
                        // attack and defense.
                        if((condition.defense = IoUtils.readLittleInt(mis)) == 0) {
                            condition.speed = IoUtils.readLittleInt(mis);
                        }
                        mapEvent.pieces[j] = condition;
                        break;
                    }

                    case 22: {
                        ProgressState spawn = new ProgressState();
                        spawn.toIndex = IoUtils.readLittleInt(mis);
                        int f = IoUtils.readLittleInt(mis);
                        // One int holds both parts, split by getIndexBits and getFlagBits.
                        spawn.fromIndex = this.getIndexBits(f);
                        spawn.step = this.getFlagBits(f);
                        mapEvent.pieces[j] = spawn;
                        break;
                    }

                    case 23: {
                        ToggleState2 toggle = new ToggleState2();
                        // Only 1 counts as true here, unlike the event's enabled flag, where any
                        // nonzero value does.
                        toggle.enabled = IoUtils.readLittleInt(mis) == 1;
                        mapEvent.pieces[j] = toggle;
                        break;
                    }

                    case 24: {
                        GridPosition2 damage = new GridPosition2();
                        damage.col = IoUtils.readLittleInt(mis);
                        damage.row = IoUtils.readLittleInt(mis);
                        mapEvent.pieces[j] = damage;
                        break;
                    }

                    case 25:
                        mapEvent.pieces[j] = new Switchable();
                        break;

                    case 26: {
                        EntityState place = new EntityState();
                        place.cellId = IoUtils.readLittleInt(mis);
                        int f = IoUtils.readLittleInt(mis);
                        place.typeId = this.getIndexBits(f);
                        place.variant = this.getFlagBits(f);
                        place.count = IoUtils.readLittleInt(mis);
                        place.flags = IoUtils.readLittleInt(mis);
                        mapEvent.pieces[j] = place;
                        break;
                    }

                    case 27: {
                        RecordSlot message = new RecordSlot();
                        message.value = IoUtils.readLittleInt(mis);
                        mapEvent.pieces[j] = message;
                        break;
                    }

                    case 28: {
                        SkillBase flag = new SkillBase();
                        flag.minValue = IoUtils.readLittleInt(mis);
                        mapEvent.pieces[j] = flag;
                        break;
                    }

                    case 29: {
                        ToggleState lock = new ToggleState();
                        // Only 1 counts as locked.
                        lock.enabled = IoUtils.readLittleInt(mis) == 1;
                        mapEvent.pieces[j] = lock;
                        break;
                    }

                    case 30: {
                        Bounds give = new Bounds();
                        give.width = IoUtils.readLittleInt(mis);
                        give.height = IoUtils.readLittleInt(mis);
                        mapEvent.pieces[j] = give;
                        break;
                    }

                    case 31: {
                        GridPoint take = new GridPoint();
                        take.column = IoUtils.readLittleInt(mis);
                        take.row = IoUtils.readLittleInt(mis);
                        mapEvent.pieces[j] = take;
                        break;
                    }

                    case 32: {
                        RecordLevel shop = new RecordLevel();
                        shop.level = IoUtils.readLittleInt(mis);
                        mapEvent.pieces[j] = shop;
                        break;
                    }

                    case 33: {
                        CellCoord trap = new CellCoord();
                        trap.tileX = IoUtils.readLittleInt(mis);
                        trap.tileY = IoUtils.readLittleInt(mis);
                        mapEvent.pieces[j] = trap;
                        break;
                    }

                    case 34: {
                        Tether door = new Tether();
                        door.duration = IoUtils.readLittleInt(mis);
                        mapEvent.pieces[j] = door;
                        break;
                    }

                    case 35: {
                        LabeledCount grant = new LabeledCount();
                        grant.label = this.getTextLine(IoUtils.readLittleInt(mis));
                        grant.count = IoUtils.readLittleInt(mis);
                        mapEvent.pieces[j] = grant;
                        break;
                    }

                    case 36: {
                        LabeledCount2 remove = new LabeledCount2();
                        remove.label = this.getTextLine(IoUtils.readLittleInt(mis));
                        remove.count = IoUtils.readLittleInt(mis);
                        mapEvent.pieces[j] = remove;
                        break;
                    }

                    case 37: {
                        IntStateHolder script = new IntStateHolder();
                        script.value = IoUtils.readLittleInt(mis);
                        mapEvent.pieces[j] = script;
                        break;
                    }

                    case 38: {
                        CounterRecord quest = new CounterRecord();
                        quest.count = IoUtils.readLittleInt(mis);
                        mapEvent.pieces[j] = quest;
                        break;
                    }

                    default:
                        mapEvent.pieces[j] = null;
                        break;
                }
            }
        }

        mis.close();

        return mapEventList;
    }

    /**
     * A null event falls back to inventory.bow, and the scale is always 0.25.
     */
    MapObject2 spawnEffect(BaseMarker bgSfx, float x, float y, float z, float vx, float vy, float vz, float life, SpawnRecord e) {
        Cannon item = new Cannon();
        AnimatedTile pos = createStaticSprite();
        item.position = pos;

        pos.positionX = x;
        pos.positionY = y;
        pos.radius = z;
        item.marker = bgSfx;

        if(e != null) {
            item.spawn = e;
        } else {
            item.spawn = inventory.bow;
        }

        item.radius = (1.0f / 4f);

        item.posX = vx;
        item.posY = vy;
        item.posZ = vz;

        // As in spawnProjectile, speed is the velocity's length, e.g. (0, 3, 4) gives 5.
        item.prevY = (float)(Math.sqrt(vx * vx + vy * vy + vz * vz));

        item.prevX = life;
        return item;
    }

    /** Tests the ray against the cell's objects and handles the first one hit within reach. */
    boolean hitTestObjects(Bounds3 ray, Cell cell, int source) {
        if (cell.shots.size() > 0) {
            float relX = ray.originX - cell.originX;
            float relY = ray.originY - cell.originY;
            for (DungeonCard object : (List<DungeonCard>) cell.shots) {
                if (object.isSolid()) {
                    float distance;
                    if (object.isCompleted()) {
                        // Boxes use the object's own intersection test; 0.14 and 0.16 are passed
                        // through as its size arguments.
                        distance = object.sweepDistanceWithRadius(relX, relY, ray.originZ, ray.dirX, ray.dirY, ray.dirZ, 0.14F, 0.16F);
                    } else {
                        // Objects that are not boxes are tested as spheres of radius 0.25 around
                        // their position.
                        distance = MathUtil.raySphereHit(object.positionX, object.positionY, object.radius, 0.25F, relX, relY, ray.originZ, ray.dirX, ray.dirY, ray.dirZ);
                    }
                    // Only objects hit within 2.6 units of the ray origin count; a negative
                    // distance means the ray missed or the object lies behind the origin.
                    if (distance >= 0.0F && distance < 2.6) {
                        float hitX = ray.originX + ray.dirX * distance;
                        float hitY = ray.originY + ray.dirY * distance;
                        float hitZ = ray.originZ + distance * ray.dirZ;
                        float eyeX = ray.hitX;
                        float eyeY = ray.hitY;
                        float eyeZ = ray.hitZ;
                        relX = eyeX - cell.originX;
                        relY = eyeY - cell.originY;
                        // Tests the segment from the eye to the hit point against the cell; the
                        // result is a fraction of that segment.
                        float segment = cell.sweepLength(relX, relY, eyeZ, hitX - eyeX, hitY - eyeY, hitZ - eyeZ, object.positionX, object.positionY, object.radius);
                        // A blocking hit inside the segment (0 to 1) hides the object from the
                        // eye, so it is skipped and the next object is tried.
                        if (!(segment < 0.0F) && !(segment > 1.0F)) {
                            continue;
                        }
                        PackedTile data = object.data;
                        // Type 15 objects run their trigger with the stored argument and are
                        // removed instead of being picked up or handled.
                        if (data.type == 15) {
                            runWithEntry(data.unusedG, cell);
                            cell.releaseShot(object);
                        } else if (entityList.heldMatches(false)) {
                            entityList.holdItem(object);
                            cell.releaseShot(object);
                        } else if (!cell.isInsideZone(object)) {
                            collisionHandler.set(object, cell, source);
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
        IoUtils.skipDataBytes(s, 8L);
        int n = IoUtils.readLittleInt(s);

        // read index entries
        NamedLongArray r = new NamedLongArray(assetName, n);
        for (int i = 0; i < n; i++) {
            IoUtils.skipDataBytes(s, 4L);
            r.values[i] = IoUtils.readLittleUnsignedInt(s);
            IoUtils.skipDataBytes(s, 4L);
        }
        s.close();
        return r;
    }

    void resetPausedFlag() {
        touchState.moved = false;
    }

    /**
     * Hands byteBuffer to the drawing layer again as the 256 by 256 texture the level is drawn
     * with on unit 1.
     */
    void rebuildMinimap() {
        GlRenderer.releaseTexture(slotLima);
        slotLima = GlRenderer.createTextureFromBuffer(256, 256, true, byteBuffer);
    }

    void resetFrame2() {
        GlRenderer.drainRenderQueue();
        // Queued render work is drained before asynchronous rendering is switched off.
        GlRenderer.setAsyncRendering(false);

        // An aborted load skips the minimap rebuild.
        if (gameState.ready) return;

        rebuildMinimap();
    }

    void applyVolume(float p1) {
        SoundManager.setMusicVolume(p1);
    }

    void restoreState() {
        // Only state 3 restores; activeCount holds the state to return to and is set to -3 once it
        // has been used.
        if (pendingMode == 3) {
            pendingMode = currentMode;
            currentMode = -3;
            waitAndFlush();
        }
    }

    /**
     * The item header comes first, then count and limit.
     */
    void readEntityHeader(DataInputStream p1, PackedTile p2) throws IOException {
        readItemHeader(p1, p2);
        p2.count = IoUtils.readLittleInt(p1);
        p2.limit = IoUtils.readLittleInt(p1);
    }

    MapObject2 createEffectA(BaseMarker p1, float p2, float p3, float p4, float p5, float p6, float p7, float p8, SpawnRecord p9) {
        ParticleEffect mesh = new ParticleEffect();
        AnimatedTile p = createTemplateD();
        mesh.position = p;
        p.positionX = p2;
        p.positionY = p3;
        p.radius = p4;
        mesh.marker = p1;

        if (p9 != null) {
            mesh.spawn = p9;
        } else {
            mesh.spawn = inventory.boots;
        }
        mesh.radius = 0.25F;

        mesh.posX = p5;
        mesh.posY = p6;
        mesh.posZ = p7;

        // Speed is the length of the direction vector, which is not normalised: (3, 4, 0) gives 5.
        mesh.prevY = (float) Math.sqrt(p5 * p5 + p6 * p6 + p7 * p7);
        mesh.prevX = p8;
        return mesh;
    }

    void drawSprite(Cell p1, float p2, float p3, float p4, boolean p5) {
        if (!isCurrentRoom(p1))
            return;

        if (p5) {
            prefs.spawnEmitterBurst(0.0F, 0.0F, p4, prefs.waterDrip);
        } else {
            prefs.spawnEffect(p1, p2, p3, p4, prefs.waterDrip);
        }
        tryApplyAt(p1, p2, p3, cueUniform);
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
        if (gameState.stateC == 0) {
            startGame();
            if (gameState.stateC != 1) {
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
        if (gameState.stateC != 2)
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
            DataInputStream s = new DataInputStream(activity.getAssets().open(batchBravo.name));

            // The stored offset is a byte position from the start of the asset, so the stream must
            // be freshly opened before skipping.
            IoUtils.skipDataBytes(s, batchBravo.values[p1]);
            Texture tex = GlRenderer.loadTexture(s, true, false, true);
            tex.index = p1;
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
            // A section holds model, texture, overlay texture and sprite ids in originX, originY,
            // lastId and level.
            loadModel(ledger.sections[p1].originX);
            getTexture(ledger.sections[p1].originY);
            // A negative overlay texture or sprite id means the slot has none.
            if (ledger.sections[p1].lastId >= 0)
                getTexture(ledger.sections[p1].lastId);
            if (ledger.sections[p1].level >= 0)
                loadAssetAt(ledger.sections[p1].level);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void loadSoundsProgressively(float p1) {
        if (archive.entries.length <= 0)
            return;
        // The progress share is spread evenly: with p1 = 0.4 and 8 entries each adds 0.05,
        // including entries with nothing to load.
        float loaderProgressTemp_A = p1 / archive.entries.length;
        try {
            for (int i = 0; i < archive.entries.length; i++) {
                if (archive.entries[i].flags > 0 || archive.entries[i].action > 0) {
                    InputStream s = activity.getAssets().open(archive.label);
                    IoUtils.skipStreamBytes(s, archive.entries[i].interval);
                    GlRenderer.loadInto(archive.entries[i].view, s);
                    s.close();
                }
                gameState.progress += loaderProgressTemp_A;
                // An abort is noticed after each entry, so at most one more entry loads after it
                // is raised.
                if (gameState.ready)
                    return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void showToast(String p1) {
        renderer.showMessage(p1);
    }

    int removeItem(Mover p1) {
        DungeonScreen screen = renderer;
        // Returns 1 only when the given mover is the held item, clearing it; otherwise 0 and
        // nothing changes.
        if (screen.activePanel == p1) {
            screen.activePanel = null;
            p1.finished = false;
            requestClearFlag();
            return 1;
        }
        return 0;
    }

    /**
     * The keyboard serves the text panel that has the focus, so closing it takes that focus away.
     */
    void hideKeyboard() {
        Mover panel = renderer.activePanel;
        if (panel != null) {
            removeItem(panel);
        }
    }

    /**
     * Same as readEntityHeader, followed by the indices.
     */
    void readLevelHeader(DataInputStream p1, PackedTile p2) throws IOException {
        readItemHeader(p1, p2);
        p2.count = IoUtils.readLittleInt(p1);
        p2.limit = IoUtils.readLittleInt(p1);

        readValueList(p1, p2);
    }

    /**
     * The body record: count and limit as in readLevelHeader, then the speed percent, then the
     * indices.
     */
    void readFullRecord(DataInputStream stream, PackedTile packed) throws IOException {
        readItemHeader(stream, packed);
        packed.count = IoUtils.readLittleInt(stream);
        packed.limit = IoUtils.readLittleInt(stream);
        packed.unusedM = IoUtils.readLittleInt(stream);
        readValueList(stream, packed);
    }

    MapObject2 createParticle(BaseMarker p1, float p2, float p3, float p4, float p5, float p6, float p7, float p8, SpawnRecord p9) {
        SoundEffect entry = new SoundEffect();
        AnimatedTile p = createTemplateB();
        entry.position = p;
        p.positionX = p2;
        p.positionY = p3;
        p.radius = p4;
        entry.marker = p1;

        if (p9 != null) {
            entry.spawn = p9;
        } else {
            entry.spawn = inventory.armor;
        }
        entry.radius = 0.25F;

        entry.posX = p5;
        entry.posY = p6;
        entry.posZ = p7;

        // Speed is the length of the unnormalised direction vector, as in createEffectA.
        entry.prevY = (float) Math.sqrt(p5 * p5 + p6 * p6 + p7 * p7);
        entry.prevX = p8;
        return entry;
    }

    void incrementCounter() {
        fogTicks++;
    }

    BattleUnit createEntityByIndex(int p, int p1, int p2, int p3) {
        // p1 is the 1-based slot number; it is also passed on unchanged as the entity's slot.
        int index = p1 - 1;
        if (index >= 0 && index < 32) {
            try {
                LevelLoader.Section slot = ledger.sections[index];
                return createEntity(p, p1, p2, slot.originX, slot.originY, slot.lastId, slot.level, p3);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    String getNameById(int p1) {
        return projector.lines[p1];
    }

    void startGame() {
        setupProjection();
        lighting = new SpriteBatch(GlRenderer.scaleToInt(6));
        (byteBuffer = ByteBuffer.allocateDirect(65536)).order(ByteOrder.nativeOrder());
        slotLima = GlRenderer.createTextureFromBuffer(256, 256, true, byteBuffer);
        lastTick = currentTime();

        GlRenderer.setAsyncRendering(true);
        // Stage 1 is what runFrames expects right after calling this.
        gameState.stateC = 1;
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
        IoUtils.skipDataBytes(s, 8L);
        int n = IoUtils.readLittleInt(s);

        // read index entries
        NamedLongArray r = new NamedLongArray(assetName, n);
        for (int i = 0; i < n; i++) {
            IoUtils.skipDataBytes(s, 4L);
            r.values[i] = IoUtils.readLittleUnsignedInt(s);
            IoUtils.skipDataBytes(s, 4L);
        }
        s.close();
        return r;
    }

    void handleButton(int button) {
        // buttons 8..11 select the party slots
        if (button >= 8 && button <= 11) {
            // Buttons 8 to 11 give slots 0 to 3.
            int slot = button - 8;
            if (entityList.slots[slot].hp > 0) {
                Deck deck = entityList;
                GameState member = deck.slots[slot];
                DungeonCard equipped = member.slotChest;
                // Category 5 equipment changes what a hero button does instead of simply selecting
                // the hero.
                if (equipped != null && equipped.data.category == 5) {
                    DungeonScreen screen = renderer;
                    if (screen.activeSlot == member) {
                        screen.closeSlot();
                        deck.setActiveSlot(slot);
                        return;
                    }
                    // While the deck has pending entries the hero is never selected; the slot menu
                    // opens only if that hero is ready.
                    if (deck.pending.size() > 0) {
                        if (entityList.slots[slot].canAct()) {
                            renderer.openSlotMenu(entityList.slots[slot]);
                        }
                        return;
                    }
                    deck.setActiveSlot(slot);
                    return;
                }
            }
            entityList.setActiveSlot(slot);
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
                        computeSellValue(actionId);
                    } else if (command != null) {
                        moveFocus(command.value, command.groupId);
                    }
                } else if (command != null) {
                    moveFocus(command.value, command.groupId);
                }
            } else if (button == 14) {
                DungeonScreen screen = renderer;
                screen.activeSlot.useButtonAt(screen.slotArgument);
                renderer.closeSlot();
            } else {
                // The movement pad's buttons (1 to 6, in DungeonScreen.handleTouch2's order) and
                // the look-down button 7 act only in state 0 or 5; in any other state they are
                // ignored.
                int state = animState;
                if (state == 0) {
                    if (button == 1) {
                        tryPrimaryAction();
                    } else if (button == 2) {
                        tryUseItem();
                    } else if (button == 3) {
                        trySecondaryAction();
                    } else if (button == 4) {
                        tryInteract();
                    } else if (button == 5) {
                        startTurn();
                    } else if (button == 6) {
                        startTurn2();
                    } else if (button == 7) {
                        lookDown();
                    }
                } else if (state == 5) {
                    // In state 5 the menu is closed first, so button 7 there only closes it.
                    closeMenu();
                    if (button == 1) {
                        tryPrimaryAction();
                    } else if (button == 2) {
                        tryUseItem();
                    } else if (button == 3) {
                        trySecondaryAction();
                    } else if (button == 4) {
                        tryInteract();
                    } else if (button == 5) {
                        startTurn();
                    } else if (button == 6) {
                        startTurn2();
                    }
                }
            }
        }
    }

    /**
     * The cells of every layer give up what they hold.
     */
    void clearLevel() {
        if (layerList != null) {
            for (Object layer : layerList.actions) {
                ((SectorManager) layer).clearState();
            }
        }
    }

    /**
     * Empties the party and the event, shake and effect lists.
     */
    void clearObjects() {
        entityList.reset();
        scaleEntries.clear();
        entityList2.clear();
        entityList3.clear();
    }

    void loadLevel(String assetName) throws IOException {
        clearLevel();
        clearObjects();
        resetView();
        byte[] header = new byte[4];
        DataInputStream stream = new DataInputStream(new BufferedInputStream(activity.getAssets().open(assetName)));
        try {
        // The 4 header bytes are read but never checked.
        stream.readFully(header);
        int i = 0;
        IoUtils.readLittleUnsignedShort(stream);
        IoUtils.readLittleUnsignedShort(stream);
        loadResources(stream);
        int cellCount = IoUtils.readLittleInt(stream);
        layerList = new AttackQueue();
        SectorManager layer = new SectorManager();
        layerList.add(layer);
        int layerIndex = 0;
        int loadingStep = 0;
        for (int n = 0; n < cellCount; n++) {
            Cell cell = readEntity4(stream);
            // Cells are read in layer runs; the current layer changes only when a cell names a
            // different index.
            if (cell.kind != layerIndex) {
                int size = layerList.actions.size();
                // add the missing layers up to the cell's one
                if (cell.kind >= size) {
                    // Adds layers up to and including the cell's index: with 1 layer and index 3,
                    // three layers are added, giving 4.
                    for (int k = 0; k <= cell.kind - size; k++) {
                        layerList.add(new SectorManager());
                    }
                }
                layer = (SectorManager) layerList.actions.get(cell.kind);
                layerIndex = cell.kind;
            }
            if (cell.level == 1) {
                level = layer;
                focusCell = cell;
                // Spawn coordinates are added, not assigned, so they end as their earlier value
                // plus every level-1 cell position.
                posX += cell.originX;
                posY += cell.originY;
            }
            layer.registerChunk(cell);
            // The loading indicator advances every 1024 cells and cycles through steps 0 to 3.
            if (n % 1024 == 0) {
                loadingStep++;
                postToUi(loadingStep % 4);
            }
        }
        int size = layerList.actions.size();
        // One timer per layer, all starting at 0.
        timings = new long[size];
        for (; i < size; i++) {
            ((SectorManager) layerList.actions.get(i)).linkNeighbors();
            timings[i] = 0L;
        }
        } finally {
            stream.close();
        }
        rebuildMinimap();
        onLevelLoaded();
    }

    /**
     * After a save or a level is read: resources no cell uses any more go. Timing restarts here so
     * that the first frame after loading doesn't count the time spent loading.
     */
    void onLevelLoaded() {
        evictUnusedResources();
        lastTick = currentTime();
        frameDelta = 0L;
    }

    void showMessage(String p1, int p2, float p3, float p4, float p5) {
        renderer.showTimedMessage(p1, p2, p3, p4, p5);
    }

    void endLevelCleanup() {
        clearSelection();
        requestClearFlag();
    }

    /**
     * Field order is name id, base value, argument, all little-endian; the name id indexes
     * activeLayer.names, so activeLayer must be loaded first.
     */
    void readItemHeader(DataInputStream p2, PackedTile p3) throws IOException {
        p3.label = getNameById(IoUtils.readLittleInt(p2));
        p3.baseValue = IoUtils.readLittleInt(p2);
        p3.unusedG = IoUtils.readLittleInt(p2);
        p3.unusedC = IoUtils.readLittleInt(p2);
    }

    MapObject2 createBullet(BaseMarker p1, float p2, float p3, float p4, float p5, float p6, float p7, float p8, SpawnRecord p9) {
        ShakeEffect mesh = new ShakeEffect();
        AnimatedTile p = createTemplateA();
        mesh.position = p;
        p.positionX = p2;
        p.positionY = p3;
        p.radius = p4;
        mesh.marker = p1;

        if (p9 != null) {
            mesh.spawn = p9;
        } else {
            mesh.spawn = inventory.spear;
        }
        mesh.radius = 0.25F;

        mesh.posX = p5;
        mesh.posY = p6;
        mesh.posZ = p7;

        // Speed is the length of the unnormalised direction vector, as in createEffectA.
        mesh.prevY = (float) Math.sqrt(p5 * p5 + p6 * p6 + p7 * p7);
        mesh.prevX = p8;
        return mesh;
    }

    void drawOverlay(Cell p1) {
        if (!isCurrentRoom(p1))
            return;

        // A null cell is placed at a fixed position instead of on a cell.
        if (p1 == null)
            prefs.spawnEmitterBurst(1.0F, 1.0F, 0.5F, prefs.overlayMarker);
        else
            prefs.spawnEffect(p1, 1.0F, 1.0F, 0.5F, prefs.overlayMarker);
    }

    Node createLayerA(int column, int textureId) {
        return createLayerB(column, textureId, 0);
    }

    // Row bit 0x02 marks a blended part, so an overlay built with row 2 is drawn blended over the
    // base layer.
    Node createLayerB(int column, int textureId, int row) {
        Node layer = new Node();
        layer.row = row;
        layer.column = column;
        layer.level = 0;
        layer.region = getTexture(textureId);
        return layer;
    }

    BattleUnit createEntity(int team, int slot, int variant, int modelId, int textureId, int overlayTextureId, int spriteId, int drop) throws IOException {
        BattleUnit mesh = createStep(slot, variant);
        mesh.transform = loadModel(modelId);

        // A non-negative overlay texture adds a second layer; a negative one keeps a single layer.
        if (overlayTextureId >= 0) {
            mesh.partCount = 2;
        } else {
            mesh.partCount = 1;
        }

        (mesh.parts = new Node[mesh.partCount])[0] = createLayerA(0, textureId);
        if (overlayTextureId >= 0)
            mesh.parts[1] = createLayerB(1, overlayTextureId, 2);

        if (spriteId >= 0)
            mesh.shape = loadAssetAt(spriteId);

        mesh.positionX = 1.0F;
        mesh.positionY = 1.0F;
        mesh.radius = 0.0F;

        mesh.offsetX = 0.0F;
        mesh.offsetY = 0.0F;
        mesh.cosAngle = 0.0F;
        // (0, 0, 0, 1) is the identity rotation.
        mesh.sinAngle = 1.0F;

        MathUtil.setRotationTranslation(0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F, mesh.matrix);

        mesh.unitId = team;
        mesh.state = 0;
        mesh.clipIndex = -1;
        mesh.frameTime = 0.0F;

        // Loot is created only for a positive drop; it holds item id 1 in that amount.
        if (drop > 0) {
            SmallByteMap loot = new SmallByteMap();
            loot.keys[0] = 1;
            loot.values[0] = drop;
            mesh.effect = loot;
        }
        mesh.idle();
        return mesh;
    }

    /**
     * Loads one sample of the code-9 sound bank into the sound pool on first use; later calls
     * give the same handle. The slot's start and end are byte offsets inside the bank asset.
     */
    IndexPair openSampleBuffer(int id) throws IOException {
        PoolSlot slot = input.slots[id];
        if (slot.owner == null) {
            AssetFileDescriptor fd = activity.getAssets().openFd(input.name);
            IndexPair sound = new IndexPair();
            sound.index = SoundManager.loadFd(fd.getFileDescriptor(), fd.getStartOffset() + slot.startTime, slot.endTime - slot.startTime, 1);
            fd.close();
            slot.owner = sound;
        }
        return slot.owner;
    }

    void loadResources(DataInputStream p1) throws IOException {
        // read asset list
        byte n = p1.readByte();
        for (int i = 0; i < n; i++) {
            byte c = p1.readByte();

            if (c == 1) {
                surface = loadSlotTable(IoUtils.readNullTerminatedString(p1));
            } else if (c == 2) {
                archive = loadMapHeader(IoUtils.readNullTerminatedString(p1));
            } else if (c == 3) {
                ticker = loadAssetIndex(IoUtils.readNullTerminatedString(p1));
            } else if (c == 9) {
                input = loadAtlas2(IoUtils.readNullTerminatedString(p1));
            }
        }

        (waves = new BoxShape[1])[0] = new BoxShape();
        BoxShape box = waves[0];
        box.scaleX = -0.1F;
        box.scaleY = -0.1F;
        box.minZ = 0.0F;
        box.skewX = 0.1F;
        box.skewY = 0.1F;
        box.maxZ = 0.2F;
        box.index = -2;

        removeSave("dac_intro.ogg");
        // The title track is the one music file.
        musicList = new MusicList();
        musicList.tracks = new Track[] {new Track()};
        musicList.tracks[0].file = "dac_intro.ogg";

        drawHighlight = openSampleBuffer(0);
        cueEcho = openSampleBuffer(1);
        cueFoxtrot = openSampleBuffer(2);
        cueHotel = openSampleBuffer(3);
        cueGolf = openSampleBuffer(4);
        cueIndia = openSampleBuffer(5);
        cueJuliett = openSampleBuffer(6);
        cueKilo = openSampleBuffer(7);
        cueLima = openSampleBuffer(8);
        cueMike = openSampleBuffer(55);
        cueNovember = openSampleBuffer(68);
        cueOscar = openSampleBuffer(9);
        cuePapa = openSampleBuffer(10);
        castAction = openSampleBuffer(64);
        cueRomeo = openSampleBuffer(11);
        attackAction = openSampleBuffer(12);
        cueTango = openSampleBuffer(13);
        cueUniform = openSampleBuffer(14);
        cueVictor = openSampleBuffer(70);
        cueWhiskey = openSampleBuffer(71);
        cueXray = openSampleBuffer(69);
        cueYankee = openSampleBuffer(62);
        cueZulu = openSampleBuffer(72);
        toneAlpha = openSampleBuffer(25);
        toneBravo = openSampleBuffer(26);
        toneCharlie = openSampleBuffer(30);
        toneDelta = openSampleBuffer(31);
        toneEcho = openSampleBuffer(66);
        toneFoxtrot = openSampleBuffer(32);
        toneGolf = openSampleBuffer(33);
        toneHotel = openSampleBuffer(34);
        toneIndia = openSampleBuffer(35);
        toneJuliett = openSampleBuffer(65);
        toneKilo = openSampleBuffer(67);

        toneLima = openSampleBuffer(78);
        toneMike = openSampleBuffer(80);
        toneNovember = openSampleBuffer(109);
        toneOscar = openSampleBuffer(73);
        tonePapa = openSampleBuffer(81);
        toneQuebec = openSampleBuffer(82);
        toneRomeo = openSampleBuffer(83);

        toneVictor = openSampleBuffer(86);
        toneWhiskey = openSampleBuffer(87);
        toneSierra = openSampleBuffer(88);
        toneTango = openSampleBuffer(89);
        toneUniform = openSampleBuffer(90);
        toneXray = openSampleBuffer(91);
        toneYankee = openSampleBuffer(92);
        toneZulu = openSampleBuffer(93);
        promptAlpha = openSampleBuffer(94);
        promptBravo = openSampleBuffer(95);

        promptCharlie = openSampleBuffer(96);
        promptDelta = openSampleBuffer(97);
        promptEcho = openSampleBuffer(98);
        promptFoxtrot = openSampleBuffer(99);
        promptGolf = openSampleBuffer(100);
        promptHotel = openSampleBuffer(101);
        promptIndia = openSampleBuffer(102);
        promptJuliett = openSampleBuffer(103);
        promptKilo = openSampleBuffer(106);
        promptLima = openSampleBuffer(107);
        promptMike = openSampleBuffer(111);
        // No loaded table says which samples the doors, a used item and a missile's burst play;
        // entry 74 is one that no other slot takes.
        doorEffectKind1 = doorEffectKind3 = doorEffectKind4 = defaultDoorEffect = doorImpactEffect = soundOk = bonusEffect = openSampleBuffer(74);
        soundAttack = openSampleBuffer(40);
        soundError = openSampleBuffer(52);

        // Everything up to endLoading is loaded between these two audio calls.
        prefs.ensureLightRamp();

        // Mtr.pk holds the shaders, emitter nodes and the 32 monster sections the ledger reads.
        ledger = new LevelLoader();
        ledger.loadLevel("Mtr.pk");
        // The progress list comes from the same stream, straight after the asset list.
        tracks = readTriggerTable(p1);
        // Loaded before any item header is read, since those resolve names through it.
        projector = loadTextPack("en.pk");
        batchBravo = loadIndexTable("ImgSpl.pkc");
        batchCharlie = loadIndexTable("Icons.pkc");
        // monsterDefA must be loaded just before, because loadTexture takes its offsets from it.
        slotTango = loadTexture(0);
        batchAlpha = loadBufferedIndexTable("Img.pkc");
        hud = loadAtlas("Attrib.pk");
        scene = buildTileTable("dummy");
        mixer = loadMapAsset("Scr.pk");

        prefs.initialize();
    }

    // Blends two neighbouring entries of the tint table over a 4000 ms cycle.
    float angleFromTime()
    {
        // Example: animationsValue 1100 gives st 5.5, so entries 5 and 6 are weighted 0.5 each.
        // The value wraps at 4000 in renderFrame, so stFrame stays in 0..19.
        float st = frameCounter / 4000.0f * 20.0f;
        int stFrame = (int)st;
        float stFraction = st - stFrame;
        int glowFrame = (int)stFrame % 20;

        return (1.0f - stFraction) * DungeonCard.tintTable[glowFrame] + stFraction * DungeonCard.tintTable[glowFrame + 1];
    }

    void onRestart() {
        restartGame();
    }

    Texture getFrameCopy(int index) {
        return loadSpriteFromAsset(batchAlpha, index, true, false, true);
    }

    void processEvents() {
        swapBuffers();
        while (true) {
            SpriteFrame event = pollEvent();
            if (event == null) {
                return;
            }
            StepController ruleset = activeLayer;
            // An event goes first to an enabled ruleset, then to the dialogs, and only then to
            // game dispatch.
            if (ruleset != null && ruleset.enabled && ruleset.handleEvent(event)) {
                continue;
            }
            int result = renderer.dispatchTouch(event);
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
        loadTileChunk(sprite, this.batchCharlie, sprite.index, getClampedLevel(), true, false, true);
    }

    void showMessageLong(String text, int style, int time, float x, float y, float z) {
        renderer.showFloatingText(text, style, time, x, y, z);
    }

    void shutdown() {
        gameState.ready = true;
        gameState.stop();
        stopWorker();
        releaseBuffers();
        setBusyIndicator(false);
    }

    void readSpriteDataA(DataInputStream stream, PackedTile packed) throws IOException {
        readItemHeader(stream, packed);
        packed.unusedH = IoUtils.readLittleInt(stream);
    }

    AnimatedTile createTemplateA() {
        AnimatedTile template = new AnimatedTile();
        template.model = getTexture(185);
        template.tileset = profileFor(1);
        template.offsetX = 0.5f;
        template.offsetY = 0.5f;
        return template;
    }

    void drawEntity(Cell localGroup, float x, float y, float z, Node2 effect) {
        if (isCurrentRoom(localGroup)) {
            // Shifts the effect along the view direction by z. The effect itself is spawned at
            // height 0.
            float renderX = x + viewWidth * z;
            float renderY = y + viewHeight * z;
            this.prefs.spawnEffect(localGroup, renderX, renderY, 0, effect);
        }
    }

    Node createSprite(int kind, int frameIndex) {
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
        int channels = SoundManager.allocatePool(16);
        SoundManager.startMusic(fadeAlpha);
        // Fewer than 16 channels sets error bit 1, but any channel at all counts as success.
        if (channels < 16) {
            bufferIndex |= 1;
        }
        return channels > 0;
    }

    // Loads the slot's texture on first use and counts the reference.
    Texture getTexture(int index) {
        ActiveSlot slot = this.surface.slots[index];
        // action counts references, and the texture is read only when both counters are zero. Every
        // call adds one reference, including repeat calls from the template and sprite builders.
        if (slot.action == 0 && slot.flags == 0) {
            try {
                DataInputStream stream = new DataInputStream(activity.getAssets().open(this.surface.name));
                // The slot's interval value is used as the byte offset of its texture inside the
                // map asset.
                IoUtils.skipDataBytes(stream, this.surface.slots[index].interval);
                this.surface.slots[index].view = GlRenderer.loadTexture(stream, true);
                this.surface.slots[index].view.index = index;
                stream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        ActiveSlot cell = this.surface.slots[index];
        cell.action++;
        return cell.view;
    }

    void saveGame(OutputStream stream) {
        // The flush runs even when the stream is null.
        waitAndFlush();
        if (stream == null) { return; }

        int result = writeArchive(stream);
        // 0 means saved, a negative value an error, and a positive value a notice.
        if (result == 0)
        {
            showToast(StringTable2.savedMessage);
        } else {
            if (result < 0){
                renderer.sendCommand(3, true, StringTable2.errorTitle /*title*/, StringTable2.saveFailedMessage /* message*/, null, 4);
            } else {
                renderer.sendCommand(3, true, StringTable2.saveNoticeTitle /*title*/, StringTable2.saveNoticeMessage /* message*/, null, 4);
            }
        }
    }

    void loadSpriteSheetA(Texture screen) {
        try {
            DataInputStream stream = new DataInputStream((activity.getAssets()).open(this.batchBravo.name));
            IoUtils.skipDataBytes(stream, this.batchBravo.values[screen.index]);
            GlRenderer.readTextureInto(screen, stream, true, false, true);
            stream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    void restoreClock() {
        // Backdates the start so elapsedTime() resumes from savedElapsed. Example: now 10000 with
        // 3000 saved gives a start of 7000.
        heartbeat = currentTime() - lastTick;
    }

    void enterPlayMode() {
        gameOver = false;
        renderer.startPlay();
        int mode = pendingMode;
        // Only modes 0 and 2 enter play; mode 1 is left unchanged. Leaving mode 2 also clears the
        // counters and stats.
        if (mode == 0) {
            resetLogic();
            pendingMode = 1;
            // clearFlag(1) restores currentScale to this base value.
            defaultScale = 0.18f;
            timeScale = 0.18f;
        } else if (mode == 2) {
            resetLogic();
            pendingMode = 1;
            activeCount = 0;
            servedCount = 0;
            bonusCount = 0;
            queuedCount = 0;
            defaultScale = 0.18f;
            timeScale = 0.18f;
            dialogs.stop();
        }
    }

    void readSpriteDataB(DataInputStream stream, PackedTile packed) throws IOException {
        readItemHeader(stream, packed);
        packed.unusedH = IoUtils.readLittleInt(stream);
        packed.unusedI = IoUtils.readLittleInt(stream);
    }

    AnimatedTile createTemplateB() {
        AnimatedTile template = new AnimatedTile();
        template.model = getTexture(42);
        template.tileset = profileFor(0);
        template.offsetX = 0.5f;
        template.offsetY = 0.5f;
        return template;
    }

    // A sprite config drawn at a position rather than on a cell, on the floor.
    void drawSprite(float x, float y, Spell4 sprite) {
        prefs.spawnEmitterBurst(x, y, 0.0f, sprite);
    }

    // Spot types 8 and 11, and the types Spot gives no effect of their own.
    void handleSkip(Cell cell) {
        drawSimple(cell, prefs.skipEffect);
    }

    void handleDefault(Cell cell) {
        drawSimple(cell, prefs.defaultEffect);
    }

    void drawSimple(Cell localGroup, Node2 effect) {
        if (isCurrentRoom(localGroup)) {
            float range = 1f;
            float height = 0;
            this.prefs.spawnEffect(localGroup, range, range, height, effect);
        }
    }

    Node createSpriteWithLayer(int kind, int frameIndex, int layer) {
        Node sprite = new Node();
        sprite.row = layer;
        sprite.column = kind;
        // Every sprite starts at frame 0 and adds one reference to its texture slot.
        sprite.level = 0;
        sprite.region = getTexture(frameIndex);
        return sprite;
    }

    // Turns queued input into tap, drag, release and long-press events.
    SpriteFrame pollEvent() {
        // Touch phase picks the path: 3 emits a release, 256 coalesces moves, any other non-zero
        // phase feeds handleTouchMove, and 0 feeds handleTouchDown. Synthetic events reuse the one
        // syntheticEvent object, so a returned event is overwritten by the next synthetic one and
        // must not be kept.
        TouchState T = touchState;
        int phase = T.phase;
        if (phase > 0) {
            if (phase == 3) {
                SpriteFrame event = spriteFrame;
                event.frameType = 2;
                float x = event.offsetX = T.startX;
                float y = event.offsetY = T.startY;
                event.scaleX = x;
                event.scaleY = y;
                T.phase = 0;
                T.pressed = false;
                T.moved = false;
                T.downTime = -1L;
                return event;
            }
            if (phase == 256) {
                SpriteFrame evt = bufferB.next();
                if (evt != null) {
                    // -1 marks that no move was seen, so a move with a negative coordinate is
                    // dropped by the test below.
                    float lastX = -1.0f;
                    float lastY = -1.0f;
                    // A press or release returns at once and ends the drain. Moves only record
                    // their position, so a burst of moves becomes one event at the last position.
                    for (; evt != null; evt = bufferB.next()) {
                        int type = evt.frameType;
                        if (type == 1) {
                            T.phase = 0;
                            T.pressed = true;
                            T.downTime = 0L;
                            float x = T.startX = evt.offsetX;
                            float y = T.startY = evt.offsetY;
                            evt.scaleX = x;
                            evt.scaleY = y;
                            return evt;
                        }
                        if (type == 2) {
                            T.phase = 0;
                            T.pressed = false;
                            T.moved = false;
                            T.downTime = -1L;
                            evt.scaleX = T.startX;
                            evt.scaleY = T.startY;
                            return evt;
                        }
                        if (type == 256) {
                            lastX = evt.offsetX;
                            lastY = evt.offsetY;
                        }
                    }
                    if (lastX >= 0.0f) {
                        evt = spriteFrame;
                        evt.frameType = 256;
                        evt.offsetX = lastX;
                        evt.offsetY = lastY;
                        evt.scaleX = lastX;
                        evt.scaleY = lastY;
                    }
                }
                return evt;
            }
            SpriteFrame evt;
            for (evt = bufferB.next(); evt != null; evt = bufferB.next()) {
                evt = handleTouchMove(evt);
                if (evt != null) {
                    break;
                }
            }
            // With nothing queued and the finger still down, hold time grows by frameDelta each
            // call. After 250 ms a type 1 event is emitted and the phase drops to 0.
            if (evt == null && T.pressed) {
                long held = T.downTime;
                if (held >= 0L && (T.downTime = held + frameDelta) > 250L) {
                    T.phase = 0;
                    evt = spriteFrame;
                    evt.frameType = 1;
                    float x = evt.offsetX = T.startX;
                    float y = evt.offsetY = T.startY;
                    evt.scaleX = x;
                    evt.scaleY = y;
                }
            }
            return evt;
        }
        SpriteFrame evt = bufferB.next();
        if (evt != null) {
            // Events that handleTouchDown rejects are consumed and discarded, not left in the
            // queue.
            do {
                if (handleTouchDown(evt)) {
                    return evt;
                }
                evt = bufferB.next();
            } while (evt != null);
            return evt;
        }
        if (T.pressed) {
            long held = T.downTime;
            // The long press fires once per press. Setting holdTime to -1 stops further
            // accumulation, since only values of 0 or more advance.
            if (held >= 0L && (T.downTime = held + frameDelta) > 700L) {
                T.downTime = -1L;
                evt = spriteFrame;
                evt.frameType = 3;
                float x = evt.offsetX = T.startX;
                float y = evt.offsetY = T.startY;
                evt.scaleX = x;
                evt.scaleY = y;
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

            getTexture(42);
            getTexture(43);
            getTexture(126);
            getTexture(185);
            getTexture(186);
            getTexture(187);
            getTexture(221);
            getTexture(226);
            getTexture(11);

            finished = true;
        }
    }

    StringTable loadTextPack(String path) throws IOException {
        DataInputStream stream = new DataInputStream(activity.getAssets().open(path));
        // Skips a 20-byte header. Three counted string lists follow in the order names, titles,
        // descriptions.
        IoUtils.skipDataBytes(stream, 8L);
        IoUtils.skipDataBytes(stream, 12L);
        StringTable pack = new StringTable(path);
        int nameCount = IoUtils.readLittleInt(stream);
        pack.lines = new String[nameCount];
        for (int i = 0; i < nameCount; i++) {
            pack.lines[i] = IoUtils.readTinyString(stream);
        }
        int titleCount = IoUtils.readLittleInt(stream);
        pack.tags = new String[titleCount];
        for (int i = 0; i < titleCount; i++) {
            pack.tags[i] = IoUtils.readTinyString(stream);
        }
        int descriptionCount = IoUtils.readLittleInt(stream);
        pack.options = new String[descriptionCount];
        for (int i = 0; i < descriptionCount; i++) {
            pack.options[i] = IoUtils.readTinyString(stream);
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
            renderer.sendCommand(3, true, StringTable2.errorTitle /*title*/, StringTable2.loadRejectedMessage /* message*/, null, 4);
        } else if (flags < 0){
            renderer.sendCommand(3, true, StringTable2.errorTitle /*title*/, StringTable2.loadFailedMessage /* message*/, null, 4);
        } else {
            renderer.sendCommand(3, true, StringTable2.loadedTitle /*title*/, StringTable2.loadedMessage /* message*/, null, 4);
        }
    }

    void loadSpriteSheetB(Texture screen) {
        try {
            DataInputStream stream = new DataInputStream((activity.getAssets()).open(this.batchAlpha.name));
            IoUtils.skipDataBytes(stream, this.batchAlpha.values[screen.index]);
            GlRenderer.readTextureInto(screen, stream, true, false, true);
            stream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    void clearFlag(int flag) {
        if (flag == 1) {
            timeScale = defaultScale;
        } else if (flag == 2) {
            if (entityList != null) {
                for (int i = 0; i < entityList.slotCount; i++) {
                    entityList.slots[i].setHpPenalty(0);
                }
            }
        } else if (flag == 4 && entityList != null) {
            for (int i = 0; i < entityList.slotCount; i++) {
                entityList.slots[i].setAttackMinBonus(0);
            }
        }
        // Side effects run only for exactly 1, 2 or 4. A combined value such as 3 still clears
        // both bits but skips the side effects.
        debugFlags = ~flag & debugFlags;
    }

    void readValueList(DataInputStream stream, PackedTile packed) throws IOException {
        // The count is one unsigned byte, 0 to 255. At zero or end of stream (-1), packedData keeps
        // its previous contents.
        int count = stream.read();
        if (count > 0) {
            packed.packedData = new int[count];
            for (int i = 0; i < count; i++) {
                packed.packedData[i] = IoUtils.readLittleInt(stream);
            }
        }
    }

    AnimatedTile createTemplateC() {
        AnimatedTile template = new AnimatedTile();
        template.model = getTexture(221);
        template.tileset = null;
        template.offsetX = 0.5f;
        template.offsetY = 0.5f;
        return template;
    }

    void drawWithFlip(Cell localGroup, float x, float y, float z, boolean flipped) {
        if (isCurrentRoom(localGroup)) {
            if (flipped) {
                prefs.spawnEmitterBurst(0, 0, z, prefs.doorSmoke);
            }
            else {
                prefs.spawnEffect(localGroup, x, y, z, prefs.doorSmoke);
            }
            tryApplyAt(localGroup, x, y, this.cueTango);
        }
    }

    Emitter createParticle(int emitterType, float a, float b, float c, int d, boolean allowInfinite) {
        return this.prefs.createProjectile(emitterType, d, a, b, c, allowInfinite);
    }

    Tileset profileFor(int index) {
        return profiles[index];
    }

    // Derives the frame interval from the display's refresh rate, between 5 and 16 ms.
    GameSettings resize(int width, int height) {
        GameSettings mode = activity.prepareViewport(width, height);
        float rate = mode.refreshRate;
        // Examples: 60 Hz gives 16.47, truncated to 16 ms; 144 Hz gives 6 ms; 240 Hz gives 3.97
        // and is raised to 5 ms.
        if (rate < 60.0f) {
            lastFrameTime = 16L;
        } else if ((lastFrameTime = (long) (1000.0f / rate - 0.2)) < 5L) {
            lastFrameTime = 5L;
        }
        // The drawing layer lays out in the content area, letterboxed inside the surface.
        GlRenderer.resize(mode.surfaceWidth, mode.surfaceHeight, mode.contentWidth, mode.contentHeight);
        return mode;
    }

    ActiveSlotTable loadSlotTable(String path) throws IOException {
        // Layout: an 8-byte header, a little-endian slot count, then 12 bytes per slot: a 4-byte
        // id, a 4-byte unsigned offset and 4 skipped bytes. The stream is buffered because the reads are
        // small.
        DataInputStream stream = new DataInputStream(new BufferedInputStream(activity.getAssets().open(path)));
        IoUtils.skipDataBytes(stream, 8L);
        int count = IoUtils.readLittleInt(stream);
        ActiveSlotTable table = new ActiveSlotTable(path, count);
        for (int i = 0; i < count; i++) {
            table.slots[i].pointerId = IoUtils.readLittleInt(stream);
            table.slots[i].interval = IoUtils.readLittleUnsignedInt(stream);
            IoUtils.skipDataBytes(stream, 4L);
        }
        stream.close();
        return table;
    }

    // Steps through running, loading and saving; returns 0 while a stage is still waiting.
    int updateState() {
        int stage = gameState.lastIndex;
        if (stage == 1) {
            int output = runFrames();
            if (output > 0) {
                if (startWorker()) {
                    gameState.lastIndex = 2;
                    return 0;
                }
                if (isMoveActive() || gameState.isAnimating()) {
                    gameState.lastIndex = 3;
                    return 0;
                }
            }
            return output;
        }
        if (stage == 2) {
            long lastupdate = currentTime();
            // Each call waits at most 50 ms and then returns 0, so the caller retries on its next
            // call instead of blocking.
            while (gameState.stateD == 1) {
                if (currentTime() - lastupdate > 50L) { return 0; }
                Thread.yield();
            }
            // Bit 2 of errorFlags records a load result of 3. Bit 4 records a save result of 3,
            // and bit 1 records a short audio allocation.
            if (gameState.stateD == 3) { bufferIndex |= 2; }
            if (!isMoveActive() && !gameState.isAnimating()) {
                return 1;
            }
            gameState.lastIndex = 3;
            return 0;
        }
        if (stage == 3) {
            long lastupdate = currentTime();
            while (gameState.stateE == 1 || gameState.isAnimating()) {
                if (currentTime() - lastupdate > 50L) { return 0; }
                Thread.yield();
            }
            if (gameState.stateE == 3) {
                bufferIndex |= 4;
            } else if (gameState.stateE == 4) {
                // Only a save result of 4 aborts with -1. Other finished results continue with 1.
                gameState.stateC = 4;
                return -1;
            }
            return 1;
        }
        // An unknown stage returns -1.
        return -1;
    }

    /**
     * Loader threads clear gameThread under dataLock when they end. Returns -1 once that has
     * happened and 0 while the thread still runs.
     */
    int pollLoader() {
        dataLock.lock();
        Thread loader = gameThread;
        dataLock.unlock();
        return loader == null ? -1 : 0;
    }

    /**
     * The third start-up result (stateE) is still pending while it is 1.
     */
    boolean isMoveActive() {
        return gameState.stateE == 1;
    }

    /**
     * Resume step 1 for every state: the GL context is new, so loading-screen sprites that were
     * loaded before are loaded again before the screen is drawn.
     */
    void prepareResume() {
        if (gameState.leftSprite != null) {
            gameState.releaseSprites();
            gameState.createSprites();
        }
    }

    /**
     * The result of the last load no longer holds after a context loss: stateC goes back to 0 so
     * pollUpload starts the reload.
     */
    void flushState() {
        gameState.stateC = 0;
        gameState.progress = 0f;
    }

    /**
     * Resume step 2, the counterpart of runFrames for the texture reload: stateC 0 starts
     * SpriteLoader once no other loader runs. Returns 0 while it runs, 1 when it finished (stateC
     * 2) and -1 when it was interrupted.
     */
    int pollUpload() {
        if (pollLoader() >= 0) {
            return 0;
        }
        if (gameState.stateC == 0) {
            GlRenderer.setAsyncRendering(true);
            gameState.stateC = 1;
            dataLock.lock();
            (gameThread = new Thread(new SpriteLoader())).start();
            dataLock.unlock();
            return 0;
        }
        resetFrame2();
        return gameState.stateC == 2 ? 1 : -1;
    }

    // Reloads every referenced texture and advances the progress bar by a share per slot.
    void reloadTextures(float share) {
        ActiveSlot[] slots = surface.slots;
        if (slots.length > 0) {
            // Example: a share of 0.5 over 50 slots adds 0.01 per slot, unloaded ones included, so
            // a full pass adds exactly the share. Cancelling or an IOException stops partway.
            float step = share / slots.length;
            int i = 0;
            try {
                while (true) {
                    ActiveSlot[] current = surface.slots;
                    if (i >= current.length) {
                        return;
                    }
                    ActiveSlot slot = current[i];
                    // Only slots with a live reference are reloaded. Their existing Texture
                    // objects are refilled, so holders keep valid references.
                    if (slot.flags > 0 || slot.action > 0) {
                        DataInputStream stream = new DataInputStream(activity.getAssets().open(surface.name));
                        IoUtils.skipDataBytes(stream, surface.slots[i].interval);
                        GlRenderer.readTextureInto(surface.slots[i].view, stream, true);
                        stream.close();
                    }
                    gameState.progress += step;
                    if (gameState.ready) {
                        return;
                    }
                    i++;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Refills the frame textures of every record slot still in use, from the table getFrameCopy
     * loaded them from. The share is spread over all slots, like reloadTextures.
     */
    void updateEntities(float share) {
        LevelSlot[] slots = hud.slots;
        if (slots.length > 0) {
            float step = share / slots.length;
            for (int i = 0; i < slots.length; i++) {
                LevelSlot slot = slots[i];
                if (slot.count > 0 || slot.state > 0) {
                    ResourceHolder frames = slot.owner.owner;
                    if (frames.target != null) {
                        loadSpriteSheetB(frames.target);
                    }
                    if (frames instanceof ResourceArrayHolder) {
                        for (Texture frame : ((ResourceArrayHolder) frames).targets) {
                            if (frame != null) {
                                loadSpriteSheetB(frame);
                            }
                        }
                    }
                }
                gameState.progress += step;
                if (gameState.ready) {
                    return;
                }
            }
        }
    }

    void setupDrawCommand(int id, int first, int last, int extra) {
        SpawnRecord record = spawnRecord;
        record.type = 1;
        record.x = id;
        // The shared spawnRecord is reused, so each call overwrites the previous attack. Equal x
        // and y make the amount a fixed id rather than a range.
        record.y = id;
        record.subtype = 0;
        record.count = 0;
        hitParty(record, first, last, extra);
    }

    void renderFrame() {
        float x = cameraX = posX;
        float y = cameraY = posY;
        float dx = this.dirX;
        // The camera sits 0.6 behind the focus along the direction and 0.1 below it.
        this.eyeX = x - dx * 0.6f;
        float dy = this.dirY;
        this.eyeY = y - 0.6f * dy;
        this.cameraZ = posZ - 0.1f;
        viewWidth = dx;
        viewHeight = dy;
        // World, dialogs and objects are advanced before the frame begins, so the draw shows this
        // frame's state.
        level.updateActive(frameDelta);
        renderer.update(frameDelta);
        tickAllObjects(frameDelta);
        GlRenderer.clearScreen();
        GlRenderer.setPerspective(GlRenderer.verticalFov, GlRenderer.aspect, 0.1f, 25.0f);
        // When advanceSequence returns true, the view is not set from the camera here.
        if (!updateCameraShake()) {
            float eyeX = this.eyeX;
            float eyeY = this.eyeY;
            float eyeZ = this.cameraZ;
            GlRenderer.setLookAt(eyeX, eyeY, eyeZ, eyeX + viewWidth, eyeY + viewHeight, eyeZ + accumX, 0.0f, 0.0f, 1.0f);
        }
        GlRenderer.enableDepthTest();
        GlRenderer.setAlphaValue(fogDensity);
        GlRenderer.bindTexture(1, slotLima);
        GlRenderer.activateTextureUnit(0);
        level.render();
        prefs.clearEffects();
        prefs.advanceParticles(frameDelta);
        // Frame time statistics overlay
        if ((debugFlags & 8) != 0) {
            long delta = frameDelta;
            if (delta > maxFrameTime) {
                maxFrameTime = delta;
            }
            if (delta < minFrameTime) {
                minFrameTime = delta;
            }
            long sum = fpsWindowMs + delta;
            fpsWindowMs = sum;
            long count = fpsCount += 1L;
            // Stats cover windows of about one second. Times are shown as rates, so the longest
            // frame gives the lowest rate. Example: 60 frames summing 1002 ms show 59.9.
            if (sum >= 1000L) {
                fpsAverage = (float) sum / count;
                minFps = minFrameTime;
                maxFps = maxFrameTime;
                fpsWindowMs = 0L;
                fpsCount = 0L;
                minFrameTime = 1000000L;
                maxFrameTime = 0L;
            }
            GlRenderer.setTextColorRgb(1.0f, 1.0f, 1.0f);
            GlRenderer.useProgram(GlRenderer.fontProgram);
            GlRenderer.setupScreen();
            GlRenderer.drawString(0, 0, IoUtils.format("%.1f  (%.1f - %.1f) R", 1000.0f / fpsAverage, 1000.0f / maxFps, 1000.0f / minFps));
            GlRenderer.drawString(GlRenderer.screenWidth / 2, 0, IoUtils.format("click = %.1f  %.1f", GameGLView.touchDownX, GameGLView.touchDownY));
            GlRenderer.useProgram(GlRenderer.spriteProgram);
            GlRenderer.setupScreen();
            GlRenderer.drawSprite(0.0f, 0.0f, 0.02734375f, 0.02734375f, (int) GameGLView.touchDownX, (int) GameGLView.touchDownY, 7, 7, renderer.uiTexture);
        }
        renderer.draw();
        elapsedTotal += frameDelta;
        throttleFrame();
        // Wraps at 4000 to match the 4000 ms cycle in angleFromTime.
        frameCounter = (int) (frameCounter + frameDelta) % 4000;
    }

    void readSpriteDataC(DataInputStream stream, PackedTile packed) throws IOException {
        readItemHeader(stream, packed);
        packed.unusedH = IoUtils.readLittleInt(stream);
        packed.unusedI = IoUtils.readLittleInt(stream);
    }

    AnimatedTile createTemplateD() {
        AnimatedTile template = new AnimatedTile();
        template.model = getTexture(221);
        template.tileset = null;
        template.offsetX = 0.25f;
        template.offsetY = 0.25f;
        return template;
    }

    void drawWithFlipAlt(Cell localGroup, float x, float y, float z, boolean flipped) {
        if (isCurrentRoom(localGroup)) {
            if (flipped) {
                prefs.spawnEmitterBurst(0, 0, z, prefs.crackDust);
            }
            else {
                prefs.spawnEffect(localGroup, x, y, z, prefs.crackDust);
            }
            tryApplyAt(localGroup, x, y, this.cueRomeo);
        }
    }

    GameState loadDefaultState(int id) {
        return createHero(id, -1, null);
    }

    long elapsedTime() {
        return currentTime() - heartbeat;
    }

    void reportFlags(int flags) {
        if (flags != 0) {
            commandQueue.lock();
            int bits;
            if ((flags & 1) != 0) {
                bits = 1;
            } else {
                bits = 0;
            }
            // Bit 1 reports as 1 and bit 4 as 2; bit 2 is not reported. Example: flags 5 reports
            // 3.
            reportStats(8, (flags & 4) != 0 ? bits | 2 : bits, null);
            commandQueue.unlock();
        }
    }

    void readRuleset(DataInputStream stream) throws IOException {
        int index = stream.read();
        // The index is 1-based: byte 1 selects rulesets[0].
        activeLayer = layers[index - 1];
        activeLayer.readSteps(stream);
    }

    void dispatchEvent(SpriteFrame event)
    {
        int type = event.frameType;
        if (type == 1) {
            moveWithCollisions(event.offsetX, event.offsetY);
        }
        else if (type == 2) {
            PendingCast drag = collisionHandler;
            // A release while dragging always ends the drag. The push is attempted only over the
            // hover cell, and a failed push starts dialog timer 1.
            if (drag.state == 1) {
                if (drag.isTargeting(focusCell)) {
                    TouchState location = touchState;
                    if (!tryLaunch(pickRay(location.startX, location.startY), false))
                    {
                        renderer.setTimer(1);
                    }
                }
                collisionHandler.reset();
            }
        }
        else if (type == 3) {
            PendingCast drag = collisionHandler;
            if (drag.state == 1) {
                if (drag.isTargeting(focusCell)) {
                    if (entityList.heldMatches(false))
                    {
                        // The item is handed to the holder before its source removes it.
                        entityList.holdItem(collisionHandler.pendingAction);
                        PendingCast current = collisionHandler;
                        current.target.releaseShot(current.pendingAction);
                    } else {
                        showToast(StringTable2.cannotHoldMessage);
                    }
                }
                collisionHandler.reset();
            }
        }
    }

    void resetRulesets() {
        int length = layers.length;
        for (int i = 0; i < length; i++) {
            layers[i].reset();
        }
    }

    // side 8 hits every living member, any other side picks members facing it
    void hitParty(SpawnRecord attack, int side, int count, int flashStrength) {
        if (entityList.hasActiveSlots()) {
            // A slot left at -1 ends the damage loop, so targets must be filled from index 0
            // without gaps.
            int[] targets = new int[4];
            int i = 0;
            targets[0] = -1;
            targets[1] = -1;
            targets[2] = -1;
            targets[3] = -1;
            if (side == 8) {
                int member = 0;
                int found = 0;
                while (true) {
                    Deck current = entityList;
                    // Members with health 0 or below are skipped, so on side 8 only living members
                    // take the hit.
                    if (member >= current.slotCount) {
                        break;
                    }
                    if (current.slots[member].hp > 0) {
                        targets[found] = member;
                        found++;
                    }
                    member++;
                }
            } else {
                // pickTargets fills at most the first two slots.
                pickTargets(side, targets, count);
            }
            // The flash fires even when no target was found.
            damageFlash.start(flashStrength);
            for (; i < 4; i++) {
                int target = targets[i];
                if (target < 0) {
                    return;
                }
                entityList.slots[target].receiveHit(attack);
            }
        }
    }

    // stops the sounds of rooms that dropped out of range, then swaps in the new room set
    void updateActiveRooms() {
        activateRoom(focusCell, 0, 4);
        int size = activeTiles.size();
        // Rooms from the previous pass without locked lose their gate and charger sounds. A
        // handle of 0 means nothing is playing, and resetting it keeps a sound from being stopped
        // twice.
        for (int i = 0; i < size; i++) {
            Cell room = (Cell) activeTiles.get(i);
            if (!room.locked) {
                room.dirty = false;
                int objectCount = room.gates.size();
                for (int j = 0; j < objectCount; j++) {
                    ScriptedTrigger object = (ScriptedTrigger) room.gates.get(j);
                    if (object instanceof TimedSlotAction) {
                        TimedSlotAction noisy = (TimedSlotAction) object;
                        int soundId = noisy.slot;
                        if (soundId != 0) {
                            playEffect2(soundId);
                            noisy.slot = 0;
                        }
                    }
                }
                for (MovingEntity creature : (List<MovingEntity>) room.triggers) {
                    // The cast to Charger relies on phase 2.
                    if (creature.getPhase() == 2) {
                        Charger noisy = (Charger) creature;
                        int soundId = noisy.level;
                        if (soundId != 0) {
                            playEffect2(soundId);
                            noisy.level = 0;
                        }
                    }
                }
            }
        }
        int nearbyCount = activeItems.size();
        // locked is cleared only after it has been read, so each pass starts with every flag
        // unset.
        for (int i = 0; i < nearbyCount; i++) {
            ((Cell) activeItems.get(i)).locked = false;
        }
        // The two lists are swapped and reused; the one now behind nearbyRooms is emptied for the
        // next pass.
        List list = activeTiles;
        activeTiles = activeItems;
        activeItems = list;
        list.clear();
    }

    void readObjectWithValue(DataInputStream stream, PackedTile record) throws IOException {
        readItemHeader(stream, record);
        record.unusedH = IoUtils.readLittleInt(stream);
    }

    AnimatedTile createTorchSprite() {
        AnimatedTile sprite = new AnimatedTile();
        sprite.model = getTexture(186);
        sprite.tileset = profileFor(2);
        sprite.offsetX = 0.5f;
        sprite.offsetY = 0.5f;
        return sprite;
    }

    void spawnBurst(Cell room, float x, float y, float z) {
        if (isOnCurrentFloor(room)) {
            // A null room means world coordinates and an unpositioned sound. Otherwise x and y are
            // relative to the room, and the sound is placed at room.originX + x, room.originY + y.
            if (room == null) {
                GameWorld system = prefs;
                system.spawnEmitterBurst(x, y, z, system.rubbleDust);
                applyZoom(toneHotel);
            } else {
                GameWorld system = prefs;
                system.spawnEffect(room, x, y, z, system.rubbleDust);
                playSoundAt(room.originX + x, room.originY + y, toneHotel);
            }
        }
    }

    GameState createHero(int heroClass, int portraitId, String name) {
        GameState hero = new GameState();
        hero.id = heroClass;
        // A null name and a negative portraitId fall back to class defaults; classes outside 0-3
        // get "..." and portrait 6.
        if (name == null) {
            if (heroClass >= 0 && heroClass <= 3) {
                hero.name = HERO_NAMES[heroClass];
            } else {
                hero.name = "...";
            }
        } else {
            hero.name = name;
        }
        if (portraitId < 0) {
            if (heroClass >= 0 && heroClass <= 3) {
                hero.texture = loadPortrait(activeConfigs[heroClass]);
            } else {
                hero.texture = loadPortrait(6);
            }
        } else {
            hero.texture = loadPortrait(portraitId);
        }
        // A class outside 0-3 returns with no stats, no equipment and no recompute.
        if (heroClass == 0) {
            // Class 0 alone skips learnSpells and resetHpAndEnergy.
            hero.setBaseMaxHp(settings.bonusGold + 50);
            hero.setBaseThirstRate(0.075f);
            hero.setBaseHungerRate(0.1f);
            hero.equipChest(createItem(12));
            hero.equipWeapon(createItem(10));
            hero.equipShield(createItem(11));
            hero.tryInsertCard(createItem(20));
            if (settings.enabled) {
                DungeonCard item = createItem(30);
                item.setFilterMask(3);
                hero.tryInsertCard(item);
            }
            hero.recompute();
        } else if (heroClass == 1) {
            hero.setBaseMaxHp(settings.bonusGold + 40);
            hero.setBaseAttack(7);
            hero.setBaseDefense(8);
            hero.weightBonus = 22000;
            hero.setBaseThirstRate(0.07f);
            hero.setBaseHungerRate(0.12f);
            hero.equipWeapon(createItem(13));
            hero.equipShield(createItem(14));
            hero.learnSpells();
            hero.resetHpAndEnergy();
            hero.recompute();
        } else if (heroClass == 2) {
            hero.setBaseMaxHp(settings.bonusGold + 30);
            hero.setBaseEnergy(20);
            hero.setBaseMagic(10);
            hero.setBaseAttack(10);
            hero.setBaseDefense(5);
            hero.weightBonus = 20000;
            hero.setBaseThirstRate(0.06f);
            hero.setBaseHungerRate(0.1f);
            hero.equipChest(createItem(17));
            hero.equipWeapon(createItem(15));
            hero.equipShield(createItem(16));
            hero.learnSpells();
            hero.resetHpAndEnergy();
            hero.recompute();
        } else if (heroClass == 3) {
            hero.setBaseMaxHp(settings.bonusGold + 30);
            hero.setBaseEnergy(40);
            hero.setBaseMagic(20);
            hero.setBaseAttack(7);
            hero.setBaseDefense(7);
            hero.weightBonus = 25000;
            hero.setBaseThirstRate(0.055f);
            hero.setBaseHungerRate(0.09f);
            hero.equipHead(createItem(7));
            hero.equipChest(createItem(9));
            hero.equipWeapon(createItem(18));
            hero.equipBoots(createItem(32));
            hero.learnSpells();
            hero.resetHpAndEnergy();
            hero.recompute();
            // This needs party to be set, and party starts null.
            hero.buttons[0] = entityList.getEffect(1);
            hero.buttons[1] = entityList.getEffect(7);
        }
        return hero;
    }

    // flag bit 1: enter actions follow, bit 2: exit actions follow, bit 0x80: mode 1
    ProgressData[] readTriggerTable(DataInputStream stream) throws IOException {
        // Record layout: an int (skipped), a short condition count, that many ints, a flag byte,
        // then the enter and exit action lists.
        int count = IoUtils.readLittleInt(stream);
        ProgressData[] result = new ProgressData[count];
        for (int i = 0; i < count; i++) {
            IoUtils.readLittleInt(stream);
            int conditionCount = IoUtils.readLittleShort(stream);
            ProgressData trigger = new ProgressData();
            trigger.slots = new int[conditionCount];
            for (int j = 0; j < conditionCount; j++) {
                trigger.slots[j] = IoUtils.readLittleInt(stream);
            }
            byte flags = stream.readByte();
            // Without bit 1, pairs stays unset; likewise pairsCopy without bit 2.
            if ((flags & 1) != 0) {
                // Action counts are one unsigned byte, 0 to 255. At end of stream read() returns
                // -1 and the array allocation throws.
                int actionCount = stream.read();
                trigger.pairs = new PackedPair[actionCount];
                for (int j = 0; j < actionCount; j++) {
                    // Type 2 carries an int target and a short param. Type 9 carries an int
                    // target, a short direction and an int distance. Any other type leaves the
                    // slot null and reads no payload.
                    int type = IoUtils.readLittleShort(stream);
                    if (type == 2) {
                        trigger.pairs[j] = new PackedPair();
                        PackedPair action = trigger.pairs[j];
                        action.columnIndex = 2;
                        action.rowIndex = IoUtils.readLittleInt(stream);
                        trigger.pairs[j].packedValue = IoUtils.readLittleShort(stream);
                    } else if (type == 9) {
                        trigger.pairs[j] = new RangeSlot();
                        PackedPair action = trigger.pairs[j];
                        action.columnIndex = 9;
                        action.rowIndex = IoUtils.readLittleInt(stream);
                        trigger.pairs[j].packedValue = 0;
                        int direction = IoUtils.readLittleShort(stream);
                        ((RangeSlot) trigger.pairs[j]).minLevel = getIndexBits(direction);
                        ((RangeSlot) trigger.pairs[j]).maxLevel = getFlagBits(direction);
                        PackedPair moved = trigger.pairs[j];
                        ((RangeSlot) moved).minValue = 0;
                        ((RangeSlot) moved).maxValue = IoUtils.readLittleInt(stream);
                    }
                }
            }
            if ((flags & 2) != 0) {
                // Same layout as the enter actions.
                int actionCount = stream.read();
                trigger.pairsCopy = new PackedPair[actionCount];
                for (int j = 0; j < actionCount; j++) {
                    int type = IoUtils.readLittleShort(stream);
                    if (type == 2) {
                        trigger.pairsCopy[j] = new PackedPair();
                        PackedPair action = trigger.pairsCopy[j];
                        action.columnIndex = 2;
                        action.rowIndex = IoUtils.readLittleInt(stream);
                        trigger.pairsCopy[j].packedValue = IoUtils.readLittleShort(stream);
                    } else if (type == 9) {
                        trigger.pairsCopy[j] = new RangeSlot();
                        PackedPair action = trigger.pairsCopy[j];
                        action.columnIndex = 9;
                        action.rowIndex = IoUtils.readLittleInt(stream);
                        trigger.pairsCopy[j].packedValue = 0;
                        int direction = IoUtils.readLittleShort(stream);
                        ((RangeSlot) trigger.pairsCopy[j]).minLevel = getIndexBits(direction);
                        ((RangeSlot) trigger.pairsCopy[j]).maxLevel = getFlagBits(direction);
                        PackedPair moved = trigger.pairsCopy[j];
                        ((RangeSlot) moved).minValue = 0;
                        ((RangeSlot) moved).maxValue = IoUtils.readLittleInt(stream);
                    }
                }
            }
            if ((flags & 0x80) != 0) {
                trigger.count = 1;
            }
            result[i] = trigger;
        }
        return result;
    }

    // casts a ray through a screen point and intersects it with the plane through the target point
    Bounds3 pickRay(float screenX, float screenY) {
        float camX = this.eyeX;
        float camY = this.eyeY;
        float camZ = this.cameraZ;
        float lookX = this.viewWidth;
        float lookY = this.viewHeight;
        float lookZ = this.accumX;
        float upX = this.accumY;
        float upY = this.aspect;
        float upZ = this.fadeLevel;
        float rightX = this.dirY;
        float rightY = -dirX;
        float[] projection = this.cameraMatrix;
        // Pixel to normalized device coordinates with y flipped: the screen centre maps to (0, 0)
        // and the top-left pixel to (-1, 1).
        float ndcX = screenX * 2.0f / GlRenderer.screenWidth - 1.0f;
        float ndcY = 1.0f - 2.0f * screenY / GlRenderer.screenHeight;
        // projection[0] and [5] are the x and y scale of the perspective matrix; dividing by them
        // gives the view-space offset at unit depth along the look direction.
        float viewX = ndcX / projection[0];
        float viewY = ndcY / projection[5];
        // The right vector is (facingY, -facingX, 0), so it adds nothing to dirZ.
        float dirX = lookX + rightX * viewX + upX * viewY;
        float dirY = lookY + rightY * viewX + upY * viewY;
        float dirZ = lookZ + viewX * 0.0f + viewY * upZ;
        float invLength = (float) (1.0 / Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ));
        float normX = dirX * invLength;
        float normY = dirY * invLength;
        float normZ = dirZ * invLength;
        // PICK_RAY is one shared static, so each call overwrites the previous result; copy it
        // before picking again.
        Bounds3 ray = cameraState;
        ray.dirX = normX;
        ray.dirY = normY;
        ray.dirZ = normZ;
        ray.originX = camX;
        ray.originY = camY;
        ray.originZ = camZ;
        // The plane is vertical, passes through (targetX, targetY) and has the horizontal look
        // direction as its normal. So denom is ray·look, numer is -(camera - target)·look, and t =
        // numer / denom. Example: camera (0, 0), target (2, 0), look (1, 0) and ray (1, 0, 0) give
        // numer 2 and denom 1, so the hit is at (2, 0).
        float normalX = -this.viewHeight;
        float normalY = this.viewWidth;
        float denom = normX * normalY - normY * normalX;
        float numer = (camY - posY) * normalX - (camX - posX) * normalY;
        double denomD = denom;
        // A ray nearly parallel to the plane reports the camera as its hit point. Its distance is
        // the near-zero numer when the camera lies in the plane, and -1 otherwise.
        if (denomD > -0.001 && denomD < 0.001) {
            ray.hitX = camX;
            ray.hitY = camY;
            ray.hitZ = camZ;
            double numerD = numer;
            if (numerD > -0.001 && numerD < 0.001) {
                ray.distance = numer;
            } else {
                ray.distance = -1.0f;
            }
        } else {
            float t = numer / denom;
            ray.hitX = camX + normX * t;
            ray.hitY = camY + normY * t;
            ray.hitZ = camZ + normZ * t;
            ray.distance = t;
        }
        return ray;
    }

    int handleDialogKey(int key) {
        Mover dialog = renderer.activePanel;
        // A positive result from the dialog closes it; the method returns 1 either way.
        if (dialog != null && dialog.computeStep(key) > 0) {
            DungeonScreen current = renderer;
            current.activePanel.finished = false;
            current.activePanel = null;
            requestClearFlag();
        }
        return 1;
    }

    void detachRoom(Portal portal, boolean activate) {
        Cell room = portal.room;
        // Both links between room and portal are cleared before the portal closes. The room is
        // activated only after it is fully detached.
        room.portal = null;
        room.disposeAll();
        portal.room = null;
        portal.close();
        if (activate) {
            // Only the room itself is activated; neighbours are not spread into.
            activateRoom(room, 0, 0);
        }
    }

    // maps the attacked side to the party members standing on it, relative to the facing direction
    void pickTargets(int side, int[] targets, int count) {
        float facingY = this.dirY;
        // Side numbers for each axis-aligned facing: +y gives front 1, right 2, left 3, back 0; +x
        // gives front 3, right 1, left 0, back 2; -y gives front 0, right 3, left 2, back 1.
        // Anything else is treated as -x: front 2, right 0, left 1, back 3. Front matches
        // facingIndex and back matches backIndex.
        int front = 2;
        int rightSide = 3;
        int leftSide;
        // These are exact float comparisons, so facing must be exactly a unit axis vector to reach
        // the first three branches.
        if (facingY == 1.0f) {
            leftSide = 3;
            front = 1;
            rightSide = 2;
        } else if (dirX == 1.0f) {
            leftSide = 0;
            front = 3;
            rightSide = 1;
        } else if (facingY == -1.0f) {
            leftSide = 2;
            front = 0;
        } else {
            leftSide = 1;
            rightSide = 0;
        }
        int[] picked = {-1, -1};
        if (side == front) {
            entityList.pickPreferredB(picked);
        } else if (side == rightSide) {
            entityList.pickAlt(picked);
        } else if (side == leftSide) {
            entityList.pickOther(picked);
        } else {
            // Any other side value, in range or not, hits the back row.
            entityList.pickPreferredA(picked);
        }
        // With count 1, one of the two picked members is chosen at random, or the first if the
        // second slot is -1. Otherwise both slots are copied, -1 included.
        if (count == 1) {
            if (picked[1] == -1) {
                targets[0] = picked[0];
            } else {
                targets[0] = picked[MathUtil.randomIntInRange(0, 1)];
            }
        } else {
            targets[0] = picked[0];
            targets[1] = picked[1];
        }
    }

    boolean updateCameraShake() {
        int time = selectedIndex;
        // shakeTime -1 marks no shake. Otherwise it counts up by frameDelta, and the shake ends
        // once it reaches shakeDuration.
        if (time >= 0) {
            int elapsed = (int) (time + frameDelta);
            selectedIndex = elapsed;
            int duration = configLimit;
            if (elapsed >= duration) {
                selectedIndex = -1;
                activeSequence = null;
            } else {
                LevelSettings shake = activeSequence;
                if (shake != null) {
                    int samples = shake.sizeE;
                    int fade = shake.scale;
                    float span;
                    float strength;
                    // Strength ramps from 0 to 1 over fadeIn, holds at 1, then falls to 0 over the
                    // last fadeOut. Example: duration 1000, fadeIn 200, fadeOut 300: elapsed 100
                    // gives 0.5, and elapsed 850 gives 150 / 300 = 0.5. A zero fade never divides,
                    // since its branch can't be reached.
                    if (elapsed < fade) {
                        span = elapsed;
                        strength = span / fade;
                    } else {
                        fade = shake.offset;
                        if (elapsed <= duration - fade) {
                            strength = 1.0f;
                        } else {
                            span = duration - elapsed;
                            strength = span / fade;
                        }
                    }
                    float sideAmount = 0.04f * strength;
                    float heightAmount = strength * 0.03f;
                    int period = shake.sizeB;
                    // This is the phase within one period, scaled to table positions. Example:
                    // period 400, samples 8 and elapsed 650 give 250 * 8 / 400 = 5.0, so from = 5,
                    // to = 6 and fraction 0.
                    float position = (float) (elapsed % period * samples) / period;
                    int index = (int) position;
                    float fraction = position - index;
                    int from = index % samples;
                    // The index wraps so the last sample interpolates back to the first and the
                    // shake loops without a jump.
                    int to = (from + 1) % samples;
                    float[] offsetsX = shake.curveA;
                    float sideOffset = MathUtil.smoothLerp(offsetsX[from], offsetsX[to], fraction) * sideAmount;
                    float[] offsetsZ = activeSequence.curveB;
                    float heightOffset = MathUtil.smoothLerp(offsetsZ[from], offsetsZ[to], fraction) * heightAmount;
                    // The sideways offset is applied across the facing axis, which is sideways for
                    // axis-aligned facings.
                    float eyeX = dirY * sideOffset + this.eyeX;
                    float eyeY = sideOffset * dirX + this.eyeY;
                    float eyeZ = heightOffset + cameraZ;
                    // The method returns true only when the view was set here. With the timer
                    // running but no cameraShake, it returns false.
                    GlRenderer.setLookAt(eyeX, eyeY, eyeZ, eyeX + viewWidth, eyeY + viewHeight, eyeZ + accumX, 0.0f, 0.0f, 1.0f);
                    return true;
                }
            }
        }
        return false;
    }

    void readObjectWithText(DataInputStream stream, PackedTile record) throws IOException {
        readItemHeader(stream, record);
        record.description = getTextLine(IoUtils.readLittleInt(stream));
    }

    AnimatedTile createStaticSprite() {
        AnimatedTile sprite = new AnimatedTile();
        sprite.model = getTexture(43);
        sprite.offsetX = 0.5f;
        sprite.offsetY = 0.5f;
        return sprite;
    }

    void spawnSpark(Cell room, float x, float y, float z, boolean atOrigin) {
        if (isOnCurrentFloor(room)) {
            // atOrigin drops x and y from the effect, though the sound still uses them.
            if (atOrigin) {
                GameWorld system = prefs;
                system.spawnEmitterBurst(0.0f, 0.0f, z, system.sparkEffect);
            } else {
                GameWorld system = prefs;
                system.spawnEffect(room, x, y, z, system.sparkEffect);
            }
            tryApplyAt(room, x, y, cuePapa);
        }
    }

    Texture loadPortrait(int id) {
        return loadSpriteFrame(batchBravo, id, getClampedLevel(), true, false, true);
    }

    int facingIndex() {
        float facingY = this.dirY;
        if (facingY == 1.0f) {
            return 1;
        }
        if (dirX == 1.0f) {
            return 3;
        }
        if (facingY == -1.0f) {
            return 0;
        }
        return 2;
    }

    void lookDown() {
        float facingX = this.dirX;
        viewWidth = facingX;
        float facingY = this.dirY;
        viewHeight = facingY;
        accumX = -1.0f;
        // For a unit facing the look vector is (facingX, facingY, -1) / √2, tilted 45° down;
        // facing (1, 0) gives (0.7071, 0, -0.7071).
        float scale = 1.0f / (float) Math.sqrt(facingX * facingX + facingY * facingY + -1.0f * -1.0f);
        float dirX = viewWidth *= scale;
        float dirY = viewHeight *= scale;
        float dirZ = accumX *= scale;
        float[] right = {this.dirY, -this.dirX, 0.0f};
        float[] look = {dirX, dirY, dirZ};
        float[] up = {0.0f, 0.0f, 0.0f};
        // Up comes from the cross product of right and the tilted look, replacing the plain (0, 0,
        // 1) of lookAhead.
        MathUtil.cross(right, look, up);
        accumY = up[0];
        aspect = up[1];
        fadeLevel = up[2];
        setMode2(5);
        renderer.topDown = true;
    }

    /**
     * Touch input is double-buffered like the dialog keys: dispatchTouch adds to animationState and
     * pollEvent drains bufferB, so the two are exchanged under bufferLock before draining.
     */
    void swapBuffers() {
        bufferLock.lock();
        ObjectPool4 queued = animationState;
        animationState = bufferB;
        bufferB = queued;
        // The pool drained last time takes new input from the start again.
        animationState.reset();
        bufferLock.unlock();
    }

    void processDialogKeys() {
        eventLock.lock();
        // The queues are swapped under the lock and drained outside it. So postDialogKey never
        // waits on key handling, and keys posted meanwhile land in the other queue.
        int count = mesh.size();
        if (count > 0) {
            IntList swap = readBuffer;
            readBuffer = mesh;
            mesh = swap;
        }
        eventLock.unlock();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                handleDialogKey(readBuffer.get(i));
            }
            // Clearing here leaves the drained queue empty for its next turn as the pending one.
            readBuffer.clear();
        }
    }

    void decrementBusy() {
        fogTicks--;
    }

    void cancelDrag(float x, float y) {
        bufferLock.lock();
        // pressed is cleared under the same lock as the queued release (type 2), so a reader
        // holding inputLock sees both together.
        touchState.pressed = false;
        animationState.add(2, x, y);
        bufferLock.unlock();
    }

    /**
     * A second finger takes over the touch: the old one is released where it was and a press is
     * queued at the new position, so the game sees an ordinary release and press.
     */
    boolean tryBeginDrag(float fromX, float fromY, float toX, float toY) {
        cancelDrag(fromX, fromY);
        dispatchTouch(1, toX, toY);
        return true;
    }

    void setupProjection() {
        // pickRay reads projection[0] and [5], so this must run again whenever fov or aspect
        // changes.
        GlRenderer.setPerspective(GlRenderer.verticalFov, GlRenderer.aspect, 0.1f, 25.0f);
        GlRenderer.readProjection(cameraMatrix);
    }

    void readObjectWithPair(DataInputStream stream, PackedTile record) throws IOException {
        readItemHeader(stream, record);
        record.unusedH = IoUtils.readLittleInt(stream);
        record.unusedI = IoUtils.readLittleInt(stream);
    }

    AnimatedTile createFountainSprite() {
        AnimatedTile sprite = new AnimatedTile();
        sprite.model = getTexture(187);
        sprite.tileset = profileFor(3);
        sprite.offsetX = 0.5f;
        sprite.offsetY = 0.5f;
        return sprite;
    }

    // move events (256) are dropped while no pointer is down
    void dispatchTouch(int type, float x, float y) {
        // The pointerCount check runs before the lock is taken.
        if (type == 256 && touchState.phase == 0) {
            return;
        }
        bufferLock.lock();
        animationState.add(type, x, y);
        bufferLock.unlock();
    }

    // the save is not removed but renamed to Save.del
    void deleteSave(int slot) {
        // Slot 1 gives "Save.001"; a two-digit slot gains a fourth digit, so 12 gives "Save.0012".
        String name = IoUtils.format("Save.00%d", slot);
        File deleted = new File(activity.getFilesDir(), "Save.del");
        File save = new File(activity.getFilesDir(), name);
        // Nothing happens when the slot has no save.
        if (save.exists()) {
            // Only one Save.del is kept; an older one is deleted so the rename can take its name.
            if (deleted.exists()) {
                deleted.delete();
            }
            save.renameTo(deleted);
        }
    }

    Cell getVisibleRoom() {
        // In transition mode 1 the next room is shown past the halfway point. Example: duration
        // 400 and time 250 give 0.625, so nextRoom is returned.
        if (animState == 1 && elapsedTime / cameraFov > 0.5f) {
            return nextTile;
        }
        return focusCell;
    }

    boolean isOnCurrentFloor(Cell room) {
        // A null room counts as current. Since && binds before ||, a non-null room must match both
        // the dungeon id and the floor.
        return room == null || room.kind == level.index && room.rate == focusCell.rate;
    }

    void lookAhead() {
        viewWidth = dirX;
        viewHeight = dirY;
        accumX = 0.0f;
        accumY = 0.0f;
        aspect = 0.0f;
        fadeLevel = 1.0f;
        setMode2(0);
        renderer.topDown = false;
    }

    // A charger has just healed or revived the party, so the HUD shows the new hp. oldState is
    // the charger's previousState before this use, 0 on its first use.
    void applyCharge(int oldState) {
        refreshHud();
    }

    // Called from Cell.pushUnitsOut while it iterates its units, so the unit is only queued here;
    // tick takes it off the map once that walk is over.
    void evictUnit(BattleUnit unit) {
        if (!evictedUnits.contains(unit)) {
            evictedUnits.add(unit);
        }
    }

    // Level 2 is a kill: a burst marks where the unit stood. Lighter hits (0, 1) show nothing.
    void notifyDamage(BattleUnit unit, int side, int level) {
        if (level == 2) {
            spawnBurst(unit.tile, unit.positionX, unit.positionY, unit.radius);
        }
    }

    // Doors on the cell re-check their units after a removal, as Cell.addUnit does after an add.
    void onUnitRemoved(Cell tile) {
        tile.refreshObjects();
    }

    // A unit brought down to 0 hp is counted as a kill; it stops what it was doing (a walk gives
    // back the cell it was entering, as cancelTarget does) and leaves the map through
    // collectFixture, which drops its loot.
    void onMonsterHit(BattleUnit monster) {
        if (monster.hp == 0) {
            recordCollected(monster);
            if (monster.state == 1 && monster.target != monster.tile) {
                monster.target.clearUnitsActive();
            }
            monster.state = 0;
            collectFixture(monster);
        }
    }

    // Struck like the creature in useItem: a miss only swings, a hit breaks the fixture, which
    // acts on its cell and leaves it.
    void useFixture(GameState unit, Cell cell, Spot fixture) {
        SpawnRecord held = unit.rollSpawn100();
        applyZoom(cueFoxtrot);
        if (held != null) {
            applyZoom(cueEcho);
            fixture.actOn(cell);
            cell.removeSpot(fixture);
        }
    }

    int hitMonster(BattleUnit monster, SpawnRecord attack, int amount) {
        int result = monster.takeDamage(attack, amount);
        onMonsterHit(monster);
        return result;
    }

    // A fixed amount, as from a closing door, goes through the unit's own defense only.
    void damageUnit(BattleUnit unit, int amount) {
        unit.takeMagicDamage(amount);
        onMonsterHit(unit);
    }

    void setMemberPose(int member, int pose) {
        // A negative member, such as the -1 that pickTargets can leave, is ignored.
        if (member >= 0) {
            entityList.slots[member].startShortCharge(pose);
        }
    }

    void refreshHud() {
        renderer.refresh();
        layoutOverlay();
    }

    // Spell button icons come from batchCharlie, one frame per spell type in type order, which
    // drawFrameA reloads them from.
    Texture createButtonTarget(int type) {
        return loadFrame(1, type - 1, getClampedLevel());
    }

    /**
     * The last party member has fallen: the end sequence starts.
     */
    void onAllSlotsDone() {
        resetGame();
    }

    /**
     * A spell that sends nothing out acts on the caster's party: each living member is restored as
     * after a rest.
     */
    void triggerAbility(GameState caster, int kind) {
        Deck party = caster.deck;
        for (int i = 0; i < party.slotCount; i++) {
            party.slots[i].restoreAfterRest();
        }
        refreshHud();
    }

    void readObjectWithExtra(DataInputStream stream, PackedTile record) throws IOException {
        readItemHeader(stream, record);
        readValueList(stream, record);
    }

    AnimatedTile createPortalSprite() {
        AnimatedTile sprite = new AnimatedTile();
        sprite.model = getTexture(226);
        sprite.tileset = profileFor(4);
        sprite.offsetX = 0.5f;
        sprite.offsetY = 0.5f;
        return sprite;
    }

    void handleKey(int key) {
        // Keys arriving while no dialog is open are dropped.
        if (renderer.activePanel != null) {
            eventLock.lock();
            mesh.add(key);
            eventLock.unlock();
        }
    }

    void runUiTask(int value) {
        activity.runOnUiThread(new ErrorDialogTask(this, value));
    }

    int backIndex() {
        float facingY = this.dirY;
        if (facingY == 1.0f) {
            return 0;
        }
        if (dirX == 1.0f) {
            return 2;
        }
        if (facingY == -1.0f) {
            return 1;
        }
        return 3;
    }

    /**
     * The DIRECTIONS index to the left of the facing: facing (0, 1) gives 3, which is (-1, 0).
     */
    int leftIndex() {
        float facingY = this.dirY;
        if (facingY == 1.0f) {
            return 3;
        }
        if (dirX == 1.0f) {
            return 0;
        }
        if (facingY == -1.0f) {
            return 2;
        }
        return 1;
    }

    /**
     * The DIRECTIONS index to the right of the facing: facing (0, 1) gives 2, which is (1, 0).
     */
    int rightIndex() {
        float facingY = this.dirY;
        if (facingY == 1.0f) {
            return 2;
        }
        if (dirX == 1.0f) {
            return 1;
        }
        if (facingY == -1.0f) {
            return 3;
        }
        return 0;
    }

    /**
     * Sets the camera animation that updateFrame2 plays: 0 none, 1 the move to nextTile, 2 and 4
     * a turn, 3 a short bump, 5 the top-down board view.
     */
    void setMode2(int state) {
        animState = state;
    }

    /**
     * relay is a 1-based facing as MapObject2.turn takes it (1 to 4 pick DIRECTIONS 0 to 3); 0
     * or less keeps the facing. srcChunk goes to the target's tickWithTarget, so a link straight
     * back to the chunk the player came from is not taken; -1 enters as Cell.enter does. A missing
     * chunk leaves the player where he is.
     */
    void enterSector(int sector, int chunk, int relay, int srcChunk) {
        SectorManager target = (SectorManager) layerList.actions.get(sector);
        Cell cell = target.findChunk(chunk);
        if (cell == null) {
            return;
        }
        focusCell.leaveAt(dirX, dirY);
        level = target;
        focusCell = cell;
        posX = cell.originX + 1.0f;
        posY = cell.originY + 1.0f;
        if (relay > 0) {
            dirX = DIRECTIONS[relay - 1][0];
            dirY = DIRECTIONS[relay - 1][1];
        }
        cell.tickWithTarget(srcChunk);
    }

    /**
     * The player goes along with a chunk's route, keeping the facing; any step under way ends.
     */
    void moveFocus(int sector, int chunk) {
        setMode2(mapMode);
        enterSector(sector, chunk, 0, -1);
    }

    /**
     * Same facing rule as enterSector.
     */
    void transferUnit(BattleUnit unit, Cell cell, short relay) {
        if (relay > 0) {
            unit.setFacing(DIRECTIONS[relay - 1][0], DIRECTIONS[relay - 1][1]);
        }
        cell.addOrRoute(unit);
    }

    /**
     * The unit stays where it is when the chunk is missing.
     */
    void relocateUnit(BattleUnit unit, int sector, int chunk) {
        Cell cell = ((SectorManager) layerList.actions.get(sector)).findChunk(chunk);
        if (cell != null) {
            cell.addOrRoute(unit);
        }
    }

    void setBusyIndicator(boolean busy) {
        // Android views may only be touched on the UI thread, so the change is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Game.this.activity.setScreenAwake(busy);
            }
        });
    }

    void pauseGame() {
        // spin until the render lock is taken
        while (!busyCounter.compareAndSet(0, 1)) {}
        syncRequested = true;
        // The renderer is released below, and needsReload records that.
        deferred = true;
        GlRenderer.releaseTextures();
        // No save is written after game over.
        if (!gameOver) {
            saveToSlot(ATT_A, null);
        }
        busyCounter.set(0);
    }

    void showMainMenu() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Game.this.activity.setOverlayLevel(0);
                Game.this.refreshMenu();
            }
        });
    }

    void removeLooseItem(Item item) {
        scaleEntries.remove(item);
    }

    void saveLastSlot(int slot) {
        GameSave settings = activity.getDisplayConfig();
        // Settings are written only when the slot changes; saving is cleared either way.
        if (slot != settings.selectedSlot) {
            settings.selectedSlot = slot;
            settings.seed = currentTime();
            settings.saveNow(activity);
        }
        drawPending = false;
    }

    void updateParticles() {
        prefs.advanceParticles(frameDelta);
    }

	/**
	 * Rounds the scale and clamps it to 0..4; 4.6 rounds to 5 and is held at 4.
	 */
	int getClampedLevel() {
		int z = Math.round(GlRenderer.getRoundedScale());
		if (z < 0)
			z = 0;
		else if (z > 4)
			z = 4;
		return z;
	}
	/**
	 * Index 2 calls loadSaveSlots(5) and returns 0, above 2 returns -2, and below 2 returns the
	 * result for slot ATT_A.
	 */
	int continueGame() {
		switch (selectedSlot) {
		case 2:
			loadSaveSlots(5);
			break;
		default:
			if (selectedSlot > 2)
				return -2;
			return loadSaveSlot(ATT_A);
		}
		return 0;
	}

	void startNewGame2() {
		updateGameState();
	}

	void showOverwriteConfirm() {
		// The dialog is built on the UI thread; only the positive button acts, copying Save.old
		// into slot 1.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(StringTable2.OVERWRITE_TITLE);
				builder.setMessage(StringTable2.OVERWRITE_MESSAGE);
				builder.setNegativeButton(StringTable2.BUTTON_CANCEL, null);
				builder.setPositiveButton(StringTable2.BUTTON_OVERWRITE,
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveOldToSlot(1);

					}
				});
				AlertDialog confirm = builder.create();
				confirm.show();

			}
		});
	}

	/**
	 * Flags are bit values; known ones take effect at once, and every value, known or not, stays
	 * set in debugFlags.
	 */
	void applyStateFlags(int flag) {
		switch (flag) {
		case 1:
			timeScale = 1;
			break;
		case 2:
			if (entityList != null) {
				int slotCount = entityList.slotCount;
				for (int i = 0; i < slotCount; i++) {

					entityList.slots[i].setHpPenalty(1000);
				}
			}
			break;
		case 4:
			if (entityList != null) {
				int slotCount = entityList.slotCount;
				for (int i = 0; i < slotCount; i++) {

					entityList.slots[i].setAttackMinBonus(98);
				}
			}
			break;
		case 8:
			// Flag 8 also turns on the frame-time overlay in updateFrame2, starting from an empty
			// window.
			fpsWindowMs = fpsCount = 0;
			break;
		}

		debugFlags |= flag;

	}

	void updateEnemySpawns(long elapsed) {
		int count = focusCell.pending.size();
		GameState s;
		// every bonus timer on the current tile applies the status once more
		for (int i = 0; i < count; i++) {
			if (focusCell.pending.get(i) instanceof BonusTimer) {
				for (int j = 0; j < entityList.slotCount; j++) {
					entityList.slots[j].addEffect(258, 3000);
				}
			}
		}
		int slotCount = entityList.slotCount;
		for (int i = 0; i < slotCount; i++) {
			entityList.slots[i].tickTimers(elapsed);

		}

		lastSaveTime -= elapsed;
		if (lastSaveTime <= 0) {
			switch (flagBits) {
			case 0:
				extraFlags += getLicenseFlagC();
				break;
			case 1:
				extraFlags += getPlatformTier();
				break;
			case 2:
				extraFlags += getLicenseScore();
				break;
			case 3:
				extraFlags += getDebugFlag();
				break;
			case 4:
				extraFlags += detectEmulator();
				break;
			default:
				// The default branch acts only when the five added results don't total 3, the
				// level is above 3 and some slots are busy.
				if (extraFlags != 3) {
					if (level.index - 3 > 0) {
						if (entityList.busyCount > 0) {
							advanceTimer();
							for (int i = 0; i < entityList.slotCount; i++) {
								s = entityList.slots[i];
								if (s.hp > 0) {
									s.takeDamage(MathUtil.randomIntInRange(50,
											150));
									// This break leaves only the slot loop, so just the first slot
									// with hp left takes the damage.
									break;
								}
							}
						}
					}
				}
			}

			// The first five expiries each run one of cases 0 to 4, 10 to 60 s apart; from then on
			// flagBits stays at 5 and the default branch repeats every 1 to 5 s.
			if (flagBits < 5) {
				lastSaveTime = MathUtil.randomIntInRange(10000, 60000);
				flagBits++;
			} else {
				lastSaveTime = MathUtil.randomIntInRange(1000, 5000);
			}
		}
	}

	boolean tryPlaceAt(Cell src, float a, float b, float originX, float originY, float originZ) {
		float d = src.traceSegment(originX, originY,
						originZ, a - originX, b - originY, -originZ);
		// && binds tighter than ||, so placement stops when the ray fraction lies within 0..1.01
		// (a NaN also counts, since both comparisons fail) or when canMoveTo allows the move.
		if (!(d < 0) && !(d > 1.01f) || canMoveTo(src, a, b)) {
			return false;
		}

		// After the jitter the point is clamped to 0.2..1.8 on each axis, so 1.79 moved by +0.02
		// ends at 1.8.
		float px = a + MathUtil.randomSigned(0.02f);
		float py = b + MathUtil.randomSigned(0.02f);
		if (px < 0.2f) {
			px = 0.2f;
		} else if (px > 1.8f) {
			px = 1.8f;
		}
		if (py < 0.2f) {
			py = 0.2f;
		} else if (py > 1.8f) {
			py = 1.8f;
		}

		// The held card is used without a null check, so a card must be held whenever placement
		// gets this far.
		DungeonCard s = entityList.takeHeld();
		s.setOrientation(backIndex());

		src.launchAt(s, px, py, 0);

		src.clampShot(s);

		return true;
	}

	MapObject2 createByType(BaseMarker marker, int type, float startX, float startY, float angle, float qx, float qy, float qz, float qw, float dirX, float dirY, float dirZ, SpawnRecord ctx) {
		float[] buf;
		switch (type) {
		
		case 1:
			return spawnProjectile(marker, startX, startY, angle, dirX, dirY, dirZ,
					-1, ctx);

		case 2:
			return createBullet(marker, startX, startY, angle, dirX, dirY, dirZ,
					-1, ctx);

		case 5:
			return spawnBeam(marker, startX, startY, angle, dirX, dirY, dirZ, 6, ctx);

		case 7:
			return spawnFlame(marker, startX, startY, angle, dirX, dirY, dirZ, 2, ctx);
		case 4:
			return createParticle(marker, startX, startY, angle, dirX, dirY,
					dirZ, 3.5f, ctx);
		case 3:
			return spawnEffect(marker, startX, startY, angle, dirX, dirY, dirZ, -1, ctx);

		case 6:
			return spawnBullet(marker, startX, startY, angle, dirX, dirY, dirZ, 10, ctx);
		case 9:
			return createEffectA(marker, startX, startY, angle, dirX, dirY,
					dirZ, 3.5f, ctx);
		case 10:
			return spawnBolt(marker, startX, startY, angle, dirX, dirY, dirZ, -1, ctx);

		// Only this type composes the incoming rotation, halfScaleA times (qx, qy, qz, qw); the
		// default type passes the identity and the others drop the rotation.
		case MSX_LEVEL:
			buf = new float[4];
			MathUtil.multiplyQuat(halfScaleA[0],
					halfScaleA[1], halfScaleA[2], halfScaleA[3], qx, qy,
					qz, qw, buf);

			return createOrientedEffect(marker, startX, startY, angle, buf[0], buf[1], buf[2],
					buf[3], dirX, dirY, dirZ, -1, ctx);
        case 8:
            return createProjectile(marker, startX, startY, angle, dirX, dirY, dirZ, -1, ctx);
        default:
            return createEffect(marker, startX, startY, angle, 0.0f, 0.0f, 0.0f,
					1.0f, dirX, dirY, dirZ, -1, ctx);
		}

	}

	MapObject2 spawnProjectile(BaseMarker marker, float x, float y, float z, float vx, float vy, float vz, float life, SpawnRecord e) {
		return placeMoving(new LightEffect(), createTorchSprite(), marker, x, y, z, vx, vy, vz, life, e != null ? e : inventory.shield);
	}

	MapObject2 spawnBeam(BaseMarker marker, float x, float y, float z, float vx, float vy, float vz, float life, SpawnRecord e) {
		return placeMoving(new SpawnEffect(), createStaticSprite(), marker, x, y, z, vx, vy, vz, life, e != null ? e : inventory.sword);
	}

	MapObject2 spawnBullet(BaseMarker marker, float x, float y, float z, float vx, float vy, float vz, float life, SpawnRecord e) {
		return placeMoving(new TeleportEffect(), createPortalSprite(), marker, x, y, z, vx, vy, vz, life, e != null ? e : inventory.potion);
	}

	MapObject2 spawnFlame(BaseMarker marker, float x, float y, float z, float vx, float vy, float vz, float life, SpawnRecord e) {
		return placeMoving(new ParticleEffect(), createFountainSprite(), marker, x, y, z, vx, vy, vz, life, e != null ? e : inventory.ring);
	}

	// Type 10 has no entity kind of its own; like type 9 it builds a ParticleEffect.
	MapObject2 spawnBolt(BaseMarker marker, float x, float y, float z, float vx, float vy, float vz, float life, SpawnRecord e) {
		return placeMoving(new ParticleEffect(), createTemplateD(), marker, x, y, z, vx, vy, vz, life, e != null ? e : inventory.fallback);
	}

	/**
	 * Shared body of the spawn creators: places p at (x, y, z) with scale 0.25, and speed is the
	 * length of the unnormalised velocity, as in createEffectA.
	 */
	MapObject2 placeMoving(MovingEntity2 item, AnimatedTile p, BaseMarker marker, float x, float y, float z, float vx, float vy, float vz, float life, SpawnRecord e) {
		item.position = p;
		p.positionX = x;
		p.positionY = y;
		p.radius = z;
		item.marker = marker;
		item.spawn = e;
		item.radius = 0.25f;
		item.posX = vx;
		item.posY = vy;
		item.posZ = vz;
		item.prevY = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
		item.prevX = life;
		return item;
	}

	void renderEntity(Cell src, float x, float y, float z, boolean side) {
		if (isCurrentRoom(src)) {
			if (side) {
				float ox = x;
				float oy = y;
				// Shifts x and y by src's offset from the eye point, since the burst is spawned
				// without a cell.
				float dx = src.originX - eyeX;
				ox += dx;
				float dy = src.originY - eyeY;
				oy += dy;
				// the timers below then go to the current tile
				src = focusCell;
				prefs.spawnEmitterBurst(ox, oy, z,
						prefs.waterDrip);

			} else {
				prefs.spawnEffect(src, x, y, z,
						prefs.waterDrip);
			}
		}

		// One timer goes on the cell and one on each open side, up to five; updateEnemySpawns
		// applies the status once per timer on the current tile.
		src.addBonus(new BonusTimer());

		for (int d = 0; d < 4; d++) {
			Cell dest = src.getActiveSide(d);
			if (dest != null) {
				dest.addBonus(new BonusTimer());
			}

		}

	}

	void tickAll() {
		int c = layers.length;

		for (int i = 0; i < c; i++) {
			layers[i].refresh();

		}

	}

	void updateLayers() {
		int c = layers.length;

		for (int i = 0; i < c; i++) {
			layers[i].disable();

		}

	}

	/**
	 * Field order must match the reader exactly; writeShort keeps only the low 16 bits of type and
	 * kills.
	 */
	void writeSaveData(DataOutputStream out, Spot data) throws IOException {
		writeEntity(out, data);
		out.writeInt(data.spawnCount);
		out.writeShort(data.type);
		out.writeShort(data.kills);
		out.writeInt(data.cooldown);

	}

	/**
	 * Reads back what writeSaveData wrote, in the same order.
	 */
	Spot readSpot(DataInputStream in) throws IOException {
		Spot data = new Spot();
		readEntity(in, data);
		data.spawnCount = in.readInt();
		data.type = in.readShort();
		data.kills = in.readShort();
		data.cooldown = in.readInt();
		return data;
	}

	/**
	 * Quaternions are stored as (x, y, z, w); facings 0 to 3 are turns of 0, 180, -90 and +90
	 * degrees about z, and any other value gets the identity.
	 */
	final float[] getQuaternion(int align) {
		switch (align) {
		case 0:
			return BASIS_B;
		case 1:
			return BASIS_C;
		case 2:
			return axisRotation;
		case 3:
			return orientation5;
		}
		return identityQuat;
	}

	/**
	 * Returns loadLevel's result, -1 when the slot has no file, and -2 when loading throws.
	 */
	int loadSaveSlot(int slot) {
		try {

			File file = getSaveFile(slot);
			if (file != null) {

				return loadLevel(file);
			}
			return -1;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return -2;
	}

	void setCurrentLevel(LabelInfo aLabel) {

		servedCount = bonusCount = 1500;

		Door d = focusCell.findObject(0);
		if (d != null) {
			d.update2();
		}
		activeEffect = aLabel;
		activeCount = 1;

		renderer.enterSaveState();

	}

	void onResume() {
		updateTimer();
	}

	void saveOldToSlot(int dest) {
		// Slot 1 gives Save.001, while two-digit slots give four digits, such as Save.0010; any
		// existing file of that name is replaced.
		String newFile = IoUtils.format("Save.00%d", dest);
		File src = new File(activity.getFilesDir(), "Save.old");
		File fNew = new File(activity.getFilesDir(), newFile);
		if (src.exists()) {

			try {
				InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(fNew);
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
			} catch (IOException e) {

				e.printStackTrace();
			}

		}

	}

	void resetRenderFlags() {
		touchState.phase = STATE_RESET;

	}

	void tickAllObjects(long elapsed) {

		for (int i = 0; i < entityList.slotCount; i++) {
			entityList.slots[i].tickCooldowns(elapsed);

		}

	}

	void setViewSize(int width, int height) {
		renderer.updateView(false);
	}

	MapObject2 createDefault(BaseMarker d, int type, float x, float y, float z,
			float dx, float dy, float dz, SpawnRecord context) {

		return createByType(d, type, x, y, z, 0.0f, 0.0f, 0.0f,
				1.0f, dx, dy, dz, context);
	}

	void renderStatic(Cell src, float x, float y, float z, boolean side) {
		if (isCurrentRoom(src)) {
			if (side) {
				prefs.spawnEmitterBurst(0.0f, 0.0f, z,
						prefs.waterDrip);

			} else {
				prefs.spawnEffect(src, x, y, z,
						prefs.waterDrip);
			}
			tryApplyAt(src, x, y, cueUniform);
		}

	}

	/**
	 * Returns -1 without external storage, 0 when the slot file is absent, and 1 whenever it
	 * exists.
	 */
	int exportSave(int slot) {

		File dest = activity.getExternalFilesDir(null);
		if (dest == null) {
			return -1;
		}

		String name = saveFileName(slot);
		File src = new File(activity.getFilesDir(), name);
		if (src.exists()) {

			File sd = new File(dest, name);
			try {
				InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(sd);
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
			return 1;
		}
		return 0;
	}

	class PendingAction {
		Collider sprite;
		Cell tile;
		int frame;

		PendingAction(Collider w, Cell t, int f) {
			sprite = w;
			tile = t;
			frame = f;
		}
	}

	void writeEntry(DataOutputStream stream, SaveableState e)
			throws IOException {
		// write(int) emits a single byte, so only the low 8 bits of the type id precede the entry.
		stream.write(e.getTypeId());

		e.save(stream);
	}

	final float[] getRotationFor(int dir, int type) {

		// Type 27 has its own table; every other type uses the plain facings.
		if (type == 27) {
			switch (dir) {

			case 1:
				return halfUnit;
			case 2:
				return DIAG_A;
			case 3:
				return DIAG_B;
			case 0:
				return quatNegHalf;

			}
			return identityQuat;
		} else {
			return getQuaternion(dir);
		}
	}

	/**
	 * The asset is read only when the slot has neither references nor flags; every call adds a
	 * reference, loaded or not.
	 */
	ShapeTest loadAssetAt(int index) throws IOException {
		Slot d = ticker.slots[index];
		if (d.action == 0 && d.flags == 0) {

			InputStream in = activity.getAssets().open(ticker.label);
			// The slot's interval field is the byte offset of its data inside the shared asset file.
			IoUtils.skipStreamBytes(in, ticker.slots[index].interval);
			ticker.slots[index].view = readAnimation(in);
			ticker.slots[index].view.index = index;
			in.close();
		}
		ticker.slots[index].action++;
		return ticker.slots[index].view;
	}

	int computeSellValue(int slot) {
		// Slots are 1-based: 0 or anything past the table gives -1.
		slot--;
		if (slot < 0 || slot >= mixer.entries.length) {
			return -1;
		}
		SlotData m = mixer.entries[slot];

		// An enabled entry with a nonzero count is worth 0 and runs no commands.
		if (m.enabled && m.count != 0) {
			return 0;
		}

		return runCommands(m);
	}

	int restoreBackup() {
		File file = new File(activity.getFilesDir(), "Backup"
				+ File.separator + "Old");
		if (file.exists()) {
			return loadSave(file, false);
		}
		return 0;
	}

	void updateFrame2() {
		switch (animState) {

		case 0:
			cameraX = posX;
			cameraY = posY;
			eyeX = cameraX - dirX * 0.6f;
			eyeY = cameraY - dirY * 0.6f;
			cameraZ = posZ - 0.1f;
			viewWidth = dirX;
			viewHeight = dirY;
			if (renderer.activeTile2 != null) {
				renderer.activeTile2.alpha = renderer.dimAlpha2;
				renderer.activeTile2 = null;
			}
			break;
		case 1:
			updateMotion();
			break;
		case 2: {

			elapsedTime += frameDelta;
			// cursorY acts as the transition length; past it the fraction is held at 1 and the
			// state returns to 0.
			float f = elapsedTime / cursorY;
			if (f > 1.0f) {
				animState = 0;
				f = 1.0f;
			}
			cameraX = posX;
			cameraY = posY;
			float a = 1.0f - f;

			// Linear blend from (dirX, dirY) toward (cameraZ2, velocityY); at f = 0.25, dx = 0.75
			// * dirX + 0.25 * cameraZ2.
			float dx = a * dirX + f * cameraOffsetZ;

			viewWidth = dx;
			float dy = a * dirY + f * velocityY;

			viewHeight = dy;

			// The eye sits 0.6 direction lengths behind the position and 0.1 below posZ, the same
			// offset every state uses.
			eyeX = cameraX - dx * 0.6f;
			eyeY = cameraY - dy * 0.6f;
			cameraZ = posZ - 0.1f;
			// The target becomes the base direction so later states start from it. Both branches
			// here need renderer.activeTile2 to be set; unlike state 0 it is not checked.
			if (animState == 0) {

				dirX = cameraOffsetZ;
				dirY = velocityY;
				renderer.activeTile2.alpha = renderer.dimAlpha2;
				renderer.activeTile2 = null;
				if (isFinished()) {

					handleKey(renderer.handleTouch2(
									touchState.startX, touchState.startY));
				}

			} else {
				renderer.activeTile2.alpha = 0.8f;
			}
		}
		break;
		case 3: {

			elapsedTime += frameDelta;
			float f = elapsedTime / cameraFov;
			if (f > 1.0f) {
				animState = 0;
				f = 1.0f;
			}
			// State 3 slides the eye along (cameraZ2, velocityY) scaled by f while the view
			// direction stays dirX, dirY.
			float v = posX + cameraOffsetZ * f;
			cameraX = v;
			v = posY + velocityY * f;
			cameraY = v;
			eyeX = cameraX - dirX * 0.6f;
			eyeY = cameraY - dirY * 0.6f;
			cameraZ = posZ - 0.1f;
			viewWidth = dirX;
			viewHeight = dirY;

		}
		break;
		case 4: {
			elapsedTime += frameDelta;
			float f = elapsedTime / cursorY;
			if (f > 1.0f) {
				animState = 0;
				f = 1.0f;
			}
			cameraX = posX;
			cameraY = posY;
			float a = 1.0f - f;
			float dx = a * dirX + f * cameraOffsetZ;
			float dy = a * dirY + f * velocityY;
			viewWidth = dx;
			viewHeight = dy;

			eyeX = cameraX - dx * 0.6f;
			eyeY = cameraY - dy * 0.6f;
			cameraZ = posZ - 0.1f;

		}
		break;

		}

		int count = activeList.size();
		if (count > 0) {
			int i = 0;

			// The index advances only when the entry stays; a removal shifts the next entry into
			// slot i and shrinks count, so nothing is skipped.
			while (i < count) {
				SlotData m = (SlotData) activeList.get(i);
				int d = stepDelay(m, frameDelta);

				if (d == 0) {
					i++;

				} else {
					activeList.remove(i);

					canDraw.add(m);
					count--;
				}
			}
			// Ready entries run only after the scan, so runCommands is never called while
			// activeList indexes are in use.
			int e = canDraw.size();
			for (int j = 0; j < e; j++) {
				SlotData m = (SlotData) canDraw.get(j);
				runCommands(m);
			}
			canDraw.clear();
		}

		count = pendingActions.size();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				PendingAction a = (PendingAction) pendingActions.get(i);

				if (a.sprite instanceof BattleUnit) {
					a.sprite.setPreset(a.frame);

					a.tile.requeueUnit(((BattleUnit) a.sprite));
				} else if (a.sprite instanceof DungeonCard) {

					a.sprite.applyPreset(a.frame);

					a.tile.launchAt(((DungeonCard) a.sprite), a.sprite.positionX, a.sprite.positionY, a.sprite.radius);
					collisionHandler
							.onActionRemoved(((DungeonCard) a.sprite));
				}
			}
			pendingActions.clear();
		}
		// Units evicted while their cell walked its unit list leave here, outside that walk.
		count = evictedUnits.size();
		for (int i = 0; i < count; i++) {
			((BattleUnit) evictedUnits.get(i)).cancelTarget();
		}
		evictedUnits.clear();
		prefs.advance(frameDelta);
		level.updateActive(frameDelta);
		updateActiveRooms();
		updateEnemySpawns(frameDelta);

		GlRenderer.clearScreen();

		prefs.updateAnimation(frameDelta);
		GlRenderer.setPerspective(GlRenderer.verticalFov, GlRenderer.aspect, 0.1f,
				25.0f);

		// The look-at uses +z as up and is skipped while advanceSequence returns true.
		if (!updateCameraShake()) {

			GlRenderer.setLookAt(eyeX, eyeY, cameraZ, eyeX
					+ viewWidth, eyeY + viewHeight, cameraZ + accumX,
					0.0f, 0.0f, 1.0f

					);
		}
		GlRenderer.enableDepthTest();
		GlRenderer.setAlphaValue(fogDensity);
		GlRenderer.bindTexture(1, slotLima);
		GlRenderer.activateTextureUnit(0);

		level.render();
		prefs.clearEffects();

		prefs.advanceParticles(frameDelta);

		if ((debugFlags & 8) != 0) {
			long ft = frameDelta;
			if (ft > maxFrameTime)
				maxFrameTime = ft;
			if (ft < minFrameTime)
				minFrameTime = ft;
			fpsWindowMs += ft;
			fpsCount++;
			if (fpsWindowMs >= 1000L) {
				// Average frame time over a window of at least one second; 1000 ms over 60 frames
				// gives 16.67 ms, drawn as 60.0.
				fpsAverage = (float) fpsWindowMs / fpsCount;
				// These hold frame times, not rates, so 1000 / maxFps is the lowest rate shown and
				// 1000 / minFps the highest.
				minFps = minFrameTime;
				maxFps = maxFrameTime;

				fpsWindowMs = 0L;
				fpsCount = 0L;
				minFrameTime = 1000000L;
				maxFrameTime = 0L;
			}
			GlRenderer.setTextColorRgb(1.0f, 1.0f, 1.0f);
			GlRenderer.useProgram(GlRenderer.fontProgram);
			GlRenderer.setupScreen();

			GlRenderer.drawString(
					0,
					0,
					IoUtils.format(
							"%.1f  (%.1f - %.1f) R",
							1000.0f / fpsAverage,
							1000.0f / maxFps, 1000.0f / minFps));
			GlRenderer.drawString(GlRenderer.screenWidth / 2, 0, IoUtils.format(
					"click = %.1f  %.1f", GameGLView.touchDownX,
					GameGLView.touchDownY));

			GlRenderer.useProgram(GlRenderer.alphaProgram);

			GlRenderer.setupScreen();
			GlRenderer.drawSprite(0.0f, 0.0f, 0.02734375f, 0.02734375f, (int) GameGLView.touchDownX, (int) GameGLView.touchDownY, 7, 7, renderer.uiTexture);

		}

		renderer.update(frameDelta);
		renderer.draw();
		disposeCurrentEffect();
		// Game over once the level passes 3, or at level 3 when the current tile is locked.
		if (drawPending) {
			int c = level.index;
			if (c > 3
					|| (c == 3 && focusCell.locked)) {
				setMode(MODE_GAME_OVER);
			}
		}

		elapsedTotal += frameDelta;
		if (bonusTimer > 0) {
			bonusTimer -= frameDelta;
			if (bonusTimer < 0) {
				bonusTimer = 0;

			}
		}
		throttleFrame();

		// The cast applies to the sum before the modulo, so animTick stays in 0..3999 for
		// non-negative input; 3990 plus a 16 ms frame gives 6.
		frameCounter = (int) (frameCounter + frameDelta) % 4000;

	}
	void clearSelection(StepController a) {
		if (activeLayer == a) {
			activeLayer = null;

		}
	}

    /**
     * Writes the start position and rotation into data and rebuilds data.matrix, so the passed
     * Card itself is changed.
     */
    MapObject2 createEffect(
            BaseMarker post, DungeonCard data, float startX, float startY, float startZ,
            float rotX, float rotY, float rotZ, float rotW,
            float velX, float velY, float velZ,
            float maxSpeed, SpawnRecord bounds) {
        ThrownProjectile sec = new ThrownProjectile();

        data.positionX = startX; data.positionY = startY; data.radius = startZ;
        data.offsetX = rotX; data.offsetY = rotY; data.cosAngle = rotZ; data.sinAngle = rotW;
        MathUtil.setRotationTranslation(rotX, rotY, rotZ, rotW,
                startX, startY, startZ, data.matrix);

        sec.position = data;
        sec.marker = post;
        // A null bounds falls back to data.computeSize().
        sec.spawn = (bounds != null) ? bounds : data.computeSize();
        sec.posX = velX;
        sec.posY = velY;
        sec.posZ = velZ;
        // Speed is the length of the velocity; (3, 4, 0) gives 5.
        sec.prevY = (float) Math.sqrt((velX * velX)
                + (velY * velY) + (velZ * velZ));
        sec.prevX = maxSpeed;

        return sec;
    }

    class LevelCode {
        int kCount;
        int lCount;
        int nCount;
        int sCount;
        int depth;
        int flags;
        int iCount;
        int rCount;
        int mCount;
        int xCount;
        int pCount;
        int dCount;
        int eCount;
        int pageNumber;
        int actionNumber;
        int qualityNumber;
        int hCountTotal;
        int lastState;
        int previousState;

        LevelCode() {
        }

        /**
         * Values above 9999 print as "0000". buildCode only calls this for values above zero.
         */
        String formatNumber(int value) {
            if (value > 9999) {
                return "0000";
            } else {
                return String.valueOf(value);
            }
        }

        /**
         * Bumps dCount, which buildCode writes after 'd'.
         */
        void incrementLCount() {
            dCount = dCount + 1;
        }

        /**
         * Bumps eCount, written after 'e'.
         */
        void incrementNCount() {
            eCount = eCount + 1;
        }

        void reset() {
            kCount = 0;
            lCount = 0;
            nCount = 0;
            sCount = 0;
            depth = 0;
            flags = 0;
            iCount = 0;
            rCount = 0;
            mCount = 0;
            xCount = 0;
            pCount = 0;
            dCount = 0;
            eCount = 0;
        }

        /**
         * Only 1..5 have names; anything else, including 0, gives "-".
         */
        String lookupMode(int index) {
            if ((index >= 1) && (index <= 5))
                return modeNames[index - 1];
            return "-";
        }

        String lookupVersion(int index) {
            if ((index >= 1) && (index <= 32))
                return versionNames[index - 1];
            return "-";
        }

        /**
         * Accepts 1..10 and 128..130; 128 maps to suffixNames[0].
         */
        String lookupClass(int index) {
            if ((index >= 1) && (index <= 10))
                return classNames[index - 1];
            if ((index >= 128) && (index <= 130))
                return suffixNames[index - 128];
            return "-";
        }

        /**
         * Builds "/P<pageNumber>a<actionNumber>" followed by optional sections, each a letter and
         * a number, written only when that count is above zero. It ends with reset(), so a second
         * call with no new events drops the count sections but repeats the page, action, H part,
         * state letters and quality, which reset() leaves alone.
         */
        String buildCode() {
            StringBuilder builder = new StringBuilder(256);
            builder.append('/');

            builder.append('P').append(pageNumber)
                    .append('a').append(actionNumber);
            if (depth > 0) {
                builder.append('D');
                builder.append(formatNumber(depth));
                // The high byte picks the branch and the low 24 bits are the value. 0x01000005
                // gives "m" plus versionNames[4], "gw". 0x02000301 has 0x03 in its second byte, so
                // it gives "m" plus classNames[0], "fb". 0x02000101 gives "pfb".
                final int modeFlag = flags & 0xFF000000;
                int valueFlag = flags & 0xFFFFFF;
                switch (modeFlag) {
                    case 0x01000000:
                        builder.append('m');
                        builder.append(lookupVersion(valueFlag));
                        break;
                    case 0x02000000:
                        if ((flags & 0xFF00) == 0x300)
                            builder.append('m');
                        else
                            builder.append('p');
                        builder.append(lookupClass(flags & 0xFF));
                        break;
                    default:
                        builder.append('o');
                        builder.append(lookupMode(valueFlag));
                        break;
                }
            }
            if (kCount > 0) {
                builder.append('K');
                builder.append(formatNumber(kCount));
            }
            if (iCount > 0) {
                builder.append('i');
                builder.append(formatNumber(iCount));
            }
            if (rCount > 0) {
                builder.append('r');
                builder.append(formatNumber(rCount));
            }
            if (mCount > 0) {
                builder.append('m');
                builder.append(formatNumber(mCount));
            }
            if (xCount > 0) {
                builder.append('x');
                builder.append(formatNumber(xCount));
            }
            if (pCount > 0) {
                builder.append('p');
                builder.append(formatNumber(pCount));
            }
            if (dCount > 0) {
                builder.append('d');
                builder.append(formatNumber(dCount));
            }
            if (eCount > 0) {
                builder.append('e');
                builder.append(formatNumber(eCount));
            }
            if (pageNumber > 0) {
                builder.append('w');
                // Reads pathIds[0..pageNumber-1]. pathIds has four entries, so pageNumber must
                // stay at or below 4 or this throws ArrayIndexOutOfBoundsException.
                for (int index = 0; index < pageNumber; ++index) {
                    int value = pathIds[index];
                    builder.append(encodeItem(value));
                }
            }
            if (nCount > 0) {
                builder.append('N');
                builder.append(formatNumber(nCount));
            }
            if (lCount > 0) {
                builder.append('L');
                builder.append(formatNumber(lCount));
            }
            if (sCount > 0) {
                builder.append('S');
                builder.append(formatNumber(sCount));
            }
            // hCountTotal, the two state letters and qualityNumber follow each other with no
            // separator. For example, difficulty 2, states 1 then 4 and level 3 give "H2nk3".
            builder.append('H');
            builder.append(hCountTotal);
            // State before the last one
            if ((previousState >= 1) && (previousState <= 5))
                builder.append(letters[previousState - 1]);
            else
                builder.append('-');
            // Last state
            if ((lastState >= 1) && (lastState <= 5))
                builder.append(letters[lastState - 1]);
            else
                builder.append('-');

            builder.append(qualityNumber);

            reset();
            return builder.toString();
        }
        final String[] modeNames = {"do", "tr", "fa", "sp", "ms"};
        final String[] versionNames = {
                "ra", "gb", "gt", "gs", "gw", "sp", "li", "bl",
                "bb", "ms", "wd", "gy", "sn", "mm", "sk", "sa",
                "os", "wz", "wo", "rb", "bu", "tr", "th", "dr",
                "bt", "go", "gh", "fe", "sq", "dm", "om", "lc"
        };
        final String[] classNames = {"fb", "mb", "eb", "ic", "ps",
                "pc", "fl", "ws", "Fl", "Fb"};
        final String[] suffixNames = {"it", "st", "ar"};

        final char[] letters = { 'n', 'l', 's', 'k', 'd' };

        // Id recorded for each slot, -1 when the slot is empty
        int[] pathIds = { -1, -1, -1, -1 };

        final String separator = "-";

        /** Converts an item id into its two-letter code.
         * @param itemID An item id.
         * @return Text for the id.
         */
        String encodeItem(int itemID) {
            // Ids not listed here give "x-".
            switch (itemID) {
                case -1:
                    return ("ha");
                case 0x61:
                    return ("b2");
                case 0x4F:
                    return ("f1");
                case 0x01:
                    return ("d1");
                case 0x4D:
                    return ("m1");
                case 0x4E:
                    return ("m2");
                case 0x2a:
                    return ("a3");
                case 0x6B:
                    return ("a4");
                case 0x05:
                    return ("a1");
                case 0x6E:
                    return ("a2");
                case 0x29:
                    return ("b1");
                case 0x6C:
                    return ("b3");
                case 0x6D:
                    return ("b4");
                case 0x43:
                    return ("s3");
                case 0x6A:
                    return ("s2");
                case 0x28:
                    return ("s1");
                case 0x9F:
                    return ("p1");
                case 0x3a:
                    return ("w1");
                case 0x6F:
                    return ("w2");
                case 0x70:
                    return ("w3");
                default:
                    return "x-";
            }
        }

        /** Records a given flags value. */
        void setFlags(int flags) {
            this.flags = flags;
        }

        /**
         * Each recordState method bumps one count and moves lastState into previousState, so
         * buildCode shows the last two states. State 4 prints as 'k' through letters[3].
         */
        void recordStateFour() {
            kCount += 1;
            previousState = lastState;
            lastState = 4;
        }

        /**
         * Bumps depth, which also turns on the 'D' section and its flags part.
         */
        void recordStateFive() {
            depth += 1;
            previousState = lastState;
            lastState = 5;
        }

        void recordStateTwo() {
            lCount += 1;
            previousState = lastState;
            lastState = 2;
        }

        /**
         * Bumps xCount, written after 'x'.
         */
        void incrementJCount() {
            xCount = xCount + 1;
        }

        /**
         * Bumps pCount, written after 'p'.
         */
        void incrementKCount() {
            pCount = pCount + 1;
        }

        /**
         * Bumps mCount, the count section written after 'm', not the one inside the 'D' part.
         */
        void incrementICount() {
            mCount = mCount + 1;
        }

        /**
         * Bumps rCount, written after 'r'.
         */
        void incrementHCount() {
            rCount = rCount + 1;
        }

        /**
         * Bumps iCount, written after 'i'.
         */
        void incrementGCount() {
            iCount = iCount + 1;
        }

        void recordStateThree() {
            sCount += 1;
            previousState = lastState;
            lastState = 3;
        }

        void recordStateOne() {
            nCount += 1;
            previousState = lastState;
            lastState = 1;
        }

        /** Captures the current settings, slot and tile state. */
        void captureState() {
            hCountTotal = settings.difficulty;
            if (entityList != null) {
                pageNumber = entityList.slotCount;
                actionNumber = entityList.busyCount;
                // pageNumber comes from entityList.slotCount and indexes pathIds, so a slotCount
                // above 4 throws here. Entries past pageNumber keep older ids, but buildCode never
                // reads them.
                for (int index = 0; index < pageNumber; ++index) {
                    DungeonCard data = entityList.slots[index].slotBody;
                    // An empty slot records -1, which encodeItem writes as "ha".
                    if (data != null)
                        pathIds[index] = data.data.id;
                    else
                        pathIds[index] = -1;
                }
            } else {
                pageNumber = 0;
                actionNumber = 0;
            }
            // Without a current tile the quality number is 0.
            if (focusCell != null)
                qualityNumber = focusCell.level;
            else
                qualityNumber = 0;
        }
    }

    class ProgressBar {
        /** Progress 0..1f, set from the loading thread, consumed on render. */
        volatile float progress;
        /**
         * Loader thread result: 0 start asked (start2), 1 running, 2 done, 3 read error, 4
         * interrupted.
         */
        volatile int stateC = -1;
        /**
         * Billing check worker (startWorker): 1 while it runs, then 2, 3 or 4 for a positive,
         * negative or zero reply.
         */
        volatile int stateD = -1;
        /**
         * Third start-up result that updateState waits for: 1 pending, 3 noted as an error flag, 4
         * aborts the start.
         */
        volatile int stateE = -1;
        /**
         * Start-up step that updateState walks (1 load, 2 billing, 3 third result and fade); 4 while
         * textures reload.
         */
        int lastIndex = -1;
        /**
         * Set to abort a running load or to restart it; the loaders stop quietly at their next
         * check.
         */
        volatile boolean ready = false;
        /** Fade-in time left in ms, counts down from 2000. */
        int remainingMs = 0;
        /** Current spinner frame index. */
        int frame = 0;

        /**
         * Only 0 or 2 is returned; a rounded scale below 1.5 uses 0.
         */
        private int pickScale() {
            float s = GlRenderer.getRoundedScale();
            return (s < 1.5f) ? 0 : 2;
        }
        private void createSprites() {
            int sc = pickScale();
            leftSprite = loadSpriteFrame(batchDelta, 0, sc, true, true, true);
            rightSprite = loadSpriteFrame(batchDelta, 1, sc,
                    true, true, true);
        }
        private void releaseSprites() {
            GlRenderer.releaseTexture(leftSprite);
            leftSprite = null;

            GlRenderer.releaseTexture(rightSprite);
            rightSprite = null;
        }

        boolean isAnimating() {
            return remainingMs > 0;
        }
        Texture leftSprite;
        Texture rightSprite;

        int barX;
        int barY;
        int barWidth;
        int barHeight;


        int layoutX;
        int layoutY;
        int trackWidth;
        int trackHeight;

        long lastTime;
        int counterT;
        int counterU;
        int counterV;


        /**
         * Must run before draw(), which uses the sprites loaded here. It also starts the 2000 ms
         * fade.
         */
        void start2() {
            createSprites();

            progress = 0f;
            stateC = 0;
            lastIndex = 0;

            // With scaleToInt returning its argument on an 800x480 screen, the panel (barX, barY)
            // lands at (272, 152) at 256x128, and the bar (layoutX, layoutY) at (336, 322) at
            // 128x20.
            barWidth = GlRenderer.scaleToInt(128);
            barHeight = GlRenderer.scaleToInt(20);
            int swc = GlRenderer.scaleToInt(4);
            trackWidth = GlRenderer.scaleToInt(256);
            trackHeight = GlRenderer.scaleToInt(128);

            // Panel centered, raised by the bar's height and a margin.
            barX = (GlRenderer.screenWidth - trackWidth) / 2;
            barY = (GlRenderer.screenHeight - trackHeight) / 2
                    - barHeight - swc;
            int dstY = GlRenderer.scaleToInt(42);
            // Bar below the panel, kept on screen.
            layoutY = Math.min(barY + trackHeight + dstY,
                    GlRenderer.screenHeight - barHeight);
            layoutX = barX + (trackWidth - barWidth) / 2;

            remainingMs = 2000;
            lastTime = currentTime();
            frame = 0;
            counterT = GlRenderer.scaleToInt(10);
            counterU = GlRenderer.scaleToInt(10);
            counterV = GlRenderer.scaleToInt(114);
        }

        /** Draws the loading screen. */
        void draw() {
            GlRenderer.clearScreen();

            GlRenderer.useProgram(GlRenderer.alphaProgram);
            GlRenderer.setupScreen();

            GlRenderer.setUniformAlpha(1f);
            GlRenderer.drawSprite(barX, barY, trackWidth, trackHeight,
                    leftSprite);

            // Bar alpha: hidden for the first second, then fades in.
            float leftAlpha = 1f;
            // Alpha stays 0 for the first 1000 ms, then rises linearly; 500 ms left gives 0.5.
            // Time is measured from the previous draw, so a long stall between frames can end the
            // fade in one step.
            if (remainingMs > 0) {
                if (remainingMs <= 1000)
                    leftAlpha = 1f - remainingMs / 1000f;
                else
                    leftAlpha = 0f;

                long now = currentTime();
                long delta = now - lastTime;
                lastTime = now;

                remainingMs = (int) (remainingMs - delta);
                // Clamping lets isAnimating() turn false and keeps the alpha math away from
                // negative time.
                if (remainingMs < 0) {
                    remainingMs = 0;
                }
            }
            GlRenderer.setUniformAlpha(leftAlpha);

            float paddedWidth = GlRenderer.scaleToFloat(104);
            // At scale 1 the filled width runs from 12 at progress 0 to 116 at progress 1, leaving
            // 116 down to 12 of the 128-wide bar for the second quad.
            float drawWidth = GlRenderer.scaleToFloat(12) + progress * paddedWidth;

            float remainingWidth = barWidth - drawWidth;

            // The texture split follows progress: 0.09375 at 0 and 0.90625 at 1.
            float t0 = progress * 0.8125f + 0.09375f;
            float t1 = 0.34375f, t2 = 0.3125f;

            GlRenderer.drawSprite(0f, t1,
                    t0, t2,
                    layoutX, layoutY,
                    drawWidth, barHeight,
                    rightSprite);

            GlRenderer.drawSprite(t0, 0f,
                    1f - t0, t2,
                    layoutX + drawWidth, layoutY,
                    remainingWidth, barHeight,
                    rightSprite);

            // Spinner on the leading edge.
            if (drawWidth < counterU)
                drawWidth = counterU;
            else if (drawWidth > counterV)
                drawWidth = counterV;

            // Six spinner frames, each 0.078125 of the texture wide, so frame 5 starts at
            // 0.390625. The frame steps once per draw call, not per unit of time.
            t1 = frame * 0.078125f;
            t0 = 0.6875f;
            t2 = 0.078125f;
            float t3 = 0.3125f;

            GlRenderer.drawSprite(t1, t0, t2, t3,
                    layoutX + drawWidth - counterT * 0.5f, layoutY,
                    counterT, barHeight,
                    rightSprite);

            if (++frame == 6)
                frame = 0;
        }

        /** Releases the sprites and resets the state. */
        void stop() {
            releaseSprites();

            progress = 0f;
            stateC = -1;
            lastIndex = -1;
        }
    }

    /** Background loader for the textures and the remaining resources. */
    class SpriteLoader implements Runnable {
        /**
         * Thread.interrupted() clears the flag as it reads it, so each interrupt is reported once.
         */
        private void checkInterrupted() throws InterruptedException {
            if (Thread.interrupted())
                throw new InterruptedException();
        }

        /**
         * Progress moves through 0.02, 0.03 and 0.04 between groups. animFrames needs at least 19
         * slots, filled from frames 15..33.
         */
        void loadSprites() throws InterruptedException {
            slotUniform = loadTowerFrame(2, 1, true, true, false);
            slotVictor = loadTowerFrame(2, 2, true, true, false);
            slotWhiskey = loadTowerFrame(2, 6, true, true, false);
            slotXray = loadTowerFrame(2, 12, true, true, false);
            slotYankee = loadTowerFrame(2, 13, true, true, false);
            gameState.progress = 0.02f;

            panelAlpha = loadTowerFrame(2, 4, true, true, false);
            panelBravo = loadTowerFrame(2, 7, true, true, false);
            panelCharlie = loadTowerFrame(2, 5, true, true, false);
            slotZulu = loadTowerFrame(2, 3, true, true, false);
            panelDelta = loadTowerFrame(2, 8, true, true, false);
            gameState.progress = 0.03f;

            panelEcho = loadTowerFrame(2, 9, true, true, false);
            panelFoxtrot = loadTowerFrame(2, 34, true, true, false);
            panelGolf = loadTowerFrame(2, 35, true, true, false);
            panelHotel = loadTowerFrame(2, 36, true, true, false);
            for (int i = 0; i < 19; i++)
                panels[i] = loadTowerFrame(2, 15 + i, true,
                        true, false);

            panelJuliett = loadTowerFrame(2, 14, true, true, false);
            panelKilo = loadTowerFrame(2, 10, true, true, false);
            panelLima = loadTowerFrame(2, 11, true, false,
                    true);

            gameState.progress = 0.04f;
            checkInterrupted();
        }

        /**
         * Each stage first checks ready. Once ready is set, loading stops quietly and run() still
         * reports stateC 2.
         */
        void loadStages() throws InterruptedException {
            gameState.progress = 0.05f;
            if (gameState.ready)
                return;
            if (entityList != null)
                entityList.releaseAll();

            checkInterrupted();
            if (gameState.ready)
                return;
            loadSpriteSheetA(slotTango);

            gameState.progress = 0.1f;
            checkInterrupted();
            if (gameState.ready)
                return;
            reloadTextures(0.4f);

            gameState.progress = 0.5f;
            checkInterrupted();
            if (gameState.ready)
                return;
            loadSoundsProgressively(0.3f);

            gameState.progress = 0.8f;
            checkInterrupted();
            if (gameState.ready)
                return;
            updateEntities(0.2f);

            gameState.progress = 1.0f;
            checkInterrupted();
        }

        @Override
        public void run() {
            try {
                loadSprites();
                loadStages();

                // stateC 2 means finished and 4 means interrupted. MapLoader also uses 3 for a
                // read error.
                gameState.stateC = 2;
            } catch (InterruptedException e) {
                gameState.stateC = 4;
            }
            // gameThread is cleared under dataLock on both paths, after the state is set.
            dataLock.lock();
            gameThread = null;
            dataLock.unlock();
        }
    }

    class MapLoader implements Runnable {
        private void checkInterrupted() throws InterruptedException {
            if (Thread.interrupted())
                throw new InterruptedException();
        }

        private void loadSprites() throws InterruptedException {
            slotUniform = loadTowerFrame(2, 1, true, true, false);
            slotVictor = loadTowerFrame(2, 2, true, true, false);
            slotWhiskey = loadTowerFrame(2, 6, true, true, false);
            slotXray = loadTowerFrame(2, 12, true, true, false);
            slotYankee = loadTowerFrame(2, 13, true, true, false);
            gameState.progress = 0.02f;

            panelAlpha = loadTowerFrame(2, 4, true, true, false);
            panelBravo = loadTowerFrame(2, 7, true, true, false);
            panelCharlie = loadTowerFrame(2, 5, true, true, false);
            slotZulu = loadTowerFrame(2, 3, true, true, false);
            panelDelta = loadTowerFrame(2, 8, true, true, false);
            gameState.progress = 0.03f;

            panelEcho = loadTowerFrame(2, 9, true, true, false);
            panelFoxtrot = loadTowerFrame(2, 34, true, true, false);
            panelGolf = loadTowerFrame(2, 35, true, true, false);
            panelHotel = loadTowerFrame(2, 36, true, true, false);
            for (int i = 0; i < 19; i++)
                panels[i] = loadTowerFrame(2, 15 + i, true,
                        true, false);

            panelJuliett = loadTowerFrame(2, 14, true, true, false);
            panelKilo = loadTowerFrame(2, 10, true, true, false);
            panelLima = loadTowerFrame(2, 11, true, false,
                    true);

            gameState.progress = 0.04f;
            checkInterrupted();
        }

        /**
         * Kept in a field so run() can close it when loadMap exits by exception.
         */
        private DataInputStream stream = null;

        void loadMap(String name) throws IOException,
                InterruptedException {
            byte[] header = new byte[4];
            stream = new DataInputStream(new BufferedInputStream(activity.getAssets().open(name)));

            // Skip the header and the two fields after it.
            stream.readFully(header);
            IoUtils.readLittleUnsignedShort(stream);
            IoUtils.readLittleUnsignedShort(stream);

            // loadResources reads from the same stream, so it must come after the header fields
            // and before the chunk count.
            loadResources(stream);

            int chunks = IoUtils.readLittleInt(stream);
            // Layer 0 exists before any chunk is read, and index starts at 0 to match it, so
            // kind-0 chunks need no lookup.
            layerList = new AttackQueue();
            SectorManager curSprides = new SectorManager();
            layerList.add(curSprides);

            gameState.progress = 0.05f;
            checkInterrupted();
            int index = 0;
            for (int j = 0; j < chunks; j++) {
                Cell tp = readEntity4(stream);
                if (tp.kind != index) {
                    // Pads the list so tp.kind is a valid index. With one layer and kind 3, three
                    // layers are added, giving four.
                    if (layerList.actions.size() <= tp.kind) {
                        // We need to add missing layers
                        int numMissing = 1 +
                                (tp.kind - layerList.actions.size());
                        for (int h = 0; h < numMissing; ++h)
                            layerList.add(new SectorManager());
                    }
                    curSprides = (SectorManager) layerList.actions.get(tp.kind);
                    index = tp.kind;
                }

                // A level-1 chunk becomes the current layer and tile. Its origin is added to
                // posX/posY, not assigned, so earlier values and any further level-1 chunks
                // accumulate.
                if (tp.level == 1) {
                    level = curSprides;
                    focusCell = tp;
                    posX += tp.originX;
                    posY += tp.originY;
                }

                curSprides.registerChunk(tp);
                // With 20 chunks, chunk 10 sets 0.525 and the last reaches 0.9525; 1.0 is set
                // after the loop. Zero chunks skips the loop and the division.
                gameState.progress = 0.05f + j * 0.95f / chunks;
                checkInterrupted();
            }
            gameState.progress = 1.0f;

            // One timer per layer, zeroed. Neighbors are linked only after every chunk is
            // registered.
            index = layerList.actions.size();
            timings = new long[index];
            for (int j = 0; j < index; ++j) {
                ((SectorManager) layerList.actions.get(j)).linkNeighbors();
                timings[j] = 0;
            }

            stream.close();
            stream = null;
            checkInterrupted();
        }

        @Override
        public void run() {
            try {
                stream = null;
                loadSprites();
                try {
                    // A missing or truncated asset ends in the IOException branch, with stateC 3.
                    loadMap("DungeonMap.map");
                    gameState.stateC = 2;
                } catch (IOException e) {
                    e.printStackTrace();
                    IoUtils.closeInputStream(stream);
                    stream = null;
                    gameState.stateC = 3;
                }
            } catch (InterruptedException e) {
                IoUtils.closeInputStream(stream);
                stream = null;
                gameState.stateC = 4;
            }
            dataLock.lock();
            gameThread = null;
            dataLock.unlock();
        }
    }
}
