package com.rendavan.dungeons;

/**
 * Abstract colour source writing outColor and blend from a position, with or without a time.
 */
abstract class Shader {
	abstract void evaluate(float[] position, float[] outColor, float[] blend);

	abstract void evaluateAt(float[] position, float[] outColor, float[] blend, float time);
}
