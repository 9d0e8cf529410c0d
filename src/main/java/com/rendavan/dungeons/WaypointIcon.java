/*
 * An image view showing one of four waypoint pictures loaded from assets; the drawable's current
 * level picks which one.
 */
package com.rendavan.dungeons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

class WaypointIcon extends ImageView {
	WaypointIcon(Context context) {
		super(context);
		loadLevels(context);
	}

	private void loadLevels(Context context) {
		LevelListDrawable drawable = new LevelListDrawable();
		try {
			InputStream stream;
			stream = context.getAssets().open("Misc/wp_1.png");
			// LevelListDrawable uses the first item whose range holds the level, so levels 0–1
			// show wp_1, 2 shows wp_2, 3 shows wp_3, 4–5 show wp_4, and above 5 shows nothing.
			drawable.addLevel(0, 1, Drawable.createFromStream(stream, "wp_1"));
			stream.close();
			stream = context.getAssets().open("Misc/wp_2.png");
			drawable.addLevel(0, 2, Drawable.createFromStream(stream, "wp_2"));
			stream.close();
			stream = context.getAssets().open("Misc/wp_3.png");
			drawable.addLevel(0, 3, Drawable.createFromStream(stream, "wp_3"));
			stream.close();
			stream = context.getAssets().open("Misc/wp_4.png");
			drawable.addLevel(0, 5, Drawable.createFromStream(stream, "wp_4"));
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.setImageDrawable(drawable);
	}
}
