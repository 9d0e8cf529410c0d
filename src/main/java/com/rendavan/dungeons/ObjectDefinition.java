/*
 * Holds one object's stats, lighting and colour values, a flag-gated block of optional ints and
 * attachments, and 12 named plus 28 indexed held items, and moves them through a binary stream.
 * readFrom and writeTo walk the same field order. readFrom also consumes a leading kind byte that
 * writeTo leaves out, and takes the layout version as an argument rather than from the stream.
 * readFrom allocates itemSlots, which findEmptySlot, registerItems and writeTo index directly.
 * registerItems runs on a loaded object to place one table-assigned item and pass every held item
 * to the material table.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// An object definition with stats, flags and held items, read from and written to a data stream
class ObjectDefinition {
	int objectId;
	String label; // name string
	int kind;
	int rank;
	int alignment;
	int grade;
	int variant;
	int cost;
	int faction;
	int tier;
	/**
	 * Read and written as exactly five ints, the last values in the record after all item data.
	 */
	int[] trailingValues = new int[5];
	int lightLevel;
	int ambient;
	int threshold;
	int baseX;
	int baseY;
	int baseZ;
	int rotation;
	int scale;

	/**
	 * Raw flag byte from readFrom, sign-extended when bit 7 is set; writeTo rebuilds its own flag
	 * byte from the field values and never reads this one.
	 */
	int flagsByte;
	boolean isSolid; // flag bit 1
	int timeoutA; // only set if flag bit 7 set
	int timeoutB; // only set if flag bit 6 set
	int timeoutC; // only set if flag bit 5 set
	int timeoutD; // only set if flag bit 4 set
	int timeoutE; // only set if flag bit 3 set
	int timeoutF; // only set if flag bit 2 set

	int pitchLimit;
	int yawLimit;
	int rollLimit;

	/**
	 * readFrom fills exactly five entries, but writeTo writes frameIds.length entries, so this
	 * array must keep length 5 for a written record to read back; soundIds, animIds and effectIds
	 * follow the same rule.
	 */
	int[] frameIds = new int[5];

	int groupIndex;

	int baseHp;
	int mpMax;
	int xpReward;
	int strength;
	int agility;
	int energy;
	int mana;
	int stamina;
	int morale;
	int luck;
	int armor;

	int hitChance;
	int damage;
	int speed;

	int[] soundIds = new int[5];

	int[] animIds = new int[5];

	int[] effectIds = new int[5];

	int extraFlags;

	Attribute2[] attachments; // only allocated if flag bit 0 set

	// 28 item slots; a 28-bit integer in the stream flags which of them are filled
	Entity2[] itemSlots;

	Entity2 gloveSlot;

	Entity2 bootsSlot;

	Entity2 beltSlot;

	Entity2 cloakSlot;

	Entity2 amuletSlot;

	Entity2 ringSlot;

	Entity2 offhandSlot;

	Entity2 handSlot;

	Entity2 feetSlot;

	Entity2 legsSlot;

	Entity2 chestSlot;

	/**
	 * Each named slot owns one bit of the 16-bit slot mask, head 0x1, chest 0x2, legs 0x4, feet
	 * 0x8, hand 0x10, offhand 0x20, ring 0x40, amulet 0x80, cloak 0x100, belt 0x200, boots 0x400,
	 * glove 0x800; registerItems uses the same values as slot ids.
	 */
	Entity2 headSlot;

	// read as unsigned bytes
	int tintR;
	int tintG;
	int tintB;
	int tintA;

	/**
	 * Also unsigned bytes; writeByte keeps only the low 8 bits, so only 0..255 survives a write
	 * and read.
	 */
	int shadeR;
	int shadeG;

	float fogStart;
	float fogEnd;

	float lightX;
	float lightY;
	float lightZ;

	float lightRange;
	float spreadX;
	float spreadY;

	// returns the index of the first empty item slot, or -1
	int findEmptySlot() {
		// Scans from index 0, so the lowest free index wins; itemSlots must already be allocated,
		// as readFrom does.
		for (int i = 0; i < 28; i++) {
			if (itemSlots[i] == null)
				return i;
		}
		return -1;
	}

	// deserializes this definition; version selects the legacy layout of the slot flags
	void readFrom(DataInputStream stream, int version) throws IOException {
		// The kind byte comes first here, but writeTo starts at objectId, so whoever writes a
		// record must put this byte in front of it.
		kind = stream.readByte();
		objectId = stream.readInt();
		variant = stream.readShort();
		label = IoUtils.readUtf8String(stream);
		baseX = stream.readInt();
		baseY = stream.readInt();
		baseZ = stream.readInt();
		rotation = stream.readInt();
		scale = stream.readInt();
		lightLevel = stream.readInt();
		ambient = stream.readInt();
		threshold = stream.readInt();
		pitchLimit = stream.readInt();
		yawLimit = stream.readInt();
		rollLimit = stream.readInt();
		tintR = stream.readUnsignedByte();
		tintG = stream.readUnsignedByte();
		tintB = stream.readUnsignedByte();
		tintA = stream.readUnsignedByte();
		shadeR = stream.readUnsignedByte();
		shadeG = stream.readUnsignedByte();
		fogStart = stream.readFloat();
		fogEnd = stream.readFloat();
		lightX = stream.readFloat();
		lightY = stream.readFloat();
		lightZ = stream.readFloat();
		lightRange = stream.readFloat();
		spreadX = stream.readFloat();
		spreadY = stream.readFloat();
		groupIndex = stream.readInt();

		// Each of the four id arrays takes exactly five ints, so their positions in the stream are
		// fixed.
		int i;
		for (i = 0; i < 5; i++) {
			frameIds[i] = stream.readInt();
		}

		hitChance = stream.readInt();
		damage = stream.readInt();
		armor = stream.readInt();
		speed = stream.readInt();

		for (i = 0; i < 5; i++) {
			soundIds[i] = stream.readInt();
		}

		mana = stream.readInt();
		stamina = stream.readInt();
		energy = stream.readInt();
		morale = stream.readInt();

		for (i = 0; i < 5; i++) {
			animIds[i] = stream.readInt();
		}

		strength = stream.readInt();
		agility = stream.readInt();
		extraFlags = stream.readInt();
		luck = stream.readInt();

		for (i = 0; i < 5; i++) {
			effectIds[i] = stream.readInt();
		}

		baseHp = stream.readInt();
		mpMax = stream.readInt();
		xpReward = stream.readInt();
		// These five single bytes come back as 0..255, and at end of stream read() returns -1
		// instead of throwing.
		alignment = stream.read();
		faction = stream.read();
		tier = stream.read();
		rank = stream.read();
		grade = stream.read();
		cost = stream.readInt();

		// bit-flag byte: each set bit triggers reading one integer
		flagsByte = stream.readByte();
		// Only the low byte's bits are tested, so sign extension does no harm; a value whose bit
		// is clear is not read and keeps whatever the field held before.
		if ((flagsByte & 0x80) != 0)
			timeoutA = stream.readInt();
		if ((flagsByte & 0x40) != 0)
			timeoutB = stream.readInt();
		if ((flagsByte & 0x20) != 0)
			timeoutC = stream.readInt();
		if ((flagsByte & 0x10) != 0)
			timeoutD = stream.readInt();
		if ((flagsByte & 0x8) != 0)
			timeoutE = stream.readInt();
		if ((flagsByte & 0x4) != 0)
			timeoutF = stream.readInt();

		// Bit 1 carries isSolid directly and consumes no stream data.
		isSolid = (flagsByte & 0x2) != 0;

		if ((flagsByte & 0x1) != 0) {
			// The count is a signed byte, so a written count reads back as itself only in 0..127;
			// when bit 0 is clear, attachments keeps its previous value.
			int numAttachments = stream.readByte();
			attachments = new Attribute2[numAttachments];
			for (i = 0; i < numAttachments; i++) {
				attachments[i] = new Attribute2();
				attachments[i].read(stream);
			}
		}

		// 12 bits flagging which named slots were saved, then 28 bits for the item slots
		int specialFlags = stream.readUnsignedShort();
		// Both masks come before any item data, so every item follows in a single run once both
		// are known.
		int regularFlags = stream.readInt();

		// versions before 4 stored the low 10 slot bits in reverse order
		if (version < 4) {
			// Shifting by 22 lifts bits 0..9 to bits 22..31 and drops bits 10..15, then the
			// reverse maps bit k to bit 9 - k. For example a legacy 0x200 becomes 0x1 (head) and
			// 0x1 becomes 0x200 (belt), while boots and glove can never be flagged.
			specialFlags = Integer.reverse(specialFlags << 22);
		}

		// Items are read in mask-bit order, head to glove, and each is read in full before the
		// next; writeTo emits them in the same order.
		if ((specialFlags & 0x1) != 0)
			headSlot = Entity2.readFrom(stream);
		if ((specialFlags & 0x2) != 0)
			chestSlot = Entity2.readFrom(stream);
		if ((specialFlags & 0x4) != 0)
			legsSlot = Entity2.readFrom(stream);
		if ((specialFlags & 0x8) != 0)
			feetSlot = Entity2.readFrom(stream);
		if ((specialFlags & 0x10) != 0)
			handSlot = Entity2.readFrom(stream);
		if ((specialFlags & 0x20) != 0)
			offhandSlot = Entity2.readFrom(stream);
		if ((specialFlags & 0x40) != 0)
			ringSlot = Entity2.readFrom(stream);
		if ((specialFlags & 0x80) != 0)
			amuletSlot = Entity2.readFrom(stream);
		if ((specialFlags & 0x100) != 0)
			cloakSlot = Entity2.readFrom(stream);
		if ((specialFlags & 0x200) != 0)
			beltSlot = Entity2.readFrom(stream);
		if ((specialFlags & 0x400) != 0)
			bootsSlot = Entity2.readFrom(stream);
		if ((specialFlags & 0x800) != 0)
			gloveSlot = Entity2.readFrom(stream);

		// A new array replaces any earlier one on each read, so unflagged slots always end up
		// null.
		itemSlots = new Entity2[28];
		// Slot 0 maps to bit 27 and slot 27 to bit 0, matching writeTo, which shifts left per
		// slot. For example a mask of 0x8000001 loads slots 0 and 27 only.
		int bitMask = 0x8000000;
		for (i = 0; i < 28; i++) {
			if ((regularFlags & bitMask) != 0) {
				itemSlots[i] = Entity2.readFrom(stream);
			} else {
				itemSlots[i] = null;
			}
			bitMask >>= 1;
		}

		// 5 trailing integers
		for (i = 0; i < 5; i++) {
			// These follow all item data, so every item must be consumed in full first.
			trailingValues[i] = stream.readInt();
		}
	}

	// places the table entry's item for this object into its named slot or the first free
	// item slot (entry kind 1 on success, -1 if nothing was free), then passes every held
	// item to the material table
	void registerItems(SlotTable2 table, MaterialTable materials) {
		// findById returns the first entry whose posX equals objectId, or null; with no table or
		// no match only the material pass below runs.
		Cell2 entryResult = null;
		if (table != null)
			entryResult = table.findById(objectId);

		if (entryResult != null) {
			// The slot id is one mask bit from the named-slot list, and posZ is what the new item
			// is created from. For example posY 16 with handSlot empty creates handSlot and sets
			// kind to 1.
			int slotId = entryResult.posY;
			if (slotId == 1 && headSlot == null) {
				headSlot = Entity2.create(entryResult.posZ);
				entryResult.kind = 1; // mark as placed
			} else if (slotId == 2 && chestSlot == null) {
				chestSlot = Entity2.create(entryResult.posZ);
				entryResult.kind = 1;
			} else if (slotId == 4 && legsSlot == null) {
				legsSlot = Entity2.create(entryResult.posZ);
				entryResult.kind = 1;
			} else if (slotId == 8 && feetSlot == null) {
				feetSlot = Entity2.create(entryResult.posZ);
				entryResult.kind = 1;
			} else if (slotId == 16 && handSlot == null) {
				handSlot = Entity2.create(entryResult.posZ);
				entryResult.kind = 1;
			} else if (slotId == 32 && offhandSlot == null) {
				offhandSlot = Entity2.create(entryResult.posZ);
				entryResult.kind = 1;
			} else if (slotId == 64 && ringSlot == null) {
				ringSlot = Entity2.create(entryResult.posZ);
				entryResult.kind = 1;
			} else if (slotId == 128 && amuletSlot == null) {
				amuletSlot = Entity2.create(entryResult.posZ);
				entryResult.kind = 1;
			} else if (slotId == 256 && cloakSlot == null) {
				cloakSlot = Entity2.create(entryResult.posZ);
				entryResult.kind = 1;
			} else if (slotId == 512 && beltSlot == null) {
				beltSlot = Entity2.create(entryResult.posZ);
				entryResult.kind = 1;
			} else if (slotId == 1024 && bootsSlot == null) {
				bootsSlot = Entity2.create(entryResult.posZ);
				entryResult.kind = 1;
			} else if (slotId == 2048 && gloveSlot == null) {
				gloveSlot = Entity2.create(entryResult.posZ);
				entryResult.kind = 1;
			} else {
				// Reached when the id names no single slot bit (0 or 3, for example) or the named
				// slot is already taken; kind stays -1 only when all 28 item slots are full.
				entryResult.kind = -1;
				// fall back to the first empty item slot
				for (int i = 0; i < 28; i++) {
					if (itemSlots[i] == null) {
						entryResult.kind = 1;
						itemSlots[i] = Entity2.create(entryResult.posZ);
						break;
					}
				}
			}
		}

		// pass each existing held item to the material table
		if (materials != null) {
			// Only non-null items are passed, named slots first from head to glove, then item
			// slots by index, including any item placed above.
			if (headSlot != null) {
				materials.applyMaterial(headSlot);
			}
			if (chestSlot != null) {
				materials.applyMaterial(chestSlot);
			}
			if (legsSlot != null) {
				materials.applyMaterial(legsSlot);
			}
			if (feetSlot != null) {
				materials.applyMaterial(feetSlot);
			}
			if (handSlot != null) {
				materials.applyMaterial(handSlot);
			}
			if (offhandSlot != null) {
				materials.applyMaterial(offhandSlot);
			}
			if (ringSlot != null) {
				materials.applyMaterial(ringSlot);
			}
			if (amuletSlot != null) {
				materials.applyMaterial(amuletSlot);
			}
			if (cloakSlot != null) {
				materials.applyMaterial(cloakSlot);
			}
			if (beltSlot != null) {
				materials.applyMaterial(beltSlot);
			}
			if (bootsSlot != null) {
				materials.applyMaterial(bootsSlot);
			}
			if (gloveSlot != null) {
				materials.applyMaterial(gloveSlot);
			}
			for (int i = 0; i < 28; i++) {
				if (itemSlots[i] != null) {
					materials.applyMaterial(itemSlots[i]);
					// also apply materials to children inside ChildBlock/CompositeGroup
					if (itemSlots[i] instanceof ChildBlock) {
						// Only item slots are searched for children, one level deep; the loops
						// assume at least 9 children in a ChildBlock and 6 in a CompositeGroup,
						// and skip null entries.
						ChildBlock group = (ChildBlock) itemSlots[i];
						for (int j = 0; j < 9; j++) {
							if (group.children[j] != null) {
								materials.applyMaterial(group.children[j]);
							}
						}
					} else if (itemSlots[i] instanceof CompositeGroup) {
						CompositeGroup group = (CompositeGroup) itemSlots[i];
						for (int j = 0; j < 6; j++) {
							if (group.children[j] != null) {
								materials.applyMaterial(group.children[j]);
							}
						}
					}
				}
			}
		}
	}

	// serializes this object definition in the layout readFrom expects, without the leading kind byte
	void writeTo(DataOutputStream stream) throws IOException {
		// Field order from here must match readFrom exactly after its kind byte; moving any write
		// shifts every later field for the reader.
		stream.writeInt(objectId);
		stream.writeShort(variant);
		IoUtils.writeUtf8String(stream, label);
		stream.writeInt(baseX);
		stream.writeInt(baseY);
		stream.writeInt(baseZ);
		stream.writeInt(rotation);
		stream.writeInt(scale);
		stream.writeInt(lightLevel);
		stream.writeInt(ambient);
		stream.writeInt(threshold);
		stream.writeInt(pitchLimit);
		stream.writeInt(yawLimit);
		stream.writeInt(rollLimit);
		// writeByte keeps only the low 8 bits, which readUnsignedByte turns back into 0..255.
		stream.writeByte(tintR);
		stream.writeByte(tintG);
		stream.writeByte(tintB);
		stream.writeByte(tintA);
		stream.writeByte(shadeR);
		stream.writeByte(shadeG);
		stream.writeFloat(fogStart);
		stream.writeFloat(fogEnd);
		stream.writeFloat(lightX);
		stream.writeFloat(lightY);
		stream.writeFloat(lightZ);
		stream.writeFloat(lightRange);
		stream.writeFloat(spreadX);
		stream.writeFloat(spreadY);
		stream.writeInt(groupIndex);
		for (int i = 0; i < frameIds.length; i++) {
			stream.writeInt(frameIds[i]);
		}
		stream.writeInt(hitChance);
		stream.writeInt(damage);
		stream.writeInt(armor);
		stream.writeInt(speed);
		for (int i = 0; i < soundIds.length; i++) {
			stream.writeInt(soundIds[i]);
		}
		stream.writeInt(mana);
		stream.writeInt(stamina);
		stream.writeInt(energy);
		stream.writeInt(morale);
		for (int i = 0; i < animIds.length; i++) {
			stream.writeInt(animIds[i]);
		}
		stream.writeInt(strength);
		stream.writeInt(agility);
		stream.writeInt(extraFlags);
		stream.writeInt(luck);
		for (int i = 0; i < effectIds.length; i++) {
			stream.writeInt(effectIds[i]);
		}
		stream.writeInt(baseHp);
		stream.writeInt(mpMax);
		stream.writeInt(xpReward);
		// write(int) also emits only the low 8 bits, which read() returns unsigned.
		stream.write(alignment);
		stream.write(faction);
		stream.write(tier);
		stream.write(rank);
		stream.write(grade);
		stream.writeInt(cost);

		// A flag is set only for a positive timeout, so a zero or negative value is not written
		// and, when read back, leaves the field at its prior value (0 on a new object). For
		// example timeoutA 5 with isSolid set gives 0x82.
		int flags = 0;
		if (timeoutA > 0)
			flags |= 0x80;
		if (timeoutB > 0)
			flags |= 0x40;
		if (timeoutC > 0)
			flags |= 0x20;
		if (timeoutD > 0)
			flags |= 0x10;
		if (timeoutE > 0)
			flags |= 0x8;
		if (timeoutF > 0)
			flags |= 0x4;
		if (isSolid)
			flags |= 0x2;
		// An empty or null attachments array leaves bit 0 clear, so no count byte is written and
		// the reader leaves attachments untouched.
		int attachCount = 0;
		if (attachments != null) {
			attachCount = attachments.length;
			if (attachCount > 0)
				flags |= 0x1;
		}
		// The flag byte goes first, then the values in order A to F and then the attachments, the
		// order readFrom checks its bits in.
		stream.writeByte(flags);
		if (timeoutA > 0)
			stream.writeInt(timeoutA);
		if (timeoutB > 0)
			stream.writeInt(timeoutB);
		if (timeoutC > 0)
			stream.writeInt(timeoutC);
		if (timeoutD > 0)
			stream.writeInt(timeoutD);
		if (timeoutE > 0)
			stream.writeInt(timeoutE);
		if (timeoutF > 0)
			stream.writeInt(timeoutF);
		if (attachCount > 0) {
			stream.writeByte(attachCount);
			for (int i = 0; i < attachCount; i++) {
				attachments[i].write(stream);
			}
		}

		// Rebuilt from which named slots are filled, so the mask always matches the items written
		// below.
		int specialFlags = 0;
		if (headSlot != null)
			specialFlags |= 0x1;
		if (chestSlot != null)
			specialFlags |= 0x2;
		if (legsSlot != null)
			specialFlags |= 0x4;
		if (feetSlot != null)
			specialFlags |= 0x8;
		if (handSlot != null)
			specialFlags |= 0x10;
		if (offhandSlot != null)
			specialFlags |= 0x20;
		if (ringSlot != null)
			specialFlags |= 0x40;
		if (amuletSlot != null)
			specialFlags |= 0x80;
		if (cloakSlot != null)
			specialFlags |= 0x100;
		if (beltSlot != null)
			specialFlags |= 0x200;
		if (bootsSlot != null)
			specialFlags |= 0x400;
		if (gloveSlot != null)
			specialFlags |= 0x800;

		int regularFlags = 0;
		for (int i = 0; i < 28; i++) {
			// Shifting before setting each bit leaves slot 0 at bit 27 after 28 passes; for
			// example only slot 0 filled gives 0x8000000, only slot 27 gives 0x1.
			regularFlags <<= 1;
			if (itemSlots[i] != null)
				regularFlags |= 0x1;
		}

		// The short keeps the low 16 bits; the 12 named-slot bits fit, and readFrom reads it back
		// unsigned.
		stream.writeShort(specialFlags);
		stream.writeInt(regularFlags);

		// Named items are written in the bit order, head to glove, which readFrom expects for
		// version 4 and above.
		if (headSlot != null)
			headSlot.writeToStream(stream);
		if (chestSlot != null)
			chestSlot.writeToStream(stream);
		if (legsSlot != null)
			legsSlot.writeToStream(stream);
		if (feetSlot != null)
			feetSlot.writeToStream(stream);
		if (handSlot != null)
			handSlot.writeToStream(stream);
		if (offhandSlot != null)
			offhandSlot.writeToStream(stream);
		if (ringSlot != null)
			ringSlot.writeToStream(stream);
		if (amuletSlot != null)
			amuletSlot.writeToStream(stream);
		if (cloakSlot != null)
			cloakSlot.writeToStream(stream);
		if (beltSlot != null)
			beltSlot.writeToStream(stream);
		if (bootsSlot != null)
			bootsSlot.writeToStream(stream);
		if (gloveSlot != null)
			gloveSlot.writeToStream(stream);

		// Filled item slots are written by index with no separators, so the mask alone tells the
		// reader which slots they belong to.
		for (int i = 0; i < 28; i++) {
			if (itemSlots[i] != null)
				itemSlots[i].writeToStream(stream);
		}

		// Exactly five values are written, matching readFrom's fixed count.
		for (int i = 0; i < 5; i++) {
			stream.writeInt(trailingValues[i]);
		}
	}
}
