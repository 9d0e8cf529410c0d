/*
 * Keeps a pool of SpriteInfo slots, linked through their duration field, and draws the active ones
 * as textured quads. setupChain or restartAt links count slots from startOffset into one chain
 * headed by initialHead, and sets head, tail and activeCount to empty. matches calls the abstract
 * update(now) and reports whether activeCount is zero. The three draw methods walk activeCount
 * links from head and write four six-float vertices for each sprite whose typeId has bit 0 set.
 * They then issue one draw, or two when bit 0 of tileX is set. This class only ever resets head
 * and activeCount.
 */
package com.rendavan.dungeons;

import java.nio.ByteBuffer;

/**
 * Base class for pooled quad batch effects.
 *
 * It serves no useful purpose by itself.
 */
abstract class QuadBatch extends Entity
{
    /** The {@link SpriteInfo}s shared by the entity **/
    SpriteInfo[] items = null;

    /** The number of {@link SpriteInfo}s used by this {@link QuadBatch} **/
    int count = 0;

    /** The offset of the first sprite in the enclosing array **/
    int startOffset;

    /** The gfx vertex buffer used to draw the sprites **/
    NativeFloatArray vertexBuffer = null;

    /** The byte buffer passed along when drawing the sprites **/
    ByteBuffer byteBuffer = null;

    /** The color ramp for this batch **/
    ColorRamp material = null;

    /** The offset of the first sprite in the chain after a reset **/
    int initialHead = -1;

    /** The number of active {@link SpriteInfo}s. **/
    int activeCount = 0;

    /** The offset of the first sprite in the active chain **/
    int head = -1;

    /** The offset of the last sprite in the active chain **/
    int tail = -1;



    /**
     * {@inheritDoc}
     */
    @Override
    boolean matches(long now)
    {
        // update runs first so the test reads the count left after this frame's update; the result
        // is true only when activeCount is 0.
        update(now);

        return activeCount == 0;
    }

    /**
     * Chains the given sprites together.
     */
    void setupChain(int count, int startOffset, SpriteInfo[] items, NativeFloatArray vertexBuffer, ByteBuffer byteBuffer)
    {
        // A count of zero or less leaves every field as it was, including any previous chain.
        if (count > 0)
        {
            this.startOffset = startOffset;

            // With an existing pool of the same count, only the links are rebuilt. The stored
            // items, vertexBuffer and byteBuffer stay, and the arrays passed in are not kept, but
            // the new startOffset is still applied to the stored items.
            if (this.items != null && this.count == count)
            {
                // Each slot but the last gets typeId 0, which has bit 0 clear so the draw loops
                // skip it, and duration set to the next index. For example, count 3 at startOffset
                // 4 links 4 to 5 to 6.
                for (int cursor = startOffset, end = this.count + startOffset - 1; cursor < end; ++cursor)
                {
                    SpriteInfo currentSpriteInfo = this.items[cursor];

                    currentSpriteInfo.typeId = 0;
                    currentSpriteInfo.duration = cursor + 1;
                }

                // The last slot ends the chain with -1, which is items[6] in that example. With
                // count 1 the loop above runs zero times and only this slot is set.
                SpriteInfo currentSpriteInfo = this.items[startOffset + this.count - 1];

                currentSpriteInfo.typeId = 0;
                currentSpriteInfo.duration = -1;
            }
            else
            {
                // A new or resized pool takes the passed arrays and buffers, then gets the same
                // linking as the branch above.
                this.items = items;
                this.count = count;
                this.vertexBuffer = vertexBuffer;
                this.byteBuffer = byteBuffer;

                for (int cursor = startOffset, end = this.count + startOffset - 1; cursor < end; ++cursor)
                {
                    SpriteInfo currentSpriteInfo = this.items[cursor];

                    currentSpriteInfo.typeId = 0;
                    currentSpriteInfo.duration = cursor + 1;
                }

                SpriteInfo currentSpriteInfo = this.items[startOffset + this.count - 1];

                currentSpriteInfo.typeId = 0;
                currentSpriteInfo.duration = -1;
            }

            // initialHead points at the first linked slot, while head and tail of -1 with
            // activeCount 0 mark the active chain empty, so the draw methods do nothing until
            // activeCount is raised.
            activeCount = 0;
            initialHead = this.startOffset;
            head = -1;
            tail = -1;
        }
    }

