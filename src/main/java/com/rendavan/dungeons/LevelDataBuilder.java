/*
 * Builds a RoomData snapshot of the level held in Game.instance. buildLevel turns each layer's
 * SectorManager into a Group with one Animation per child Cell, then buildTypeInfos turns each
 * mixer SlotData into a TypeInfo of piece type codes. An ObjectTable supplies optional per-layer
 * SlotTable overrides, which can replace a cell's counts and id arrays or leave the cell out, and
 * a tiles array that can drop, trim or replace type entries. The instance methods search the
 * layers and regions arrays by id.
 */
package com.rendavan.dungeons;

class LevelDataBuilder {
	ChunkData[] layers;
	RegionData[] regions;
	SpriteBundle scene;
	SlotTable2 world;
	RoomData levelData;
	int columnCount;
	int rowCount;
	int cursor = 0;

	/**
	 * Copies one cell into an Animation. Each array stays null when its source list is empty.
	 * height becomes 1 when the cell stores a route (flag 25), else 2 for a PlayerTarget task, else
	 * it keeps its default.
	 */
	private static Animation snapshotEntity(Cell cell) {
		Animation snapshot = new Animation();
		snapshot.width = cell.level;
		snapshot.frameCount = cell.turrets.size();
		snapshot.frameDelay = cell.camps.size();
		int count = cell.gates.size();
		int index;
		// Each gate gives its priority, each sensor its slot count and each trigger its phase,
		// kept in list order.
		if(count > 0) {
			snapshot.frameIndices = new int[count];

			for(index = 0; index < count; ++index) {
				snapshot.frameIndices[index] = ((ScriptedTrigger)cell.gates.get(index)).getPriority();
			}
		}

		if(cell.holder != null) {
			snapshot.looping = true;
		}

		count = cell.sensors.size();
		if(count > 0) {
			snapshot.offsets = new int[count];

			for(index = 0; index < count; ++index) {
				snapshot.offsets[index] = ((LeverMachine)cell.sensors.get(index)).getSlotCount();
			}
		}

		count = cell.triggers.size();
		if(count > 0) {
			snapshot.durations = new int[count];

			for(index = 0; index < count; ++index) {
				snapshot.durations[index] = ((MovingEntity)cell.triggers.get(index)).getPhase();
			}
		}

		if(cell.storesRoute()) {
			snapshot.height = 1;
		} else {
			OnFrameBase task = cell.task;
			if(task != null && task instanceof PlayerTarget) {
				snapshot.height = 2;
			}
		}

		return snapshot;
	}

	/**
	 * Same shape as snapshotEntity, but any set override field wins: a non-negative ownerId,
	 * parentId or targetId, or a non-null childIds or linkIds array. A non-negative targetId gives
	 * looping only when it is 1. Override arrays are assigned by reference, so later changes to
	 * them show through. Sensor offsets and height have no override.
	 */
	private static Animation snapshotEntityWithOverrides(Cell cell, EntityOverride override) {
		Animation snapshot = new Animation();
		snapshot.width = cell.level;
		if(override.ownerId >= 0) {
			snapshot.frameCount = override.ownerId;
		} else {
			snapshot.frameCount = cell.turrets.size();
		}

		if(override.parentId >= 0) {
			snapshot.frameDelay = override.parentId;
		} else {
			snapshot.frameDelay = cell.camps.size();
		}

		int count;
		if(override.childIds != null) {
			snapshot.frameIndices = override.childIds;
		} else {
			count = cell.gates.size();
			if(count > 0) {
				snapshot.frameIndices = new int[count];

				for(int index = 0; index < count; ++index) {
					snapshot.frameIndices[index] = ((ScriptedTrigger)cell.gates.get(index)).getPriority();
				}
			}
		}

		if(override.targetId >= 0) {
			snapshot.looping = override.targetId == 1;
		} else {
			snapshot.looping = cell.holder != null;
		}

		count = cell.sensors.size();
		int index;
		if(count > 0) {
			snapshot.offsets = new int[count];

			for(index = 0; index < count; ++index) {
				snapshot.offsets[index] = ((LeverMachine)cell.sensors.get(index)).getSlotCount();
			}
		}

		if(override.linkIds != null) {
			snapshot.durations = override.linkIds;
		} else {
			index = cell.triggers.size();
			if(index > 0) {
				snapshot.durations = new int[index];

				for(int trigger = 0; trigger < index; ++trigger) {
					snapshot.durations[trigger] = ((MovingEntity)cell.triggers.get(trigger)).getPhase();
				}
			}
		}

		if(cell.storesRoute()) {
			snapshot.height = 1;
		} else {
			OnFrameBase task = cell.task;
			if(task != null && task instanceof PlayerTarget) {
				snapshot.height = 2;
			}
		}

		return snapshot;
	}

