/*
 * Drives an enemy whose sizeClass acts as a mode: 1 follows linkTarget, and 2 picks open
 * neighbours at random. Each choice sets target and attackFrom and adds the actor to entityList3;
 * takeDamage can link it to a cell two steps away, and the link is saved as a layer byte and a
 * key.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class TargetingAction extends TimedSpawner {
    /**
     * Percent chance, on each retarget call, of picking a new neighbour; otherwise lastTarget is
     * cleared.
     */
    int retargetChance = 50;
    Cell linkTarget = null;
    /**
     * Set to the actor's own tile when retarget or continueOrRetarget picks a target.
     */
    Cell lastTarget = null;

    int findTargetIndex2() {
        // Returns the direction, 0 to 3, of lastTarget among the tile's neighbours, or -1 when it
        // is unset, is the current tile, or is not adjacent.
        if (this.lastTarget != null && this.tile != this.lastTarget) {
            for (int i = 0; i < 4; i++) {
                if (this.tile.neighbors[i] == this.lastTarget) {
                    return i;
                }
            }
        }
        return -1;
    }

    void retarget() {
        if (MathUtil.randomPercent() < this.retargetChance) {
            int tIdx = this.findOpenEnemy(this.findTargetIndex2());
            if (tIdx >= 0) {
                Cell t = this.tile.neighbors[tIdx];
                this.target = t;
                Cell c = this.tile;
                this.attackFrom = c;
                this.lastTarget = c;
                Game g = Game.instance;
                g.entityList3.add(this);
            }
        } else {
            this.lastTarget = null;
        }
    }

    void continueOrRetarget() {
        if (this.sizeClass == 1) {
            int idx = this.pathLengthTo(this.linkTarget);
            // A result of 8 or below 0 counts as no path, so the link is dropped and mode 2 takes
            // over.
            if (idx == 8 || idx < 0) {
                this.sizeClass = 2;
                this.linkTarget = null;
                this.retarget();
            } else {
                Cell t = this.tile.neighbors[idx];
                this.target = t;
                Cell c = this.tile;
                this.attackFrom = c;
                this.lastTarget = c;
                Game g = Game.instance;
                g.entityList3.add(this);
            }
        } else if (this.sizeClass == 2) {
            this.retarget();
        }
    }

    @Override
    void readFrom(DataInputStream in, int encoding) throws IOException {
        super.readFrom(in, encoding);
        // Mirrors writeTo: the byte selects a SectorManager in layerList.actions, and the int is
        // the key it resolves.
        if (this.sizeClass == 1) {
            int layer = in.read();
            int key = in.readInt();
            Game g = Game.instance;
            SectorManager lay = (SectorManager) g.layerList.actions.get(layer);
            this.linkTarget = lay.findChunk(key);
        } else {
            this.linkTarget = null;
        }
    }

    @Override
    void chooseAction() {
        int dir = this.findAttackPath();
        // A result of 0 to 3 starts a direct attack; 10 and above means stepping toward neighbour
        // dir - 10, so 12 targets neighbours[2]; any other value falls back to the link or to
        // retargeting.
        if (dir >= 0 && dir < 4) {
            this.currentIndex = 2;
            this.cooldown = this.maxDelay;
            this.sizeClass = 1;
            Game g = Game.instance;
            this.linkTarget = g.focusCell;
            if (g.canAct()) {
                this.attackNearest();
            }
        } else if (dir >= 10) {
            // A second step result right after a step sets the cooldown to maxDelay minus what
            // remains and clears currentIndex instead of stepping again.
            if (this.currentIndex == 1) {
                this.cooldown = this.maxDelay - this.cooldown;
                this.currentIndex = -1;
            } else {
                this.sizeClass = 1;
                Game g = Game.instance;
                this.linkTarget = g.focusCell;
                Cell t = this.tile.neighbors[dir - 10];
                this.target = t;
                Cell c = this.tile;
                this.attackFrom = c;
                g.entityList3.add(this);
                this.currentIndex = 1;
                this.cooldown = this.minDelay;
            }
        } else {
            this.currentIndex = -1;
            this.cooldown = this.maxDelay;
            this.continueOrRetarget();
        }
    }

    @Override
    void writeTo(DataOutputStream out) throws IOException {
        super.writeTo(out);
        if (this.sizeClass == 1) {
            out.write(this.linkTarget.kind);
            out.writeInt(this.linkTarget.level);
        }
    }

    @Override
    int takeDamage(SpawnRecord st, int side) {
        // Only the unlinked modes react: the cell two steps along SWAP_ORDER[side] becomes the
        // link if both cells exist, and otherwise mode 2 is set.
        if (this.sizeClass == 0 || this.sizeClass == 2) {
            int dir = Game.SWAP_ORDER[side];
            Cell adj = this.tile.neighbors[dir];
            if (adj != null) {
                Cell adj2 = adj.neighbors[dir];
                if (adj2 != null) {
                    this.sizeClass = 1;
                    this.linkTarget = adj2;
                } else {
                    this.sizeClass = 2;
                    this.linkTarget = null;
                }
            } else {
                this.sizeClass = 2;
                this.linkTarget = null;
            }
        }
        return super.takeDamage(st, side);
    }
}