    /**
     * Draws sprites as quads.
     *
     * @param zoomX the horizontal camera zoom
     * @param zoomY the vertical camera zoom
     */
    void drawQuads(Texture texture, float zoomX, float zoomY)
    {
        // With no active sprites, no GL state is touched at all, and this includes the resetBlend
        // at the end.
        if (activeCount > 0)
        {
            // Setup gfx state
            GlRenderer.useProgram(GlRenderer.spriteProgram);
            GlRenderer.uploadMvp();
            GlRenderer.bindTexture(0, texture);
            GlRenderer.enableBlend();

            // Compute gfx perpendiculars
            GlRenderer.computeAxes(zoomX, zoomY);

            // Process all active particles in this chain
            if ((tileX & 0x1) != 0)
            {
                // Bit 0 of tileX selects the two-pass path. The first pass writes geometry with a
                // color value built from the alpha byte alone. The second overwrites only the
                // color float of each vertex and draws the same geometry again with additive
                // blending.
                float[] vertexValues = vertexBuffer.getValues();

                // First pass: alpha only
                int totalVertexElements = 0, totalVertexCount = 0;

                // The loop counts activeCount links, not visible sprites: a slot with typeId bit 0
                // clear uses one step but writes nothing. The chain must hold at least activeCount
                // links from head, because a -1 link reached earlier would index items[-1].
                for (int index = 0, count = activeCount, cursor = head; index < count; ++index)
                {
                    SpriteInfo currentSpriteInfo = items[cursor];

                    if ((currentSpriteInfo.typeId & 1) != 0)
                    {
                        // This pass converts only colorBytes[3] through byteToFloat, and the other
                        // three bytes are used in the second pass.
                        float color_a = BufferUtil.byteToFloat(currentSpriteInfo.colorBytes[3]);
                        // scale, rotation and alpha serve as the x, y and z of the quad center.
                        // Each vertex takes six floats: center plus or minus a computeAxes axis,
                        // texture u and v of 0 or 1, then one color value, so each sprite fills 24
                        // floats. For example, center (10, 5, 0) with axisDiagonal (1, 1, 0) puts
                        // BL at (9, 4, 0) with uv (0, 0) and TR at (11, 6, 0) with uv (1, 1).
                        float x = items[cursor].scale, y = items[cursor].rotation;
                        float z = items[cursor].alpha;

                        // Point 0 data (BL)
                        vertexValues[totalVertexElements++] = x - GlRenderer.axisDiagonal.x;
                        vertexValues[totalVertexElements++] = y - GlRenderer.axisDiagonal.y;
                        vertexValues[totalVertexElements++] = z - GlRenderer.axisDiagonal.z;
                        vertexValues[totalVertexElements++] = 0;
                        vertexValues[totalVertexElements++] = 0;
                        vertexValues[totalVertexElements++] = color_a;

                        // Point 1 data (tl)
                        vertexValues[totalVertexElements++] = x + GlRenderer.axisAntiDiagonal.x;
                        vertexValues[totalVertexElements++] = y + GlRenderer.axisAntiDiagonal.y;
                        vertexValues[totalVertexElements++] = z + GlRenderer.axisAntiDiagonal.z;
                        vertexValues[totalVertexElements++] = 1;
                        vertexValues[totalVertexElements++] = 0;
                        vertexValues[totalVertexElements++] = color_a;

                        // Point 2 data (tr)
                        vertexValues[totalVertexElements++] = x + GlRenderer.axisDiagonal.x;
                        vertexValues[totalVertexElements++] = y + GlRenderer.axisDiagonal.y;
                        vertexValues[totalVertexElements++] = z + GlRenderer.axisDiagonal.z;
                        vertexValues[totalVertexElements++] = 1;
                        vertexValues[totalVertexElements++] = 1;
                        vertexValues[totalVertexElements++] = color_a;

                        // Point 3 data (br)
                        vertexValues[totalVertexElements++] = x - GlRenderer.axisAntiDiagonal.x;
                        vertexValues[totalVertexElements++] = y - GlRenderer.axisAntiDiagonal.y;
                        vertexValues[totalVertexElements++] = z - GlRenderer.axisAntiDiagonal.z;
                        vertexValues[totalVertexElements++] = 0;
                        vertexValues[totalVertexElements++] = 1;
                        vertexValues[totalVertexElements++] = color_a;

                        // Update total count
                        totalVertexCount += 6;
                    }

                    // Update chain cursor
                    cursor = items[cursor].duration;
                }

                // Upload the data
                vertexBuffer.uploadValues(totalVertexElements);
                // Only the filled prefix of the array is uploaded. The vertex count passed to the
                // draw grows by 6 for each sprite written, and byteBuffer goes along with the
                // vertex data. With no visible sprite, both counts are 0.
                GlRenderer.drawCompactMesh(totalVertexCount, vertexBuffer.getByteBuffer(), byteBuffer);

                // Second pass: full color with additive blending
                GlRenderer.enableAdditiveBlend();
                // Resetting the counters makes the second pass revisit the same 24-float blocks in
                // the same chain order. Because it tests the same typeId bit, the color of sprite
                // n lands on the block written for sprite n.
                totalVertexElements = 0;
                totalVertexCount = 0;

                for (int index = 0, count = activeCount, cursor = head; index < count; ++index)
                {
                    SpriteInfo currentSpriteInfo = items[cursor];

                    if ((currentSpriteInfo.typeId & 1) != 0)
                    {
                        byte[] colorBytes = currentSpriteInfo.colorBytes;
                        // bytesToFloat combines all four color bytes into the single float slot
                        // and replaces the alpha-only value.
                        float color_a = BufferUtil.bytesToFloat(colorBytes[0], colorBytes[1], colorBytes[2], colorBytes[3]);

                        // Point 0 color (BL)
                        totalVertexElements += 5;
                        // Skipping 5 elements keeps the three position floats and two texture
                        // floats from the first pass, so only the sixth float of each vertex
                        // changes.
                        vertexValues[totalVertexElements++] = color_a;

                        // Point 1 color (tl)
                        totalVertexElements += 5;
                        vertexValues[totalVertexElements++] = color_a;

                        // Point 2 color (tr)
                        totalVertexElements += 5;
                        vertexValues[totalVertexElements++] = color_a;

                        // Point 3 color (br)
                        totalVertexElements += 5;
                        vertexValues[totalVertexElements++] = color_a;

                        // Update total count
                        totalVertexCount += 6;
                    }
                    // Advancing via duration follows the link set by setupChain or by whatever
                    // later relinks the slots.
                    cursor = items[cursor].duration;
                }

                // The element count matches the first pass, because each visible sprite still
                // spans 24 floats, so the whole prefix is uploaded again and drawn with additive
                // blending.
                vertexBuffer.uploadValues(totalVertexElements);
                GlRenderer.drawCompactMesh(totalVertexCount, vertexBuffer.getByteBuffer(), byteBuffer);
            }
            else
            {
                float color_a;

                // With bit 0 of tileX clear, a single pass writes full color directly under the
                // normal blending enabled above.
                float[] vertexValues = vertexBuffer.getValues();

                // Single pass: full color
                int totalVertexElements = 0, totalVertexCount = 0;

                for (int index = 0, count = activeCount, cursor = head; index < count; ++index)
                {
                    // Fetch currently active particle
                    SpriteInfo currentSpriteInfo = items[cursor];

                    if ((currentSpriteInfo.typeId & 1) != 0)
                    {
                        // Compute color and position
                        byte[] colorBytes = currentSpriteInfo.colorBytes;
                        // The full color float is computed here, whereas the alpha-only value is
                        // used only in the two-pass branch.
                        color_a = BufferUtil.bytesToFloat(colorBytes[0], colorBytes[1], colorBytes[2], colorBytes[3]);
                        float x = items[cursor].scale, y = items[cursor].rotation;
                        float z = items[cursor].alpha;

                        // Point 0 data (BL)
                        vertexValues[totalVertexElements++] = x - GlRenderer.axisDiagonal.x;
                        vertexValues[totalVertexElements++] = y - GlRenderer.axisDiagonal.y;
                        vertexValues[totalVertexElements++] = z - GlRenderer.axisDiagonal.z;
                        vertexValues[totalVertexElements++] = 0;
                        vertexValues[totalVertexElements++] = 0;
                        vertexValues[totalVertexElements++] = color_a;

                        // Point 1 data (tl)
                        vertexValues[totalVertexElements++] = x + GlRenderer.axisAntiDiagonal.x;
                        vertexValues[totalVertexElements++] = y + GlRenderer.axisAntiDiagonal.y;
                        vertexValues[totalVertexElements++] = z + GlRenderer.axisAntiDiagonal.z;
                        vertexValues[totalVertexElements++] = 1;
                        vertexValues[totalVertexElements++] = 0;
                        vertexValues[totalVertexElements++] = color_a;

                        // Point 2 data (tr)
                        vertexValues[totalVertexElements++] = x + GlRenderer.axisDiagonal.x;
                        vertexValues[totalVertexElements++] = y + GlRenderer.axisDiagonal.y;
                        vertexValues[totalVertexElements++] = z + GlRenderer.axisDiagonal.z;
                        vertexValues[totalVertexElements++] = 1;
                        vertexValues[totalVertexElements++] = 1;
                        vertexValues[totalVertexElements++] = color_a;

                        // Point 3 data (br)
                        vertexValues[totalVertexElements++] = x - GlRenderer.axisAntiDiagonal.x;
                        vertexValues[totalVertexElements++] = y - GlRenderer.axisAntiDiagonal.y;
                        vertexValues[totalVertexElements++] = z - GlRenderer.axisAntiDiagonal.z;
                        vertexValues[totalVertexElements++] = 0;
                        vertexValues[totalVertexElements++] = 1;
                        vertexValues[totalVertexElements++] = color_a;

                        // Update total count
                        totalVertexCount += 6;
                    }

                    // Update chain cursor
                    cursor = items[cursor].duration;
                }

                // Upload the data
                vertexBuffer.uploadValues(totalVertexElements);
                GlRenderer.drawCompactMesh(totalVertexCount, vertexBuffer.getByteBuffer(), byteBuffer);
            }

            // resetBlend undoes the blending set above, whether normal or additive, so later draws
            // do not inherit it.
            GlRenderer.resetBlend();
        }
    }

