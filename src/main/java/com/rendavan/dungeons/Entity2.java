/*
 * Entity record that is built from a scene attack frame or a projectile template, read from a
 * binary stream, and written back to a stream. Reading takes a leading flags int: allocate picks
 * the concrete class from it, then load or loadFrom fills the fields and keeps the low byte as
 * flagBits. Several paths resolve an asset type for hud.slots[typeIndex], either from the slot
 * owner or from a little-endian short in the hud asset file. That type decides which variant field
 * is set or serialized.
 */
package com.rendavan.dungeons;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class Entity2 extends TileMapData {
    int instanceId;
    int subtype;
    int flagBits;
    int typeIndex;

    KeyValueRecord overlay = null;
    int variant = -1;
    short shortVariant = 1;

    short subtypeTag = -1;

    /**
     * A zero flags value matches every mask; otherwise at least one bit must be shared. For
     * example, flagBits 0x06 matches mask 0x04 but not 0x01.
     */
    static boolean matchesFlags(int flags, int mask) {
        return flags == 0 || (flags & mask) != 0;
    }

    static Entity2 create(int index) {
        return build(index, 0f, 0f, 0f, 0f, 0f, 0f, 0.1f);
    }

    /**
     * Fills one spawn entry at the origin from attackFrames[index]: column becomes levelId, row
     * the spawnParam, previousIndex the flags and cost the typeIndex. The seven floats go to the
     * physics fields in parameter order.
     */
    private static Entity2 build(int index, float gravity, float friction, float
            jumpPower, float moveSpeed, float maxSpeed, float turnRate, float
            dashSpeed) {
        Entity2 entity = new Entity2();
        entity.levelId = Game.instance.scene.attackFrames[index].column;
        entity.entryCount = 1;
        entity.entries = new SpawnEntry[1];
        entity.entries[0] = new SpawnEntry();
        SpawnEntry entry = entity.entries[0];
        entry.startX = 0;
        entry.startY = 0;
        entry.spawnType = 0;
        entry.spawnParam =
            Game.instance.scene.attackFrames[index].row;
        entity.flags = Game.instance.scene.attackFrames[index].previousIndex;
        entity.gravity = gravity;
        entity.friction = friction;
        entity.jumpPower = jumpPower;
        entity.moveSpeed = moveSpeed;
        entity.maxSpeed = maxSpeed;
        entity.turnRate = turnRate;
        entity.dashSpeed = dashSpeed;
        entity.instanceId = 0;
        entity.typeIndex =
            Game.instance.scene.attackFrames[index].cost;
        entity.subtype = 0;
        return entity;
    }

    /**
     * The pose's posX through offset feed gravity through dashSpeed, in that order.
     */
    static Entity2 createFromData(int index, Pose pose) {
        return build(index, pose.posX, pose.posY, pose.scaleX,
                pose.scaleY, pose.rotation, pose.alpha, pose.offset);
    }

    /**
     * The same flags int picks the class and is passed on, so load sees exactly the bits allocate
     * used.
     */
    static Entity2 read(DataReader r) throws IOException {
        int flags = r.readInt();
        Entity2 e = allocate(flags);
        e.load(r, flags);
        return e;
    }

    /**
     * Copies the template fields one to one. A targetId of 0 or more adds an overlay keyed 2 that
     * holds targetId, the same form load builds for flag 0x100.
     */
    static Entity2 fromTemplate(Projectile2 template) {
        Entity2 entity = new Entity2();
        entity.flagBits = template.lifetime;
        entity.levelId = template.id;
        entity.entryCount = 1;
        entity.entries = new SpawnEntry[1];
        entity.entries[0] = new SpawnEntry();
        SpawnEntry entry = entity.entries[0];
        entry.startX = 0;
        entry.startY = 0;
        entry.spawnType = 0;
        entry.spawnParam = template.count;
        entity.flags = template.kind;
        entity.gravity = template.minX;
        entity.friction = template.minY;
        entity.jumpPower = template.minZ;
        entity.moveSpeed = template.maxX;
        entity.maxSpeed = template.maxY;
        entity.turnRate = template.maxZ;
        entity.dashSpeed = template.radius;
        entity.instanceId = template.damage;
        entity.typeIndex = template.speed;
        entity.subtype = 0;
        if (template.targetId >= 0) {
            KeyValueRecord kvr = new KeyValueRecord();
            entity.overlay = kvr;
            kvr.keys[0] = 2;
            kvr.values[0] = template.targetId;
        }
        LevelSlot slot = Game.instance.hud.slots[template.speed];
        int assetType = -1;
        // When the slot's count and state are both 0, the type comes from the hud asset file at
        // byte offset slot.time; otherwise it comes from the slot owner's type.
        if (slot.count == 0 && slot.state == 0) {
            try {
                DataInputStream is = new DataInputStream(new
                        BufferedInputStream(Game.instance.activity.getAssets().open
                        (Game.instance.hud.name)));
                IoUtils.skipDataBytes(is, slot.time);
                assetType = IoUtils.readLittleShort(is);
                is.close();
            } catch (IOException e) {}
        } else {
            assetType = slot.owner.type;
        }
        // Type 11 sets variant to 0, type 18 sets it to longDelays[0], and type 27 sets
        // shortVariant to 1; any other type keeps the defaults of -1 and 1.
        if (assetType == 11) {
            entity.variant = 0;
        } else if (assetType == 18) {
            entity.variant = DungeonCard.longDelays[0];
        } else if (assetType == 27) {
            entity.shortVariant = 1;
        }
        return entity;
    }

    static Entity2 readFrom(DataInputStream in) throws IOException {
        int flags = in.readInt();
        Entity2 entity = allocate(flags);
        entity.loadFrom(in, flags);
        return entity;
    }

    /**
     * 0x200 wins over 0x400. Only a plain Entity2 takes a subtype tag from the top byte, so flags
     * 0x05800000 give tag 5.
     */
    private static Entity2 allocate(int flags) {
        Entity2 entity;
        if ((flags & 0x200) != 0) {
            entity = new ChildBlock();
        } else if ((flags & 0x400) != 0) {
            entity = new CompositeGroup();
        } else {
            entity = new Entity2();
            if ((flags & 0x00800000) != 0) {
                entity.subtypeTag = (short) (flags >> 24);
            }
        }
        return entity;
    }

    @Override
    void writeToStream(DataOutputStream out) throws IOException {
        // Puts the tag back in the top byte beside marker bit 0x00800000, so tag 5 gives
        // 0x05800000; a negative tag adds no bits.
        int hasTag = subtypeTag >= 0 ? (0x00800000 | (subtypeTag << 24)) : 0;
        writeBody(out, hasTag);
    }

    boolean matches(int flags) {
        return matchesFlags(flagBits, flags);
    }

    /**
     * Copies the physics fields, flagBits and the first entry's startY, so both entities need
     * entries[0].
     */
    void copyFrom(Entity2 asset) {
        gravity = asset.gravity;
        friction = asset.friction;
        jumpPower = asset.jumpPower;
        moveSpeed = asset.moveSpeed;
        maxSpeed = asset.maxSpeed;
        turnRate = asset.turnRate;
        dashSpeed = asset.dashSpeed;
        entries[0].startY = asset.entries[0].startY;
        flagBits = asset.flagBits;
    }

    /**
     * The caller has already consumed the flags int. Unlike loadFrom, the 0x100 overlay here is
     * one int, read right after subtype and stored under key 2. Variants get defaults from the
     * asset type instead of being read.
     */
    void load(DataReader r, int flags) throws IOException {
        flagBits = flags & 0xff;
        super.readFromBuffer(r);
        instanceId = r.readInt();
        typeIndex = r.readShort();
        subtype = r.readShort();
        if ((flags & 0x100) != 0) {
            int val = r.readInt();
            KeyValueRecord kvr = new KeyValueRecord();
            overlay = kvr;
            kvr.keys[0] = 2;
            kvr.values[0] = val;
        }
        // Same asset-type lookup as fromTemplate, with read errors swallowed.
        LevelSlot slot =
            Game.instance.hud.slots[typeIndex];
        int assetType = -1;
        if (slot.count == 0 && slot.state == 0) {
            try {
                DataInputStream is = new DataInputStream(new
                        BufferedInputStream(Game.instance.activity.getAssets().open
                        (Game.instance.hud.name)));
                IoUtils.skipDataBytes(is, slot.time);
                assetType = IoUtils.readLittleShort(is);
                is.close();
            } catch (IOException e) {}
        } else {
            assetType = slot.owner.type;
        }
        if (assetType == 11) {
            variant = 0;
        } else if (assetType == 18) {
            variant = DungeonCard.longDelays[0];
        } else if (assetType == 27) {
            shortVariant = 1;
        }
    }

    /**
     * Reads in the order writeBody writes: base fields, instanceId, typeIndex, subtype, the
     * variant chosen by asset type, then the overlay when 0x100 is set.
     */
    void loadFrom(DataInputStream in, int flags) throws IOException {
        flagBits = flags & 0xff;
        super.readFromStream(in);
        instanceId = in.readInt();
        typeIndex = in.readShort();
        subtype = in.readShort();
        LevelSlot slot =
            Game.instance.hud.slots[typeIndex];
        int assetType = -1;
        // Here a failed asset read propagates as an IOException instead of leaving assetType at
        // -1.
        if (slot.count == 0 && slot.state == 0) {
            DataInputStream is = new DataInputStream(new
                    BufferedInputStream(Game.instance.activity.getAssets().open
                    (Game.instance.hud.name)));
            IoUtils.skipDataBytes(is, slot.time);
            assetType = IoUtils.readLittleShort(is);
            is.close();
        } else {
            assetType = slot.owner.type;
        }
        if (assetType == 11) {
            variant = in.readInt();
        } else if (assetType == 18) {
            variant = in.readInt();
        } else if (assetType == 27) {
            shortVariant = in.readShort();
        }
        if ((flags & 0x100) != 0) {
            overlay = KeyValueRecord.read(in);
        }
    }

    protected void writeBody(DataOutputStream out, int extraFlags) throws
            IOException {
        // The caller's extra bits are merged with flagBits, and 0x100 is added whenever an overlay
        // exists so the reader knows one follows.
        int f = extraFlags | flagBits;
        if (overlay != null) {
            f |= 0x100;
        }
        out.writeInt(f);
        super.writeToStream(out);
        out.writeInt(instanceId);
        out.writeShort(typeIndex);
        out.writeShort(subtype);
        LevelSlot slot =
            Game.instance.hud.slots[typeIndex];
        int assetType = -1;
        if (slot.count == 0 && slot.state == 0) {
            DataInputStream is = new DataInputStream(new
                    BufferedInputStream(Game.instance.activity.getAssets().open
                    (Game.instance.hud.name)));
            IoUtils.skipDataBytes(is, slot.time);
            assetType = IoUtils.readLittleShort(is);
            is.close();
        } else {
            assetType = slot.owner.type;
        }
        // The reader picks how many bytes to consume from the asset type it resolves for the same
        // typeIndex, so that lookup must give the same type on both sides.
        if (assetType == 11) {
            out.writeInt(variant);
        } else if (assetType == 18) {
            out.writeInt(variant);
        } else if (assetType == 27) {
            out.writeShort(shortVariant);
        }
        if (overlay != null) {
            overlay.write(out);
        }
    }
}
