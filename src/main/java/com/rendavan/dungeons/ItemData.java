/*
 * Holds optional collections and objects for one item, applies incremental changes from a
 * LevelData record to them, and serializes them to and from a data stream. Most sections are
 * tracked by a presence bit in flagBits: the methods that first create a flagged list set its bit,
 * and the remove methods clear it when the last element goes, so write() and read() agree on which
 * sections follow the leading int. Tile events, animations, components and the gauge carry no bit;
 * read() sizes them from the Animation it is given. applyUpdate passes unmatched or new items to a
 * NetworkActionQueue, then binds the result to the parts of a SpriteBundle.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class ItemData
{
	/**
	 * In flagBits, each bit marks a serialized section: 1 entities, 2 layers, 4 triggers, 8
	 * actors, 0x10 script, 0x20 palette, 0x40 equipment, 0x80 tags, 0x100 switches, 0x200
	 * counters, 0x800 links.
	 */
	int flags, flagBits;
	/**
	 * Layers are read and written only when bit 2 is set; read() takes their number from
	 * graphic.offsets, and write() emits no count.
	 */
	SlotSet2[] layers;
	/**
	 * The concrete class of pathing picks its trailing form on the stream, and read() chooses that
	 * class from graphic.height.
	 */
	BinaryRecord pathing;
	// NOTE: when adding new data, you also need to add it to write() and read() along with its
	// flag bit (in list order)
	List triggers; // MapObjectRecord
	List switches; // SpawnRecord2
	List actors;
	List tags; // MapObject
	List equipment; // Entity2
	Pickup2 gauge; // gauge data (Pickup2)
	SegmentedPath script;
	BehaviorFactory palette;
	List entities; // Entity2
	List components; // ScriptedSlot
	List tileEvents; // PacketData
	List animations; // TileData
	List links; // OptionalValue
	List counters; // Marker

	/**
	 * Stores the entity as given; creating the list also sets bit 1 so write() emits the entity
	 * section.
	 */
	void addItem(Entity2 pop)
	{
		if ( entities == null )
		{
			flagBits |= 1;
			entities = new ArrayList<Entity2>();
		}
		entities.add(pop);
	}

	void addActor(CombatEntity dude)
	{
		if ( actors == null )
		{
			actors = new ArrayList<CombatEntity>();
			flagBits |= 8;
		}
		actors.add(dude);
	}

	/**
	 * Wraps the Extent in a new MapObjectRecord; bit 4 marks the trigger section.
	 */
	void addTrigger(Extent crate)
	{
		if ( triggers == null )
		{
			triggers = new ArrayList<MapObjectRecord>();
			flagBits |= 4;
		}
		triggers.add(new MapObjectRecord(crate));
	}

	/**
	 * No bit is set here, because tile events are unflagged and read() takes their count from
	 * graphic.frameCount.
	 */
	void addTileEvent(RawRecord mapChars)
	{
		if ( tileEvents == null )
		{
			tileEvents = new ArrayList<PacketData>();
		}
		tileEvents.add(new PacketData(mapChars));
	}

	/**
	 * Uses the same list and bit 1 as addItem, but stores an Entity2 built from the projectile
	 * template instead of an existing entity.
	 */
	void addEntity(Projectile2 check)
	{
		if ( entities == null )
		{
			entities = new ArrayList<Entity2>();
			flagBits |= 1;
		}
		entities.add(Entity2.fromTemplate(check));
	}

	void addSwitch(Stats3 newBomb)
	{
		if ( switches == null )
		{
			switches = new ArrayList<SpawnRecord2>();
			flagBits |= 0x100;
		}
		switches.add(new SpawnRecord2(newBomb));
	}

	/**
	 * Only the first gauge is kept; while one exists this call does nothing, and the gauge then
	 * changes only through applyGaugeChange.
	 */
	void setGauge(CountedTrigger added)
	{
		if ( gauge == null )
		{
			gauge = new Pickup2(added);
		}
	}

	/**
	 * Picks the slot class from the colour's bits: alpha bits 16777216 give ScriptedSlotValued;
	 * otherwise rgb bits 3 give a TimedEffectInstance, rgb bits 4 one built with 65536 (256 *
	 * 256), and any other value a plain ScriptedSlot.
	 */
	void addComponent(ColorValue tmpColor)
	{
		if ( components == null )
		{
			components = new ArrayList<ScriptedSlot>();
		}
		ScriptedSlot component;
		if ( tmpColor.getAlphaBits() == 16777216 )
		{
			component = new ScriptedSlotValued(tmpColor);
		}
		else
		{
			int rgbBits = tmpColor.getRgbBits();
			if ( rgbBits == 3 )
			{
				component = new TimedEffectInstance(tmpColor);
			}
			else if ( rgbBits == 4 )
			{
				component = new TimedEffectInstance(tmpColor, 256 * 256);
			}
			else
			{
				component = new ScriptedSlot(tmpColor);
			}
		}
		components.add(component);
	}

	void addAnimation(Size extraAnim)
	{
		if ( animations == null )
		{
			animations = new ArrayList<TileData>();
		}
		animations.add(new TileData(extraAnim));
	}

	/**
	 * Ignores slots whose kind is not 3. A kind-3 slot always appends one entry, a null when it
	 * has no icon, so each kind-3 slot keeps its position in the list.
	 */
	void addEquipment(ItemSlot slot)
	{
		if ( slot.kind() == 3 )
		{
			if ( equipment == null )
			{
				equipment = new ArrayList<Entity2>();
				flagBits |= 0x40;
			}
			Pose eq = slot.icon;
			if ( eq != null )
			{
				equipment.add(Entity2.createFromData(21, eq));
			}
			else
			{
				equipment.add(null);
			}
		}
	}

	/**
	 * Finds the first entity with the same typeIndex whose gravity, friction and jumpPower are
	 * near chk's by MathUtil.isNear. It copies chk's state into that entity and returns its index,
	 * or returns -1 when the list is absent or nothing matches.
	 */
	int indexOfEntity(Entity2 chk)
	{
		if ( entities != null )
		{
			final int count = entities.size();
			for ( int i = 0; i < count; i++ )
			{
				Entity2 exp = (Entity2)entities.get(i);
				if ( exp.typeIndex == chk.typeIndex &&
					MathUtil.isNear(exp.gravity, exp.friction, exp.jumpPower, chk.gravity, chk.friction, chk.jumpPower) )
				{
					exp.copyFrom(chk);
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Matches on typeId, hp, mask and buff value, lets the match apply chk, and puts the returned
	 * object in the list if it differs from the old one. Returns 1 for any match and -1 otherwise;
	 * callers here only test for a negative value.
	 */
	int indexOfActor(BarState chk)
	{
		if ( actors != null )
		{
			final int count = actors.size();
			for ( int i = 0; i < count; i++ )
			{
				CombatEntity exp = (CombatEntity)actors.get(i);
				if ( exp.typeId == chk.typeId && exp.hp == chk.hp &&
					exp.mask == chk.mask && exp.getBuffValue() == chk.buffValue )
				{
					CombatEntity tmpExp = exp.applyUpdate(chk);
					if ( tmpExp != exp )
					{
						actors.set(i, tmpExp);
					}
					return 1;
				}
			}
		}
		return -1;
	}

	/**
	 * Retypes the gauge from chg.index to chg.index2 only when a gauge exists and its type equals
	 * chg.index.
	 */
	void applyGaugeChange(IndexedSlot chg)
	{
		if ( gauge == null || gauge.type != chg.index )
		{
			return;
		}
		gauge.type = chg.index2;
	}

	/**
	 * Updates only the first animation whose kind equals data.x. A negative y or z leaves that
	 * field alone; for example (5, -1, 2) keeps kind 5, sets extra2 to 2 and, since 2 is 1 or 2,
	 * resets the type to 0.
	 */
	void applyAnimationChange(Point3 data)
	{
		if ( animations == null )
		{
			return;
		}
		final int count = animations.size();
		for ( int i = 0; i < count; i++ )
		{
			if ( ((TileData)animations.get(i)).kind == data.x )
			{
				TileData extraAnim = (TileData)animations.get(i);
				if ( data.y >= 0 )
				{
					extraAnim.kind = data.y;
				}
				if ( data.z >= 0 )
				{
					extraAnim.extra2 = data.z;
					int value = data.z;
					if ( value == 1 || value == 2 )
					{
						extraAnim.setType(0);
					}
				}
				break;
			}
		}
	}

	/**
	 * Applies each section of the level record in a fixed order, then binds the result to the
	 * bundle's parts; either argument may be null. Later steps see earlier effects: portals are
	 * matched against entities already changed by chests, and pickups are added after the script
	 * clamp, so this call does not confine them.
	 */
	void applyUpdate(LevelData lump, SpriteBundle bundle, NetworkActionQueue diff)
	{
		if ( lump != null )
		{
			// Each door removes at most one tile event, the first whose objectId equals its gridX.
			// stay tracks the shrinking size so the inner loop stays in bounds, and when it
			// reaches zero the list is dropped to null.
			if ( lump.doors != null && tileEvents != null )
			{
				final int count = lump.doors.length;
				int stay = tileEvents.size();
				for ( int i = 0; i < count; i++ )
				{
					for ( int j = 0; j < stay; j++ )
					{
						if ( ( (PacketData)tileEvents.get(j) ).objectId == lump.
							doors[i].gridX )
						{
							tileEvents.remove(j);
							stay--;
							break;
						}
					}
					if ( stay == 0 )
					{
						tileEvents = null;
						break;
					}
				}
			}
			// New tile events are appended after the door removals, so doors in the same record
			// cannot remove them.
			if ( lump.tiles != null )
			{
				final int count = lump.tiles.length;
				for ( int i = 0; i < count; i++ )
				{
					addTileEvent(lump.tiles[i]);
				}
			}
			// Spawns edit existing animations before the switches below append new ones.
			if ( lump.spawns != null && animations != null )
			{
				final int count = lump.spawns.length;
				for ( int i = 0; i < count; i++ )
				{
					applyAnimationChange(lump.spawns[i]);
				}
			}
			if ( lump.switches != null )
			{
				final int count = lump.switches.length;
				for ( int i = 0; i < count; i++ )
				{
					addAnimation(lump.switches[i]);
				}
			}
			// The player field picks the gauge operation by its class: a CountedTrigger creates
			// the gauge if none exists, an IndexedSlot retypes it, and any other class is ignored.
			if ( lump.player != null )
			{
				if ( lump.player instanceof CountedTrigger )
				{
					setGauge((CountedTrigger)lump.player);
				}
				else if ( lump.player instanceof IndexedSlot )
				{
					applyGaugeChange((IndexedSlot)lump.player);
				}
			}
			if ( lump.traps != null )
			{
				final int count = lump.traps.length;
				for ( int i = 0; i < count; i++ )
				{
					addComponent(lump.traps[i]);
				}
			}
			if ( lump.springs != null )
			{
				final int count = lump.springs.length;
				for ( int i = 0; i < count; i++ )
				{
					addEquipment(lump.springs[i]);
				}
			}
			// A chest with non-negative colEnd goes to diff.handleSend; a negative colEnd removes
			// the first entity whose ids and seven fields equal the chest's, if there is one.
			if ( lump.chests != null )
			{
				final int count = lump.chests.length;
				for ( int i = 0; i < count; i++ )
				{
					BoundsRecord chk = lump.chests[i];
					if ( chk.colEnd >= 0 )
					{
						diff.handleSend(this, chk);
					}
					else
					{
						removeEntityMatching(chk);
					}
				}
			}
			// A portal that matches no entity is queued as an event target. A matched entity has
			// already been updated by indexOfEntity, and it is removed, with its index as the
			// hint, when diff.queueSend returns false.
			if ( lump.portals != null )
			{
				final int count = lump.portals.length;
				for ( int i = 0; i < count; i++ )
				{
					final int index = indexOfEntity(lump.portals[i]);
					if ( index < 0 )
					{
						diff.queueEventTarget(this, lump.portals[i]);
					}
					else
					{
						Entity2 pop = (Entity2)entities.get(index);
						if ( !diff.queueSend(this, pop) )
						{
							removeEntity(pop, index);
						}
					}
				}
			}
			// x (gravity) is kept between script.left and script.top, and y (friction) between
			// script.right and script.bottom.
			if ( lump.script != null && entities != null )
			{
				// confines entities to rectangle
				final int count = entities.size();
				for ( int i = 0; i < count; i++ )
				{
					Entity2 pop = (Entity2)entities.get(i);
					// The branches are exclusive per axis; for example, with left 0 and top 10,
					// gravity 12 becomes 10 and gravity -3 becomes 0.
					if ( pop.gravity > lump.script.top )
					{
						pop.gravity = lump.script.top;
					}
					else if ( pop.gravity < lump.script.left )
					{
						pop.gravity = lump.script.left;
					}
					if ( pop.friction > lump.script.bottom )
					{
						pop.friction = lump.script.bottom;
					}
					else if ( pop.friction < lump.script.right )
					{
						pop.friction = lump.script.right;
					}
				}
			}
			// A pickup with non-negative sourceId is stored through addEntity only if
			// diff.handleResult accepts it; otherwise a new entity is built from it and kept
			// through addItem only if diff.queueSend accepts it.
			if ( lump.pickups != null )
			{
				final int count = lump.pickups.length;
				for ( int i = 0; i < count; i++ )
				{
					Projectile2 chk = lump.pickups[i];
					if ( chk.sourceId >= 0 )
					{
						if ( diff.handleResult(this, chk) )
						{
							addEntity(lump.pickups[i]);
						}
					}
					else
					{
						Entity2 pop = Entity2.fromTemplate(chk);
						if ( diff.queueSend(this, pop) )
						{
							addItem(pop);
						}
					}
				}
			}
			if ( triggers != null && lump.keys != null )
			{
				final int count = triggers.size();
				if ( count > 0 )
				{
					// The looping field of each key serves as a used marker: it is cleared for
					// every key first and set when the key updates a trigger, so no key updates
					// two triggers, and the outer loop stops once every key has been used.
					int changes = lump.keys.length;
					final int kLen = lump.keys.length;
					for ( int i = 0; i < kLen; i++ )
					{
						lump.keys[i].looping = false;
					}
					// each key updates at most one trigger
					for ( int i = 0; i < count && changes > 0; i++ )
					{
						MapObjectRecord box = (MapObjectRecord)triggers.get(i);
						for ( int j = 0; j < kLen; j++ )
						{
							TimedTrigger exp = lump.keys[j];
							if ( !exp.looping &&
								box.typeCode == exp.duration && box.id == exp.width &&
								box.gravity == exp.minX && box.friction == exp.minY && box.jumpPower == exp.minZ )
							{
								box.copyFrom(exp);
								lump.keys[j].looping = true;
								changes--;
								break;
							}
						}
					}
				}
			}
			// Lifts are appended after key matching, so keys in the same record do not update the
			// new triggers.
			if ( lump.lifts != null )
			{
				final int count = lump.lifts.length;
				for ( int i = 0; i < count; i++ )
				{
					addTrigger(lump.lifts[i]);
				}
			}
			// A gate removes the first actor matching its left, top and height; when none matches,
			// it is passed to diff.queueRequest.
			if ( lump.gates != null )
			{
				final int count = lump.gates.length;
				for ( int i = 0; i < count; i++ )
				{
					Rect3 chk = lump.gates[i];
					if ( removeActorMatching(chk) < 0 )
					{
						diff.queueRequest(this, lump.gates[i]);
					}
				}
			}
			// A block with no matching actor goes to diff.queueCancel; a matching actor has
			// already been updated by indexOfActor.
			if ( lump.blocks != null )
			{
				final int count = lump.blocks.length;
				for ( int i = 0; i < count; i++ )
				{
					BarState chk = lump.blocks[i];
					if ( indexOfActor(chk) < 0 )
					{
						diff.queueCancel(this, lump.blocks[i]);
					}
				}
			}
			// Each sign becomes a new CombatEntity, which is stored only when diff.queueEvent
			// accepts it.
			if ( lump.signs != null )
			{
				final int count = lump.signs.length;
				for ( int i = 0; i < count; i++ )
				{
					CombatEntity dude = CombatEntity.fromTemplate(lump.signs[i]);
					if ( diff.queueEvent(this, dude) )
					{
						addActor(dude);
					}
				}
			}
			if ( script != null && lump.scene != null )
			{
				script.applyState(lump.scene);
			}
			// A trigger is added only when an existing switch has the same id and flags as its
			// damage and range. sCount is fixed before the loop, so switches added here are not
			// scanned, and nothing is added when switches is null.
			if ( lump.triggers != null )
			{
				final int count = lump.triggers.length;
				final int sCount = switches != null ? switches.size() : 0;
				for ( int i = 0; i < count; i++ )
				{
					for ( int j = 0; j < sCount; j++ )
					{
						if ( ( (SpawnRecord2)switches.get(j) ).id ==
							lump.triggers[i].damage &&
							( (SpawnRecord2)switches.get(j) ).flags == lump.triggers[i].range )
						{
							addSwitch(lump.triggers[i]);
							break;
						}
					}
				}
			}
			// The music field picks the palette operation by class: a TileRecord creates a palette
			// only when none exists and sets bit 0x20, an EmptyLoader clears the palette and the
			// bit, and a TilePatch patches the existing palette.
			if ( lump.music != null )
			{
				if ( lump.music instanceof TileRecord )
				{
					if ( palette == null )
					{
						palette = BehaviorFactory.fromRecord((TileRecord)lump.music);
						flagBits |= 0x20;
					}
				}
				else if ( lump.music instanceof EmptyLoader )
				{
					// palette clear
					palette = null;
					flagBits &= ~0x20;
				}
				else if ( lump.music instanceof TilePatch )
				{
					palette.applyPatch((TilePatch)lump.music);
				}
			}
		}
		// The bundle pass runs after all record changes, so it binds the updated triggers, actors,
		// script, entities and layers.
		if ( bundle != null )
		{
			if ( triggers != null && bundle.animator != null )
			{
				final int count = triggers.size();
				for ( int i = 0; i < count; i++ )
				{
					bundle.animator.matchSlot((MapObjectRecord)triggers.get(i));
				}
			}
			if ( actors != null && bundle.renderer != null )
			{
				final int count = actors.size();
				for ( int i = 0; i < count; i++ )
				{
					bundle.renderer.applyEntry((CombatEntity)actors.get(i));
				}
			}
			if ( script != null && bundle.collider != null )
			{
				bundle.collider.register(script);
			}
			// Physics gets every entity, plus the non-null children of a ChildBlock (9 slots) or a
			// CompositeGroup (6 slots); layer slots are treated the same way, except that only
			// ChildBlock children are visited.
			if ( bundle.physics != null )
			{
				if ( entities != null )
				{
					final int count = entities.size();
					for ( int i = 0; i < count; i++ )
					{
						bundle.physics.applyMaterial((Entity2)entities.get(i));
						if ( entities.get(i) instanceof ChildBlock )
						{
							ChildBlock lift = (ChildBlock)entities.get(i);
							for ( int j = 0; j < 9; j++ )
							{
								if ( lift.children[j] != null )
								{
									bundle.physics.applyMaterial(lift.children[j]);
								}
							}
						}
						else if ( entities.get(i) instanceof CompositeGroup )
						{
							CompositeGroup obst = (CompositeGroup)entities.get(i);
							for ( int j = 0; j < 6; j++ )
							{
								if ( obst.children[j] != null )
								{
									bundle.physics.applyMaterial(obst.children[j]);
								}
							}
						}
					}
				}
				if ( layers != null )
				{
					final int lCount = layers.length;
					for ( int j = 0; j < lCount; j++ )
					{
						final int rowCount = layers[j].slots.length;
						for ( int i = 0; i < rowCount; i++ )
						{
							if ( layers[j].slots[i] != null )
							{
								bundle.physics.applyMaterial(layers[j].slots[i]);
								if ( layers[j].slots[i] instanceof ChildBlock )
								{
									ChildBlock lift = (ChildBlock)layers[j].slots[i];
									for ( int k = 0; k < 9; k++ )
									{
										if ( lift.children[k] != null )
										{
											bundle.physics.applyMaterial(lift.children[k]);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the sections in the order write() emits them. After the flag word come the unflagged
	 * tile events, animations, components and gauge, whose counts or presence come from graphic
	 * because the stream does not hold them, so graphic must describe the same counts the writer
	 * had.
	 */
	void read(DataInputStream src, Animation graphic)
		throws IOException
	{
		flagBits = src.readInt();
		if ( graphic.frameCount > 0 )
		{
			tileEvents = new ArrayList<PacketData>();
			for ( int i = 0; i < graphic.frameCount; i++ )
			{
				PacketData chunk = new PacketData();
				chunk.read(src);
				tileEvents.add(chunk);
			}
		}
		if ( graphic.frameDelay > 0 )
		{
			animations = new ArrayList<TileData>();
			for ( int i = 0; i < graphic.frameDelay; i++ )
			{
				TileData animation = new TileData();
				animation.read(src);
				animations.add(animation);
			}
		}
		if ( graphic.frameIndices != null )
		{
			final int scriptCount = graphic.frameIndices.length;
			components = new ArrayList<ScriptedSlot>();
			for ( int i = 0; i < scriptCount; i++ )
			{
				final int bits = graphic.frameIndices[i];
				ScriptedSlot component;
				// The low 16 bits pick the class: 1 gives ScriptedSlotValued, 2 a
				// TimedEffectInstance given the high bits, and any other value a plain
				// ScriptedSlot; for example, 0x20002 gives a TimedEffectInstance built with
				// 0x20000.
				switch ( bits & 0xFFFF )
				{
				case 1:
					component = new ScriptedSlotValued();
					break;
				case 2:
					component = new TimedEffectInstance(bits & ~0xFFFF);
					break;
				default:
					component = new ScriptedSlot();
				}
				component.read(src);
				components.add(component);
			}
		}
		// The gauge is present whenever graphic.looping is true; no flag bit records it.
		if ( graphic.looping )
		{
			gauge = new Pickup2();
			gauge.read(src);
		}
		if ( (flagBits & 1) != 0 )
		{
			int pSize = src.readInt();
			entities = new ArrayList<Entity2>();
			for ( int i = 0; i < pSize; i++ )
			{
				Entity2 pop = Entity2.readFrom(src);
				entities.add(pop);
			}
		}
		if ( (flagBits & 2) != 0 )
		{
			final int lCount = graphic.offsets.length;
			layers = new SlotSet2[lCount];
			for ( int i = 0; i < lCount; i++ )
			{
				layers[i] = new SlotSet2(graphic.offsets[i]);
				layers[i].readFrom(src);
			}
		}
		if ( (flagBits & 4) != 0 )
		{
			// Triggers and actors use a one-byte count, matching the writeByte in write().
			byte tSize = src.readByte();
			triggers = new ArrayList<MapObjectRecord>();
			for ( int i = 0; i < tSize; i++ )
			{
				MapObjectRecord box = new MapObjectRecord();
				box.readFromStream(src);
				triggers.add(box);
			}
		}
		if ( (flagBits & 8) != 0 )
		{
			byte aSize = src.readByte();
			actors = new ArrayList<CombatEntity>();
			for ( int i = 0; i < aSize; i++ )
			{
				CombatEntity dude = CombatEntity.readFrom(src);
				actors.add(dude);
			}
		}
		if ( (flagBits & 0x10) != 0 )
		{
			script = SegmentedPath.fromStream(src);
		}
		if ( (flagBits & 32) != 0 )
		{
			// The low 4 bits select the factory kind, and the high 4 bits go to read; for example,
			// 0x23 creates kind 3 and passes 0x20.
			int paletteBits = src.readByte();
			palette = BehaviorFactory.create(paletteBits & 15);
			palette.read(src, paletteBits & 240);
		}
		if ( (flagBits & 0x40) != 0 )
		{
			// One presence bit per duration-3 entry, in order. Absent entries are restored as
			// nulls, so each entry keeps its position.
			byte eqBits = src.readByte();
			equipment = new ArrayList<Entity2>();
			// For example, with durations {3, 2, 3} and eqBits 0b10, the first kind-3 entry is
			// null and the second is read.
			int bitValue = 1;
			final int eqCount = graphic.durations.length;
			for ( int i = 0; i < eqCount; i++ )
			{
				if ( graphic.durations[i] == 3 )
				{
					if ( ( eqBits & bitValue ) != 0 )
					{
						Entity2 value = Entity2.readFrom(src);
						equipment.add(value);
					}
					else
					{
						equipment.add(null);
					}
					bitValue <<= 1;
				}
			}
		}
		if ( (flagBits & 0x80) != 0 )
		{
			// Tags, switches and links use unsigned byte counts, so each holds at most 255
			// entries.
			int pSize = src.readUnsignedByte();
			tags = new ArrayList<MapObject>();
			for ( int i = 0; i < pSize; i++ )
			{
				MapObject pop = MapObject.read(src);
				tags.add(pop);
			}
		}
		if ( (flagBits & 0x100) != 0 )
		{
			int sSize = src.readUnsignedByte();
			switches = new ArrayList<SpawnRecord2>();
			for ( int i = 0; i < sSize; i++ )
			{
				switches.add(SpawnRecord2.fromStream(src));
			}
		}
		if ( (flagBits & 0x200) != 0 )
		{
			// Counters have no count on the stream; one int is read for each duration-2 entry in
			// graphic.durations.
			counters = new ArrayList<Marker>();
			final int eqCount = graphic.durations.length;
			for ( int i = 0; i < eqCount; i++ )
			{
				if ( graphic.durations[i] == 2 )
				{
					Marker trans = new Marker();
					trans.index = src.readInt();
					counters.add(trans);
				}
			}
		}
		if ( (flagBits & 0x800) != 0 )
		{
			int linkCount = src.readUnsignedByte();
			links = new ArrayList<OptionalValue>();
			for ( int i = 0; i < linkCount; i++ )
			{
				OptionalValue vertex = new OptionalValue();
				vertex.readFrom(src);
				links.add(vertex);
			}
		}

		// reads (header) pathing data
		if ( graphic.height == 1 )
		{
			// For height 1 a marker byte follows: 1 means a BinaryHeader follows, and any other
			// value gives a NullSaveBlock with no further data. Height 2 reads an IntBlock
			// directly, and any other height leaves pathing unchanged.
			if ( src.readUnsignedByte() == 1 )
			{
				pathing = new BinaryHeader();
				pathing.read(src);
			}
			else
			{
				pathing = new NullSaveBlock();
			}
		}
		else if ( graphic.height == 2 )
		{
			pathing = new IntBlock();
			pathing.read(src);
		}
	}

	// returns -1 if not found
	int removeEntity(Entity2 pop, int hint)
	{
		if ( entities != null )
		{
			final int size = entities.size();
			if ( hint >= 0 && hint < size && entities.get(hint) == pop )
			{
				entities.remove(hint);
				if ( size == 1 )
				{
					entities = null;
					flagBits &= ~1;
					return 1;
				}
				return 0;
			}
		}
		return -1;
	}

	// returns -1 if not found
	int removeActor(CombatEntity dude, int hint)
	{
		if ( actors != null )
		{
			final int size = actors.size();
			if ( hint >= 0 && hint < size && actors.get(hint) == dude )
			{
				actors.remove(hint);
				if ( size == 1 )
				{
					actors = null;
					flagBits &= ~8;
					return 1;
				}
				return 0;
			}
		}
		return -1;
	}

	// returns -1 if not found
	int removeEntityMatching(BoundsRecord chk)
	{
		if ( entities != null )
		{
			final int size = entities.size();
			for ( int i = 0; i < size; i++ )
			{
				Entity2 pop = (Entity2)entities.get(i);
				if ( pop.instanceId == chk.rowStart &&
					pop.typeIndex == chk.colStart &&
					pop.gravity == chk.minX && pop.friction == chk.minY && pop.jumpPower == chk.minZ &&
					pop.moveSpeed == chk.maxX && pop.maxSpeed == chk.maxY &&
					pop.turnRate == chk.maxZ && pop.dashSpeed == chk.radius )
				{
					entities.remove(i);
					if ( size == 1 )
					{
						entities = null;
						flagBits &= ~1;
						return 1;
					}
					return 0;
				}
			}
		}
		return -1;
	}

	// returns -1 if not found
	int removeActorMatching(Rect3 chk)
	{
		if ( actors != null )
		{
			final int size = actors.size();
			for ( int i = 0; i < size; i++ )
			{
				CombatEntity dude = (CombatEntity)actors.get(i);
				if ( dude.typeId == chk.left && dude.hp == chk.top &&
					dude.getBuffValue() == chk.height )
				{
					actors.remove(i);
					if ( size == 1 )
					{
						actors = null;
						flagBits &= ~8;
						return 1;
					}
					return 0;
				}
			}
		}
		return -1;
	}

	// returns -1 if not found
	int removeEntityByKind(BoundsRecord chk)
	{
		if ( entities != null )
		{
			final int size = entities.size();
			for ( int i = 0; i < size; i++ )
			{
				Entity2 pop = (Entity2)entities.get(i);
				if ( pop.instanceId == chk.rowStart &&
					pop.typeIndex == chk.colStart )
				{
					entities.remove(i);
					if ( size == 1 )
					{
						entities = null;
						flagBits &= ~1;
						return 1;
					}
					return 0;
				}
			}
		}
		return -1;
	}

	/**
	 * Emits the flag word, then the unflagged sections without counts, then the flagged sections
	 * in bit order, then pathing, mirroring read(). Each flagged section uses its field directly,
	 * so that field must be non-null whenever its bit is set.
	 */
	void write(DataOutputStream dest)
		throws IOException
	{
		dest.writeInt(flagBits);
		int count;
		// These lists are written without a count; read() recovers their lengths from the
		// Animation it receives.
		if ( tileEvents != null && tileEvents.size() > 0 )
		{
			count = tileEvents.size();
			for ( int i = 0; i < count; i++ )
			{
				( (PacketData)tileEvents.get(i) ).write(dest);
			}
		}
		if ( animations != null && animations.size() > 0 )
		{
			count = animations.size();
			for ( int i = 0; i < count; i++ )
			{
				( (TileData)animations.get(i) ).write(dest);
			}
		}
		if ( components != null && components.size() > 0 )
		{
			count = components.size();
			for ( int i = 0; i < count; i++ )
			{
				( (ScriptedSlot)components.get(i) ).write(dest);
			}
		}
		if ( gauge != null )
		{
			gauge.write(dest);
		}
		if ( ( flagBits & 1 ) != 0 )
		{
			count = entities.size();
			dest.writeInt(count);
			for ( int i = 0; i < count; i++ )
			{
				( (Entity2)entities.get(i) ).writeToStream(dest);
			}
		}
		if ( ( flagBits & 2 ) != 0 )
		{
			final int lCount = layers.length;
			for ( int i = 0; i < lCount; i++ )
			{
				layers[i].writeTo(dest);
			}
		}
		if ( ( flagBits & 4 ) != 0 )
		{
			count = triggers.size();
			dest.writeByte(count);
			for ( int i = 0; i < count; i++ )
			{
				( (MapObjectRecord)triggers.get(i) ).writeToStream(dest);
			}
		}
		if ( ( flagBits & 8 ) != 0 )
		{
			count = actors.size();
			dest.writeByte(count);
			for ( int i = 0; i < count; i++ )
			{
				( (CombatEntity)actors.get(i) ).writeToStream(dest);
			}
		}
		if ( ( flagBits & 0x10 ) != 0 )
		{
			script.writeToStream(dest);
		}
		if ( ( flagBits & 32 ) != 0 )
		{
			palette.write(dest);
		}
		if ( ( flagBits & 0x40 ) != 0 )
		{
			count = equipment.size();
			// Bit j of the presence byte marks entry j as non-null; for example, [e, null, e]
			// writes 0b101 followed by two entities. Only the low 8 bits reach the stream.
			int bitField = 0, cursor = 1;
			for ( int j = 0; j < count; j++ )
			{
				if ( equipment.get(j) != null )
				{
					bitField |= cursor;
				}
				cursor <<= 1;
			}
			dest.writeByte(bitField);
			for ( int i = 0; i < count; i++ )
			{
				if ( equipment.get(i) != null )
				{
					( (Entity2)equipment.get(i) ).writeToStream(dest);
				}
			}
		}
		if ( ( flagBits & 0x80 ) != 0 )
		{
			count = tags.size();
			dest.writeByte(count);
			for ( int i = 0; i < count; i++ )
			{
				( (MapObject)tags.get(i) ).write(dest);
			}
		}
		if ( ( flagBits & 0x100 ) != 0 )
		{
			count = switches.size();
			dest.writeByte(count);
			for ( int i = 0; i < count; i++ )
			{
				( (SpawnRecord2)switches.get(i) ).writeToStream(dest);
			}
		}
		if ( ( flagBits & 0x200 ) != 0 )
		{
			// Counters are written without a count, one int each, in list order.
			count = counters.size();
			for ( int i = 0; i < count; i++ )
			{
				dest.writeInt( ( (Marker)counters.get(i) ).index );
			}
		}
		if ( ( flagBits & 0x800 ) != 0 )
		{
			count = links.size();
			dest.writeByte(count);
			for ( int i = 0; i < count; i++ )
			{
				( (OptionalValue)links.get(i) ).writeTo(dest);
			}
		}

		// write pathing data
		if ( pathing != null )
		{
			// IntBlock is written with no marker byte, a BinaryHeader after a 1 byte, and any
			// other non-null pathing as a lone 0 byte; read() decides by graphic.height which of
			// these to expect.
			if ( pathing instanceof IntBlock )
			{
				pathing.write(dest);
			}
			else if ( pathing instanceof BinaryHeader )
			{
				dest.writeByte(1);
				pathing.write(dest);
			}
			else
			{
				dest.writeByte(0);
			}
		}
	}
}