    /**
     * Draws sprites as axis-scaled quads.
     *
     * @param zoomX the horizontal camera zoom
     * @param zoomY the vertical camera zoom
     */
    void drawScaled(Texture texture, float zoomX, float zoomY)
    {
        // This works like drawQuads, except that each corner offset is the camera axis times the
        // sprite's weight. activeCount 0 again skips every GL call.
        if (activeCount > 0)
        {
            // Setup gfx state
            GlRenderer.useProgram(GlRenderer.spriteProgram);
            GlRenderer.uploadMvp();
            GlRenderer.bindTexture(0, texture);
            GlRenderer.enableBlend();

            // Compute gfx perpendiculars
            GlRenderer.computeAxes(zoomX, zoomY);

            // Process all active particles in this chain
            if ((tileX & 0x1) != 0)
            {
                // The two-pass split matches drawQuads: geometry with alpha-only color first, then
                // the color slots are rewritten for an additive redraw.
                float[] vertexValues = vertexBuffer.getValues();

                // First pass: alpha only
                int totalVertexElements = 0, totalVertexCount = 0;

                // The walk follows activeCount links from head, and skipped slots still use a
                // step.
                for (int index = 0, count = activeCount, cursor = head; index < count; ++index)
                {
                    SpriteInfo currentSpriteInfo = items[cursor];

                    if ((currentSpriteInfo.typeId & 1) != 0)
                    {
                        // The alpha-only color comes from colorBytes[3] as in drawQuads.
                        float color_a = BufferUtil.byteToFloat(currentSpriteInfo.colorBytes[3]);
                        // The axes are scaled per sprite because weight differs between sprites.
                        // For example, axisDiagonal.x 0.5 with weight 2 gives diag_x 1, so a
                        // center x of 10 puts BL at 9 and TR at 11, and weight 0 collapses the
                        // quad to its center.
                        float diag_x = GlRenderer.axisDiagonal.x * currentSpriteInfo.weight;
                        float diag_y = GlRenderer.axisDiagonal.y * currentSpriteInfo.weight;
                        float diag_z = GlRenderer.axisDiagonal.z * currentSpriteInfo.weight;
                        float antidiag_x = GlRenderer.axisAntiDiagonal.x * currentSpriteInfo.weight;
                        float antidiag_y = GlRenderer.axisAntiDiagonal.y * currentSpriteInfo.weight;
                        float antidiag_z = GlRenderer.axisAntiDiagonal.z * currentSpriteInfo.weight;
                        float x = items[cursor].scale, y = items[cursor].rotation;
                        float z = items[cursor].alpha;

                        // Point 0 data (BL)
                        vertexValues[totalVertexElements++] = x - diag_x;
                        vertexValues[totalVertexElements++] = y - diag_y;
                        vertexValues[totalVertexElements++] = z - diag_z;
                        vertexValues[totalVertexElements++] = 0;
                        vertexValues[totalVertexElements++] = 0;
                        vertexValues[totalVertexElements++] = color_a;

                        // Point 1 data (tl)
                        vertexValues[totalVertexElements++] = x + antidiag_x;
                        vertexValues[totalVertexElements++] = y + antidiag_y;
                        vertexValues[totalVertexElements++] = z + antidiag_z;
                        vertexValues[totalVertexElements++] = 1;
                        vertexValues[totalVertexElements++] = 0;
                        vertexValues[totalVertexElements++] = color_a;

                        // Point 2 data (tr)
                        vertexValues[totalVertexElements++] = x + diag_x;
                        vertexValues[totalVertexElements++] = y + diag_y;
                        vertexValues[totalVertexElements++] = z + diag_z;
                        vertexValues[totalVertexElements++] = 1;
                        vertexValues[totalVertexElements++] = 1;
                        vertexValues[totalVertexElements++] = color_a;

                        // Point 3 data (br)
                        vertexValues[totalVertexElements++] = x - antidiag_x;
                        vertexValues[totalVertexElements++] = y - antidiag_y;
                        vertexValues[totalVertexElements++] = z - antidiag_z;
                        vertexValues[totalVertexElements++] = 0;
                        vertexValues[totalVertexElements++] = 1;
                        vertexValues[totalVertexElements++] = color_a;

                        // Update total count
                        totalVertexCount += 6;
                    }

                    // Update chain cursor
                    cursor = items[cursor].duration;
                }

                // Upload the data
                vertexBuffer.uploadValues(totalVertexElements);
                // The first draw uses the geometry and alpha-only colors written above.
                GlRenderer.drawCompactMesh(totalVertexCount, vertexBuffer.getByteBuffer(), byteBuffer);

                // Second pass: full color with additive blending
                GlRenderer.enableAdditiveBlend();
                // The counters restart so the color rewrite lines up with the blocks of the first
                // pass.
                totalVertexElements = 0;
                totalVertexCount = 0;

                for (int index = 0, count = activeCount, cursor = head; index < count; ++index)
                {
                    SpriteInfo currentSpriteInfo = items[cursor];

                    if ((currentSpriteInfo.typeId & 1) != 0)
                    {
                        byte[] colorBytes = currentSpriteInfo.colorBytes;
                        // The packed four-byte color replaces the alpha-only value.
                        float color_a = BufferUtil.bytesToFloat(colorBytes[0], colorBytes[1], colorBytes[2], colorBytes[3]);

                        // Point 0 color (BL)
                        totalVertexElements += 5;
                        // Positions and texture coordinates from the first pass stay, and only the
                        // sixth float of each vertex is rewritten.
                        vertexValues[totalVertexElements++] = color_a;

                        // Point 1 color (tl)
                        totalVertexElements += 5;
                        vertexValues[totalVertexElements++] = color_a;

                        // Point 2 color (tr)
                        totalVertexElements += 5;
                        vertexValues[totalVertexElements++] = color_a;

                        // Point 3 color (br)
                        totalVertexElements += 5;
                        vertexValues[totalVertexElements++] = color_a;

                        // Update total count
                        totalVertexCount += 6;
                    }
                    cursor = items[cursor].duration;
                }

                vertexBuffer.uploadValues(totalVertexElements);
                // The same prefix is drawn again, now under additive blending.
                GlRenderer.drawCompactMesh(totalVertexCount, vertexBuffer.getByteBuffer(), byteBuffer);
            }
            else
            {
                float color_a;

                // Single pass: full color and weight-scaled corners, drawn with normal blending.
                float[] vertexValues = vertexBuffer.getValues();

                // Single pass: full color
                int totalVertexElements = 0, totalVertexCount = 0;

                for (int index = 0, count = activeCount, cursor = head; index < count; ++index)
                {
                    // Fetch currently active particle
                    SpriteInfo currentSpriteInfo = items[cursor];

                    if ((currentSpriteInfo.typeId & 1) != 0)
                    {
                        // Compute color and scaled axes
                        byte[] colorBytes = currentSpriteInfo.colorBytes;
                        color_a = BufferUtil.bytesToFloat(colorBytes[0], colorBytes[1], colorBytes[2], colorBytes[3]);
                        // As in the two-pass branch, each corner offset is the shared axis times
                        // this sprite's weight.
                        float diag_x = GlRenderer.axisDiagonal.x * currentSpriteInfo.weight;
                        float diag_y = GlRenderer.axisDiagonal.y * currentSpriteInfo.weight;
                        float diag_z = GlRenderer.axisDiagonal.z * currentSpriteInfo.weight;
                        float antidiag_x = GlRenderer.axisAntiDiagonal.x * currentSpriteInfo.weight;
                        float antidiag_y = GlRenderer.axisAntiDiagonal.y * currentSpriteInfo.weight;
                        float antidiag_z = GlRenderer.axisAntiDiagonal.z * currentSpriteInfo.weight;
                        float x = items[cursor].scale, y = items[cursor].rotation;
                        float z = items[cursor].alpha;

                        // Point 0 data (BL)
                        vertexValues[totalVertexElements++] = x - diag_x;
                        vertexValues[totalVertexElements++] = y - diag_y;
                        vertexValues[totalVertexElements++] = z - diag_z;
                        vertexValues[totalVertexElements++] = 0;
                        vertexValues[totalVertexElements++] = 0;
                        vertexValues[totalVertexElements++] = color_a;

                        // Point 1 data (tl)
                        vertexValues[totalVertexElements++] = x + antidiag_x;
                        vertexValues[totalVertexElements++] = y + antidiag_y;
                        vertexValues[totalVertexElements++] = z + antidiag_z;
                        vertexValues[totalVertexElements++] = 1;
                        vertexValues[totalVertexElements++] = 0;
                        vertexValues[totalVertexElements++] = color_a;

                        // Point 2 data (tr)
                        vertexValues[totalVertexElements++] = x + diag_x;
                        vertexValues[totalVertexElements++] = y + diag_y;
                        vertexValues[totalVertexElements++] = z + diag_z;
                        vertexValues[totalVertexElements++] = 1;
                        vertexValues[totalVertexElements++] = 1;
                        vertexValues[totalVertexElements++] = color_a;

                        // Point 3 data (br)
                        vertexValues[totalVertexElements++] = x - antidiag_x;
                        vertexValues[totalVertexElements++] = y - antidiag_y;
                        vertexValues[totalVertexElements++] = z - antidiag_z;
                        vertexValues[totalVertexElements++] = 0;
                        vertexValues[totalVertexElements++] = 1;
                        vertexValues[totalVertexElements++] = color_a;

                        // Update total count
                        totalVertexCount += 6;
                    }

                    // Update chain cursor
                    cursor = items[cursor].duration;
                }

                // Upload the data
                vertexBuffer.uploadValues(totalVertexElements);
                // One draw covers every visible sprite in the chain.
                GlRenderer.drawCompactMesh(totalVertexCount, vertexBuffer.getByteBuffer(), byteBuffer);
            }

            // Restores blending after either branch.
            GlRenderer.resetBlend();
        }
    }

