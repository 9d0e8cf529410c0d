package com.rendavan.dungeons;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

class Game {
    static final float[][] directionVectors = {
            {0, 1}, {0, -1}, {1, 0}, {-1, 0}
    };

    static final Tileset GRID_SMALL = new Tileset(3, 4, 2, 0.5f, 0x1F4);
    static final Tileset GRID_LARGE = new Tileset(4, 4, 2, 0.5f, 0x1F4);
    static final float[] DIAG_A = {0, 0.70710677f, 0.70710677f, 0};

    Texture leftRenderable;
    float cameraX;
    Texture rightRenderable;
    Texture centerRenderable;
    float cameraTop;
    Texture frameA;
    Texture backSprite;
    ShaderProgram colorShader;
    Texture enemySprite;
    ShaderProgram textureShader;
    Texture frontSprite;
    ShaderProgram lightShader;
    Texture backupLevel;
    ShaderProgram fontShader;
    Texture iconFrame;
    ShaderProgram spriteShader;
    Texture bannerFrame;
    Texture frameC;
    long[] timers;
    int mapWidth;
    int mapHeight;
    DungeonScreen renderer;
    int cursorX;
    HudLayout hudLayout;
    int cursorY;
    EffectList effectList;
    int frameCounter;
    FontRenderer fontRenderer;
    NamedLongArray actorGroup;
    ShaderProgram alphaShader;
    NamedLongArray introGroup;
    int torchLife;
    NamedLongArray monsterGroup;
    NamedLongArray mainGroup;
    DungeonMap dungeonMap;
    ShaderProgram particleShader;
    SoundPlayer soundPlayer;
    InputHandler inputHandler;
    ShaderProgram shadowShader;
    SpriteAnimation[] animations;
    GameCamera camera;
    Texture introTexture;
    HudButton[] buttons;
    Texture sprite1;
    Hud hud;
    Texture sheetTexture;
    SectorManager currentLayer;
    Texture fontTexture;
    Cell currentTile;
    float viewWidth;
    Texture sprite12;
    AttackQueue layerList;
    Texture sprite13;
    Texture floorTiles;

    boolean paused = false;
    Deck entityList = null;
    private final int[] indexCache;
    ViewSettings settings;
    LabelInfo activeEffect;

    float posX;
    float posY;
    float posZ;
    float dirX;
    float dirY;

    int prevLevel;
    int attachLevel;
    final SpinLock dataLock;
    Thread gameThread;
    boolean dirty;
    boolean advanceRequested;
    int layerBaseIdx;
    int selectedIndex;
    final RefCounter clock;
    Texture[] animFrames;
    MessageBox messageBox;
    final ProgressBar gameState;
    MainActivity activity;
    String mapName;

    /**
     * Writes the start position and rotation into data and rebuilds data.matrix, so the passed
     * Card itself is changed.
     */
    Effect createEffect(
            BaseMarker post, Card data, float startX, float startY, float startZ,
            float rotX, float rotY, float rotZ, float rotW,
            float velX, float velY, float velZ,
            float maxSpeed, SpawnRecord bounds) {
        ThrownProjectile sec = new ThrownProjectile();

        data.x = startX; data.y = startY; data.z = startZ;
        data.rotX = rotX; data.rotY = rotY; data.rotZ = rotZ; data.rotW = rotW;
        MathUtil.setRotationTranslation(rotX, rotY, rotZ, rotW,
                startX, startY, startZ, data.matrix);

        sec.card = data;
        sec.marker = post;
        // A null bounds falls back to data.computeSize().
        sec.record = (bounds != null) ? bounds : data.computeSize();
        sec.velX = velX;
        sec.velY = velY;
        sec.velZ = velZ;
        // Speed is the length of the velocity; (3, 4, 0) gives 5.
        sec.speed = (float) Math.sqrt((velX * velX)
                + (velY * velY) + (velZ * velZ));
        sec.maxSpeed = maxSpeed;

        return sec;
    }

    class LevelCode {
        int kCount;
        int lCount;
        int nCount;
        int sCount;
        int depth;
        int flags;
        int iCount;
        int rCount;
        int mCount;
        int xCount;
        int pCount;
        int dCount;
        int eCount;
        int pageNumber;
        int actionNumber;
        int qualityNumber;
        int hCountTotal;
        int lastState;
        int previousState;

