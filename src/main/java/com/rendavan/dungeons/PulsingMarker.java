/*
 * Draws one textured, camera-facing quad whose alpha pulses through PULSE_SCALES. matches advances
 * and wraps phase with elapsed time. update samples terrain height at the owner's origin plus the
 * position, interpolates alpha from the phase, fades or skips the quad over low height, sizes it
 * by height and draws it with the alpha-mix program. setup must run first to set the HitBox,
 * position and owner.
 */
package com.rendavan.dungeons;

import java.nio.ByteBuffer;

class PulsingMarker extends Entity {
	float phase; //animation cycle phase
	ByteBuffer indices;
	NativeFloatArray vertices;
	static final float[] PULSE_SCALES = {0.5F, 1.0F, 0.8F, 1.0F, 0.7F, 1.0F, 0.5F};
	HitBox bounds;
	@Override 
	void update() {
		float salpha;
		float height = Game.instance.sampleHeight(owner.originX+positionX, owner.originY+positionY, HitBox.BOUNDS);
		float phase = this.phase;
		int i = (int)phase;
		phase-=i;
		// Interpolates between neighbouring entries; e.g. phase 2.25 gives 0.25*1.0 + 0.75*0.8 =
		// 0.85, and phase below 6 keeps i+1 within the seven entries.
		salpha = phase*PULSE_SCALES[i+1] + (1.0F-phase)*PULSE_SCALES[i];
		if(height < 0.1F)
		{
			// Below height 0.1 alpha scales down linearly, e.g. height 0.05 halves it; at zero or
			// negative height nothing is drawn.
			salpha *= 10F*height;
			if(salpha <= 0.0F)
				return;
		}
		
		
		GlRenderer.useProgram(GlRenderer.alphaMixProgram);
		GlRenderer.uploadMvp();
		GlRenderer.setUniformAlpha(salpha);
		GlRenderer.bindTexture(0, bounds.owner);
		GlRenderer.enableBlend();
		// The quad's half-extent scale is a tenth of the sampled height.
		float f4 = height*0.1F;
		GlRenderer.computeAxes(f4,f4);
		
		final Vector3 axisDiagonal=GlRenderer.axisDiagonal;
		final Vector3 axisAntiDiagonal=GlRenderer.axisAntiDiagonal;
		float sx = positionX; float sy = positionY; float sz = radius;
		// Opaque white vertex colour; the pulse comes from the alpha uniform.
		final float COLOR = BufferUtil.bytesToFloat((byte)255,(byte)255,(byte)255,(byte)255);
		
		float[] av = vertices.getValues();
			// Vertex0
		av[0] = sx - axisDiagonal.x; av[1] = sy-axisDiagonal.y; av[2] = sz-axisDiagonal.z;
		av[3] = 0.0F;av[4] = 0.0F;
		av[5] = COLOR;

		// Vertex1
		av[6] = sx+axisAntiDiagonal.x; av[7] = sy+axisAntiDiagonal.y; av[8] = sz+axisAntiDiagonal.z; 
		av[9] = 1.0F; av[10] = 0.0F;
		av[11] = COLOR;
		
		// Vertex2
		av[12] = sx+axisDiagonal.x; av[13] = sy+axisDiagonal.y; av[14] = sz + axisDiagonal.z;
		av[15] = 1.0F; av[16] = 1.0F;
		av[17] = COLOR;
		
		// Vertex3
		av[18] = sx-axisAntiDiagonal.x; av[19] = sy-axisAntiDiagonal.y; av[20] = sz - axisAntiDiagonal.z ;av[21] = 0.0F;av[22] = 1.0F;
		av[23] = COLOR;
		
		vertices.uploadValues(24);
		GlRenderer.drawCompactMesh(6, vertices.getByteBuffer(), indices);
		GlRenderer.resetBlend();
	}

	@Override 
	boolean matches(long elapsed) {
		// 0.002 per ms is one table step every 500 ms, and wrapping at 6 gives a 3 s cycle;
		// matches always returns false.
		phase += (elapsed*0.002F);
		
		int i = (int)phase;

		if(i >= 6)
			phase-=i;
				
		return false;
	}
	
	void setup(Cell group, float x, float y, float z, HitBox med) {
		bounds = med;
		positionX = x; positionY = y; radius = z;
		owner = group;
		phase = 0.0F;
	}
}
