// Stand-in for a companion of b_2 / i_2 in the Unity SCAR adapter, which no registry here serves:
// only what those two files use.
package com.unity3d.scar.adapter.common;

/**
 * Receives the errors an adapter reports instead of throwing them.
 */
public interface d_2 {
	void handleError(k_2 error);
}
