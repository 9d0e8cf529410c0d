// Stand-in for a companion of b_2 / i_2 in the Unity SCAR adapter, which no registry here serves:
// only what those two files use.
package com.unity3d.scar.adapter.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main (UI) thread.
 */
public final class j_2 {
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private j_2() {}

	public static void a(Runnable runnable) {
		mainHandler.post(runnable);
	}
}
