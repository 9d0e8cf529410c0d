package com.rendavan.dungeons;

import java.util.ArrayList;

/**
 * The screen layer over the game view: it holds the popup message dialog, the menu panel and the
 * focused text panel, the timed messages, the party slot markers and the movement pad,
 * offers touches to the dialog before the game sees them, and draws all of it over the frame.
 */
class DungeonScreen {
	/** Play has not started yet; the party slots are not drawn. */
	static final int STATE_IDLE = 0;
	/** Play: the party slots are drawn. */
	static final int STATE_PLAY = 2;
	/**
	 * The game changes level, runs its end sequence or waits on a script; the fade draws its text
	 * only in this state.
	 */
	static final int STATE_LOCKED = 9;

	/**
	 * Shared by every message; sendCommand fills it in and shows it again.
	 */
	MessageDialog messageDialog;
	/**
	 * The text panel that has the keyboard, or null. Its finished flag is set while it has focus,
	 * and typed keys go to its computeStep.
	 */
	Mover activePanel;
	/**
	 * Interface atlas; its top-left 7 by 7 pixels mark the last touch in the frame-time overlay.
	 */
	Texture uiTexture;
	/**
	 * Book art in a 512 by 512 atlas, handed to each BookView through getCursor.
	 */
	Texture bookTexture;
	/**
	 * The movement button of the step or turn under way, or null. Game lights it at alpha 0.8
	 * while the move runs and dims it again when the move ends or is rerouted.
	 */
	UvRect activeTile2;
	/**
	 * Set by lookDown, which tilts the camera (mode 5), and cleared by lookAhead.
	 */
	boolean topDown;
	/**
	 * The menu panel: its gauge is the volume, three buttons open the sub-screens.
	 */
	MenuScreen menu;
	/**
	 * The new game's name entry, opened from the menu; the keyboard types into its field while the
	 * field has the focus.
	 */
	DialogMenu nameDialog;
	boolean nameDialogShown;
	OnScreenKeyboard keyboard;
	int state = STATE_IDLE;
	/**
	 * The menu panel is shown and takes the touches while this is set; refreshMenu sets it
	 * whenever the game is not playing.
	 */
	boolean menuEnabled;
	int nextMode;
	/** Set by markDirty; draw lays everything out again before it draws. */
	boolean dirty;

	/**
	 * The movement pad. Game lights one of them while its step or turn runs: infoPanel2 steps
	 * forward, leftPanel back, cancelPanel left and confirmPanel right; selectedTile turns left and
	 * helpPanel right.
	 */
	UvRect infoPanel2 = new UvRect();
	UvRect leftPanel = new UvRect();
	UvRect cancelPanel = new UvRect();
	UvRect confirmPanel = new UvRect();
	UvRect selectedTile = new UvRect();
	UvRect helpPanel = new UvRect();
	/** Alpha of a pad button at rest. */
	float dimAlpha2 = 0.5f;
	/** Top of the pad: a press below it is a pad press. */
	float maxY;
	/** How far a held press may move before it counts as a drag. */
	float dragThreshold;

	/** The party member whose slot menu is open, or null; slotArgument is its chosen entry. */
	GameState activeSlot;
	int slotArgument = -1;
	Skill selectedSkill;
	Command selectedCommand;
	/**
	 * Per party slot: the last action result (0 missed, 1 hit, 2 recovering, 3 used an item, -1
	 * none), kept until the action cooldown ends, and the value shown until the recovery ends.
	 */
	int[] slotStates = {-1, -1, -1, -1};
	int[] slotCharges = new int[4];
	/** Milliseconds left in which the last slot result is shown. */
	int slotDelay;
	/**
	 * The timer a failed drop starts (setTimer, timer 1) and a blocked card clears (resetTimer); 0
	 * while none runs.
	 */
	int timer;
	final Bounds2[] slotBoxes = new Bounds2[4];
	final Bounds2[] heroBoxes = new Bounds2[4];

	/**
	 * The save slot list that showSaveSlots opens: one row per entry of Game.sprites, the header
	 * loadSaveSlots read for that slot or null for an empty one. A press on row i saves to slot
	 * i + 1; a press anywhere else closes the list.
	 */
	boolean saveSlotsShown;
	Bounds2[] saveSlotRows = new Bounds2[0];

