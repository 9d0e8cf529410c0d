package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class Game {
    static final Tileset TRIGGER_RESULT = new Tileset(2, 4, 2, 0.5f, 1500);
    static final Tileset SOUND_HANDLES = new Tileset(3, 4, 2, 0.5f, 500);
    static final int[] HERO_PORTRAITS = {1, 2, 3, 4};
    static final String[] HERO_NAMES = {"Dward", "Thiel", "Elfil", "Magnus"};
    static final float[] LIGHT_AMBIENT = {0.5f, 0.5f, 0.5f, 0.5f};
    static final float[] LIGHT_TOUCH_DEFAULT = {0.5f, -0.5f, -0.5f, 0.5f};
    static final float[] LIGHT_DIFFUSE = {0.5f, 0.5f, 0.5f, 0.5f};
    static float[] CAMERA_BASIS_C = {0.0f, 0.0f, 1.0f, 0.0f};
    static float[] CAMERA_BASIS_TILTED = {0.0f, 0.0f, -0.70710677f, 0.70710677f};
    static Ray PICK_RAY = new Ray();
    static final Projectile3 SWORD_ORB_CONFIG = new Projectile3(4, 2, 0.5f, 500);
    static final Projectile3 SPARK_EFFECT_CONFIG = new Projectile3(8, 4, 0.25f, 0.5f, 1000, false);
    static final Projectile3 TWIRL_BLADE_CONFIG = new Projectile3(4, 2, 0.5f, 500);
    float transitionDuration;
    float lookX;
    Sound stepSound;
    float lookY;
    Texture hudTexture;
    Texture fontTexture;
    Texture panelTexture;
    Sound sparkSound;
    int tileCount;
    int roomCount;
    Sound pickupSound;
    int floorCount;
    TextureSource textureSource;
    Sound burstSound;
    Scene scene;
    Sound doorSound;
    Atlas atlas;
    Sound chestSound;
    Trigger[] triggers;
    Sound swingSound;
    Skybox skybox;
    Sound missSound;
    Hud hud;
    Dungeon dungeon;
    float camX;
    long transitionTime;
    Room currentRoom;
    float camY;
    Room nextRoom;
    float camZ;
    boolean transitioning;
    Party party = null;
    Flash damageFlash;
    Progress progress;
    Tracker tracker;
    Compass compass;
    List pendingEffects;
    float targetX;
    float targetY;
    float facingX;
    float facingY;
    float facingAngle;
    float lookZ;
    float upX;
    float upY;
    float upZ;
    CameraShake cameraShake;
    int shakeDuration;
    int shakeTime;
    long frameDelta;
    int selectedSlot;
    volatile int gameState;
    int menuState;
    final SpinLock stateLock;
    boolean started;
    boolean loaded;
    boolean saving;
    boolean paused;
    boolean gameOver;
    boolean needsReload;
    AtomicInteger renderLock;
    int gold;
    int kills;
    int steps;
    int turns;
    int transitionMode;
    float[] projection;
    final FrameTimer frameTimer;
    InputQueue inputQueue;
    TouchState touchState;
    IntQueue dialogKeys;
    IntQueue pendingDialogKeys;
    final SpinLock inputLock;
    final SpinLock dialogLock;
    List looseItems;
    int busyCount;
    List messages;
    Minimap minimap;
    ParticleSystem particles;
    boolean soundEnabled;
    List activeRooms;
    List nearbyRooms;
    MainActivity activity;
    String statusText;

    static class CameraShake {
        int kind;
        int period;
        int fadeIn;
        int fadeOut;
        int samples;
        float[] offsetsX;
        float[] offsetsZ;

        CameraShake(int kind, int period, int fadeIn, int fadeOut, int samples) {
            this.kind = kind;
            this.period = period;
            this.fadeIn = fadeIn;
            this.fadeOut = fadeOut;
            this.samples = samples;
            // Each axis gets its own table of samples entries, and updateCameraShake reads them
            // cyclically.
            offsetsX = MathUtil.noiseTable(0, samples);
            offsetsZ = MathUtil.noiseTable(1, this.samples);
        }
    }

    // side 8 hits every living member, any other side picks members facing it
    void hitParty(Attack attack, int side, int count, int flashStrength) {
        if (party.isActive()) {
            // A slot left at -1 ends the damage loop, so targets must be filled from index 0
            // without gaps.
            int[] targets = new int[4];
            int i = 0;
            targets[0] = -1;
            targets[1] = -1;
            targets[2] = -1;
            targets[3] = -1;
            if (side == 8) {
                int member = 0;
                int found = 0;
                while (true) {
                    Party current = party;
                    // Members with health 0 or below are skipped, so on side 8 only living members
                    // take the hit.
                    if (member >= current.size) {
                        break;
                    }
                    if (current.members[member].health > 0) {
                        targets[found] = member;
                        found++;
                    }
                    member++;
                }
            } else {
                // pickTargets fills at most the first two slots.
                pickTargets(side, targets, count);
            }
            // The flash fires even when no target was found.
            damageFlash.trigger(flashStrength);
            for (; i < 4; i++) {
                int target = targets[i];
                if (target < 0) {
                    return;
                }
                party.members[target].receiveAttack(attack);
            }
        }
    }

    // stops the sounds of rooms that dropped out of range, then swaps in the new room set
    void updateActiveRooms() {
        collectRooms(currentRoom, 0, 4);
        int size = activeRooms.size();
        // Rooms from the previous pass without keepActive lose their object and creature sounds. A
        // soundId of 0 means nothing is playing, and resetting it keeps a sound from being stopped
        // twice.
        for (int i = 0; i < size; i++) {
            Room room = (Room) activeRooms.get(i);
            if (!room.keepActive) {
                room.soundsActive = false;
                int objectCount = room.objects.size();
                for (int j = 0; j < objectCount; j++) {
                    RoomObject object = (RoomObject) room.objects.get(j);
                    if (object instanceof NoisyObject) {
                        NoisyObject noisy = (NoisyObject) object;
                        int soundId = noisy.soundId;
                        if (soundId != 0) {
                            stopSound(soundId);
                            noisy.soundId = 0;
                        }
                    }
                }
                for (Creature creature : (List<Creature>) room.creatures) {
                    // The cast to NoisyCreature relies on kind 2.
                    if (creature.kind() == 2) {
                        NoisyCreature noisy = (NoisyCreature) creature;
                        int soundId = noisy.soundId;
                        if (soundId != 0) {
                            stopSound(soundId);
                            noisy.soundId = 0;
                        }
                    }
                }
            }
        }
        int nearbyCount = nearbyRooms.size();
        // keepActive is cleared only after it has been read, so each pass starts with every flag
        // unset.
        for (int i = 0; i < nearbyCount; i++) {
            ((Room) nearbyRooms.get(i)).keepActive = false;
        }
        // The two lists are swapped and reused; the one now behind nearbyRooms is emptied for the
        // next pass.
        List list = activeRooms;
        activeRooms = nearbyRooms;
        nearbyRooms = list;
        list.clear();
    }

    void readObjectWithValue(DataInputStream stream, ObjectRecord record) throws IOException {
        readObjectBase(stream, record);
        record.value = Util.readInt(stream);
    }

    SpriteDef createTorchSprite() {
        SpriteDef sprite = new SpriteDef();
        sprite.texture = getTexture(186);
        sprite.tileset = getTileset(2);
        sprite.anchorX = 0.5f;
        sprite.anchorY = 0.5f;
        return sprite;
    }

    void spawnBurst(Room room, float x, float y, float z) {
        if (isOnCurrentFloor(room)) {
            // A null room means world coordinates and an unpositioned sound. Otherwise x and y are
            // relative to the room, and the sound is placed at room.x + x, room.y + y.
            if (room == null) {
                ParticleSystem system = particles;
                system.emit(x, y, z, system.burstEffect);
                playSound(burstSound);
            } else {
                ParticleSystem system = particles;
                system.emitInRoom(room, x, y, z, system.roomBurstEffect);
                playSoundAt(room.x + x, room.y + y, burstSound);
            }
        }
    }

    Hero createHero(int heroClass, int portraitId, String name) {
        Hero hero = new Hero();
        hero.heroClass = heroClass;
        // A null name and a negative portraitId fall back to class defaults; classes outside 0-3
        // get "..." and portrait 6.
        if (name == null) {
            if (heroClass >= 0 && heroClass <= 3) {
                hero.name = HERO_NAMES[heroClass];
            } else {
                hero.name = "...";
            }
        } else {
            hero.name = name;
        }
        if (portraitId < 0) {
            if (heroClass >= 0 && heroClass <= 3) {
                hero.portrait = loadPortrait(HERO_PORTRAITS[heroClass]);
            } else {
                hero.portrait = loadPortrait(6);
            }
        } else {
            hero.portrait = loadPortrait(portraitId);
        }
        // A class outside 0-3 returns with no stats, no equipment and no finishSetup.
        if (heroClass == 0) {
            // Class 0 alone skips learnSpells and restore.
            hero.setMaxHealth(progress.bonusHealth + 50);
            hero.setMoveSpeed(0.075f);
            hero.setTurnSpeed(0.1f);
            hero.equipArmor(createItem(12));
            hero.equipWeapon(createItem(10));
            hero.equipShield(createItem(11));
            hero.addItem(createItem(20));
            if (progress.hasBonusItem) {
                Item item = createItem(30);
                item.setQuantity(3);
                hero.addItem(item);
            }
            hero.finishSetup();
        } else if (heroClass == 1) {
            hero.setMaxHealth(progress.bonusHealth + 40);
            hero.setStrength(7);
            hero.setAgility(8);
            hero.xpToLevel = 22000;
            hero.setMoveSpeed(0.07f);
            hero.setTurnSpeed(0.12f);
            hero.equipWeapon(createItem(13));
            hero.equipShield(createItem(14));
            hero.learnSpells();
            hero.restore();
            hero.finishSetup();
        } else if (heroClass == 2) {
            hero.setMaxHealth(progress.bonusHealth + 30);
            hero.setMaxMana(20);
            hero.setManaRegen(10);
            hero.setStrength(10);
            hero.setAgility(5);
            hero.xpToLevel = 20000;
            hero.setMoveSpeed(0.06f);
            hero.setTurnSpeed(0.1f);
            hero.equipArmor(createItem(17));
            hero.equipWeapon(createItem(15));
            hero.equipShield(createItem(16));
            hero.learnSpells();
            hero.restore();
            hero.finishSetup();
        } else if (heroClass == 3) {
            hero.setMaxHealth(progress.bonusHealth + 30);
            hero.setMaxMana(40);
            hero.setManaRegen(20);
            hero.setStrength(7);
            hero.setAgility(7);
            hero.xpToLevel = 25000;
            hero.setMoveSpeed(0.055f);
            hero.setTurnSpeed(0.09f);
            hero.equipHelmet(createItem(7));
            hero.equipArmor(createItem(9));
            hero.equipWeapon(createItem(18));
            hero.equipRing(createItem(32));
            hero.learnSpells();
            hero.restore();
            hero.finishSetup();
            // This needs party to be set, and party starts null.
            hero.quickSlots[0] = party.getSpell(1);
            hero.quickSlots[1] = party.getSpell(7);
        }
        return hero;
    }

    // flag bit 1: enter actions follow, bit 2: exit actions follow, bit 0x80: mode 1
    Trigger[] readTriggers(DataInputStream stream) throws IOException {
        // Record layout: an int (skipped), a short condition count, that many ints, a flag byte,
        // then the enter and exit action lists.
        int count = Util.readInt(stream);
        Trigger[] result = new Trigger[count];
        for (int i = 0; i < count; i++) {
            Util.readInt(stream);
            int conditionCount = Util.readShort(stream);
            Trigger trigger = new Trigger();
            trigger.conditions = new int[conditionCount];
            for (int j = 0; j < conditionCount; j++) {
                trigger.conditions[j] = Util.readInt(stream);
            }
            byte flags = stream.readByte();
            // Without bit 1, enterActions stays unset; likewise exitActions without bit 2.
            if ((flags & 1) != 0) {
                // Action counts are one unsigned byte, 0 to 255. At end of stream read() returns
                // -1 and the array allocation throws.
                int actionCount = stream.read();
                trigger.enterActions = new TriggerAction[actionCount];
                for (int j = 0; j < actionCount; j++) {
                    // Type 2 carries an int target and a short param. Type 9 carries an int
                    // target, a short direction and an int distance. Any other type leaves the
                    // slot null and reads no payload.
                    int type = Util.readShort(stream);
                    if (type == 2) {
                        trigger.enterActions[j] = new TriggerAction();
                        TriggerAction action = trigger.enterActions[j];
                        action.type = 2;
                        action.target = Util.readInt(stream);
                        trigger.enterActions[j].param = Util.readShort(stream);
                    } else if (type == 9) {
                        trigger.enterActions[j] = new DirectionalAction();
                        TriggerAction action = trigger.enterActions[j];
                        action.type = 9;
                        action.target = Util.readInt(stream);
                        trigger.enterActions[j].param = 0;
                        int direction = Util.readShort(stream);
                        ((DirectionalAction) trigger.enterActions[j]).dx = directionX(direction);
                        ((DirectionalAction) trigger.enterActions[j]).dy = directionY(direction);
                        TriggerAction moved = trigger.enterActions[j];
                        ((DirectionalAction) moved).progress = 0;
                        ((DirectionalAction) moved).distance = Util.readInt(stream);
                    }
                }
            }
            if ((flags & 2) != 0) {
                // Same layout as the enter actions.
                int actionCount = stream.read();
                trigger.exitActions = new TriggerAction[actionCount];
                for (int j = 0; j < actionCount; j++) {
                    int type = Util.readShort(stream);
                    if (type == 2) {
                        trigger.exitActions[j] = new TriggerAction();
                        TriggerAction action = trigger.exitActions[j];
                        action.type = 2;
                        action.target = Util.readInt(stream);
                        trigger.exitActions[j].param = Util.readShort(stream);
                    } else if (type == 9) {
                        trigger.exitActions[j] = new DirectionalAction();
                        TriggerAction action = trigger.exitActions[j];
                        action.type = 9;
                        action.target = Util.readInt(stream);
                        trigger.exitActions[j].param = 0;
                        int direction = Util.readShort(stream);
                        ((DirectionalAction) trigger.exitActions[j]).dx = directionX(direction);
                        ((DirectionalAction) trigger.exitActions[j]).dy = directionY(direction);
                        TriggerAction moved = trigger.exitActions[j];
                        ((DirectionalAction) moved).progress = 0;
                        ((DirectionalAction) moved).distance = Util.readInt(stream);
                    }
                }
            }
            if ((flags & 0x80) != 0) {
                trigger.mode = 1;
            }
            result[i] = trigger;
        }
        return result;
    }

    // casts a ray through a screen point and intersects it with the plane through the target point
    Ray pickRay(float screenX, float screenY) {
        float camX = this.camX;
        float camY = this.camY;
        float camZ = this.camZ;
        float lookX = this.lookX;
        float lookY = this.lookY;
        float lookZ = this.lookZ;
        float upX = this.upX;
        float upY = this.upY;
        float upZ = this.upZ;
        float rightX = this.facingY;
        float rightY = -facingX;
        float[] projection = this.projection;
        // Pixel to normalized device coordinates with y flipped: the screen centre maps to (0, 0)
        // and the top-left pixel to (-1, 1).
        float ndcX = screenX * 2.0f / Renderer.width - 1.0f;
        float ndcY = 1.0f - 2.0f * screenY / Renderer.height;
        // projection[0] and [5] are the x and y scale of the perspective matrix; dividing by them
        // gives the view-space offset at unit depth along the look direction.
        float viewX = ndcX / projection[0];
        float viewY = ndcY / projection[5];
        // The right vector is (facingY, -facingX, 0), so it adds nothing to dirZ.
        float dirX = lookX + rightX * viewX + upX * viewY;
        float dirY = lookY + rightY * viewX + upY * viewY;
        float dirZ = lookZ + viewX * 0.0f + viewY * upZ;
        float invLength = (float) (1.0 / Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ));
        float normX = dirX * invLength;
        float normY = dirY * invLength;
        float normZ = dirZ * invLength;
        // PICK_RAY is one shared static, so each call overwrites the previous result; copy it
        // before picking again.
        Ray ray = PICK_RAY;
        ray.dirX = normX;
        ray.dirY = normY;
        ray.dirZ = normZ;
        ray.originX = camX;
        ray.originY = camY;
        ray.originZ = camZ;
        // The plane is vertical, passes through (targetX, targetY) and has the horizontal look
        // direction as its normal. So denom is ray·look, numer is -(camera - target)·look, and t =
        // numer / denom. Example: camera (0, 0), target (2, 0), look (1, 0) and ray (1, 0, 0) give
        // numer 2 and denom 1, so the hit is at (2, 0).
        float normalX = -this.lookY;
        float normalY = this.lookX;
        float denom = normX * normalY - normY * normalX;
        float numer = (camY - targetY) * normalX - (camX - targetX) * normalY;
        double denomD = denom;
        // A ray nearly parallel to the plane reports the camera as its hit point. Its distance is
        // the near-zero numer when the camera lies in the plane, and -1 otherwise.
        if (denomD > -0.001 && denomD < 0.001) {
            ray.hitX = camX;
            ray.hitY = camY;
            ray.hitZ = camZ;
            double numerD = numer;
            if (numerD > -0.001 && numerD < 0.001) {
                ray.distance = numer;
            } else {
                ray.distance = -1.0f;
            }
        } else {
            float t = numer / denom;
            ray.hitX = camX + normX * t;
            ray.hitY = camY + normY * t;
            ray.hitZ = camZ + normZ * t;
            ray.distance = t;
        }
        return ray;
    }

    int handleDialogKey(int key) {
        Dialog dialog = hud.activeDialog;
        // A positive result from the dialog closes it; the method returns 1 either way.
        if (dialog != null && dialog.handleKey(key) > 0) {
            Hud current = hud;
            current.activeDialog.visible = false;
            current.activeDialog = null;
            onDialogClosed();
        }
        return 1;
    }

    void detachRoom(Portal portal, boolean activate) {
        Room room = portal.room;
        // Both links between room and portal are cleared before the portal closes. The room is
        // activated only after it is fully detached.
        room.portal = null;
        room.unload();
        portal.room = null;
        portal.close();
        if (activate) {
            activateRoom(room);
        }
    }

    // maps the attacked side to the party members standing on it, relative to the facing direction
    void pickTargets(int side, int[] targets, int count) {
        float facingY = this.facingY;
        // Side numbers for each axis-aligned facing: +y gives front 1, right 2, left 3, back 0; +x
        // gives front 3, right 1, left 0, back 2; -y gives front 0, right 3, left 2, back 1.
        // Anything else is treated as -x: front 2, right 0, left 1, back 3. Front matches
        // facingIndex and back matches backIndex.
        int front = 2;
        int rightSide = 3;
        int leftSide;
        // These are exact float comparisons, so facing must be exactly a unit axis vector to reach
        // the first three branches.
        if (facingY == 1.0f) {
            leftSide = 3;
            front = 1;
            rightSide = 2;
        } else if (facingX == 1.0f) {
            leftSide = 0;
            front = 3;
            rightSide = 1;
        } else if (facingY == -1.0f) {
            leftSide = 2;
            front = 0;
        } else {
            leftSide = 1;
            rightSide = 0;
        }
        int[] picked = {-1, -1};
        if (side == front) {
            party.pickFront(picked);
        } else if (side == rightSide) {
            party.pickRight(picked);
        } else if (side == leftSide) {
            party.pickLeft(picked);
        } else {
            // Any other side value, in range or not, hits the back row.
            party.pickBack(picked);
        }
        // With count 1, one of the two picked members is chosen at random, or the first if the
        // second slot is -1. Otherwise both slots are copied, -1 included.
        if (count == 1) {
            if (picked[1] == -1) {
                targets[0] = picked[0];
            } else {
                targets[0] = picked[MathUtil.randomInt(0, 1)];
            }
        } else {
            targets[0] = picked[0];
            targets[1] = picked[1];
        }
    }

    boolean updateCameraShake() {
        int time = shakeTime;
        // shakeTime -1 marks no shake. Otherwise it counts up by frameDelta, and the shake ends
        // once it reaches shakeDuration.
        if (time >= 0) {
            int elapsed = (int) (time + frameDelta);
            shakeTime = elapsed;
            int duration = shakeDuration;
            if (elapsed >= duration) {
                shakeTime = -1;
                cameraShake = null;
            } else {
                CameraShake shake = cameraShake;
                if (shake != null) {
                    int samples = shake.samples;
                    int fade = shake.fadeIn;
                    float span;
                    float strength;
                    // Strength ramps from 0 to 1 over fadeIn, holds at 1, then falls to 0 over the
                    // last fadeOut. Example: duration 1000, fadeIn 200, fadeOut 300: elapsed 100
                    // gives 0.5, and elapsed 850 gives 150 / 300 = 0.5. A zero fade never divides,
                    // since its branch can't be reached.
                    if (elapsed < fade) {
                        span = elapsed;
                        strength = span / fade;
                    } else {
                        fade = shake.fadeOut;
                        if (elapsed <= duration - fade) {
                            strength = 1.0f;
                        } else {
                            span = duration - elapsed;
                            strength = span / fade;
                        }
                    }
                    float sideAmount = 0.04f * strength;
                    float heightAmount = strength * 0.03f;
                    int period = shake.period;
                    // This is the phase within one period, scaled to table positions. Example:
                    // period 400, samples 8 and elapsed 650 give 250 * 8 / 400 = 5.0, so from = 5,
                    // to = 6 and fraction 0.
                    float position = (float) (elapsed % period * samples) / period;
                    int index = (int) position;
                    float fraction = position - index;
                    int from = index % samples;
                    // The index wraps so the last sample interpolates back to the first and the
                    // shake loops without a jump.
                    int to = (from + 1) % samples;
                    float[] offsetsX = shake.offsetsX;
                    float sideOffset = MathUtil.lerp(offsetsX[from], offsetsX[to], fraction) * sideAmount;
                    float[] offsetsZ = cameraShake.offsetsZ;
                    float heightOffset = MathUtil.lerp(offsetsZ[from], offsetsZ[to], fraction) * heightAmount;
                    // The sideways offset is applied across the facing axis, which is sideways for
                    // axis-aligned facings.
                    float eyeX = facingY * sideOffset + camX;
                    float eyeY = sideOffset * facingX + camY;
                    float eyeZ = heightOffset + camZ;
                    // The method returns true only when the view was set here. With the timer
                    // running but no cameraShake, it returns false.
                    Renderer.lookAt(eyeX, eyeY, eyeZ, eyeX + lookX, eyeY + lookY, eyeZ + lookZ, 0.0f, 0.0f, 1.0f);
                    return true;
                }
            }
        }
        return false;
    }

    void readObjectWithText(DataInputStream stream, ObjectRecord record) throws IOException {
        readObjectBase(stream, record);
        record.text = getString(Util.readInt(stream));
    }

    SpriteDef createStaticSprite() {
        SpriteDef sprite = new SpriteDef();
        sprite.texture = getTexture(43);
        sprite.anchorX = 0.5f;
        sprite.anchorY = 0.5f;
        return sprite;
    }

    void spawnSpark(Room room, float x, float y, float z, boolean atOrigin) {
        if (isOnCurrentFloor(room)) {
            // atOrigin drops x and y from the effect, though the sound still uses them.
            if (atOrigin) {
                ParticleSystem system = particles;
                system.emit(0.0f, 0.0f, z, system.sparkEffect);
            } else {
                ParticleSystem system = particles;
                system.emitInRoom(room, x, y, z, system.sparkEffect);
            }
            playRoomSound(room, x, y, sparkSound);
        }
    }

    Texture loadPortrait(int id) {
        return loadTexture(textureSource, id, textureQuality(), true, false, true);
    }

    int facingIndex() {
        float facingY = this.facingY;
        if (facingY == 1.0f) {
            return 1;
        }
        if (facingX == 1.0f) {
            return 3;
        }
        if (facingY == -1.0f) {
            return 0;
        }
        return 2;
    }

    void lookDown() {
        float facingX = this.facingX;
        lookX = facingX;
        float facingY = this.facingY;
        lookY = facingY;
        lookZ = -1.0f;
        // For a unit facing the look vector is (facingX, facingY, -1) / √2, tilted 45° down;
        // facing (1, 0) gives (0.7071, 0, -0.7071).
        float scale = 1.0f / (float) Math.sqrt(facingX * facingX + facingY * facingY + -1.0f * -1.0f);
        float dirX = lookX *= scale;
        float dirY = lookY *= scale;
        float dirZ = lookZ *= scale;
        float[] right = {this.facingY, -this.facingX, 0.0f};
        float[] look = {dirX, dirY, dirZ};
        float[] up = {0.0f, 0.0f, 0.0f};
        // Up comes from the cross product of right and the tilted look, replacing the plain (0, 0,
        // 1) of lookAhead.
        MathUtil.cross(right, look, up);
        upX = up[0];
        upY = up[1];
        upZ = up[2];
        setViewMode(5);
        hud.topDown = true;
    }

    void processDialogKeys() {
        dialogLock.lock();
        // The queues are swapped under the lock and drained outside it. So postDialogKey never
        // waits on key handling, and keys posted meanwhile land in the other queue.
        int count = pendingDialogKeys.size();
        if (count > 0) {
            IntQueue swap = dialogKeys;
            dialogKeys = pendingDialogKeys;
            pendingDialogKeys = swap;
        }
        dialogLock.unlock();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                handleDialogKey(dialogKeys.get(i));
            }
            // Clearing here leaves the drained queue empty for its next turn as the pending one.
            dialogKeys.clear();
        }
    }

    void decrementBusy() {
        busyCount--;
    }

    void postRelease(float x, float y) {
        inputLock.lock();
        // pressed is cleared under the same lock as the queued release (type 2), so a reader
        // holding inputLock sees both together.
        touchState.pressed = false;
        inputQueue.add(2, x, y);
        inputLock.unlock();
    }

    void setupProjection() {
        // pickRay reads projection[0] and [5], so this must run again whenever fov or aspect
        // changes.
        Renderer.perspective(Renderer.fov, Renderer.aspect, 0.1f, 25.0f);
        Renderer.readProjection(projection);
    }

    void readObjectWithPair(DataInputStream stream, ObjectRecord record) throws IOException {
        readObjectBase(stream, record);
        record.value = Util.readInt(stream);
        record.value2 = Util.readInt(stream);
    }

    SpriteDef createFountainSprite() {
        SpriteDef sprite = new SpriteDef();
        sprite.texture = getTexture(187);
        sprite.tileset = getTileset(3);
        sprite.anchorX = 0.5f;
        sprite.anchorY = 0.5f;
        return sprite;
    }

    // move events (256) are dropped while no pointer is down
    void postInput(int type, float x, float y) {
        // The pointerCount check runs before the lock is taken.
        if (type == 256 && touchState.pointerCount == 0) {
            return;
        }
        inputLock.lock();
        inputQueue.add(type, x, y);
        inputLock.unlock();
    }

    // the save is not removed but renamed to Save.del
    void deleteSave(int slot) {
        // Slot 1 gives "Save.001"; a two-digit slot gains a fourth digit, so 12 gives "Save.0012".
        String name = Util.format("Save.00%d", slot);
        File deleted = new File(activity.getFilesDir(), "Save.del");
        File save = new File(activity.getFilesDir(), name);
        // Nothing happens when the slot has no save.
        if (save.exists()) {
            // Only one Save.del is kept; an older one is deleted so the rename can take its name.
            if (deleted.exists()) {
                deleted.delete();
            }
            save.renameTo(deleted);
        }
    }

    Room getVisibleRoom() {
        // In transition mode 1 the next room is shown past the halfway point. Example: duration
        // 400 and time 250 give 0.625, so nextRoom is returned.
        if (transitionMode == 1 && transitionTime / transitionDuration > 0.5f) {
            return nextRoom;
        }
        return currentRoom;
    }

    boolean isOnCurrentFloor(Room room) {
        // A null room counts as current. Since && binds before ||, a non-null room must match both
        // the dungeon id and the floor.
        return room == null || room.dungeonId == dungeon.id && room.floor == currentRoom.floor;
    }

    void lookAhead() {
        lookX = facingX;
        lookY = facingY;
        lookZ = 0.0f;
        upX = 0.0f;
        upY = 0.0f;
        upZ = 1.0f;
        setViewMode(0);
        hud.topDown = false;
    }

    int hitMonster(Monster monster, Attack attack, int amount) {
        int result = monster.receiveAttack(attack, amount);
        onMonsterHit(monster);
        return result;
    }

    void setMemberPose(int member, int pose) {
        // A negative member, such as the -1 that pickTargets can leave, is ignored.
        if (member >= 0) {
            party.members[member].setPose(pose);
        }
    }

    void refreshHud() {
        hud.refresh();
        updateHudLayout();
    }

    void readObjectWithExtra(DataInputStream stream, ObjectRecord record) throws IOException {
        readObjectBase(stream, record);
        readObjectExtra(stream, record);
    }

    SpriteDef createPortalSprite() {
        SpriteDef sprite = new SpriteDef();
        sprite.texture = getTexture(226);
        sprite.tileset = getTileset(4);
        sprite.anchorX = 0.5f;
        sprite.anchorY = 0.5f;
        return sprite;
    }

    void postDialogKey(int key) {
        // Keys arriving while no dialog is open are dropped.
        if (hud.activeDialog != null) {
            dialogLock.lock();
            pendingDialogKeys.add(key);
            dialogLock.unlock();
        }
    }

    void runUiTask(int value) {
        activity.runOnUiThread(new UiTask(this, value));
    }

    int backIndex() {
        float facingY = this.facingY;
        if (facingY == 1.0f) {
            return 0;
        }
        if (facingX == 1.0f) {
            return 2;
        }
        if (facingY == -1.0f) {
            return 1;
        }
        return 3;
    }

    void setBusyIndicator(boolean busy) {
        // Android views may only be touched on the UI thread, so the change is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Game.this.activity.setBusy(busy);
            }
        });
    }

    void pause() {
        // spin until the render lock is taken
        while (!renderLock.compareAndSet(0, 1)) {}
        paused = true;
        // The renderer is released below, and needsReload records that.
        needsReload = true;
        Renderer.release();
        // No save is written after game over.
        if (!gameOver) {
            saveState();
        }
        renderLock.set(0);
    }

    void showMainMenu() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Game.this.showScreen(0);
                Game.this.refreshMenu();
            }
        });
    }

    void removeLooseItem(Item item) {
        looseItems.remove(item);
    }

    void saveLastSlot(int slot) {
        Settings settings = activity.getSettings();
        // Settings are written only when the slot changes; saving is cleared either way.
        if (slot != settings.lastSlot) {
            settings.lastSlot = slot;
            settings.savedAt = currentTime();
            settings.save(activity);
        }
        saving = false;
    }

    void updateParticles() {
        particles.update(frameDelta);
    }
}
