package com.rendavan.dungeons;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.Matrix;
import android.util.DisplayMetrics;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Stand-in for the GL drawing layer, which is not in the source tree (its callers name it
 * GlRenderer, Gfx, Graphics or, statically, Renderer). It makes no GL call and draws no pixel: draw
 * calls and GPU-only state do nothing. What the game reads back is computed from the inputs: the
 * screen size and UI scale from resize, text metrics from the platform font, the matrices and
 * camera axes with android.opengl.Matrix, texture handles, and the limits every OpenGL ES 2.0
 * context guarantees. The texts drawn since the last clear are kept, for the host to show.
 */
final class GlRenderer {
    /**
     * The layouts are drawn in design units for an 800x480 screen, where scaleToInt returns its
     * argument (Game.17 ProgressBar, DialogMenu.layout).
     */
    private static final float DESIGN_WIDTH = 800.0f;
    private static final float DESIGN_HEIGHT = 480.0f;
    /**
     * One text line is 20 design units high in every font (the examples in DungeonCard,
     * OptionsScreen and MenuScreen2 give 20 for fonts 0, 1 and 2). Nothing tells the fonts apart
     * in size, so all of them share one set of metrics.
     */
    private static final int LINE_HEIGHT = 20;

    // ---- Screen, set by resize ----

    /** Size of the surface the view shows. */
    static int windowX;
    static int windowY;
    /** Left margin of the letterboxed content inside the surface. */
    static int viewportX;
    /** Size of the content area everything is laid out in. */
    static int screenWidth;
    static int screenHeight;
    static float aspect = 1.0f;
    /** Vertical field of view in degrees; the tree gives no value, 60 is assumed. */
    static float verticalFov = 60.0f;
    /** How many times the 800x480 design fits the content area. */
    static float rawScale = 1.0f;
    /** rawScale rounded down to a half step and at least 1: the factor scaleToInt applies. */
    static float roundedScale = 1.0f;
    /**
     * The display's density, then the surface's own x dpi, y dpi and density, the content's
     * diagonal in inches, and surface pixels per display pixel (0.5 for a half-size surface).
     */
    static float density;
    static float refWidth;
    static float refHeight;
    static float refDepth;
    static float diagonal;
    static float viewScale;
    /** Display cutout insets; Game.attachWorld replaces them. */
    static TimedBonus sprite;

    /**
     * Called with the surface size and the size of the content area centred in it, as
     * MainActivity.prepareViewport computes them.
     */
    static void resize(int windowWidth, int windowHeight, int width, int height) {
        windowX = windowWidth;
        windowY = windowHeight;
        viewportX = (windowWidth - width) / 2;
        screenWidth = width;
        screenHeight = height;
        aspect = (float) width / height;
        rawScale = Math.min(width / DESIGN_WIDTH, height / DESIGN_HEIGHT);
        // Example: 1920x1080 gives 2.25, used as 2; 1280x720 gives 1.5; 800x480 and smaller give 1.
        roundedScale = Math.max(1.0f, (float) Math.floor(rawScale * 2.0f) / 2.0f);
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        density = metrics.density;
        viewScale = (float) windowWidth / metrics.widthPixels;
        refWidth = metrics.xdpi * viewScale;
        refHeight = metrics.ydpi * viewScale;
        refDepth = metrics.density * viewScale;
        diagonal = (float) Math.hypot(width / refWidth, height / refHeight);
        setupScreen();
    }

    /** Pixels out of size as a texture coordinate: toFraction(409, 512) is 0.7988. */
    static float toFraction(int pixels, int size) {
        return (float) pixels / size;
    }

    /** Design units to pixels. */
    static int scaleToInt(int units) {
        return Math.round(units * roundedScale);
    }

    static float scaleToFloat(int units) {
        return units * roundedScale;
    }

    static float getRoundedScale() {
        return roundedScale;
    }

    /** Font units to pixels; text is drawn at the UI scale. */
    static float getFontScale(float units) {
        return units * roundedScale;
    }

    // ---- Text metrics ----

    private static Paint glyphs;
    private static int glyphLineHeight;

