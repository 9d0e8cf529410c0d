package com.rendavan.dungeons;

import android.app.AlertDialog;
import android.content.DialogInterface;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Central game object. tick() drives a state machine on gameState2. The startup states are -3
 * (start sync), -2 (wait for sync) and -1 (show notices). Then come 0 (menu), 1 (loading), 2 (in
 * game), 3 (idle) and 10 (switch to loading). Before that machine runs, a pending resume sequence
 * in resumeStage has to finish.
 */
class Game {

    // direction seen from the neighbouring cell
    static final int[] OPPOSITE_DIRECTION = {1, 0, 3, 2};
    static final GridAnimation gridAnimation = new GridAnimation(4, 4, 2, 0.5F, 500);
    static final float[] TILT_ROTATION = {0.70710677F, 0.0F, 0.0F, 0.70710677F};
    static float[] baseRotation = {0.0F, 0.0F, 0.0F, 1.0F};
    static float[] turnRotation = {0.0F, 0.0F, 0.70710677F, 0.70710677F};
    static final Animation stepAnimation = new Animation(4, 2, 0.5F, 500);
    static final Animation slowAnimation = new Animation(4, 2, 0.5F, 1000);
    static final Animation turnAnimation = new Animation(4, 2, 0.5F, 500);
    static final Animation attackAnimation = new Animation(4, 2, 0.5F, 600);
    static final Animation hitAnimation = new Animation(4, 2, 0.5F, 500);
    Sound clickSound;
    Sound stepSound;
    Sound pickupSound;
    Mesh wallMesh;
    Sound dropSound;
    Mesh floorMesh;
    Sound hitSound;
    Sound impactSound;
    Sound swingSound;
    Sound missSound;
    long elapsedMicros;
    Sound openSound;
    Sound closeSound;
    Sound levelUpSound;
    Sound deathSound;
    Sound spellSound;
    Sound alarmSound;
    int displayWidth;
    Sound throwSound;
    int displayHeight;
    Config config;
    int turnCount;
    MusicList musicList;
    Sound trapSound;
    StringTable stringTable;
    LevelLoader levelData;
    ItemTable defaults;
    Renderer renderer;
    float viewAngle;
    Cell currentTile;
    float viewScale;
    Mesh ceilingMesh;
    float cameraZ2;
    Overlay entityList = null;
    long elapsedTotal;
    private long lastSaveTime;
    SpritePool2 listenerA;
    float facingX;
    float facingY;
    float moveProgress;
    float turnProgress;
    int keyState;
    long frameDelta;
    int gameState2;
    int suspendCount;
    volatile boolean stopRequested;
    volatile int pendingCommand;
    int resumeStage;
    final RenderLock frameLock;
    boolean paused;
    boolean drawPending;
    boolean surfaceReady;
    boolean stopping;
    boolean updating;
    boolean restartRequested;
    AtomicInteger updateLock;
    int runCounter;
    int countP2;
    int stageCounter;
    int roundCounter;
    Controller controller;
    FrameClock frameClock;
    int dialogCount;
    float[] cameraMatrix;
    private final int[] inputCodes;
    private final int[] inputValues;
    final Scheduler scheduler;
    final RenderLock stateLock;
    int noticeFlags;
    final Flags flagLock;
    int countQ2;
    Cell3[] sprites;
    int bonusCount2;
    int activeCount;
    float timeScale;
    int debugFlags;
    Hud hud;
    EventPool particleSystem;
    final SyncTask syncTask;
    MainActivity activity;
    String currentMapName;

    class LabelInfo {
        int index;
        String label;
    }

    void restartClock() {
        resetTimers();
        elapsedMicros = currentTime();
        frameClock.reset();
    }

    void resetState() {
        stateLock.acquire();
        changeState(1, -1, null);
        stateLock.release();
    }