    /**
     * relVec runs from the sprite position to (relX, relY, 0.1), where relX and relY are the camera
     * position relative to the owner's origin. lookAt is the direction from offsetX, offsetY and
     * speed. Both are normalized and perp becomes their cross product (right). A zero cross product,
     * from parallel vectors or a zero-length input, returns false: the sprite gets no vertices and
     * adds nothing to the count.
     */
    private static boolean orient(SpriteInfo sprite, float relX, float relY, float[] relVec, float[] lookAt, float[] perp)
    {
        // relVec, lookAt and perp are caller-owned scratch arrays that are overwritten on every
        // call, and the draw loops go on to use the values left in them.
        relVec[0] = relX - sprite.scale;
        relVec[1] = relY - sprite.rotation;
        relVec[2] = 0.1f - sprite.alpha;
        lookAt[0] = sprite.offsetX;
        lookAt[1] = sprite.offsetY;
        lookAt[2] = sprite.speed;
        // normalize3 writes its result back into the same array, so the cross product below
        // combines unit vectors.
        MathUtil.normalize3(relVec, relVec);
        MathUtil.normalize3(lookAt, lookAt);
        // The operand order lookAt × relVec sets which side perp points to, and swapping the
        // operands would mirror the quad.
        MathUtil.cross(lookAt, relVec, perp);
        // The test is for exact zero only: nearly parallel vectors give a small nonzero perp that
        // passes, and the caller then normalizes it.
        return (perp[0] != 0.0f) || (perp[1] != 0.0f) || (perp[2] != 0.0f);
    }

