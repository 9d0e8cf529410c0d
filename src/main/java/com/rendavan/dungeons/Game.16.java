package com.rendavan.dungeons;
import android.app.AlertDialog;
import android.content.DialogInterface;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

class Game {
	final static int STATE_RESET = 256;

	final static int MODE_GAME_OVER = 2;

	final static int ATT_A = 1;

	final static int MSX_LEVEL = 130;

	static volatile Game instance = null;
	float velocityY, cameraX, cameraFov, cameraY, cursorY, viewWidth, viewHeight;
	Texture backSprite;
	IndexPair centerPanel, bottomPanel2, jumpAction;
	int mapWidth, mapHeight;
	SlotGroup animBank;
	int frameCounter2;
	IndexPair findTile;
	Texture screenTexture;
	EntryTable board;
	DungeonScreen renderer;
	IndexPair chestSlots;
	SectorManager currentLayer;
	IndexPair enemySlots;
	float accumTime;
	long elapsedTime;

	Cell currentTile;
	float cameraTop;
	Cell nextTile;
	Texture sprite12;
	AttackQueue layerList;
	IndexPair castAction;
	float cameraZ;
	boolean paused3;
	Texture sprite13;
	IndexPair focusNode;
	float cameraZ2;
	Texture floorTiles;
	int cycleIndex = 0;
	Deck entityList = null;
	long elapsedTotal;
	private long lastSaveTime;
	private short flagBits;
	private short shortFlagB;
	LabelInfo activeEffect;
	final StepController[] layers;
	StepController activeLayer;
	float posX, posY, posZ, dirX, dirY, dirZ;
	final float gravity;
	float accumX;
	int configLimit;
	int frameCounter;
	long frameDelta;
	int animTick;
	long maxFrameTime, minFrameTime;
	long fpsWindowMs, fpsCount;
	float minFps, maxFps;
	float accumulatorX1;
	int countF2;
	boolean paused2;
	boolean drawPending;

	boolean deferred;
	int countQ2, bonusCount2;
	int activeCount;
	GameStateMachine dialogs;
	int animState;
	float[] cameraMatrix;
	PendingCast collisionHandler;
	Target touchState;
	int indexZ2;
	RecordData[] sprites;
	int bonusTimer, bonusLimit;
	float timeScale;
	float fogDensity;
	int debugFlags;
	List activeList, canDraw;
	List actionQueue2;
	GameWorld  audioPlayer;
	boolean finished;
	MainActivity activity;
	String playerName;
	String mapName;

	/**
	 * Rounds the scale and clamps it to 0..4; 4.6 rounds to 5 and is held at 4.
	 */
	int getClampedLevel() {
		int z = Math.round(GlRenderer.getRoundedScale());
		if (z < 0)
			z = 0;
		else if (z > 4)
			z = 4;
		return z;
	}
	/**
	 * Index 2 calls loadSaveSlots(5) and returns 0, above 2 returns -2, and below 2 returns the
	 * result for slot ATT_A.
	 */
	int continueGame() {
		switch (indexZ2) {
		case 2:
			loadSaveSlots(5);
			break;
		default:
			if (indexZ2 > 2)
				return -2;
			return loadSaveSlot(ATT_A);
		}
		return 0;
	}

	void startNewGame2() {
		updateGameState();
	}

