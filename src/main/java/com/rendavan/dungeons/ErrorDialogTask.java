/*
 * Runnable that shows an error dialog on the game's activity. The dialog has two buttons: cancel
 * only closes it, and retry loads the stored save slot again and then runs the steps that follow a
 * level load.
 */
package com.rendavan.dungeons;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ErrorDialogTask implements Runnable {
    final Game game;
    final int  slot;

    ErrorDialogTask(Game game, int slot) {
        this.game = game;
        this.slot = slot;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(game.activity);
        builder.setTitle(StringTable2.errorTitle);
        builder.setMessage(StringTable2.errorMessage);
        // With a null listener, pressing cancel just dismisses the dialog.
        builder.setNegativeButton(StringTable2.cancelLabel, null);
        builder.setPositiveButton(StringTable2.retryLabel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        // The slot is loaded again, then the steps that follow a load run.
                        game.loadSaveSlot(slot);
                        game.onLevelLoaded();
                    }
                });
        builder.create().show();
    }
}
