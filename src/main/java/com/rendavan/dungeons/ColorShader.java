package com.rendavan.dungeons;

/**
 * A Shader that ignores its position input and time, writing the fixed red, green and blue fields
 * to outColor and 1 then 0 into the first two scratch slots.
 */
class ColorShader extends Shader {
	float red;
	float green;
	float blue;

	@Override
	void evaluate(float[] params, float[] outColor, float[] scratch) {
		outColor[0] = red;
		outColor[1] = green;
		outColor[2] = blue;
		scratch[0] = 1.0F;
		scratch[1] = 0.0F;
	}

	@Override
	void evaluateAt(float[] params, float[] outColor, float[] scratch, float time) {
		outColor[0] = red;
		outColor[1] = green;
		outColor[2] = blue;
		scratch[0] = 1.0F;
		scratch[1] = 0.0F;
	}
}
