/*
 * Manages the pooled visual effects of a dungeon. It preallocates object pools that share one
 * float array and one index buffer, builds the sprite, emitter, action, ramp and particle configs
 * in initialize, and then hands out pooled objects on request. The spawn and create methods turn a
 * config into a pooled entity by the number its getKind returns. A config with a next link becomes
 * a TaskGroup whose members are chained through their parent fields, and the result goes into one
 * of three SlotList queues. Charger and DungeonCard visuals are kept instead in the entityCache
 * and tileCache slot caches, keyed by an index read back from the caller's int array. Timed calls
 * such as advance and advanceParticles update or expire these containers, and releaseEffect and
 * releaseSprite route each object to the pool that matches its type or kind.
 */
package com.rendavan.dungeons;

import java.io.IOException;

import java.nio.ByteBuffer;

/**
 * An instance is not ready until initialize has run: every config field below stays null until
 * initEffects, and the create and spawn methods pass those fields straight to pooled objects.
 */
class GameWorld {

	/**
	 * Passed to every pool below that builds geometry, so it is created in the constructor before
	 * any of them.
	 */
	NativeFloatArray floatPool;
	/**
	 * Index buffer paired with floatPool and handed to the same pools.
	 */
	ByteBuffer vertexBuffer;
	/**
	 * Emitters built from a ParticleConfig; createLight, createSpark and createProjectile take
	 * from it, and releaseSprite returns any emitter whose kind is not 10.
	 */
	ObjectPool spriteBatch;
	/**
	 * ParticleSystems set up from lightEffect for createProjectile kind 10; releaseSprite frees
	 * kind-10 emitters here.
	 */
	NodePool lightGlowBatch;
	/**
	 * Supplies kind-2 effects (ParticleEmitter3) to createEffect and createEffectAt.
	 */
	PooledSlotQueue tileBatch;
	/**
	 * Supplies kind-1 effects (ParticleEmitter2).
	 */
	ObjectPool3 effectBatch;
	/**
	 * TaskGroups for chained configs and for the charger visuals built in renderEntity.
	 */
	ObjectPool5 burstBatch;
	/**
	 * Supplies kind-4 effects for the create methods and the cell-less objects made by
	 * spawnEmitterBurst.
	 */
	BeamPool beamBatch;
	/**
	 * Supplies kind-5 effects set up from a Polygon.
	 */
	SpritePool2 particleBatch;
	/**
	 * Supplies kind-6 effects set up from a BuffEntry.
	 */
	ParticlePool2 trailBatch;
	/**
	 * Supplies kind-7 effects set up from an ActionState.
	 */
	AnimationPool projectileBatch;
	/**
	 * PulsingMarkers for renderTile; releaseEffect returns them under type 8.
	 */
	EntityPool glowBatch;
	/**
	 * Receives what spawnEffectAt makes, through queueOverlay; expired in advance, cleared in
	 * resetEffects and dispatched in dispose.
	 */
	SlotList effectQueue;
	/**
	 * Receives what spawnEffect makes, through queueEffect; handled in the same places as
	 * effectQueue.
	 */
	SlotList overlayQueue;
	/**
	 * Holds only spawnEmitterBurst objects; advanceParticles and clearEffects drive it.
	 */
	SlotList tileQueue;
	/**
	 * Groups built by renderEntity, keyed by the slot index read back from charger.slots.
	 */
	NodePool2 entityCache;
	/**
	 * Markers built by renderTile, keyed by tile.cellIndex; releaseTile removes one.
	 */
	NodePool2 tileCache;
	SlotPool renderer;
	/**
	 * Built lazily by ensureLightRamp; every EmitterConfig in initEffects copies this field into
	 * its source, so it has to exist before they are built.
	 */
	ColorRamp lightRamp;

	// sprite configs
	Spell4 wallDust;
	Spell4 wallSpark;
	Spell4 doorSmoke;
	Spell4 rubbleDust;
	Spell4 crackDust;
	Spell4 waterDrip;
	Spell4 fireEmbers;
	Spell4 torchGlow;
	Spell4 dustEmitter;
	Spell4 sparkEmitter;
	Spell4 flameEmitter;
	Spell4 emberEmitter;
	Spell4 smokeEmitter;
	// effects Game spawns by name; nothing builds them yet
	Spell4 sparkEffect;
	Spell4 overlayMarker;
	Spell4 defaultSound;
	Spell3 healthBar;
	Polygon gradientSprite;
	// Spot's hit effects and its body and shadow sprites; nothing builds them yet
	Node2 strike;
	Node2 bash;
	Node2 pierce;
	Node2 slam;
	Node2 thrust;
	Node2 cleave;
	Node2 skipEffect;
	Node2 defaultEffect;
	Spell4 bodyOne;
	Spell4 bodyTwo;
	Spell4 bodyFour;
	Spell4 bodySix;
	Spell4 bodyDefault;
	Spell4 shadowOne;
	Spell4 shadowTwo;
	Spell4 shadowFour;
	Spell4 shadowSix;
	Spell4 shadowDefault;

	// emitter configs
	EmitterConfig crateSprite;
	EmitterConfig barrelSprite;
	EmitterConfig chestSprite;
	EmitterConfig pillarSprite;
	EmitterConfig pillarShadow;
	EmitterConfig urnSprite;
	EmitterConfig statueSprite;

	// action (node) configs
	ActionState shadowSprite;
	BuffEntry fireStream;
	HitBox hitBox;
	BuffEntry smokeStream;

	// color ramps
	ColorRamp stoneRamp;
	ColorRamp floorRamp;
	ColorRamp wallRamp;
	ColorRamp doorRamp;
	ColorRamp pitRamp;
	ColorRamp shadeRamp;
	ColorRamp waterRamp;

	// particle configs
	ParticleConfig torchParticle;
	ParticleConfig wallParticle;
	ParticleConfig barrelParticle;
	ParticleConfig crateParticle;
	ParticleConfig urnParticle;
	ParticleConfig dustParticle;
	ParticleConfig glowParticle;
	ParticleConfig ghostParticle;
	Actor lightEffect;

	/**
	 * Only allocates pools and queues; no config is built here. The first argument of each effect
	 * pool equals the number releaseEffect switches on to return its objects: 1 effectBatch, 2
	 * tileBatch, 4 beamBatch, 5 particleBatch, 6 trailBatch, 7 projectileBatch, 8 glowBatch, 9
	 * burstBatch.
	 */
	GameWorld() {
		floatPool = BufferUtil.createVertexArray(400, 6 * 4);
		vertexBuffer = BufferUtil.createIndexBuffer(400);
		spriteBatch = new ObjectPool((byte) 10, 4 * 64, 100, floatPool, vertexBuffer);
		lightGlowBatch = new NodePool((byte) 11, 1, 4 * 100, floatPool, vertexBuffer);
		tileBatch = new PooledSlotQueue((byte) 2, 5, 8, floatPool, vertexBuffer);
		effectBatch = new ObjectPool3((byte) 1, 5, 8, floatPool, vertexBuffer);
		// burstBatch and projectileBatch get no float array or index buffer, unlike the pools that
		// build geometry.
		burstBatch = new ObjectPool5((byte) 9, 5);
		beamBatch = new BeamPool((byte) 4, 32, floatPool, vertexBuffer);
		particleBatch = new SpritePool2((byte) 5, 5, 8, floatPool, vertexBuffer);
		trailBatch = new ParticlePool2((byte) 6, 7, 4 * 5, floatPool, vertexBuffer);
		projectileBatch = new AnimationPool((byte) 7, 5);
		glowBatch = new EntityPool((byte) 8, 4 * 4, floatPool, vertexBuffer);
		effectQueue = new SlotList();
		overlayQueue = new SlotList();
		tileQueue = new SlotList();
		entityCache = new NodePool2(5);
		tileCache = new NodePool2(16);
		renderer = new SlotPool(2);
	}