        LevelCode() {
        }

        /**
         * Values above 9999 print as "0000". buildCode only calls this for values above zero.
         */
        String formatNumber(int value) {
            if (value > 9999) {
                return "0000";
            } else {
                return String.valueOf(value);
            }
        }

        /**
         * Bumps dCount, which buildCode writes after 'd'.
         */
        void incrementLCount() {
            dCount = dCount + 1;
        }

        /**
         * Bumps eCount, written after 'e'.
         */
        void incrementNCount() {
            eCount = eCount + 1;
        }

        void reset() {
            kCount = 0;
            lCount = 0;
            nCount = 0;
            sCount = 0;
            depth = 0;
            flags = 0;
            iCount = 0;
            rCount = 0;
            mCount = 0;
            xCount = 0;
            pCount = 0;
            dCount = 0;
            eCount = 0;
        }

        /**
         * Only 1..5 have names; anything else, including 0, gives "-".
         */
        String lookupMode(int index) {
            if ((index >= 1) && (index <= 5))
                return modeNames[index - 1];
            return "-";
        }

        String lookupVersion(int index) {
            if ((index >= 1) && (index <= 32))
                return versionNames[index - 1];
            return "-";
        }

        /**
         * Accepts 1..10 and 128..130; 128 maps to suffixNames[0].
         */
        String lookupClass(int index) {
            if ((index >= 1) && (index <= 10))
                return classNames[index - 1];
            if ((index >= 128) && (index <= 130))
                return suffixNames[index - 128];
            return "-";
        }

        /**
         * Builds "/P<pageNumber>a<actionNumber>" followed by optional sections, each a letter and
         * a number, written only when that count is above zero. It ends with reset(), so a second
         * call with no new events drops the count sections but repeats the page, action, H part,
         * state letters and quality, which reset() leaves alone.
         */
        String buildCode() {
            StringBuilder builder = new StringBuilder(256);
            builder.append('/');

            builder.append('P').append(pageNumber)
                    .append('a').append(actionNumber);
            if (depth > 0) {
                builder.append('D');
                builder.append(formatNumber(depth));
                // The high byte picks the branch and the low 24 bits are the value. 0x01000005
                // gives "m" plus versionNames[4], "gw". 0x02000301 has 0x03 in its second byte, so
                // it gives "m" plus classNames[0], "fb". 0x02000101 gives "pfb".
                final int modeFlag = flags & 0xFF000000;
                int valueFlag = flags & 0xFFFFFF;
                switch (modeFlag) {
                    case 0x01000000:
                        builder.append('m');
                        builder.append(lookupVersion(valueFlag));
                        break;
                    case 0x02000000:
                        if ((flags & 0xFF00) == 0x300)
                            builder.append('m');
                        else
                            builder.append('p');
                        builder.append(lookupClass(flags & 0xFF));
                        break;
                    default:
                        builder.append('o');
                        builder.append(lookupMode(valueFlag));
                        break;
                }
            }
            if (kCount > 0) {
                builder.append('K');
                builder.append(formatNumber(kCount));
            }
            if (iCount > 0) {
                builder.append('i');
                builder.append(formatNumber(iCount));
            }
            if (rCount > 0) {
                builder.append('r');
                builder.append(formatNumber(rCount));
            }
            if (mCount > 0) {
                builder.append('m');
                builder.append(formatNumber(mCount));
            }
            if (xCount > 0) {
                builder.append('x');
                builder.append(formatNumber(xCount));
            }
            if (pCount > 0) {
                builder.append('p');
                builder.append(formatNumber(pCount));
            }
            if (dCount > 0) {
                builder.append('d');
                builder.append(formatNumber(dCount));
            }
            if (eCount > 0) {
                builder.append('e');
                builder.append(formatNumber(eCount));
            }
            if (pageNumber > 0) {
                builder.append('w');
                // Reads pathIds[0..pageNumber-1]. pathIds has four entries, so pageNumber must
                // stay at or below 4 or this throws ArrayIndexOutOfBoundsException.
                for (int index = 0; index < pageNumber; ++index) {
                    int value = pathIds[index];
                    builder.append(encodeItem(value));
                }
            }
            if (nCount > 0) {
                builder.append('N');
                builder.append(formatNumber(nCount));
            }
            if (lCount > 0) {
                builder.append('L');
                builder.append(formatNumber(lCount));
            }
            if (sCount > 0) {
                builder.append('S');
                builder.append(formatNumber(sCount));
            }
            // hCountTotal, the two state letters and qualityNumber follow each other with no
            // separator. For example, difficulty 2, states 1 then 4 and level 3 give "H2nk3".
            builder.append('H');
            builder.append(hCountTotal);
            // State before the last one
            if ((previousState >= 1) && (previousState <= 5))
                builder.append(letters[previousState - 1]);
            else
                builder.append('-');
            // Last state
            if ((lastState >= 1) && (lastState <= 5))
                builder.append(letters[lastState - 1]);
            else
                builder.append('-');

            builder.append(qualityNumber);

            reset();
            return builder.toString();
        }
        final String[] modeNames = {"do", "tr", "fa", "sp", "ms"};
        final String[] versionNames = {
                "ra", "gb", "gt", "gs", "gw", "sp", "li", "bl",
                "bb", "ms", "wd", "gy", "sn", "mm", "sk", "sa",
                "os", "wz", "wo", "rb", "bu", "tr", "th", "dr",
                "bt", "go", "gh", "fe", "sq", "dm", "om", "lc"
        };
        final String[] classNames = {"fb", "mb", "eb", "ic", "ps",
                "pc", "fl", "ws", "Fl", "Fb"};
        final String[] suffixNames = {"it", "st", "ar"};