	/** Index of the title track in Game's music list. */
	int titleTrack;
	/** The container last tapped, or null. */
	LeverMachine activeContainer;
	/** The choices a script offers, the room running it and its command queue. */
	Tag[] choices;
	Summoner choiceRoom;
	SlotData choiceQueue;

	/** The timed messages, oldest first. */
	final Hud hud = new Hud();

	static class Hud {
		final ArrayList<Message> messages = new ArrayList<Message>();
	}

	static class Message {
		String text;
		int font;
		int timeLeft;
		float red;
		float green;
		float blue;
	}

	/**
	 * The dialog atlas is the 256 by 128 skin that MessageDialog, DialogMenu and CommandScreen all
	 * cut their frames and buttons from.
	 */
	DungeonScreen(Texture dialogAtlas, Texture bookTexture, Texture uiTexture) {
		this.messageDialog = new MessageDialog(dialogAtlas);
		this.activePanel = null;
		this.bookTexture = bookTexture;
		this.uiTexture = uiTexture;
		// The menu background is the book art (256 by 186 of 256, the book's 372 of 512 rows) and
		// its bars and gauge come from the dialog atlas.
		this.menu = new MenuScreen(bookTexture, dialogAtlas, uiTexture);
		this.nameDialog = new DialogMenu();
		this.nameDialog.loadStyle(dialogAtlas);
		this.keyboard = new OnScreenKeyboard();
		this.keyboard.load(uiTexture);
		for (int i = 0; i < slotBoxes.length; i++) {
			slotBoxes[i] = new Bounds2();
			heroBoxes[i] = new Bounds2();
		}
		layoutPad();
		layoutSlots();
	}

	Texture getCursor() {
		return bookTexture;
	}

	int getState() {
		return state;
	}

	/**
	 * Shows the message dialog. The arguments are MessageDialog.show's: layout 3 has a single OK
	 * button and the other layouts accept and cancel; a dismissible dialog also closes on a press
	 * outside it.
	 */
	void sendCommand(int layout, boolean dismissible, String title, String message, String okLabel, int style) {
		messageDialog.show(layout, dismissible, title, message, okLabel, style);
	}

	void showTimedMessage(String text, int time) {
		showFloatingText(text, time, 0, 1.0f, 1.0f, 1.0f);
	}

	void showTimedMessage(String text, int time, float red, float green, float blue) {
		showFloatingText(text, time, 0, red, green, blue);
	}

	void showMessage(String text) {
		showTimedMessage(text, 3000);
	}

	void onRelicPicked(DungeonCard card) {
		showTimedMessage(IoUtils.format(StringTable2.pickedUp, card.data.label), 5000);
	}

	/**
	 * A given item may bring a new spell, so the slots are laid out again.
	 */
	void onItemGiven(DungeonCard card) {
		refresh();
	}

	void onHintShown(DungeonCard card) {
		showTimedMessage(card.data.description, 5000);
	}

	/**
	 * Adds a message under the ones already shown; it stays for time milliseconds and fades out
	 * over its last 500.
	 */
	void showFloatingText(String text, int time, int font, float red, float green, float blue) {
		Message message = new Message();
		message.text = text;
		message.font = font;
		message.timeLeft = time;
		message.red = red;
		message.green = green;
		message.blue = blue;
		hud.messages.add(message);
	}