	void showOverwriteConfirm() {
		// The dialog is built on the UI thread; only the positive button acts, copying Save.old
		// into slot 1.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(StringTable2.OVERWRITE_TITLE);
				builder.setMessage(StringTable2.OVERWRITE_MESSAGE);
				builder.setNegativeButton(StringTable2.BUTTON_CANCEL, null);
				builder.setPositiveButton(StringTable2.BUTTON_OVERWRITE,
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveOldToSlot(1);

					}
				});
				AlertDialog confirm = builder.create();
				confirm.show();

			}
		});
	}

	/**
	 * Flags are bit values; known ones take effect at once, and every value, known or not, stays
	 * set in debugFlags.
	 */
	void applyStateFlags(int flag) {
		switch (flag) {
		case 1:
			timeScale = 1;
			break;
		case 2:
			if (entityList != null) {
				int slotCount = entityList.slotCount;
				for (int i = 0; i < slotCount; i++) {

					entityList.slots[i].setCharge(1000);
				}
			}
			break;
		case 4:
			if (entityList != null) {
				int slotCount = entityList.slotCount;
				for (int i = 0; i < slotCount; i++) {

					entityList.slots[i].setAlpha(98);
				}
			}
			break;
		case 8:
			// Flag 8 also turns on the frame-time overlay in updateFrame2, starting from an empty
			// window.
			fpsWindowMs = fpsCount = 0;
			break;
		}

		debugFlags |= flag;

	}

	void updateEnemySpawns(long elapsed) {
		int count = currentTile.pending.size();
		GameState s;
		// every bonus timer on the current tile applies the status once more
		for (int i = 0; i < count; i++) {
			if (currentTile.pending.get(i) instanceof BonusTimer) {
				for (int j = 0; j < entityList.slotCount; j++) {
					entityList.slots[j].setStatus(258, 3000);
				}
			}
		}
		int slotCount = entityList.slotCount;
		for (int i = 0; i < slotCount; i++) {
			entityList.slots[i].advance(elapsed);

		}

		lastSaveTime -= elapsed;
		if (lastSaveTime <= 0) {
			switch (flagBits) {
			case 0:
				shortFlagB += getFeatureScore();
				break;
			case 1:
				shortFlagB += getPlatformTier();
				break;
			case 2:
				shortFlagB += getLicenseScore();
				break;
			case 3:
				shortFlagB += debugFlagValue();
				break;
			case 4:
				shortFlagB += detectEmulator();
				break;
			default:
				// The default branch acts only when the five added results don't total 3, the
				// level is above 3 and some slots are busy.
				if (shortFlagB != 3) {
					if (currentLayer.level - 3 > 0) {
						if (entityList.busyCount > 0) {
							advanceTimer();
							for (int i = 0; i < entityList.slotCount; i++) {
								s = entityList.slots[i];
								if (s.charges > 0) {
									s.setDelay(MathUtil.randomIntInRange(50,
											150));
									// This break leaves only the slot loop, so just the first slot
									// with charges gets a delay.
									break;
								}
							}
						}
					}
				}
			}

			// The first five expiries each run one of cases 0 to 4, 10 to 60 s apart; from then on
			// flagBits stays at 5 and the default branch repeats every 1 to 5 s.
			if (flagBits < 5) {
				lastSaveTime = MathUtil.randomIntInRange(10000, 60000);
				flagBits++;
			} else {
				lastSaveTime = MathUtil.randomIntInRange(1000, 5000);
			}
		}
	}

	boolean tryPlaceAt(Cell src, float a, float b, float originX, float originY, float originZ) {
		float d = src.rayLength2(originX, originY,
						originZ, a - originX, b - originY, -originZ);
		// && binds tighter than ||, so placement stops when the ray fraction lies within 0..1.01
		// (a NaN also counts, since both comparisons fail) or when canMoveTo allows the move.
		if (!(d < 0) && !(d > 1.01f) || canMoveTo(src, a, b)) {
			return false;
		}

		// After the jitter the point is clamped to 0.2..1.8 on each axis, so 1.79 moved by +0.02
		// ends at 1.8.
		float px = a + MathUtil.randomSigned(0.02f);
		float py = b + MathUtil.randomSigned(0.02f);
		if (px < 0.2f) {
			px = 0.2f;
		} else if (px > 1.8f) {
			px = 1.8f;
		}
		if (py < 0.2f) {
			py = 0.2f;
		} else if (py > 1.8f) {
			py = 1.8f;
		}

		// The held card is used without a null check, so a card must be held whenever placement
		// gets this far.
		DungeonCard s = entityList.takeHeld();
		s.setOrientation(getOrientation());

		src.launchAt(s, px, py, 0);

		src.clampToBounds(s);

		return true;
	}

	static final Tileset GRID_LARGE = new Tileset(4, 4, 2,
			0.5f, 500);
	static final float[] halfScaleA = { 0.5f, 0.5f, 0.5f, 0.5f };
	static final float[] quatNegHalf = { 0.5f, -0.5f, -0.5f, 0.5f };
	static final float[] halfUnit = { 0.5f, 0.5f, 0.5f, 0.5f };
	static final float[] DIAG_A = { 0.0f, 0.70710677f, 0.70710677f, 0.0f };
	static final float[] DIAG_B = { 0.70710677f, 0.0f, 0.0f, 0.70710677f };
	/**
	 * These arrays are returned as they are by getQuaternion and getRotationFor, so a caller
	 * writing into one changes it for every later caller.
	 */
	static float[] identityQuat = { 0.0f, 0.0f, 0.0f, 1.0f };
	static float[] facingQuat0 = { 0.0f, 0.0f, 0.0f, 1.0f };
	static float[] facingQuat1 = { 0.0f, 0.0f, 1.0f, 0.0f };
	static float[] facingQuat2 = { 0.0f, 0.0f, -0.70710677f, 0.70710677f };
	static float[] facingQuat3 = { 0.0f, 0.0f, 0.70710677f, 0.70710677f };

	MapObject2 createByType(BaseMarker marker, int type, float startX, float startY, float angle, float qx, float qy, float qz, float qw, float dirX, float dirY, float dirZ, SpawnRecord ctx) {
		float[] buf;
		switch (type) {
		
		case 1:
			return spawnProjectile(marker, startX, startY, angle, dirX, dirY, dirZ,
					-1, ctx);

		case 2:
			return createBullet(marker, startX, startY, angle, dirX, dirY, dirZ,
					-1, ctx);

		case 5:
			return spawnBeam(marker, startX, startY, angle, dirX, dirY, dirZ, 6, ctx);

		case 7:
			return spawnFlame(marker, startX, startY, angle, dirX, dirY, dirZ, 2, ctx);
		case 4:
			return createParticle(marker, startX, startY, angle, dirX, dirY,
					dirZ, 3.5f, ctx);
		case 3:
			return spawnEffect(marker, startX, startY, angle, dirX, dirY, dirZ, -1, ctx);

		case 6:
			return spawnBullet(marker, startX, startY, angle, dirX, dirY, dirZ, 10, ctx);
		case 9:
			return createEffectA(marker, startX, startY, angle, dirX, dirY,
					dirZ, 3.5f, ctx);
		case 10:
			return spawnBolt(marker, startX, startY, angle, dirX, dirY, dirZ, -1, ctx);

		// Only this type composes the incoming rotation, halfScaleA times (qx, qy, qz, qw); the
		// default type passes the identity and the others drop the rotation.
		case MSX_LEVEL:
			buf = new float[4];
			MathUtil.multiplyQuat(halfScaleA[0],
					halfScaleA[1], halfScaleA[2], halfScaleA[3], qx, qy,
					qz, qw, buf);

			return createOrientedEffect(marker, startX, startY, angle, buf[0], buf[1], buf[2],
					buf[3], dirX, dirY, dirZ, -1, ctx);
        case 8:
            return createProjectile(marker, startX, startY, angle, dirX, dirY, dirZ, -1, ctx);
        default:
            return createEffect(marker, startX, startY, angle, 0.0f, 0.0f, 0.0f,
					1.0f, dirX, dirY, dirZ, -1, ctx);
		}

	}

	void renderEntity(Cell src, float x, float y, float z, boolean side) {
		if (canDrawCell(src)) {
			if (side) {
				float ox = x;
				float oy = y;
				// Shifts x and y by src's offset from the eye point, since the burst is spawned
				// without a cell.
				float dx = src.worldX - accumTime;
				ox += dx;
				float dy = src.worldY - cameraTop;
				oy += dy;
				// the timers below then go to the current tile
				src = currentTile;
				audioPlayer.spawnEmitterBurst(ox, oy, z,
						audioPlayer.waterDrip);

			} else {
				audioPlayer.spawnEffect(src, x, y, z,
						audioPlayer.waterDrip);
			}
		}

		// One timer goes on the cell and one on each open side, up to five; updateEnemySpawns
		// applies the status once per timer on the current tile.
		src.addTimer(new BonusTimer());

		for (int d = 0; d < 4; d++) {
			Cell dest = src.getOpenSide(d);
			if (dest != null) {
				dest.addTimer(new BonusTimer());
			}

		}

	}

	void tickAll() {
		int c = layers.length;

		for (int i = 0; i < c; i++) {
			layers[i].refresh();

		}

	}

	/**
	 * Field order must match the reader exactly; writeShort keeps only the low 16 bits of type and
	 * kills.
	 */
	void writeSaveData(DataOutputStream out, Minion data) throws IOException {
		writeEntity(out, data);
		out.writeInt(data.spawnCount);
		out.writeShort(data.type);
		out.writeShort(data.kills);
		out.writeInt(data.cooldown);

	}

	/**
	 * Quaternions are stored as (x, y, z, w); facings 0 to 3 are turns of 0, 180, -90 and +90
	 * degrees about z, and any other value gets the identity.
	 */
	final float[] getQuaternion(int align) {
		switch (align) {
		case 0:
			return facingQuat0;
		case 1:
			return facingQuat1;
		case 2:
			return facingQuat2;
		case 3:
			return facingQuat3;
		}
		return identityQuat;
	}

	/**
	 * Returns loadLevel's result, -1 when the slot has no file, and -2 when loading throws.
	 */
	int loadSaveSlot(int slot) {
		try {

			File file = getSaveFile(slot);
			if (file != null) {

				return loadLevel(file);
			}
			return -1;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return -2;
	}

	void setCurrentLevel(LabelInfo aLabel) {

		countQ2 = bonusCount2 = 1500;

		WarpPoint d = currentTile.findLinkById(0);
		if (d != null) {
			d.update2();
		}
		activeEffect = aLabel;
		activeCount = 1;

		renderer.enterSaveState();

	}

	void onResume() {
		updateTimer();
	}

	void saveOldToSlot(int dest) {
		// Slot 1 gives Save.001, while two-digit slots give four digits, such as Save.0010; any
		// existing file of that name is replaced.
		String newFile = IoUtils.format("Save.00%d", dest);
		File src = new File(activity.getFilesDir(), "Save.old");
		File fNew = new File(activity.getFilesDir(), newFile);
		if (src.exists()) {

			try {
				InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(fNew);
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
			} catch (IOException e) {

				e.printStackTrace();
			}

		}

	}

	void resetRenderFlags() {
		touchState.mode = STATE_RESET;

	}

	void tickAllObjects(long elapsed) {

		for (int i = 0; i < entityList.slotCount; i++) {
			entityList.slots[i].advanceCooldown(elapsed);

		}

	}

	void setViewSize(int width, int height) {
		renderer.drawBoardOffset(width, height);
	}

	MapObject2 createDefault(BaseMarker d, int type, float x, float y, float z,
			float dx, float dy, float dz, SpawnRecord context) {

		return createByType(d, type, x, y, z, 0.0f, 0.0f, 0.0f,
				1.0f, dx, dy, dz, context);
	}

	void renderStatic(Cell src, float x, float y, float z, boolean side) {
		if (canDrawCell(src)) {
			if (side) {
				audioPlayer.spawnEmitterBurst(0.0f, 0.0f, z,
						audioPlayer.waterDrip);

			} else {
				audioPlayer.spawnEffect(src, x, y, z,
						audioPlayer.waterDrip);
			}
			tryApplyAt(src, x, y, bottomPanel2);
		}

	}

	/**
	 * Returns -1 without external storage, 0 when the slot file is absent, and 1 whenever it
	 * exists.
	 */
	int exportSave(int slot) {

		File dest = activity.getExternalFilesDir(null);
		if (dest == null) {
			return -1;
		}

		String name = saveFileName(slot);
		File src = new File(activity.getFilesDir(), name);
		if (src.exists()) {

			File sd = new File(dest, name);
			try {
				InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(sd);
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
			return 1;
		}
		return 0;
	}

	static final Projectile3 shadowConfig = new Projectile3(
			8, 4, 0.25f, 0.5f, 1000, false);
	static final Projectile3 smallConfig = new Projectile3(
			4, 2, 0.5f, 500);

	class PendingAction {
		Collider sprite;
		Cell tile;
		int frame;

		PendingAction(Collider w, Cell t, int f) {
			sprite = w;
			tile = t;
			frame = f;
		}
	}

	class LabelInfo {
		String label;
		int index;
	}

	void writeEntry(DataOutputStream stream, SaveableState e)
			throws IOException {
		// write(int) emits a single byte, so only the low 8 bits of the type id precede the entry.
		stream.write(e.getTypeId());

		e.save(stream);
	}

	final float[] getRotationFor(int dir, int type) {

		// Type 27 has its own table; every other type uses the plain facings.
		if (type == 27) {
			switch (dir) {

			case 1:
				return halfUnit;
			case 2:
				return DIAG_A;
			case 3:
				return DIAG_B;
			case 0:
				return quatNegHalf;

			}
			return identityQuat;
		} else {
			return getQuaternion(dir);
		}
	}

	/**
	 * The asset is read only when the slot has neither references nor flags; every call adds a
	 * reference, loaded or not.
	 */
	ShapeTest loadAssetAt(int index) throws IOException {
		Slot d = animBank.slots[index];
		if (d.count == 0 && d.flags == 0) {

			InputStream in = activity.getAssets().open(animBank.name);
			// The slot's time field is the byte offset of its data inside the shared asset file.
			IoUtils.skipStreamBytes(in, animBank.slots[index].time);
			animBank.slots[index].owner = readAnimation(in);
			animBank.slots[index].owner.index = index;
			in.close();
		}
		animBank.slots[index].count++;
		return animBank.slots[index].owner;
	}

	int computeSellValue(int slot) {
		// Slots are 1-based: 0 or anything past the table gives -1.
		slot--;
		if (slot < 0 || slot >= board.entries.length) {
			return -1;
		}
		SlotData m = board.entries[slot];

		// An enabled entry with a nonzero count is worth 0 and runs no commands.
		if (m.enabled && m.count != 0) {
			return 0;
		}

		return runCommands(m);
	}

	int restoreBackup() {
		File file = new File(activity.getFilesDir(), "Backup"
				+ File.separator + "Old");
		if (file.exists()) {
			return loadSave(file, false);
		}
		return 0;
	}

	void updateFrame2() {
		switch (animState) {

		case 0:
			cameraX = posX;
			cameraY = posY;
			accumTime = cameraX - dirX * 0.6f;
			cameraTop = cameraY - dirY * 0.6f;
			cameraZ = posZ - 0.1f;
			viewWidth = dirX;
			viewHeight = dirY;
			if (renderer.activeTile2 != null) {
				renderer.activeTile2.alpha = renderer.dimAlpha2;
				renderer.activeTile2 = null;
			}
			break;
		case 1:
			updateMotion();
			break;
		case 2: {

			elapsedTime += frameDelta;
			// cursorY acts as the transition length; past it the fraction is held at 1 and the
			// state returns to 0.
			float f = elapsedTime / cursorY;
			if (f > 1.0f) {
				animState = 0;
				f = 1.0f;
			}
			cameraX = posX;
			cameraY = posY;
			float a = 1.0f - f;

			// Linear blend from (dirX, dirY) toward (cameraZ2, velocityY); at f = 0.25, dx = 0.75
			// * dirX + 0.25 * cameraZ2.
			float dx = a * dirX + f * cameraZ2;

			viewWidth = dx;
			float dy = a * dirY + f * velocityY;

			viewHeight = dy;

			// The eye sits 0.6 direction lengths behind the position and 0.1 below posZ, the same
			// offset every state uses.
			accumTime = cameraX - dx * 0.6f;
			cameraTop = cameraY - dy * 0.6f;
			cameraZ = posZ - 0.1f;
			// The target becomes the base direction so later states start from it. Both branches
			// here need renderer.activeTile2 to be set; unlike state 0 it is not checked.
			if (animState == 0) {

				dirX = cameraZ2;
				dirY = velocityY;
				renderer.activeTile2.alpha = renderer.dimAlpha2;
				renderer.activeTile2 = null;
				if (isFinished()) {

					handleKey(renderer.handleTouch2(
									touchState.x, touchState.y));
				}

			} else {
				renderer.activeTile2.alpha = 0.8f;
			}
		}
		break;
		case 3: {

			elapsedTime += frameDelta;
			float f = elapsedTime / cameraFov;
			if (f > 1.0f) {
				animState = 0;
				f = 1.0f;
			}
			// State 3 slides the eye along (cameraZ2, velocityY) scaled by f while the view
			// direction stays dirX, dirY.
			float v = posX + cameraZ2 * f;
			cameraX = v;
			v = posY + velocityY * f;
			cameraY = v;
			accumTime = cameraX - dirX * 0.6f;
			cameraTop = cameraY - dirY * 0.6f;
			cameraZ = posZ - 0.1f;
			viewWidth = dirX;
			viewHeight = dirY;

		}
		break;
		case 4: {
			elapsedTime += frameDelta;
			float f = elapsedTime / cursorY;
			if (f > 1.0f) {
				animState = 0;
				f = 1.0f;
			}
			cameraX = posX;
			cameraY = posY;
			float a = 1.0f - f;
			float dx = a * dirX + f * cameraZ2;
			float dy = a * dirY + f * velocityY;
			viewWidth = dx;
			viewHeight = dy;

			accumTime = cameraX - dx * 0.6f;
			cameraTop = cameraY - dy * 0.6f;
			cameraZ = posZ - 0.1f;

		}
		break;

		}

		int count = activeList.size();
		if (count > 0) {
			int i = 0;

			// The index advances only when the entry stays; a removal shifts the next entry into
			// slot i and shrinks count, so nothing is skipped.
			while (i < count) {
				SlotData m = (SlotData) activeList.get(i);
				int d = tickDelay(m, frameDelta);

				if (d == 0) {
					i++;

				} else {
					activeList.remove(i);

					canDraw.add(m);
					count--;
				}
			}
			// Ready entries run only after the scan, so runCommands is never called while
			// activeList indexes are in use.
			int e = canDraw.size();
			for (int j = 0; j < e; j++) {
				SlotData m = (SlotData) canDraw.get(j);
				runCommands(m);
			}
			canDraw.clear();
		}

		count = actionQueue2.size();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				PendingAction a = (PendingAction) actionQueue2.get(i);

				if (a.sprite instanceof BattleUnit) {
					a.sprite.setPreset(a.frame);

					a.tile.addUnitAndFlag(((BattleUnit) a.sprite));
				} else if (a.sprite instanceof DungeonCard) {

					a.sprite.applyPreset(a.frame);

					a.tile.launchStatic(((DungeonCard) a.sprite), a.sprite.positionX, a.sprite.positionY, a.sprite.radius);
					collisionHandler
							.onActionRemoved(((DungeonCard) a.sprite));
				}
			}
			actionQueue2.clear();
		}
		updateVolume(frameDelta);
		advanceTimers(frameDelta);
		flushPendingTiles();
		updateEnemySpawns(frameDelta);

		GlRenderer.clearScreen();

		audioPlayer.updateAnimation(frameDelta);
		GlRenderer.setPerspective(GlRenderer.verticalFov, GlRenderer.aspect, 0.1f,
				25.0f);

		// The look-at uses +z as up and is skipped while advanceSequence returns true.
		if (!advanceSequence()) {

			GlRenderer.setLookAt(accumTime, cameraTop, cameraZ, accumTime
					+ viewWidth, cameraTop + viewHeight, cameraZ + accumX,
					0.0f, 0.0f, 1.0f

					);
		}
		GlRenderer.enableDepthTest();
		GlRenderer.setAlphaValue(fogDensity);
		GlRenderer.bindTexture(1, screenTexture);
		GlRenderer.activateTextureUnit(0);

		currentLayer.render();
		updateTiming();

		audioPlayer.advanceParticles(frameDelta);

		if ((debugFlags & 8) != 0) {
			long ft = frameDelta;
			if (ft > maxFrameTime)
				maxFrameTime = ft;
			if (ft < minFrameTime)
				minFrameTime = ft;
			fpsWindowMs += ft;
			fpsCount++;
			if (fpsWindowMs >= 1000L) {
				// Average frame time over a window of at least one second; 1000 ms over 60 frames
				// gives 16.67 ms, drawn as 60.0.
				accumulatorX1 = (float) fpsWindowMs / fpsCount;
				// These hold frame times, not rates, so 1000 / maxFps is the lowest rate shown and
				// 1000 / minFps the highest.
				minFps = minFrameTime;
				maxFps = maxFrameTime;

				fpsWindowMs = 0L;
				fpsCount = 0L;
				minFrameTime = 1000000L;
				maxFrameTime = 0L;
			}
			GlRenderer.setTextColorRgb(1.0f, 1.0f, 1.0f);
			GlRenderer.useProgram(GlRenderer.fontProgram);
			GlRenderer.setupScreen();

			GlRenderer.drawString(
					0,
					0,
					IoUtils.format(
							"%.1f  (%.1f - %.1f) R",
							1000.0f / accumulatorX1,
							1000.0f / maxFps, 1000.0f / minFps));
			GlRenderer.drawString(GlRenderer.screenWidth / 2, 0, IoUtils.format(
					"click = %.1f  %.1f", GameGLView.touchDownX,
					GameGLView.touchDownY));

			GlRenderer.useProgram(GlRenderer.alphaProgram);

			GlRenderer.setupScreen();
			GlRenderer.drawQuad(0.0f, 0.0f, 0.02734375f, 0.02734375f, (int) GameGLView.touchDownX, (int) GameGLView.touchDownY, 7, 7, renderer.buttonEleven);

		}

		renderer.tick(frameDelta);
		renderer.updateScene();
		disposeCurrentEffect();
		// Game over once the level passes 3, or at level 3 when the current tile is locked.
		if (drawPending) {
			int c = currentLayer.level;
			if (c > 3
					|| (c == 3 && currentTile.isLocked())) {
				setMode(MODE_GAME_OVER);
			}
		}

		elapsedTotal += frameDelta;
		if (bonusTimer > 0) {
			bonusTimer -= frameDelta;
			if (bonusTimer < 0) {
				bonusTimer = 0;

			}
		}
		throttleFrame();

		// The cast applies to the sum before the modulo, so animTick stays in 0..3999 for
		// non-negative input; 3990 plus a 16 ms frame gives 6.
		animTick = (int) (animTick + frameDelta) % 4000;

	}
	void clearSelection(StepController a) {
		if (activeLayer == a) {
			activeLayer = null;

		}
	}
}
