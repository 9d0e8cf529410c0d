package com.rendavan.dungeons;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class Game {

    static final SpinLock stateLock = new SpinLock();
    static Game instance2 = null;
    static final Timers DEFAULT_TIMERS = new Timers(3000, 1000, 500, 1000, 25);

    float velocityY;
    float cameraFov;
    private Overlay drawHighlight;
    Mesh primaryMesh;
    Mesh secondaryMesh;
    long startTime;
    int selectedIndex;
    Overlay panelOverlay;
    int turnCount;
    Overlay mapOverlay;
    int stepCount;
    Overlay menuOverlay;
    int frameIndex;
    int tickCount;
    int pendingCount;
    int levelIndex;
    Overlay statusOverlay;
    PlayerData playerData;
    EntryTable eventTable;
    EventDefaults defaultEvents;
    Overlay dialogOverlay;
    Overlay battleOverlay;
    float cameraZ2;
    Mesh overlayMesh;
    boolean loaded = false;
    EntityList entityList = null;
    Panel panel;
    Menu menu;
    float scale;
    float dirX;
    float dirY;
    float heading;
    final float screenScale;
    float offsetX;
    float offsetY;
    float offsetZ;
    int viewWidth;
    final SpinLock renderLock;
    boolean touching;
    boolean dragging;
    boolean visible;
    boolean dirty;
    AtomicInteger pendingLoads;
    int viewX;
    int viewY;
    int viewSize;
    int indexZ2;
    Marker[] markers;
    int markerCount;
    int markerIndex;
    float zoom;
    float zoomTarget;
    float zoomSpeed;
    int debugFlags;
    List activeEvents;
    List queuedEvents;
    Viewport mainViewport;
    Viewport miniViewport;
    boolean mapVisible;
    List pendingItems;
    String currentFile;

    private final int[] keyStates;
    GameStateMachine dialogs;
    Gfx renderer;

    SlotGroup2 attribData;
    SlotGroup animBank;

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
                cameraZ2 = 1f;
                velocityY = 0f;
            } else if(dirX == 1f) {
                cameraZ2 = 0f;
                velocityY = -1f;
            } else if(dirY == -1f) {
                cameraZ2 = -1f;
                velocityY = 0f;
            } else {
                cameraZ2 = 0f;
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
            cameraZ2 = 0.017452406f;
            velocityY = 0.9998477f;
        } else if(dirX == 1f) {
            cameraZ2 = 0.9998477f;
            velocityY = -0.017452406f;
        } else if(dirY == -1f) {
            cameraZ2 = -0.017452406f;
            velocityY = -0.9998477f;
        } else {
            cameraZ2 = -0.9998477f;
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
            cameraZ2 = 0f;
            velocityY = distance;
        } else if(dirX == 1f) {
            cameraZ2 = distance;
            velocityY = 0f;
        } else if(dirY == -1f) {
            cameraZ2 = 0f;
            velocityY = -distance;
        } else {
            cameraZ2 = -distance;
            velocityY = 0f;
        }
    }

    /**
     * Calls the activity's helper when indexZ2 is not positive.
     */
    void triggerEvent() {
        // Zero counts as not positive, so the helper also runs when indexZ2 is 0. A null from
        // getGameEngine skips the call.
        if(indexZ2 <= 0) {
            AppHelper rc = this.activity.getGameEngine();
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
        if(this.renderer.battleContext != mover) {
            if(this.renderer.battleContext != null) {
                this.renderer.battleContext.selected = false;
            }
            this.renderer.battleContext = mover;
            mover.selected = true;
            this.onActiveScreenChanged();
            return 1;
        } else return 0;
    }

    /**
     * Builds a projectile whose body is a shape of kind 5 at (ax, ay, az). A null event falls back
     * to defaultEvents.projectile.
     */
    Item spawnProjectile(BaseMarker marker, float ax, float ay, float az, float vx, float vy, float vz, float extent, float dx, float dy, float dz, float life, Event e) {
        Projectile item = new Projectile();

        item.body = allocShape(5, ax, ay, az, vx,vy, vz, extent);
        item.marker = marker;

        if(e != null) {
            item.event = e;
        } else {
            item.event = defaultEvents.projectile;
        }

        item.dx = dx;
        item.dy = dy;
        item.dz = dz;
        // speed is the length of the direction, e.g. (3, 4, 0) gives 5. The direction itself is
        // stored as given, not normalized.
        item.speed = (float)(Math.sqrt(dx * dx + dy * dy + dz * dz));

        item.life = life;
        return item;
    }

    void postEvent(int eventIndex) {
        this.loadSprite(1, null, eventIndex);
        this.applyDifficultyTimers();
    }

    /**
     * Builds the player's state from the player data.
     */
    Job buildPlayerState() {
        // If any load below throws IOException, the remaining fields keep their initial values and
        // the partly filled Job is still returned.
        Job dungeonBlock = new Job();
        try {
            dungeonBlock.sheet = loadSpriteSheet(playerData.look.sheetId);
            dungeonBlock.fixtureCount = 1;
            dungeonBlock.fixtures = new Fixture[1];
            dungeonBlock.fixtures[0] = createLayerA(0, playerData.look.layerId);
            dungeonBlock.x = 0f;
            dungeonBlock.y = 0f;
            dungeonBlock.z = 0f;
            dungeonBlock.rotX = 0f;
            dungeonBlock.rotY = 0f;
            dungeonBlock.rotZ = 0f;
            dungeonBlock.scale = 1f;
            dungeonBlock.asset = this.loadAssetAt(playerData.look.assetId);
            dungeonBlock.frame = 0;
            dungeonBlock.flags = 0;
            dungeonBlock.room = loadRoom(playerData.look.roomId);

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // These two sprites are set outside the try, so they are assigned even when loading
        // failed.
        dungeonBlock.sprites[0] = loadSprite2(25);
        dungeonBlock.sprites[1] = loadSprite2(28);

        return dungeonBlock;
    }

    /**
     * Starts a new game.
     */
    void startNewGame() {
        // The file name matches the one loadSave reads.
        FileAccess.launchSave(this.activity, "dungeons.sav");
        this.setNoticeShown(false);
        this.beginRound();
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
            String state = StorageHelper.Storage.getStorageState(dir);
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
        this.activeEvents.clear();
        this.queuedEvents.clear();

        // The read order must match the order the save was written in: a pair count with two ints
        // per pair, then per entry its step, its conditions and its action values.
        int size = dis.readInt();
        eventTable.values.clear();
        int i;
        for(i = 0; i < size; i++) {
            eventTable.values.add(new KeyValue(dis.readInt(), dis.readInt()));
        }

        //load each event's step, its condition values and the saved action state
        int j;
        // The entry count comes from the loaded map table, not from the stream, so a save only
        // lines up with the same map's table. Entries with null conditions read none.
        for(i = 0; i < eventTable.entries.length; i++) {
            eventTable.entries[i].step = dis.readInt();
            if(eventTable.entries[i].conditions != null) {
                for(j = 0; j < eventTable.entries[i].conditions.length; j++) {
                    eventTable.entries[i].conditions[j] = dis.readInt();
                }
            }
            // k counts every action, including other types and null ones, so step is compared with
            // the action's position in the list.
            int k = 0;
            for(Record lta : eventTable.entries[i].actions) {
                if(lta instanceof SizedEntity) {
                    ((SizedEntity)lta).size = dis.readInt();
                } else if(lta instanceof Effect) {
                    // Only the Effect at the entry's current step has a saved state. The entry
                    // becomes active when that state is 0 or more.
                    if(eventTable.entries[i].step == k) {
                        ((Effect)lta).state = dis.readInt();
                        if(((Effect)lta).state >= 0) {
                            activeEvents.add(eventTable.entries[i]);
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
        // Bit 2 covers action delays and bit 4 step times. After writing they are set to fixed
        // values of 1000 and 98, not to the values held before.
        if((this.debugFlags & 2) != 0) {
            for(i = 0; i < this.entityList.count; i++) {
                this.entityList.items[i].setActionDelay(0);
            }
        }

        if((this.debugFlags & 4) != 0) {
            for(i = 0; i < this.entityList.count; i++) {
                this.entityList.items[i].setStepTime(0);
            }
        }

        // The zeroed values are the ones that reach the stream.
        this.entityList.write(dos);

        if((this.debugFlags & 2) != 0) {
            for(i = 0; i < this.entityList.count; i++) {
                this.entityList.items[i].setActionDelay(1000);
            }
        }

        if((this.debugFlags & 4) != 0) {
            for(i = 0; i < this.entityList.count; i++) {
                this.entityList.items[i].setStepTime(98);
            }
        }
    }

    /**
     * Loads a mesh from the archive entry at the given index, choosing the first level that reaches the requested one.
     */
    void loadMeshLevel(Mesh mesh, MeshArchive archive, int index, int level, boolean loadNormals, boolean loadColors, boolean loadUvs) {
        // After the offset the entry holds one byte with the level count, then per level one byte
        // with its level value followed by that level's data.
        try {
            DataInputStream stream = new DataInputStream(this.activity.getAssets().open(archive.path));
            DataReader2.skipDataBytes(stream, archive.offsets[index]);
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
                    DataReader2.skipDataBytes(stream, 4L);
                    MeshReader.read(mesh, stream, loadNormals, loadColors, loadUvs);
                    break;
                }
                // A level passed over is skipped by the length read from the stream.
                DataReader2.skipDataBytes(stream, DataReader2.readLength(stream));
            }
            mesh.index = index;
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads a mesh from the archive entry at the given index.
     */
    void loadMesh(Mesh mesh, MeshArchive archive, int index, boolean loadNormals, boolean loadColors, boolean loadUvs) {
        try {
            DataInputStream stream = new DataInputStream(this.activity.getAssets().open(archive.path));
            // Here the offset points straight at mesh data, with no level table.
            DataReader2.skipDataBytes(stream, archive.offsets[index]);
            MeshReader.read(mesh, stream, loadNormals, loadColors, loadUvs);
            mesh.index = index;
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    void resetView() {
        renderer.resetState();
        panel.clear();
    }

    void updateSpawn(Hub hub) {
        // A script id of 0 or less runs nothing.
        if(hub.scriptId > 0) {
            this.runWithAsset(hub.scriptId, hub);
        }
    }

    /**
     * Drops one reference to the queue's animation slot and frees the slot when it is no longer used.
     */
    void releaseCooldown(Queue queue) {
        // Out-of-range slots, including the -1 left after freeing, are ignored, as is a slot whose
        // count is already 0.
        if(queue.slot >= 0 && queue.slot < this.animBank.slots.length) {
            AnimSlot slot = animBank.slots[queue.slot];
            if(slot.refCount > 0) {
                slot.refCount--;
                // The slot is freed only when no references and no locks remain. While it is still
                // locked, the queue keeps its slot index.
                if(slot.refCount == 0 && slot.lockCount == 0) {
                    slot.data = null;
                    queue.slot = -1;
                }
            }
        }
    }

    /**
     * Drops one reference to the cell's attribute slot and frees the slot when it is no longer used.
     */
    void releaseSlot(TileCell added) {
        // Same rules as releaseCooldown, with the cell's buffer released as well.
        if(added.slot >= 0 && added.slot < this.attribData.slots.length) {
            AttribSlot slot = this.attribData.slots[added.slot];
            if(slot.refCount > 0) {
                slot.refCount--;
                if(slot.refCount == 0 && slot.lockCount == 0) {
                    // The buffer is released before the slot data is cleared. Slot -1 then marks
                    // the cell as holding no slot.
                    added.buffer.release();
                    this.attribData.slots[added.slot].data = null;
                    added.slot = -1;
                }
            }
        }
    }

    /**
     * Swaps 0 with 1 and 2 with 3. In directionOf's numbering that pairs +y with -y and +x with
     * the remaining side.
     */
    static final int[] SWAP_ORDER = new int[] {
        1, 0, 3, 2
    };

    MainActivity activity;

    volatile boolean running;

    int frameCountF;
    int activeCount;

    /**
     * Shows a confirmation dialog; confirming calls handleChoice(1).
     */
    void showExitDialog() {
        // Dialogs must be built and shown on the UI thread, so this may be called from any thread.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(Game.this.activity);

                builder.setTitle(Text.confirmTitle);
                String msg = Text.confirmMessage;
                builder.setMessage(msg);
                // A null listener means cancel only closes the dialog.
                builder.setNegativeButton(Text.cancelLabel, null);
                builder.setPositiveButton(Text.confirmLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Game.this.handleChoice(1);
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    ViewSettings settings;

    /**
     * Reads the map event table and the actions of each event from an asset.
     */
    EntryTable loadMapAsset(String fileName) throws IOException {
        // Values in this asset are little-endian, unlike DataInputStream's own big-endian ints.
        // Layout: an 8-byte header, the event count, then per event a skipped 4-byte field, the
        // enabled flag, a counted condition list and a counted, type-tagged action list.
        DataInputStream mis = new DataInputStream(new BufferedInputStream(this.activity.getAssets().open(fileName)));

        DataReader2.skipDataBytes(mis, 8L);
        int listLength = DataReader2.readLittleInt(mis);

        EntryTable mapEventList = new EntryTable(listLength);

        int i, j;
        Cell2 mapEvent;
        for(i = 0; i < listLength; i++) {
            mapEvent = mapEventList.entries[i];

            DataReader2.skipDataBytes(mis, 4L);
            // Any nonzero value enables the event.
            mapEvent.enabled = DataReader2.readLittleInt(mis) != 0;

            int size = DataReader2.readLittleInt(mis);
            // A count of 0 or less leaves conditions null, which readSaveState treats as having no
            // condition values.
            if(size > 0) {
                mapEvent.conditions = new int[size];
                for(int k = 0; k < size; k++) {
                    mapEvent.conditions[k] = DataReader2.readLittleInt(mis);
                }
            }

            size = DataReader2.readLittleInt(mis);
            mapEvent.actions = new Record[size];
            for(j = 0; j < size; j++) {
                int type = DataReader2.readLittleInt(mis);
                // Each case reads exactly its own payload after the type. The default reads none,
                // so the stream stays aligned only if an unknown type carries no payload.
                switch (type) {
                    case 1:
                        mapEvent.actions[j] = new HaltAction();
                        break;

                    case 2:
                        mapEvent.actions[j] = new ResetAction();
                        break;

                    case 3: {
                        GotoAction gotoAction = new GotoAction();
                        gotoAction.target = DataReader2.readLittleInt(mis);
                        mapEvent.actions[j] = gotoAction;
                        break;
                    }

                    case 4: {
                        Effect effect = new Effect();
                        effect.id = DataReader2.readLittleInt(mis);
                        mapEvent.actions[j] = effect;
                        break;
                    }

                    case 5:
                        mapEvent.actions[j] = new PauseAction();
                        break;

                    case 6: {
                        SizedEntity sized = new SizedEntity();
                        sized.size = DataReader2.readLittleInt(mis);
                        mapEvent.actions[j] = sized;
                        break;
                    }

                    case 7: {
                        TeleportAction teleport = new TeleportAction();
                        teleport.x = DataReader2.readLittleInt(mis);
                        teleport.y = DataReader2.readLittleInt(mis);
                        mapEvent.actions[j] = teleport;
                        break;
                    }

                    case 8: {
                        MoveAction move = new MoveAction();
                        move.x = DataReader2.readLittleInt(mis);
                        move.y = DataReader2.readLittleInt(mis);
                        mapEvent.actions[j] = move;
                        break;
                    }

                    case 9: {
                        SetVarAction setVar = new SetVarAction();
                        setVar.key = DataReader2.readLittleInt(mis);
                        setVar.value = DataReader2.readLittleInt(mis);
                        mapEvent.actions[j] = setVar;
                        break;
                    }

                    case 10: {
                        RandomAction random = new RandomAction();
                        random.key = DataReader2.readLittleInt(mis);
                        random.max = DataReader2.readLittleInt(mis);
                        // max is stored ahead of min.
                        random.min = DataReader2.readLittleInt(mis);
                        mapEvent.actions[j] = random;
                        break;
                    }

                    case 11: {
                        CompareAction compare = new CompareAction();
                        compare.key = DataReader2.readLittleInt(mis);
                        compare.value = DataReader2.readLittleInt(mis);
                        mapEvent.actions[j] = compare;
                        break;
                    }

                    case 12: {
                        int count = DataReader2.readLittleInt(mis);
                        ItemListAction itemList = new ItemListAction();
                        itemList.entries = new ItemEntry[count];
                        for(int k = 0; k < count; k++) {
                            itemList.entries[k] = new ItemEntry();
                            // Labels are stored as ints and resolved through getLabel.
                            itemList.entries[k].label = this.getLabel(DataReader2.readLittleInt(mis));
                            itemList.entries[k].count = DataReader2.readLittleInt(mis);
                        }
                        mapEvent.actions[j] = itemList;
                        break;
                    }

                    case 13: {
                        BranchAction branch = new BranchAction();
                        branch.key = DataReader2.readLittleInt(mis);
                        int target = DataReader2.readLittleInt(mis);
                        branch.target = target;
                        if((0x80000000 & target) != 0) {//the high bit marks an end event
                            // E.g. 0x80000005 gives target 5 with ends set. endCount counts every
                            // such branch in the table.
                            branch.target = target & 0x7fffffff;
                            branch.ends = true;
                            mapEventList.endCount += 1;
                        }
                        mapEvent.actions[j] = branch;
                        break;
                    }

                    case 14: {
                        CounterAction counter = new CounterAction();
                        counter.key = DataReader2.readLittleInt(mis);
                        counter.step = DataReader2.readLittleInt(mis);
                        counter.limit = DataReader2.readLittleInt(mis);
                        mapEvent.actions[j] = counter;
                        break;
                    }

                    case 15:
                        mapEvent.actions[j] = new EndAction();
                        break;

                    case 16: {
                        SoundAction sound = new SoundAction();
                        sound.id = DataReader2.readLittleInt(mis);
                        sound.volume = DataReader2.readLittleInt(mis);
                        mapEvent.actions[j] = sound;
                        break;
                    }

                    case 17: {
                        BaseCommand command = new CallCommand();
                        command.target = DataReader2.readLittleInt(mis);
                        command.arg = DataReader2.readLittleInt(mis);
                        mapEvent.actions[j] = command;
                        break;
                    }

                    case 18: {
                        SpawnAction spawn = new SpawnAction();
                        spawn.x = DataReader2.readLittleInt(mis);
                        spawn.y = DataReader2.readLittleInt(mis);
                        mapEvent.actions[j] = spawn;
                        break;
                    }

                    case 19: {
                        MusicAction music = new MusicAction();
                        music.id = DataReader2.readLittleInt(mis);
                        mapEvent.actions[j] = music;
                        break;
                    }

                    case 20: {
                        CameraAction camera = new CameraAction();
                        camera.mode = DataReader2.readLittleInt(mis);
                        camera.duration = DataReader2.readLittleInt(mis);
                        camera.flags = DataReader2.readLittleInt(mis);
                        camera.x = DataReader2.readLittleFloat(mis);
                        camera.y = DataReader2.readLittleFloat(mis);
                        camera.z = DataReader2.readLittleFloat(mis);
                        mapEvent.actions[j] = camera;
                        break;
                    }

                    case 21: {
                        ConditionAction condition = new ConditionAction();
                        condition.key = DataReader2.readLittleInt(mis);
                        // A value follows in the stream only for mode 0. Other modes read just key
                        // and mode.
                        if((condition.mode = DataReader2.readLittleInt(mis)) == 0) {
                            condition.value = DataReader2.readLittleInt(mis);
                        }
                        mapEvent.actions[j] = condition;
                        break;
                    }

                    case 22: {
                        FacingAction facing = new FacingAction();
                        facing.target = DataReader2.readLittleInt(mis);
                        int f = DataReader2.readLittleInt(mis);
                        // One int holds both parts, split by getIndexBits and getFlagBits.
                        facing.index = this.getIndexBits(f);
                        facing.flags = this.getFlagBits(f);
                        mapEvent.actions[j] = facing;
                        break;
                    }

                    case 23: {
                        ToggleAction toggle = new ToggleAction();
                        // Only 1 counts as true here, unlike the event's enabled flag, where any
                        // nonzero value does.
                        toggle.enabled = DataReader2.readLittleInt(mis) == 1;
                        mapEvent.actions[j] = toggle;
                        break;
                    }

                    case 24: {
                        DamageAction damage = new DamageAction();
                        damage.target = DataReader2.readLittleInt(mis);
                        damage.amount = DataReader2.readLittleInt(mis);
                        mapEvent.actions[j] = damage;
                        break;
                    }

                    case 25:
                        mapEvent.actions[j] = new RestAction();
                        break;

                    case 26: {
                        PlaceAction place = new PlaceAction();
                        place.target = DataReader2.readLittleInt(mis);
                        int f = DataReader2.readLittleInt(mis);
                        place.index = this.getIndexBits(f);
                        place.flags = this.getFlagBits(f);
                        place.x = DataReader2.readLittleInt(mis);
                        place.y = DataReader2.readLittleInt(mis);
                        mapEvent.actions[j] = place;
                        break;
                    }

                    case 27: {
                        MessageAction message = new MessageAction();
                        message.id = DataReader2.readLittleInt(mis);
                        mapEvent.actions[j] = message;
                        break;
                    }

                    case 28: {
                        FlagAction flag = new FlagAction();
                        flag.id = DataReader2.readLittleInt(mis);
                        mapEvent.actions[j] = flag;
                        break;
                    }

                    case 29: {
                        LockAction lock = new LockAction();
                        // Only 1 counts as locked.
                        lock.locked = DataReader2.readLittleInt(mis) == 1;
                        mapEvent.actions[j] = lock;
                        break;
                    }

                    case 30: {
                        GiveAction give = new GiveAction();
                        give.id = DataReader2.readLittleInt(mis);
                        give.amount = DataReader2.readLittleInt(mis);
                        mapEvent.actions[j] = give;
                        break;
                    }

                    case 31: {
                        TakeAction take = new TakeAction();
                        take.id = DataReader2.readLittleInt(mis);
                        take.amount = DataReader2.readLittleInt(mis);
                        mapEvent.actions[j] = take;
                        break;
                    }

                    case 32: {
                        ShopAction shop = new ShopAction();
                        shop.id = DataReader2.readLittleInt(mis);
                        mapEvent.actions[j] = shop;
                        break;
                    }

                    case 33: {
                        TrapAction trap = new TrapAction();
                        trap.id = DataReader2.readLittleInt(mis);
                        trap.damage = DataReader2.readLittleInt(mis);
                        mapEvent.actions[j] = trap;
                        break;
                    }

                    case 34: {
                        DoorAction door = new DoorAction();
                        door.id = DataReader2.readLittleInt(mis);
                        mapEvent.actions[j] = door;
                        break;
                    }

                    case 35: {
                        GrantItemAction grant = new GrantItemAction();
                        grant.label = this.getLabel(DataReader2.readLittleInt(mis));
                        grant.count = DataReader2.readLittleInt(mis);
                        mapEvent.actions[j] = grant;
                        break;
                    }

                    case 36: {
                        RemoveItemAction remove = new RemoveItemAction();
                        remove.label = this.getLabel(DataReader2.readLittleInt(mis));
                        remove.count = DataReader2.readLittleInt(mis);
                        mapEvent.actions[j] = remove;
                        break;
                    }

                    case 37: {
                        ScriptAction script = new ScriptAction();
                        script.id = DataReader2.readLittleInt(mis);
                        mapEvent.actions[j] = script;
                        break;
                    }

                    case 38: {
                        QuestAction quest = new QuestAction();
                        quest.id = DataReader2.readLittleInt(mis);
                        mapEvent.actions[j] = quest;
                        break;
                    }

                    default:
                        mapEvent.actions[j] = null;
                        break;
                }
            }
        }

        mis.close();

        return mapEventList;
    }

    static final Tileset BASIC_TOWER = new Tileset(0, 4, 2, 0.5f, 700);
    static final Tileset SNIPER_TOWER = new Tileset(1, 4, 2, 0.5f, 1500);

    long elapsedTime;
    final StepController[] layers;

    static final Tileset[] profiles = new Tileset[] {
            Game.BASIC_TOWER, Game.SNIPER_TOWER, Game.easyDifficulty,
            Game.GRID_SMALL, Game.GRID_LARGE
    };

    float cursorY;

    static float[] BASIS_C = new float[] {0f, 0f, 1f, 0f};
    /**
     * Both nonzero entries are ±√2/2 (0.70710677), so the four values have unit length.
     */
    static float[] axisRotation = new float[] {0f, 0f, -0.70710677f, 0.70710677f};

    /**
     * A null event falls back to defaultEvents.effect, and the scale is always 0.25.
     */
    Item spawnEffect(BaseMarker bgSfx, float x, float y, float z, float vx, float vy, float vz, float life, Event e) {
        Cannon item = new Cannon();
        Vec3 pos = allocVector();
        item.body = pos;

        pos.x = x;
        pos.y = y;
        pos.z = z;
        item.marker = bgSfx;

        if(e != null) {
            item.event = e;
        } else {
            item.event = defaultEvents.effect;
        }

        item.scale = (1.0f / 4f);

        item.dx = vx;
        item.dy = vy;
        item.dz = vz;

        // As in spawnProjectile, speed is the velocity's length, e.g. (0, 3, 4) gives 5.
        item.speed = (float)(Math.sqrt(vx * vx + vy * vy + vz * vz));

        item.life = life;
        return item;
    }

    static final Projectile3 SPLASH_TOWER = new Projectile3(4, 2, 0.5f, 0.5f, 1000, false);

    ByteBuffer vertexBuffer;
}
