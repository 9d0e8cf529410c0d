/*
 * Hosts the game's OpenGL ES 2 surface and passes lifecycle, key and touch input to the game
 * singleton. The constructor installs an EGL config chooser and a renderer. surfaceFlags gathers
 * three bits (1 resumed, 2 surface created, 4 window focused), and isFullyActive requires all of
 * them. Touches follow a single active pointer whose coordinates are scaled and offset into
 * surface space. A second finger can only take over through the game's drag check.
 */
package com.rendavan.dungeons;

import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowInsets;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class GameGLView extends GLSurfaceView
{
	/**
	 * Filled by the config chooser with the chosen config's red, green, blue, alpha, depth and
	 * stencil sizes, in that order.
	 */
	static int[] eglConfigValues = { 0, 0, 0, 0, 0, 0 };
	/**
	 * Surface-space point where the latest tracked touch went down; stays -1 until the first
	 * touch.
	 */
	static float touchDownX = -1.0f;
	static float touchDownY = -1.0f;
	float touchX = -1.0f;
	float touchY = -1.0f;
	int surfaceFlags = 0;
	boolean touching = false;
	/**
	 * Id of the pointer being reported; it only means something while touching is true.
	 */
	int activePointerId;
	/**
	 * Factor from view pixels to surface pixels, set together with the fixed surface size.
	 */
	private float touchScale = 1.0f;
	private float offsetX = 0.0f;
	private float offsetY = 0.0f;

	private static WindowInsets applyInsets(MainActivity activity, View view, WindowInsets insets)
	{
		// The display cutout goes to the display helper first; then the view handles the insets as
		// it normally would.
		AppHelper.DisplayInfo.applyCutoutBounds(activity, insets.getDisplayCutout());
		return view.onApplyWindowInsets(insets);
	}

	public GameGLView(MainActivity activity)
	{
		super(activity);
		setEGLContextClientVersion(2);
		setEGLConfigChooser(new GameGLView.EglConfigPicker());
		// onResume only calls resumeGame while this flag is set.
		setPreserveEGLContextOnPause(true);
		setRenderer(new GameRenderer(activity, this));
	}

	void notifyReady()
	{
		Game game = Game.getInstance();
		// Sets flag bit 1 on the game, unless there is no game yet or its input is locked.
		if (game != null && !game.inputLocked)
		{
			game.addFlags(1);
		}
	}

	void installInsetsListener(MainActivity activity)
	{
		// getDisplayCutout exists only from API 28, so older devices keep the default inset
		// handling.
		if (Build.VERSION.SDK_INT >= 28)
		{
			this.setOnApplyWindowInsetsListener((view, insets) -> applyInsets(activity, view, insets));
		}
	}

	void setOffset(int x, int y)
	{
		offsetX = (float)x;
		offsetY = (float)y;
	}

	void setSurfaceSize(int width, int height, float scale)
	{
		this.getHolder().setFixedSize(width, height);
		touchScale = scale;
	}

	void notifyBack()
	{
		Game game = Game.getInstance();
		if (game != null)
		{
			game.notifyBackPressed();
		}
	}

	boolean isFullyActive()
	{
		// 7 is all three bits set: resumed (1), surface created (2) and window focused (4).
		return surfaceFlags == 7;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		// Back is caught here, before an input method can consume it, and only on key-down.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			this.notifyBack();
		}

		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		Game game = Game.getInstance();
		if (game != null)
		{
			// Delete and forward delete become the ASCII codes 8 and 127. Other keys send their
			// Unicode character, and keys that have none (0) are dropped.
			if (keyCode == KeyEvent.KEYCODE_DEL)
			{
				game.handleKey(8);
			}
			else if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL)
			{
				game.handleKey(127);
			}
			else
			{
				int unicodeChar = event.getUnicodeChar();
				if (unicodeChar != 0)
				{
					game.handleKey(unicodeChar);
				}
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPause()
	{
		// The resumed bit is cleared before the GL thread pauses. The game releases its textures
		// whether or not the context is preserved, and reloads them when it resumes.
		surfaceFlags &= -2;
		Game game = Game.getInstance();
		if (game != null)
		{
			game.pauseGame();
		}

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Game game = Game.getInstance();
		if (this.getPreserveEGLContextOnPause() && game != null)
		{
			game.resumeGame();
		}

		// Set after super.onResume, so isFullyActive stays false until the GL thread has resumed.
		surfaceFlags |= 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		Game g = Game.getInstance();
		// Events are still consumed when there is no game or input is locked, so no other handler
		// sees them.
		if (g == null || g.inputLocked) return true;
		int idx = event.getActionIndex();
		// For a move, read the tracked pointer rather than the action index, which is 0 for moves
		// and may belong to another finger.
		if (touching && event.getActionMasked() == MotionEvent.ACTION_MOVE && event.findPointerIndex(activePointerId) >= 0)
		{
			idx = event.findPointerIndex(activePointerId);
		}
		// Example: with touchScale 2 and offsetX 10, a raw x of 100 becomes 190.
		float tx = event.getX(idx) * touchScale - offsetX;
		float ty = event.getY(idx) * touchScale - offsetY;
		int pid = event.getPointerId(idx);

		// While a different finger is down, only a new down or a cancel matters; its other events
		// are ignored.
		if (touching && activePointerId != pid)
		{
			int act = event.getActionMasked();
			if (act != MotionEvent.ACTION_DOWN && act != MotionEvent.ACTION_POINTER_DOWN)
			{
				if (act == MotionEvent.ACTION_CANCEL)
				{
					// The cancel reports the last tracked point, not the new finger's, and ends
					// tracking.
					g.cancelDrag(touchX, touchY);
					touching = false;
				}
				return true;
			}
			// The new finger takes over only if the game accepts a drag from the last tracked
			// point to the new one.
			if (g.tryBeginDrag(touchX, touchY, tx, ty))
			{
				activePointerId = pid;
				touchX = tx;
				touchY = ty;
			}
		}
		else
		{
			int act = event.getActionMasked();
			// UP, CANCEL and POINTER_UP all end the touch.
			if (act != MotionEvent.ACTION_DOWN && act != MotionEvent.ACTION_POINTER_DOWN)
			{
				if (act == MotionEvent.ACTION_UP)
				{
					g.dispatchTouch(2, tx, ty);
					touching = false;
				}
				else if (act == MotionEvent.ACTION_MOVE)
				{
					// Code 256 reports movement and updates the last point, which later cancel and
					// drag checks use.
					g.dispatchTouch(256, tx, ty);
					touchX = tx;
					touchY = ty;
				}
				else if (act == MotionEvent.ACTION_CANCEL)
				{
					g.dispatchTouch(2, tx, ty);
					touching = false;
				}
				else if (act == MotionEvent.ACTION_POINTER_UP)
				{
					g.dispatchTouch(2, tx, ty);
					touching = false;
				}
			}
			else
			{
				// Code 1 starts a touch and records the pointer id, the down point and the last
				// point.
				g.dispatchTouch(1, tx, ty);
				touching = true;
				activePointerId = pid;
				touchDownX = tx;
				touchDownY = ty;
				touchX = tx;
				touchY = ty;
			}
		}
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			surfaceFlags |= 4;
		}
		else
		{
			// -5 is ~4, so only the focus bit is cleared.
			surfaceFlags &= -5;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		super.surfaceCreated(holder);
		surfaceFlags |= 2;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		super.surfaceDestroyed(holder);
		// -3 is ~2, so only the surface bit is cleared.
		surfaceFlags &= -3;
	}

	class EglConfigPicker implements GLSurfaceView.EGLConfigChooser
	{
		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
		{
			// Requests 8 bits each of the attributes read back below as red, green and blue, and
			// at least 16 of depth. One more constraint pair comes before the terminator.
			int[] attribs = new int[] {
					12324, 8,
					12323, 8,
					12322, 8,
					12325, 16,
					12352, 4,
					12344
			};
			int[] count = new int[1];
			// This first call passes no array, only to learn how many configs match. The second
			// call fills an array of that size.
			egl.eglChooseConfig(display, attribs, null, 0, count);
			EGLConfig[] configs = new EGLConfig[count[0]];
			egl.eglChooseConfig(display, attribs, configs, configs.length, count);
			int[] red = new int[1];
			int[] green = new int[1];
			int[] blue = new int[1];
			int[] alpha = new int[1];
			int[] depth = new int[1];
			int[] stencil = new int[1];
			int index = 0;

			// Look for a config with a 24-bit depth buffer, else fall back to the first one
			while (true)
			{
				if (index >= count[0])
				{
					// If no config reports exactly 24 depth bits, the first match is used.
					index = 0;
					break;
				}

				egl.eglGetConfigAttrib(display, configs[index], 12325, depth);
				if (depth[0] == 24)
				{
					break;
				}

				++index;
			}

			egl.eglGetConfigAttrib(display, configs[index], 12324, red);
			egl.eglGetConfigAttrib(display, configs[index], 12323, green);
			egl.eglGetConfigAttrib(display, configs[index], 12322, blue);
			egl.eglGetConfigAttrib(display, configs[index], 12321, alpha);
			egl.eglGetConfigAttrib(display, configs[index], 12325, depth);
			egl.eglGetConfigAttrib(display, configs[index], 12326, stencil);

			GameGLView.eglConfigValues[0] = red[0];
			GameGLView.eglConfigValues[1] = green[0];
			GameGLView.eglConfigValues[2] = blue[0];
			GameGLView.eglConfigValues[3] = alpha[0];
			GameGLView.eglConfigValues[4] = depth[0];
			GameGLView.eglConfigValues[5] = stencil[0];
			return configs[index];
		}
	}
}
