/*
 * Draws a texture-sheet animation as quads spanned by GlRenderer.axisRight and axisUp, each
 * crossfading from the current cell into the next. SpritePool2 binds each sprite to a slice of a
 * shared vertex array, mesh and index buffer. init loads the quad shapes and resets the clock, and
 * matches advances the clock and reports the end. update rebuilds the mesh from the clock and
 * draws it while the clock is below region.health.
 */
package com.rendavan.dungeons;

import java.nio.ByteBuffer;

class AnimatedQuadSprite extends Entity{
	/**
	 * Animation source: health is the run length, x the sheet's frame count, y its columns, speedX
	 * and speedY one cell's UV size, type the texture, and active whether the end blends back to
	 * frame 0.
	 */
	Spawn region;
	Tuning[] vertices;
	/**
	 * This sprite owns vertices[offset] to vertices[offset+count-1], one quad each.
	 */
	int offset;
	int count;
	/**
	 * Time since init, advanced by matches.
	 */
	int frame;
	NativeFloatArray mesh;
	ByteBuffer buffer;
	
	@Override
	void update() {
		int currentFrame;
		int nextFrame;
		float blend;
		float u0;
		float u1;
		float v0;
		float v1;
		float nu0;
		float nu1;
		float nv0;
		float nv1;
		int deckCols;
		int totalFrames;
		int totalCols;
		float uStep;
		float vStep;
		int col;
		int row;
		float rr;
		float rb;
		float rf;
		float ur;
		float ub;
		float uf;
		float ds;
		float dvp;
		float dvm;
		if(frame<region.health)
		{
			totalFrames=region.health;
			totalCols=region.x;
			deckCols=region.y;
			uStep=region.speedX;
			vStep=region.speedY;

			// Each frame lasts health/x; health 1000, x 10 and frame 250 give 2.5, so cell 2
			// shows, half blended into cell 3.
			blend=(float)frame/((float)totalFrames/totalCols);
			currentFrame=(int)blend;
			blend-=currentFrame;
			nextFrame=currentFrame+1;

			col=currentFrame%deckCols;
			row=currentFrame/deckCols;

			u0=col * uStep;
			v0=1f-(row+1)*vStep;//flipped for Y
			u1=u0+uStep;
			v1=v0+vStep;
			
			// Past the last cell the target is cell 0 when looping, else the current cell so the
			// fade shows no change.
			if(nextFrame>=totalCols)
			{
				if(region.active==true)
				{
					//blend towards the first frame when looping
					nv0 = 1f - vStep;//flipped for Y
					nu0 = 0;
					nu1 = uStep + nu0;
					nv1 = vStep + nv0;
					
				}
				else
				{
					//hold on the last frame
					nv1 = v1;
					nv0 = v0;
					nu0 = u0;
					nu1 = u1;
				}
			}
			else
			{
				//blend towards the next frame of the sheet
				col = nextFrame % deckCols;
				row = nextFrame / deckCols;
				nu0 = col * uStep;
				nv0 = 1f - (row + 1) * vStep;//flipped for Y
				nu1 = uStep + nu0;
				nv1 = vStep + nv0;
			}
			
			GlRenderer.useProgram(GlRenderer.crossfadeProgram);
			GlRenderer.uploadMvp();
			GlRenderer.setUniformAlpha(blend);
			GlRenderer.bindTexture(0,region.type);
			GlRenderer.enableBlend();
			// Runs before the loop, which reads GlRenderer.axisRight and GlRenderer.axisUp for every quad.
			GlRenderer.resetAxes();
			float r, g, b, a, rgba;
			r=1;
			g=1;
			b=1;
			a=1;
			rgba=BufferUtil.bytesToFloat((byte)(r*255),(byte)(g*255),(byte)(b*255),(byte)(a*255));
			float xt;
			float yt;

			float[] mv=mesh.getValues();
			int p=0;
			int vi=offset;
			final int vMax=offset + count;
			// Each quad is 4 corners of 8 floats (position, current UV, next UV, color). Writing
			// starts at 0, so the shared mesh needs count*32 floats and holds one sprite at a
			// time.
			for(;vi<vMax;vi++)
			{
				xt = vertices[vi].endValue;
				yt = vertices[vi].variance;

				//corner offsets plus the position of the parent object
				ds = positionX + vertices[vi].minValue;
				dvp = positionY + vertices[vi].maxValue;
				dvm = radius + vertices[vi].startValue;

				rr = xt * GlRenderer.axisRight.x;
				rb = xt * GlRenderer.axisRight.y;
				rf = xt * GlRenderer.axisRight.z;
				ur = yt * GlRenderer.axisUp.x;
				ub = yt * GlRenderer.axisUp.y;
				uf = yt * GlRenderer.axisUp.z;
				mv[p] = ds - (rr + ur);
				mv[p+1] = dvp - (rb + ub);
				mv[p+2]= dvm - (rf + uf);
				mv[p+3] = u0;
				mv[p+4] = v0;
				mv[p+5] = nu0;
				mv[p+6] = nv0;
				mv[p+7] = rgba;
				mv[p+8] = ds + (rr - ur);
				mv[p+9] = dvp + (rb - ub);
				mv[p+10] = dvm + (rf - uf);
				mv[p+11] = u1;
				mv[p+12] = v0;
				mv[p+13] = nu1;
				mv[p+14] = nv0;
				mv[p+15] = rgba;
				mv[p+16] = (rr + ur) + ds;
				mv[p+17] = dvp + (rb + ub);
				mv[p+18] = dvm + (rf + uf);
				mv[p+19] = u1;
				mv[p+20] = v1;
				mv[p+21] = nu1;
				mv[p+22] = nv1;
				mv[p+23] = rgba;
				mv[p+24] = ds - (rr - ur);
				mv[p+25] = dvp - (rb - ub);
				mv[p+26] = dvm - (rf - uf);
				mv[p+27] = u0;
				mv[p+28] = v1;
				mv[p+29] = nu0;
				mv[p+30] = nv1;
				mv[p+31] = rgba;
				
				p+=32;
				
				
			}
			int indexCnt=count * 6;
			mesh.uploadValues(p);
			GlRenderer.drawIndexedMesh(indexCnt,mesh.getByteBuffer(),buffer);
			GlRenderer.resetBlend();
		}
	}
	
