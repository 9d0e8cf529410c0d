// Stand-in for a companion of b_2 / i_2 in the Unity SCAR adapter, which no registry here serves:
// only what those two files use.
package com.unity3d.scar.adapter.common;

/**
 * What an adapter error reports.
 */
public enum c_2 {
	NO_AD_ERROR,
	AD_NOT_LOADED_ERROR,
	SCAR_UNSUPPORTED,
	INTERNAL_LOAD_ERROR,
	INTERNAL_SHOW_ERROR,
	INTERNAL_SIGNALS_ERROR,
	QUERY_NOT_FOUND_ERROR
}
