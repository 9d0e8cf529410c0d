package com.rendavan.dungeons;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

// Device and memory report, save and backup file handling, asset loaders
// and the per-frame draw setup.
class Game
{
    /**
     * volatile makes the current instance visible to both the GL and UI threads that read it.
     */
    static volatile Game instance = null;
    private static final Region scratchBuffer = new Region();


    static final LevelSettings cameraConfig = new LevelSettings(3000, 1000, 500, 1000, 25);
    static final Tileset GRID_SMALL = new Tileset(3, 4, 2, 0.5f, 500);
    static final Tileset GRID_LARGE = new Tileset(4, 4, 2, 0.5f, 500);
    static final float[] DIAG_A = new float[] { 0.0f, 0.70710677f, 0.70710677f, 0.0f };
    static final Projectile3 bloomConfigShort = new Projectile3(4, 2, 0.5f, 700);
    static final Projectile3 PATH_CONFIG_A = new Projectile3(4, 2, 0.5f, 500);
    static final Projectile3 shadowConfig = new Projectile3(8, 4, 0.25f, 0.5f, 1000, false);
    IndexPair leftNode;
    float velocityY;
    Texture leftRenderable;
    IndexPair orderSlotB0;
    float cameraX;
    float cameraFov;
    Texture rightRenderable;
    IndexPair centerNode;
    float cameraY;
    float cursorY;
    Texture centerRenderable;
    float viewWidth;
    float viewHeight;
    Texture backSprite;
    Texture backupLevel;
    IndexPair orderSlotK0;
    IndexPair selectedTile;
    int cursorX;
    SlotSet indexTable;
    int cursorY2;
    SlotGroup animBank;
    int frameCounter2;
    Texture screenTexture;
    AnimationSet dummyData;
    ItemTable defaults;
    DungeonScreen renderer;
    IndexPair chestSlots;
    SectorManager currentLayer;
    IndexPair enemySlots;
    float accumTime;
    long elapsedTime;
    float cameraTop;
    float cameraZ;
    IndexPair focusNode;
    final float baseScale;
    private float fadeAlpha;
    float posX;
    float posY;
    float posZ;
    float dirX;
    float dirY;
    final float dampingA1;
    float accumX;
    float accumY;
    LevelSettings activeSequence;
    int configLimit;
    int frameCounter;
    long frameDelta;
    int bonusCount;
    int countF2;
    boolean paused2;
    boolean flagL2;
    AtomicInteger busyFlag2;
    int bonusCount2;
    int activeCount;
    int animState;
    float[] cameraMatrix;
    ObjectPool4 animationState;
    final Tally flagLock;
    RecordData[] sprites;
    float fogDensity;
    Summoner activeRoom;
    Cell actionQueue;
    GameWorld audioPlayer;
    StateHolder stateHolder;
    MainActivity activity;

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
            // `time` holds the byte offset within the same asset that getCachedEntry skips to
            // before reading the animation.
            result.slots[i].id = IoUtils.readLittleInt(in);
            result.slots[i].time = IoUtils.readLittleUnsignedInt(in);
            IoUtils.skipDataBytes(in, 4);
        }
        in.close();
        return result;
    }

    void resetView()
    {
        selectTile(selectedTile);
        renderer.showTimedMessage(Texts.resetHint, 2000);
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
        String dirName = backupDirName(index);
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
        updateFrame();
    }

    Body createBody(int index, float posX, float posY, float posZ,
                           float radius, float halfHeight, float angleCos, float angleSin)
    {
        Body result = new Body();
        try
        {
            // If loading the sprite throws, the body is still built, with transform left unset.
            result.transform = loadSprite(dummyData.entries[index].spriteId);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // A body built here always has exactly one fixture, at column 0 and level 0.
        result.partCount = 1;
        result.parts = new Fixture[1];
        result.parts[0] = new Fixture();
        result.parts[0].column = 0;
        result.parts[0].level = 0;
        result.parts[0].region = loadFrame(dummyData.entries[index].frameId);
        result.posX = posX;
        result.posY = posY;
        result.posZ = posZ;
        result.offsetX = radius;
        result.offsetY = halfHeight;
        result.cosAngle = angleCos;
        result.sinAngle = angleSin;
        MathUtil.setRotationTranslation(radius, halfHeight, angleCos, angleSin, posX, posY, posZ,
                                        result.matrix);
        return result;
    }

    void forwardItem(Cell cell, DungeonCard item)
    {
        audioPlayer.renderTile(cell, item);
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
                builder.setTitle(Texts.restartTitle);
                builder.setMessage(Texts.restartBody);
                builder.setNegativeButton(Texts.cancelLabel, null);
                builder.setPositiveButton(Texts.restartLabel, new DialogInterface.OnClickListener()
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

    /**
     * The asset is read only on first use, when both count and flags are 0. flags is incremented
     * on every call, and each load reopens the asset and skips `time` bytes from its start.
     */
    ShapeTest getCachedEntry(int value) throws IOException
    {
        SlotEntry entry = animBank.slots[value];
        if (entry.count == 0 && entry.flags == 0)
        {
            InputStream in = activity.getAssets().open(animBank.name);
            IoUtils.skipStreamBytes(in, animBank.slots[value].time);
            animBank.slots[value].owner = readAnimation(in);
            animBank.slots[value].owner.index = value;
            in.close();
        }
        ++animBank.slots[value].flags;
        return animBank.slots[value].owner;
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
        while (!busyFlag2.compareAndSet(0, 1))
        {
        }
        flagL2 = false;
        busyFlag2.set(0);
    }

    void setConfigMode(int which)
    {
        if (which == 0)
        {
            // Mode 0 cuts the remaining frames down to at most activeSequence.offset. For example,
            // frameCounter 100, configLimit 2000 and offset 1000 give configLimit 1100.
            if (activeSequence != null && frameCounter >= 0)
            {
                int delta = configLimit - frameCounter;
                if (delta > activeSequence.offset)
                {
                    configLimit = frameCounter + activeSequence.offset;
                }
            }
        }
        else
        {
            // Any nonzero value restarts cameraConfig, with that value as the frame limit.
            activeSequence = cameraConfig;
            configLimit = which;
            frameCounter = 0;
        }
    }

    void drawFrame(float opacity)
    {
        cameraX = posX;
        cameraY = posY;
        // The eye sits 0.6 units behind the position along (dirX, dirY) and 0.1 below posZ. The
        // look target keeps the same height, so the view stays level with +Z as up.
        accumTime = cameraX - dirX * 0.6f;
        cameraTop = cameraY - dirY * 0.6f;
        cameraZ = posZ - 0.1f;
        viewWidth = dirX;
        viewHeight = dirY;

        updateVolume(frameDelta);
        fogDensity *= opacity;
        currentLayer.updateInactive(frameDelta);
        GlRenderer.clearScreen();
        GlRenderer.setPerspective(GlRenderer.verticalFov, GlRenderer.aspect, 0.1f, 25.0f);
        GlRenderer.setLookAt(accumTime, cameraTop, cameraZ, accumTime + viewWidth, cameraTop + viewHeight,
                             cameraZ, 0.0f, 0.0f, 1.0f);
        GlRenderer.enableDepthTest();
        // fogDensity is scaled by opacity before it is handed to the renderer.
        GlRenderer.setAlphaValue(fogDensity);
        // screenTexture goes on unit 1, and unit 0 is made active again so later binds in render()
        // land on unit 0.
        GlRenderer.bindTextureUnit(1, screenTexture);
        GlRenderer.activateTextureUnit(0);
        currentLayer.render();
        updateFrame();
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

    Item createEffect(BaseMarker info, float posX, float posY, float posZ,
                        float dirX, float dirY, float dirZ, float radius,
                        float power, float spread, float push, float falloff,
                        SpawnRecord effectData)
    {
        SpecialKind result = new SpecialKind();
        result.body = createBody(6, posX, posY, posZ, dirX, dirY, dirZ, radius);
        result.marker = info;
        if (effectData != null)
        {
            result.record = effectData;
        }
        else
        {
            // A null effectData falls back to defaults.helmet.
            result.record = defaults.helmet;
        }
        result.velocityX = power;
        result.velocityY = spread;
        result.velocityZ = push;
        // speed is the length of (power, spread, push). For example, 3, 4, 0 gives 5.
        result.speed = (float) Math.sqrt(power * power + spread * spread + push * push);
        result.damping = falloff;
        return result;
    }

    void addFlags(int value)
    {
        // Locking keeps concurrent callers from losing each other's bits.
        synchronized (flagLock)
        {
            flagLock.value |= value;
        }
    }

    /**
     * Returns 0 when there is nothing to save, -2 when the default external directory is missing
     * or not mounted, -1 on any write failure, and 1 on success.
     */
    int saveGame(File directory)
    {
        int count = countSaveEntries();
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
        out.writeShort(slot.data.dataId);
        out.writeShort(slot.stateBits);
        // Only type codes 11, 18 and 27 carry an extra field, so any reader has to branch on the
        // same codes, in the same write order: header, entity, mode, dataId, stateBits, extra,
        // tether, children.
        switch (slot.data.typeCode)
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
        if (slot.linkedTarget != null) writeTether(out, slot.linkedTarget);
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
     * Same lazy loading as getCachedEntry: the mesh is read only while state and count are both 0,
     * and count goes up on every call.
     */
    Animated loadModel(int id) throws IOException
    {
        ActiveEntry entry = indexTable.entries[id];
        if (entry.state == 0 && entry.count == 0)
        {
            InputStream in = activity.getAssets().open(indexTable.name);
            IoUtils.skipStreamBytes(in, indexTable.entries[id].timeout);
            indexTable.entries[id].owner = GlRenderer.loadMeshFromStream(in);
            indexTable.entries[id].owner.index = id;
            in.close();
        }
        ++indexTable.entries[id].count;
        return indexTable.entries[id].owner;
    }

    void openStorePage()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Texts.storeUrl));
                try
                {
                    // The store app is tried first. If no activity handles that intent, the web
                    // URL is opened instead.
                    intent.setPackage("com.android.vending");
                    activity.startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Texts.webUrl));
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

    static class LevelSettings
    {
        int radius;
        int sizeB;
        int scale;
        int offset;
        int sizeE;
        float[] curveA;
        float[] curveB;

        LevelSettings(int radius, int sizeB, int scale, int offset, int sizeE)
        {
            this.radius = radius;
            this.sizeB = sizeB;
            this.scale = scale;
            this.offset = offset;
            this.sizeE = sizeE;
            curveA = MathUtil.randomFloats(0, sizeE);
            curveB = MathUtil.randomFloats(1, this.sizeE);
        }
    }

}
