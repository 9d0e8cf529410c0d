package com.rendavan.dungeons;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

class Game {

    /**
     * Swaps 0 with 1 and 2 with 3. In the directionIndex numbering (0 +y, 1 -y, 2 +x, 3 -x) that
     * is the opposite side, as seen from the neighbouring cell.
     */
    static final int[] SWAP_ORDER = {1, 0, 3, 2};
    static final Tileset GRID_SMALL = new Tileset(3, 4, 2, 0.5f, 500);
    static final Tileset GRID_LARGE = new Tileset(4, 4, 2, 0.5f, 500);
    static final float[] DIAG_B = {0.70710677F, 0.0F, 0.0F, 0.70710677F};
    static float[] BASIS_C = {0, 0, 1, 0};
    static float[] axisRotation = {0.0F, 0.0F, -0.70710677F, 0.70710677F};
    static float[] axisZ = {0, 0, 0, 1};
    static final Projectile3 smallConfig = new Projectile3(4, 2, 0.5f, 500);
    static final Projectile3 largeSpriteConfig = new Projectile3(16, 4, 0.25f, 500);
    float listenerX;
    float listenerY;
    float viewWidth;
    float viewHeight;
    TileMap mainMap;
    TileMap overlayMap;
    TileMap backgroundMap;
    SpriteSheet frameC;
    TileMap foregroundMap;
    long elapsedMicros;
    TileMap titleMap;
    long[] timers;
    int mapWidth;
    int mapHeight;
    int cursorX;
    int cursorY2;
    int frameCounter2;
    int frameCount;
    int lastActionCount;
    int selectedIndex;
    SpriteSheet screenTexture;
    GlyphTable dummyData;
    TileMap createUnitTemplate;
    TileMap menuMap;
    Display renderer;
    Layer currentLayer;
    float accumTime;
    Cell currentTile;
    float cameraTop;
    Audio layerList;
    float cameraZ;
    boolean paused3;
    Overlay entityList = null;
    private float fadeAlpha;
    long elapsedTotal;
    private long lastSaveTime;
    private short flagBits;
    LevelCode listenerA;
    ViewSettings settings;
    StepController activeLayer;
    float dirX;
    float dirY;
    float dirZ;
    final float cameraY;
    float accumX;
    int frameCounter;
    long frameDelta;
    int animTick;
    long maxFrameTime;
    long minFrameTime;
    long fpsWindowMs;
    long fpsCount;
    float minFps;
    float maxFps;
    float accumulatorX1;
    int gameState2;
    int pauseCount;
    int countdown;
    volatile boolean running;
    int countF2;
    boolean throttle;
    boolean paused;
    int countP2;
    int countQ2;
    int bonusCount2;
    int activeCount;
    Buffer2 bufferB;
    final RefCounter clock;
    final SpinLock commandQueue;
    int focusX;
    SpriteLayer[] spriteLayers;
    SpriteLayer selectedSpriteLayer;
    List entityList2;
    float fogDensity;
    int debugFlags;
    Events particleSystem;
    AudioPlayer audioPlayer;
    ItemPool dialogBox;
    boolean destroyed;
    List tileList;
    MainActivity activity;