        final char[] letters = { 'n', 'l', 's', 'k', 'd' };

        // Id recorded for each slot, -1 when the slot is empty
        int[] pathIds = { -1, -1, -1, -1 };

        final String separator = "-";

        /** Converts an item id into its two-letter code.
         * @param itemID An item id.
         * @return Text for the id.
         */
        String encodeItem(int itemID) {
            // Ids not listed here give "x-".
            switch (itemID) {
                case -1:
                    return ("ha");
                case 0x61:
                    return ("b2");
                case 0x4F:
                    return ("f1");
                case 0x01:
                    return ("d1");
                case 0x4D:
                    return ("m1");
                case 0x4E:
                    return ("m2");
                case 0x2a:
                    return ("a3");
                case 0x6B:
                    return ("a4");
                case 0x05:
                    return ("a1");
                case 0x6E:
                    return ("a2");
                case 0x29:
                    return ("b1");
                case 0x6C:
                    return ("b3");
                case 0x6D:
                    return ("b4");
                case 0x43:
                    return ("s3");
                case 0x6A:
                    return ("s2");
                case 0x28:
                    return ("s1");
                case 0x9F:
                    return ("p1");
                case 0x3a:
                    return ("w1");
                case 0x6F:
                    return ("w2");
                case 0x70:
                    return ("w3");
                default:
                    return "x-";
            }
        }

        /** Records a given flags value. */
        void setFlags(int flags) {
            this.flags = flags;
        }

        /**
         * Each recordState method bumps one count and moves lastState into previousState, so
         * buildCode shows the last two states. State 4 prints as 'k' through letters[3].
         */
        void recordStateFour() {
            kCount += 1;
            previousState = lastState;
            lastState = 4;
        }

        /**
         * Bumps depth, which also turns on the 'D' section and its flags part.
         */
        void recordStateFive() {
            depth += 1;
            previousState = lastState;
            lastState = 5;
        }

        void recordStateTwo() {
            lCount += 1;
            previousState = lastState;
            lastState = 2;
        }

        /**
         * Bumps xCount, written after 'x'.
         */
        void incrementJCount() {
            xCount = xCount + 1;
        }

        /**
         * Bumps pCount, written after 'p'.
         */
        void incrementKCount() {
            pCount = pCount + 1;
        }

        /**
         * Bumps mCount, the count section written after 'm', not the one inside the 'D' part.
         */
        void incrementICount() {
            mCount = mCount + 1;
        }

        /**
         * Bumps rCount, written after 'r'.
         */
        void incrementHCount() {
            rCount = rCount + 1;
        }

        /**
         * Bumps iCount, written after 'i'.
         */
        void incrementGCount() {
            iCount = iCount + 1;
        }

        void recordStateThree() {
            sCount += 1;
            previousState = lastState;
            lastState = 3;
        }

        void recordStateOne() {
            nCount += 1;
            previousState = lastState;
            lastState = 1;
        }

