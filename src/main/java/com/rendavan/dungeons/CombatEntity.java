/*
 * Base for combat entities: create maps the category of a type id (from Game.getIndexBits) to one
 * of its subclasses, and read, readFrom and fromTemplate build an instance that way before filling
 * fields from a DataReader, a DataInputStream or a MapChunk. writeToStream writes the layout
 * readFrom reads: a flag word, the type id as a short, the parent fields, then hp, energy and
 * status, then the effect chain and buff when their presence bits are set. In the flag word the
 * low eight bits carry mask, bit 512 marks effects and bit 256 marks buff. applyUpdate overwrites
 * stats from a BarState and may grow the spawn entry list.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class CombatEntity extends TileMapData {
    /**
     * Full type id as passed to create; category and variant are derived from it through Game
     * helpers, and it is written back as a 16-bit short.
     */
    int typeId;
    int hp;
    /**
     * Zero matches any bits; only the low eight bits survive serialization because they share the
     * flag word with other bits.
     */
    int mask;
    int statusEffect = 0;
    /**
     * Only slot 0 with key 1 is read, by getBuffValue.
     */
    KeyValueRecord buff = null;
    EventNode effects = null;
    /**
     * Points at a node inside the effects chain; on the stream it is stored as that node's index
     * in the chain.
     */
    EventNode currentEffect = null;
    /**
     * Rescaled proportionally by scaleEnergyTo when the limit changes.
     */
    int energy = 20;

    void onLevel(int level) {
    }

    /**
     * Example: mask 6 with bits 4 gives true (bit 4 is shared), with bits 9 gives false; mask 0
     * gives true for any bits.
     */
    static boolean matchesMask(int mask, int bits) {
        return mask == 0 || (bits & mask) != 0;
    }

    boolean acceptsMask(int bits) {
        int mask = this.mask;
        return mask == 0 || (bits & mask) != 0;
    }

    /**
     * Passes the variant part of typeId to computeLimit; the base computeLimit ignores it and
     * gives 20.
     */
    int getDefaultLimit() {
        return computeLimit(Game.getFlagBits(this.typeId));
    }

    protected int computeLimit(int variant) {
        return 20;
    }

    /**
     * These bits are ORed with the mask and the 256/512 presence bits in writeToStream, so any
     * overlap with them would read back as mask or presence.
     */
    int getFlagBits() {
        return 0;
    }

    /**
     * Keeps the same fraction of the limit, clamped to 0..1. Example: energy 15, oldMax 20, newMax
     * 40 gives ratio 0.75 and energy 30. With oldMax 0, a positive energy gives Infinity, clamped
     * to 1 so energy becomes newMax, while energy 0 gives NaN and Math.round turns that into 0.
     */
    void scaleEnergyTo(int oldMax, int newMax) {
        float current = (float) this.energy;
        float oldLimit = (float) oldMax;
        float ratio = current / oldLimit;
        if (ratio > 1.0f) {
            ratio = 1.0f;
        } else if (ratio < 0.0f) {
            ratio = 0.0f;
        }
        this.energy = Math.round(ratio * ((float) newMax));
    }

    /**
     * Only TimedTrap, Cooldown and ModeSelector receive the variant; categories outside 1..32 fall
     * back to a no-argument TimedTrap. typeId is assigned after construction, so constructors
     * cannot see it.
     */
    static CombatEntity create(int typeId) {
        CombatEntity people;
        int category = Game.getIndexBits(typeId);
        int variant = Game.getFlagBits(typeId);
        switch (category) {
            case 1:
                people = new TimedTrap(variant);
                break;
            case 2:
                people = new Cooldown(variant);
                break;
            case 3:
                people = new Fighter();
                break;
            case 4:
                people = new Slime();
                break;
            case 5:
                people = new FullCapacity();
                break;
            case 6:
                people = new ModeSelector(variant);
                break;
            case 7:
                people = new Golem2();
                break;
            case 8:
                people = new MidRangeStat();
                break;
            case 9:
                people = new ShortRangeUnit();
                break;
            case 10:
                people = new Goblin();
                break;
            case 11:
                people = new ShortRangeStat();
                break;
            case 12:
                people = new MediumEnemy();
                break;
            case 13:
                people = new LightEnemyStats();
                break;
            case 14:
                people = new LargeStorage();
                break;
            case 15:
                people = new RareBonusItem();
                break;
            case 16:
                people = new BasicBonusItem();
                break;
            case 17:
                people = new LongRangeStat();
                break;
            case 18:
                people = new StateUnit();
                break;
            case 19:
                people = new ScoreTwoHundred();
                break;
            case 20:
                people = new Bat();
                break;
            case 21:
                people = new HugeStorage();
                break;
            case 22:
                people = new HeavyEnemyStats();
                break;
            case 23:
                people = new ArmedMinion();
                break;
            case 24:
                people = new LongRangeWeapon();
                break;
            case 25:
                people = new ParticleCapacity();
                break;
            case 26:
                people = new ShortDelay();
                break;
            case 27:
                people = new Tank();
                break;
            case 28:
                people = new Orc();
                break;
            case 29:
                people = new ScoreSeven();
                break;
            case 30:
                people = new FixedLimiter();
                break;
            case 31:
                people = new LongRangeUnit();
                break;
            case 32:
                people = new Turret();
                break;
            default:
                people = new TimedTrap();
                break;
        }
        people.typeId = typeId;
        return people;
    }

    /**
     * Buffer layout: flag word, unsigned-short type id, then whatever loadFields of the created
     * subclass reads.
     */
    static CombatEntity read(DataReader dataReader) throws IOException {
        int flags = dataReader.readInt();
        int typeId = dataReader.readUnsignedShort();
        CombatEntity create = create(typeId);
        create.loadFields(dataReader, flags, typeId);
        return create;
    }

    /**
     * Builds one spawn entry at 0,0 with type 0 and the chunk's count as its parameter; a buff is
     * attached only when buffValue is positive, under key 1, the key getBuffValue looks for.
     */
    static final CombatEntity fromTemplate(MapChunk mapChunk) {
        CombatEntity create = create(mapChunk.typeId);
        create.hp = mapChunk.hp;
        create.mask = mapChunk.mask;
        create.levelId = mapChunk.id;
        create.entryCount = 1;
        create.entries = new SpawnEntry[1];
        create.entries[0] = new SpawnEntry();
        create.entries[0].startX = 0;
        create.entries[0].startY = 0;
        create.entries[0].spawnType = 0;
        create.entries[0].spawnParam = mapChunk.count;
        create.flags = mapChunk.kind;
        create.gravity = mapChunk.minX;
        create.friction = mapChunk.minY;
        create.jumpPower = mapChunk.minZ;
        create.moveSpeed = mapChunk.maxX;
        create.maxSpeed = mapChunk.maxY;
        create.turnRate = mapChunk.maxZ;
        create.dashSpeed = mapChunk.radius;
        if (mapChunk.buffValue > 0) {
            KeyValueRecord keyValueRecord = new KeyValueRecord();
            keyValueRecord.keys[0] = 1;
            keyValueRecord.values[0] = mapChunk.buffValue;
            create.buff = keyValueRecord;
        }
        return create;
    }

    /**
     * Stream counterpart of read; it consumes exactly what writeToStream produces, with readFields
     * dispatched to the created subclass.
     */
    static CombatEntity readFrom(DataInputStream dataInputStream) throws IOException {
        int readInt = dataInputStream.readInt();
        int readUnsignedShort = dataInputStream.readUnsignedShort();
        CombatEntity create = create(readUnsignedShort);
        create.readFields(dataInputStream, readInt, readUnsignedShort);
        return create;
    }

    /**
     * Order hp, energy, status must match readStats; write(int) keeps only the low byte of
     * statusEffect.
     */
    void writeStats(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(this.hp);
        dataOutputStream.writeInt(this.energy);
        dataOutputStream.write(this.statusEffect);
    }

    int getBuffValue() {
        KeyValueRecord keyValueRecord = this.buff;
        if (keyValueRecord == null || keyValueRecord.keys[0] != 1) {
            return 0;
        }
        return this.buff.values[0];
    }

    /**
     * A negative level skips onLevel and a negative spawnParam leaves the entries alone. With one
     * entry, the list grows to two, and the new entry sits at startX 2 and one row below the
     * first; with two, only the second entry's parameter changes; other counts are untouched.
     * Returns this for chaining.
     */
    CombatEntity applyUpdate(BarState barState) {
        if (barState.level >= 0) {
            onLevel(barState.level);
        }
        this.hp = barState.hp;
        this.gravity = barState.minX;
        this.friction = barState.minY;
        this.jumpPower = barState.minZ;
        this.moveSpeed = barState.maxX;
        this.maxSpeed = barState.maxY;
        this.turnRate = barState.maxZ;
        this.dashSpeed = barState.radius;
        this.mask = barState.mask;
        this.levelId = barState.id;
        this.flags = barState.kind;
        int spawnParam = barState.spawnParam;
        if (spawnParam >= 0) {
            int count = this.entryCount;
            if (count == 1) {
                // Reads entries[0], so a count of 1 needs a non-null entries array.
                this.entries = new SpawnEntry[]{this.entries[0], new SpawnEntry()};
                this.entries[1].startY = this.entries[0].startY + 1;
                this.entries[1].spawnParam = barState.spawnParam;
                this.entries[1].startX = 2;
                this.entries[1].spawnType = 0;
                this.entryCount = 2;
            } else if (count == 2) {
                this.entries[1].spawnParam = spawnParam;
            }
        }
        return this;
    }

    void readStats(DataInputStream dataInputStream, int flags) throws IOException {
        this.hp = dataInputStream.readInt();
        // The mask comes from the flag word, not from the stream.
        this.mask = flags & 255;
        this.energy = dataInputStream.readInt();
        this.statusEffect = dataInputStream.read();
    }

    /**
     * The buffer form carries only hp, so energy and statusEffect keep their defaults of 20 and 0.
     */
    void loadStats(DataReader dataReader, int flags) throws IOException {
        this.hp = dataReader.readInt();
        this.mask = flags & 255;
    }

    /**
     * Parent fields, stats, effects, then buff: this order must stay in step with writeToStream.
     */
    void readFields(DataInputStream dataInputStream, int flags, int typeId) throws IOException {
        super.readFromStream(dataInputStream);
        readStats(dataInputStream, flags);
        if ((flags & 512) != 0) {
            this.effects = EventNode.readChainFromStream(dataInputStream);
            // Index of currentEffect in the chain; a negative value leaves it null. Example: 2
            // walks two next links and selects the third node.
            short readShort = dataInputStream.readShort();
            if (readShort >= 0) {
                EventNode eventNode = this.effects;
                for (int i = 0; i < readShort; i++) {
                    eventNode = eventNode.next;
                }
                this.currentEffect = eventNode;
            }
        }
        if ((flags & 256) != 0) {
            this.buff = KeyValueRecord.read(dataInputStream);
        }
    }

    void loadFields(DataReader dataReader, int flags, int typeId) throws IOException {
        super.readFromBuffer(dataReader);
        loadStats(dataReader, flags);
        if ((flags & 512) != 0) {
            this.effects = EventNode.readChain(dataReader);
            // The buffer form stores no index, so the current effect starts at the chain head.
            this.currentEffect = this.effects;
        }
        if ((flags & 256) != 0) {
            this.buff = KeyValueRecord.createFrom(dataReader);
        }
    }

    @Override
    void writeToStream(DataOutputStream dataOutputStream) throws IOException {
        int typeId = this.typeId;
        // Example: mask 5 with effects and buff present gives 5 | 512 | 256 = 773, plus any
        // subclass bits.
        int flagBits = getFlagBits() | (this.mask & 255);
        if (this.effects != null) {
            flagBits |= 512;
        }
        if (this.buff != null) {
            flagBits |= 256;
        }
        dataOutputStream.writeInt(flagBits);
        // Read back as an unsigned short, so type ids 0..65535 round-trip.
        dataOutputStream.writeShort(typeId);
        super.writeToStream(dataOutputStream);
        writeStats(dataOutputStream);
        if (this.effects != null) {
            // The short written after the chain is what readFields uses as the currentEffect
            // index.
            int[] counter = {0};
            int writeChain = EventNode.writeChain(dataOutputStream, this.effects, this.currentEffect, counter);
            dataOutputStream.writeShort(writeChain);
        }
        KeyValueRecord keyValueRecord = this.buff;
        if (keyValueRecord != null) {
            keyValueRecord.write(dataOutputStream);
        }
    }
}
