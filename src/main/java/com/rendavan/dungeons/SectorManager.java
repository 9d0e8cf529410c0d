/*
 * Owns the list of cells and runs per-frame work over it. refreshState fills the global draw
 * queues held by Game.instance, and render drains them in fixed passes. updateActive and
 * updateInactive decide which cells are in view before updating them. The find methods scan cells
 * and return the first match. registerChunk adds a cell and folds its coins and completion into
 * running totals, while attachChunk only adds it. linkNeighbors turns each cell's eight ids into
 * cell references, so it needs every cell added first.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class SectorManager {
    /**
     * Cells in the order they were added; every scan, save and load follows this order.
     */
    List children = new ArrayList();
    int  index;
    List pending = new ArrayList();
    /**
     * Number of cells added through registerChunk whose isMarked was true; attachChunk does not
     * count.
     */
    int  completeCount;
    /**
     * Sum of unusedG over type-0xF cards, taken once when each cell is registered.
     */
    int  coinTotal;

    /** Clears all draw queues, lets ticking cells queue their entities, then flushes the queues. */
    void refreshState() {
        // Emptying every queue before cells draw means render sees only this frame's entries.
        Game.instance.dialogBox.clear();
        Game.instance.attribLoader.clear();
        Game.instance.minorPool.clear();
        Game.instance.hudOverlay.clear();
        Game.instance.spritePool.clear();
        Game.instance.buttonSkin.clear();
        Game.instance.loaderC.clear();
        Game.instance.loaderB.clear();

        final int tileCount = children.size();
        for (int n = 0; n < tileCount; n++) {
            Cell tile = (Cell) children.get(n);
            if (tile.ticking) tile.draw();
        }
        Game.instance.prefs.dispose();
    }
    /**
     * Draws each queue in its own pass with its own shader program and attribute layout. Within a
     * pass, the view matrix is saved and translated once per run of entries from the same cell, so
     * interleaved cells cost extra save and restore pairs. Every entry is reset right after its
     * draw call.
     */
    void render() {
        // Fills the queues for this frame; the passes below only read and reset what was queued
        // here.
        refreshState();

        // ---- Phase 1: Opaque static geometry ----
        if (Game.instance.dialogBox.getCount() > 0) {
            GlRenderer.useProgram(GlRenderer.lightProgram);
            GlRenderer.enableAttribLayout(0);
            Cell curTile = null;
            for (int i = 0; i < Game.instance.dialogBox.count; i++) {
                DistanceSorter a = Game.instance.dialogBox.items[i];
                // On a cell change, the previous cell's saved matrix is restored before saving and
                // translating for the new cell, so saves and restores stay paired.
                if (a.tile != curTile) {
                    if (curTile != null) GlRenderer.restoreViewMatrix();
                    curTile = a.tile;
                    GlRenderer.saveViewMatrix();
                    GlRenderer.translateView(curTile.originX, curTile.originY, 0);
                    GlRenderer.setOffset(curTile.originX, curTile.originY);
                }
                GlRenderer.uploadModelMatrix(a.offset.matrix);
                // sortKey indexes the entity's parts and chooses which part this entry draws.
                GlRenderer.bindTexture(0, a.offset.parts[a.sortKey].region);
                GlRenderer.drawPart(a.offset.transform, a.offset.parts[a.sortKey].level);
                a.reset();
            }
            // Restores the matrix saved for the final run of cells.
            if (curTile != null) GlRenderer.restoreViewMatrix();
            GlRenderer.unbindMesh();
        }

        // ---- Phase 2: Opaque skinned geometry ----
        if (Game.instance.minorPool.getCount() > 0) {
            // The skinned pass uses layout 1 and uploads bone matrices for each entry before
            // drawing it.
            GlRenderer.useProgram(GlRenderer.skinnedProgram);
            GlRenderer.enableAttribLayout(1);
            Cell curTile = null;
            for (int i = 0; i < Game.instance.minorPool.count; i++) {
                DistanceSorter a = Game.instance.minorPool.items[i];
                if (a.tile != curTile) {
                    if (curTile != null) GlRenderer.restoreViewMatrix();
                    curTile = a.tile;
                    GlRenderer.saveViewMatrix();
                    GlRenderer.translateView(curTile.originX, curTile.originY, 0);
                    GlRenderer.setOffset(curTile.originX, curTile.originY);
                }
                GlRenderer.uploadModelMatrix(a.offset.matrix);
                ((AnimationPlayer) a.offset).fillBoneMatrices(GlRenderer.getBoneMatrices());
                GlRenderer.uploadBoneMatrices();
                GlRenderer.bindTexture(0, a.offset.parts[a.sortKey].region);
                // The transform must be a SkeletonAnimator for every skinned entry.
                GlRenderer.drawSkinned((SkeletonAnimator) a.offset.transform, a.offset.parts[a.sortKey].level);
                a.reset();
            }
            if (curTile != null) GlRenderer.restoreViewMatrix();
            GlRenderer.unbindMesh();
        }

        // ---- Phase 3: Alpha-blended static geometry ----
        if (Game.instance.buttonSkin.getCount() > 0) {
            // Blended output depends on draw order, so this queue is sorted first; the opaque
            // queues above are drawn in queue order.
            Game.instance.buttonSkin.sortItems();
            GlRenderer.useProgram(GlRenderer.lightProgram);
            GlRenderer.enableBlend();
            GlRenderer.enableAttribLayout(0);
            Cell curTile = null;
            for (int i = 0; i < Game.instance.buttonSkin.count; i++) {
                DistanceSorter a = Game.instance.buttonSkin.items[i];
                if (a.tile != curTile) {
                    if (curTile != null) GlRenderer.restoreViewMatrix();
                    curTile = a.tile;
                    GlRenderer.saveViewMatrix();
                    GlRenderer.translateView(curTile.originX, curTile.originY, 0);
                    GlRenderer.setOffset(curTile.originX, curTile.originY);
                }
                GlRenderer.uploadModelMatrix(a.offset.matrix);
                GlRenderer.bindTexture(0, a.offset.parts[a.sortKey].region);
                GlRenderer.drawPart(a.offset.transform, a.offset.parts[a.sortKey].level);
                a.reset();
            }
            if (curTile != null) GlRenderer.restoreViewMatrix();
            // Blending is reset at the end of the pass, so later passes start without it.
            GlRenderer.resetBlend();
            GlRenderer.unbindMesh();
        }

        // ---- Phase 4: Alpha-blended skinned geometry ----
        if (Game.instance.loaderB.getCount() > 0) {
            Game.instance.loaderB.sortItems();
            // This pass uses skinnedAlphaProgram, the only pass that sets a per-entry alpha.
            GlRenderer.useProgram(GlRenderer.skinnedAlphaProgram);
            GlRenderer.enableBlend();
            GlRenderer.enableAttribLayout(1);
            Cell curTile = null;
            for (int i = 0; i < Game.instance.loaderB.count; i++) {
                DistanceSorter a = Game.instance.loaderB.items[i];
                if (a.tile != curTile) {
                    if (curTile != null) GlRenderer.restoreViewMatrix();
                    curTile = a.tile;
                    GlRenderer.saveViewMatrix();
                    GlRenderer.translateView(curTile.originX, curTile.originY, 0);
                    GlRenderer.setOffset(curTile.originX, curTile.originY);
                }
                GlRenderer.uploadModelMatrix(a.offset.matrix);
                ((AnimationPlayer) a.offset).fillBoneMatrices(GlRenderer.getBoneMatrices());
                GlRenderer.uploadBoneMatrices();
                // The alpha comes from getBoneValue(sortKey) and is set after the bones are
                // uploaded and before the draw.
                GlRenderer.setUniformAlpha(((AnimationPlayer) a.offset).getBoneValue(a.sortKey));
                GlRenderer.bindTexture(0, a.offset.parts[a.sortKey].region);
                GlRenderer.drawSkinned((SkeletonAnimator) a.offset.transform, a.offset.parts[a.sortKey].level);
                a.reset();
            }
            if (curTile != null) GlRenderer.restoreViewMatrix();
            GlRenderer.resetBlend();
            GlRenderer.unbindMesh();
        }

        // ---- Phase 5: Opaque and blended sprites ----
        if (Game.instance.attribLoader.getCount() > 0) {
            // Same static drawing as the first pass, using lightProgram without enabling blending,
            // over the attribLoader queue.
            GlRenderer.useProgram(GlRenderer.lightProgram);
            GlRenderer.enableAttribLayout(0);
            Cell curTile = null;
            for (int i = 0; i < Game.instance.attribLoader.count; i++) {
                DistanceSorter a = Game.instance.attribLoader.items[i];
                if (a.tile != curTile) {
                    if (curTile != null) GlRenderer.restoreViewMatrix();
                    curTile = a.tile;
                    GlRenderer.saveViewMatrix();
                    GlRenderer.translateView(curTile.originX, curTile.originY, 0);
                    GlRenderer.setOffset(curTile.originX, curTile.originY);
                }
                GlRenderer.uploadModelMatrix(a.offset.matrix);
                GlRenderer.bindTexture(0, a.offset.parts[a.sortKey].region);
                GlRenderer.drawPart(a.offset.transform, a.offset.parts[a.sortKey].level);
                a.reset();
            }
            if (curTile != null) GlRenderer.restoreViewMatrix();
            GlRenderer.unbindMesh();
        }

        // hudOverlay is drawn like the skinned opaque pass, with no sort and no blending enabled.
        if (Game.instance.hudOverlay.getCount() > 0) {
            GlRenderer.useProgram(GlRenderer.skinnedProgram);
            GlRenderer.enableAttribLayout(1);
            Cell curTile = null;
            for (int i = 0; i < Game.instance.hudOverlay.count; i++) {
                DistanceSorter a = Game.instance.hudOverlay.items[i];
                if (a.tile != curTile) {
                    if (curTile != null) GlRenderer.restoreViewMatrix();
                    curTile = a.tile;
                    GlRenderer.saveViewMatrix();
                    GlRenderer.translateView(curTile.originX, curTile.originY, 0);
                    GlRenderer.setOffset(curTile.originX, curTile.originY);
                }
                GlRenderer.uploadModelMatrix(a.offset.matrix);
                ((AnimationPlayer) a.offset).fillBoneMatrices(GlRenderer.getBoneMatrices());
                GlRenderer.uploadBoneMatrices();
                GlRenderer.bindTexture(0, a.offset.parts[a.sortKey].region);
                GlRenderer.drawSkinned((SkeletonAnimator) a.offset.transform, a.offset.parts[a.sortKey].level);
                a.reset();
            }
            if (curTile != null) GlRenderer.restoreViewMatrix();
            GlRenderer.unbindMesh();
        }

        // loaderC is sorted and blended, but it uses skinnedProgram rather than the alpha program
        // and sets no alpha per entry.
        if (Game.instance.loaderC.getCount() > 0) {
            Game.instance.loaderC.sortItems();
            GlRenderer.useProgram(GlRenderer.skinnedProgram);
            GlRenderer.enableBlend();
            GlRenderer.enableAttribLayout(1);
            Cell curTile = null;
            for (int i = 0; i < Game.instance.loaderC.count; i++) {
                DistanceSorter a = Game.instance.loaderC.items[i];
                if (a.tile != curTile) {
                    if (curTile != null) GlRenderer.restoreViewMatrix();
                    curTile = a.tile;
                    GlRenderer.saveViewMatrix();
                    GlRenderer.translateView(curTile.originX, curTile.originY, 0);
                    GlRenderer.setOffset(curTile.originX, curTile.originY);
                }
                GlRenderer.uploadModelMatrix(a.offset.matrix);
                ((AnimationPlayer) a.offset).fillBoneMatrices(GlRenderer.getBoneMatrices());
                GlRenderer.uploadBoneMatrices();
                GlRenderer.bindTexture(0, a.offset.parts[a.sortKey].region);
                GlRenderer.drawSkinned((SkeletonAnimator) a.offset.transform, a.offset.parts[a.sortKey].level);
                a.reset();
            }
            if (curTile != null) GlRenderer.restoreViewMatrix();
            GlRenderer.resetBlend();
            GlRenderer.unbindMesh();
        }

        // ---- Phase 6: Overlays; colliders are drawn blended, other targets draw themselves ----
        if (Game.instance.spritePool.getCount() > 0) {
            Game.instance.spritePool.sortItems();
            // Tracks whether lightProgram, blending and layout 0 are active. A non-collider entry
            // tears this setup down before it draws, and the next collider sets it up again.
            // Example: collider, collider, other, collider sets up twice and tears down twice, the
            // second time after the loop.
            boolean bBufferBinded = false;
            Cell curTile = null;
            for (int i = 0; i < Game.instance.spritePool.count; i++) {
                NodeDistanceComparator a = Game.instance.spritePool.items[i];
                if (!(a.animatable instanceof Collider)) {
                    if (bBufferBinded) {
                        GlRenderer.resetBlend();
                        GlRenderer.unbindMesh();
                        bBufferBinded = false;
                    }
                    // Non-collider entries get the cell's view translation but no setOffset call.
                    if (a.cell != curTile) {
                        if (curTile != null) GlRenderer.restoreViewMatrix();
                        curTile = a.cell;
                        GlRenderer.saveViewMatrix();
                        GlRenderer.translateView(curTile.originX, curTile.originY, 0);
                    }
                    a.animatable.onTouch(curTile);
                    a.reset();
                    continue;
                }
                Collider spr = (Collider) a.animatable;
                if (!bBufferBinded) {
                    GlRenderer.useProgram(GlRenderer.lightProgram);
                    GlRenderer.enableBlend();
                    GlRenderer.enableAttribLayout(0);

                    // The setup repeats setOffset even when the cell is unchanged. A non-collider
                    // entry may have switched to this cell without calling setOffset, which would
                    // leave the offset from an earlier cell.
                    if (a.cell != curTile) {
                        if (curTile != null) GlRenderer.restoreViewMatrix();
                        curTile = a.cell;
                        GlRenderer.saveViewMatrix();
                        GlRenderer.translateView(curTile.originX, curTile.originY, 0);
                        GlRenderer.setOffset(curTile.originX, curTile.originY);
                    }
                    else {
                        GlRenderer.setOffset(curTile.originX, curTile.originY);
                    }
                    bBufferBinded = true;
                }
                else {
                    if (a.cell != curTile) {
                        if (curTile != null) GlRenderer.restoreViewMatrix();
                        curTile = a.cell;
                        GlRenderer.saveViewMatrix();
                        GlRenderer.translateView(curTile.originX, curTile.originY, 0);
                        GlRenderer.setOffset(curTile.originX, curTile.originY);
                    }
                }
                GlRenderer.uploadModelMatrix(spr.matrix);
                // Colliders choose their part with the entry's index rather than sortKey.
                GlRenderer.bindTexture(0, spr.parts[a.index].region);
                GlRenderer.drawPart(spr.transform, spr.parts[a.index].level);
                a.reset();
            }
            // When the last entry was a collider, blending and the mesh are torn down before the
            // final matrix restore.
            if (bBufferBinded) {
                GlRenderer.resetBlend();
                GlRenderer.unbindMesh();
            }
            if (curTile != null) GlRenderer.restoreViewMatrix();
        }
    }
    /**
     * Calls disposeAll on every cell but keeps the list, so the cells stay added and the totals
     * stay as they were.
     */
    void clearState() { for (Object p : children) ((Cell) p).disposeAll(); }
    /**
     * Resolves each cell's eight neighbor ids to cells by matching level, scanning the whole list
     * for every id, so the cost grows with the square of the cell count. An id of 0 or below
     * clears the slot. Example: ids[2] = 7 links neighbors[2] to the first cell whose level is 7.
     */
    void linkNeighbors() {
        for (Object p : children) {
            Cell sec = (Cell) p;
            for (int i = 0; i < 8; i++) {
                if (sec.ids[i] > 0) {
                    // An id with no matching cell leaves the current neighbor untouched
                    for (Object s : children) {
                        Cell rec = (Cell) s;
                        if (rec.level == sec.ids[i]) { sec.neighbors[i] = rec; break; }
                    }
                }
                else sec.neighbors[i] = null;
            }
        }
    }
    /**
     * Updates every cell with a flag saying whether it is in view. A cell is in view only if it
     * shares the focus cell's rate (0 when there is no focus cell), lies in a box around an
     * anchor, and passes a dot-product test against the view vector. Afterwards each BattleUnit
     * queued in entityList3 begins its approach, and the list is emptied.
     */
    void updateActive(long scale) {
        Cell sec = Game.instance.focusCell;
        short m = sec != null ? sec.rate : 0;
        // The anchor sits two view vectors behind the camera.
        float anchorX = Game.instance.cameraX - Game.instance.viewWidth * 2.0f;
        float anchorY = Game.instance.cameraY - Game.instance.viewHeight * 2.0f;
        int linked = 0;
        for (int i = 0, sz = children.size(); i < sz; i++) {
            sec = (Cell) children.get(i);
            boolean inView = false;
            // The box test is strict and spans 14 units on each side of the anchor on both axes.
            if (sec.rate == m && sec.originX > anchorX - 14 && sec.originX < 14 + anchorX && sec.originY > anchorY - 14 && sec.originY < 14 + anchorY) {
                // The dot product keeps only cells that lie ahead of the anchor along the view
                // vector; the -0.001 lets cells exactly level with it pass despite float error.
                // Example: camera (100,50) and view (1,0) give anchor (98,50). A cell at (105,52)
                // scores 7 and is in view, while one at (90,50) scores -8 and is not.
                inView = (sec.originX - anchorX) * Game.instance.viewWidth + (sec.originY - anchorY) * Game.instance.viewHeight >= -0.001f;
            }
            sec.update(scale, inView);
            // The backdrop renderer is enabled (1) if any in-view cell is linked, otherwise not (0).
            if (inView && sec.isLinked()) linked = 1;
        }
        // Called once after the scan, so a 1 from any cell survives the later cells.
        Game.instance.prefs.setPaused(linked);
        // The size is read once, so units added during beginApproach are not visited, and clear
        // then removes them.
        int sz = Game.instance.entityList3.size();
        for (int i = 0; i < sz; i++) {
            ((BattleUnit) Game.instance.entityList3.get(i)).beginApproach();
        }
        Game.instance.entityList3.clear();
    }
    /**
     * Uses the same visibility test as updateActive, but calls updateDecor instead of update and
     * leaves entityList3 alone.
     */
    void updateInactive(long scale) {
        Cell sec = Game.instance.focusCell;
        short m = sec != null ? sec.rate : 0;
        float anchorX = Game.instance.cameraX - Game.instance.viewWidth * 2.0f;
        float anchorY = Game.instance.cameraY - Game.instance.viewHeight * 2.0f;
        int linked = 0;
        for (int i = 0, sz = children.size(); i < sz; i++) {
            sec = (Cell) children.get(i);
            boolean visible = false;
            if (sec.rate == m && sec.originX > anchorX - 14 && sec.originX < 14 + anchorX && sec.originY > anchorY - 14 && sec.originY < 14 + anchorY) {
                visible = (sec.originX - anchorX) * Game.instance.viewWidth + (sec.originY - anchorY) * Game.instance.viewHeight >= -0.001f;
            }
            sec.updateDecor(scale, visible);
            if (visible && sec.isLinked()) linked = 1;
        }
        Game.instance.prefs.setPaused(linked);
    }
    void lateUpdate() {
        // All cells report during one hold of dataLock rather than locking once per cell.
        Game.instance.dataLock.lock();
        for (Object p : children) ((Cell) p).addToMap();
        Game.instance.dataLock.unlock();
    }
    /**
     * Calls updateHidden on every cell with no visibility test.
     */
    void tickAnimations(long scale) {
        for (int i = 0, sz = children.size(); i < sz; i++) ((Cell) children.get(i)).updateHidden(scale);
    }
    /**
     * Returns the first cell whose level equals tag, or null; when levels repeat, later cells are
     * never returned.
     */
    Cell findChunk(int tag) {
        for (int i = 0, sz = children.size(); i < sz; i++) {
            Cell sec = (Cell) children.get(i);
            if (sec.level == tag) return sec;
        }
        return null;
    }
    /**
     * Reads each cell's state in list order. The stream must come from save over the same cells in
     * the same order, because no cell ids are read here.
     */
    void load(DataInputStream in2) throws IOException {
        for (int i = 0, sz = children.size(); i < sz; i++) ((Cell) children.get(i)).readState(in2);
    }
    void save(DataOutputStream out2) throws IOException {
        for (int i = 0, sz = children.size(); i < sz; i++) ((Cell) children.get(i)).writeState(out2);
    }
    /**
     * Asks each cell in turn and returns the first non-null Door; findZone, findTile and
     * findMarker follow the same first-match rule.
     */
    Door findLayer(int tag) {
        for (int i = 0, sz = children.size(); i < sz; i++) {
            Door ch = ((Cell) children.get(i)).findObject(tag);
            if (ch != null) return ch;
        }
        return null;
    }
    AreaCheck findZone(int tag) {
        for (int i = 0, sz = children.size(); i < sz; i++) {
            AreaCheck hb = ((Cell) children.get(i)).findZoneById(tag);
            if (hb != null) return hb;
        }
        return null;
    }
    ScriptedTrigger findTile(int tag) {
        for (int i = 0, sz = children.size(); i < sz; i++) {
            ScriptedTrigger sp = ((Cell) children.get(i)).findTrigger(tag);
            if (sp != null) return sp;
        }
        return null;
    }
    ScriptedActor findMarker(int tag) {
        for (int i = 0, sz = children.size(); i < sz; i++) {
            ScriptedActor sp = ((Cell) children.get(i)).findActor(tag);
            if (sp != null) return sp;
        }
        return null;
    }
    /**
     * Removes the matching emitter from every cell that has one. The game is marked dirty for each
     * removed emitter whose kind is 0.
     */
    void removeItem(int tag) {
        for (int i = 0, sz = children.size(); i < sz; i++) {
            Cell sec = (Cell) children.get(i);
            Emitter em = sec.findWaveById(tag);
            if (em != null) {
                sec.removeWave(em);
                if (em.kind == 0) Game.instance.rebuildMinimap();
            }
        }
    }
    /**
     * Replaces the emitter with a new one of the same id and position. Dirty is marked only when
     * the kind crosses to or from 0. Example: 2→3 marks nothing, while 0→3 and 2→0 both mark
     * dirty.
     */
    void changeItemType(int tag, int type) {
        for (int i = 0, sz = children.size(); i < sz; i++) {
            Cell sec = (Cell) children.get(i);
            Emitter em = sec.findWaveById(tag);
            if (em != null) {
                // prev is saved before the old emitter is dropped.
                int prev = em.kind;
                // The replacement copies the id and position, and radius goes in the slot where
                // spawnEntity passes z.
                Emitter replacement = Game.instance.createParticle(em.id, em.positionX, em.positionY, em.radius, type, false);
                sec.removeWave(em);
                sec.addWave(replacement);
                if (type != prev && (type == 0 || prev == 0)) Game.instance.rebuildMinimap();
            }
        }
    }
    /**
     * Only the first cell with a zone of this id decides: its hasItemInArea(tag1, true) result is
     * returned even when false, and later cells are not asked. No matching zone gives false.
     */
    boolean canUseItem(int tag, int tag1) {
        for (int i = 0, sz = children.size(); i < sz; i++) {
            Cell sec = (Cell) children.get(i);
            AreaCheck hb = sec.findZoneById(tag);
            if (hb != null) return hb.hasItemInArea(tag1, true);
        }
        return false;
    }
    /**
     * Adds a new emitter to the cell whose level is tag1. If no such cell exists, nothing is
     * created and the minimap is not rebuilt. Kind 0 rebuilds the minimap, as in removeItem and
     * changeItemType.
     */
    void spawnEntity(int tag, int type, int tag1, float x, float y, float z) {
        Cell sec = findChunk(tag1);
        if (sec != null) {
            sec.addWave(Game.instance.createParticle(tag, x, y, z, type, false));
            if (type == 0) Game.instance.rebuildMinimap();
        }
    }
    /**
     * Calls redistribute(tag) on every cell in list order.
     */
    void broadcastEvent(int tag) {
        for (Object p : children) ((Cell) p).redistribute(tag);
    }
    /**
     * Adds the cell and folds its contents into the totals. coinTotal grows by unusedG for every
     * card with type 0xF, whether in shots or in sensor slots; empty slots are skipped.
     * completeCount counts flagged cells.
     */
    void registerChunk(Cell chunk) {
        // Adding the same cell twice lists it twice and counts its coins and mark twice.
        children.add(chunk);
        // Every shots entry must be a non-null DungeonCard; only sensor slots may hold null.
        for (Object r : chunk.shots) {
            DungeonCard rule = (DungeonCard) r;
            if (rule.data.type == 0xF) coinTotal += rule.data.unusedG;
        }
        for (Object d : chunk.sensors) {
            LeverMachine dart = (LeverMachine) d;
            for (Object c : dart.slots) {
                DungeonCard rule = (DungeonCard) c;
                if (rule != null && rule.data.type == 0xF) coinTotal += rule.data.unusedG;
            }
        }
        // Example: two 0xF shots worth 5 and 3 plus one 0xF sensor slot worth 2 add 10 to
        // coinTotal.
        if (chunk.isMarked()) completeCount++;
    }
    /**
     * Adds a cell without touching coinTotal or completeCount.
     */
    void attachChunk(Cell tile) {
        children.add(tile);
    }
}