	/**
	 * Adds timeElapsed to frame and returns true once frame reaches region.health; a finished
	 * sprite is not advanced further.
	 */
	@Override
	boolean matches(long timeElapsed) {
		boolean score;
		score=false;
			if(frame>=region.health)
			{
				score=true;
			}
			else
			{
				frame=(int)(frame+timeElapsed);
				if(frame>=region.health)
				{
					score=true;
				}
			}
		return score;
	}
	
	void init(Cell mem,float x, float y, float z, Polygon r) {
		owner=mem;
		positionX=x;
		positionY=y;
		radius=z;
		region=r.bounds;
		frame=0;
		int lim=count;
		// At most three quads come from r; any slot past the third keeps its earlier values.
		if(lim>3){lim=3;}
		int vi=0;
		for(;vi<lim;vi++)
		{
			vertices[offset+vi].minValue = r.vertices[vi].endX;
			vertices[offset+vi].maxValue= r.vertices[vi].endY;
			vertices[offset+vi].startValue=r.vertices[vi].speed;
			vertices[offset+vi].endValue = r.vertices[vi].startX;
			vertices[offset+vi].variance= r.vertices[vi].startY;
		}
	}
	
	void bind(int count,int offset,Tuning[] verts,NativeFloatArray cutbuffer, ByteBuffer indexbuffer)
	{
		if(count > 0)
		{
			// Rebinds only on first use or a changed count; the same count with another offset is
			// ignored.
			if(vertices==null || this.count!=count)
			{
				vertices = verts;
				this.offset=offset;
				this.count=count;
				mesh = cutbuffer;
				buffer = indexbuffer;
				
			}
		}
	}
	

}
