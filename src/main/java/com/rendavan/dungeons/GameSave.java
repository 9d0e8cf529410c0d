/*
 * Keeps the game's persistent save and settings in two files in the app's files directory:
 * Game.reg, a binary record of version, save id, signature, an optional slot and seed, and
 * type/value entries, and Game.cfg, a sequence of four-byte tags each followed by its setting. The
 * constructor loads the save before the config, and either loader may write a fresh file when its
 * own is missing or unreadable. Game.reg is replaced by first renaming the old file to
 * Game.reg.bak so a failed write can be rolled back. The signature packs a three-bit value
 * scrambled with a key from the save id, and decodeAndVerify recovers it only when the key
 * matches.
 */
package com.rendavan.dungeons;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

class GameSave {
    /**
     * Entry list as stored on disk, one type byte and one int value each; count 0 goes with a null
     * array.
     */
    private int entryCount;
    private Entry[] entries;
    /**
     * Must be set before writeSave runs, since its low and high halves are written.
     */
    private SaveId saveId;
    /**
     * Zero means no save was read; ensureVersion then chooses a value.
     */
    int version;
    /**
     * -1 keeps the slot block out of Game.reg; 0 writes the slot without a seed.
     */
    int selectedSlot;
    long seed;
    /**
     * Zero means no signature, for which extractSlot gives -1.
     */
    long signature;
    boolean musicEnabled;
    float volume;
    int controlMode;
    int scaleMode;
    int touchMode;
    int sizeTier;
    final boolean autoSave;
    int resourceCount;
    int bonusCount;
    int pendingCount;
    boolean tutorialDone;

    /**
     * loadSave must run before loadConfig: ensureVersion picks its version by whether Game.cfg
     * exists, and loadConfig creates Game.cfg when it is missing.
     */
    GameSave(MainActivity mainActivity) {
        this.musicEnabled = false;
        this.volume = 1.0f;
        this.controlMode = 0;
        this.scaleMode = 1;
        this.touchMode = 0;
        this.sizeTier = 0;
        this.autoSave = true;
        this.resourceCount = 0;
        this.bonusCount = 0;
        this.pendingCount = 0;
        this.tutorialDone = true;
        this.version = 0;
        this.selectedSlot = -1;
        this.seed = 0L;
        this.signature = 0L;
        this.entryCount = 0;
        this.entries = null;
        this.saveId = null;
        loadSave(mainActivity);
        loadConfig(mainActivity);
    }

    /**
     * On disk the type is one byte and the value a four-byte int.
     */
    private class Entry {
        int type;
        int value;

        private Entry() {
        }
    }

    private class SaveId {
        final long low;
        final long high;
        final long check;

        SaveId() {
            UUID randomUUID = UUID.randomUUID();
            this.low = randomUUID.getLeastSignificantBits();
            this.high = randomUUID.getMostSignificantBits();
            // Takes the low 62 bits from low and the top two bits from high.
            this.check = (this.low & 4611686018427387903L) | (this.high & -4611686018427387904L);
        }

        String toHexString() {
            return IoUtils.format("%016x", this.check);
        }

        SaveId(long low, long high) {
            this.low = low;
            this.high = high;
            this.check = (low & 4611686018427387903L) | (-4611686018427387904L & high);
        }
    }

    private File getRegFile(MainActivity mainActivity) {
        return new File(mainActivity.getFilesDir(), "Game.reg");
    }

    private File getBackupFile(MainActivity mainActivity) {
        return new File(mainActivity.getFilesDir(), "Game.reg.bak");
    }

    private void loadMusicFlag() {
        this.musicEnabled = GameSettings.displayReady;
    }

    /**
     * Example: width 2.8 inches gives controlMode 1 and touchMode 2; width 3.5 and height 7 give
     * controlMode 1 and touchMode 0; width 3.5 and height 9 give 0 and 0.
     */
    private void initControlDefaults() {
        this.scaleMode = 1;
        if (!(GameSettings.widthInches <= 3.0f) && !(GameSettings.heightInches <= 8.0f)) {
            this.controlMode = 0;
            this.touchMode = 0;
            return;
        }
        this.controlMode = 1;
        this.touchMode = GameSettings.widthInches <= 3.0f ? 2 : 0;
    }

