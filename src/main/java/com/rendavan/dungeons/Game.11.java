package com.rendavan.dungeons;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

class Game {
    static final SpinLock stateLock = new SpinLock();
    static volatile Game instance = null;
    float velocityY;
    float cameraX;
    float cameraFov;
    float cameraY;
    float cursorY;
    private IndexPair drawHighlight;
    float viewWidth;
    float viewHeight;
    Texture backupLevel;
    IndexPair idleAction;
    IndexPair attackAction;
    long[] timers;
    IndexPair pendingOrderZ;
    IndexPair jumpAction;
    int mapWidth;
    int mapHeight;
    int cursorX;
    int cursorY2;
    int frameCounter2;
    NamedLongArray introGroup;
    NamedLongArray monsterDefC;
    NamedLongArray effectGroup;
    IndexPair backLayer;
    IndexPair cameraVector;
    ItemTable defaults;
    IndexPair actorLayer;
    DungeonScreen renderer;
    float accumTime;
    long elapsedTime;
    Cell currentTile;
    float cameraTop;
    Cell nextTile;
    IndexPair castAction;
    float cameraZ;
    boolean paused3;
    float cameraZ2;
    private float fadeAlpha;
    LabelInfo activeEffect;
    float posX;
    float posY;
    float posZ;
    float dirX;
    float dirY;
    float dirZ;
    long frameDelta;
    int gameState2;
    int bonusCount;
    int countdown;
    volatile int busyFlag;
    final SpinLock dataLock;
    boolean paused2;
    AtomicInteger busyFlag2;
    int countQ2;
    int bonusCount2;
    int activeCount;
    GameStateMachine dialogs;
    int animState;
    float[] cameraMatrix;
    Target touchState;
    final SpinLock bufferLock;
    final SpinLock eventLock;
    int indexZ2;
    RecordData[] sprites;
    float defaultScale;
    int debugFlags;
    ItemPool loaderB;
    boolean finished;
    final ProgressBar gameState;
    Deck entityList = null;
    MainActivity activity;
    static final Tileset BASIC_TOWER = new Tileset(0, 4, 2, 0.5f, 700);
    String mapName;