        /** Captures the current settings, slot and tile state. */
        void captureState() {
            hCountTotal = settings.difficulty;
            if (entityList != null) {
                pageNumber = entityList.slotCount;
                actionNumber = entityList.busyCount;
                // pageNumber comes from entityList.slotCount and indexes pathIds, so a slotCount
                // above 4 throws here. Entries past pageNumber keep older ids, but buildCode never
                // reads them.
                for (int index = 0; index < pageNumber; ++index) {
                    Card data = entityList.slots[index].card;
                    // An empty slot records -1, which encodeItem writes as "ha".
                    if (data != null)
                        pathIds[index] = data.data.pathId;
                    else
                        pathIds[index] = -1;
                }
            } else {
                pageNumber = 0;
                actionNumber = 0;
            }
            // Without a current tile the quality number is 0.
            if (currentTile != null)
                qualityNumber = currentTile.level;
            else
                qualityNumber = 0;
        }
    }

    class ViewSettings {
        /**
         * captureState copies this value into hCountTotal.
         */
        int difficulty = 2;

        float alpha = 1.0f;

        float baseSpeed = 1.0f;

        float damageMultiplier = 1.0f;

        float healthMultiplier = 1.0f;

        float armorMultiplier = 1.0f;

        int bonusGold = 0;

        boolean enabled = false;

        int maxCount = 100;

        int lives = 4;
    }

    class LabelInfo {
        int index;
        String label;
    }

    static class LevelSettings {
        /**
         * Parameters land in fields with other names: scale goes to radius, midPower to sizeB,
         * maxMobs to scale, minOffset to offset, and amp to sizeE.
         */
        LevelSettings(int scale, int midPower, int maxMobs,
                      int minOffset, int amp) {
            this.radius = scale;
            this.sizeB = midPower;
            this.scale = maxMobs;
            this.offset = minOffset;
            this.sizeE = amp;
            this.curveA = MathUtil.randomFloats(0, amp);
            this.curveB = MathUtil.randomFloats(1, this.sizeE);
        }
        int radius;
        int sizeB;
        int scale;
        int offset;
        int sizeE;
        float[] curveA;
        float[] curveB;
    }

    class ProgressBar {
        /** Progress 0..1f, set from the loading thread, consumed on render. */
        volatile float progress;
        volatile int stateC = -1;
        volatile int stateD = -1;
        volatile int stateE = -1;
        int lastIndex = -1;
        volatile boolean ready = false;
        /** Fade-in time left in ms, counts down from 2000. */
        int remainingMs = 0;
        /** Current spinner frame index. */
        int frame = 0;

        /**
         * Only 0 or 2 is returned; a rounded scale below 1.5 uses 0.
         */
        private int pickScale() {
            float s = Gfx.getRoundedScale();
            return (s < 1.5f) ? 0 : 2;
        }
        private void createSprites() {
            int sc = pickScale();
            leftSprite = loadSpriteFrame(mainGroup, 0, sc, true, true, true);
            rightSprite = loadSpriteFrame(mainGroup, 1, sc,
                    true, true, true);
        }
        private void releaseSprites() {
            Gfx.releaseTexture(leftSprite);
            leftSprite = null;

            Gfx.releaseTexture(rightSprite);
            rightSprite = null;
        }

        boolean isAnimating() {
            return remainingMs > 0;
        }
        Texture leftSprite;
        Texture rightSprite;

        int barX;
        int barY;
        int barWidth;
        int barHeight;


        int layoutX;
        int layoutY;
        int trackWidth;
        int trackHeight;

        long lastTime;
        int counterT;
        int counterU;
        int counterV;


