package com.rendavan.dungeons;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

class Game {
    /**
     * Swaps adjacent pairs, so applying it twice gives the original order.
     */
    static final int[] SWAP_ORDER = new int[] {1,0,3,2};
    Entity entityList = null;
    Vec2 bottomPanel2;
    float animTick;
    int mapWidth,mapHeight;
    float dirX;
    float dirY;
    float velocityY;
    Texture backSprite;
    Texture frontSprite;
    final SpinLock eventLock;
    AttackQueue layerList;
    float cameraZ2;
    float accumulatorX1;
    float cameraFov;
    Quad[] sprites;
    ParticlePool particleSystem;
    long elapsedTime;
    MainActivity activity;
    int indexZ2;
    Texture floorTiles;
    int countQ2, countdown;
    Texture[] animFrames;
    DungeonScreen renderer;
    private final int[] indexCache;
    int cursorX,cursorY2;
    LabelInfo labelInfo;
    float posY;
    RgbMatrix activeEffect;
    GameWorld audioPlayer;
    float maxFps;
    /**
     * A shared static array: writing into it changes it for every user.
     */
    static float[] identityQuat = new float[]{0,0,0,1};
    Board board;
    int bonusCount,bonusCount2;
    /**
     * volatile makes a newly assigned instance visible to other threads.
     */
    static volatile Game instance = null;
    ViewSettings settings;
    List activeList;
    final SpinLock bufferLock;
    VertexBuffer bufferA;
    VertexBuffer bufferB;
    List activeItems;

