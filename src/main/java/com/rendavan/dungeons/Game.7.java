package com.rendavan.dungeons;
import android.app.AlertDialog;
import android.content.DialogInterface;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

class Game
{
    final SpinLock dataLock;
    volatile boolean running;
    volatile boolean ready;
    volatile int busyFlag;
    MainActivity activity;
    Display renderer;
    private float fadeAlpha;
    private long lastSaveTime;
    private short flagBits;
    boolean paused = false;
    boolean active;
    int countQ2;
    int countP2;
    int countF2;
    int countdown;
    int bonusCount;
    int bonusCount2;
    int bonusTimer;
    int bonusLimit;
    float accumTime;
    int frameCounter2;
    long frameDelta;
    int cursorX;
    long startTime;
    long timeJ2;
    long pauseTime;
    float posY;
    float cursorY;
    float cameraY;
    float cameraTop;
    float cameraX;
    boolean dirty;
    int mapHeight;
    SpriteSheet[] animFrames;
    SpriteSheet backSprite;
    SpriteSheet frontSprite;
    SpriteSheet frameC;
    SpriteSheet bannerFrame;
    SpriteSheet iconFrame;
    int configLimit;
    int cursorY2;
    DungeonMap dungeonMap;
    Scene scene;
    EffectManager effects;
    TowerSet towerSet;
    float timeScale;
    Cell currentTile;
    TileMap orderSlotJ0;
    TileMap fontBold;
    TouchState touchState;
    TileMap orderSlotK0;
    TileMap pendingOrderS;
    float timeJ;
    StringTable drawTileAt;
    TileMap fontBig;
    TileMap fontMedium;
    TileMap fontSmall;
    TileMap fontTiny;
    GameStateMachine dialogs;
    StatsTracker statsTracker;
    NamedLongArray monsterDefB;
    NamedLongArray monsterDefA;
    NamedLongArray monsterDefC;
    NamedLongArray monsterDefD;
    final NamedSlotTable inputHandler;
    TileMap pendingOrderJ;
    TileMap pendingOrderK;
    TileMap hoverTower;
    LabelInfo activeEffect;
    final StepController[] layers;
    StepController activeLayer;
    List activeList;
    List entityList3;
    SpriteSheet backupLevel;
    LevelLoader levelData;
    int activeCount;
    TileMap exitTower;
    String playerName;
    final SpinLock commandQueue;
    ProgressData[] layers2;
    BoxShape[] frames;
    Hud hud;
    Widget primaryWidget;
    Widget secondaryWidget;
    Overlay entityList = null;
    int indexZ2;
    float defaultScale;
    float cameraZ;
    boolean animQueueActive;
    static final Tileset BASIC_TOWER = new Tileset(0, 4, 2, 0.5f, 700);
    static final Tileset SNIPER_TOWER = new Tileset(1, 4, 2, 0.5f, 1500);
    static final Tileset GRID_LARGE = new Tileset(4, 4, 2, 0.5f, 500);
    static final Projectile3 SMALL_WALL = new Projectile3(4, 2, 0.5f, 600);
    static final Projectile3 LARGE_WALL = new Projectile3(16, 4, 0.25f, 1000);
    static final Projectile3 shadowConfig = new Projectile3(8, 4, 0.25f, 0.5f, 1000, false);
    static final Projectile3 SPLASH_TOWER = new Projectile3(4, 2, 0.5f, 0.5f, 1000, false);
    static final Projectile3 smallConfig = new Projectile3(4, 2, 0.5f, 500);
    ViewSettings settings;

    class ViewSettings {
        int difficulty = 2;
        float alpha = 1f;
        float baseSpeed = 1f;
        float damageMultiplier = 1f;
        float healthMultiplier = 1f;
        float armorMultiplier = 1f;
        int bonusGold = 0;
        boolean enabled = false;
        int maxCount = 100;
        int lives = 4;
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
    int applyRangeEffect(float x, float y, TileMap tile, int soundId)
    {
        float dx = x - cameraX;
        float dy = y - cameraY;
        dx = (float) Math.sqrt((dx * dx) + (dy * dy));

        float value = falloff(dx) * fadeAlpha;
        soundId = Validator.playSoundEx(tile.index, value, value, 1, soundId, 1.0f);

        return soundId;
    }