        /**
         * Must run before draw(), which uses the sprites loaded here. It also starts the 2000 ms
         * fade.
         */
        void start2() {
            createSprites();

            progress = 0f;
            stateC = 0;
            lastIndex = 0;

            // With scaleToInt returning its argument on an 800x480 screen, the panel (barX, barY)
            // lands at (272, 152) at 256x128, and the bar (layoutX, layoutY) at (336, 322) at
            // 128x20.
            barWidth = Gfx.scaleToInt(128);
            barHeight = Gfx.scaleToInt(20);
            int swc = Gfx.scaleToInt(4);
            trackWidth = Gfx.scaleToInt(256);
            trackHeight = Gfx.scaleToInt(128);

            // Panel centered, raised by the bar's height and a margin.
            barX = (Gfx.screenWidth - trackWidth) / 2;
            barY = (Gfx.screenHeight - trackHeight) / 2
                    - barHeight - swc;
            int dstY = Gfx.scaleToInt(42);
            // Bar below the panel, kept on screen.
            layoutY = Math.min(barY + trackHeight + dstY,
                    Gfx.screenHeight - barHeight);
            layoutX = barX + (trackWidth - barWidth) / 2;

            remainingMs = 2000;
            lastTime = currentTime();
            frame = 0;
            counterT = Gfx.scaleToInt(10);
            counterU = Gfx.scaleToInt(10);
            counterV = Gfx.scaleToInt(114);
        }

        /** Draws the loading screen. */
        void draw() {
            Gfx.clearScreen();

            Gfx.useProgram(Gfx.alphaProgram);
            Gfx.setupScreen();

            Gfx.setUniformAlpha(1f);
            Gfx.drawRegion(barX, barY, trackWidth, trackHeight,
                    leftSprite);

            // Bar alpha: hidden for the first second, then fades in.
            float leftAlpha = 1f;
            // Alpha stays 0 for the first 1000 ms, then rises linearly; 500 ms left gives 0.5.
            // Time is measured from the previous draw, so a long stall between frames can end the
            // fade in one step.
            if (remainingMs > 0) {
                if (remainingMs <= 1000)
                    leftAlpha = 1f - remainingMs / 1000f;
                else
                    leftAlpha = 0f;

                long now = currentTime();
                long delta = now - lastTime;
                lastTime = now;

                remainingMs = (int) (remainingMs - delta);
                // Clamping lets isAnimating() turn false and keeps the alpha math away from
                // negative time.
                if (remainingMs < 0) {
                    remainingMs = 0;
                }
            }
            Gfx.setUniformAlpha(leftAlpha);

            float paddedWidth = Gfx.scaleToFloat(104);
            // At scale 1 the filled width runs from 12 at progress 0 to 116 at progress 1, leaving
            // 116 down to 12 of the 128-wide bar for the second quad.
            float drawWidth = Gfx.scaleToFloat(12) + progress * paddedWidth;

            float remainingWidth = barWidth - drawWidth;

            // The texture split follows progress: 0.09375 at 0 and 0.90625 at 1.
            float t0 = progress * 0.8125f + 0.09375f;
            float t1 = 0.34375f, t2 = 0.3125f;

            Gfx.drawQuad(0f, t1,
                    t0, t2,
                    layoutX, layoutY,
                    drawWidth, barHeight,
                    rightSprite);

            Gfx.drawQuad(t0, 0f,
                    1f - t0, t2,
                    layoutX + drawWidth, layoutY,
                    remainingWidth, barHeight,
                    rightSprite);

            // Spinner on the leading edge.
            if (drawWidth < counterU)
                drawWidth = counterU;
            else if (drawWidth > counterV)
                drawWidth = counterV;

            // Six spinner frames, each 0.078125 of the texture wide, so frame 5 starts at
            // 0.390625. The frame steps once per draw call, not per unit of time.
            t1 = frame * 0.078125f;
            t0 = 0.6875f;
            t2 = 0.078125f;
            float t3 = 0.3125f;

            Gfx.drawQuad(t1, t0, t2, t3,
                    layoutX + drawWidth - counterT * 0.5f, layoutY,
                    counterT, barHeight,
                    rightSprite);

            if (++frame == 6)
                frame = 0;
        }

        /** Releases the sprites and resets the state. */
        void stop() {
            releaseSprites();

            progress = 0f;
            stateC = -1;
            lastIndex = -1;
        }
    }

    /** Background loader for the textures and the remaining resources. */
    class SpriteLoader implements Runnable {
        /**
         * Thread.interrupted() clears the flag as it reads it, so each interrupt is reported once.
         */
        private void checkInterrupted() throws InterruptedException {
            if (Thread.interrupted())
                throw new InterruptedException();
        }

