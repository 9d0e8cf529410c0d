// Stand-in for a companion of b_2 / i_2 in the Unity SCAR adapter, which no registry here serves:
// only what those two files use.
package com.unity3d.scar.adapter.common;

/**
 * An adapter error: what happened (event), an optional message and the values that go with it.
 * Each kind of error names its domain.
 */
public abstract class k_2 {
	protected final c_2 event;
	protected final String message;
	protected final Object[] args;

	public k_2(c_2 event, String message, Object... args) {
		this.event = event;
		this.message = message;
		this.args = args;
	}

	public abstract String getDomain();
}