    void applyEffectAt(int soundId, float x, float y)
    {
        float dx = x - cameraX;
        float dy = y - cameraY;
        dx = (float) Math.sqrt((dx * dx) + (dy * dy));

        float value = falloff(dx) * fadeAlpha;
        Validator.setSoundVolume(soundId, value);
    }

    void startFirstWave()
    {
        // An existing save in slot 1 leads to a prompt instead of starting directly.
        File saveFile = getSaveFile(1);

        if (saveFile == null)
            startWave(1);
        else
            renderer.sendCommand(1, true, Text.savePromptTitle, Text.savePromptMessage, null, 1);
    }

    void setupStage(int type, String savePath, int levelType)
    {
        pushEvent(levelType);
        saveSlot(type, savePath);
    }

    void removeSave(String filename)
    {
        try
        {
            Validator.playFileSafe(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * A non-negative countdown means normal play. Otherwise activeCount selects a phase: 2 fades
     * out, 3 runs the dialogs, and anything else renders with a reset.
     */
    void updateGameState()
    {
        if (countdown >= 0)
        {
            processPendingFlags();
            processEvents();
            Gfx.clearScreen();
            renderer.updateScene();
        }
        else
        {
            switch (activeCount)
            {
                case 2:
                    // The frame delta is subtracted from the remaining time each frame.
                    bonusCount2 = (int) (bonusCount2 - frameDelta);

                    float value;

                    if (bonusCount2 <= 0)
                    {
                        value = 0.25f;
                        bonusCount2 = 0;
                        countQ2 = 0;

                        // Moves into phase 3 only once the fade reaches zero, and starts the
                        // dialogs in the same frame.
                        activeCount = 3;
                        dialogs.start();
                    }
                    else
                        value = 0.25f + (0.75f * ((float) bonusCount2 / countQ2));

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
    boolean handleTouchDown(TouchFrame frame)
    {
        if (frame.frameType == 1)
        {
            if (renderer.isInTargetZone(frame.offsetX, frame.offsetY))
            {
                touchState.pressed = true;
                touchState.holdTime = 0L;
                touchState.startX = frame.offsetX;
                touchState.startY = frame.offsetY;
                touchState.state = 1;
                return false;
            }

            touchState.pressed = true;
            touchState.holdTime = 0L;
            frame.scaleX = touchState.startX = frame.offsetX;
            frame.scaleY = touchState.startY = frame.offsetY;

            return true;
        }
        else if (frame.frameType == 2)
        {
            touchState.pressed = false;
            touchState.moved = false;
            touchState.holdTime = -1L;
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

                dialog.setTitle(Text.endDialogTitle);
                dialog.setMessage(Text.endDialogMessage);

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
            renderer.startPlacingUnit(entityList.slots[index - 1]);
    }

    /**
     * Only code 1 reads a timer. Any other byte, including -1 at end of stream, yields null and
     * reads nothing more.
     */
    Bonus readTrigger(DataInputStream stream) throws IOException
    {
        Bonus trigger = null;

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
        return layers2[index - 1];
    }

    SpriteSheet loadFrame(int index, int code, int flag)
    {
        boolean x = true;
        boolean y = false;
        boolean z = true;

        if (index == 0)
            return loadAssetFrame(monsterDefA, code, flag,
                    x, y, z);
        else if (index == 1)
            return loadAssetFrame(monsterDefC, code, flag,
                    x, y, z);

        return null;
    }

    void selectTower(int index)
    {
        TileMap tile = getPlacedTower(index);

        if (tile != null)
            applyZoom(tile);
    }

    /**
     * Type 1 always starts a new stage. Otherwise indexZ2 decides, and then the bonus timer: 0 or
     * above the limit starts a stage, and any other value only plays title music.
     */
    void startWave(int type)
    {
        if (type == 1)
        {
            applyZoom(orderSlotK0);
            setupStage(1, null, 1);
        }
        else if (indexZ2 > 0)
        {
            switch (indexZ2) {
                case 1:
                    applyZoom(orderSlotK0);

                    setupStage(1, null, 0);
                    break;
                case 2:
                    applyZoom(orderSlotK0);
                    setReadyFlags(5);
                    renderer.enterMenuMode();
            }
        }
        else if ((bonusTimer == 0) || (bonusTimer > bonusLimit))
        {
            applyZoom(orderSlotK0);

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
        Input config = activity.getDisplayConfig();
        config.volume = fadeAlpha;
        config.writeConfig(activity);

        return 1;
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
            bonusCount2 = (int) (bonusCount2 - frameDelta);

            // timeScale falls by 0.001 per unit of frame delta and is clamped at 0.
            timeScale -= frameDelta * 0.001f;
            if (timeScale < 0.0f)
                timeScale = 0.0f;

            // posY starts rising only in the last 1000 units of the countdown.
            if (bonusCount2 < 1000)
                posY += frameDelta * 0.001f;

            for (int i = 0, size = currentTile.turrets.size(); i < size; i++)
                ((GameObject) currentTile.turrets.get(i)).advance(frameDelta);

            updateCamera();

            if (bonusCount2 < 0)
            {
                countQ2 = 0;
                bonusCount2 = 0;
                activeCount = 0;
                renderer.resetToIdle();
                // The pending level is loaded before activeEffect is cleared, and both time values
                // then restart at 0.18.
                loadLevel(activeEffect);
                activeEffect = null;
                timeJ = 0.18f;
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

    TouchFrame handleTouchMove(TouchFrame frame)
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
                    touchState.holdTime = -1L;
                    touchState.state = 2;
                }
            }
            else if (dy > renderer.dragThreshold)
            {
                touchState.holdTime = -1L;
                touchState.state = 2;
            }

            return null;
        }

        if (frame.frameType == 2)
        {
            if (touchState.state == 1)
            {
                // A press held back in the target zone is replayed as a press on release
                touchState.state = 3;

                frame.frameType = 1;
                frame.offsetX = touchState.startX;
                frame.offsetY = touchState.startY;
                frame.scaleX = frame.offsetX;
                frame.scaleY = frame.offsetY;

                return frame;
            }

            touchState.pressed = false;
            touchState.moved = false;
            touchState.holdTime = -1L;
            touchState.state = 0;
        }

        return null;
    }

    void refreshCursor()
    {
        if (entityList != null)
            renderer.refreshPlacement();
    }

    /**
     * The stream holds the state int, then a 16-bit presence mask, then one node for each set bit.
     */
    void idleAction(DataInputStream stream, Sensor object) throws IOException
    {
        object.stateBits = stream.readInt();

        int size = object.getSlotCount();
        // The mask bit starts at topMask(size) and shifts right once per slot, so slot 0 is tested
        // against the starting bit.
        int flag = Sensor.topMask(size);
        short listSize = stream.readShort();

        // Slots are reset before reading, so slots with no bit set keep their reset value.
        object.resetSlots();

        for (int i = 0; i < size; i++)
        {
            if ((listSize & flag) != 0)
                object.slots[i] = readNode(stream);

            flag >>= 1;
        }

        object.finishLoading();
    }

    /**
     * Writes 18 bytes: an int, a short and three floats.
     */
    void writeHitBox(DataOutputStream stream, Wave object) throws IOException
    {
        stream.writeInt(object.id);
        stream.writeShort(object.kind);
        stream.writeFloat(object.x);
        stream.writeFloat(object.y);
        stream.writeFloat(object.z);
    }

    String getTextLine(int index)
    {
        if ((index < 1) || (index >= drawTileAt.lines.length))
            return drawTileAt.lines[0];
        else
            return drawTileAt.lines[index];
    }

    SpriteSheet loadFlaggedFrame(int index, int code, int flag, boolean x, boolean y, boolean z)
    {
        if (index == 0)
            return loadAssetFrame(monsterDefA, code, flag,
                    x, y, z);
        else if (index == 1)
            return loadAssetFrame(monsterDefC, code, flag,
                    x, y, z);

        return null;
    }

    void tryApplyAt(Cell cell, float x, float y, TileMap tile)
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
        ready = true;

        busyFlag = 0;

        if (flag)
            busyFlag |= 1;

        if (countdown < 0)
            updatePausedDuration();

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

            setDirtyFlag(difficulty);
            setMotion(difficulty, true);
            shiftTimers(flag, bonusGold);

            String text;

            switch (difficulty)
            {
                case 0:
                    text = Text.difficultyVeryEasy;
                    break;
                case 1:
                    text = Text.difficultyEasy;
                    break;
                case 2:
                    text = Text.difficultyNormal;
                    break;
                case 3:
                    text = Text.difficultyHard;
                    break;
                default:
                    text = Text.difficultyNormal;
            }

            playSound(DataReader2.format(Text.difficultyChangedFormat, text));
        }
    }

    Hub readHub(DataInputStream stream) throws IOException
    {
        Hub object = new Hub();

        readEntityFlags(stream, object, stream.readInt(), stream.readUnsignedShort());
        mapOrderToCode(object);

        return object;
    }

    /**
     * The leading byte selects the layout: 5 for PulseJob, 4 for TimedJob, 3 for a plain job.
     * PulseJob is tested first, so it wins if an object matches both.
     */
    void writeEntity(DataOutputStream stream, Job object) throws IOException
    {
        int type;

        if (object instanceof PulseJob)
            type = 5;
        else if (object instanceof TimedJob)
            type = 4;
        else
        {
            // On a plain job, bit 128 means a flags byte follows and bit 64 means an extra int
            // follows. For example, flags 2 with extra 0 gives type 131, and with extra 5 gives
            // 195.
            type = (object.flags != 0) ? 3 | 128 : 3;

            if (object.extra > 0)
                type |= 64;
        }

        stream.writeByte(type);
        stream.writeShort(object.objectId);
        stream.writeShort(object.typeIndex);
        stream.writeInt(object.spawnTime);
        stream.writeInt(object.lifetime);

        if (object instanceof PulseJob)
        {
            PulseJob pulseJob = (PulseJob) object;

            stream.writeInt(pulseJob.onDuration);
            stream.writeInt(pulseJob.offDuration);
            stream.writeByte(object.flags);
            stream.writeInt(pulseJob.extra);
        }
        else if (object instanceof TimedJob)
        {
            TimedJob timedJob = (TimedJob) object;

            stream.writeInt(timedJob.frames);
            // The payload length is stored in 16 bits, so payloads must stay below 65536 bytes for
            // the stored length to match.
            stream.writeShort(timedJob.payload.length);
            stream.write(timedJob.payload);
            stream.writeShort(timedJob.flagsShort);
            stream.writeInt(timedJob.extra);
        }
        else
        {
            // These writes must use the same conditions as bits 128 and 64 of the type byte, or
            // the reader loses its place.
            if (object.flags != 0)
                stream.writeByte(object.flags);

            if (object.extra > 0)
                stream.writeInt(object.extra);
        }
    }

    /**
     * The index is 0-based, and outside the table null is returned.
     */
    TileMap getPlacedTower(int index)
    {
        if ((index < 0) || (index >= towerSet.tiles.length))
            return null;

        return towerSet.tiles[index].tile;
    }

    SpriteSheet loadTowerFrame(int index, int code, boolean x, boolean y, boolean z)
    {
        if (index == 2)
            return loadSpriteFromAsset(monsterDefD, code, x, y,
                    z);

        return null;
    }

    void updateAim(Unit unit, TileMap tile)
    {
        // Sound plays only for units on a dirty tile within 8 units of the camera. Farther units
        // get 0.
        if (unit.tile.dirty)
        {
            float x = cameraX - (unit.tile.originX + unit.posX);
            float y = cameraY - (unit.tile.originY + unit.posY);
            x = (float) Math.sqrt((x * x) + (y * y));
            if (x < 8f)
            {
                x = falloff(x) * fadeAlpha;
                unit.aimValue = Validator.playSound(tile.index, x);
            }
            else
                unit.aimValue = 0;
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
            statsTracker.captureState();

            type = currentTile != null ? currentTile.kind : -1;

            reportStats(4, type, statsTracker.buildCode());
        }

        commandQueue.unlock();
    }

    void writeEvent(DataOutputStream stream, Event object) throws IOException
    {
        stream.writeInt(object.index);

        // Index -1 means the event writes its own body after the index.
        if (object.index == -1)
            object.write(stream);
    }

    void resetLogic()
    {
        Validator.isPlaying();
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
                Body body = (Body) (object.overlays.get(i));
                if ((body.shape != null) && body.shape.containsBox(x - body.posX, y - body.posY, 0.01f))
                    return true;
            }

        return false;
    }

    /**
     * Reads one node and, recursively, its children. The read order is entity, mode int, type
     * short, state short, optional extras, optional linked target, then children, and it must
     * match what the writer produced.
     */
    Shot readNode(DataInputStream stream) throws IOException
    {
        int i, j;

        Shot object;
        int flags = stream.readInt();

        // Bits 512 and 1024 select the node subtype; the high bits mark which children follow
        if ((flags & 512) != 0)
            object = new ComboBlock();
        else if ((flags & 1024) != 0)
            object = new SlotGroup3();
        else
        {
            object = new Shot();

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
            object.shape = frames[0];

        object.mode = stream.readInt();

        short type = stream.readShort();
        object.stateBits = stream.readShort();
        object.data = loadRoom(type);

        // Only data kinds 11, 18 and 27 carry an extra field in the stream. Selectable nodes
        // compute their cell index instead and read nothing.
        if (object.data.unusedA == 11)
            object.stacks = stream.readInt();
        else if (object.data.unusedA == 18)
            object.stacks = stream.readInt();
        else if (object.data.unusedA == 27)
            object.multiplier = stream.readShort();
        else if (object.isSelectable())
            object.initCellIndex();

        if ((flags & 256) != 0)
            object.linkedTarget = readLinkedTarget(stream);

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
        int infoCount = DataReader2.readLittleInt(stream);

        for (int i = 0; i < infoCount; i++)
        {
            DataReader2.readLittleInt(stream);

            int behaviorCount = DataReader2.readLittleUnsignedShort(stream);

            for (int j = 0; j < behaviorCount; j++)
                DataReader2.readLittleInt(stream);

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
                    int type = DataReader2.readLittleUnsignedShort(stream);

                    if (type == 2)
                    {
                        DataReader2.readLittleInt(stream);
                        DataReader2.readLittleUnsignedShort(stream);
                    }
                    else if (type == 9)
                    {
                        DataReader2.readLittleInt(stream);
                        DataReader2.readLittleUnsignedShort(stream);
                        DataReader2.readLittleInt(stream);
                    }
                }
            }

            if ((flags & 2) != 0)
            {
                int count = stream.read();

                for (int k = 0; k < count; k++)
                {
                    int type = DataReader2.readLittleUnsignedShort(stream);

                    if (type == 2)
                    {
                        DataReader2.readLittleInt(stream);
                        DataReader2.readLittleUnsignedShort(stream);
                    }
                    else if (type == 9)
                    {
                        DataReader2.readLittleInt(stream);
                        DataReader2.readLittleUnsignedShort(stream);
                        DataReader2.readLittleInt(stream);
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
     * Seeks to the table offset for this entry and picks one texture variant. Each variant is a
     * level byte, a 4-byte length, then the texture data.
     */
    SpriteSheet loadAssetFrame(NamedLongArray entry, int index, int code, boolean z1, boolean z2, boolean z3)
    {
        SpriteSheet texture = null;

        try
        {
            InputStream inputStream = activity.getAssets().open(entry.name);
            DataInputStream stream = new DataInputStream(inputStream);

            DataReader2.skipDataBytes(stream, entry.values[index]);

            int count = stream.read();
            int lastIndex = count - 1;

            // Takes the first variant whose level reaches the requested one, else the last
            for (int i = 0; i < count; i++)
            {
                int flags = stream.read();

                // A lower-level variant is skipped by its stored length. The last variant is
                // always taken, even when its level is below the requested one.
                if ((flags < code) && (i != lastIndex))
                    DataReader2.skipDataBytes(stream, DataReader2.readLittleUnsignedInt(stream));
                else
                {
                    // Skips only the length field, leaving the stream at the texture data.
                    DataReader2.skipDataBytes(stream, 4L);
                    texture = Gfx.loadTexture(stream, z1, z2, z3);

                    break;
                }
            }

            // With a variant count of 0 no texture is loaded, and this line throws
            // NullPointerException, which the IOException handler does not catch.
            texture.sheetIndex = index;

            stream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        return texture;
    }

    void updateAimTarget(Unit unit, InventorySlot slot, float moveX)
    {
        if (unit.tile.dirty)
        {
            float x = cameraX - (unit.tile.originX + unit.posX);
            float y = cameraY - (unit.tile.originY + unit.posY);
            x = (float) Math.sqrt((x * x) + (y * y));
            if (x < 8f)
            {
                x = falloff(x) * fadeAlpha;
                slot.count = Validator.playSound(slot.item.index, x);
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
}
