// Stand-in for a companion of b_2 / i_2 in the Unity SCAR adapter, which no registry here serves:
// only what those two files use.
package com.unity3d.scar.adapter.common;

import android.app.Activity;
import android.content.Context;

import signals.SignalsCallback;

/**
 * An ad adapter: collects signals and shows a loaded ad.
 */
public interface e_2 {
	void a(Context context, SignalsCallback callback);

	void b(Context context, String[] signalType, String[] args, SignalsCallback callback);

	void e(Activity activity, String adUnitId, String placementId);
}
