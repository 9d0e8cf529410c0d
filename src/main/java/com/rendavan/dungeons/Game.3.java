package com.rendavan.dungeons;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

class Game {
    static final SpinLock stateLock = new SpinLock();
    static volatile Game instance = null;
    static Game instance2 = null;
    /**
     * Index 0 pairs with 1 and 2 pairs with 3, matching directionVectors, where 0 and 1 are +y and
     * -y, and 2 and 3 are +x and -x.
     */
    static final int[] oppositeDirections = {1, 0, 3, 2};
    static final float[][] directionVectors = {{0.0F, 1.0F}, {0.0F, -1.0F}, {1.0F, 0.0F}, {-1.0F, 0.0F}};
    static final TimingProfile defaultProfile = new TimingProfile(3, 4, 2, 0.5F, 500);
    static final int[] heroIds = {1, 2, 3, 4};
    static final String[] heroNames = {"Dward", "Thiel", "Elfil", "Magnus"};
    /**
     * Each rotation array has unit length. For example, 4 × 0.5² = 1, and 2 × 0.70710677² ≈ 1.
     */
    static final float[] cornerRotation = {0.5F, 0.5F, 0.5F, 0.5F};
    static final float[] cornerRotationMirrored = {0.5F, -0.5F, -0.5F, 0.5F};
    static final float[] cornerRotationAlt = {0.5F, 0.5F, 0.5F, 0.5F};
    static final float[] tiltRotation = {0.70710677F, 0.0F, 0.0F, 0.70710677F};
    static float[] startRotation = {0.0F, 0.0F, 0.0F, 1.0F};
    static float[] flipRotation = {0.0F, 0.0F, 1.0F, 0.0F};
    static float[] quarterRotation = {0.0F, 0.0F, -0.70710677F, 0.70710677F};
    static float[] endRotation = {0.0F, 0.0F, 0.0F, 1.0F};
    static final TimingCurve baseCurve = new TimingCurve(4, 2, 0.5F, 500);
    static final TimingCurve wideCurve = new TimingCurve(8, 4, 0.25F, 0.5F, 1000, false);
    static final TimingCurve secondaryCurve = new TimingCurve(4, 2, 0.5F, 500);
    float viewHeight;
    Texture backupLevel;
    long elapsedMicros;
    IndexPair pendingOrder;
    int mapWidth;
    int mapHeight;
    SlotTable dungeonMap;
    int cursorX;
    SlotSet indexTable;
    int cursorY2;
    SlotGroup animBank;
    int frameCounter2;
    int frameCount;
    int lastActionCount;
    int selectedIndex;
    NamedLongArray monsterDefC;
    SpriteBatch inputState;
    Texture screenTexture;
    Player attribData;
    IndexPair bottomLayer;
    EntryTable board;
    DungeonScreen renderer;
    SectorManager currentLayer;
    float accumTime;
    Cell currentTile;
    float cameraTop;
    AttackQueue layerList;
    Deck entityList = null;
    long elapsedTotal;
    private final int[] keyTableB;
    private final int[] frameTimes;
    private int featureFlags;
    private final int[] keyTableF;
    private int keyCursor;
    LevelCode listenerA;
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
    long frameDelta;
    long minFrameTime;
    Thread gameThread;
    boolean paused2;
    int pendingCount;
    int animState;
    long pauseTime;
    final RefCounter clock;
    int bonusLimit;
    List eventList;
    List entityList2;
    int eventCount;
    Summoner activeRoom;
    Cell actionQueue;
    List activeList;
    SpawnRecord spawnRecord;
    GameWorld audioPlayer;
    MainActivity activity;
    String labelText;
    String subLabelText;

    private void readAndFinalize(DataInputStream stream, TimedState state, int index) throws IOException {
        readCommonFields(stream, state, index);
        state.initialize();
    }