    /**
     * Only kinds 3, 4 and 5 do anything. The backup step runs first, on the calling thread. The
     * dialog is built in runOnUiThread because Android dialogs must be created on the UI thread.
     */
    void applyRenderFlags(int kind) {
        if (kind == 3) {
            handleBackupStep(kind);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Game.this.activity);
                    builder.setTitle(Text.noticeTitle);
                    builder.setMessage(Text.accountNotice);
                    // Not cancelable, so OK is the only way out, and it always ends the game.
                    builder.setCancelable(false);
                    builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Game.this.finishGame();
                        }
                    });
                    builder.create().show();
                }
            });
        } else if (kind == 4) {
            handleBackupStep(kind);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Game.this.activity);
                    builder.setTitle(Text.noticeTitle);
                    builder.setMessage(Text.dataNotice);
                    builder.setCancelable(false);
                    builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Game.this.finishGame();
                        }
                    });
                    builder.create().show();
                }
            });
        } else if (kind == 5) {
            handleBackupStep(kind);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Game.this.activity);
                    builder.setTitle(Text.noticeTitle);
                    builder.setMessage(Text.updateNotice);
                    builder.setCancelable(false);
                    builder.setNegativeButton(Text.quitLabel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Game.this.finishGame();
                        }
                    });
                    // With a null listener, "later" just dismisses the dialog and play continues.
                    builder.setNeutralButton(Text.laterLabel, null);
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
        Lane unit = entityList.slots[slot];
        if (unit.isReady()) {
            int facing = getFacing();
            Fixture fixture = currentTile.findFixture(1.0F, 1.0F, facing);
            if (fixture != null) {
                int action = unit.getActionType();
                if (action == 4) {
                    performSpecial(unit, facing, action);
                } else if (!Weapon.isUsable(action) && !unit.isRanged()) {
                    unit.finishAction(true);
                    playSound(swingSound);
                } else {
                    useFixture(unit, currentTile, fixture);
                }
                return;
            }
            Cell next = currentTile.getAdjacent(facing);
            if (next != null) {
                int action = unit.getActionType();
                if (action == 4) {
                    performSpecial(unit, facing, action);
                    return;
                }
                if (!Weapon.isUsable(action) && !unit.isRanged()) {
                    Cell here = currentTile;
                    // The fixture is looked up in the neighbour's frame. The player's position is
                    // moved into that frame, and the side is flipped so it is the side facing the
                    // player.
                    if (next.findFixture(here.x - next.x + 1.0F, here.y - next.y + 1.0F, OPPOSITE_DIRECTION[facing]) != null) {
                        unit.finishAction(true);
                        playSound(swingSound);
                        return;
                    }
                    // Only the first creature counts, and only while it is strictly inside the
                    // cell's 0–2 square.
                    if (next.creatures.size() > 0) {
                        Creature target = (Monster) next.creatures.get(0);
                        float targetX = target.x;
                        if (targetX > 0.0F && targetX < 2.0F) {
                            float targetY = target.y;
                            if (targetY > 0.0F && targetY < 2.0F) {
                                unit.finishAction(true);
                                playSound(swingSound);
                                return;
                            }
                        }
                    }
                } else {
                    Cell here = currentTile;
                    Fixture facingFixture = next.findFixture(here.x - next.x + 1.0F, here.y - next.y + 1.0F, OPPOSITE_DIRECTION[facing]);
                    if (facingFixture != null) {
                        useFixture(unit, next, facingFixture);
                        return;
                    }
                    if (next.creatures.size() > 0) {
                        Monster target = (Monster) next.creatures.get(0);
                        float targetX = target.x;
                        if (targetX > 0.0F && targetX < 2.0F) {
                            float targetY = target.y;
                            if (targetY > 0.0F && targetY < 2.0F) {
                                Event held = unit.getHeldEvent();
                                if (held != null) {
                                    unit.setActionResult(attackWith(target, held, facing));
                                    playSound(swingSound);
                                    playSound(hitSound);
                                } else {
                                    playSound(swingSound);
                                }
                                return;
                            }
                        }
                    }
                }
            } else {
                int action = unit.getActionType();
                if (action == 4) {
                    performSpecial(unit, facing, action);
                    return;
                }
            }
            // Reached when nothing in front took the action. The action finishes with false.
            unit.finishAction(false);
            playSound(swingSound);
        }
    }

    void continueWhat() {
        if (getAnimState() > 0) {
            startNewGame();
        }
        else {
            showToast(Text.noSaveWarning);
        }
    }

    /**
     * The two zeros are literal, not padding. So 3 gives "Save.003" and 12 gives "Save.0012".
     * Anything below 1 maps to slot 1.
     */
    String saveFileName(int which) {
        return (which >= 1 ? DataReader2.format("Save.00%d", which) : "Save.001");

    }

    void loadViewState() {
        renderer.initAnimation();
    }

    /**
     * Nothing happens beyond clearing listeners when gameState2 is negative. State 0 goes through
     * setCurrentLevel, and positive states load the dungeon directly.
     */
    void startGame(int control, int nextLevelIndex, String labelt) {
        listenerA.clearAll();
        LabelInfo linfo = new LabelInfo();
        linfo.index = nextLevelIndex;
        linfo.label = labelt;

        if (gameState2 == 0) {
            resetLogic();
            setMotion(control, true);
            setCurrentLevel(linfo);

        }
        else if (gameState2 > 0) {
            resetLogic();
            setViewMode(control);
            loadDungeonState(linfo);
            updateViewOffset(true);
        }

    }

    /**
     * The flags are read and cleared under flagLock. Handling happens outside the lock, so bits
     * set by other threads meanwhile wait for the next call.
     */
    void processPendingFlags() {
        int check;
        synchronized (flagLock) {
            check = flagLock.value;
            flagLock.value = 0;
        }

        if (check != 0) {
            if ((check & 1) != 0) {
                showLoading();
            }
            if ((check & 2) != 0) {
                handleEvents();
            }
            // Event 3 is posted only when bits 16 and 32 are both set.
            if ((check & 16) != 0 && (check & 32) != 0) {
                postEvent(3);
            }
            if ((check & 128) != 0) {
                refreshWorld();
            }
        }


    }

    /**
     * A nonzero countQ2 decides everything, and index is then ignored. Otherwise index 0 and a
     * zero or too-large bonusCount2 both start the stage. The difficulty timers are applied only
     * when index is 0 or bonusCount2 is 0.
     */
    void scrollViewBack(final int index) {
        if (countQ2 > 0) {
            if (countQ2 == 1) {
                setupStage(1, null, 0);
            }
            else if (countQ2 == 2) {
                loadSaveSlots(5);
                renderer.showSaveSlots();
            }
        }
        else {
            if (index == 0) {
                setupStage(1, null, 1);
                applyDifficultyTimers();
            }
            else if (bonusCount2 == 0 || bonusCount2 > activeCount) {
                setupStage(1, null, 2);
                if (bonusCount2 == 0) {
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
        resetDungeon();
        // A failed map load is only logged. Setup continues with whatever state resetDungeon left.
        try {
            loadMap("DungeonMap.map");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        Lane startUnit = createUnitTemplate(0, linfo.index, linfo.label);
        entityList.addSlot(startUnit);
        renderer.layoutSlots();
        // The debug bits are applied after the start unit is added so they reach it. Bit 1 resets
        // timeScale to 1, bit 2 sets mana to 1000 and bit 4 sets health to 98.
        int flags = this.debugFlags;
        if ((flags & 1) != 0) {
            timeScale = 1.0F;
        }
        if ((flags & 2) != 0) {
            for (int u = 0; u < entityList.slotCount; u++) {
                entityList.slots[u].setMana(1000);
            }
        }
        if ((this.debugFlags & 4) != 0) {
            for (int u = 0; u < entityList.slotCount; u++) {
                entityList.slots[u].setHealth(98);
            }
        }
        // The timers are reset after loading, so load time is not counted. The state becomes 1
        // (loading) before the restart is posted.
        elapsedTotal = 0L;
        elapsedMicros = currentTime();
        frameDelta = 0L;
        currentTile.updateAll();
        gameState2 = 1;
        countP2 = 0;
        stageCounter = 0;
        roundCounter = 0;
        runCounter = 0;
        postRestart();
    }

    void finishWithDialog(final int result) {
        // drawPending is set before the UI thread runs, so tick() stops updating right away. The
        // backup step runs only for a positive result.
        drawPending = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result > 0) {
                    Game.this.handleBackupStep(result);
                }
                Game.this.finishGame();
            }
        });
    }

    void showLoading() {
        renderer.handleState();
    }

    /**
     * The write order is the file format: short height, one byte partCount, the parts, short shape
     * index (-1 for none), then seven floats. The reader must read fields in this exact order.
     */
    void writeEntity(DataOutputStream out, Body body) throws IOException {

        out.writeShort(body.transform.height);
        // write() keeps only the low 8 bits, so the stored count is 0–255.
        out.write(body.partCount);
        for (int u = 0; u < body.partCount; u++) {
            writeNode(out, body.parts[u]);
        }
        if (body.shape != null) {
            out.writeShort(body.shape.index);
        }
        else {
            out.writeShort(-1);
        }
        out.writeFloat(body.positionX);
        out.writeFloat(body.positionY);
        out.writeFloat(body.height);
        out.writeFloat(body.offsetX);
        out.writeFloat(body.offsetY);
        out.writeFloat(body.cosAngle);
        out.writeFloat(body.sinAngle);

    }

    int getDifficulty() {
        return activity.getSettings().difficulty;
    }

    Event readEntity(DataInputStream in) throws IOException {
        // Positive refs name a shared table entry. -1 means an event stored inline that follows
        // immediately. Zero, other negatives and unknown high bytes give null.
        int ref = in.readInt();
        if (ref > 0) {
            // the high byte selects the table, the low three bytes the index
            int mod = ref & 0xFF000000;
            int index = ref & 0xFFFFFF;
            // 16777216 is 0x01000000, so high byte 1 means defaults.items. For example, 0x01000005
            // gives items[5]. 33554432 is 0x02000000, which means levelData.records.
            if (mod == 16777216) {
                return      this.defaults.items[index];
            }
            else if (mod == 33554432) {
                return this.levelData.records[index];
            }
        }
        else if (ref == -1) {
            // Inline events come from particleSystem and are filled from the stream. The stream
            // position must be at the event data.
            Event bullet = particleSystem.acquire();
            bullet.read(in);
            return bullet;
        }

        return null;
    }

    int playSoundAt(float x, float y, Sound sound) {
        return playPositionedSound(x, y, sound, 0);
    }

    /**
     * Cell coordinates span 0–2. A hit lying up to 0.5 past an edge enters the neighbour 0.2
     * inside its near edge. A hit farther out, within the 0.5–1.5 band, goes to the neighbour's
     * centre (1,1). Anything else misses.
     */
    boolean tryLaunch(Ray ray, boolean aimed) {
        float originX = ray.originX;
        Cell here = currentTile;
        float relX = originX - here.x;
        float relY = ray.originY - here.y;
        float t = Geometry.intersectRay(0.0F, 0.0F, 1.0F, 0.0F, relX, relY, ray.originZ, ray.dirX, ray.dirY, ray.dirZ);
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
                    float targetX = ray.endX;
                    Cell cell = currentTile;
                    float endX = targetX - cell.x;
                    float endY = ray.endY - cell.y;
                    if (side == 8) {
                        return launchFrom(cell, hitX, hitY, endX, endY, ray.endZ);
                    }
                    Cell neighbor = cell.getNeighbor(side);
                    if (neighbor != null) {
                        float nextEndX = ray.endX - neighbor.x;
                        float nextEndY = ray.endY - neighbor.y;
                        float endZ = ray.endZ;
                        if (currentTile.sideOf(endX, endY, endZ, hitX - nextEndX, hitY - nextEndY, -endZ) < 0.0F) {
                            return launchFrom(neighbor, hitX, hitY, nextEndX, nextEndY, ray.endZ);
                        }
                    } else if (edgeT >= 0.0F && ray.originZ + ray.dirZ * edgeT < 1.65F) {
                        float startX = ray.originX;
                        Cell current = currentTile;
                        float relStartX = startX - current.x;
                        return launchFrom(current, ray.dirX * edgeT + relStartX, ray.originY - current.y + edgeT * ray.dirY, endX, endY, ray.endZ);
                    }
                }
            }
        } else if (aimed) {
            // When the ray misses, an aimed throw can still hit the wall being faced. The ray must
            // point upward and stay within 0.25 of the facing axis.
            float facingY = this.facingY;
            int wallSide;
            if (facingY == 1.0F) {
                float dirX = ray.dirX;
                if (dirX > -0.25F && dirX < 0.25F && ray.dirZ > 0.0F) {
                    wallSide = 0;
                } else {
                    wallSide = -1;
                }
            } else {
                float facingX = this.facingX;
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
            if (wallSide >= 0 && currentTile.getWall(wallSide) != null) {
                Weapon weapon = entityList.getActiveWeapon();
                // Flat throws (dirZ up to 0.25) use speed 2.5 and final argument 4. Steeper ones
                // use 3.5 and 6.
                if (ray.dirZ <= 0.25F) {
                    float velocityX = this.facingX * 2.5F;
                    float velocityY = this.facingY * 2.5F;
                    float[] launch = getLaunchPoint(wallSide, weapon.style.id);
                    currentTile.addProjectile(createProjectile(entityList, weapon, 1.0F, 1.0F, 0.9F, launch[0], launch[1], launch[2], launch[3], velocityX, velocityY, 0.0F, 4.0F, null));
                } else {
                    float velocityX = this.facingX * 3.5F;
                    float velocityY = this.facingY * 3.5F;
                    float[] launch = getLaunchPoint(wallSide, weapon.style.id);
                    currentTile.addProjectile(createProjectile(entityList, weapon, 1.0F, 1.0F, 0.9F, launch[0], launch[1], launch[2], launch[3], velocityX, velocityY, 0.0F, 6.0F, null));
                }
                playSound(throwSound);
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
            result = saveGame(slot, name == null ? DataReader2.format("Save %d", Integer.valueOf(slot)) : name);
        }
        catch (Exception e) {
            e.printStackTrace();
            result = 0;
        }
        if (result > 0) {
            renderer.showStatus(Text.saveSucceeded, 3000);
        }
        else {
            renderer.showStatus(DataReader2.format(Text.saveFailedFormat, result), 3000);
        }
    }

    void playTrack(int index) {
        try {
            MusicList list = musicList;
            String folder = list.folder;
            Track track = list.tracks[index];
            SoundManager.playMusic(folder, track.file, track.offset);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the check of stopping, paused and drawPending and the setting of updating happen under
     * updateLock. The update itself runs with the lock released, so other threads can set stopping
     * meanwhile. The lock is taken again afterwards to act on that.
     */
    void tick() {
        // spin until the update lock is free
        while (!updateLock.compareAndSet(0, 1)) {}
        // On this path the lock taken above is still held. It is released only at the bottom of
        // the method.
        if (!stopping && !this.paused && !drawPending) {
            if (restartRequested) {
                this.resumeStage = 1;
                restartRequested = false;
            }
            updating = true;
            updateLock.set(0);
            int stage = this.resumeStage;
            // Resume sequence: 1 prepares and picks the next step, 2 polls the upload, any other
            // positive value just clears the screen. All of them end at -3. Because -3 is not
            // positive, the normal state machine runs again from the next tick.
            if (stage > 0) {
                if (stage == 1) {
                    prepareResume();
                    if (gameState2 == -3) {
                        this.resumeStage = -3;
                        Gfx.clearScreen();
                    }
                    else {
                        flushState();
                        SyncTask task = syncTask;
                        // A sync already at stage 4 is marked for restart. Its textures are
                        // released first.
                        if (task.stage == 4) {
                            Gfx.releaseTextures();
                            syncTask.restartPending = true;
                            this.resumeStage = 2;
                        }
                        else {
                            int state = gameState2;
                            // States -1 and up take the same path. Both force sync stage 4 and
                            // wait for the upload in stage 2.
                            if (state >= 0) {
                                task.stage = 4;
                                this.resumeStage = 2;
                            }
                            else if (state == -1) {
                                task.stage = 4;
                                this.resumeStage = 2;
                            }
                            else if (state == -2) {
                                task.restartPending = true;
                                this.resumeStage = -3;
                            }
                            else {
                                this.resumeStage = -3;
                            }
                        }
                    }
                }
                else if (stage == 2) {
                    int upload = pollUpload();
                    if (upload > 0) {
                        if (syncTask.restartPending) {
                            reloadProfile();
                            syncTask.restartPending = false;
                            startSync();
                            syncTask.stage = 4;
                        }
                        else {
                            if (gameState2 >= 0) {
                                reloadProfile();
                            }
                            this.resumeStage = -3;
                        }
                    }
                    else if (upload < 0) {
                        // A negative upload result ends the activity through the dialog path.
                        finishWithDialog(2);
                    }
                    else {
                        syncTask.poll();
                    }
                }
                else {
                    Gfx.clearScreen();
                    this.resumeStage = -3;
                }
            }
            else {
                // Input is polled only when nothing has suspended it, so suspendCount must return
                // to zero for input to resume.
                if (suspendCount == 0) {
                    pollInput();
                }
                int state = gameState2;
                if (state == -3) {
                    startSync();
                    syncTask.stage = 1;
                    gameState2 = -2;
                }
                else if (state == -2) {
                    int sync = checkSync();
                    if (sync > 0) {
                        gameState2 = -1;
                        if (syncTask.restartPending) {
                            syncTask.restartPending = false;
                            reloadProfile();
                            startSync();
                            syncTask.stage = 4;
                            this.resumeStage = 2;
                        }
                    }
                    else if (sync < 0) {
                        // Sync status 4 finishes without the backup step. Every other failure
                        // finishes with step 2.
                        if (syncTask.status == 4) {
                            finishWithDialog(0);
                        }
                        else {
                            finishWithDialog(2);
                        }
                    }
                    else {
                        syncTask.poll();
                    }
                }
                else if (state == -1) {
                    int notices = noticeFlags;
                    if (notices != 0) {
                        // Bit 2 shows the update dialog and is cleared before the other notices
                        // are handled, so showNotices never gets it. Bit 4 adds a restore message.
                        // The remaining bits go to showNotices, and then all flags are cleared.
                        if ((notices & 2) != 0) {
                            applyRenderFlags(5);
                            noticeFlags &= ~2;
                        }
                        int remaining = noticeFlags;
                        if (remaining != 0) {
                            if ((remaining & 4) != 0) {
                                showMessage(Text.restoreNotice, 5000);
                            }
                            showNotices(noticeFlags);
                            noticeFlags = 0;
                        }
                    }
                    else {
                        // The intro plays only when there were no notices.
                        showIntro();
                    }
                    clearCache();
                    reloadProfile();
                    // The clock restarts here so time spent in sync and notices is not counted as
                    // play time.
                    elapsedMicros = currentTime();
                    gameState2 = 0;
                }
                else if (state == 0) {
                    updateMenu();
                }
                else if (state == 1) {
                    updateLoading();
                }
                else if (state == 2) {
                    updateGame();
                }
                else if (state == 3) {
                    Gfx.clearScreen();
                    // The idle state sleeps 10 ms per tick to avoid a busy loop.
                    try {
                        Thread.sleep(10L);
                    }
                    catch (InterruptedException e) {
                    }
                }
                else if (state == 10) {
                    Gfx.clearScreen();
                    gameState2 = 1;
                    renderer.startPlay();
                }
            }
            while (!updateLock.compareAndSet(0, 1)) {}
            // A stop requested during the update is carried out here, on the updating thread,
            // before updating is cleared.
            if (stopping) {
                shutdown();
            }
            updating = false;
            updateLock.set(0);
            return;
        }
        updateLock.set(0);
    }

    void refreshMenu() {
        renderer.setMenuEnabled(gameState2 != 1);
    }

    void backupOld() {
        File dir = new File(activity.getFilesDir(), "Backup" + File.separator + "Old");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        backupSaves(dir);
    }

    /**
     * Reads the body first, then int flags, short targetX, short targetY and int value. The writer
     * must use the same order.
     */
    Fixture readFixture(DataInputStream in) throws IOException {
        Fixture fixture = new Fixture();
        readBody(in, fixture);
        fixture.flags = in.readInt();
        fixture.targetX = in.readShort();
        fixture.targetY = in.readShort();
        fixture.value = in.readInt();
        return fixture;
    }

    String getName(int index) {
        return stringTable.strings[index];
    }
}
