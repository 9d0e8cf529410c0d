/*
 * Appends a message to debug.txt in the app's external files directory, reopening the file on each
 * call; open failures drop the message.
 */
package com.rendavan.dungeons;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

abstract class DebugLog {

	static void writeDebugLog(String message) {
		File dir = Game.instance.activity.getExternalFilesDir(null);
		try {
			PrintStream out = new PrintStream(
					new FileOutputStream(new File(dir, "debug.txt"), true));
			out.print(message);
			out.close();
		} catch (FileNotFoundException e) {
		}
	}
}