        /**
         * Progress moves through 0.02, 0.03 and 0.04 between groups. animFrames needs at least 19
         * slots, filled from frames 15..33.
         */
        void loadSprites() throws InterruptedException {
            sprite1 = loadTowerFrame(2, 1, true, true, false);
            sheetTexture = loadTowerFrame(2, 2, true, true, false);
            fontTexture = loadTowerFrame(2, 6, true, true, false);
            sprite12 = loadTowerFrame(2, 12, true, true, false);
            sprite13 = loadTowerFrame(2, 13, true, true, false);
            gameState.progress = 0.02f;

            leftRenderable = loadTowerFrame(2, 4, true, true, false);
            rightRenderable = loadTowerFrame(2, 7, true, true, false);
            centerRenderable = loadTowerFrame(2, 5, true, true, false);
            floorTiles = loadTowerFrame(2, 3, true, true, false);
            frameA = loadTowerFrame(2, 8, true, true, false);
            gameState.progress = 0.03f;

            backSprite = loadTowerFrame(2, 9, true, true, false);
            enemySprite = loadTowerFrame(2, 34, true, true, false);
            frontSprite = loadTowerFrame(2, 35, true, true, false);
            backupLevel = loadTowerFrame(2, 36, true, true, false);
            for (int i = 0; i < 19; i++)
                animFrames[i] = loadTowerFrame(2, 15 + i, true,
                        true, false);

            iconFrame = loadTowerFrame(2, 14, true, true, false);
            bannerFrame = loadTowerFrame(2, 10, true, true, false);
            frameC = loadTowerFrame(2, 11, true, false,
                    true);

            gameState.progress = 0.04f;
            checkInterrupted();
        }

        /**
         * Each stage first checks ready. Once ready is set, loading stops quietly and run() still
         * reports stateC 2.
         */
        void loadStages() throws InterruptedException {
            gameState.progress = 0.05f;
            if (gameState.ready)
                return;
            if (entityList != null)
                entityList.releaseAll();

            checkInterrupted();
            if (gameState.ready)
                return;
            loadSpriteSheetA(introTexture);

            gameState.progress = 0.1f;
            checkInterrupted();
            if (gameState.ready)
                return;
            loadAllSprites(0.4f);

            gameState.progress = 0.5f;
            checkInterrupted();
            if (gameState.ready)
                return;
            loadSoundsProgressively(0.3f);

            gameState.progress = 0.8f;
            checkInterrupted();
            if (gameState.ready)
                return;
            updateEntities(0.2f);

            gameState.progress = 1.0f;
            checkInterrupted();
        }

        @Override
        public void run() {
            try {
                loadSprites();
                loadStages();

                // stateC 2 means finished and 4 means interrupted. MapLoader also uses 3 for a
                // read error.
                gameState.stateC = 2;
            } catch (InterruptedException e) {
                gameState.stateC = 4;
            }
            // gameThread is cleared under dataLock on both paths, after the state is set.
            dataLock.lock();
            gameThread = null;
            dataLock.unlock();
        }
    }

    class PendingAction {
        PendingAction(Collider src, Cell rhs, int rot) {
            this.sprite = src;
            this.tile = rhs;
            this.frame = rot;
        }
        Collider sprite;
        Cell tile;
        int frame;
    }

    class ConvertFileSet {
        File dataFile, tempFile;

        ConvertFileSet(String dataName, String tempName) {
            dataFile = new File(activity.getFilesDir(), dataName);
            tempFile = new File(activity.getFilesDir(), tempName);
        }

        /**
         * Either file may be absent; only the existing ones are deleted.
         */
        void deleteAll() {
            if (tempFile.exists())
                tempFile.delete();
            if (dataFile.exists())
                dataFile.delete();
        }

        void deleteBackup() {
            if (tempFile.exists())
                tempFile.delete();
        }
    }

    class MapLoader implements Runnable {
        private void checkInterrupted() throws InterruptedException {
            if (Thread.interrupted())
                throw new InterruptedException();
        }