    /**
     * Draws sprites as oriented quads.
     *
     * @param zoomX the horizontal camera zoom
     * @param zoomY the vertical camera zoom
     */
    void drawOriented(Texture texture, float zoomX, float zoomY)
    {
        // Each quad follows its sprite's own direction turned toward the camera, so the corner
        // vectors are built per sprite instead of coming from computeAxes.
        if (activeCount > 0)
        {
            // Setup gfx state
            GlRenderer.useProgram(GlRenderer.spriteProgram);
            GlRenderer.uploadMvp();
            GlRenderer.bindTexture(0, texture);
            GlRenderer.enableBlend();

            // Compute relative x,y
            float relX = Game.instance.cameraX - owner.originX, relY = Game.instance.cameraY - owner.originY;

            // Buffers for the relative vector, the perpendicular and the sprite direction
            float[] relVec = { 0, 0, 0 }, perp = { 0, 0, 0 }, lookAt = { 0, 0, 0 };

            // relX and relY are computed once per call from Game.instance's camera and the owner's
            // origin, and the three scratch arrays are reused for every sprite.
            float[] vertexValues = vertexBuffer.getValues();

            // Process all active particles in this chain
            if ((tileX & 0x1) != 0)
            {
                // First pass: alpha only
                int totalVertexElements = 0, totalVertexCount = 0;

                // The chain walk is the same as in the other draw methods, and slots that fail
                // either test still use a step.
                for (int index = 0, count = activeCount, cursor = head; index < count; ++index)
                {
                    SpriteInfo currentSpriteInfo = items[cursor];

                    if ((currentSpriteInfo.typeId & 1) != 0)
                    {
                        // The alpha-only color is read before orient, so it is computed even for a
                        // sprite that then writes no vertices.
                        float color_a = BufferUtil.byteToFloat(currentSpriteInfo.colorBytes[3]);

                        // If both vectors are parallel, we cannot compute perpendicular
                        if (orient(currentSpriteInfo, relX, relY, relVec, lookAt, perp))
                        {
                            // Normalize the right vector
                            MathUtil.normalize3(perp, perp);

                            // Compute corrected up vector (up)
                            MathUtil.cross(relVec, perp, lookAt);

                            // Scale both vectors by sprite scale
                            lookAt[0] *= zoomX * items[cursor].weight;
                            lookAt[1] *= zoomX * items[cursor].weight;
                            lookAt[2] *= zoomX * items[cursor].weight;

                            perp[0] *= zoomY * items[cursor].weight;
                            perp[1] *= zoomY * items[cursor].weight;
                            perp[2] *= zoomY * items[cursor].weight;

                            // After perp is normalized and lookAt is recomputed as relVec × perp,
                            // both are unit vectors at right angles. lookAt is then scaled by
                            // zoomX times weight and perp by zoomY times weight. For example,
                            // weight 2, zoomX 1 and zoomY 0.5 give an up half-extent of 2 and a
                            // right half-extent of 1.
                            float x = items[cursor].scale;
                            float y = items[cursor].rotation;
                            // diag is up plus right and antidiag is right minus up, so BL is
                            // center minus both, TR is center plus both, TL is center plus right
                            // minus up and BR is center minus right plus up.
                            float diag_x = lookAt[0] + perp[0], diag_y = lookAt[1] + perp[1], diag_z = lookAt[2] + perp[2];
                            float antidiag_x = perp[0] - lookAt[0], antidiag_y = perp[1] - lookAt[1], antidiag_z = perp[2] - lookAt[2];
                            float z = items[cursor].alpha;

                            // Point 0 data (BL)
                            vertexValues[totalVertexElements++] = x - diag_x;
                            vertexValues[totalVertexElements++] = y - diag_y;
                            vertexValues[totalVertexElements++] = z - diag_z;
                            vertexValues[totalVertexElements++] = 0;
                            vertexValues[totalVertexElements++] = 0;
                            vertexValues[totalVertexElements++] = color_a;

                            // Point 1 data (tl)
                            vertexValues[totalVertexElements++] = x + antidiag_x;
                            vertexValues[totalVertexElements++] = y + antidiag_y;
                            vertexValues[totalVertexElements++] = z + antidiag_z;
                            vertexValues[totalVertexElements++] = 1;
                            vertexValues[totalVertexElements++] = 0;
                            vertexValues[totalVertexElements++] = color_a;

                            // Point 2 data (tr)
                            vertexValues[totalVertexElements++] = x + diag_x;
                            vertexValues[totalVertexElements++] = y + diag_y;
                            vertexValues[totalVertexElements++] = z + diag_z;
                            vertexValues[totalVertexElements++] = 1;
                            vertexValues[totalVertexElements++] = 1;
                            vertexValues[totalVertexElements++] = color_a;

                            // Point 3 data (br)
                            vertexValues[totalVertexElements++] = x - antidiag_x;
                            vertexValues[totalVertexElements++] = y - antidiag_y;
                            vertexValues[totalVertexElements++] = z - antidiag_z;
                            vertexValues[totalVertexElements++] = 0;
                            vertexValues[totalVertexElements++] = 1;
                            vertexValues[totalVertexElements++] = color_a;

                            // Update total count
                            totalVertexCount += 6;
                        }
                    }

                    // Update chain cursor
                    cursor = items[cursor].duration;
                }

                // Upload the data
                vertexBuffer.uploadValues(totalVertexElements);
                // The first draw covers only the sprites that passed both tests.
                GlRenderer.drawCompactMesh(totalVertexCount, vertexBuffer.getByteBuffer(), byteBuffer);

                // Second pass: full color with additive blending
                GlRenderer.enableAdditiveBlend();
                // The counters restart so that the color rewrite walks the same blocks.
                totalVertexElements = 0;
                totalVertexCount = 0;

                for (int index = 0, count = activeCount, cursor = head; index < count; ++index)
                {
                    SpriteInfo currentSpriteInfo = items[cursor];

                    // The first pass's test, so each color lands on the quad written for that sprite
                    if (((currentSpriteInfo.typeId & 1) != 0) && orient(currentSpriteInfo, relX, relY, relVec, lookAt, perp))
                    {
                        byte[] colorBytes = currentSpriteInfo.colorBytes;
                        // The four-byte color overwrites the alpha-only value of this sprite's
                        // block.
                        float color_a = BufferUtil.bytesToFloat(colorBytes[0], colorBytes[1], colorBytes[2], colorBytes[3]);

                        // Point 0 color (BL)
                        totalVertexElements += 5;
                        // Only the sixth float of each vertex changes, and the oriented positions
                        // from the first pass stay.
                        vertexValues[totalVertexElements++] = color_a;

                        // Point 1 color (tl)
                        totalVertexElements += 5;
                        vertexValues[totalVertexElements++] = color_a;

                        // Point 2 color (tr)
                        totalVertexElements += 5;
                        vertexValues[totalVertexElements++] = color_a;

                        // Point 3 color (br)
                        totalVertexElements += 5;
                        vertexValues[totalVertexElements++] = color_a;

                        // Update total count
                        totalVertexCount += 6;
                    }
                    // The cursor advances whether or not the sprite was drawn.
                    cursor = items[cursor].duration;
                }

                vertexBuffer.uploadValues(totalVertexElements);
                // The same prefix is redrawn under additive blending.
                GlRenderer.drawCompactMesh(totalVertexCount, vertexBuffer.getByteBuffer(), byteBuffer);
            }
            else
            {
                // Single pass: full color with normal blending.
                float color_a;

                // Single pass: full color
                int totalVertexElements = 0, totalVertexCount = 0;

                for (int index = 0, count = activeCount, cursor = head; index < count; ++index)
                {
                    // Fetch currently active particle
                    SpriteInfo currentSpriteInfo = items[cursor];

                    if ((currentSpriteInfo.typeId & 1) != 0)
                    {
                        // If both vectors are parallel, we cannot compute perpendicular
                        if (orient(currentSpriteInfo, relX, relY, relVec, lookAt, perp))
                        {
                            // Fetch the sprite color
                            byte[] colorBytes = items[cursor].colorBytes;
                            // The color is fetched only after orient succeeds, so a sprite without
                            // a perpendicular costs no conversion.
                            color_a = BufferUtil.bytesToFloat(colorBytes[0], colorBytes[1], colorBytes[2], colorBytes[3]);

                            // Normalize the right vector
                            MathUtil.normalize3(perp, perp);

                            // Scale both vectors by sprite scale
                            lookAt[0] *= zoomX * currentSpriteInfo.weight;
                            lookAt[1] *= zoomX * currentSpriteInfo.weight;
                            lookAt[2] *= zoomX * currentSpriteInfo.weight;

                            perp[0] *= zoomY * currentSpriteInfo.weight;
                            perp[1] *= zoomY * currentSpriteInfo.weight;
                            perp[2] *= zoomY * currentSpriteInfo.weight;

                            // In this branch lookAt keeps the unit sprite direction that orient
                            // left in it, scaled by zoomX times weight, and perp is the normalized
                            // right vector scaled by zoomY times weight.
                            float x = currentSpriteInfo.scale;
                            float y = currentSpriteInfo.rotation;
                            float diag_x = lookAt[0] + perp[0], diag_y = lookAt[1] + perp[1], diag_z = lookAt[2] + perp[2];
                            float antidiag_x = perp[0] - lookAt[0], antidiag_y = perp[1] - lookAt[1], antidiag_z = perp[2] - lookAt[2];
                            float z = currentSpriteInfo.alpha;

                            // Point 0 data (BL)
                            vertexValues[totalVertexElements++] =  x - diag_x;
                            vertexValues[totalVertexElements++] =  y - diag_y;
                            vertexValues[totalVertexElements++] =  z - diag_z;
                            vertexValues[totalVertexElements++] = 0;
                            vertexValues[totalVertexElements++] = 0;
                            vertexValues[totalVertexElements++] = color_a;

                            // Point 1 data (tl)
                            vertexValues[totalVertexElements++] = x + antidiag_x;
                            vertexValues[totalVertexElements++] = y + antidiag_y;
                            vertexValues[totalVertexElements++] = z + antidiag_z;
                            vertexValues[totalVertexElements++] = 1;
                            vertexValues[totalVertexElements++] = 0;
                            vertexValues[totalVertexElements++] = color_a;

                            // Point 2 data (tr)
                            vertexValues[totalVertexElements++] = x + diag_x;
                            vertexValues[totalVertexElements++] = y + diag_y;
                            vertexValues[totalVertexElements++] = z + diag_z;
                            vertexValues[totalVertexElements++] = 1;
                            vertexValues[totalVertexElements++] = 1;
                            vertexValues[totalVertexElements++] = color_a;

                            // Point 3 data (br)
                            vertexValues[totalVertexElements++] = x - antidiag_x;
                            vertexValues[totalVertexElements++] = y - antidiag_y;
                            vertexValues[totalVertexElements++] = z - antidiag_z;
                            vertexValues[totalVertexElements++] = 0;
                            vertexValues[totalVertexElements++] = 1;
                            vertexValues[totalVertexElements++] = color_a;

                            // Update total count
                            totalVertexCount += 6;
                        }
                    }

                    // Update chain cursor
                    cursor = items[cursor].duration;
                }

                // Upload the data
                vertexBuffer.uploadValues(totalVertexElements);
                // One draw covers every sprite that passed both tests.
                GlRenderer.drawCompactMesh(totalVertexCount, vertexBuffer.getByteBuffer(), byteBuffer);
            }

            // Restores blending after either branch.
            GlRenderer.resetBlend();
        }
    }



