// Stand-in for a companion of b_2 / i_2 in the Unity SCAR adapter, which no registry here serves:
// only what those two files use.
package signals;

/**
 * Receives collected signals; b_2 and i_2 only pass it on.
 */
public interface SignalsCallback {
}
