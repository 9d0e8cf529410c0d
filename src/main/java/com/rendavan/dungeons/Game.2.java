package com.rendavan.dungeons;
import android.os.Build;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class Game {
    static final SpinLock stateLock = new SpinLock();
    static volatile Game instance = null;
    static Game instance2 = null;
    private static final Region scratchBuffer = new Region();
    static final Grid GRID_SMALL = new Grid(3, 4, 2, 0.5F, 500);
    // Rotation quaternions (x, y, z, w)
    static float[] rotationHalfTurn = {0.0F, 0.0F, 1.0F, 0.0F};
    static float[] rotationQuarterTurn = {0.0F, 0.0F, -0.70710677F, 0.70710677F};
    static float[] rotationIdentity = {0.0F, 0.0F, 0.0F, 1.0F};
    static final SpriteGrid SPRITE_GRID_LARGE = new SpriteGrid(8, 4, 0.25F, 0.5F, 1000, false);
    static final SpriteGrid SPRITE_GRID_SMALL = new SpriteGrid(4, 2, 0.5F, 500);
    Material baseMaterial;
    Sound hitSound;
    Sound swingSound;
    Material overlayMaterial;
    Sound ambientSound;
    Sound menuSound;
    int turnCount;
    int stepCount;
    TextureCache textureCache;
    int killCount;
    MeshCache meshCache;
    Sound alertSound;
    ModelCache modelCache;
    Sound errorSound;
    int goldCount;
    int floorIndex;
    int score;
    AnimationCache animationCache;
    DefaultDecoration[] defaultDecorations;
    DungeonScreen renderer;
    float zoom;
    long lastFrameTime;
    Room currentTile;
    Dungeon dungeon;
    Material selectionMaterial;
    boolean paused = false;
    EntityList entityList = null;
    private float cameraAngle;
    private short checkState;
    private final int[] keyTableA;
    private final int[] keyTableB;
    private final int[] keyTableC;
    private final int keyTableLength;
    private int featureFlags;
    private final int[] indexCache;
    private final int[] keyTableE;
    private final int[] keyTableF;
    private int checkCounter;
    FrameState frameState;
    DifficultySettings settings;
    InputState inputState;
    final StepController[] layers;
    float frameTime;
    final float pixelScale;
    long startTimeMillis;
    int frameCount;
    boolean paused2;
    boolean deferred;
    AtomicInteger busyFlag2;
    int screenWidth;
    int screenHeight;
    float[] projectionMatrix;
    Camera camera;
    List pendingEvents;
    Attack lastAttack;
    EventQueue eventQueue;
    SpawnRecord primarySpawn;
    SpawnRecord secondarySpawn;
    List messages;
    MainActivity activity;
    String versionName;
    String channelName;

    class DifficultySettings {
        int level = 2;
        float enemyScale = 1.0F;
        float currentEnemyScale = 1.0F;
        float playerScale = 1.0F;
        float priceScale = 1.0F;
        float rewardScale = 1.0F;
        int bonusGold = 0;
        boolean enabled = false;
        int healthPercent = 100;
        int spawnRate = 4;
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
        DifficultySettings s = settings;
        int level = s.level;
        if (level != 0) {
            if (level != 1) {
                if (level != 3) {
                    s.spawnRate = 4;
                    s.enemyScale = 1.0F;
                    s.playerScale = 1.0F;
                    s.priceScale = 1.0F;
                    s.rewardScale = 1.0F;
                    s.bonusGold = 0;
                    s.healthPercent = 100;
                    s.enabled = false;
                } else {
                    s.spawnRate = 8;
                    s.enemyScale = 1.25F;
                    s.playerScale = 0.75F;
                    s.priceScale = 1.0F;
                    s.rewardScale = 1.0F;
                    s.bonusGold = -10;
                    s.healthPercent = 100;
                    s.enabled = false;
                }
            } else {
                s.spawnRate = 2;
                s.enemyScale = 0.75F;
                s.playerScale = 1.25F;
                s.priceScale = 0.9F;
                s.rewardScale = 0.9F;
                s.bonusGold = 0;
                s.healthPercent = 125;
                s.enabled = true;
            }
        } else {
            s.spawnRate = 1;
            s.enemyScale = 0.5F;
            s.playerScale = 1.5F;
            s.priceScale = 0.8F;
            s.rewardScale = 0.8F;
            s.bonusGold = 10;
            s.healthPercent = 150;
            s.enabled = true;
        }
        s.currentEnemyScale = s.enemyScale;
    }

    private MaterialSlot readMaterialSlotCompact(DataInputStream stream) throws IOException {
        MaterialSlot slot = new MaterialSlot();
        slot.offset = stream.readShort();
        slot.count = stream.readShort();
        slot.mode = stream.readByte();
        slot.material = getMaterial(stream.readShort());
        return slot;
    }

    static void dispatchEvent(int event) {
        // Events are dropped while no game is attached.
        Game game = Game.instance2;
        if (game != null) {
            game.handleEvent(event);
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
                if (version != dungeon.formatVersion) {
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
                    onUnsupportedSave();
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
            IoUtils.closeQuietly(stream);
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
        String userId = activity.getSettingsStore().getUserId();
        if (userId != null && userId.length() != 0) {
            if (userId.length() > 16) {
                userId = userId.substring(0, 16);
            }
        } else {
            userId = "-";
        }
        String version = versionName;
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
        if ((featureFlags & 7) > 0) {
            hasFlags = 1;
        }
        // Each part is cut to a fixed width (version 8, device 32, user id 16) or replaced by "-"
        // when absent. For example, version "1.2", device "x", no installer and no user id give
        // "1.2/x/C/-" before encoding.
        String tag = version + "/" + device
                + (installer != null && installer.startsWith(unpackName(keyTableA)) ? hasFlags == 0 ? "/c/" : "/A/" : hasFlags == 0 ? "/C/" : "/P/") + userId;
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
    private void attackMonster(GameState hero, Room room, Monster monster) {
        Attack attack = hero.getAttack(monster.getDefense());
        playSound(swingSound);
        if (attack != null) {
            int damage;
            if (attack.baseMode == 1) {
                damage = MathUtil.randomRange(attack.baseMin, attack.baseMax);
            } else {
                damage = 0;
            }
            if (attack.bonusMode == 1) {
                int bonus = attack.bonus;
                damage += MathUtil.randomRange(bonus, bonus);
            }
            // A monster dies only when its hit points fall below zero. Reaching exactly zero
            // counts as a hit.
            monster.hitPoints -= damage;
            playSound(hitSound);
            if (monster.hitPoints < 0) {
                monster.onDeath(room);
                monster.dropLoot(room);
                room.removeMonster(monster);
            } else {
                monster.onHit(room);
            }
            hero.addDamageDealt(damage);
        }
    }

    // Packs a type in the low 12 bits and a variant above them.
    static int packId(int type, int variant) {
        return type | variant << 12;
    }

    private void shiftTimers(boolean delayed, int costIndex) {
        // Every slot's start and expiry times are shifted by bonusGold minus costIndex. For
        // example, bonusGold 10 and costIndex 0 add 10. maxExpire is then clamped so it never
        // exceeds the new expiry.
        if(costIndex != settings.bonusGold) {
            for(int i = 0,remainingCoins = settings.bonusGold-costIndex;
                i < entityList.slotCount;
                i++) {
                GameState arrivalTime = entityList.slots[i];
                arrivalTime.startTime += remainingCoins;
                arrivalTime.expireTime += remainingCoins;
                if(arrivalTime.maxExpire > arrivalTime.expireTime) {
                    arrivalTime.maxExpire = arrivalTime.expireTime;
                }
            }
        }
        // The category-30 sprite is added only when it is not delayed, the difficulty enables it,
        // and no category-24 item exists anywhere. If it cannot be placed, it is launched from the
        // current tile with a message.
        if(!delayed && settings.enabled && !hasSpecialItem()) {
            DungeonCard specialItem = loadSprite2(30);
            specialItem.setFilterMask(3);
            if(!canPlace(specialItem)) {
                renderer.showMessage(StringTable2.cannotPlace);
                currentTile.launch(specialItem);
            }
        }
    }

    private boolean backupSlot(int slot) {
        String dirName = slotDirName(slot);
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
        while (!busyFlag2.compareAndSet(0, 1)) {}  // CAS spin-lock
        boolean wasRunning = !paused2;
        paused2 = true;
        busyFlag2.set(0);  // Release lock

        // Only the call that actually moved paused2 from false to true stops the worker. Repeated
        // calls do nothing.
        if (wasRunning) {
            stopWorker();

            // === Phase 2: Wait for the worker, up to 200 × 50 ms ===
            int retryCount = 200;
            while (!busyFlag2.compareAndSet(0, 1)) {}  // CAS spin-lock
            boolean wasActive = deferred;
            busyFlag2.set(0);

            // The wait is bounded at 10 s (200 × 50 ms). On timeout or interrupt, deferred is
            // still seen as set, so the shared resources are not released.
            while (wasActive && retryCount > 0) {
                try {
                    Thread.sleep(50L);
                    retryCount--;
                } catch (InterruptedException e) {
                    break;
                }
                while (!busyFlag2.compareAndSet(0, 1)) {}  // CAS spin-lock
                wasActive = deferred;
                busyFlag2.set(0);
            }

            if (!wasActive) {
                // === Phase 3: Safe to clear ===
                clearInstance();
            }
        }
    }

    private void collectFixture(Fixture fixture) {
        // Only fixtures in state 0 are collected. The fixture is removed even when it has no loot
        // or its kind-1 amount is zero.
        if (fixture.state == 0) {
            LootTable loot = fixture.loot;
            if (loot != null) {
                int amount = loot.amountOf((byte) 1);
                if (amount > 0) {
                    spawnTreasure(amount, fixture.room);
                }
            }
            removeFixture(fixture);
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
        activity.getSettingsStore().setBackupFailed(activity, slot, failures != 0);
        return failures == 0 ? true : result;
    }

    private void readMonster(DataInputStream stream, Monster monster, int flags) throws IOException {
        readSceneObject(stream, monster, flags);
        monster.flags = IoUtils.readPackedInt(stream);
        monster.kind = IoUtils.readLittleUnsignedShort(stream);
        monster.level = IoUtils.readLittleUnsignedShort(stream);
        monster.onLoaded();
    }

    private void clearEvents() {
        eventQueue.clear();
    }

    private void setAllModules(boolean enable) {
        int count = layers.length;
        for (int i = 0; i < count; i++) {
            // Passing true suspends every layer.
            layers[i].setSuspended(enable);
        }
    }

    static void shutdown() {
        SpinLock lock = stateLock;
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

    private void readChest(DataInputStream stream, Chest chest, int flags) throws IOException {
        readSceneObject(stream, chest, flags);
        // Bits 8 to 14 hold the lock level and the rest stay as flags. For example, 0x0305 gives
        // lock level 3 and flags 0x0005.
        int packed = IoUtils.readPackedInt(stream);
        chest.setLockLevel((packed & 0x7f00) >> 8);
        chest.flags = packed & ~0x7f00;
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
            chest.contents[i] = new DungeonCard();
            readItemStack(stream, chest.contents[i], itemFlags);
        }
        chest.onLoaded();
    }

    private final int detectEmulator() {
        int result = 0;
        try {
            // Returns -1 when the property matches, 1 when it does not, and 0 if the lookup
            // throws.
            result = (readSystemProperty(unpackName(indexCache)).equals(unpackName(keyTableE)) ? -1 : 1);
        }
        catch(Exception e)
        {}
        return result;
    }

    private void readDevice(DataInputStream stream, Device device, int flags) throws IOException {
        readSceneObject(stream, device, flags);
        device.flags = IoUtils.readPackedInt(stream);
        // Each of these four fields is one unsigned byte, 0 to 255.
        device.state = stream.read();
        device.target = stream.read();
        device.delay = stream.read();
        device.duration = stream.read();
        byte mask = stream.readByte();
        if ((mask & 1) != 0) {
            IoUtils.readLittleUnsignedShort(stream);
        }
        if ((mask & 2) != 0) {
            IoUtils.readLittleUnsignedShort(stream);
        }
        device.onLoaded();
    }

    static void clearInstance() {
        GlResources.releaseAll();
        SoundManager.releaseAll();
        instance2 = null;
    }

    int getLicenseFlagA() {
        String installer = AppHelper.AppIdentity.getPackageName(activity);
        boolean matches = installer != null && (featureFlags & 1) != 0 && installer.equals(unpackName(keyTableB));
        // This returns 0 when both the feature bit and the package match, and -1 otherwise.
        // getLicenseFlagB and getLicenseFlagC follow the same 0/-1 rule.
        return (matches ? 1 : 0) - 1;
    }

    private void readMechanism(DataInputStream stream, Mechanism mechanism, int flags) throws IOException {
        // The id is read here because the mechanism object already exists, unlike in readFixture.
        readFixtureBody(stream, mechanism, flags, IoUtils.readLittleUnsignedShort(stream));
        registerMechanism(mechanism);
    }

    private void requestClearFlag() { addFlags(128); }

    private final int getLicenseScore() {
        // The sum is 0 only when both checks pass, and -1 or -2 otherwise.
        return getLicenseFlagA() + getLicenseFlagB();
    }

    private void readItemStack(DataInputStream stream, DungeonCard item, int flags) throws IOException {
        readSceneObject(stream, item, flags);
        // An object saved without a decoration gets the first default one.
        if (item.decoration == null) {
            item.decoration = defaultDecorations[0];
        }
        item.flags = IoUtils.readPackedInt(stream);
        int typeId = IoUtils.readLittleUnsignedShort(stream);
        item.count = IoUtils.readLittleUnsignedShort(stream);
        // Flag bit 0x2 means a variant byte follows, and 0x100 means a loot block ends the record.
        // The read order must match the writer.
        if ((flags & 2) != 0) {
            item.variant = stream.readUnsignedByte();
        }
        ItemType type = loadItemType(typeId);
        item.type = type;
        int category = type.category;
        // Category 11 never has charges. Category 18 takes its charges from a table indexed by
        // subtype - 1, so its subtypes start at 1.
        if (category == 11) {
            item.charges = 0;
        } else if (category == 18) {
            item.charges = DungeonCard.chargesBySubtype[type.subtype - 1];
        } else if (item.isRechargeable()) {
            item.recharge();
        }
        if ((flags & 0x100) != 0) {
            item.loot = readLoot(stream);
        }
    }

    private final int getLicenseFlagB() {
        String digest = AppHelper.AppIdentity.getCertificateDigest(activity);
        return (digest != null && (featureFlags & 2) != 0 && digest.equals(unpackName(keyTableC)) ? 1 : 0) - 1;
    }

    private Fixture readFixture(DataInputStream stream, int flags) throws IOException {
        int id = IoUtils.readLittleUnsignedShort(stream);
        Fixture fixture = createFixture(typeOf(id), variantOf(id));
        readFixtureBody(stream, fixture, flags, id);
        return fixture;
    }

    private final int getPlatformTier() {
        String installerPackage = AppHelper.InstallerInfo.getInstallerPackage(activity);
        if (installerPackage == null) return -1;
        // Returns -1 with no installer, 2 when the installer matches the prefix, and 1 for any
        // other installer.
        return installerPackage.startsWith(unpackName(keyTableA)) ? 2 : 1;
    }

    /**
     * Target index and progress are runtime state, reset on every load. The optional variant,
     * trigger and loot blocks are read in this fixed order.
     */
    private void readFixtureBody(DataInputStream stream, Fixture fixture, int flags, int id) throws IOException {
        readSceneObject(stream, fixture, flags);
        fixture.flags = IoUtils.readPackedInt(stream);
        fixture.targetIndex = -1;
        fixture.progress = 0.0F;
        if ((flags & 2) != 0) {
            fixture.variant = stream.readUnsignedByte();
        }
        if ((flags & 0x200) != 0) {
            fixture.triggers = readTriggers(stream);
        }
        if ((flags & 0x100) != 0) {
            fixture.loot = readLoot(stream);
        }
        fixture.onLoaded();
    }

    private final int getLicenseFlagC() {
        return (AppHelper.AppIdentity.getStoreCode(activity) == 12 && (featureFlags & 4) != 0 ? 1 : 0) - 1;
    }

    int getActivityState() {
        RewardedAdController gameEngine = activity.getGameEngine();
        // -3 means no engine is available.
        return gameEngine != null ? gameEngine.tryShow() : 0-3;
    }

    static void create(MainActivity activity) {
        SpinLock lock = stateLock;
        lock.lock();
        // Creation happens under stateLock so it cannot interleave with shutdown.
        instance = new Game(activity);
        lock.unlock();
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
    private Trigger readTriggers(DataInputStream stream) throws IOException {
        int count = IoUtils.readLittleUnsignedShort(stream);
        int i = 0;
        Trigger first = null;
        Trigger last = null;
        // The list keeps file order. Type 1 carries one byte, type 2 carries two packed ints that
        // are skipped, and other types carry nothing after the type.
        while (i < count) {
            int type = IoUtils.readLittleUnsignedShort(stream);
            Trigger trigger;
            if (type == 1) {
                trigger = new Trigger();
                trigger.type = type;
                trigger.value = stream.read();
            } else if (type == 2) {
                trigger = new Trigger();
                IoUtils.readPackedInt(stream);
                IoUtils.readPackedInt(stream);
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
        DungeonCard held = entityList.heldItem;
        // This searches the held item, each slot's 28 equipment entries, every room's items and
        // every chest. It also looks one level into category-23 containers.
        if (held != null && held.type.category == 24) {
            return true;
        }
        for (int i = 0; i < entityList.slotCount; i++) {
            for (int j = 0; j < 28; j++) {
                DungeonCard item = entityList.slots[i].equipment[j];
                if (item != null) {
                    int category = item.type.category;
                    if (category == 24) {
                        return true;
                    }
                    if (category == 23) {
                        for (DungeonCard child : ((ComboBlock) item).children) {
                            if (child != null && child.type.category == 24) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        Iterator iterator = dungeon.levels.iterator();
        while (iterator.hasNext()) {
            for (Room room : (List<Room>) ((Level) iterator.next()).rooms) {
                for (DungeonCard item : (List<DungeonCard>) room.items) {
                    int category = item.type.category;
                    if (category == 24) {
                        return true;
                    }
                    if (category == 23) {
                        for (DungeonCard child : ((ComboBlock) item).children) {
                            if (child != null && child.type.category == 24) {
                                return true;
                            }
                        }
                    }
                }
                Iterator chestIterator = room.chests.iterator();
                while (chestIterator.hasNext()) {
                    for (DungeonCard item : ((Chest) chestIterator.next()).contents) {
                        if (item != null && item.type.category == 24) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void readSceneObject(DataInputStream stream, SceneObject object, int flags) throws IOException {
        object.model = loadModel(IoUtils.readLittleUnsignedShort(stream));
        int i = 0;
        // Flag 0x400 means the record holds a slot count byte. Without it, exactly one material
        // slot is stored.
        if ((flags & 0x400) != 0) {
            object.slots = new MaterialSlot[object.slotCount = stream.read()];
            for (; i < object.slotCount; i++) {
                object.slots[i] = readMaterialSlot(stream);
            }
        } else {
            object.slotCount = 1;
            (object.slots = new MaterialSlot[1])[0] = readMaterialSlot(stream);
        }
        if ((flags & 4) != 0) {
            object.decoration = loadDecoration(IoUtils.readLittleUnsignedShort(stream));
        }
        // The position comes first, then the rotation quaternion (x, y, z, w). The transform is
        // rebuilt from them.
        object.x = IoUtils.readCompactFloat(stream);
        object.y = IoUtils.readCompactFloat(stream);
        object.z = IoUtils.readCompactFloat(stream);
        object.rotX = IoUtils.readCompactFloat(stream);
        object.rotY = IoUtils.readCompactFloat(stream);
        object.rotZ = IoUtils.readCompactFloat(stream);
        float rotW = object.rotW = IoUtils.readCompactFloat(stream);
        MathUtil.buildTransform(object.rotX, object.rotY, object.rotZ, rotW, object.x, object.y, object.z, object.transform);
    }

    // Counts down idle entries and frees those no longer referenced.
    private void evictUnusedResources() {
        int length = textureCache.entries.length;
        int i = 0;
        for (int j = 0; j < length; j++) {
            TextureEntry entry = textureCache.entries[j];
            int idle = entry.idleFrames;
            // Only positive counters are decremented. An entry is freed on the pass where its
            // counter reaches 0 while unreferenced, and entries already at 0 are left alone, so
            // each is freed at most once.
            if (idle > 0) {
                idle--;
                entry.idleFrames = idle;
                if (entry.refCount == 0 && idle == 0) {
                    GlResources.deleteTexture(entry.texture);
                    textureCache.entries[j].texture = null;
                }
            }
        }
        int length1 = meshCache.entries.length;
        for (int j = 0; j < length1; j++) {
            MeshEntry entry = meshCache.entries[j];
            int idle = entry.idleFrames;
            if (idle > 0) {
                idle--;
                entry.idleFrames = idle;
                if (entry.refCount == 0 && idle == 0) {
                    GlResources.deleteMesh(entry.mesh);
                    meshCache.entries[j].mesh = null;
                }
            }
        }
        int length2 = modelCache.entries.length;
        for (int j = 0; j < length2; j++) {
            ModelEntry entry = modelCache.entries[j];
            int idle = entry.idleFrames;
            if (idle > 0) {
                idle--;
                entry.idleFrames = idle;
                if (entry.refCount == 0 && idle == 0) {
                    // Models own no GL handle, so dropping the reference is enough.
                    entry.model = null;
                }
            }
        }
        int length3 = animationCache.entries.length;
        for (; i < length3; i++) {
            AnimationEntry entry = animationCache.entries[i];
            int idle = entry.idleFrames;
            if (idle > 0) {
                idle--;
                entry.idleFrames = idle;
                if (entry.refCount == 0 && idle == 0) {
                    entry.animation.buffer.release();
                    animationCache.entries[i].animation = null;
                }
            }
        }
    }

    private void deactivateOverlay() {
        renderer.overlay.active = false;
    }
}