	/**
	 * Returns 100 when a shown screen, the movement pad or a party box takes the event and 0
	 * otherwise, so the game dispatches it itself.
	 */
	int dispatchTouch(SpriteFrame event) {
		if (messageDialog.visible) {
			// The dialog is modal: it takes every event while shown, and only a press (type 1) acts.
			if (event.frameType == 1) {
				int hit = messageDialog.hitTest(event.offsetX, event.offsetY);
				// 1 and 2 are its buttons and -1 is outside it; a press elsewhere inside does nothing.
				if (hit > 0 || (hit < 0 && messageDialog.dismissable)) {
					messageDialog.dismiss();
				}
			}
			return 100;
		}
		if (saveSlotsShown) {
			if (event.frameType == 1) {
				saveSlotsShown = false;
				for (int i = 0; i < saveSlotRows.length; i++) {
					Bounds2 row = saveSlotRows[i];
					if (event.offsetX >= row.left && event.offsetX < row.left + row.right
							&& event.offsetY >= row.top && event.offsetY < row.top + row.bottom) {
						// The same save the single-slot path makes for slot 1.
						Game.instance.setupStage(i + 1, null, 0);
					}
				}
			}
			return 100;
		}
		if (nameDialogShown) {
			// Above the keyboard's panel, or with no field focused, the press goes to the dialog:
			// OK starts the game with the difficulty set in the options, Cancel goes back to the
			// menu.
			if (event.frameType == 1 && (activePanel == null || keyboard.hitTest(event.offsetX, event.offsetY) < 0)) {
				int choice = nameDialog.hitTest(event.offsetX, event.offsetY);
				if (choice != 0) {
					nameDialogShown = false;
					if (choice > 0) {
						Game.instance.startGame(Game.instance.getDifficulty(), nameDialog.selectedIndex, nameDialog.frame.getText());
					} else {
						menuEnabled = true;
					}
				}
			}
			return 100;
		}
		if (menuEnabled) {
			// -1 is outside the panel or its close area: a change made in the panel is committed
			// and the panel shuts. Button E (1) opens the new game's name entry; button D (2)
			// continues the saved game, and a save that can't be read offers a retry.
			if (event.frameType == 1) {
				int hit = menu.hitTest(event.offsetX, event.offsetY);
				if (hit < 0) {
					menu.release();
					menuEnabled = false;
				} else if (hit == 1) {
					menuEnabled = false;
					nameDialog.setChoice(-1, "");
					nameDialogShown = true;
				} else if (hit == 2) {
					Game game = Game.instance;
					if (game.continueGame() < 0) {
						game.runUiTask(Game.ATT_A);
					} else {
						menuEnabled = false;
						game.onLevelLoaded();
					}
				}
			}
			return 100;
		}
		if (state == STATE_LOCKED) {
			// A held screen (a level change or a script's wait, the end sequence) takes every touch.
			return 100;
		}
		int slot = slotAt(event.offsetX, event.offsetY);
		if ((event.frameType == 1 || event.frameType == 2) && slot >= 0 && Game.instance.entityList.held != null) {
			// A press on a member's slot, or a drag that ends there, gives it the held card.
			dropOnSlot(slot);
			return 100;
		}
		if (event.frameType == 1 && isInTargetZone(event.offsetX, event.offsetY)) {
			// A move under way ends first; its end dispatches a touch still held again.
			return Game.instance.animState == 0 ? handleTouch2(event.offsetX, event.offsetY) : 100;
		}
		if (event.frameType == 1 && state == STATE_PLAY) {
			// The open slot menu shows its member's spell buttons; a tap on one is button 14.
			for (int k = 0; activeSlot != null && k < activeSlot.buttons.length; k++) {
				if (activeSlot.buttons[k] != null && contains(spellBox(k), event.offsetX, event.offsetY)) {
					slotArgument = k;
					Game.instance.handleButton(14);
					return 100;
				}
			}
			// A member's box is that member's attack with what it holds; the box beside it is the
			// member's hero button (8 to 11).
			for (int i = 0; i < slotBoxes.length; i++) {
				if (contains(slotBoxes[i], event.offsetX, event.offsetY)) {
					Game.instance.useItem(i);
					return 100;
				}
				if (contains(heroBoxes[i], event.offsetX, event.offsetY)) {
					Game.instance.handleButton(8 + i);
					return 100;
				}
			}
		}
		return 0;
	}

	/**
	 * Starts the move of the pad button under x, y; each move lights its own button. Returns 100
	 * when a button took the touch and 0 otherwise, as dispatchTouch does.
	 */
	int handleTouch2(float x, float y) {
		Game game = Game.instance;
		if (contains(infoPanel2, x, y)) {
			game.tryUseItem();
		} else if (contains(leftPanel, x, y)) {
			game.tryPrimaryAction();
		} else if (contains(cancelPanel, x, y)) {
			game.trySecondaryAction();
		} else if (contains(confirmPanel, x, y)) {
			game.tryInteract();
		} else if (contains(selectedTile, x, y)) {
			game.startTurn();
		} else if (contains(helpPanel, x, y)) {
			game.startTurn2();
		} else {
			return 0;
		}
		return 100;
	}