	/**
	 * With no table every child Cell is snapshotted in order. With a table the result is sized
	 * children minus blocked.length, so the number of cells whose lookupSlot result is neither -2
	 * nor non-negative must equal blocked.length; e.g. 10 cells with 2 blocked entries give 8
	 * slots.
	 */
	private static Group buildLayerSnapshot(SectorManager sector, SlotTable table) {
		Group group = new Group();
		group.count = sector.index;
		int size;
		int next;
		if(table != null) {
			size = sector.children.size();
			if(table.blocked != null) {
				group.items = new Animation[size - table.blocked.length];
			} else {
				group.items = new Animation[size];
			}

			next = 0;

			for(int index = 0; index < size; ++index) {
				Cell cell = (Cell)sector.children.get(index);
				// Overrides are keyed by the cell's level, the same value copied into width.
				int slot = table.lookupSlot(cell.level);
				// -2: no override, >= 0: override entry, anything else is left out
				if(slot == -2) {
					group.items[next] = snapshotEntity(cell);
					++next;
				} else if(slot >= 0) {
					group.items[next] = snapshotEntityWithOverrides(cell, table.entries[slot]);
					++next;
				}
			}
		} else {
			size = sector.children.size();
			group.items = new Animation[size];

			for(next = 0; next < size; ++next) {
				Cell cell = (Cell)sector.children.get(next);
				group.items[next] = snapshotEntity(cell);
			}
		}

		return group;
	}

	/**
	 * One Group per layer, kept in layerTable order. Each layer's overrides are looked up by
	 * sector.index.
	 */
	static RoomData buildLevel(ObjectTable objects) {
		RoomData room = new RoomData();
		int count = Game.instance.layerList.actions.size();
		room.groups = new Group[count];

		for(int index = 0; index < count; ++index) {
			SectorManager sector = (SectorManager)Game.instance.layerList.actions.get(index);
			// A null table makes buildLayerSnapshot keep every cell with no override.
			SlotTable table = objects.findById(sector.index);
			room.groups[index] = buildLayerSnapshot(sector, table);
		}

		room.types = buildTypeInfos(objects);
		// count comes from the track list, not from the groups just built.
		room.count = Game.instance.tracks.length;
		return room;
	}

	/**
	 * Type codes are 6 for SizedEntity, 4 for IndexedRecord and 0 otherwise. SizedEntity is tested
	 * first, so a piece that is both gets 6. id keeps its default when offsets is null.
	 */
	private static TypeInfo buildTypeInfo(SlotData slot) {
		TypeInfo info = new TypeInfo();
		if(slot.offsets != null) {
			info.id = slot.offsets.length;
		}

		int count = slot.pieces.length;
		info.values = new int[count];

		for(int index = 0; index < count; ++index) {
			Piece piece = slot.pieces[index];
			if(piece instanceof SizedEntity) {
				info.values[index] = 6;
			} else if(piece instanceof IndexedRecord) {
				info.values[index] = 4;
			} else {
				info.values[index] = 0;
			}
		}

		return info;
	}