    /**
     * Bands: below 1.78 is 0, 1.78 up to 1.98 is 1, 1.98 up to 2.1 is 2, 2.1 and up is 3. Example:
     * 2.0 gives 2.
     */
    private void computeSizeTier() {
        float aspectRatio = GameSettings.aspectRatio;
        if (aspectRatio >= 1.78d) {
            if (aspectRatio < 1.98f) {
                this.sizeTier = 1;
            } else if (aspectRatio >= 2.1f) {
                this.sizeTier = 3;
            } else {
                this.sizeTier = 2;
            }
        } else {
            this.sizeTier = 0;
        }
    }

    private void logExternalDir(MainActivity mainActivity) {
        File externalFilesDir = mainActivity.getExternalFilesDir(null);
        if (externalFilesDir != null) {
            externalFilesDir.getAbsolutePath();
        }
    }

    /**
     * Runs only for a config file without the header tag, so control settings read from the file
     * are kept.
     */
    private void refreshSettings(MainActivity mainActivity, int configVersion) {
        if (configVersion == 0) {
            loadMusicFlag();
            computeSizeTier();
            logExternalDir(mainActivity);
        }
    }

    private void writeSave(MainActivity mainActivity) {
        File regFile = getRegFile(mainActivity);
        File backupFile = getBackupFile(mainActivity);
        if (regFile.exists()) {
            if (backupFile.exists()) {
                backupFile.delete();
            }
            // If the old save cannot be moved aside, nothing is written and the existing file
            // stays as it was.
            if (!regFile.renameTo(backupFile)) {
                return;
            }
        }
        DataOutputStream dataOutputStream = null;
        try {
            dataOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(regFile)));
            dataOutputStream.write(new byte[]{71, 82, 69, 71});
            dataOutputStream.writeInt(this.version);
            dataOutputStream.writeLong(this.saveId.low);
            dataOutputStream.writeLong(this.saveId.high);
            dataOutputStream.writeLong(this.signature);
            // A 128 byte marks the slot block; the seed follows only for a slot above 0, matching
            // what loadSave expects.
            if (this.selectedSlot >= 0) {
                dataOutputStream.write(128);
                dataOutputStream.write(this.selectedSlot);
                if (this.selectedSlot > 0) {
                    dataOutputStream.writeLong(this.seed);
                }
            }
            int count = this.entryCount;
            // With no entries nothing follows, and loadSave then reads -1 at end of stream and
            // treats it as zero entries; the count is written as a single byte.
            if (count > 0) {
                dataOutputStream.write(count);
                for (int i = 0; i < this.entryCount; i++) {
                    dataOutputStream.write(this.entries[i].type);
                    dataOutputStream.writeInt(this.entries[i].value);
                }
            }
            dataOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // The partial file is removed so the backup can take its name back.
            IoUtils.closeOutputStream(dataOutputStream);
            regFile.delete();
            // Restore the previous save; keep the backup if that fails
            if (!backupFile.renameTo(regFile)) {
                return;
            }
        }
        // Reached after a good write, or after the backup was restored, in which case it no longer
        // exists.
        if (backupFile.exists()) {
            backupFile.delete();
        }
    }

    /**
     * Without a save id the signature becomes 0. Otherwise the value's three bits are placed into
     * a key built from the save id, the low 48 bits and two 7-bit fields are rotated left by a
     * random amount, that amount is stored in bits 55 and 63, and the top byte is swapped with the
     * byte at bits 32..39; decodeAndVerify undoes these steps in reverse.
     */
    private void encodeSignature(int value) {
        long encoded = 0L;
        if (this.saveId != null) {
            int rotation = MathUtil.randomIntUpTo(3);
            // The new rotation differs from the one held in the current signature when the added
            // step keeps it below 4 or wraps it once by subtracting 4.
            if (rotation == extractSlot(this.signature)) {
                rotation += MathUtil.randomIntUpTo(2) + 1;
                if (rotation >= 4) {
                    rotation -= 4;
                }
            }
            // Byte-reversed inverse of the save id check value
            long key = ~this.saveId.check;
            for (int i = 0; i < 8; i++) {
                encoded = (encoded | (key & 0xffL)) << 8;
                key >>= 8;
            }
            // Store the three value bits at bits 7, 15 and 47
            long valueBits = value;
            long bits = ((encoded & ~0x80L | (valueBits & 1L) << 7) & ~0x8000L | (valueBits & 2L) << 14) & ~0x800000000000L | (valueBits & 4L) << 45;
            long topByte = bits >>> 56 & 0x7fL;
            long secondByte = bits >>> 48 & 0x7fL;
            int inverseRotation = 7 - rotation;
            // Example: rotation 2 puts 1 in bit 55 and 0 in bit 63; rotation 3 sets both.
            long rotationBits = rotation;
            // Rotate each part and keep the rotation amount in bits 55 and 63
            long rotated = ((rotationBits & 2L) << 6 | (secondByte << rotation & 0x7fL | secondByte >> inverseRotation)) << 48
                    | ((1L & rotationBits) << 7 | (topByte << rotation & 0x7fL | topByte >> inverseRotation)) << 56
                    | (bits << rotation & 0xffffffffffffL | (bits & 0xffffffffffffL) >>> 48 - rotation);
            // Swaps the top byte with the byte at bits 32..39; the same expression is its own
            // inverse and reappears in decodeAndVerify and extractSlot.
            encoded = 0xffff00ffffffffL & rotated | (~0xffffffffffffffL & rotated) >>> 24 | (rotated & 0xff00000000L) << 24;
        }
        this.signature = encoded;
    }

    /**
     * A nonzero version just rewrites Game.reg and gives 1. Otherwise a new save id and no entries
     * are set up; if Game.cfg already exists the version becomes 6356992 and nothing is written
     * (gives 0), else 6488064 is written (gives 1).
     */
    private int ensureVersion(MainActivity mainActivity) {
        if (this.version != 0) {
            writeSave(mainActivity);
            return 1;
        }
        boolean exists = new File(mainActivity.getFilesDir(), "Game.cfg").exists();
        this.saveId = new SaveId();
        this.entryCount = 0;
        this.entries = null;
        if (exists) {
            this.version = 6356992;
            return 0;
        }
        this.version = 6488064;
        writeSave(mainActivity);
        return 1;
    }

    /**
     * Gives 1 after a well-formed file is read; otherwise falls through to ensureVersion.
     */
    int loadSave(MainActivity mainActivity) {
        File regFile = getRegFile(mainActivity);
        boolean exists = regFile.exists();
        if (!exists) {
            File backupFile = getBackupFile(mainActivity);
            if (backupFile.exists()) {
                // If the backup cannot be renamed it is read where it lies.
                if (!backupFile.renameTo(regFile)) {
                    regFile = backupFile;
                }
                exists = true;
            }
        }
        if (exists) {
            DataInputStream dataInputStream = null;
            try {
                dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(regFile)));
                byte[] header = new byte[4];
                if (IoUtils.readUpTo4Bytes(dataInputStream, header) == 4 && header[0] == 71 && header[1] == 82 && header[2] == 69 && header[3] == 71) {
                    this.version = dataInputStream.readInt();
                    long low = dataInputStream.readLong();
                    long high = dataInputStream.readLong();
                    this.saveId = new SaveId(low, high);
                    // Only files with a version above 6422528 carry the signature field.
                    if (this.version > 6422528) {
                        this.signature = dataInputStream.readLong();
                    }
                    // The byte after the header is either the 128 slot marker or the entry count;
                    // -1 at end of stream means no entries.
                    int read = dataInputStream.read();
                    if (read == 128) {
                        if ((this.selectedSlot = dataInputStream.read()) > 0) {
                            this.seed = dataInputStream.readLong();
                        }
                        this.entryCount = dataInputStream.read();
                    } else {
                        this.entryCount = read;
                    }
                    int count = this.entryCount;
                    if (count > 0) {
                        this.entries = new Entry[count];
                        for (int i = 0; i < this.entryCount; i++) {
                            this.entries[i] = new Entry();
                            this.entries[i].type = dataInputStream.read();
                            this.entries[i].value = dataInputStream.readInt();
                        }
                    } else {
                        this.entryCount = 0;
                        this.entries = null;
                    }
                    dataInputStream.close();
                    return 1;
                }
                dataInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                IoUtils.closeInputStream(dataInputStream);
            }
            // A bad header or a read error resets to a new id and version 6488064; since that
            // version is nonzero, ensureVersion then writes a fresh Game.reg.
            this.version = 6488064;
            this.saveId = new SaveId();
            this.entryCount = 0;
            this.entries = null;
        }
        return ensureVersion(mainActivity);
    }

    /**
     * Tags in order: optional header with config version, volume, music, controls, then any number
     * of optional tags. A file too short to hold a tag stops reading and gives 1 without
     * rewriting; an IOException gives 0; a missing file gets defaults and is written.
     */
    int loadConfig(MainActivity mainActivity) {
        File file = new File(mainActivity.getFilesDir(), "Game.cfg");
        if (file.exists()) {
            DataInputStream dataInputStream = null;
            try {
                dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                byte[] tag = new byte[4];
                if (IoUtils.readUpTo4Bytes(dataInputStream, tag) != 4) {
                    dataInputStream.close();
                    return 1;
                }
                int configVersion = 0;
                // Without the header tag, configVersion stays 0 and the first four bytes are
                // tested as the volume tag.
                if (tag[0] == 71 && tag[1] == 67 && tag[2] == 70 && tag[3] == 71) {
                    configVersion = dataInputStream.readInt();
                    if (IoUtils.readUpTo4Bytes(dataInputStream, tag) != 4) {
                        dataInputStream.close();
                        return 1;
                    }
                }
                if (tag[0] == 83 && tag[1] == 86 && tag[2] == 79 && tag[3] == 76) {
                    this.volume = dataInputStream.readFloat();
                    float readVolume = this.volume;
                    // Example: a stored 1.4 becomes 1.0 and -0.2 becomes 0.0.
                    if (readVolume < 0.0f) {
                        this.volume = 0.0f;
                    } else if (readVolume > 1.0f) {
                        this.volume = 1.0f;
                    }
                }
                if (IoUtils.readUpTo4Bytes(dataInputStream, tag) != 4) {
                    dataInputStream.close();
                    return 1;
                }
                if (tag[0] == 73 && tag[1] == 77 && tag[2] == 79 && tag[3] == 68) {
                    // writeConfig stores 2 for on and 1 for off, so only a byte above 1 means on.
                    this.musicEnabled = dataInputStream.read() > 1;
                }
                if (IoUtils.readUpTo4Bytes(dataInputStream, tag) != 4) {
                    dataInputStream.close();
                    return 1;
                }
                if (tag[0] == 67 && tag[1] == 84 && tag[2] == 82 && tag[3] == 76) {
                    this.controlMode = dataInputStream.read();
                    int read = dataInputStream.read();
                    this.scaleMode = read;
                    // -1 from end of stream falls back to scale mode 1.
                    if (read < 0) {
                        this.scaleMode = 1;
                    }
                    // Files with a config version of 16777216 or lower have no touch-mode byte.
                    if (configVersion > 16777216) {
                        this.touchMode = dataInputStream.read();
                    }
                }
                // A tag that matches none is passed over and the next four bytes are read as a
                // tag; sections absent from the file keep their current values.
                while (IoUtils.readUpTo4Bytes(dataInputStream, tag) == 4) {
                    if (tag[0] == 83 && tag[1] == 82 && tag[2] == 69 && tag[3] == 83) {
                        this.resourceCount = dataInputStream.readUnsignedShort();
                    } else if (tag[0] == 83 && tag[1] == 82 && tag[2] == 84 && tag[3] == 79) {
                        this.bonusCount = dataInputStream.read();
                    } else if (tag[0] == 83 && tag[1] == 77 && tag[2] == 82 && tag[3] == 71) {
                        this.sizeTier = dataInputStream.read();
                    } else if (tag[0] == 84 && tag[1] == 85 && tag[2] == 84 && tag[3] == 76) {
                        this.tutorialDone = dataInputStream.read() > 1;
                    }
                }
                dataInputStream.close();
                // Any file not written with the version writeConfig uses is rewritten in the
                // current format.
                if (configVersion != 16777217) {
                    refreshSettings(mainActivity, configVersion);
                    writeConfig(mainActivity);
                }
                return 1;
            } catch (IOException e) {
                e.printStackTrace();
                IoUtils.closeInputStream(dataInputStream);
                return 0;
            }
        } else {
            resetSettings(mainActivity);
            writeConfig(mainActivity);
            return 0;
        }
    }

    void resetSettings(MainActivity mainActivity) {
        loadMusicFlag();
        initControlDefaults();
        computeSizeTier();
        logExternalDir(mainActivity);
    }

    void resetControls(MainActivity mainActivity) {
        GameSettings.refreshDisplay(mainActivity);
        initControlDefaults();
    }

    /**
     * Control settings are left as they are.
     */
    void resetProgress(MainActivity mainActivity) {
        GameSettings.refreshDisplay(mainActivity);
        loadMusicFlag();
        computeSizeTier();
        this.bonusCount = 0;
    }

    /**
     * Rewrites Game.cfg in place with no backup and gives 1 whether or not the write succeeded.
     */
    int writeConfig(MainActivity mainActivity) {
        File file = new File(mainActivity.getFilesDir(), "Game.cfg");
        DataOutputStream dataOutputStream = null;
        try {
            dataOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            byte[] tag = {71, 67, 70, 71};
            dataOutputStream.write(tag, 0, 4);
            dataOutputStream.writeInt(16777217);
            tag[0] = 83;
            tag[1] = 86;
            tag[2] = 79;
            tag[3] = 76;
            dataOutputStream.write(tag, 0, 4);
            dataOutputStream.writeFloat(this.volume);
            tag[0] = 73;
            tag[1] = 77;
            tag[2] = 79;
            tag[3] = 68;
            dataOutputStream.write(tag, 0, 4);
            int musicValue = 1;
            if (this.musicEnabled) {
                musicValue = 2;
            }
            dataOutputStream.write(musicValue);
            tag[0] = 67;
            tag[1] = 84;
            tag[2] = 82;
            tag[3] = 76;
            dataOutputStream.write(tag, 0, 4);
            dataOutputStream.write(this.controlMode);
            dataOutputStream.write(this.scaleMode);
            dataOutputStream.write(this.touchMode);
            // These optional sections are written only when not at their defaults, matching
            // loadConfig leaving missing ones untouched; writeShort keeps the low 16 bits of
            // resourceCount.
            if (this.resourceCount > 0) {
                tag[0] = 83;
                tag[1] = 82;
                tag[2] = 69;
                tag[3] = 83;
                dataOutputStream.write(tag, 0, 4);
                dataOutputStream.writeShort(this.resourceCount);
            }
            if (this.bonusCount > 0) {
                tag[0] = 83;
                tag[1] = 82;
                tag[2] = 84;
                tag[3] = 79;
                dataOutputStream.write(tag, 0, 4);
                dataOutputStream.write(this.bonusCount);
            }
            if (this.sizeTier != 0) {
                tag[0] = 83;
                tag[1] = 77;
                tag[2] = 82;
                tag[3] = 71;
                dataOutputStream.write(tag, 0, 4);
                dataOutputStream.write(this.sizeTier);
            }
            // Written only when not done, as 0, which loadConfig reads back as false; absence
            // leaves the default true.
            if (!this.tutorialDone) {
                tag[0] = 84;
                tag[1] = 85;
                tag[2] = 84;
                tag[3] = 76;
                dataOutputStream.write(tag, 0, 4);
                dataOutputStream.write(0);
            }
            dataOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            IoUtils.closeOutputStream(dataOutputStream);
        }
        return 1;
    }

    /**
     * Undoes the byte swap and rebuilds the rotation from bit 55 (high bit) and bit 63 (low bit);
     * 0 gives -1.
     */
    private int extractSlot(long encoded) {
        if (encoded == 0) {
            return -1;
        }
        long bits = (encoded & 0xff00000000L) << 24 | (0xffff00ffffffffL & encoded | (~0xffffffffffffffL & encoded) >>> 24);
        return (int) ((bits & 0x80000000000000L) >>> 54 | (0x8000000000000000L & bits) >>> 63);
    }

    /**
     * Copies the value of the first type-1 entry into out[0], so out needs at least one element;
     * gives false with no such entry.
     */
    boolean tryGetFlagValue(int[] out) {
        if (this.entryCount > 0) {
            for (int i = 0; i < this.entryCount; i++) {
                if (this.entries[i].type == 1) {
                    out[0] = this.entries[i].value;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gives the three-bit value, 0..7, or -1 when there is no save id or any byte fails to match
     * the key.
     */
    int decodeAndVerify(long encoded) {
        if (this.saveId != null) {
            // Byte-reversed inverse of the save id check value
            long key = ~this.saveId.check;
            int index = 0;
            long expected = 0L;
            for (int i = 0; i < 8; i++) {
                expected = (expected | (key & 0xffL)) << 8;
                key >>= 8;
            }
            long bits = encoded & 0xffff00ffffffffL | (encoded & ~0xffffffffffffffL) >>> 24 | (encoded & 0xff00000000L) << 24;
            int rotation = (int) ((0x8000000000000000L & bits) >>> 63 | (0x80000000000000L & bits) >>> 54);
            long topByte = bits >>> 56 & 0x7fL;
            long secondByte = bits >>> 48 & 0x7fL;
            int inverseRotation = 7 - rotation;
            // Rotates the low 48 bits and the two 7-bit fields right by the stored amount, the
            // reverse of encodeSignature.
            long decoded = (bits & 0xffffffffffffL) >>> rotation | bits << 48 - rotation & 0xffffffffffffL
                    | ((topByte >>> rotation | topByte << inverseRotation & 0x7fL) << 56 | (secondByte >>> rotation | secondByte << inverseRotation & 0x7fL) << 48);
            int value = (int) ((0x80L & decoded) >>> 7 | (0x8000L & decoded) >>> 14 | (0x800000000000L & decoded) >>> 45);
            // Bytes 2 to 4 compare in full, the others without the value bit
            int matched = 0;
            // Checks bytes from the lowest up and stops at the first mismatch; bytes 6 and 7 also
            // leave out their top bit, which holds the rotation.
            while (index < 8 && (index >= 2 && index < 5 ? (decoded & 0xffL) == (expected & 0xffL) : (decoded & 0x7fL) == (expected & 0x7fL))) {
                matched++;
                expected >>= 8;
                decoded >>= 8;
                index++;
            }
            if (matched == 8) {
                return value;
            }
        }
        return -1;
    }

    /**
     * Creates an id when none exists, so it never gives a null string.
     */
    String getSaveId() {
        if (this.saveId == null) {
            this.saveId = new SaveId();
        }
        return this.saveId.toHexString();
    }

    void setVersion(MainActivity mainActivity, int version) {
        this.version = version;
        writeSave(mainActivity);
    }

    /**
     * Gives false when the signature already decodes to value; otherwise re-encodes and gives
     * true. The file is not written here; the new signature reaches disk on a later writeSave,
     * such as saveNow or setVersion.
     */
    boolean updateSignature(int value) {
        int decoded = decodeAndVerify(this.signature);
        if (decoded == value) {
            return false;
        }
        encodeSignature(value);
        return true;
    }

    /**
     * Enabling replaces every entry with a single type-1 entry and always saves; disabling saves
     * only when there were entries to clear.
     */
    void setFlagEntry(MainActivity mainActivity, int value, boolean enabled) {
        if (enabled) {
            this.entryCount = 1;
            this.entries = new Entry[1];
            this.entries[0] = new Entry();
            this.entries[0].type = 1;
            this.entries[0].value = value;
            writeSave(mainActivity);
        } else if (this.entryCount > 0) {
            this.entryCount = 0;
            this.entries = null;
            writeSave(mainActivity);
        }
    }

    void saveNow(MainActivity mainActivity) {
        writeSave(mainActivity);
    }
}