	/**
	 * The party slot under x, y, or -1.
	 */
	private int slotAt(float x, float y) {
		for (int i = 0; i < slotBoxes.length; i++) {
			if (contains(slotBoxes[i], x, y)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The held card given to a member: a hand item goes into the member's hand, any other card is
	 * used on the member and goes once it is used up; a card with no use stays held.
	 */
	private void dropOnSlot(int slot) {
		Deck party = Game.instance.entityList;
		GameState member = party.slots[slot];
		int equipped = member.tryEquipHand(party.held);
		if (equipped > 0) {
			party.discardHeld();
		} else if (equipped < 0 && member.applyCard(party.held, new IntHolder()) == 1) {
			party.dropHeld();
		}
	}

	private static boolean contains(UvRect button, float x, float y) {
		return x >= button.left && x < button.left + button.right && y >= button.top && y < button.top + button.bottom;
	}

	private static boolean contains(Bounds2 box, float x, float y) {
		return x >= box.left && x < box.left + box.right && y >= box.top && y < box.top + box.bottom;
	}

	/**
	 * Spell button k of the open slot menu: a box on its member's row, leftwards from the hero box.
	 */
	private Bounds2 spellBox(int k) {
		Bounds2 hero = heroBoxes[activeSlot.slotIndex];
		Bounds2 box = new Bounds2();
		box.right = hero.right;
		box.bottom = hero.bottom;
		box.left = hero.left - (k + 1) * hero.right;
		box.top = hero.top;
		return box;
	}

	boolean isInTargetZone(float x, float y) {
		UvRect[] pad = {infoPanel2, leftPanel, cancelPanel, confirmPanel, selectedTile, helpPanel};
		for (UvRect button : pad) {
			if (contains(button, x, y)) {
				return true;
			}
		}
		return false;
	}

	void update(long delta) {
		for (int i = hud.messages.size() - 1; i >= 0; i--) {
			Message message = hud.messages.get(i);
			message.timeLeft -= delta;
			if (message.timeLeft <= 0) {
				hud.messages.remove(i);
			}
		}
		if (slotDelay > 0) {
			slotDelay = (int) Math.max(0L, slotDelay - delta);
		}
	}

	/**
	 * Draws over the finished frame. The dialog advances its own fade and timeout while drawn, so
	 * once its time runs out it is no longer drawn.
	 */
	void draw() {
		if (dirty) {
			updateView(false);
			dirty = false;
		}
		if (state == STATE_PLAY || state == STATE_LOCKED) {
			drawSlots();
		}
		drawMessages(1.0f, 0);
		if (saveSlotsShown) {
			drawSaveSlots();
		}
		if (menuEnabled) {
			menu.draw();
		}
		if (nameDialogShown) {
			nameDialog.render();
			if (activePanel != null) {
				keyboard.draw();
			}
		}
		if (messageDialog.visible) {
			messageDialog.update();
		}
	}

	/**
	 * Draws the timed messages centred from the top, each fading over its last 500 ms; the whole
	 * log is raised by offset and drawn at alpha.
	 */
	private void drawMessages(float alpha, float offset) {
		if (hud.messages.isEmpty()) {
			return;
		}
		GlRenderer.useProgram(GlRenderer.fontProgram);
		GlRenderer.setupScreen();
		int y = GlRenderer.scaleToInt(40) - (int) offset;
		for (Message message : hud.messages) {
			float fade = message.timeLeft < 500 ? message.timeLeft / 500.0f : 1.0f;
			GlRenderer.setCurrentFont(message.font);
			GlRenderer.setTextColor(message.red, message.green, message.blue, fade * alpha);
			GlRenderer.drawString((GlRenderer.screenWidth - GlRenderer.getTextWidth(message.font, message.text)) / 2, y, message.text);
			y += GlRenderer.getFontLineHeight(message.font);
		}
		GlRenderer.setCurrentFont(0);
	}

	/**
	 * The end sequence scrolls the message log: alpha fades it in and out and offset raises it.
	 */
	void scrollMessageLog(float alpha, float offset) {
		drawMessages(alpha, offset);
	}

	/**
	 * The end sequence's turning frame without its title: the square Game.drawSpinningText turns,
	 * once every 5000 index steps around the screen centre, drawn at alpha.
	 */
	void drawOrbit(float alpha, int index) {
		float radius = GlRenderer.scaleToInt(256) * 0.5f;
		float centreX = GlRenderer.screenWidth * 0.5f;
		float centreY = GlRenderer.screenHeight * 0.5f;
		double angle = index * Math.PI / 2500.0;
		float diff = radius * (float) (Math.cos(angle) - Math.sin(angle));
		float sum = radius * (float) (Math.cos(angle) + Math.sin(angle));
		GlRenderer.useProgram(GlRenderer.alphaProgram);
		GlRenderer.setupScreen();
		GlRenderer.setUniformAlpha(alpha);
		GlRenderer.drawSprite(centreX - diff, centreY - sum, centreX + sum, centreY - diff, centreX - sum, centreY + diff, centreX + diff, centreY + sum, Game.instance.panelKilo);
		GlRenderer.setUniformAlpha(1.0f);
	}

	/**
	 * A tutorial bubble: the dialog frame around the text, grown by progress from its centre, and
	 * the text over it in the given font.
	 */
	void drawButton(String text, int x, int y, int width, int height, float progress, int font, float alpha) {
		int pad = GlRenderer.scaleToInt(12);
		int frameWidth = (int) ((width + pad * 2) * progress);
		int frameHeight = (int) ((height + pad * 2) * progress);
		GlRenderer.useProgram(GlRenderer.alphaProgram);
		GlRenderer.setupScreen();
		GlRenderer.setUniformAlpha(alpha);
		messageDialog.skin.renderer.draw(x + width / 2 - frameWidth / 2, y + height / 2 - frameHeight / 2, frameWidth, frameHeight);
		GlRenderer.setUniformAlpha(1.0f);
		GlRenderer.useProgram(GlRenderer.fontProgram);
		GlRenderer.setupScreen();
		GlRenderer.setCurrentFont(font);
		GlRenderer.setTextColor(0.2f, 0.2f, 0.2f, alpha);
		GlRenderer.drawString(x, y, text);
		GlRenderer.setCurrentFont(0);
	}

	void drawSlots() {
		GlRenderer.useProgram(GlRenderer.fontProgram);
		GlRenderer.setupScreen();
		GlRenderer.setCurrentFont(1);
		for (int i = 0; i < slotBoxes.length; i++) {
			// A slot's value shows until its recovery ends, brighter while the last result is new.
			if (slotCharges[i] != 0) {
				GlRenderer.setTextColor(1.0f, 1.0f, 1.0f, slotDelay > 0 ? 1.0f : 0.7f);
				GlRenderer.drawString(slotBoxes[i].left, slotBoxes[i].top, String.valueOf(slotCharges[i]));
			}
		}
		for (int k = 0; activeSlot != null && k < activeSlot.buttons.length; k++) {
			if (activeSlot.buttons[k] != null) {
				Bounds2 box = spellBox(k);
				GlRenderer.setTextColor(1.0f, 1.0f, 1.0f, 1.0f);
				GlRenderer.drawString(box.left, box.top, activeSlot.buttons[k].label);
			}
		}
		GlRenderer.setCurrentFont(0);
	}

	/**
	 * Each row in the dialog frame, with the save's name over its date; an empty slot is a bare
	 * frame.
	 */
	private void drawSaveSlots() {
		GlRenderer.useProgram(GlRenderer.alphaProgram);
		GlRenderer.setupScreen();
		GlRenderer.setUniformAlpha(1.0f);
		for (Bounds2 row : saveSlotRows) {
			messageDialog.skin.renderer.draw(row.left, row.top, row.right, row.bottom);
		}
		GlRenderer.useProgram(GlRenderer.fontProgram);
		GlRenderer.setupScreen();
		GlRenderer.setCurrentFont(0);
		RecordData[] saves = Game.instance.sprites;
		int pad = GlRenderer.scaleToInt(12);
		int lineHeight = GlRenderer.getFontLineHeight(0);
		for (int i = 0; i < saveSlotRows.length && i < saves.length; i++) {
			RecordData save = saves[i];
			if (save != null) {
				Bounds2 row = saveSlotRows[i];
				GlRenderer.setTextColorRgb(0.2f, 0.2f, 0.2f);
				GlRenderer.drawString(row.left + pad, row.top + pad, save.name);
				GlRenderer.setTextColorRgb(0.5f, 0.5f, 0.5f);
				GlRenderer.drawString(row.left + pad, row.top + pad + lineHeight, save.path);
			}
		}
	}

	// Mode changes

	void startPlay() {
		state = STATE_PLAY;
		menuEnabled = false;
	}

	/**
	 * Back: the topmost of what is open closes (a dialog only when it may be dismissed; the name
	 * entry goes back to the menu); with nothing open, the menu comes back where the game allows it.
	 */
	void handleState() {
		if (messageDialog.visible) {
			if (messageDialog.dismissable) {
				messageDialog.dismiss();
			}
		} else if (saveSlotsShown) {
			saveSlotsShown = false;
		} else if (nameDialogShown) {
			nameDialogShown = false;
			menuEnabled = true;
		} else if (menuEnabled && menu.dragMode > 0) {
			menu.dragMode = -1;
		} else if (activeSlot != null) {
			closeSlot();
		} else {
			Game.instance.refreshMenu();
		}
	}

	void enterSaveState() {
		state = STATE_LOCKED;
		closeSlot();
	}

	/**
	 * Ends the held state of a level change: the screen is back to plain play with nothing
	 * pending.
	 */
	void resetToIdle() {
		state = STATE_PLAY;
	}

	void setMenuEnabled(boolean enabled) {
		menuEnabled = enabled;
	}

	/**
	 * Forgets everything tied to the level being left: the slot menu, the selection, the slot
	 * markers and the messages, and puts the pad at rest.
	 */
	void resetState() {
		resetInput();
		closeSlot();
		clearSelection();
		for (int i = 0; i < slotStates.length; i++) {
			slotStates[i] = -1;
			slotCharges[i] = 0;
		}
		slotDelay = 0;
		hud.messages.clear();
	}

	void markDirty() {
		dirty = true;
	}

	void setVolume(float volume) {
		menu.advanceGauge(volume);
	}

	// Layout

	/**
	 * The display config changed: every screen lays itself out again, whichever setting it was.
	 */
	void updateView(boolean maskChanged) {
		resetInput();
		layoutSlots();
		menu.layout();
		nameDialog.layout();
		keyboard.layoutKeys();
		messageDialog.layout();
		if (saveSlotsShown) {
			resetAnimation();
		}
	}

	void refresh() {
		layoutSlots();
	}

	void refreshHunger() {
		refresh();
	}

	void refreshThirst() {
		refresh();
	}

	/**
	 * The help dialog, as the menu's help button shows it.
	 */
	void showHelpText() {
		sendCommand(1, true, StringTable2.helpDialogTitle, StringTable2.helpDialogText, null, 3);
	}

	/**
	 * Plays the title track of Game's music list.
	 */
	void assignTitleMusic() {
		Game.instance.playTrack(titleTrack);
	}

	/**
	 * A tapped container becomes the one the screen shows: a closed one opens, an open one hands
	 * its first card to an empty hand, and an open empty one closes.
	 */
	void setActiveTile(LeverMachine container) {
		activeContainer = container;
		if (container.getState() != 2) {
			container.requestOpen();
			return;
		}
		Deck party = Game.instance.entityList;
		for (int i = 0; i < container.getSlotCount(); i++) {
			if (container.slots[i] != null) {
				if (party.heldMatches(false)) {
					party.holdItem(container.slots[i]);
					container.slots[i] = null;
				} else {
					Game.instance.showToast(StringTable2.cannotHoldMessage);
				}
				return;
			}
		}
		container.requestClose();
	}

	/**
	 * A script offers its choices; the script has already moved on to its next command, in the
	 * queue kept here with the room that runs it.
	 */
	void startBattle(Tag[] choices, Summoner room, SlotData queue) {
		this.choices = choices;
		choiceRoom = room;
		choiceQueue = queue;
	}

	/**
	 * Opens the save slot list over the headers Game.sprites holds.
	 */
	void showSaveSlots() {
		saveSlotsShown = true;
		resetAnimation();
	}

	/**
	 * The slot headers were read again: one 320 by 64 unit row per slot, the rows stacked in the
	 * middle of the screen.
	 */
	void resetAnimation() {
		RecordData[] saves = Game.instance.sprites;
		int count = saves == null ? 0 : saves.length;
		int width = GlRenderer.scaleToInt(320);
		int height = GlRenderer.scaleToInt(64);
		int top = (GlRenderer.screenHeight - height * count) / 2;
		saveSlotRows = new Bounds2[count];
		for (int i = 0; i < count; i++) {
			Bounds2 row = new Bounds2();
			row.left = (GlRenderer.screenWidth - width) / 2;
			row.top = top + i * height;
			row.right = width;
			row.bottom = height;
			saveSlotRows[i] = row;
		}
	}

	/**
	 * Six buttons of 64 units in two rows at the bottom left: turn left, forward and turn right
	 * over step left, back and step right.
	 */
	private void layoutPad() {
		int size = GlRenderer.scaleToInt(64);
		int margin = GlRenderer.scaleToInt(8);
		int top = GlRenderer.screenHeight - margin - size * 2;
		UvRect[] pad = {selectedTile, infoPanel2, helpPanel, cancelPanel, leftPanel, confirmPanel};
		for (int i = 0; i < pad.length; i++) {
			pad[i].left = margin + (i % 3) * size;
			pad[i].top = top + (i / 3) * size;
			pad[i].right = size;
			pad[i].bottom = size;
			pad[i].alpha = dimAlpha2;
		}
		maxY = top;
		dragThreshold = GlRenderer.scaleToInt(16);
	}

	/**
	 * One 64-unit box per party member down the right edge, in slot order, and its hero box to the
	 * left of it.
	 */
	void layoutSlots() {
		int size = GlRenderer.scaleToInt(64);
		Deck party = Game.instance.entityList;
		int count = party == null ? 0 : party.slotCount;
		for (int i = 0; i < slotBoxes.length; i++) {
			Bounds2 box = slotBoxes[i];
			box.right = i < count ? size : 0;
			box.bottom = i < count ? size : 0;
			box.left = GlRenderer.screenWidth - size;
			box.top = i * size;
			Bounds2 hero = heroBoxes[i];
			hero.right = box.right;
			hero.bottom = box.bottom;
			hero.left = box.left - size;
			hero.top = box.top;
		}
	}

	// Input

	/**
	 * Lays the pad out anew with every button at rest. activeTile2 is kept: a move under way still
	 * dereferences it, and lights it again on its next frame.
	 */
	void resetInput() {
		layoutPad();
	}

	// Party slots

	void setSlotState(int slot, int value) {
		slotStates[slot] = value;
	}

	void setSlotDelay(int time) {
		slotDelay = time;
	}

	void setTimer(int which) {
		timer = which;
	}

	void resetTimer() {
		timer = 0;
	}

	void setSlotCharge(int slot, int value) {
		slotCharges[slot] = value;
	}

	void stopSlotCharge(int slot) {
		slotStates[slot] = -1;
	}

	void stopSlotRecover(int slot) {
		slotCharges[slot] = 0;
	}

	void openSlotMenu(GameState member) {
		activeSlot = member;
		slotArgument = -1;
	}

	void closeSlot() {
		activeSlot = null;
		slotArgument = -1;
	}

	void clearSelection() {
		selectedSkill = null;
		selectedCommand = null;
	}

	/**
	 * A member joined the party: its slot starts with no markers and the slot boxes are laid out
	 * again.
	 */
	void attachCharacter(GameState member) {
		int slot = member.slotIndex;
		if (slot >= 0 && slot < slotStates.length) {
			slotStates[slot] = -1;
			slotCharges[slot] = 0;
		}
		layoutSlots();
	}

	/**
	 * A tapped inscription shows its text.
	 */
	void setSceneState(BaseSkeleton inscription) {
		showMessage(inscription.label);
	}

	/**
	 * A member left the party or died: its slot markers go and its slot menu closes.
	 */
	void onRemoved(GameState member) {
		if (activeSlot == member) {
			closeSlot();
		}
		int slot = member.slotIndex;
		if (slot >= 0 && slot < slotStates.length) {
			slotStates[slot] = -1;
			slotCharges[slot] = 0;
		}
	}
}