	/**
	 * Two stops: at count 0 all four values are 255, and at count 1000 the fourth value drops to 0
	 * while the other three stay 255. The local and the field name the same object, so filling the
	 * slots through the local fills the field.
	 */
	private void initLightRamp() {
		ColorRamp lightRamp;
		lightRamp = new ColorRamp(2);
		this.lightRamp = lightRamp;
		Slots lightColor0 = lightRamp.slots[0];
		lightColor0.count = 0;
		int[] slotValues = lightColor0.slotValues;
		slotValues[0] = 255;
		slotValues[1] = 255;
		slotValues[2] = 255;
		slotValues[3] = 255;
		Slots lightColor1 = lightRamp.slots[1];
		lightColor1.count = 1000;
		int[] slotValues2 = lightColor1.slotValues;
		slotValues2[0] = 255;
		slotValues2[1] = 255;
		slotValues2[2] = 255;
		slotValues2[3] = 0;
	}

	/**
	 * Each block creates one config, stores it in its field, then fills it through a local alias
	 * that names the same object. Order across blocks matters where one config reads another:
	 * ramps before the particle configs that copy their last count, lightRamp before the emitter
	 * configs, healthBar before shadowSprite. Every loadTexture, loadShape and loadModel call
	 * dereferences Game.instance, so that must be set before this runs.
	 */
	private void initEffects() {
		Spell4 wallDust;
		wallDust = new Spell4();
		this.wallDust = wallDust;
		// The Spawn inside the Spell4 is filled in place. The Spell4 configs set the same fields
		// with active false and differ only in type, x, y, speedX, speedY, health and the two
		// offsets.
		Spawn spawn = wallDust.buffer;
		spawn.type = Game.instance.SPRITE_SMOKE;
		spawn.x = 4;
		spawn.y = 2;
		spawn.speedX = 0.5f;
		spawn.speedY = 0.5f;
		spawn.health = 700;
		spawn.active = false;
		wallDust.offsetX = 0.5f;
		wallDust.offsetY = 0.5f;

		Spell4 wallSpark;
		wallSpark = new Spell4();
		this.wallSpark = wallSpark;
		Spawn spawn2 = wallSpark.buffer;
		spawn2.type = Game.instance.SPRITE_FIRE;
		spawn2.x = 4;
		spawn2.y = 2;
		spawn2.speedX = 0.5f;
		spawn2.speedY = 0.5f;
		spawn2.health = 500;
		spawn2.active = false;
		wallSpark.offsetX = 0.5f;
		wallSpark.offsetY = 0.5f;

		Spell4 doorSmoke;
		doorSmoke = new Spell4();
		this.doorSmoke = doorSmoke;
		Spawn spawn3 = doorSmoke.buffer;
		spawn3.type = Game.instance.SPRITE_ICE;
		spawn3.x = 4;
		spawn3.y = 2;
		spawn3.speedX = 0.5f;
		spawn3.speedY = 0.5f;
		spawn3.health = 500;
		spawn3.active = false;
		doorSmoke.offsetX = 0.5f;
		doorSmoke.offsetY = 0.5f;

		Spell4 rubbleDust;
		rubbleDust = new Spell4();
		this.rubbleDust = rubbleDust;
		Spawn spawn4 = rubbleDust.buffer;
		spawn4.type = Game.instance.SPRITE_STONE;
		spawn4.x = 4;
		spawn4.y = 2;
		spawn4.speedX = 0.5f;
		spawn4.speedY = 0.5f;
		spawn4.health = 1000;
		spawn4.active = false;
		rubbleDust.offsetX = 0.5f;
		rubbleDust.offsetY = 0.5f;

		Spell4 crackDust;
		crackDust = new Spell4();
		this.crackDust = crackDust;
		Spawn spawn5 = crackDust.buffer;
		spawn5.type = Game.instance.SPRITE_CRATE;
		spawn5.x = 4;
		spawn5.y = 2;
		spawn5.speedX = 0.5f;
		spawn5.speedY = 0.5f;
		spawn5.health = 500;
		spawn5.active = false;
		crackDust.offsetX = 0.5f;
		crackDust.offsetY = 0.5f;

		Spell4 waterDrip;
		waterDrip = new Spell4();
		this.waterDrip = waterDrip;
		Spawn spawn6 = waterDrip.buffer;
		spawn6.type = Game.instance.SPRITE_BARREL;
		spawn6.x = 4;
		spawn6.y = 2;
		spawn6.speedX = 0.5f;
		spawn6.speedY = 0.5f;
		spawn6.health = 600;
		spawn6.active = false;
		waterDrip.offsetX = 0.5f;
		waterDrip.offsetY = 0.5f;

		Spell4 fireEmbers;
		fireEmbers = new Spell4();
		this.fireEmbers = fireEmbers;
		Spawn spawn7 = fireEmbers.buffer;
		spawn7.type = Game.instance.SPRITE_TORCH;
		spawn7.x = 16;
		spawn7.y = 4;
		spawn7.speedX = 0.25f;
		spawn7.speedY = 0.25f;
		spawn7.health = 1000;
		spawn7.active = false;
		fireEmbers.offsetX = 0.5f;
		fireEmbers.offsetY = 0.5f;

		Spell4 torchGlow;
		torchGlow = new Spell4();
		this.torchGlow = torchGlow;
		Spawn spawn8 = torchGlow.buffer;
		spawn8.type = Game.instance.SPRITE_GLOW;
		spawn8.x = 8;
		spawn8.y = 4;
		spawn8.speedX = 0.25f;
		spawn8.speedY = 0.5f;
		spawn8.health = 1000;
		spawn8.active = false;
		torchGlow.offsetX = 0.5f;
		torchGlow.offsetY = 1.0f;

		Spell4 dustEmitter;
		dustEmitter = new Spell4();
		this.dustEmitter = dustEmitter;
		Spawn spawn9 = dustEmitter.buffer;
		spawn9.type = Game.instance.SPRITE_DUST;
		spawn9.x = 4;
		spawn9.y = 2;
		spawn9.speedX = 0.5f;
		spawn9.speedY = 0.5f;
		spawn9.health = 1000;
		spawn9.active = false;
		dustEmitter.offsetX = 0.5f;
		dustEmitter.offsetY = 1.0f;

		Spell4 sparkEmitter;
		sparkEmitter = new Spell4();
		this.sparkEmitter = sparkEmitter;
		Spawn spawn10 = sparkEmitter.buffer;
		spawn10.type = Game.instance.SPRITE_PILLAR;
		spawn10.x = 4;
		spawn10.y = 2;
		spawn10.speedX = 0.5f;
		spawn10.speedY = 0.5f;
		spawn10.health = 500;
		spawn10.active = false;
		sparkEmitter.offsetX = 0.5f;
		sparkEmitter.offsetY = 0.5f;

		Spell4 flameEmitter;
		flameEmitter = new Spell4();
		this.flameEmitter = flameEmitter;
		Spawn spawn11 = flameEmitter.buffer;
		spawn11.type = Game.instance.SPRITE_URN;
		spawn11.x = 16;
		spawn11.y = 4;
		spawn11.speedX = 0.25f;
		spawn11.speedY = 0.25f;
		spawn11.health = 500;
		spawn11.active = false;
		// flameEmitter and emberEmitter share type SPRITE_URN and every Spawn value; only their
		// offsets differ (0.6, 0.7 against 0.5, 0.5).
		flameEmitter.offsetX = 0.6f;
		flameEmitter.offsetY = 0.7f;

		Spell4 emberEmitter;
		emberEmitter = new Spell4();
		this.emberEmitter = emberEmitter;
		Spawn spawn12 = emberEmitter.buffer;
		spawn12.type = Game.instance.SPRITE_URN;
		spawn12.x = 16;
		spawn12.y = 4;
		spawn12.speedX = 0.25f;
		spawn12.speedY = 0.25f;
		spawn12.health = 500;
		spawn12.active = false;
		emberEmitter.offsetX = 0.5f;
		emberEmitter.offsetY = 0.5f;

		Spell4 smokeEmitter;
		smokeEmitter = new Spell4();
		this.smokeEmitter = smokeEmitter;
		Spawn spawn13 = smokeEmitter.buffer;
		spawn13.type = Game.instance.SPRITE_HEALTH;
		spawn13.x = 1;
		spawn13.y = 1;
		spawn13.speedX = 1.0f;
		spawn13.speedY = 1.0f;
		spawn13.health = 700;
		spawn13.active = false;
		smokeEmitter.offsetX = 0.1f;
		smokeEmitter.offsetY = 0.05f;

		Spell3 healthBar;
		healthBar = new Spell3();
		this.healthBar = healthBar;
		// Unlike the Spell4 configs, the type comes from loadTexture rather than a Game sprite
		// constant, and active is set true below.
		healthBar.buffer.type = Game.instance.loadTexture(277);

		Spawn spawn14 = healthBar.buffer;
		spawn14.x = 4;
		spawn14.y = 1;
		spawn14.speedX = 1.0f;
		spawn14.speedY = 0.25f;
		spawn14.health = 2000;
		spawn14.active = true;

		// Must run before the emitter configs below, which copy the lightRamp field into their
		// source and would store null without it. If the ramp already exists it is kept.
		ensureLightRamp();

		Polygon gradientSprite;
		gradientSprite = new Polygon();
		this.gradientSprite = gradientSprite;

		// The bounds repeat wallDust's Spawn values: SPRITE_SMOKE, 4, 2, 0.5, 0.5, health 700,
		// inactive.
		Spawn spawn15 = gradientSprite.bounds;
		spawn15.type = Game.instance.SPRITE_SMOKE;
		spawn15.x = 4;
		spawn15.y = 2;
		spawn15.speedX = 0.5f;
		spawn15.speedY = 0.5f;
		spawn15.health = 700;
		spawn15.active = false;

		// Indexes 0 to 2 need the Polygon constructor to create at least three vertices. vert0 and
		// vert1 mirror each other in endX (0.5 and -0.5) and match in everything else.
		Polygon.Vertex[] verts = gradientSprite.vertices;
		Polygon.Vertex vert0 = verts[0];
		vert0.endX = 0.5f;
		vert0.endY = -0.1f;
		vert0.speed = 0.55f;
		vert0.startX = 0.5f;
		vert0.startY = 0.55f;
		Polygon.Vertex vert1 = verts[1];
		vert1.endX = -0.5f;
		vert1.endY = -0.1f;
		vert1.speed = 0.55f;
		vert1.startX = 0.5f;
		vert1.startY = 0.55f;
		Polygon.Vertex vert2 = verts[2];
		vert2.endX = 0.0f;
		vert2.endY = -0.5f;
		vert2.speed = 0.25f;
		vert2.startX = 0.25f;
		vert2.startY = 0.25f;

		EmitterConfig crateSprite;
		crateSprite = new EmitterConfig();
		this.crateSprite = crateSprite;

		// The Hitbox2 reached through velocity is filled in place. Across the seven emitter
		// configs only the shape number, position, size, angle, offsetZ and next differ, and each
		// sets angle equal to sizeY (0.24, 0.2, 0.07 or 0.15).
		Hitbox2 hitbox = crateSprite.velocity;
		hitbox.shape = Game.instance.loadShape(22);
		hitbox.posX = 0.12f;
		hitbox.posY = 0.3f;
		hitbox.sizeX = 0.7f;
		hitbox.sizeY = 0.24f;
		hitbox.angle = 0.24f;
		hitbox.layer = 1;
		hitbox.visible = true;

		crateSprite.offsetX = 0.0f;
		crateSprite.offsetY = 0.0f;
		crateSprite.offsetZ = 0.25f;
		crateSprite.source = lightRamp;
		// Only crateSprite chains gradientSprite after it; the other emitter configs below chain
		// wallDust.
		crateSprite.next = gradientSprite;

		EmitterConfig barrelSprite;
		barrelSprite = new EmitterConfig();
		this.barrelSprite = barrelSprite;

		Hitbox2 hitbox2 = barrelSprite.velocity;
		hitbox2.shape = Game.instance.loadShape(26);
		hitbox2.posX = 0.12f;
		hitbox2.posY = 0.3f;
		hitbox2.sizeX = 0.7f;
		hitbox2.sizeY = 0.24f;
		hitbox2.angle = 0.24f;
		hitbox2.layer = 1;
		hitbox2.visible = true;

		barrelSprite.offsetX = 0.0f;
		barrelSprite.offsetY = 0.0f;
		barrelSprite.offsetZ = 0.25f;
		barrelSprite.source = lightRamp;
		barrelSprite.next = wallDust;

		EmitterConfig chestSprite;
		chestSprite = new EmitterConfig();
		this.chestSprite = chestSprite;

		Hitbox2 hitbox3 = chestSprite.velocity;
		hitbox3.shape = Game.instance.loadShape(27);
		hitbox3.posX = 0.12f;
		hitbox3.posY = 0.3f;
		hitbox3.sizeX = 0.7f;
		hitbox3.sizeY = 0.24f;
		hitbox3.angle = 0.24f;
		hitbox3.layer = 1;
		hitbox3.visible = true;

		chestSprite.offsetX = 0.0f;
		chestSprite.offsetY = 0.0f;
		chestSprite.offsetZ = 0.25f;
		chestSprite.source = lightRamp;
		chestSprite.next = wallDust;

		EmitterConfig pillarSprite;
		pillarSprite = new EmitterConfig();
		this.pillarSprite = pillarSprite;

		Hitbox2 hitbox4 = pillarSprite.velocity;
		hitbox4.shape = Game.instance.loadShape(28);
		hitbox4.posX = 0.12f;
		hitbox4.posY = 0.5f;
		hitbox4.sizeX = 0.7f;
		hitbox4.sizeY = 0.2f;
		hitbox4.angle = 0.2f;
		hitbox4.layer = 1;
		hitbox4.visible = true;

		pillarSprite.offsetX = 0.0f;
		pillarSprite.offsetY = 0.0f;
		pillarSprite.offsetZ = 0.28f;
		pillarSprite.source = lightRamp;
		pillarSprite.next = wallDust;

		EmitterConfig pillarShadow;
		pillarShadow = new EmitterConfig();
		this.pillarShadow = pillarShadow;

		Hitbox2 hitbox5 = pillarShadow.velocity;
		// Same shape number 28 as pillarSprite, with half its posX (0.06 against 0.12) and a much
		// smaller sizeY and angle.
		hitbox5.shape = Game.instance.loadShape(28);
		hitbox5.posX = 0.06f;
		hitbox5.posY = 0.5f;
		hitbox5.sizeX = 0.7f;
		hitbox5.sizeY = 0.07f;
		hitbox5.angle = 0.07f;
		hitbox5.layer = 1;
		hitbox5.visible = true;

		pillarShadow.offsetX = 0.0f;
		pillarShadow.offsetY = 0.0f;
		pillarShadow.offsetZ = 0.28f;
		pillarShadow.source = lightRamp;
		pillarShadow.next = wallDust;

		EmitterConfig urnSprite;
		urnSprite = new EmitterConfig();
		this.urnSprite = urnSprite;

		Hitbox2 hitbox6 = urnSprite.velocity;
		hitbox6.shape = Game.instance.loadShape(29);
		hitbox6.posX = 0.12f;
		hitbox6.posY = 0.6f;
		hitbox6.sizeX = 0.8f;
		hitbox6.sizeY = 0.15f;
		hitbox6.angle = 0.15f;
		hitbox6.layer = 1;
		hitbox6.visible = true;

		urnSprite.offsetX = 0.0f;
		urnSprite.offsetY = 0.0f;
		urnSprite.offsetZ = 0.26f;
		urnSprite.source = lightRamp;
		urnSprite.next = wallDust;

		EmitterConfig statueSprite;
		statueSprite = new EmitterConfig();
		this.statueSprite = statueSprite;

		Hitbox2 hitbox7 = statueSprite.velocity;
		hitbox7.shape = Game.instance.loadShape(30);
		hitbox7.posX = 0.12f;
		hitbox7.posY = 0.3f;
		hitbox7.sizeX = 0.7f;
		hitbox7.sizeY = 0.24f;
		hitbox7.angle = 0.24f;
		hitbox7.layer = 1;
		hitbox7.visible = true;

		statueSprite.offsetX = 0.0f;
		statueSprite.offsetY = 0.0f;
		statueSprite.offsetZ = 0.25f;
		statueSprite.source = lightRamp;
		statueSprite.next = wallDust;

		ActionState shadowSprite;
		shadowSprite = new ActionState();
		this.shadowSprite = shadowSprite;

		// loadModel can throw IOException. It is printed and initEffects carries on, so a failed
		// load leaves dataRecord without the model while the remaining configs are still built.
		try {
			shadowSprite.dataRecord = Game.instance.loadModel(523);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Assigns the same Spawn object that healthBar holds, so any later change to
		// healthBar.buffer shows through shadowSprite.
		shadowSprite.effect = healthBar.buffer;

		BuffEntry fireStream;
		fireStream = new BuffEntry();
		this.fireStream = fireStream;

		// Alias for the transform inside fireStream; the writes below change fireStream itself.
		SpriteTransform targetList = fireStream.targetList;
		targetList.height = 0.3f;
		targetList.rotation = 0.2f;
		fireStream.ticks = 1250;

		targetList.texture = Game.instance.loadTexture(276);
		targetList.posX = 0.1f;
		targetList.posY = 0.1f;
		targetList.pivotX = 0.25f;
		targetList.pivotY = 1.0f;
		targetList.scaleX = 0.0f;
		targetList.scaleY = 0.0f;
		targetList.width = 0.03f;

		// Four stops at counts 0, 2000, 6000 and 8000; the fourth value rises from 0 to 200 to 255
		// and returns to 0. level is later set to 8000, the last stop's count.
		ColorRamp fireFlow;
		fireFlow = new ColorRamp(4);
		fireStream.owner = fireFlow;

		Slots fireColor0 = fireFlow.slots[0];
		fireColor0.count = 0;
		int[] slotValues = fireColor0.slotValues;
		slotValues[0] = 205;
		slotValues[1] = 238;
		slotValues[2] = 255;
		slotValues[3] = 0;
		Slots fireColor1 = fireFlow.slots[1];
		fireColor1.count = 2000;
		int[] slotValues2 = fireColor1.slotValues;
		slotValues2[0] = 192;
		slotValues2[1] = 220;
		slotValues2[2] = 255;
		slotValues2[3] = 200;
		Slots fireColor2 = fireFlow.slots[2];
		fireColor2.count = 6000;
		int[] slotValues3 = fireColor2.slotValues;
		slotValues3[0] = 255;
		slotValues3[1] = 255;
		slotValues3[2] = 255;
		slotValues3[3] = 255;
		Slots fireColor3 = fireFlow.slots[3];
		fireColor3.count = 8000;
		int[] slotValues4 = fireColor3.slotValues;
		slotValues4[0] = 192;
		slotValues4[1] = 220;
		slotValues4[2] = 255;
		slotValues4[3] = 0;

		fireStream.level = 8000;

		// the stream follows the action in its chain
		shadowSprite.next = fireStream;

		HitBox hitBox;
		hitBox = new HitBox();
		this.hitBox = hitBox;
		// renderTile passes this config to each PulsingMarker it sets up.
		hitBox.owner = Game.instance.SPRITE_BEAM;

		BuffEntry smokeStream;
		smokeStream = new BuffEntry();
		this.smokeStream = smokeStream;

		// Differs from fireStream only in height and rotation (0.75 each against 0.3 and 0.2).
		SpriteTransform targetList2 = smokeStream.targetList;
		targetList2.height = 0.75f;
		targetList2.rotation = 0.75f;
		smokeStream.ticks = 1250;

		targetList2.texture = Game.instance.loadTexture(276);
		targetList2.posX = 0.1f;
		targetList2.posY = 0.1f;
		targetList2.pivotX = 0.25f;
		targetList2.pivotY = 1.0f;
		targetList2.scaleX = 0.0f;
		targetList2.scaleY = 0.0f;
		targetList2.width = 0.03f;

		// Same stop values as fireFlow but a separate ColorRamp, so editing one leaves the other
		// unchanged.
		ColorRamp smokeFlow;
		smokeFlow = new ColorRamp(4);
		smokeStream.owner = smokeFlow;

		Slots fireColor4 = smokeFlow.slots[0];
		fireColor4.count = 0;
		int[] slotValues5 = fireColor4.slotValues;
		slotValues5[0] = 205;
		slotValues5[1] = 238;
		slotValues5[2] = 255;
		slotValues5[3] = 0;
		Slots fireColor5 = smokeFlow.slots[1];
		fireColor5.count = 2000;
		int[] slotValues6 = fireColor5.slotValues;
		slotValues6[0] = 192;
		slotValues6[1] = 220;
		slotValues6[2] = 255;
		slotValues6[3] = 200;
		Slots fireColor6 = smokeFlow.slots[2];
		fireColor6.count = 6000;
		int[] slotValues7 = fireColor6.slotValues;
		slotValues7[0] = 255;
		slotValues7[1] = 255;
		slotValues7[2] = 255;
		slotValues7[3] = 255;
		Slots fireColor7 = smokeFlow.slots[3];
		fireColor7.count = 8000;
		int[] slotValues8 = fireColor7.slotValues;
		slotValues8[0] = 192;
		slotValues8[1] = 220;
		slotValues8[2] = 255;
		slotValues8[3] = 0;
		smokeStream.level = 8000;

		// Shared by torchParticle and wallParticle, whose colorStop both come from its second
		// stop.
		ColorRamp stoneRamp;
		stoneRamp = new ColorRamp(2);
		this.stoneRamp = stoneRamp;
		Slots stoneColor0 = stoneRamp.slots[0];
		stoneColor0.count = 0;
		int[] slotValues9 = stoneColor0.slotValues;
		slotValues9[0] = 128;
		slotValues9[1] = 128;
		slotValues9[2] = 32;
		slotValues9[3] = 64;
		Slots stoneColor1 = stoneRamp.slots[1];
		stoneColor1.count = 1000;
		int[] slotValues10 = stoneColor1.slotValues;
		slotValues10[0] = 255;
		slotValues10[1] = 0;
		slotValues10[2] = 0;
		slotValues10[3] = 0;

		ParticleConfig torchParticle;
		torchParticle = new ParticleConfig();
		this.torchParticle = torchParticle;
		torchParticle.flags = 1;
		torchParticle.jitter = 0.1f;
		torchParticle.maxCount = 10;
		torchParticle.texture = Game.instance.loadTexture(11);
		torchParticle.scaleX = 0.15f;
		torchParticle.scaleY = 0.2f;
		torchParticle.driftX = 0.0f;
		torchParticle.driftY = 0.0f;
		torchParticle.driftZ = 0.3f;
		torchParticle.spawnStep = 100;
		torchParticle.colorRamp = stoneRamp;
		// Copies the int count of the last stop (1000) at this moment; changing the ramp's count
		// afterwards does not change colorStop.
		torchParticle.colorStop = stoneRamp.slots[1].count;
		torchParticle.warmupTime = 500;

		ParticleConfig wallParticle;
		wallParticle = new ParticleConfig();
		this.wallParticle = wallParticle;
		wallParticle.flags = 1;
		wallParticle.jitter = 0.015f;
		wallParticle.maxCount = 100;
		wallParticle.texture = Game.instance.loadTexture(11);
		wallParticle.scaleX = 0.015f;
		wallParticle.scaleY = 0.03f;
		wallParticle.driftX = 0.0f;
		wallParticle.driftY = 0.0f;
		wallParticle.driftZ = 0.1f;
		wallParticle.spawnStep = 10;
		wallParticle.colorRamp = stoneRamp;
		wallParticle.colorStop = stoneRamp.slots[1].count;
		wallParticle.warmupTime = 500;

		ColorRamp floorRamp;
		// Three stops at 0, 500 and 1000; barrelParticle reads slots[2], so its colorStop is 1000.
		floorRamp = new ColorRamp(3);
		this.floorRamp = floorRamp;

		Slots floorColor0 = floorRamp.slots[0];
		floorColor0.count = 0;
		int[] slotValues11 = floorColor0.slotValues;
		slotValues11[0] = 200;
		slotValues11[1] = 200;
		slotValues11[2] = 255;
		slotValues11[3] = 0;
		Slots floorColor1 = floorRamp.slots[1];
		floorColor1.count = 500;
		int[] slotValues12 = floorColor1.slotValues;
		slotValues12[0] = 255;
		slotValues12[1] = 255;
		slotValues12[2] = 255;
		slotValues12[3] = 64;
		Slots floorColor2 = floorRamp.slots[2];
		floorColor2.count = 1000;
		int[] slotValues13 = floorColor2.slotValues;
		slotValues13[0] = 128;
		slotValues13[1] = 128;
		slotValues13[2] = 255;
		slotValues13[3] = 0;

		ParticleConfig barrelParticle;
		barrelParticle = new ParticleConfig();
		this.barrelParticle = barrelParticle;

		barrelParticle.flags = 0;
		barrelParticle.jitter = 0.5f;
		barrelParticle.maxCount = 30;
		barrelParticle.texture = Game.instance.loadTexture(13);
		barrelParticle.scaleX = 0.5f;
		barrelParticle.scaleY = 0.7f;
		barrelParticle.driftX = 0.0f;
		barrelParticle.driftY = 0.0f;
		barrelParticle.driftZ = 0.4f;
		barrelParticle.spawnStep = 70;
		barrelParticle.colorRamp = floorRamp;
		barrelParticle.colorStop = floorRamp.slots[2].count;
		barrelParticle.warmupTime = 500;

		// Assigned straight to the field with no local. Its three stops differ only in the fourth
		// value, 0, 128 and 0.
		wallRamp = new ColorRamp(3);

		Slots wallColor0 = wallRamp.slots[0];
		wallColor0.count = 0;
		int[] slotValues14 = wallColor0.slotValues;
		slotValues14[0] = 128;
		slotValues14[1] = 128;
		slotValues14[2] = 255;
		slotValues14[3] = 0;
		Slots wallColor1 = wallRamp.slots[1];
		wallColor1.count = 500;
		int[] slotValues15 = wallColor1.slotValues;
		slotValues15[0] = 128;
		slotValues15[1] = 128;
		slotValues15[2] = 255;
		slotValues15[3] = 128;
		Slots wallColor2 = wallRamp.slots[2];
		wallColor2.count = 1000;
		int[] slotValues16 = wallColor2.slotValues;
		slotValues16[0] = 128;
		slotValues16[1] = 128;
		slotValues16[2] = 255;
		slotValues16[3] = 0;

		ParticleConfig crateParticle;
		crateParticle = new ParticleConfig();
		this.crateParticle = crateParticle;

		crateParticle.flags = 0;
		crateParticle.jitter = 0.5f;
		crateParticle.maxCount = 70;
		crateParticle.texture = Game.instance.loadTexture(43);
		crateParticle.scaleX = 0.15f;
		crateParticle.scaleY = 0.15f;
		crateParticle.driftX = 0.0f;
		crateParticle.driftY = 0.0f;
		crateParticle.driftZ = 0.03f;
		crateParticle.spawnStep = 70;
		crateParticle.colorRamp = wallRamp;
		crateParticle.colorStop = wallRamp.slots[2].count;
		crateParticle.warmupTime = 500;

		ColorRamp doorRamp;
		doorRamp = new ColorRamp(3);
		this.doorRamp = doorRamp;

		Slots doorColor0 = doorRamp.slots[0];
		doorColor0.count = 0;
		int[] slotValues17 = doorColor0.slotValues;
		slotValues17[0] = 255;
		slotValues17[1] = 200;
		slotValues17[2] = 200;
		slotValues17[3] = 0;
		Slots doorColor1 = doorRamp.slots[1];
		doorColor1.count = 500;
		int[] slotValues18 = doorColor1.slotValues;
		slotValues18[0] = 255;
		slotValues18[1] = 255;
		slotValues18[2] = 255;
		slotValues18[3] = 64;
		Slots doorColor2 = doorRamp.slots[2];
		doorColor2.count = 1000;
		int[] slotValues19 = doorColor2.slotValues;
		slotValues19[0] = 255;
		slotValues19[1] = 128;
		slotValues19[2] = 0;
		slotValues19[3] = 0;

		// Every value matches barrelParticle except the ramp, which here is doorRamp.
		ParticleConfig urnParticle;
		urnParticle = new ParticleConfig();
		this.urnParticle = urnParticle;

		urnParticle.flags = 0;
		urnParticle.jitter = 0.5f;
		urnParticle.maxCount = 30;
		urnParticle.texture = Game.instance.loadTexture(13);
		urnParticle.scaleX = 0.5f;
		urnParticle.scaleY = 0.7f;
		urnParticle.driftX = 0.0f;
		urnParticle.driftY = 0.0f;
		urnParticle.driftZ = 0.4f;
		urnParticle.spawnStep = 70;
		urnParticle.colorRamp = doorRamp;
		urnParticle.colorStop = doorRamp.slots[2].count;
		urnParticle.warmupTime = 500;

		// Same stop values as stoneRamp, held in a separate object used by dustParticle.
		ColorRamp pitRamp;
		pitRamp = new ColorRamp(2);
		this.pitRamp = pitRamp;

		Slots pitColor0 = pitRamp.slots[0];
		pitColor0.count = 0;
		int[] slotValues20 = pitColor0.slotValues;
		slotValues20[0] = 128;
		slotValues20[1] = 128;
		slotValues20[2] = 32;
		slotValues20[3] = 64;
		Slots pitColor1 = pitRamp.slots[1];
		pitColor1.count = 1000;
		int[] slotValues21 = pitColor1.slotValues;
		slotValues21[0] = 255;
		slotValues21[1] = 0;
		slotValues21[2] = 0;
		slotValues21[3] = 0;

		ParticleConfig dustParticle;
		dustParticle = new ParticleConfig();
		this.dustParticle = dustParticle;

		dustParticle.flags = 1;
		dustParticle.jitter = 0.025f;
		dustParticle.maxCount = 20;
		dustParticle.texture = Game.instance.loadTexture(11);
		dustParticle.scaleX = 0.075f;
		dustParticle.scaleY = 0.15f;
		dustParticle.driftX = 0.0f;
		dustParticle.driftY = 0.0f;
		dustParticle.driftZ = 0.1f;
		dustParticle.spawnStep = 100;
		dustParticle.colorRamp = pitRamp;
		dustParticle.colorStop = pitRamp.slots[1].count;
		dustParticle.warmupTime = 500;

		// Stops at 0 and 5000, so glowParticle gets a colorStop of 5000.
		ColorRamp shadeRamp;
		shadeRamp = new ColorRamp(2);
		this.shadeRamp = shadeRamp;

		Slots shadeColor0 = shadeRamp.slots[0];
		shadeColor0.count = 0;
		int[] slotValues22 = shadeColor0.slotValues;
		slotValues22[0] = 48;
		slotValues22[1] = 48;
		slotValues22[2] = 48;
		slotValues22[3] = 128;
		Slots shadeColor1 = shadeRamp.slots[1];
		shadeColor1.count = 5000;
		int[] slotValues23 = shadeColor1.slotValues;
		slotValues23[0] = 0;
		slotValues23[1] = 0;
		slotValues23[2] = 0;
		slotValues23[3] = 0;

		ParticleConfig glowParticle;
		glowParticle = new ParticleConfig();
		this.glowParticle = glowParticle;
		glowParticle.flags = 0;
		glowParticle.jitter = 0.01f;
		glowParticle.maxCount = 300;
		glowParticle.texture = Game.instance.loadTexture(126);
		glowParticle.scaleX = 0.05f;
		glowParticle.scaleY = 0.05f;
		glowParticle.driftX = 0.0f;
		glowParticle.driftY = 0.0f;
		glowParticle.driftZ = 0.1f;
		glowParticle.spawnStep = 50;
		glowParticle.colorRamp = shadeRamp;
		glowParticle.colorStop = shadeRamp.slots[1].count;
		glowParticle.warmupTime = 1000;

		// Not a ParticleConfig: createProjectile hands this Actor to lightGlowBatch systems for
		// kind 10.
		Actor lightEffect;
        lightEffect = new Actor();
		this.lightEffect = lightEffect;

        lightEffect.health = 0;
        lightEffect.posX = 1.5f;
        lightEffect.posY = 0.75f;
        lightEffect.type = 5;
        lightEffect.texture = Game.instance.loadTexture(162);
        lightEffect.width = 0.16f;
        lightEffect.height = 0.16f;
        lightEffect.velX = -3.0f;
        lightEffect.velY = 0.0f;
        lightEffect.targetX = -5.0f;
        lightEffect.targetY = 0.2f;
        lightEffect.offsetX = 0.02f;
        lightEffect.offsetY = 0.7f;
        lightEffect.state = 400;
        // Alias for the bounds inside lightEffect; all four edges are set to 255.
        RectBounds hitBox2 = lightEffect.hitbox;
        hitBox2.left = 255;
        hitBox2.top = 255;
        hitBox2.right = 255;
        hitBox2.bottom = 255;
        lightEffect.animation = null;
        lightEffect.frame = 10000;
        lightEffect.timer = 0;

		// Stops at 0 and 10000; ghostParticle, used by createLight, copies 10000 as its colorStop.
		ColorRamp waterRamp;
		waterRamp = new ColorRamp(2);
		this.waterRamp = waterRamp;

		Slots waterColor0 = waterRamp.slots[0];
		waterColor0.count = 0;
		int[] slotValues24 = waterColor0.slotValues;
		slotValues24[0] = 128;
		slotValues24[1] = 160;
		slotValues24[2] = 128;
		slotValues24[3] = 128;
		Slots waterColor1 = waterRamp.slots[1];
		waterColor1.count = 10000;
		int[] slotValues25 = waterColor1.slotValues;
		slotValues25[0] = 128;
		slotValues25[1] = 128;
		slotValues25[2] = 128;
		slotValues25[3] = 0;

		ParticleConfig ghostParticle;
		ghostParticle = new ParticleConfig();
		this.ghostParticle = ghostParticle;
		ghostParticle.flags = 0;
		ghostParticle.jitter = 0.7f;
		ghostParticle.maxCount = 10;
		ghostParticle.texture = Game.instance.loadTexture(126);
		ghostParticle.scaleX = 0.7f;
		ghostParticle.scaleY = 0.7f;
		ghostParticle.driftX = 0.0f;
		ghostParticle.driftY = 0.0f;
		ghostParticle.driftZ = 0.01f;
		ghostParticle.spawnStep = 10;
		ghostParticle.colorRamp = waterRamp;
		ghostParticle.colorStop = waterRamp.slots[1].count;
		ghostParticle.warmupTime = 0;
	}

	/**
	 * Feeds overlayQueue, while queueOverlay below feeds effectQueue, so spawnEffect and
	 * spawnEffectAt end in different queues.
	 */
	private void queueEffect(Entity effect) {
		overlayQueue.add(this, effect);
	}

	/**
	 * Frees the tileCache slot whose index renderTile read back into cellIndex[0].
	 */
	void releaseTile(DungeonCard tile) {
		tileCache.remove(this, tile.cellIndex[0]);
	}

	/**
	 * Both caches are updated and both spawn queues expire entries for the given time, and
	 * renderer flags are cleared last. tileQueue is not covered here; advanceParticles handles it.
	 */
	void advance(long time) {
		entityCache.updateAll(this, time);
		overlayQueue.expire(this, time);
		effectQueue.expire(this, time);
		tileCache.updateAll(this, time);
		renderer.clearFlags();
	}

	void updateAnimation(long time) {
		renderer.update(time);
	}

	void renderFrame(Cell cell, long time) {
		renderer.tickSlot(cell, time);
	}

	/**
	 * callArg gives the position: its first three values become the group's positionX, positionY
	 * and radius, and it is passed on as createEffectAt's pos, while pos is passed on as
	 * spawnOffset. A config without next yields one entity. If burstBatch hands out no group, the
	 * spawn is dropped and nothing is queued.
	 */
	void spawnEffectAt(Cell cell, float[] callArg, float[] pos, Node2 spawn) {
		if (spawn.next != null) {
			// a chained config spawns as one group; a failed link releases the whole group
			TaskGroup group = burstBatch.acquire();
			if (group != null) {
				group.owner = cell;
				group.positionX = callArg[0];
				group.positionY = callArg[1];
				group.radius = callArg[2];
				Entity parent = createEffectAt(cell, callArg, pos, spawn);
				if (parent == null) {
					burstBatch.release(group);
					return;
				}

				group.head = parent;

				Node2 child;
				for (child = spawn.next; child != null; child = child.next) {
					// On failure this stores null in the last member's parent. That ends the chain
					// releaseEffect walks, so only the members already created go back with the
					// group.
					parent.parent = createEffectAt(cell, callArg, pos, child);

					parent = parent.parent;
					if (parent == null) {
						this.releaseEffect(group);
						return;
					}
				}
				// Ends the chain at the last created member, whose parent this call has not
				// otherwise set.
				parent.parent = null;
				queueOverlay(group);
			}
		}
		else {
			Entity core = createEffectAt(cell, callArg, pos, spawn);
			if (core != null) {
				queueOverlay(core);
			}
		}
	}

	private void queueOverlay(Entity effect) {
		effectQueue.add(this, effect);
	}

	/**
	 * Dispatches on getKind: 1 effectBatch, 2 tileBatch, 4 beamBatch, 5 particleBatch, 6
	 * trailBatch, 7 projectileBatch. Any other kind, including 3, 8 and 9, returns null without
	 * touching a pool, and a null from the chosen pool is returned as is. Kinds 1, 4 and 5 read
	 * only pos[0] to pos[2]; kinds 2, 6 and 7 get both arrays whole. A config of kind 5 that is
	 * not a Polygon, or a similar mismatch, throws ClassCastException at the cast.
	 */
	Entity createEffectAt(Cell cell, float[] pos, float[] spawnOffset, Node2 effectData) {
		int type = effectData.getKind();
		if (type == 1) {
			ParticleEmitter2 emitter = effectBatch.obtain();
			if (emitter != null) {
				emitter.spawn(cell, pos[0], pos[1], pos[2], (EmitterConfig) effectData);
			}
			return emitter;
		}
		if (type != 2) {
			if (type != 4) {
				if (type != 5) {
					if (type != 6) {
						if (type != 7) {
							return null;
						}
						SpriteAnimation child = projectileBatch.allocate();
						if (child != null) {
							child.reset(cell, pos, spawnOffset, (ActionState) effectData);
						}
						return child;
					}
					ParticleRenderer particle = trailBatch.acquire();
					if (particle != null) {
						particle.init(cell, pos, spawnOffset, (BuffEntry) effectData);
					}
					return particle;
				}
				AnimatedQuadSprite projectile = particleBatch.acquire();
				if (projectile != null) {
					projectile.init(cell, pos[0], pos[1], pos[2], (Polygon) effectData);
				}
				return projectile;
			}
			SpriteAnimation2 animation = beamBatch.acquire();
			if (animation != null) {
				animation.setup(cell, pos[0], pos[1], pos[2], (Spell4) effectData);
			}
			return animation;
		}
		ParticleEmitter3 emitter2 = tileBatch.acquire();
		if (emitter2 != null) {
			emitter2.setupRandomized(cell, pos, spawnOffset, (EmitterConfig2) effectData);
		}
		return emitter2;
	}

	/**
	 * Types 1, 2 and 4 to 9 each return the object to the pool built with that number; any other
	 * type falls through and nothing is released. Type 8 markers come from renderTile, not from
	 * the create methods.
	 */
	void releaseEffect(Entity effect) {
		switch (effect.getType()) {
		case 1:
			effectBatch.release((ParticleEmitter2) effect);
			break;
		case 2:
			tileBatch.release((ParticleEmitter3) effect);
			break;
		case 4:
			this.beamBatch.release((SpriteAnimation2) effect);
			break;
		case 5:
			particleBatch.release((AnimatedQuadSprite) effect);
			break;
		case 6:
			trailBatch.release((ParticleRenderer) effect);
			break;
		case 7:
			projectileBatch.release((SpriteAnimation) effect);
			break;
		case 8:
			glowBatch.release((PulsingMarker) effect);
			break;
		case 9:

			// a group releases each of its chained members first
			TaskGroup group = (TaskGroup) effect;

			// The walk follows parent links from head. Both spawn paths end the chain with a null
			// parent, so it stops at the last member, and the group goes back to burstBatch only
			// after its members.
			Entity child = group.head;
			while (child != null) {
				this.releaseEffect(child);
				child = child.parent;
			}
			burstBatch.release(group);
		}

	}

	/**
	 * Same grouping and failure handling as spawnEffectAt, but scalar coordinates go to
	 * createEffect and the result is queued in overlayQueue through queueEffect.
	 */
	void spawnEffect(Cell cell, float x, float y, float z, Node2 spawn) {
		if (spawn.next != null) {
			TaskGroup group = burstBatch.acquire();
			if (group != null) {
				group.owner = cell;
				group.positionX = x;
				group.positionY = y;
				group.radius = z;
				Entity parent = createEffect(cell, x, y, z, spawn);
				if (parent == null) {
					burstBatch.release(group);
					return;
				}

				group.head = parent;

				Node2 child;
				for (child = spawn.next; child != null; child = child.next) {
					parent.parent = createEffect(cell, x, y, z, child);

					parent = parent.parent;
					if (parent == null) {
						this.releaseEffect(group);
						return;
					}
				}
				parent.parent = null;
				queueEffect(group);
			}
		}
		else {
			Entity core = createEffect(cell, x, y, z, spawn);
			if (core != null) {
				queueEffect(core);
			}
		}
	}

	/**
	 * Uses the same kind numbers as createEffectAt but calls the scalar setup variants: start
	 * instead of reset for kind 7, initAt for kind 6, and setupFromConfig instead of
	 * setupRandomized for kind 2.
	 */
	Entity createEffect(Cell cell, float x, float y, float z, Node2 effectData) {
		int type = effectData.getKind();
		if (type == 1) {
			ParticleEmitter2 emitter = effectBatch.obtain();
			if (emitter != null) {
				emitter.spawn(cell, x, y, z, (EmitterConfig) effectData);
			}
			return emitter;
		}
		if (type != 2) {
			if (type != 4) {
				if (type != 5) {
					if (type != 6) {
						if (type != 7) {
							return null;
						}
						SpriteAnimation projectile = projectileBatch.allocate();
						if (projectile != null) {
							projectile.start(cell, x, y, z, (ActionState) effectData);
						}
						return projectile;
					}
					ParticleRenderer particle = trailBatch.acquire();
					if (particle != null) {
						particle.initAt(cell, x, y, z, (BuffEntry) effectData);
					}
					return particle;
				}
				AnimatedQuadSprite quad = particleBatch.acquire();
				if (quad != null) {
					quad.init(cell, x, y, z, (Polygon) effectData);
				}
				return quad;
			}
			SpriteAnimation2 animation = beamBatch.acquire();
			if (animation != null) {
				animation.setup(cell, x, y, z, (Spell4) effectData);
			}
			return animation;
		}
		ParticleEmitter3 emitter2 = tileBatch.acquire();
		if (emitter2 != null) {
			emitter2.setupFromConfig(cell, x, y, z, (EmitterConfig2) effectData);
		}
		return emitter2;
	}

	/**
	 * Kind 10 matches the lightGlowBatch systems that createProjectile makes for kind 10; any
	 * other kind is cast to ParticleEmitter and returned to spriteBatch.
	 */
	void releaseSprite(Emitter sprite) {
		if (sprite.kind == 10) {
			this.lightGlowBatch.free((ParticleSystem) sprite);
		}
		else {
			spriteBatch.release((ParticleEmitter) sprite);
		}
	}

	/**
	 * The object gets a null cell and goes into tileQueue. If beamBatch is empty the call does
	 * nothing.
	 */
	void spawnEmitterBurst(float x, float y, float z, Spell4 spawn) {
		SpriteAnimation2 emitter = beamBatch.acquire();
		if (emitter != null) {
			emitter.setup(null, x, y, z, spawn);
			tileQueue.add(this, emitter);
		}
	}

	/**
	 * attachOverlay and renderOverlay attach and detach the same cell in renderer.
	 */
	void attachOverlay(Cell cell) {
		renderer.attach(this, cell);
	}

	/**
	 * Empties all three queues and both caches, then resets the renderer and leaves it disabled
	 * until setPaused(1) enables it.
	 */
	void resetEffects() {
		effectQueue.clear(this);
		overlayQueue.clear(this);
		tileQueue.clear(this);
		entityCache.clear(this);
		tileCache.clear(this);

		renderer.reset(this);
		renderer.setEnabled(false);
	}

	/**
	 * Only the exact value 1 enables the renderer; 0, 2 or -1 all disable it.
	 */
	void setPaused(int isPaused) {
		renderer.setEnabled(isPaused == 1);
	}

	/**
	 * Works on tileQueue alone; the other queues and the caches keep their entries.
	 */
	void clearEffects() {
		tileQueue.updateAll();
	}

	/**
	 * Always resets the emitter with ghostParticle, -1 for extra and kind, a null third argument
	 * and attached false. It returns null when spriteBatch is empty.
	 */
	Emitter createLight(float x, float y, float z, int flags) {
		ParticleEmitter sprite = spriteBatch.acquire();
		if (sprite != null) {
			sprite.reset(-1, -1, null, x, y, z, ghostParticle, false);
		}
		return sprite;
	}

	/**
	 * Equivalent to createProjectile with kind 3: a spriteBatch emitter reset with barrelParticle.
	 */
	Emitter createSpark(int extra, float x, float y, float z, boolean attached) {
		ParticleEmitter sprite = spriteBatch.acquire();
		if (sprite != null) {
			sprite.reset(extra, 3, null, x, y, z, barrelParticle, attached);
		}
		return sprite;
	}

	/**
	 * Kinds map as 0 torchParticle, 1 wallParticle, 3 barrelParticle, 5 crateParticle, 6
	 * urnParticle, 7 dustParticle, 8 glowParticle and 10 lightEffect. Kinds 2, 4, 9 and any other
	 * return null before a pool is touched. For example, kind 5 takes crateParticle and resets a
	 * spriteBatch emitter with it.
	 */
	Emitter createProjectile(int extra, int kind, float x, float y, float z, boolean attached) {
		ParticleConfig config;

		// kind 10 comes from the actor pool; the other kinds map to a particle config
		if (kind == 10) {
			Actor spawn = this.lightEffect;
			ParticleSystem system = lightGlowBatch.allocate();
			if (system != null) {
				system.configure(extra, kind, null, x, y, z, spawn, attached);
			}
			return system;
		}
		switch (kind) {
			case 0:
				config = torchParticle;
				break;
			case 1:
				config = wallParticle;
				break;
			default:
				if (kind == 3) {
					config = barrelParticle;
				}
				else {
					if (kind == 5) {
						config = crateParticle;
					}
					else {
						if (kind == 6) {
							config = urnParticle;
						}
						else {
							if (kind == 7) {
								config = dustParticle;
							}
							else {
								if (kind != 8) {
									return null;
								}
								config = glowParticle;
							}
						}
					}
				}
		}
		// Reached only with a config chosen above, so an unknown kind never takes an emitter from
		// the pool.
		ParticleEmitter sprite = spriteBatch.acquire();
		if (sprite != null) {
			sprite.reset(extra, kind, null, x, y, z, config, attached);
		}
		return sprite;
	}

	/**
	 * Builds lightRamp on the first call only; later calls keep the existing ramp.
	 */
	void ensureLightRamp() {
		if (lightRamp == null) {
			initLightRamp();
		}
	}

	Entity findEffect(Cell cell) {
		return renderer.getRenderable(cell);
	}

	/**
	 * Only previousState 0 does anything. A negative slots[0] means no cached group yet. In that case a
	 * group is built from the shadowSprite chain at the charger's position, raised 0.71 above z,
	 * and stored in entityCache. A non-negative slot is only marked.
	 */
	void renderEntity(Cell cell, Charger charger) {
		int type = charger.previousState;
		if (type == 0) {
			int slot = charger.slots[0];
			if (slot <= -1) {
				TaskGroup group = burstBatch.acquire();
				// If burstBatch is exhausted, slots[0] stays negative, so the next call tries
				// again.
				if (group != null) {
					// With positionX 2, positionY 3 and radius 0.29, the group sits at (2, 3,
					// 1.0).
					float[] pos = {charger.positionX, charger.positionY, charger.radius + 0.71f};
					// The charger's rotation is passed as spawnOffset, which createEffectAt forwards
					// only to kinds 2, 6 and 7.
					float[] effectSpawnData = {charger.offsetX, charger.offsetY, charger.cosAngle, charger.sinAngle};
					group.owner = cell;
					group.positionX = pos[0];
					group.positionY = pos[1];
					group.radius = pos[2];
					Node2 spawn = shadowSprite;
					Entity core = createEffectAt(cell, pos, effectSpawnData, shadowSprite);
					if (core == null) {
						burstBatch.release(group);
						return;
					}

					group.head = core;

					Node2 tail;
					// Same linking as spawnEffectAt: a null member ends the chain, so
					// releaseEffect frees only what was made.
					for (tail = spawn.next; tail != null; tail = tail.next) {
						Entity branch= createEffectAt(cell, pos, effectSpawnData, tail);
						core.parent = branch;

						core = core.parent;
						if (core == null) {
							this.releaseEffect(group);
							return;
						}
					}
					core.parent = null;
					// add receives charger.slots, and slots[0] is read back straight after, so
					// the new slot is taken from there. If it is still negative, nothing is
					// marked.
					entityCache.add(this, group, charger.slots);

					int cleanIndex = charger.slots[0];
					if (cleanIndex >= 0) {
						entityCache.markDisposed(cleanIndex);
					}
				}
			}
			else {
				entityCache.markDisposed(slot);
			}
		}
	}

	/**
	 * While cellIndex[0] is negative, a glowBatch marker is set up with hitBox at the tile's
	 * position, 0.01 above its radius, so a radius of 0.5 gives z 0.51. It is added to tileCache,
	 * and the slot is read back from cellIndex[0] and marked if non-negative. If glowBatch is
	 * empty nothing happens and the next call tries again. A non-negative slot is only marked.
	 */
	void renderTile(Cell cell, DungeonCard tile) {
		int slot = tile.cellIndex[0];
		if (slot <= -1) {
			float x = tile.positionX;
			float y = tile.positionY;
			float z = 0.01f + tile.radius;
			PulsingMarker spawn = glowBatch.acquire();
			if (spawn != null) {
				spawn.setup(cell, x, y, z, hitBox);
				tileCache.add(this, spawn, tile.cellIndex);

				int cleanIndex = tile.cellIndex[0];
				if (cleanIndex >= 0) {
					tileCache.markDisposed(cleanIndex);
				}
			}
		}
		else {
			tileCache.markDisposed(slot);
		}
	}

	/**
	 * Flushes both caches and dispatches both spawn queues; tileQueue keeps its entries.
	 */
	void dispose() {
		entityCache.flush(this);
		overlayQueue.dispatchItems();
		effectQueue.dispatchItems();
		tileCache.flush(this);
	}

	void renderOverlay(Cell cell) {
		renderer.detach(this, cell);
	}

	/**
	 * Must run before any spawn or create method, since they read the config fields initEffects
	 * fills.
	 */
	void initialize() {
		initEffects();
		renderer.loadResources();
	}

	/**
	 * The only timed update of tileQueue, which holds the spawnEmitterBurst objects.
	 */
	void advanceParticles(long time) {
		tileQueue.updateOrExpire(this, time);
	}

}