    /**
     * Moves the slot at the given 1-based position past its last piece.
     * If the slot's current piece is an IndexedRecord with a non-negative index, the slot is first removed from the active list.
     * @param offset The 1-based position of the slot.
     * @return 1 if successful, -1 if the position is out of range.
     */
    int unlinkEffect(int offset) {
        int id = offset - 1;
        // Position 1 maps to slot 0, so an offset of 0 or below returns -1.
        if (id < 0 || id >= this.board.slots.length) {
            return -1;
        }
        SlotData artboardGrid = this.board.slots[id];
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
            mapBlock.addBody(readObject(measureDataInputStream, false));
        }
        for (int i = 0; i < childCount; i++) {
            // Children not enabled for the current settings.lives are not added to the cell. They
            // go to layerList with the cell. layerList must be non-null here, so this cannot run
            // after releaseAudio if a disabled child is present.
            Collider object2 = readObject(measureDataInputStream, true);
            if (object2.isEnabled(this.settings.lives)) {
                mapBlock.addChild(object2);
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
            mapBlock.setFlag25();
        }
        if (directionFlag == 16) {
            Command entry9 = new Command();
            entry9.kind = IoUtils.readLittleShort(measureDataInputStream);
            entry9.arg = IoUtils.readLittleShort(measureDataInputStream);
            IoUtils.skipDataBytes(measureDataInputStream, 4L);
            entry9.value = IoUtils.readLittleInt(measureDataInputStream);
            entry9.extra = IoUtils.readLittleInt(measureDataInputStream);
            mapBlock.task = entry9;
            // Kinds 4 and 5 are stored as 1 and 2. Afterwards only flag 27 tells them apart:
            // stored kind 1 has flag 27 only if it was read as 1. Stored kind 2 always has it.
            // Other kinds are kept as read and set no flag.
            switch (entry9.kind) {
                case 1:
                case 2:
                    mapBlock.setFlag27();
                    break;
                case 3:
                    mapBlock.setFlag24();
                    break;
                case 4:
                    entry9.kind = 1;
                    break;
                case 5:
                    entry9.kind = 2;
                    mapBlock.setFlag27();
                    break;
            }
        } else if (directionFlag == 32) {
            ShortSize code0 = new ShortSize();
            code0.width = IoUtils.readLittleShort(measureDataInputStream);
            code0.height = IoUtils.readLittleShort(measureDataInputStream);
            mapBlock.task = code0;
        } else if (directionFlag == 48) {
            Reset exit0 = new Reset();
            exit0.index = IoUtils.readLittleInt(measureDataInputStream);
            mapBlock.task = exit0;
        } else if (directionFlag == 64) {
            Effector special0 = new Effector();
            special0.target = loadAssetAt(IoUtils.readLittleInt(measureDataInputStream));
            mapBlock.task = special0;
        } else if (directionFlag == 80) {
            PlayerTarget spawn0 = new PlayerTarget();
            // Integer division truncates toward zero. A stored 25 becomes 2 and -7 becomes 0.
            spawn0.delay = IoUtils.readLittleInt(measureDataInputStream) / 10;
            spawn0.priority = measureDataInputStream.readUnsignedByte();
            // Both counts are unsigned bytes, so each array holds 0 to 255 ints and may be empty.
            int conditionCount0 = measureDataInputStream.readUnsignedByte();
            spawn0.targetIds = new int[conditionCount0];
            for (int i = 0; i < conditionCount0; i++) {
                spawn0.targetIds[i] = IoUtils.readLittleInt(measureDataInputStream);
            }
            int spawnCount0 = measureDataInputStream.readUnsignedByte();
            spawn0.targetFlags = new int[spawnCount0];
            for (int i = 0; i < spawnCount0; i++) {
                spawn0.targetFlags[i] = IoUtils.readLittleInt(measureDataInputStream);
            }
            mapBlock.task = spawn0;
        }
        // Bits 24 to 27 give the level passed here, 0 to 15. This runs after the task section, so
        // it overrides nothing set there.
        mapBlock.setLevel((int) ((251658240 & typeFlags) >> 24));
        // Bits 28, 23, 30 and 22 each set one independent flag on the cell.
        if ((268435456 & typeFlags) != 0) {
            mapBlock.setFlag23();
        }
        if ((8388608 & typeFlags) != 0) {
            mapBlock.setLockBit();
        }
        if ((1073741824 & typeFlags) != 0) {
            mapBlock.setFlagBit4();
        }
        if ((4194304 & typeFlags) != 0) {
            mapBlock.setFlag29();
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
                mapBlock.holder.attachShots(mapBlock.shots);
            }
            if (mapBlock.units.size() > 0) {
                mapBlock.holder.attachUnits(mapBlock.units);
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
            return audioPlayer.lightRamp;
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
            this.indexZ2 = -1;
            return -1;
        }
        // Bit 1 wins over bit 0: flags 1 give 1, flags 2 or 3 give 2, and 0 gives 0.
        if ((flags & 3) != 0) {
            this.indexZ2 = (flags & 2) != 0 ? 2 : 1;
        } else {
            this.indexZ2 = 0;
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
            // When index is -1 the record must be a Particle, or the cast throws
            // ClassCastException. Records with any other index are ignored.
            this.particleSystem.release((Particle) node);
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
        this.bufferA.reset();
        this.bufferLock.unlock();
        this.bufferB.reset();
    }

    /**
     * Retrieves an animation frame based on a given index.
     * If the index is outside 15..33, the first frame is used.
     * @param index The index of the desired animation frame.
     * @return The requested Texture frame.
     */
    Texture getFrame(int index) {
        // Indices 15 to 33 map to frames 0 to 18, so animFrames needs at least 19 entries. For
        // example, index 20 gives frame 5 and index 40 falls back to frame 0.
        if (index < 15 || index >= 34) {
            index = 15;
        }
        return this.animFrames[index - 15];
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
        playSound(StringTable2.musicToggled, 3000);
        return true;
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
            this.cameraZ2 = 0.0f;
            // Facing +Y puts the offset on velocityY with the sign flipped. Facing +X puts it on
            // cameraZ2, also flipped.
            this.velocityY = -initialVelocity;
            return;
        }
        if (this.dirX == 1.0f) {
            this.cameraZ2 = -initialVelocity;
            this.velocityY = 0.0f;
        } else if (this.dirY == -1.0f) {
            this.cameraZ2 = 0.0f;
            this.velocityY = initialVelocity;
        } else {
            this.cameraZ2 = initialVelocity;
            this.velocityY = 0.0f;
        }
    }
}
