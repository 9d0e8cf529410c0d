/*
 * Connects GLSurfaceView's render-thread callbacks to the shared Game instance. The first surface
 * creation initializes the game, and later creations resume it. Size changes are forwarded to
 * resize, and each frame runs update only while the view reports itself fully active.
 */
package com.rendavan.dungeons;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GameRenderer implements GLSurfaceView.Renderer {
	MainActivity activity;
	GameGLView game;
	boolean firstFrame;
	
	GameRenderer(MainActivity activity, GameGLView game) {
		this.firstFrame = true;
		this.activity = activity;
		this.game = game;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (game.isFullyActive()) {
			Game game = Game.instance;
			
			if (game != null) {
				// update both advances and draws the frame.
				game.update();
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Game game = Game.instance;
			
		if (game != null) {
			game.resize(width, height);
		}			
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// firstFrame lets only the first onSurfaceCreated call initialize the game. Any later call
		// comes from a recreated surface and resumes the existing instance instead.
		if (firstFrame) {
			Game.initialize(activity);
			firstFrame = false;
		} else {
			Game game = Game.instance;
			
			if (game != null) {
				game.resumeGame();
			}
		}
	}
}
