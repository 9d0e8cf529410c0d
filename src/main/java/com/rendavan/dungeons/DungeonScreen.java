package com.rendavan.dungeons;

/**
 * The screen layer over the game view: it holds the popup message dialog and the focused text
 * panel, offers touches to the dialog before the game sees them, and draws the dialog over the
 * frame.
 */
class DungeonScreen {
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
	 * The dialog atlas is the 256 by 128 skin that MessageDialog, DialogMenu and CommandScreen all
	 * cut their frames and buttons from.
	 */
	DungeonScreen(Texture dialogAtlas, Texture bookTexture, Texture uiTexture) {
		this.messageDialog = new MessageDialog(dialogAtlas);
		this.activePanel = null;
		this.bookTexture = bookTexture;
		this.uiTexture = uiTexture;
	}

	Texture getCursor() {
		return bookTexture;
	}

	/**
	 * Shows the message dialog. The arguments are MessageDialog.show's: layout 3 has a single OK
	 * button and the other layouts accept and cancel; a dismissible dialog also closes on a press
	 * outside it.
	 */
	void sendCommand(int layout, boolean dismissible, String title, String message, String okLabel, int style) {
		messageDialog.show(layout, dismissible, title, message, okLabel, style);
	}

	/**
	 * Returns 100 when the message dialog takes the event and 0 when no dialog is shown, so the
	 * game dispatches it itself.
	 */
	int dispatchTouch(SpriteFrame event) {
		if (!messageDialog.visible) {
			return 0;
		}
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

	/**
	 * Draws over the finished frame. The dialog advances its own fade and timeout while drawn, so
	 * once its time runs out it is no longer drawn.
	 */
	void draw() {
		if (messageDialog.visible) {
			messageDialog.update();
		}
	}
}
