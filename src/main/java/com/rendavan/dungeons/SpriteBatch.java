/*
 * Batches textured quads for a tile grid into three direct byte buffers and draws them with
 * GlRenderer. Each frame, clear rewinds the tile and variant buffers and addTile and addVariant
 * append quads. Then update appends a marker quad at Game.instance.focusCell, rebuilds the single
 * glow quad, computes the scroll offset and advances the glow pulse. Finally draw renders the
 * three buffers with that offset. Grid coordinates become pixels relative to the screen centre,
 * scaled by tileSize.
 */
package com.rendavan.dungeons;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class SpriteBatch {
    /**
     * Pixel distance of one grid step.
     */
    float tileSize;
    /**
     * Quad edge in pixels, kept by setTileSize at twice tileSize.
     */
    float tileWidth;

    Texture tileTexture;
    Texture effectTexture;
    Texture glowTexture;

    /**
     * Scroll shift computed by update so the focus window stays on screen; draw passes it to
     * setupScreenOffset.
     */
    float offsetX;
    float offsetY;

    /**
     * Change of pulseAlpha per 1000 units of elapsed; starting negative with alpha at 1 makes the
     * glow fade out first.
     */
    float pulseSpeed = -1.5f;
    float pulseAlpha = 1f;
    /**
     * Each vertex is four floats (x, y, u, v), 16 bytes, and each quad six vertices, 96 bytes, so
     * every counter rises by 6 per quad.
     */
    int tileVertexCount;
    ByteBuffer tileBuffer;

    int variantVertexCount;
    ByteBuffer variantBuffer;

    int glowVertexCount;
    ByteBuffer glowBuffer;

    SpriteBatch(float tileSize) {
        loadTextures();
        setTileSize(tileSize);
        tileVertexCount = 0;
        // 153600 / 96 leaves room for 1600 tile quads between clear calls; ByteBuffer.putFloat
        // throws BufferOverflowException beyond that.
        tileBuffer = ByteBuffer.allocateDirect(153600);
        tileBuffer.order(ByteOrder.nativeOrder());
        variantVertexCount = 0;
        // 12288 / 96 gives 128 quads, shared by addVariant and the marker quad that update
        // appends.
        variantBuffer = ByteBuffer.allocateDirect(12288);
        variantBuffer.order(ByteOrder.nativeOrder());
        glowVertexCount = 0;
        // Exactly one quad, which fits because update rewinds this buffer before every write.
        glowBuffer = ByteBuffer.allocateDirect(96);
        glowBuffer.order(ByteOrder.nativeOrder());
    }

    /**
     * Picks a cell of a 4x4 atlas (col = tile % 4, row = tile / 4) inset by 1/128 and spanning
     * 30/128. Example: tile 6 gives col 2, row 1, u from 0.5078125 to 0.7421875 and v from
     * 0.2578125 to 0.4921875.
     */
    void addTile(float x, float y, int tile) {
        int col = tile % 4;
        int row = tile / 4;
        float u = col / 4f + 0.0078125f;
        float v = row / 4f + 0.0078125f;
        float px = GlRenderer.screenWidth / 2 + x * tileSize;
        float py = GlRenderer.screenHeight / 2 + y * tileSize;
        // Six vertices form two triangles: (px,py), (px+w,py), (px,py+w), then (px+w,py),
        // (px+w,py+w), (px,py+w).
        tileBuffer.putFloat(px);
        tileBuffer.putFloat(py);
        tileBuffer.putFloat(u);
        tileBuffer.putFloat(v);

        tileBuffer.putFloat(tileWidth + px);
        tileBuffer.putFloat(py);
        tileBuffer.putFloat(0.234375f + u);
        tileBuffer.putFloat(v);

        tileBuffer.putFloat(px);
        tileBuffer.putFloat(tileWidth + py);
        tileBuffer.putFloat(u);
        tileBuffer.putFloat(0.234375f + v);

        tileBuffer.putFloat(tileWidth + px);
        tileBuffer.putFloat(py);
        tileBuffer.putFloat(0.234375f + u);
        tileBuffer.putFloat(v);

        tileBuffer.putFloat(tileWidth + px);
        tileBuffer.putFloat(tileWidth + py);
        tileBuffer.putFloat(0.234375f + u);
        tileBuffer.putFloat(0.234375f + v);

        tileBuffer.putFloat(px);
        tileBuffer.putFloat(py + tileWidth);
        tileBuffer.putFloat(u);
        tileBuffer.putFloat(0.234375f + v);

        tileVertexCount = tileVertexCount + 6;
    }

    /**
     * Picks a 0.25-wide cell of effectTexture with no inset; values outside 1 to 10, including 0,
     * take the default (0.75, 0.25). Cells with u and v in {0, 0.25} are reserved for update's
     * marker.
     */
    void addVariant(float x, float y, int variant) {
        float px = GlRenderer.screenWidth / 2 + x * tileSize;
        float py = GlRenderer.screenHeight / 2 + y * tileSize;
        float u = 0f, v = 0.5f;
        switch (variant) {
            case 1: u = 0.5f; v = 0f; break;
            case 2: u = 0.75f; v = 0f; break;
            case 3: u = 0.5f; v = 0.25f; break;
            case 4: u = 0.0f; v = 0.5f; break;
            case 5: u = 0.25f; v = 0.5f; break;
            case 6: u = 0.5f; v = 0.5f; break;
            case 7: u = 0.75f; v = 0.5f; break;
            case 8: u = 0.0f; v = 0.75f; break;
            case 9: u = 0.25f; v = 0.75f; break;
            case 10: u = 0.5f; v = 0.75f; break;
            default: u = 0.75f; v = 0.25f; break;
        }
        variantBuffer.putFloat(px);
        variantBuffer.putFloat(py);
        variantBuffer.putFloat(u);
        variantBuffer.putFloat(v);

        variantBuffer.putFloat(tileWidth + px);
        variantBuffer.putFloat(py);
        variantBuffer.putFloat(0.25f + u);
        variantBuffer.putFloat(v);

        variantBuffer.putFloat(px);
        variantBuffer.putFloat(tileWidth + py);
        variantBuffer.putFloat(u);
        variantBuffer.putFloat(0.25f + v);

        variantBuffer.putFloat(tileWidth + px);
        variantBuffer.putFloat(py);
        variantBuffer.putFloat(0.25f + u);
        variantBuffer.putFloat(v);

        variantBuffer.putFloat(tileWidth + px);
        variantBuffer.putFloat(tileWidth + py);
        variantBuffer.putFloat(0.25f + u);
        variantBuffer.putFloat(0.25f + v);

        variantBuffer.putFloat(px);
        variantBuffer.putFloat(tileWidth + py);
        variantBuffer.putFloat(u);
        variantBuffer.putFloat(0.25f + v);

        variantVertexCount = variantVertexCount + 6;
    }

    /**
     * Rewinds tile and variant buffers so the next frame overwrites from the start. Run it before
     * update each frame, or marker quads pile up in variantBuffer.
     */
    void clear() {
        tileVertexCount = 0;
        ((Buffer) tileBuffer).position(0);
        variantVertexCount = 0;
        ((Buffer) variantBuffer).position(0);
    }

    void release() {
    }

    /**
     * Frames 13, 14 and 15 back the tile, variant and glow passes of draw.
     */
    void loadTextures() {
        tileTexture = Game.instance.loadFlaggedFrame(0, 13, 0, true, true, false);
        effectTexture = Game.instance.loadFlaggedFrame(0, 14, 0, true, true, false);
        glowTexture = Game.instance.loadFlaggedFrame(0, 15, 0, true, true, false);
    }

    /**
     * Tiles draw with blending off, then the glow at pulseAlpha, then variants and the marker at
     * full alpha on top.
     */
    void draw() {
        GlRenderer.useProgram(GlRenderer.colorProgram);
        GlRenderer.setupScreenOffset(offsetX, offsetY);
        GlRenderer.bindTexture(0, tileTexture);
        GlRenderer.setColorUniform(1f, 1f, 1f, 1f);
        GlRenderer.drawBufferArrays(tileVertexCount, tileBuffer);
        GlRenderer.enableBlend();
        GlRenderer.bindTexture(0, glowTexture);
        GlRenderer.setColorUniform(1f, 1f, 1f, pulseAlpha);
        GlRenderer.drawBufferArrays(glowVertexCount, glowBuffer);
        GlRenderer.bindTexture(0, effectTexture);
        GlRenderer.setColorUniform(1f, 1f, 1f, 1f);
        GlRenderer.drawBufferArrays(variantVertexCount, variantBuffer);
        GlRenderer.resetBlend();
    }

    /**
     * Example: size 16 gives tileWidth 32, so neighbouring integer coordinates overlap by half and
     * a step of 2 lays quads edge to edge.
     */
    void setTileSize(float size) {
        tileSize = size;
        tileWidth = tileSize * 2f;
    }

    /**
     * Precondition: Game.instance.focusCell must be non-null.
     */
    void update(long elapsed) {
        Game.instance.renderer.refresh();
        Cell currentNode = Game.instance.focusCell;
        float nodeX = GlRenderer.screenWidth / 2 + currentNode.originX * tileSize;
        float nodeY = GlRenderer.screenHeight / 2 + currentNode.originY * tileSize;
        // Map limits are ±18 quad widths around the screen centre; minY and maxY bound the
        // horizontal axis.
        float minY = GlRenderer.screenWidth / 2 + -18f * tileWidth;
        float maxY = GlRenderer.screenWidth / 2 + 18f * tileWidth;
        // The window spans 8 quad widths before the focus origin to 9 after it, on both axes.
        float startX = 8f * tileWidth;
        float endX = 9f * tileWidth;
        float startY = GlRenderer.screenHeight / 2 + -18f * tileWidth;
        float endY = GlRenderer.screenHeight / 2 + 18f * tileWidth;
        float leftX = nodeX - startX;
        float rightX = nodeX + endX;
        float leftY = nodeY - startX;
        float rightY = nodeY + endX;
        // Clamping stops the view from scrolling past the map limits.
        if (leftX < minY) {
            leftX = minY;
        }
        if (rightX > maxY) {
            rightX = maxY;
        }
        if (leftY < startY) {
            leftY = startY;
        }
        if (rightY > endY) {
            rightY = endY;
        }
        // Left overflow is tested first and wins if both sides overflow. Example: width 480 and
        // tileSize 8 with originX -20 give nodeX 80 and leftX -48, equal to the limit, so offsetX
        // is 48.
        if (leftX < 0) {
            offsetX = -leftX;
        } else if (rightX > GlRenderer.screenWidth) {
            offsetX = GlRenderer.screenWidth - rightX;
        } else {
            offsetX = 0f;
        }
        if (leftY < 0) {
            offsetY = -leftY;
        } else if (rightY > GlRenderer.screenHeight) {
            offsetY = GlRenderer.screenHeight - rightY;
        } else {
            offsetY = 0f;
        }
        float u = 0, v = 0;
        // Exact float tests choose the marker cell: dirY 1 gives (0,0), dirY -1 gives (0.25,0),
        // dirX 1 gives (0,0.25), and anything else gives (0.25,0.25).
        if (Game.instance.dirY == 1f) {
            u = 0f;
            v = 0f;
        } else if (Game.instance.dirY == -1f) {
            u = 0.25f;
            v = 0f;
        } else if (Game.instance.dirX == 1f) {
            u = 0f;
            v = 0.25f;
        } else {
            u = 0.25f;
            v = 0.25f;
        }
        // The marker goes into variantBuffer, so it draws with effectTexture in the variant pass.
        variantBuffer.putFloat(nodeX);
        variantBuffer.putFloat(nodeY);
        variantBuffer.putFloat(u);
        variantBuffer.putFloat(v);

        variantBuffer.putFloat(tileWidth + nodeX);
        variantBuffer.putFloat(nodeY);
        variantBuffer.putFloat(0.25f + u);
        variantBuffer.putFloat(v);

        variantBuffer.putFloat(nodeX);
        variantBuffer.putFloat(tileWidth + nodeY);
        variantBuffer.putFloat(u);
        variantBuffer.putFloat(0.25f + v);

        variantBuffer.putFloat(tileWidth + nodeX);
        variantBuffer.putFloat(nodeY);
        variantBuffer.putFloat(0.25f + u);
        variantBuffer.putFloat(v);

        variantBuffer.putFloat(tileWidth + nodeX);
        variantBuffer.putFloat(tileWidth + nodeY);
        variantBuffer.putFloat(0.25f + u);
        variantBuffer.putFloat(0.25f + v);

        variantBuffer.putFloat(nodeX);
        variantBuffer.putFloat(tileWidth + nodeY);
        variantBuffer.putFloat(u);
        variantBuffer.putFloat(0.25f + v);

        variantVertexCount = variantVertexCount + 6;
        // Doubling picks the matching 0.5-wide cell of a 2x2 layout in glowTexture.
        float gu = 2f * u;
        float gv = 2f * v;
        glowVertexCount = 0;
        ((Buffer) glowBuffer).position(0);
        glowBuffer.putFloat(nodeX);
        glowBuffer.putFloat(nodeY);
        glowBuffer.putFloat(gu);
        glowBuffer.putFloat(gv);

        glowBuffer.putFloat(tileWidth + nodeX);
        glowBuffer.putFloat(nodeY);
        glowBuffer.putFloat(0.5f + gu);
        glowBuffer.putFloat(gv);

        glowBuffer.putFloat(nodeX);
        glowBuffer.putFloat(tileWidth + nodeY);
        glowBuffer.putFloat(gu);
        glowBuffer.putFloat(0.5f + gv);

        glowBuffer.putFloat(tileWidth + nodeX);
        glowBuffer.putFloat(nodeY);
        glowBuffer.putFloat(0.5f + gu);
        glowBuffer.putFloat(gv);

        glowBuffer.putFloat(tileWidth + nodeX);
        glowBuffer.putFloat(tileWidth + nodeY);
        glowBuffer.putFloat(0.5f + gu);
        glowBuffer.putFloat(0.5f + gv);

        glowBuffer.putFloat(nodeX);
        glowBuffer.putFloat(tileWidth + nodeY);
        glowBuffer.putFloat(gu);
        glowBuffer.putFloat(0.5f + gv);
        glowVertexCount = glowVertexCount + 6;
        // Glow alpha bounces between 0 and 1
        pulseAlpha = pulseAlpha + elapsed * 0.001f * pulseSpeed;
        // Example: elapsed 100 from alpha 1 at speed -1.5 gives 0.85, and a full sweep takes about
        // 667 units. Past either end the value clamps and the direction flips.
        if (pulseAlpha >= 1f) {
            pulseAlpha = 1f;
            pulseSpeed = -pulseSpeed;
        } else if (pulseAlpha <= 0f) {
            pulseAlpha = 0f;
            pulseSpeed = -pulseSpeed;
        }
    }
}
