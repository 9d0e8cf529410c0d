// Stand-in for a companion of b_2 / i_2 in the Unity SCAR adapter, which no registry here serves:
// only what those two files use.
package signals;

import android.content.Context;

/**
 * Collects signals and hands them to a callback.
 */
public interface SignalsManager {
	void getSignals(Context context, SignalsCallback callback);

	void getSignalsFor(Context context, String[] signalType, String[] args, SignalsCallback callback);
}
