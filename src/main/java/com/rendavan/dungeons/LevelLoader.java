/*
 * Builds the level's lookup tables and parses a binary level asset. initTables fills slot fields
 * from numbered sample buffers and creates six fixed spawn records and a default one. loadLevel
 * calls initTables first, then reads shaders, nodes and sections in that order, each list prefixed
 * by a little-endian count. Nodes link to other nodes, and sections pick shaders and nodes by
 * index, so shaders and nodes must be read before the sections that use them. getSection returns
 * the table of a loaded section by a one-based index.
 */
package com.rendavan.dungeons;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

class LevelLoader {
/**
 * The single slots and the three-entry arrays below are set by initTables, and any entry it does
 * not assign stays null.
 */
IndexPair portalSlot;
IndexPair brakeSlot;
IndexPair valveSlot;
IndexPair rampSlot;
IndexPair beaconSlot;
IndexPair pilotSlot;
IndexPair shrineSlot;
IndexPair altarSlot;
SpawnRecord firstSpawn;
SpawnRecord secondSpawn;
SpawnRecord thirdSpawn;
SpawnRecord fourthSpawn;
SpawnRecord fifthSpawn;
/**
 * Holds rootSpawn and the five numbered spawns in that order, but only once initTables has reached
 * its end.
 */
SpawnRecord[] allSpawns;
/**
 * Built with the no-argument constructor, unlike the six records in allSpawns.
 */
SpawnRecord defaultSpawn;
/**
 * shaders and nodes are sized by counts read from the file, while sections is always 32 long.
 */
Shader[] shaders;
Node2[] nodes;
Section[] sections;
SpawnRecord rootSpawn;
IndexPair hubSlot;
/**
 * Each array has indices 0 to 2, and initTables fills only some of them; for example, barrelSlots
 * gets entries 0 and 2, leaving 1 null.
 */
IndexPair[] openSlots = new IndexPair[]{null, null, null};
IndexPair[] closeSlots = new IndexPair[]{null, null, null};
IndexPair[] keySlots = new IndexPair[]{null, null, null};
IndexPair[] lockSlots = new IndexPair[]{null, null, null};
IndexPair[] ropeSlots = new IndexPair[]{null, null, null};
IndexPair[] doorSlots = new IndexPair[]{null, null, null};
IndexPair[] ladderSlots = new IndexPair[]{null, null, null};
IndexPair[] pipeSlots = new IndexPair[]{null, null, null};
IndexPair[] switchSlots = new IndexPair[]{null, null, null};
IndexPair[] spikeSlots = new IndexPair[]{null, null, null};
IndexPair[] chestSlots = new IndexPair[]{null, null, null};
IndexPair[] barrelSlots = new IndexPair[]{null, null, null};
IndexPair[] crateSlots = new IndexPair[]{null, null, null};
IndexPair[] plateSlots = new IndexPair[]{null, null, null};
IndexPair[] bridgeSlots = new IndexPair[]{null, null, null};
IndexPair[] pillarSlots = new IndexPair[]{null, null, null};
IndexPair[] gemSlots = new IndexPair[]{null, null, null};
IndexPair[] coinSlots = new IndexPair[]{null, null, null};
IndexPair[] keyItemSlots = new IndexPair[]{null, null, null};
IndexPair[] torchSlots = new IndexPair[]{null, null, null};
IndexPair[] mineSlots = new IndexPair[]{null, null, null};
IndexPair[] ventSlots = new IndexPair[]{null, null, null};
IndexPair[] gearSlots = new IndexPair[]{null, null, null};
IndexPair[] boltSlots = new IndexPair[]{null, null, null};
IndexPair[] railSlots = new IndexPair[]{null, null, null};
IndexPair[] wireSlots = new IndexPair[]{null, null, null};
IndexPair[] beltSlots = new IndexPair[]{null, null, null};
IndexPair[] fanSlots = new IndexPair[]{null, null, null};
IndexPair[] signSlots = new IndexPair[]{null, null, null};
/**
 * Per-unit animation arrays, sounds and items that initTables does not fill yet: the loaded tables
 * do not tell which lookups they are.
 */
IndexPair[] basicTurret;
IndexPair[] heavyTurret;
IndexPair[] hitAnim;
IndexPair[] wanderAnims;
IndexPair[] attackAnimations;
IndexPair[] animationSet;
IndexPair[] levelConfigAnimations;
IndexPair[] monsterAnimations;
IndexPair[] shooterAnims;
IndexPair[] shooterAnimations;
IndexPair[] idleAnim;
IndexPair[] sniperAnimations;
IndexPair[] scoutAnims;
IndexPair[] animA;
IndexPair[] animB;
IndexPair[] defaultAnimations;
IndexPair[] defaultAnimation;
IndexPair[] roamingMonsterAnimations;
IndexPair[] burstAttack;
IndexPair[] golemAnimations;
IndexPair[] dashAnimation;
IndexPair[] archerAnimations;
IndexPair[] rangedUnitAnimations;
IndexPair chargeAnimation;
IndexPair defaultItem;
IndexPair rangedUnitLeaveSound;
IndexPair waitDelay;
IndexPair levelMap;
SpawnRecord effectSound;

/**
 * worldIndex is one-based, so 1 reads sections[0]. An index of 0 or above 32 throws, and a world
 * past the file's section count finds a null Section and throws a NullPointerException.
 */
ThreeLayerSet getSection(int worldIndex) {
return sections[worldIndex - 1].table;
}

void initTables() {
	// If openSampleBuffer throws an IOException, the remaining assignments are skipped and the
	// exception is only printed. Fields after that point keep their earlier values, which may be
	// null, and the caller is not told.
	try {
		openSlots[0] = Game.instance.openSampleBuffer(15);
		closeSlots[0] = Game.instance.openSampleBuffer(77);
		keySlots[0] = Game.instance.openSampleBuffer(16);
		keySlots[1] = Game.instance.openSampleBuffer(17);
		keySlots[2] = Game.instance.openSampleBuffer(18);
		lockSlots[0] = Game.instance.openSampleBuffer(22);
		lockSlots[1] = Game.instance.openSampleBuffer(17);
		lockSlots[2] = Game.instance.openSampleBuffer(18);
		// The spawn records get constructor arguments that rise by one from rootSpawn to
		// fifthSpawn, with coordinates set by hand.
		rootSpawn = new SpawnRecord(33554432);
		rootSpawn.type = 1;
		rootSpawn.x = 5;
		rootSpawn.y = 11;
		ropeSlots[0] = Game.instance.openSampleBuffer(23);
		ropeSlots[1] = Game.instance.openSampleBuffer(24);
		firstSpawn = new SpawnRecord(33554433);
		firstSpawn.type = 1;
		firstSpawn.x = 1;
		firstSpawn.y = 3;
		firstSpawn.subtype = 2;
		firstSpawn.subX = 17;
		firstSpawn.subY = 19;
		secondSpawn = new SpawnRecord(33554434);
		secondSpawn.type = 1;
		secondSpawn.x = 18;
		secondSpawn.y = 21;
		thirdSpawn = new SpawnRecord(33554435);
		thirdSpawn.type = 1;
		thirdSpawn.x = 10;
		thirdSpawn.y = 12;
		thirdSpawn.subtype = 2;
		thirdSpawn.subX = 25;
		thirdSpawn.subY = 30;
		fourthSpawn = new SpawnRecord(33554436);
		fourthSpawn.type = 1;
		fourthSpawn.x = 10;
		fourthSpawn.y = 12;
		fourthSpawn.subtype = 2;
		fourthSpawn.subX = 8;
		fourthSpawn.subY = 10;
		fifthSpawn = new SpawnRecord(33554437);
		fifthSpawn.type = 1;
		fifthSpawn.x = 8;
		fifthSpawn.y = 16;
		fifthSpawn.subtype = 5;
		fifthSpawn.subX = 4;
		fifthSpawn.subY = 7;
		fifthSpawn.count = 512;
		fifthSpawn.value = 0;
		doorSlots[0] = Game.instance.openSampleBuffer(19);
		ladderSlots[0] = Game.instance.openSampleBuffer(20);
		pipeSlots[0] = Game.instance.openSampleBuffer(27);
		pilotSlot = Game.instance.openSampleBuffer(21);
		switchSlots[0] = Game.instance.openSampleBuffer(28);
		spikeSlots[0] = Game.instance.openSampleBuffer(56);
		hubSlot = Game.instance.openSampleBuffer(104);
		chestSlots[0] = Game.instance.openSampleBuffer(29);
		barrelSlots[0] = Game.instance.openSampleBuffer(50);
		// Index 1 of barrelSlots is left null, and so is index 1 of coinSlots, railSlots and
		// beltSlots.
		barrelSlots[2] = Game.instance.openSampleBuffer(51);
		crateSlots[0] = Game.instance.openSampleBuffer(57);
		plateSlots[0] = Game.instance.openSampleBuffer(58);
		bridgeSlots[0] = Game.instance.openSampleBuffer(60);
		bridgeSlots[1] = Game.instance.openSampleBuffer(61);
		pillarSlots[0] = Game.instance.openSampleBuffer(59);
		coinSlots[0] = Game.instance.openSampleBuffer(48);
		coinSlots[2] = Game.instance.openSampleBuffer(49);
		gemSlots[0] = Game.instance.openSampleBuffer(43);
		keyItemSlots[0] = Game.instance.openSampleBuffer(45);
		torchSlots[0] = Game.instance.openSampleBuffer(46);
		mineSlots[0] = Game.instance.openSampleBuffer(47);
		ventSlots[0] = Game.instance.openSampleBuffer(36);
		ventSlots[1] = Game.instance.openSampleBuffer(37);
		gearSlots[0] = Game.instance.openSampleBuffer(38);
		gearSlots[1] = Game.instance.openSampleBuffer(39);
		boltSlots[0] = Game.instance.openSampleBuffer(44);
		railSlots[0] = Game.instance.openSampleBuffer(41);
		railSlots[2] = Game.instance.openSampleBuffer(108);
		wireSlots[0] = Game.instance.openSampleBuffer(42);
		portalSlot = Game.instance.openSampleBuffer(105);
		beltSlots[0] = Game.instance.openSampleBuffer(63);
		beltSlots[2] = Game.instance.openSampleBuffer(110);
		fanSlots[0] = Game.instance.openSampleBuffer(53);
		fanSlots[1] = Game.instance.openSampleBuffer(54);
		fanSlots[2] = Game.instance.openSampleBuffer(52);
		brakeSlot = Game.instance.openSampleBuffer(79);
		shrineSlot = Game.instance.openSampleBuffer(84);
		altarSlot = Game.instance.openSampleBuffer(85);
		signSlots[0] = Game.instance.openSampleBuffer(40);
		valveSlot = Game.instance.openSampleBuffer(40);
		rampSlot = Game.instance.openSampleBuffer(75);
		beaconSlot = Game.instance.openSampleBuffer(76);
		// Runs only after all six records exist; if an earlier call throws, this line is skipped
		// and allSpawns keeps its previous value.
		allSpawns = new SpawnRecord[]{rootSpawn, firstSpawn, secondSpawn, thirdSpawn, fourthSpawn, fifthSpawn};
		defaultSpawn = new SpawnRecord();
		defaultSpawn.type = 3;
		defaultSpawn.x = 45;
		defaultSpawn.y = 60;
	} catch (IOException e) {
		e.printStackTrace();
	}
}

/**
 * Opens the asset at path through a buffered data stream, and the finally block closes it whether
 * parsing succeeds or throws.
 */
void loadLevel(String path) throws IOException {
	initTables();
	DataInputStream in = new DataInputStream(new BufferedInputStream(Game.instance.activity.getAssets().open(path)));
	try {
	// Skip the 8-byte file header.
	IoUtils.skipDataBytes(in, 8L);
	// Counts and payload values go through the little-endian helpers, while type and meta are
	// single unsigned bytes.
	int count = IoUtils.readLittleInt(in);
	shaders = new Shader[count];
	for (int i = 0; i < count; i++) {
		// Type 1 reads three floats into a ColorShader and type 2 reads four into a SpringPoint.
		// Any other type reads no further bytes and leaves that entry null.
		int type = in.readUnsignedByte();
		if (type == 0x1) {
			ColorShader cs = new ColorShader();
			cs.red = IoUtils.readLittleFloat(in);
			cs.green = IoUtils.readLittleFloat(in);
			cs.blue = IoUtils.readLittleFloat(in);
			shaders[i] = cs;
		} else if (type == 0x2) {
			SpringPoint sph = new SpringPoint();
			sph.originX = IoUtils.readLittleFloat(in);
			sph.originY = IoUtils.readLittleFloat(in);
			sph.originZ = IoUtils.readLittleFloat(in);
			sph.scale = IoUtils.readLittleFloat(in);
			shaders[i] = sph;
		}
	}
	count = IoUtils.readLittleInt(in);
	nodes = new Node2[count];
	// Each node may link to another node by index; links are resolved once all nodes are read.
	int[] nextIndices = new int[count];
	for (int i = 0; i < count; i++) {
		int type = in.readUnsignedByte();
		int meta = in.readUnsignedByte();
		// The top bit of meta flags a following link index and is then cleared, so the rest
		// carries only the node's flags. For example, meta 0x85 reads a link and leaves 0x05,
		// which means visible and, for type 2, a count of 2.
		if ((meta & 0x80) != 0) {
			nextIndices[i] = IoUtils.readLittleInt(in);
			meta &= ~0x80;
		} else {
			nextIndices[i] = -1;
		}
		// Types 1 and 2 read the same seven motion fields and a panel index, and type 2 adds
		// speeds, gravity and four more motion floats. Any other type leaves the node null.
		if (type == 0x1) {
			EmitterConfig e = new EmitterConfig();
			e.velocity.shape = Game.instance.loadShape(IoUtils.readLittleInt(in));
			e.velocity.posX = IoUtils.readLittleFloat(in);
			e.velocity.posY = IoUtils.readLittleFloat(in);
			e.velocity.sizeX = IoUtils.readLittleFloat(in);
			e.velocity.sizeY = IoUtils.readLittleFloat(in);
			e.velocity.angle = IoUtils.readLittleFloat(in);
			e.velocity.layer = IoUtils.readLittleInt(in);
			e.velocity.visible = (meta & 0x1) != 0;
			e.source = Game.instance.getPanel(IoUtils.readLittleInt(in));
			nodes[i] = e;
		} else if (type == 0x2) {
			EmitterConfig2 e2 = new EmitterConfig2();
			e2.motion.shape = Game.instance.loadShape(IoUtils.readLittleInt(in));
			e2.motion.posX = IoUtils.readLittleFloat(in);
			e2.motion.posY = IoUtils.readLittleFloat(in);
			e2.motion.sizeX = IoUtils.readLittleFloat(in);
			e2.motion.sizeY = IoUtils.readLittleFloat(in);
			e2.motion.angle = IoUtils.readLittleFloat(in);
			e2.motion.layer = IoUtils.readLittleInt(in);
			e2.motion.visible = (meta & 0x1) != 0;
			e2.spawnShape = Game.instance.getPanel(IoUtils.readLittleInt(in));
			e2.minSpeed = IoUtils.readLittleFloat(in);
			e2.maxSpeed = IoUtils.readLittleFloat(in);
			e2.gravity = IoUtils.readLittleFloat(in);
			e2.motion.width = IoUtils.readLittleFloat(in);
			e2.motion.height = IoUtils.readLittleFloat(in);
			e2.motion.radius = IoUtils.readLittleFloat(in);
			e2.motion.mass = IoUtils.readLittleFloat(in);
			// The top bit was cleared above, so count takes bits 1 to 6 of meta and ranges from 0
			// to 63.
			e2.count = meta >> 1;
			nodes[i] = e2;
		}
	}
	// Links are resolved in a second pass so that a node can point to one read after it, and -1
	// means no link.
	for (int i = 0; i < count; i++) {
		int ref = nextIndices[i];
		if (ref >= 0) {
			nodes[i].next = nodes[ref];
		}
	}
	count = IoUtils.readLittleInt(in);
	// The array is fixed at 32, so a file that lists more than 32 sections overflows it, and
	// entries past count stay null.
	sections = new Section[32];
	for (int i = 0; i < count; i++) {
		// Each section starts with an int that is read and discarded.
		IoUtils.readLittleInt(in);
		sections[i] = new Section();
		sections[i].originX = IoUtils.readLittleInt(in);
		sections[i].originY = IoUtils.readLittleInt(in);
		sections[i].lastId = IoUtils.readLittleInt(in);
		sections[i].level = IoUtils.readLittleInt(in);
		// Three shader and node index pairs follow for the idle, walk and attack states. Each
		// index must be below the count of the array read above, and an index that points at an
		// entry left null stores that null.
		int ms0 = IoUtils.readLittleInt(in);
		int me0 = IoUtils.readLittleInt(in);
		int ms1 = IoUtils.readLittleInt(in);
		int me1 = IoUtils.readLittleInt(in);
		int ms2 = IoUtils.readLittleInt(in);
		int me2 = IoUtils.readLittleInt(in);
		sections[i].table.idleState.shader = shaders[ms0];
		sections[i].table.idleState.node = nodes[me0];
		sections[i].table.walkState.shader = shaders[ms1];
		sections[i].table.walkState.node = nodes[me1];
		sections[i].table.attackState.shader = shaders[ms2];
		sections[i].table.attackState.node = nodes[me2];
	}
	} finally {
		in.close();
	}
}

/**
 * Adds a three-state table to BaseCursor's fields, and loadLevel fills it.
 */
class Section extends BaseCursor {
ThreeLayerSet table = new ThreeLayerSet();
}
}
