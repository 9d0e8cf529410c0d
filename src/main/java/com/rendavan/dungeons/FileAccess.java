/*
 * Lets the game load from a file the user picks, or save into a document the user creates, through
 * the system pickers. registerLaunchers fills the two static launchers and has to run before
 * launchOpen or launchSave. Those two post the launch to the UI thread, and the result callbacks
 * turn the returned Uri into a stream for the current Game's loadGame or saveGame.
 */
package com.rendavan.dungeons;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

// FileAccess: thin wrapper around ActivityResultLauncher for open/save requests.
abstract class FileAccess {

	/**
	 * Set only by registerLaunchers; both launch methods use these without a null check.
	 */
	static ActivityResultLauncher<String> openLauncher;
	static ActivityResultLauncher<String> saveLauncher;

	// Registers the launchers that hand the opened or created stream to the current game.
	static void registerLaunchers(final MainActivity activity) {
		openLauncher = activity.registerForActivityResult(
				new ActivityResultContracts.GetContent(),
				new ActivityResultCallback() {
					@Override
					public void onActivityResult(Object obj) {
						handleUri((Uri)obj);
					}

					// A cancelled pick gives a null Uri. In that case, or when opening fails,
					// stream stays null and loadGame still receives it.
					void handleUri(Uri uri) {
						InputStream stream = null;
						if (uri != null) {
							try {
								stream = activity.getContentResolver().openInputStream(uri);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
						}
						Game game = Game.getInstance();
						if (game != null) {
							game.loadGame(stream);
						}
					}
				});

		saveLauncher = activity.registerForActivityResult(
				new ActivityResultContracts.CreateDocument(),
				new ActivityResultCallback() {
					@Override
					public void onActivityResult(Object obj) {
						handleSaveUri((Uri)obj);
					}

					// Same flow as the open callback: a cancelled or failed create still calls
					// saveGame, passing a null stream.
					void handleSaveUri(Uri uri) {
						OutputStream stream = null;
						if (uri != null) {
							try {
								stream = activity.getContentResolver().openOutputStream(uri);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
						}
						Game game = Game.getInstance();
						if (game != null) {
							game.saveGame(stream);
						}
					}
				});
	}

	static void launchOpen(final MainActivity activity) {
		// The launch is posted to the UI thread, so these methods can be called from another
		// thread, such as the game's render thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// GetContent takes this MIME filter, which accepts files of any type.
				openLauncher.launch("*/*");
			}
		});
	}

	static void launchSave(final MainActivity activity, final String defaultName) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// For CreateDocument the input is the file name suggested to the user.
				saveLauncher.launch(defaultName);
			}
		});
	}
}