    /**
     * Restarts the batch at a different cell and position.
     */
    void restartAt(Cell cell, float absX, float absY, float absZ)
    {
        // items is indexed directly below, so a setupChain with count above 0 must come first. The
        // new cell's origin is what drawOriented later subtracts from the camera position.
        owner = cell;
        positionX = absX;
        positionY = absY;
        radius = absZ;

        // The whole pool is relinked as free exactly as in setupChain, discarding any active
        // chain. Every slot gets typeId 0, so none would draw even if walked.
        for (int cursor = startOffset, end = count + startOffset - 1; cursor < end; ++cursor)
        {
            SpriteInfo currentSpriteInfo = items[cursor];

            currentSpriteInfo.typeId = 0;
            currentSpriteInfo.duration = cursor + 1;
        }

        SpriteInfo currentSpriteInfo = items[startOffset + count - 1];

        currentSpriteInfo.typeId = 0;
        currentSpriteInfo.duration = -1;

        // These counters reset to the same empty state that setupChain leaves.
        activeCount = 0;
        initialHead = startOffset;
        head = -1;
        tail = -1;

        // onRestart runs last, so the subclass sees the emptied chain along with the new owner and
        // position.
        onRestart();
    }



    /**
     * Updates the quad batch.
     */
    abstract void update(long now);

    /**
     * Called when this quadbatch is restarted.
     */
    abstract void onRestart();
}