    private void updateStatusFlags() {
        // The three bits 1, 2 and 4 are set independently. This method only sets them and never
        // clears them.
        if (AppHelper.AppIdentity.isPackageMatch(activity, unpackName(keyTableB))) {
            featureFlags |= 1;
        }

        if (AppHelper.AppIdentity.isLabelMatch(activity, unpackName(frameTimes))) {
            featureFlags |= 2;
        }

        if (AppHelper.AppIdentity.isVersionMatch(activity, 12)) {
            featureFlags |= 4;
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
        node.region = loadFrame(IoUtils.readLittleUnsignedShort(stream));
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
        this.readCommonFields(stream, holder, index);
        holder.objectId = IoUtils.readLittleInt(stream);
        holder.flags = IoUtils.readLittleUnsignedShort(stream);
        holder.variant = IoUtils.readLittleUnsignedShort(stream);
        byte flagsByte = stream.readByte();
        // Same signed high-nibble layer as in readTileSection. Bit 0 marks an extra short that
        // follows.
        holder.layer = flagsByte >> 4;
        // optional value, read and discarded
        if ((flagsByte & 1) != 0) {
            IoUtils.readLittleUnsignedShort(stream);
        }

        int itemCount = IoUtils.readLittleInt(stream);
        holder.items = new Item[itemCount];

        for(int i = 0; i < itemCount; ++i) {
            holder.items[i] = this.readItemEntry(stream);
        }

        holder.afterLoad();
    }

    private void advanceTimer() {
        // keyCursor cycles through 1 to 10, so the sound plays once every ten calls. Starting from
        // 0, the first call plays it.
        this.keyCursor = this.keyCursor % 10 + 1;
        if (this.keyCursor == 1) {
            playSound(unpackName(this.keyTableF), 3000);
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
        this.readCommonFields(stream, enemy, index);
        enemy.objectId = IoUtils.readLittleInt(stream);
        enemy.variant = IoUtils.readLittleInt(stream);
        enemy.burstCount = IoUtils.readLittleUnsignedShort(stream);
        byte flags = stream.readByte();
        if ((flags & 1) != 0) {
            IoUtils.readLittleUnsignedShort(stream);
        }

        if ((flags & 2) != 0) {
            IoUtils.readLittleUnsignedShort(stream);
        }

        enemy.afterLoad();
    }

    static void setInstance(Game game) {
        GlRenderer.reset();
        SoundManager.release();
        // Only instance2 is assigned here, after the renderer and sounds are released.
        instance2 = game;
    }

    private void tickCounters() {
        // A slot's age advances only while it is referenced or already aging. A slot with refCount
        // 0 and age 0 stays at 0. All four tables follow the same rule.
        int length = dungeonMap.slots.length;
        for (int i = 0; i < length; i++) {
            final ActiveSlot slot = dungeonMap.slots[i];
            if (slot.refCount > 0 || slot.age > 0) {
                slot.age++;
            }
        }
        length = indexTable.slots.length;
        for (int i = 0; i < length; i++) {
            final ActiveEntry slot = indexTable.slots[i];
            if (slot.refCount > 0 || slot.age > 0) {
                slot.age++;
            }
        }
        length = animBank.slots.length;
        for (int i = 0; i < length; i++) {
            final Slot slot = animBank.slots[i];
            if (slot.refCount > 0 || slot.age > 0) {
                slot.age++;
            }
        }
        length = attribData.slots.length;
        for (int i = 0; i < length; i++) {
            final LevelSlot slot = attribData.slots[i];
            if (slot.refCount > 0 || slot.age > 0) {
                slot.age++;
            }
        }
    }

    private void readProjectileSection(DataInputStream stream, BaseSkeleton actor, int i) throws IOException {
        readCommonFields(stream, actor, i);
        actor.objectId = IoUtils.readLittleInt(stream);
        actor.variant = IoUtils.readLittleInt(stream);
        int textId = IoUtils.readLittleInt(stream);
        actor.textScale = 0.3F;

        actor.text = getTextLine(textId);

        // All three offsets are zeroed and the text scale is fixed at 0.3, whatever the stream
        // contains.
        actor.offsetX = (actor.offsetY = (actor.offsetZ = 0.0F));

    }

    private void mapOrderToCode(Summoner roomTransition) {
        int order = roomTransition.order;
        // Orders 12 to 14 share the count 54. Any order not listed gets 0.
        if (order == 1) {
            roomTransition.summonCount = 17;
        } else if (order == 2) {
            roomTransition.summonCount = 18;
        } else if (order == 3) {
            roomTransition.summonCount = 20;
        } else if (order == 10) {
            roomTransition.summonCount = 19;
        } else if (order == 11) {
            roomTransition.summonCount = 30;
        } else if (order == 12) {
            roomTransition.summonCount = 54;
        } else if (order == 13) {
            roomTransition.summonCount = 54;
        } else if (order == 14) {
            roomTransition.summonCount = 54;
        } else if (order == 15) {
            roomTransition.summonCount = 65;
        } else if (order == 16) {
            roomTransition.summonCount = 64;
        } else if (order == 20) {
            roomTransition.summonCount = 53;
        } else {
            roomTransition.summonCount = 0;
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
        actor.id = (short)(header & 0x7fff);
        actor.link = IoUtils.readLittleShort(stream);
        IoUtils.skipDataBytes(stream, 4L);
        actor.startValue = IoUtils.readLittleInt(stream);
        actor.endValue = IoUtils.readLittleInt(stream);
        if (type == 5) {
            PulseTimer pulse = (PulseTimer)actor;
            pulse.initialValue = IoUtils.readLittleInt(stream);
            pulse.resetValue = IoUtils.readLittleInt(stream);
            // the high bit of the header marks a timer without a start value
            if ((0x8000 & header) != 0) {
                pulse.currentValue = -1;
                // Flag 0x10 is set together with currentValue -1 whenever the high bit is present.
                actor.flags |= 0x10;
            } else {
                pulse.currentValue = pulse.initialValue;
            }
        } else if (type == 4) {
            ByteImage image = (ByteImage)actor;
            image.initialValue = IoUtils.readLittleInt(stream);
            // The pixel data is a little-endian short length followed by exactly that many bytes.
            image.pixels = new byte[IoUtils.readLittleShort(stream)];
            stream.readFully(image.pixels);
            image.currentValue = image.initialValue;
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
            effect = new Repairable(-1);
            this.readSectionBase(stream, effect, index, type);
        } else if (type == 4) {
            effect = new Repairable(0);
            this.readSectionBase(stream, effect, index, type);
        } else {
            effect = new ScriptedTrigger();
            this.readSectionBase(stream, effect, index, type);
        }
        return effect;
    }

    private void readSectionBase(DataInputStream stream, ScriptedTrigger trigger, int index, int type) throws IOException {
        this.readCommonFields(stream, trigger, index);
        trigger.objectId = IoUtils.readLittleInt(stream);
        trigger.variant = IoUtils.readLittleInt(stream);
        // Each of bits 1 and 2 adds a short that has to be consumed so that the next record starts
        // at the right offset.
        byte flags = stream.readByte();
        if ((flags & 1) != 0) {
            IoUtils.readLittleUnsignedShort(stream);
        }
        if ((flags & 2) != 0) {
            IoUtils.readLittleUnsignedShort(stream);
        }
        trigger.afterLoad();
    }

    private void readLabelSection(DataInputStream stream, CycleAnimator effect, int index) throws IOException {
        readSectionBase(stream, effect, index, 1);
        effect.pendingAction = new Command();
        // After the base fields come four skipped bytes, then the target int and the argument int.
        IoUtils.skipDataBytes(stream, 4L);
        effect.pendingAction.target = IoUtils.readLittleInt(stream);
        effect.pendingAction.argument = IoUtils.readLittleInt(stream);
    }

    /**
     * Returns 1 for a direct load, 2 after conversion, -3 for a newer or unconvertible file, and
     * -4 for a file older than conversion supports. Every return path goes through postRestart.
     */
    private int loadLevel(File file) throws IOException {
        resetLevelState();
        listenerA.recordStateTwo();
        Game.ConvertFileSet convertFiles = null;
        DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        final int headerRead = stream.readInt();
        int fixVersion = 0;
        // older headers or versions have to be converted into a temporary file first
        boolean needsConversion = headerRead != 16777219;
        int versionRead;
        if (needsConversion) {
            versionRead = PatchIo.readVersionTail(headerRead, stream);
        } else {
            versionRead = stream.readUnsignedShort();
            needsConversion = versionRead != layerList.version;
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
            if (PatchIo.patchFile(file, convertFiles.dataFile) <= 0) {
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
        // Running state is stopped and the event and shake lists are emptied before the body is
        // read, so the entries read below don't mix with the previous level's entries.
        updatePhase();
        tickCounters();
        stopTask();
        eventCount = 0;
        eventList.clear();
        entityList2.clear();
        currentTile.clearFlag21();
        flushAudio();
        // A length-prefixed block, a long and two single bytes are read and discarded so that the
        // stream stays aligned with the fields that follow.
        IoUtils.skipPrefixedBytes(stream);
        stream.readLong();
        stream.read();
        stream.read();
        // The stored int is scaled by 1000, so a stored 90 becomes 90000.
        elapsedTotal = stream.readInt() * 1000;
        setViewMode(stream.read());
        mapWidth = stream.readInt();
        mapHeight = stream.readInt();
        cursorX = stream.readInt();
        cursorY2 = stream.readInt();
        frameCounter2 = stream.readInt();
        frameCount = stream.readInt();
        lastActionCount = stream.readInt();
        selectedIndex = stream.readInt();
        int progress = 0;
        // Each sector reads its own part in list order, so the list must be in the same order as
        // when the file was written.
        for (SectorManager sector : (List<SectorManager>) layerList.sectors) {
            sector.load(stream);
            ++progress;
            // progress % 4 cycles through 1, 2, 3, 0 as the load advances.
            postToUi(progress % 4);
        }
        loadActors(stream);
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
        // sectorIndex must be a valid index into layerList.sectors, otherwise get throws and the
        // load stops.
        this.currentLayer = (SectorManager) this.layerList.sectors.get(sectorIndex);
        this.currentTile = this.currentLayer.findChunk(chunkIndex);
        // The position is set one unit past the chunk's x and y. The saved direction replaces the
        // current one.
        this.posX = this.currentTile.x + 1.0f;
        this.posY = this.currentTile.y + 1.0f;
        this.dirX = savedDirX;
        this.dirY = savedDirY;
        if (this.animState == 5) {
            this.resetAnimation();
        }
        ++progress;
        postToUi(progress % 4);
        readSaveState(stream);
        readSections(stream);
        // Bit 0 of the returned state means a scene index follows. The sign bit means a fix
        // version int follows, and the scene index comes first.
        final int readState = renderer.readState(stream);
        if ((readState & 1) != 0) {
            readSceneIndex(stream);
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
        updateCooldowns();
        // Timing restarts here so that the first frame after loading doesn't count the time spent
        // loading.
        this.elapsedMicros = currentTime();
        this.frameDelta = 0L;
        postRestart();
        if (convertFiles != null) {
            // Fixes are applied only to converted files that carried a nonzero fix version.
            if (fixVersion != 0) {
                PatchIo.applyFixes(fixVersion);
            }
            return 2;
        }
        return 1;
    }

    private Item readItemEntry(DataInputStream stream) throws IOException {
        Item item;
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
            item = new ValueAction();
        } else if (kind == 8) {
            item = new PlainLayer();
        } else if (kind == 9) {
            item = new RangeSlot();
        } else if (kind == 10) {
            item = new CountedEntry();
        } else {
            item = new Item();
        }
        item.kind = kind;
        item.value = IoUtils.readLittleInt(stream);
        if (kind == 4) {
            item.amount = IoUtils.readLittleInt(stream);
            ((TimedEffect2)item).duration = IoUtils.readLittleInt(stream);
        } else if (kind == 5) {
            // Kinds 5, 8 and 9 store no amount in the stream and are fixed at 0.
            item.amount = 0;
            CombatStats stats = (CombatStats)item;
            stats.attack = IoUtils.readLittleInt(stream);
            stats.defense = IoUtils.readLittleInt(stream);
            stats.speed = IoUtils.readLittleInt(stream);
            byte bonus = stream.readByte();
            stats.bonus = bonus;
        } else if (kind == 6) {
            item.amount = IoUtils.readLittleInt(stream);
        } else if (kind == 7) {
            item.amount = IoUtils.readLittleInt(stream);
        } else if (kind == 8) {
            item.amount = 0;
        } else if (kind == 9) {
            item.amount = 0;
            // The low 12 bits become the index and the top 4 bits become the group. For example,
            // 0x3025 gives index 37 and group 3.
            int packed = IoUtils.readLittleUnsignedShort(stream);
            RangeSlot slot = (RangeSlot)item;
            slot.index = getIndexBits(packed);
            slot.group = getFlagBits(packed);
            byte mode = stream.readByte();
            slot.mode = mode;
            slot.limit = IoUtils.readLittleInt(stream);
        } else if (kind == 10) {
            // Both values are single bytes, 0 to 255, or -1 if the stream has already ended.
            item.amount = stream.read();
            ((CountedEntry)item).count = stream.read();
        } else {
            item.amount = IoUtils.readLittleInt(stream);
        }

        return item;
    }

    private void readTileSection(DataInputStream stream, ScriptedActor actor, int index) throws IOException {
        readCommonFields(stream, actor, index);
        actor.objectId = IoUtils.readLittleInt(stream);
        actor.flags = IoUtils.readLittleUnsignedShort(stream);
        int variant = IoUtils.readLittleUnsignedShort(stream);
        actor.variant = variant;
        // bit 0x80 of the variant belongs to the flags
        if ((variant & 0x80) != 0) {
            // For example, variant 0x85 is stored as 5, and 0x80 is added to the flags.
            actor.variant = variant & ~0x80;
            actor.flags |= 0x80;
        }

        actor.boundX1 = IoUtils.readLittleFloat(stream);
        actor.boundY1 = IoUtils.readLittleFloat(stream);
        actor.boundX2 = IoUtils.readLittleFloat(stream);
        actor.boundY2 = IoUtils.readLittleFloat(stream);
        actor.targetId = IoUtils.readLittleInt(stream);
        byte flagsByte = stream.readByte();
        // The byte is signed before shifting, so bytes of 0x80 and above give a negative layer.
        // For example, 0xF0 gives -1.
        actor.layer = flagsByte >> 4;
        if ((flagsByte & 1) != 0) {
            IoUtils.readLittleUnsignedShort(stream);
        }

        int itemCount = IoUtils.readLittleInt(stream);
        actor.items = new Item[itemCount];

        for(int i = 0; i < itemCount; ++i) {
            actor.items[i] = this.readItemEntry(stream);
        }

        actor.afterLoad();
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

        readCommonFields(stream, actor, index);
        actor.objectId = IoUtils.readLittleInt(stream);
        int catalogFlags = IoUtils.readLittleUnsignedShort(stream);
        actor.startX = IoUtils.readLittleFloat(stream);
        actor.startY = IoUtils.readLittleFloat(stream);
        actor.endX = IoUtils.readLittleFloat(stream);
        actor.endY = IoUtils.readLittleFloat(stream);
        actor.targetId = IoUtils.readLittleInt(stream);
        // Only a kind 3 actor with bit 0x8000 in its catalog flags carries a card. The card is a
        // skipped short, then flags with bit 0x40000000 forced on, then the item stack.
        if (kind == 3 && (catalogFlags & 0x8000) != 0) {
            IoUtils.readLittleUnsignedShort(stream);
            int flags = IoUtils.readLittleUnsignedShort(stream) | 0x40000000;
            ShieldEffect shield = (ShieldEffect)actor;
            shield.card = new DungeonCard();
            this.readItemStack(stream, shield.card, flags);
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
                unit = new MeleeUnit();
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
                unit = new SupportUnit();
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

    static void attachWorld(TimedBonus world) {
        final SpinLock lock = Game.stateLock;
        // GlRenderer.sprite is replaced and the redraw requested while stateLock is held. The
        // redraw is skipped when no instance exists.
        lock.lock();
        GlRenderer.sprite = world;
        if (instance != null) {
            instance.requestRedrawAll();
        }
        lock.unlock();
    }

    void forwardEvent(Cell tile, Charger rule) {
        this.audioPlayer.renderEntity(tile, rule);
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
}