        private void loadSprites() throws InterruptedException {
            sprite1 = loadTowerFrame(2, 1, true, true, false);
            sheetTexture = loadTowerFrame(2, 2, true, true, false);
            fontTexture = loadTowerFrame(2, 6, true, true, false);
            sprite12 = loadTowerFrame(2, 12, true, true, false);
            sprite13 = loadTowerFrame(2, 13, true, true, false);
            gameState.progress = 0.02f;

            leftRenderable = loadTowerFrame(2, 4, true, true, false);
            rightRenderable = loadTowerFrame(2, 7, true, true, false);
            centerRenderable = loadTowerFrame(2, 5, true, true, false);
            floorTiles = loadTowerFrame(2, 3, true, true, false);
            frameA = loadTowerFrame(2, 8, true, true, false);
            gameState.progress = 0.03f;

            backSprite = loadTowerFrame(2, 9, true, true, false);
            enemySprite = loadTowerFrame(2, 34, true, true, false);
            frontSprite = loadTowerFrame(2, 35, true, true, false);
            backupLevel = loadTowerFrame(2, 36, true, true, false);
            for (int i = 0; i < 19; i++)
                animFrames[i] = loadTowerFrame(2, 15 + i, true,
                        true, false);

            iconFrame = loadTowerFrame(2, 14, true, true, false);
            bannerFrame = loadTowerFrame(2, 10, true, true, false);
            frameC = loadTowerFrame(2, 11, true, false,
                    true);

            gameState.progress = 0.04f;
            checkInterrupted();
        }

        /**
         * Kept in a field so run() can close it when loadMap exits by exception.
         */
        private DataInputStream stream = null;

        void loadMap(String name) throws IOException,
                InterruptedException {
            byte[] header = new byte[4];
            stream = new DataInputStream(new BufferedInputStream(activity.getAssets().open(name)));

            // Skip the header and the two fields after it.
            stream.readFully(header);
            IoUtils.readLittleUnsignedShort(stream);
            IoUtils.readLittleUnsignedShort(stream);

            // loadResources reads from the same stream, so it must come after the header fields
            // and before the chunk count.
            loadResources(stream);

            int chunks = IoUtils.readLittleInt(stream);
            // Layer 0 exists before any chunk is read, and index starts at 0 to match it, so
            // kind-0 chunks need no lookup.
            layerList = new AttackQueue();
            SectorManager curSprides = new SectorManager();
            layerList.add(curSprides);

            gameState.progress = 0.05f;
            checkInterrupted();
            int index = 0;
            for (int j = 0; j < chunks; j++) {
                Cell tp = readEntity4(stream);
                if (tp.kind != index) {
                    // Pads the list so tp.kind is a valid index. With one layer and kind 3, three
                    // layers are added, giving four.
                    if (layerList.actions.size() <= tp.kind) {
                        // We need to add missing layers
                        int numMissing = 1 +
                                (tp.kind - layerList.actions.size());
                        for (int h = 0; h < numMissing; ++h)
                            layerList.add(new SectorManager());
                    }
                    curSprides = (SectorManager) layerList.actions.get(tp.kind);
                    index = tp.kind;
                }

                // A level-1 chunk becomes the current layer and tile. Its origin is added to
                // posX/posY, not assigned, so earlier values and any further level-1 chunks
                // accumulate.
                if (tp.level == 1) {
                    currentLayer = curSprides;
                    currentTile = tp;
                    posX += tp.originX;
                    posY += tp.originY;
                }

                curSprides.registerChunk(tp);
                // With 20 chunks, chunk 10 sets 0.525 and the last reaches 0.9525; 1.0 is set
                // after the loop. Zero chunks skips the loop and the division.
                gameState.progress = 0.05f + j * 0.95f / chunks;
                checkInterrupted();
            }
            gameState.progress = 1.0f;

            // One timer per layer, zeroed. Neighbors are linked only after every chunk is
            // registered.
            index = layerList.actions.size();
            timers = new long[index];
            for (int j = 0; j < index; ++j) {
                ((SectorManager) layerList.actions.get(j)).linkNeighbors();
                timers[j] = 0;
            }

            stream.close();
            stream = null;
            checkInterrupted();
        }

        @Override
        public void run() {
            try {
                stream = null;
                loadSprites();
                try {
                    // A missing or truncated asset ends in the IOException branch, with stateC 3.
                    loadMap("DungeonMap.map");
                    gameState.stateC = 2;
                } catch (IOException e) {
                    e.printStackTrace();
                    IoUtils.closeInputStream(stream);
                    stream = null;
                    gameState.stateC = 3;
                }
            } catch (InterruptedException e) {
                IoUtils.closeInputStream(stream);
                stream = null;
                gameState.stateC = 4;
            }
            dataLock.lock();
            gameThread = null;
            dataLock.unlock();
        }
    }
}