    // Rotates Save.old to Save.rem and the current save to Save.old before writing;
    // negative results mean a delete or rename failed.
    int saveGame(int index, String name) throws IOException {
        listenerA.recordStateThree();
        String filename;
        // Index 3 gives Save.003. Index -1 gives Save.end, whose pattern ignores the index. 0 and
        // other negatives fall back to Save.001.
        if (index >= 1) {
            filename = DataReader2.format("Save.00%d", index);
        } else if (index == -1) {
            filename = DataReader2.format("Save.end", index);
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
        DataReader2.writeUtf8String(output, name);
        output.writeLong(currentTime());
        // write() keeps only the low 8 bits of its int, unlike the writeInt calls around it.
        output.write(layerList.version);
        output.write(currentTile.kind);
        // elapsedTotal grows by frameDelta in milliseconds, so this stores whole seconds,
        // truncated: 3,725,900 ms becomes 3725.
        output.writeInt((int) (elapsedTotal / 1000));
        output.write(settings.difficulty);
        output.writeInt(mapWidth);
        output.writeInt(mapHeight);
        output.writeInt(cursorX);
        output.writeInt(cursorY2);
        output.writeInt(frameCounter2);
        output.writeInt(frameCount);
        output.writeInt(lastActionCount);
        output.writeInt(selectedIndex);

        int count = layerList.actions.size();
        for (int i = 0; i < count; i++) {
            ((Layer) layerList.actions.get(i)).save(output);
        }
        writeEntityState(output);
        output.writeInt(entityList2.size());
        for (Pulse particle : (List<Pulse>) entityList2) {
            output.writeFloat(particle.strength);
            output.writeInt(particle.duration);
        }
        // The tile kind is written again here as a full int; the earlier write kept only its low
        // byte.
        output.writeInt(currentTile.kind);
        output.writeInt(currentTile.level);
        output.writeFloat(dirX);
        output.writeFloat(dirY);
        writeMapData(output);
        writeEntities(output);
        // A 1 or 0 flag comes before the optional active task, so a reader knows whether task data
        // follows.
        if (activeLayer != null) {
            renderer.writeInt(output, 1);
            writeActiveTask(output);
        } else {
            renderer.writeInt(output, 0);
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
        Validator.stopSound(soundNumber);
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
        countdown = -1;
        Validator.resumeAll();
        Gfx.resume();
        // elapsedMicros is recomputed only while paused, in a non-negative state.
        if (gameState2 >= 0 && !running) {
            elapsedMicros = elapsedSincePause();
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

    Unit readEntity2(DataInputStream input) throws IOException {
        int i1st4bytes = input.readInt();
        int type = input.readUnsignedShort();
        Unit entity = createStep(getIndexBits(type), getFlagBits(type));
        readEntityFlags(input, entity, i1st4bytes, type);
        return entity;
    }

    /**
     * Only sprites whose data tag is 12 are swapped. Rotations 0 to 7 pick idle frames 1 to 8, and
     * any other rotation leaves the sprite as it is. The return value is the change in getValue().
     */
    int rotateSprite(Shot baseSprite, int rotation) {
        int unusedA = baseSprite.getValue();
        PackedTile sprite = baseSprite.data;
        if (sprite.unusedA != 12) {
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
            releaseTile(baseSprite.sprites[0].sprite);
            try {
                GlyphEntry spriteInfo = dummyData.idleFrames[diff];
                baseSprite.data = loadRoom(spriteInfo.cost);
                baseSprite.sprites[0].sprite = loadFrame(spriteInfo.row);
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
    SpriteSheet loadSpriteFromAsset(NamedLongArray textureInfo, int which, boolean filter, boolean border, boolean flip) {
        SpriteSheet textureHandle;
        try {
            DataInputStream byteOffs = new DataInputStream(activity.getAssets().open(textureInfo.name));
            DataReader2.skipDataBytes(byteOffs, textureInfo.values[which]);
            textureHandle = Gfx.loadTexture(byteOffs, filter, border, flip);
            textureHandle.frameIndex = which;
            byteOffs.close();
        } catch (IOException e) {
            e.printStackTrace();
            textureHandle = null;
        }
        return textureHandle;
    }

    // Plays the sound with a volume that falls off with the distance from the listener.
    void playSoundAt(CellObject source, TileMap sound) {
        Cell cell = source.cell;
        if (cell.visible) {
            float dx = cell.x + source.offsetX - listenerX;
            float dy = cell.y + source.offsetY - listenerY;
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            // Sources 8 or more units away are not played at all, rather than played at zero
            // volume.
            if (distance < 8.0F) {
                float volume = distanceVolume(distance) * fadeAlpha;
                Validator.playSound(sound.index, volume);
            }
        }
    }

    void renderFrame() {
        Gfx.clearScreen();
        // Geometry outside the 0.1 to 25 depth range is clipped. The look-at uses +z as up.
        Gfx.setPerspective(Gfx.verticalFov, Gfx.aspect, 0.1f, 25);

        float eyeX = accumTime, eyeY = cameraTop, eyeZ = cameraZ;
        Gfx.setLookAt(eyeX, eyeY, eyeZ, eyeX + viewWidth, eyeY + viewHeight, eyeZ + accumX, 0, 0, 1);

        Gfx.enableDepthTest();

        Gfx.setAlphaValue(fogDensity);
        Gfx.bindTexture(1, screenTexture);
        Gfx.activateTextureUnit(0);

        currentLayer.render();
        audioPlayer.clearEffects();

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
                accumulatorX1 = fpsWindowMs / (float) fpsCount;
                minFps = minFrameTime;
                maxFps = maxFrameTime;
                fpsWindowMs = 0;
                fpsCount = 0;
                // The minimum restarts high so the next frame's time replaces it.
                minFrameTime = 1000000;
                maxFrameTime = 0;
            }
            Gfx.setTextColorRgb(1, 1, 1);
            Gfx.useFont(Gfx.fontProgram);
            Gfx.setupScreen();
            Gfx.drawString(0, 0, DataReader2.format("%.1f  (%.1f - %.1f) R", 1000f / accumulatorX1, 1000f / maxFps, 1000f / minFps));
            Gfx.drawString(Gfx.screenWidth / 2, 0, DataReader2.format("click = %.1f  %.1f", GameGLView.touchDownX, GameGLView.touchDownY));
            Gfx.useFont(Gfx.alphaProgram);
            Gfx.setupScreen();
            Gfx.drawTextureRegion(0, 0, 7f / 256, 7f / 256, (int) GameGLView.touchDownX, (int) GameGLView.touchDownY, 7, 7, renderer.buttonEleven);
        }
        renderer.updateScene();
        elapsedTotal += frameDelta;
        throttleFrame();
        // The cast applies to the sum before the modulo, so the tick wraps at 4000: 3990 plus 25
        // gives 15.
        animTick = (int) (animTick + frameDelta) % 4000;
    }

    void writeEntry(DataOutputStream output, Item Item) throws IOException {
        Item.write(output);
    }

    /**
     * Slot 0 means nothing is held. Clearing it makes a second call do nothing.
     */
    void freeSprite(Unit sprite) {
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
    boolean tryPrimaryAction() {
        if (entityList.hasRate()) {
            int rotation = getPrimarySlot();
            Cell selectedTile = currentTile.getSideSpecial(rotation);
            boolean actionApplied = false;
            if (selectedTile != null) {
                rotation = SWAP_ORDER[rotation];
                actionApplied = applyUnitAction(selectedTile, rotation);
            } else {
                if (currentTile.hasFreeSide(rotation)) {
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
        Validator.stopSoundAndLoop(sound);
    }

    /**
     * The order of reads must match the writer: base entity, then the flag-driven extras, and
     * idle() only once every field is set.
     */
    void readEntityFlags(DataInputStream input, Unit entity, int _1st32bits, int typeShort2) throws IOException {
        readEntity(input, entity);
        entity.readFrom(input, _1st32bits);
        if ((_1st32bits & 0x200) != 0) {
            entity.attackSprite = readPathNode(input);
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
            entity.effect = readTether(input);
        }
        entity.idle();
    }

    void resetGame() {
        gameState2 = 2;
        countQ2 = 2000;
        bonusCount2 = 2000;
        activeCount = 2;
        renderer.enterSaveState();
        requestStop();
        setRunning(true);
        applyZoom(createUnitTemplate);
        loadSlot(74);
    }

    boolean isSoundEnabled() {
        Input userConfig = activity.getDisplayConfig();
        return userConfig.tutorialDone;
    }

    /**
     * Asset layout at the offset: a level count byte, then per level a size byte, a 4-byte
     * little-endian length and the data. The first level whose size reaches tupleSize is taken, or
     * the last level if none does.
     */
    SpriteSheet loadSpriteFrame(NamedLongArray textureInfo, int level, int tupleSize, boolean filter, boolean border, boolean flip) {
        SpriteSheet t = null;
        try {
            DataInputStream dataStream = new DataInputStream(activity.getAssets().open(textureInfo.name));
            DataReader2.skipDataBytes(dataStream, textureInfo.values[level]);
            int numLevels = dataStream.read();
            for (int sat = 0; sat < numLevels; sat++) {
                int maxDim = dataStream.read();
                if (maxDim >= tupleSize || sat == numLevels - 1) {
                    // Skipping the length leaves the stream at the start of the texture data for
                    // the upload.
                    DataReader2.skipDataBytes(dataStream, 4);
                    t = Gfx.uploadTexture(dataStream, filter, border, flip);
                    break;
                } else {
                    int uncompressedSize = DataReader2.readLittleUnsignedInt(dataStream);
                    DataReader2.skipDataBytes(dataStream, uncompressedSize);
                }
            }
            t.frameIndex = level;
            dataStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return t;
    }

    void applyZoom(TileMap soundAsset) {
        Validator.playSound(soundAsset.index, fadeAlpha);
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
        listenerA.captureState();
        reportStats(2, effect | currentTile.kind << 24, listenerA.buildCode());
        commandQueue.unlock();
    }

    boolean trySecondaryAction() {
        boolean actionApplied = false;
        if (entityList.hasRate()) {
            int rotation = getDirectionSlot();
            Cell selectedTile = currentTile.getSideSpecial(rotation);
            if (selectedTile != null) {
                rotation = SWAP_ORDER[rotation];
                actionApplied = applyUnitAction(selectedTile, rotation);
            } else {
                if (currentTile.hasFreeSide(rotation)) {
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
        Display display = renderer;
        Mover currentTarget = display.battleContext;
        if (currentTarget != null) {
            currentTarget.finished = false;
            display.battleContext = null;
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
        Input userConfig = activity.getDisplayConfig();
        int sizeTier = userConfig.sizeTier;
        emitter.minLife = Gfx.scaleToInt(creditsMaximums[sizeTier]);
        emitter.maxLife = Gfx.scaleToInt(shiftedValues[sizeTier]);
        if (Gfx.sprite != null) {
            int offX = Gfx.viewportX;
            int rightOffset = Gfx.windowX - Gfx.viewportX - Gfx.screenWidth;
            // Wider than 16:10 uses the unscaled sprite size. Any result below zero or below the
            // screen margin is clamped to 0.
            if ((float) Gfx.windowX / Gfx.windowY > 1.6) {
                emitter.maxSpeed = Gfx.sprite.getWidth() - emitter.minLife;
                if (emitter.maxSpeed < 0 || emitter.maxSpeed < rightOffset) {
                    emitter.maxSpeed = 0;
                }
                emitter.gravity = Gfx.sprite.getWidth();
                emitter.minSpeed = emitter.maxSpeed;
                emitter.minSize = Gfx.sprite.getHeight() - emitter.minLife;
                if (emitter.minSize < 0 || emitter.minSize < offX) {
                    emitter.minSize = 0;
                }
                emitter.maxSize = emitter.minSize;
            } else {
                emitter.maxSpeed = Gfx.sprite.getScaledWidth() - emitter.minLife;
                if (emitter.maxSpeed < 0 || emitter.maxSpeed < rightOffset) {
                    emitter.maxSpeed = 0;
                }
                emitter.gravity = Gfx.sprite.getScaledHeight();
                emitter.minSpeed = emitter.gravity - emitter.minLife;
                if (emitter.minSpeed < 0 || emitter.minSpeed < rightOffset) {
                    emitter.minSpeed = 0;
                }
                emitter.minSize = Gfx.sprite.getOffsetX() - emitter.minLife;
                if (emitter.minSize < 0 || emitter.minSize < offX) {
                    emitter.minSize = 0;
                }
                emitter.maxSize = Gfx.sprite.getOffsetY() - emitter.minLife;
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
}
