// Stand-in for a companion of b_2 / i_2 in the Unity SCAR adapter, which no registry here serves:
// only what those two files use.
package ads;

import android.app.Activity;

/**
 * A loaded ad that can be shown over an activity.
 */
public interface AdWrapper {
	void show(Activity activity);
}