	/**
	 * Keeps buildTypeInfo's codes except in mode 2, which returns one fewer; e.g. 4 pieces with
	 * width 1 give codes for pieces 0, 2 and 3. In mode 2 tile.width must name an existing piece,
	 * or the loop tries to write past the shortened array.
	 */
	private static TypeInfo buildTypeInfoExcludingFlag(SlotData slot, Bounds5 tile) {
		TypeInfo info = new TypeInfo();
		if(slot.offsets != null) {
			info.id = slot.offsets.length;
		}

		int count = slot.pieces.length;
		int resultCount = count;
		if(tile != null && tile.y == 2) {
			resultCount = count - 1;
		}

		info.values = new int[resultCount];
		int next = 0;

		for(int index = 0; index < count; ++index) {
			// with mode 2 the piece at tile.width is left out
			if(tile == null || index != tile.width || tile.y != 2) {
				Piece piece = slot.pieces[index];
				if(piece instanceof SizedEntity) {
					info.values[next++] = 6;
				} else if(piece instanceof IndexedRecord) {
					info.values[next++] = 4;
				} else {
					info.values[next++] = 0;
				}
			}
		}

		return info;
	}

	/**
	 * Yields one TypeInfo per mixer entry in entry order, less those dropped by mode 1. A tile
	 * refers to entry i when its x is i + 1, and only the first such tile counts. The size
	 * subtracts every mode 1 tile, so each must match a different entry; e.g. 5 entries and one
	 * mode 1 tile with x 3 give 4 infos without entry 2.
	 */
	private static TypeInfo[] buildTypeInfos(ObjectTable objects) {
		int cellCount = Game.instance.mixer.entries.length;
		int resultCount = cellCount;
		int tileCount;
		if(objects.tiles != null) {
			tileCount = objects.tiles.length;

			for(int index = 0; index < tileCount; ++index) {
				if(objects.tiles[index].y == 1) {
					--resultCount;
				}
			}
		}

		TypeInfo[] infos = new TypeInfo[resultCount];
		int next = 0;

		for(int cellIndex = 0; cellIndex < cellCount; ++cellIndex) {
			SlotData slot = Game.instance.mixer.entries[cellIndex];
			if(objects.tiles != null) {
				tileCount = objects.tiles.length;

				// find the tile that refers to this cell
				int match;
				for(match = 0; match < tileCount && objects.tiles[match].x != cellIndex + 1; ++match) {
				}

				if(match != tileCount) {
					Bounds5 tile = objects.tiles[match];
					int mode = tile.y;
					// mode 1 drops the cell, mode 3 takes its data from the tile
					if(mode != 1) {
						if(mode == 3) {
							// The tile's height becomes id and its values array is used as the
							// codes directly, so the slot's pieces are ignored.
							TypeInfo info = new TypeInfo();
							Bounds5 source = objects.tiles[match];
							info.id = source.height;
							info.values = source.values;
							infos[next++] = info;
						} else {
							// Modes other than 1 and 3 reach here; only mode 2 changes the codes.
							infos[next++] = buildTypeInfoExcludingFlag(slot, tile);
						}
					}
				} else {
					infos[next++] = buildTypeInfo(slot);
				}
			} else {
				infos[next++] = buildTypeInfo(slot);
			}
		}

		return infos;
	}

	/**
	 * Gives 0 when regions is null or empty or when no id is positive.
	 */
	int maxRegionId() {
		int maxId = 0;
		if(this.regions != null) {
			int count = this.regions.length;

			for(int index = 0; index < count; ++index) {
				int id = this.regions[index].regionId;
				if(id > maxId) {
					maxId = id;
				}
			}

			return maxId;
		} else {
			return maxId;
		}
	}

	/**
	 * Matches on the layer's count field and returns the first hit, or null when nothing matches
	 * or layers is null.
	 */
	ChunkData findLayerById(int id) {
		ChunkData layer;
		if(this.layers != null) {
			int count = this.layers.length;

			for(int index = 0; index < count; ++index) {
				layer = this.layers[index];
				if(layer.count == id) {
					return layer;
				}
			}

			layer = null;
		} else {
			layer = null;
		}

		return layer;
	}

	/**
	 * Returns the first region with that regionId, or null, by the same first-match rule as
	 * findLayerById.
	 */
	RegionData findRegionById(int id) {
		RegionData region;
		if(this.regions != null) {
			int count = this.regions.length;

			for(int index = 0; index < count; ++index) {
				region = this.regions[index];
				if(region.regionId == id) {
					return region;
				}
			}

			region = null;
		} else {
			region = null;
		}

		return region;
	}
}