    /**
     * Runs one interaction ray from the player through a fixed priority order, and the first hit
     * wins and returns: camps, then card zones, then walls, then triggers, levers and skeletons in
     * the current cell, then camps in all eight neighbours, then walls of the four side
     * neighbours, then open sides. Reordering these blocks changes which object takes a click when
     * several lie on the same ray.
     */
    void moveWithCollisions(float fracX, float fracY) {
        Cell target;
        Bounds3 bounds = boundsAt(fracX, fracY);
        // In state 5 only the wall test runs, and a miss places the held card at the wall point.
        if (animState == 5) {
            if (!resolveWallCollision(bounds, currentTile, 8) &&
                    entityList.heldMatches(true)) {
                tryPlaceAt(currentTile, 1.0f, 1.0f,
                        bounds.minX - currentTile.posX,
                        bounds.minY - currentTile.posY,
                        bounds.maxX);
            }
        } else {
            if (currentTile.camps.size() > 0) {
                float rayX = bounds.originX;
                float localX = rayX - currentTile.posX;
                float localY = bounds.originY - currentTile.posY;
                for (ScriptedActor actor : currentTile.camps) {
                    if (actor.isActive()) {
                        int frameTime = actor.frameTime2;
                        if (frameTime > 0) {
                            // An actor with a positive frameTime2 only reacts while the deck holds
                            // that type, and the held item is then dropped. Actors with zero or
                            // less react to any click.
                            if (entityList.holdsType(frameTime) &&
                                    MathUtil.raySphereHit(actor.speedX + actor.offsetX, actor.speedY + actor.offsetY,
                                            actor.accelX + actor.offsetZ, actor.accelY,
                                            localX, localY, bounds.originZ,
                                            bounds.dirX, bounds.dirY, bounds.dirZ) >= 0.0f) {
                                actor.stepTurn();
                                entityList.dropHeld();
                                return;
                            }
                        } else if (MathUtil.raySphereHit(actor.speedX + actor.offsetX, actor.speedY + actor.offsetY,
                                actor.accelX + actor.offsetZ, actor.accelY,
                                localX, localY, bounds.originZ,
                                bounds.dirX, bounds.dirY, bounds.dirZ) >= 0.0f) {
                            actor.stepTurn();
                            return;
                        }
                    }
                }
            }
            if (currentTile.zones.size() > 0 &&
                    entityList.heldMatches(true)) {
                float rayX = bounds.originX;
                float localX = rayX - currentTile.posX;
                float localY = bounds.originY - currentTile.posY;
                for (AreaCheck zone : currentTile.zones) {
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
                                if (entityList.held.isBlocked()) {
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
                                currentTile.launchAt(dungeonCard, pushX, pushY, zone.area.minZ);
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
            if (resolveWallCollision(bounds, currentTile, 8)) {
                return;
            }
            if (currentTile.triggers.size() > 0) {
                float rayX = bounds.originX;
                float localX = rayX - currentTile.posX;
                float localY = bounds.originY - currentTile.posY;
                for (MovingEntity otherEntityHit : currentTile.triggers) {
                    float posXt = otherEntityHit.posX;
                    float ax = otherEntityHit.offsetX + posXt;
                    float posYt = otherEntityHit.posY;
                    float ay = otherEntityHit.offsetY + posYt;
                    float velZ = otherEntityHit.velX;
                    if (MathUtil.raySphereHit(ax, ay, velZ + otherEntityHit.offsetZ,
                            otherEntityHit.velY, localX, localY,
                            bounds.originZ, bounds.dirX, bounds.dirY, bounds.dirZ) >= 0.0f) {
                        otherEntityHit.reset();
                        return;
                    }
                }
            }
            if (currentTile.sensors.size() > 0) {
                float rayX = bounds.originX;
                float localX = rayX - currentTile.posX;
                float localY = bounds.originY - currentTile.posY;
                for (LeverMachine leverMachine : currentTile.sensors) {
                    if (MathUtil.raySphereHit(leverMachine.posX, leverMachine.posY,
                            leverMachine.posZ + 0.2f, 0.3f,
                            localX, localY, bounds.originZ,
                            bounds.dirX, bounds.dirY, bounds.dirZ) >= 0.0f) {
                        renderer.setActiveTile(leverMachine);
                        return;
                    }
                }
            }
            if (currentTile.modifiers.size() > 0) {
                float rayX = bounds.originX;
                float localX = rayX - currentTile.posX;
                float localY = bounds.originY - currentTile.posY;
                for (BaseSkeleton baseSkeleton : currentTile.modifiers) {
                    float startX = baseSkeleton.offsetX;
                    float endX = baseSkeleton.timer + startX;
                    float startY = baseSkeleton.offsetY;
                    float endY = baseSkeleton.speedA + startY;
                    float startZ = baseSkeleton.offsetZ;
                    if (MathUtil.raySphereHit(endX, endY, startZ + baseSkeleton.speedB,
                            baseSkeleton.speedC, localX, localY, bounds.originZ,
                            bounds.dirX, bounds.dirY, bounds.dirZ) >= 0.0f) {
                        renderer.setSceneState(baseSkeleton);
                        return;
                    }
                }
            }
            for (int n = 0; n < 8; n++) {
                Cell neighbor = currentTile.neighbors[n];
                if (neighbor != null && neighbor.camps.size() > 0) {
                    float rayX = bounds.originX;
                    Cell neighborCell = currentTile.neighbors[n];
                    float localX = rayX - neighborCell.posX;
                    float localY = bounds.originY - neighborCell.posY;
                    for (ScriptedActor actor : neighborCell.camps) {
                        if (actor.isActive()) {
                            int frameTime = actor.frameTime2;
                            if (frameTime > 0) {
                                if (entityList.holdsType(frameTime)) {
                                    float hitT = MathUtil.raySphereHit(actor.speedX + actor.offsetX, actor.speedY + actor.offsetY,
                                            actor.accelX + actor.offsetZ, actor.accelY, localX,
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
                                float hitT = MathUtil.raySphereHit(actor.speedX + actor.offsetX, actor.speedY + actor.offsetY,
                                        actor.accelX + actor.offsetZ, actor.accelY, localX,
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
            float minX = bounds.minX;
            Cell cell = currentTile;
            // Walls of the side neighbours are only tried when the ray leaves the current cell
            // without hitting it (negative length). Only sides 0..3 are tried here, while camps
            // use all eight neighbours.
            if (cell.rayLength(minX - cell.posX, bounds.minY - cell.posY,
                    bounds.maxX, bounds.dirX, bounds.dirY, bounds.dirZ) < 0.0f) {
                for (int n = 0; n < 4; n++) {
                    Cell neighbor = currentTile.neighbors[n];
                    if (neighbor != null && resolveWallCollision(bounds, neighbor, n)) {
                        return;
                    }
                }
            }
            for (int n = 0; n < 4; n++) {
                target = currentTile.getOpenSide(n);
                if (target != null) {
                    if (target.triggers.size() > 0) {
                        float localX = bounds.originX - target.posX;
                        float localY = bounds.originY - target.posY;
                        for (MovingEntity otherEntityHit2 : target.triggers) {
                            float hitT = MathUtil.raySphereHit(otherEntityHit2.posX + otherEntityHit2.offsetX, otherEntityHit2.posY + otherEntityHit2.offsetY, otherEntityHit2.velX + otherEntityHit2.offsetZ, otherEntityHit2.velY, localX, localY, bounds.originZ, bounds.dirX, bounds.dirY, bounds.dirZ);
                            if (hitT >= 0.0f && hitT < 2.6) {
                                otherEntityHit2.reset();
                                return;
                            }
                        }
                        // A side that has triggers never checks its summoner, even when no trigger
                        // was hit.
                        continue;
                    }
                    Summoner summoner = target.summoner;
                    if (summoner != null) {
                        float localX = bounds.originX - target.posX;
                        float localY = bounds.originY - target.posY;
                        // A summoner with a model uses its own hit test. Otherwise it is a sphere
                        // of radius 0.5 centred 0.5 above its position.
                        float hitT = summoner.model != null
                                ? summoner.rayHit(localX, localY, bounds.originZ, bounds.dirX, bounds.dirY, bounds.dirZ)
                                : MathUtil.raySphereHit(summoner.posX, summoner.posY, (summoner.posZ + 0.5f), 0.5f, localX, localY, bounds.originZ, bounds.dirX, bounds.dirY, bounds.dirZ);
                        if (hitT >= 0.0f && hitT < 2.6) {
                            target.summoner.onSummon();
                            return;
                        }
                    }
                }
            }
            // This is the fallback when nothing on the ray took the click, and it needs the same
            // held-card condition as the zones.
            if (entityList.heldMatches(true)) {
                tryPushEntity(bounds, true);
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
        Dialogue[] dialogues = activity.getGameSession().getDialogues();
        int slot = 0;
        if (dialogues != null) {
            if (dialogues[1].lineIndex == 1) {
                slot = 2;
                indexZ2 = 2;
            } else if (dialogues[2].lineIndex == 1) {
                slot = 3;
                indexZ2 = 2;
            } else if (dialogues[0].lineIndex == 1) {
                slot = 1;
                indexZ2 = 1;
            } else {
                indexZ2 = 0;
            }
            return useItem(slot);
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
        entity5.read(dataInputStream, header & 0xFF00);
        return entity5;
    }

    void applyItem(Summoner summoner, boolean setStartPos) {
        // The deck holds at most four entries, and a full deck ignores the item.
        if (entityList.count < 4) {
            dropAtRoom(summoner, false);
            GameState createDefaultEffect = createDefaultEffect(summoner.kind);
            if (entityList.addSlot(createDefaultEffect) > 0) {
                renderer.layoutSlots();
            }
            // Debug bit 2 forces health 1000 and bit 4 forces level 98, the same as readDeck.
            if ((debugFlags & 2) != 0) {
                createDefaultEffect.setHealth(1000);
            }
            if ((debugFlags & 4) != 0) {
                createDefaultEffect.setLevel(98);
            }
            updateViewOffset(false);
            if (setStartPos) {
                applyZoom(idleAction);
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
            this.cameraZ2 = -a;
            this.velocityY = 0.0f;
        } else if (this.dirX == 1.0f) {
            this.cameraZ2 = 0.0f;
            this.velocityY = a;
        } else if (this.dirY == -1.0f) {
            this.cameraZ2 = a;
            this.velocityY = 0.0f;
        } else {
            this.cameraZ2 = 0.0f;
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
    boolean useItem(int slot) {
        GameSave displayConfig = activity.getDisplayConfig();
        if (displayConfig.setSlot(slot)) {
            displayConfig.save(activity);
        }
        return activity.getGameSession().useSlot(slot);
    }

    void createDefaults() {
        (defaults = new ItemTable()).init();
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
            for (int n = 0; n < entityList.count; n++) {
                entityList.items[n].setHealth(1000);
            }
        }
        if ((debugFlags & 4) != 0) {
            for (int n = 0; n < entityList.count; n++) {
                entityList.items[n].setLevel(98);
            }
        }
    }

    /**
     * Only kinds 0 and 1 load a chunk, and other values do nothing.
     */
    void fireAt(final Texture texture, final int n, final int n2, final int n3) {
        if (n != 0) {
            if (n == 1) {
                this.loadTileChunk(texture, this.monsterDefC, n2, n3, true, false, true);
            }
        } else {
            this.loadTileChunk(texture, this.introGroup, n2, n3, true, false, true);
        }
    }

    void startTurn() {
        if (this.entityList.isReady()) {
            // Here the second test is dirX == -1, while both knockback methods test dirX == 1. The
            // final else covers every other facing.
            if (this.dirY == 1.0f) {
                this.cameraZ2 = -1.0f;
                this.velocityY = 0.0f;
            } else if (this.dirX == -1.0f) {
                this.cameraZ2 = 0.0f;
                this.velocityY = -1.0f;
            } else if (this.dirY == -1.0f) {
                this.cameraZ2 = 1.0f;
                this.velocityY = 0.0f;
            } else {
                this.cameraZ2 = 0.0f;
                this.velocityY = 1.0f;
            }
            renderer.activeTile2 = renderer.selectedTile;
            setMode2(2);
            elapsedTime = 0L;
            cursorY = entityList.turnSpeed;
            applyZoom(drawHighlight);
        } else {
            // Without a ready deck, the vector is the facing turned by one degree (cos 1° =
            // 0.9998477, sin 1° = 0.017452406). It runs as mode 4 for a fixed 70, not turnSpeed.
            if (dirY == 1.0f) {
                cameraZ2 = -0.017452406f;
                velocityY = 0.9998477f;
            } else if (dirX == -1.0f) {
                cameraZ2 = -0.9998477f;
                velocityY = -0.017452406f;
            } else if (dirY == -1.0f) {
                cameraZ2 = 0.017452406f;
                velocityY = -0.9998477f;
            } else {
                cameraZ2 = 0.9998477f;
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
            this.cameraZ2 = a;
            this.velocityY = 0.0f;
        } else if (this.dirX == 1.0f) {
            this.cameraZ2 = 0.0f;
            this.velocityY = -a;
        } else if (this.dirY == -1.0f) {
            this.cameraZ2 = -a;
            this.velocityY = 0.0f;
        } else {
            this.cameraZ2 = 0.0f;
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
        reader.skip(8);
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
            if (this.nextTile.hasSpecialA()) {
                final Command nextCommand = this.nextTile.findRoute();
                if (nextCommand != null) {
                    this.applyCellChange(nextCommand.cellX, nextCommand.cellY);
                    this.nextTile.clearFlag21();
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
        this.cameraX = this.posX * n2 + n * (this.nextTile.posX + 1.0f);
        this.cameraY = n2 * this.posY + n * (this.nextTile.posY + 1.0f);
        this.accumTime = this.cameraX - this.dirX * 0.6f;
        this.cameraTop = this.cameraY - this.dirY * 0.6f;
        this.cameraZ = this.posZ - 0.1f;
        this.viewWidth = this.dirX;
        this.viewHeight = this.dirY;
        if (this.animState == 0) {
            this.posX = this.nextTile.posX + 1.0f;
            this.posY = this.nextTile.posY + 1.0f;
            // The old cell is told the player left before currentTile changes, then the new cell
            // is entered with the same facing.
            this.currentTile.resetTimersAt(this.dirX, this.dirY);
            this.currentTile = this.nextTile;
            this.nextTile = null;
            this.currentTile.tickAll(this.dirX, this.dirY);
            this.renderer.activeTile2.alpha = this.renderer.dimAlpha2;
            this.renderer.activeTile2 = null;
            if (this.currentTile.task != null && this.currentTile.task instanceof ShortSize
                    && ((ShortSize) this.currentTile.task).height > 0) {
                // height 1..7 maps to cases 0..6: face +Y, -Y, +X, -X, turn one way, turn the
                // other way, reverse. Height 0 or above 7 keeps the facing.
                switch (((ShortSize) this.currentTile.task).height - 1) {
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
                this.handleKey(this.renderer.handleTouch2(this.touchState.x, this.touchState.y));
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
            this.loadTileFrame(texture, this.effectGroup, n2, b, b2, b3);
        }
    }

    void setMotion(int n, boolean b) {
        // The view mode is set before the offset is updated.
        setViewMode(n);
        updateViewOffset(b);
    }
}
