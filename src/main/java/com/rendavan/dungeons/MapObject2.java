package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Abstract base for map objects with a position, an optional marker
 * reference and a spawn record, saved to and loaded from a data stream.
 */
abstract class MapObject2 {
    float posX;
    float posY;
    float posZ;
    float prevX;
    float prevY;
    Cell currentNode;
    SpawnRecord spawn;
    BaseMarker marker;
    int markerIndex;
    int soundId;
    float radius;
    int burstCount;

    /**
     * markerIndex and soundId start at -1. writeEntry stores markerIndex as one byte, so -1 reads
     * back as 255.
     */
    MapObject2() {
        marker = null;
        markerIndex = -1;
        soundId = -1;
        radius = 0;
    }

    /** Reads this object's per-subclass fields. */
    abstract void load(DataInputStream stream) throws IOException;

    /**
     * Reads the per-subclass fields, then the marker reference selected by
     * {@code kind}, then the base fields.
     */
    void readEntry(DataInputStream stream, int kind) throws IOException {
        // Field order must mirror writeEntry exactly: payload, marker reference, spawn record,
        // radius, soundId, posX, posY, posZ, then prevY before prevX.
        load(stream);
        // kind is matched as marker bits only: 0 means none, 256 (0x100) a deck, 768 (0x300) a
        // unit. Any other value is read as an enemy reference.
        if (kind == 0) {
            // no marker
        } else if (kind == 256) {
            marker = Game.instance.entityList;
            // read() returns one unsigned byte, so indices above 255 do not round-trip. At end of
            // stream it yields -1 instead of throwing.
            markerIndex = stream.read();
        } else if (kind == 768) {
            int actorIndex = stream.read();
            int sectorIndex = stream.read();
            int tileIndex = stream.readInt();
            marker = (BaseMarker) ((SectorManager) Game.instance.layerList.actions.get(sectorIndex)).findChunk(tileIndex).units.get(actorIndex);
        } else {
            int actorIndex = stream.read();
            int sectorIndex = stream.read();
            int tileIndex = stream.readInt();
            marker = (BaseMarker) ((SectorManager) Game.instance.layerList.actions.get(sectorIndex)).findChunk(tileIndex).gates.get(actorIndex);
        }
        spawn = Game.instance.readEntity(stream);
        radius = stream.readFloat();
        soundId = stream.readInt();
        posX = stream.readFloat();
        posY = stream.readFloat();
        posZ = stream.readFloat();
        prevY = stream.readFloat();
        prevX = stream.readFloat();
    }

    /** Leaves the current cell and releases the spawn record. */
    void stopMoving() {
        currentNode = null;
        Game.instance.dispatchEvent(spawn);
    }

    /** Releases the spawn record. */
    void stopAnimation() {
        Game.instance.dispatchEvent(spawn);
    }

    /** Advances this object by one frame. */
    abstract int update(long deltaMs);

    /** Hit-test against the square from low to high on both axes of the cell. */
    abstract int hitTest(float low, float high);

    abstract void turn(int direction);

    /** Kind id written into the saved entry. */
    abstract int getKind();

    /**
     * Classifies a point against the [0, 2] range on each axis:
     * 8 when inside both, otherwise a code for the surrounding region.
     */
    final int quadrant(float fx, float fy) {
        // Bounds are inclusive at 0 and 2. Codes by column (x<0, inside, x>2) and row (y<0,
        // inside, y>2) are 7 1 5 / 3 8 2 / 6 0 4. A NaN coordinate fails every test and lands on
        // the x>2 or y>2 side.
        if (fx >= 0.0f && fx <= 2.0f) {
            if (fy >= 0.0f && fy <= 2.0f) {
                return 8;
            }
            if (fy < 0.0f) {
                return 1;
            }
            return 0;
        }
        if (fx < 0.0f) {
            if (fy >= 0.0f && fy <= 2.0f) {
                return 3;
            }
            if (fy < 0.0f) {
                return 7;
            }
            return 6;
        }
        if (fy >= 0.0f && fy <= 2.0f) {
            return 2;
        }
        if (fy < 0.0f) {
            return 5;
        }
        return 4;
    }

    /**
     * Returns the axis with the larger absolute value in (posX, posY) —
     * 0/1 for Y, 2/3 for X, the odd value for the negative direction.
     */
    int dominantAxis() {
        // Ties go to X, so (0, 0) returns 2.
        boolean xLarger = Math.abs(posX) >= Math.abs(posY);
        if (xLarger) {
            return posX < 0f ? 3 : 2;
        }
        return posY < 0f ? 1 : 0;
    }

    /** Kind id tagged with 0x2000000 and the marker type bits. */
    int getKindFlags() {
        int kind = getKind();
        // Example: kind 5 with a Deck marker gives 0x2000105. A marker that is neither Deck nor
        // BattleUnit keeps just 0x2000000 | kind.
        int flags = 0x2000000 | kind;
        if (marker != null) {
            int markerFlags;
            if (marker instanceof Deck) {
                markerFlags = 0x2000100;
            } else {
                if (!(marker instanceof BattleUnit)) {
                    return flags;
                }
                markerFlags = 0x2000300;
            }
            flags = markerFlags | kind;
        }
        return flags;
    }

    /**
     * Writes the kind with marker type bits, the per-subclass payload,
     * the marker reference and the base fields.
     */
    void writeEntry(DataOutputStream stream) throws IOException {
        // The marker bits must match the kind values readEntry tests. writeShort keeps only the
        // low 16 bits.
        int kind = getKind();
        if (marker != null) {
            if (marker instanceof Deck) {
                kind |= 0x100;
            } else if (marker instanceof BattleUnit) {
                kind |= 0x300;
            } else {
                kind |= 0x200;
            }
        }
        stream.writeShort(kind);
        save(stream);
        if (marker != null) {
            if (marker instanceof Deck) {
                stream.write(markerIndex);
            } else if (marker instanceof BattleUnit) {
                BattleUnit modelUnit = (BattleUnit) marker;
                Cell node = modelUnit.tile;
                // indexOf gives -1 when the unit is missing from its cell's list. write() keeps
                // only the low 8 bits, so -1 becomes 255 and indices above 255 wrap.
                int idx = node.units.indexOf(modelUnit);
                stream.write(idx);
                stream.write(node.kind);
                stream.writeInt(node.level);
            } else {
                // Any marker other than Deck or BattleUnit is cast to ShooterEnemy, so any other
                // type throws ClassCastException.
                ShooterEnemy wave = (ShooterEnemy) marker;
                Cell node = wave.owner;
                int idx = node.gates.indexOf(wave);
                stream.write(idx);
                stream.write(node.kind);
                stream.writeInt(node.level);
            }
        }
        Game.instance.writeEvent(stream, spawn);
        stream.writeFloat(radius);
        stream.writeInt(soundId);
        stream.writeFloat(posX);
        stream.writeFloat(posY);
        stream.writeFloat(posZ);
        stream.writeFloat(prevY);
        stream.writeFloat(prevX);
    }

    /** Writes this object's per-subclass fields. */
    abstract void save(DataOutputStream stream) throws IOException;
}