    /** The platform font, sized so that its line spacing is one scaled line height. */
    private static Paint font() {
        int lineHeight = getLineHeight();
        if (glyphs == null) {
            glyphs = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        if (glyphLineHeight != lineHeight) {
            glyphs.setTextSize(lineHeight);
            float spacing = glyphs.getFontSpacing();
            if (spacing > 0.0f) {
                glyphs.setTextSize(lineHeight * lineHeight / spacing);
            }
            glyphLineHeight = lineHeight;
        }
        return glyphs;
    }

    static int getLineHeight() {
        return scaleToInt(LINE_HEIGHT);
    }

    static int getFontLineHeight(int font) {
        return getLineHeight();
    }

    static float getGlyphAdvance(int font, char c) {
        return font().measureText(String.valueOf(c));
    }

    /** Glyphs are placed one advance after another, as a bitmap font sets them. */
    static float getTextWidth(int font, String text) {
        float width = 0.0f;
        for (int i = 0; i < text.length(); i++) {
            width += getGlyphAdvance(font, text.charAt(i));
        }
        return width;
    }

    /** Width in the current font; all fonts measure alike. */
    static int getTextWidthPx(String text) {
        return Math.round(getTextWidth(0, text));
    }

    /** size receives the text's width and line height. */
    static void measureText(int font, String text, int[] size) {
        size[0] = Math.round(getTextWidth(font, text));
        size[1] = getLineHeight();
    }

    /**
     * Distance from the top of the line down to the bottom of the glyph, which is the baseline for
     * letters like 'A'. Two fonts' offsets differ by their baselines' difference.
     */
    static float getGlyphOffset(int font, char c) {
        Paint paint = font();
        Rect bounds = new Rect();
        paint.getTextBounds(String.valueOf(c), 0, 1, bounds);
        return bounds.bottom - paint.ascent();
    }

    /**
     * Fits text that starts at x into a field from 0 to width. range and offsets receive the first
     * visible glyph and its x, then the end of the visible run and its x; returns the number of
     * visible glyphs.
     */
    static int fitTextRange(int font, float x, float width, String text, int[] range,
            float[] offsets) {
        int length = text.length();
        int i = 0;
        while (i < length && x + getGlyphAdvance(font, text.charAt(i)) <= 0.0f) {
            x += getGlyphAdvance(font, text.charAt(i));
            i++;
        }
        int first = i;
        range[0] = first;
        offsets[0] = x;
        while (i < length && x < width) {
            x += getGlyphAdvance(font, text.charAt(i));
            i++;
        }
        range[1] = i;
        offsets[1] = x;
        return i - first;
    }

    // ---- Matrices and camera axes ----

    private static final float[] projection = new float[16];
    private static final float[] view = new float[16];
    private static final float[][] viewStack = new float[16][16];
    private static int viewDepth;

    /** Camera right and up in world space, and right * x + up * y and right * x - up * y. */
    static final Vector3 axisRight = new Vector3();
    static final Vector3 axisUp = new Vector3();
    static final Vector3 axisDiagonal = new Vector3();
    static final Vector3 axisAntiDiagonal = new Vector3();

    static {
        Matrix.setIdentityM(projection, 0);
        Matrix.setIdentityM(view, 0);
    }

    /** 2D drawing in pixels of the content area, with y down. */
    static void setupScreen() {
        Matrix.orthoM(projection, 0, 0.0f, screenWidth, screenHeight, 0.0f, -1.0f, 1.0f);
        Matrix.setIdentityM(view, 0);
    }

    static void setupScreenOffset(float x, float y) {
        setupScreen();
        Matrix.translateM(view, 0, x, y, 0.0f);
    }

    static void setPerspective(float fovY, float aspectRatio, float near, float far) {
        Matrix.perspectiveM(projection, 0, fovY, aspectRatio, near, far);
    }

    static void setLookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY,
            float centerZ, float upX, float upY, float upZ) {
        Matrix.setLookAtM(view, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
    }

    static void readProjection(float[] out) {
        System.arraycopy(projection, 0, out, 0, 16);
    }

    /** out receives projection * view for the given camera; the current matrices are kept. */
    static void computeViewProjection(float fovY, float aspectRatio, float near, float far,
            float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ,
            float upX, float upY, float upZ, float[] out) {
        float[] p = new float[16];
        float[] v = new float[16];
        Matrix.perspectiveM(p, 0, fovY, aspectRatio, near, far);
        Matrix.setLookAtM(v, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
        Matrix.multiplyMM(out, 0, p, 0, v, 0);
    }

    static void saveViewMatrix() {
        System.arraycopy(view, 0, viewStack[viewDepth++], 0, 16);
    }

    static void restoreViewMatrix() {
        System.arraycopy(viewStack[--viewDepth], 0, view, 0, 16);
    }

    static void translateView(float x, float y, float z) {
        Matrix.translateM(view, 0, x, y, z);
    }

    /** The rows of the view's rotation are the camera's right and up axes in world space. */
    static void resetAxes() {
        axisRight.x = view[0];
        axisRight.y = view[4];
        axisRight.z = view[8];
        axisUp.x = view[1];
        axisUp.y = view[5];
        axisUp.z = view[9];
    }

    /** Half-diagonals of a camera-facing quad x wide and y high on each side of its centre. */
    static void computeAxes(float x, float y) {
        resetAxes();
        axisDiagonal.x = axisRight.x * x + axisUp.x * y;
        axisDiagonal.y = axisRight.y * x + axisUp.y * y;
        axisDiagonal.z = axisRight.z * x + axisUp.z * y;
        axisAntiDiagonal.x = axisRight.x * x - axisUp.x * y;
        axisAntiDiagonal.y = axisRight.y * x - axisUp.y * y;
        axisAntiDiagonal.z = axisRight.z * x - axisUp.z * y;
    }

    /** Room for one skinned draw: 16 floats per bone, as many bones as glLimits[4] / 4. */
    private static final float[] boneMatrices = new float[128 / 4 * 16];

    static float[] getBoneMatrices() {
        return boneMatrices;
    }

    // ---- Textures ----

    private static int nextTextureHandle = 1;
    private static final ArrayList<Texture> textures = new ArrayList<Texture>();

    /** The image data is not read: its format is not known. */
    static Texture loadTexture(InputStream stream, boolean filter, boolean border, boolean flip) {
        Texture texture = new Texture();
        register(texture);
        return texture;
    }

    static Texture loadTexture(InputStream stream, boolean filter) {
        Texture texture = new Texture();
        register(texture);
        return texture;
    }

    /** Refills texture, so holders keep it; a released one gets a new handle. */
    static void readTextureInto(Texture texture, InputStream stream, boolean filter, boolean border,
            boolean flip) {
        register(texture);
    }

    static void readTextureInto(Texture texture, InputStream stream, boolean filter) {
        register(texture);
    }

    static Texture createTextureFromBuffer(int width, int height, boolean filter,
            ByteBuffer pixels) {
        Texture texture = new Texture();
        texture.width = width;
        texture.height = height;
        register(texture);
        return texture;
    }

    private static synchronized void register(Texture texture) {
        if (texture.handle < 0) {
            texture.handle = nextTextureHandle++;
            textures.add(texture);
        }
    }

    /** null is ignored, as unset holder slots pass it. */
    static synchronized void releaseTexture(Texture texture) {
        if (texture != null && textures.remove(texture)) {
            texture.handle = -1;
        }
    }

    static synchronized void releaseTextures() {
        for (Texture texture : textures) {
            texture.handle = -1;
        }
        textures.clear();
    }

    /** The mesh data is not read: its format is not known. */
    static Animated loadMeshFromStream(InputStream stream) {
        return new Animated();
    }

    /** Re-uploads mesh's buffers after the context was lost: GPU-only, so nothing to keep here. */
    static void loadInto(Animated mesh, InputStream stream) {
    }

    /** Frees mesh's GPU buffers: nothing to keep here. */
    static void deleteMesh(Animated mesh) {
    }

    // ---- Queried limits: the minimums of OpenGL ES 2.0 ----

    /**
     * MAX_TEXTURE_SIZE, MAX_TEXTURE_IMAGE_UNITS, MAX_VERTEX_ATTRIBS, MAX_VARYING_VECTORS,
     * MAX_VERTEX_UNIFORM_VECTORS, MAX_FRAGMENT_UNIFORM_VECTORS.
     */
    static final int[] glLimits = {64, 8, 8, 8, 128, 16};
    static final String glVersion = "none";
    static final String glVendor = "none";
    static final String glRenderer = "GlRenderer stand-in, no GL";
    /** Float precision in bits; a fragment shader need not support highp. */
    static final int[] vertexHighpPrecision = {16};
    static final int[] vertexMediumpPrecision = {10};
    static final int[] vertexLowpPrecision = {8};
    static final int[] fragmentHighpPrecision = {0};
    static final int[] fragmentMediumpPrecision = {10};
    static final int[] fragmentLowpPrecision = {8};

    // ---- Shader programs ----

    static final int alphaProgram = 1;
    static final int fontProgram = 2;
    static final int spriteProgram = 3;
    static final int crossfadeProgram = 4;
    static final int colorProgram = 5;
    static final int lightProgram = 6;
    static final int skinnedProgram = 7;
    static final int skinnedAlphaProgram = 8;
    static final int alphaMixProgram = 9;
    static final int mixProgram = 10;
    static final int noiseProgram = 11;
    static final int lightTintProgram = 12;

    // ---- Texts of the frame: what the screen shows in words, with its place ----

    /** The texts drawn since the screen was last cleared, as "x,y: text". */
    static final ArrayList<String> drawnTexts = new ArrayList<String>();

    private static void keepText(float x, float y, String text) {
        drawnTexts.add(Math.round(x) + "," + Math.round(y) + ": " + text);
    }

    // ---- Draw calls and GPU-only state: without GL they have nothing to do. Meshes are typed
    // Stats, the compiled superclass of Animated, until Animated compiles. ----

    static void clearScreen() {
        drawnTexts.clear();
    }
    static void resume() {}
    static void setAsyncRendering(boolean enabled) {}
    static void drainRenderQueue() {}
    static void useProgram(int program) {}
    static void uploadMvp() {}
    static void uploadModelMatrix(float[] model) {}
    static void uploadBoneMatrices() {}
    static void setUniformAlpha(float alpha) {}
    static void setAlphaValue(float value) {}
    static void setColorUniform(float red, float green, float blue, float alpha) {}
    static void setCrossfade(float blend) {}
    static void setMixAndUv(float blend, float u, float v, float nextU, float nextV) {}
    static void setScrollParams(float scale, float cos, float sin, float u, float v) {}
    static void setTextureOffset(float u, float v) {}
    static void setOffset(float x, float y) {}
    static void enableBlend() {}
    static void enableAdditiveBlend() {}
    static void resetBlend() {}
    static void enableDepthTest() {}
    static void setScissor(int x, int y, int width, int height) {}
    static void disableScissor() {}
    static void activateTextureUnit(int unit) {}
    static void bindTexture(int unit, Texture texture) {}
    static void applyTextures() {}
    static void enableAttribLayout(int layout) {}
    static void unbindMesh() {}
    static void drawPart(Stats transform, int material) {}
    static void drawSkinned(Stats skeleton, int material) {}
    static void draw(Stats mesh) {}
    static void drawCompactMesh(int indexCount, ByteBuffer vertices, ByteBuffer indices) {}
    static void drawIndexedMesh(int indexCount, ByteBuffer vertices, ByteBuffer indices) {}
    static void drawBufferArrays(int vertexCount, ByteBuffer vertices) {}
    static void endDraw() {}
    static void drawSprite(float x, float y, float width, float height, Texture texture) {}
    static void drawSprite(float u, float v, float uWidth, float vHeight, float x, float y,
            float width, float height, Texture texture) {}
    static void drawQuadFlipped(float u, float v, float uWidth, float vHeight, float x, float y,
            float width, float height, Texture texture) {}
    static void setCurrentFont(int font) {}
    static void setTextColorRgb(float red, float green, float blue) {}
    static void setTextColor(float red, float green, float blue, float alpha) {}
    static void drawString(float x, float y, String text) {
        keepText(x, y, text);
    }

    static void drawBoldText(float x, float y, String text) {
        keepText(x, y, text);
    }

    static void drawStringSpaced(float x, float y, String text, int spacing) {
        keepText(x, y, text);
    }

    static void drawChar(float x, float y, char c) {
        keepText(x, y, String.valueOf(c));
    }

    static void drawTextRange(int font, float x, float y, int start, int end, String text) {
        keepText(x, y, text.substring(start, end));
    }
}
