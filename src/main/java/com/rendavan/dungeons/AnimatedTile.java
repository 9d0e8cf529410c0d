/*
 * Draws one textured quad at positionX/positionY, either as a crossfade between two adjacent
 * frames of a tileset grid or as the whole texture. update chooses the path by whether tileset is
 * set. It writes four vertices into a reused direct buffer and draws them with the two-triangle
 * index buffer built by the constructor. advanceFrame moves frameIndex forward, wrapping at the
 * tileset duration, and update splits that counter into a frame pair and a blend fraction.
 * readFrom and writeTo handle the same fields in the same order; frameIndex is not among them.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class AnimatedTile extends Animatable
{
	/**
	 * Bound to texture unit 0 on both paths; writeTo reads its index, so it must be set before
	 * saving.
	 */
	Texture model;

	/**
	 * Null selects the plain sprite path in update and makes advanceFrame do nothing.
	 */
	Tileset tileset = null;
	/**
	 * Tick counter kept below tileset.duration by advanceFrame; update divides it into a frame
	 * number and a blend fraction.
	 */
	int frameIndex;

	float offsetX;
	float offsetY;
	
	ByteBuffer indexBuffer;
	ByteBuffer vertexBuffer;
	
	AnimatedTile()
	{
		// Six native-order shorts, 12 bytes.
		indexBuffer = ByteBuffer.allocateDirect(12);
		indexBuffer.order(ByteOrder.nativeOrder());
		((Buffer) indexBuffer).position(0);
		
		// Four vertices of 32 bytes each: three position floats, two UV pairs and four color bytes
		// on the animated path. The sprite path packs 24 bytes per vertex, with one UV pair.
		vertexBuffer = ByteBuffer.allocateDirect(8*4*4);
		vertexBuffer.order(ByteOrder.nativeOrder());
		((Buffer) vertexBuffer).position(0);

		// Triangles 0-1-2 and 0-2-3 split the quad along the diagonal between the corners update
		// writes first and third, top-left and bottom-right.
		indexBuffer.putShort((short) 0);
		indexBuffer.putShort((short) 1);
		indexBuffer.putShort((short) 2);
		indexBuffer.putShort((short) 0);
		indexBuffer.putShort((short) 2);
		indexBuffer.putShort((short) 3);
	}
	
	/**
	 * Fills the vertex buffer for the quad and draws it.
	 */
	@Override
	void update()
	{
		if (tileset != null)
		{
			// cycles is ticks per frame, so duration must be at least frameCount or the modulo
			// divides by zero. Example: duration 40 and frameCount 4 give 10; frameIndex 27 gives
			// cycleOffset 0.7 and frame 2 blending into frame 3.
			int cycles = tileset.duration/tileset.frameCount;
			float cycleOffset = (frameIndex % cycles)/(float)cycles;
			int frameIndex1 = frameIndex/cycles;
			int frameIndex2 = frameIndex1 + 1;
			// Wrapping lets the last frame fade into the first; with the numbers above, frameIndex
			// 35 pairs frame 3 with frame 0.
			if (frameIndex2 >= tileset.frameCount)
			{
				frameIndex2 -= tileset.frameCount;
			}
			
			// Frames run row by row, columns cells per row: rowIndex is the horizontal cell and
			// colIndex the vertical one.
			int rowIndex1 = frameIndex1 % tileset.columns;
			int colIndex1 = frameIndex1 / tileset.columns;
			int rowIndex2 = frameIndex2 % tileset.columns;
			int colIndex2 = frameIndex2 / tileset.columns;
			
			// cellSize is a cell edge in UV units, and V counts down from 1. Example: with 4
			// columns and cellSize 0.25, frame 5 spans u 0.25 to 0.5 and v 0.5 to 0.75.
			float pixelLength = tileset.cellSize;
			float u1 = rowIndex1*pixelLength;
			float v1 = 1.0f - (colIndex1 + 1)*pixelLength;
			float u2 = rowIndex2*pixelLength;
			float v2 = 1.0f - (colIndex2 + 1)*pixelLength;
	
			float u3 = u1 + pixelLength;
			float v3 = v1 + pixelLength;
			float u4 = u2 + pixelLength;
			float v4 = v2 + pixelLength;
			
			GlRenderer.useProgram(GlRenderer.crossfadeProgram);
			GlRenderer.setCrossfade(cycleOffset);
			GlRenderer.uploadMvp();
			
			GlRenderer.bindTexture(0, model);
			GlRenderer.applyTextures();
			
			GlRenderer.setTextureOffset(offsetX, offsetY);
			
			// Each -1 byte is 0xFF, which gives opaque white.
			byte[] color = {-1, -1, -1, -1};
			
			// Corners are the position plus or minus the renderer's two axis vectors, with radius
			// as the base z.
			float topLeftX = positionX - GlRenderer.axisDiagonal.x;
			float topLeftY = positionY - GlRenderer.axisDiagonal.y;
			float topLeftZ = radius - GlRenderer.axisDiagonal.z;
			float topRightX = positionX + GlRenderer.axisAntiDiagonal.x;
			float topRightY = positionY + GlRenderer.axisAntiDiagonal.y;
			float topRightZ = radius + GlRenderer.axisAntiDiagonal.z;
			float bottomRightX = positionX + GlRenderer.axisDiagonal.x;
			float bottomRightY = positionY + GlRenderer.axisDiagonal.y;
			float bottomRightZ = radius + GlRenderer.axisDiagonal.z;
			float bottomLeftX = positionX - GlRenderer.axisAntiDiagonal.x;
			float bottomLeftY = positionY - GlRenderer.axisAntiDiagonal.y;
			float bottomLeftZ = radius - GlRenderer.axisAntiDiagonal.z;
			
			((Buffer) vertexBuffer).position(0);
			// Rewinding first makes every call overwrite the same bytes; otherwise a second update
			// would overflow the buffer.
			vertexBuffer.putFloat(topLeftX);
			vertexBuffer.putFloat(topLeftY);
			vertexBuffer.putFloat(topLeftZ);
			// Current frame's UV, then the next frame's UV for the crossfade.
			vertexBuffer.putFloat(u1);
			vertexBuffer.putFloat(v1);
			vertexBuffer.putFloat(u2);
			vertexBuffer.putFloat(v2);
			vertexBuffer.put(color);
		
			vertexBuffer.putFloat(topRightX);
			vertexBuffer.putFloat(topRightY);
			vertexBuffer.putFloat(topRightZ);
			vertexBuffer.putFloat(u3);
			vertexBuffer.putFloat(v1);
			vertexBuffer.putFloat(u4);
			vertexBuffer.putFloat(v2);
			vertexBuffer.put(color);
			
			vertexBuffer.putFloat(bottomRightX);
			vertexBuffer.putFloat(bottomRightY);
			vertexBuffer.putFloat(bottomRightZ);
			vertexBuffer.putFloat(u3);
			vertexBuffer.putFloat(v3);
			vertexBuffer.putFloat(u4);
			vertexBuffer.putFloat(v4);
			vertexBuffer.put(color);
			
			vertexBuffer.putFloat(bottomLeftX);
			vertexBuffer.putFloat(bottomLeftY);
			vertexBuffer.putFloat(bottomLeftZ);
			vertexBuffer.putFloat(u1);
			vertexBuffer.putFloat(v3);
			vertexBuffer.putFloat(u2);
			vertexBuffer.putFloat(v4);
			vertexBuffer.put(color);
			
			GlRenderer.drawIndexedMesh(6, vertexBuffer, indexBuffer);
			GlRenderer.endDraw();
		}
		else
		{
			GlRenderer.useProgram(GlRenderer.spriteProgram);
			GlRenderer.uploadMvp();
			GlRenderer.bindTexture(0, model);
			GlRenderer.applyTextures();
			
			GlRenderer.setTextureOffset(offsetX, offsetY);
			
			byte[] color = {-1, -1, -1, -1};
			// Without a tileset, the whole texture, UV 0 to 1, covers the quad.
			float uvLength = 1.0f;
			
			float topLeftX = positionX - GlRenderer.axisDiagonal.x;
			float topLeftY = positionY - GlRenderer.axisDiagonal.y;
			float topLeftZ = radius - GlRenderer.axisDiagonal.z;
			float topRightX = positionX + GlRenderer.axisAntiDiagonal.x;
			float topRightY = positionY + GlRenderer.axisAntiDiagonal.y;
			float topRightZ = radius + GlRenderer.axisAntiDiagonal.z;
			float bottomRightX = positionX + GlRenderer.axisDiagonal.x;
			float bottomRightY = positionY + GlRenderer.axisDiagonal.y;
			float bottomRightZ = radius + GlRenderer.axisDiagonal.z;
			float bottomLeftX = positionX - GlRenderer.axisAntiDiagonal.x;
			float bottomLeftY = positionY - GlRenderer.axisAntiDiagonal.y;
			float bottomLeftZ = radius - GlRenderer.axisAntiDiagonal.z;
			
			((Buffer) vertexBuffer).position(0);
			vertexBuffer.putFloat(topLeftX);
			vertexBuffer.putFloat(topLeftY);
			vertexBuffer.putFloat(topLeftZ);
			vertexBuffer.putFloat(0);
			vertexBuffer.putFloat(0);
			vertexBuffer.put(color);
		
			vertexBuffer.putFloat(topRightX);
			vertexBuffer.putFloat(topRightY);
			vertexBuffer.putFloat(topRightZ);
			vertexBuffer.putFloat(uvLength);
			vertexBuffer.putFloat(0);
			vertexBuffer.put(color);
			
			vertexBuffer.putFloat(bottomRightX);
			vertexBuffer.putFloat(bottomRightY);
			vertexBuffer.putFloat(bottomRightZ);
			vertexBuffer.putFloat(uvLength);
			vertexBuffer.putFloat(uvLength);
			vertexBuffer.put(color);
			
			vertexBuffer.putFloat(bottomLeftX);
			vertexBuffer.putFloat(bottomLeftY);
			vertexBuffer.putFloat(bottomLeftZ);
			vertexBuffer.putFloat(0);
			vertexBuffer.putFloat(uvLength);
			vertexBuffer.put(color);
			
			GlRenderer.drawCompactMesh(6, vertexBuffer, indexBuffer);
			GlRenderer.endDraw();
		}
	}
	
	@Override
	void onTouch(Cell cell)
	{
		update();
	}
	
	/**
	 * Field order mirrors writeTo: model index, two offsets, tileset index, position, radius.
	 */
	void readFrom(DataInputStream inp) throws IOException
	{
		short modelIndex = inp.readShort();
		model = Game.instance.getTexture(modelIndex);
		
		offsetX = inp.readFloat();
		offsetY = inp.readFloat();

		short tilesetIndex = inp.readShort();
		// writeTo stores -1 for a missing tileset, so any negative index restores the sprite path.
		if (tilesetIndex >= 0)
		{
			tileset = Game.instance.profileFor(tilesetIndex);
		}
		else
		{
			tileset = null;
		}

		positionX = inp.readFloat();
		positionY = inp.readFloat();
		radius = inp.readFloat();
	}

	void writeTo(DataOutputStream out) throws IOException
	{
		out.writeShort(model.index);

		out.writeFloat(offsetX);
		out.writeFloat(offsetY);

		if (tileset != null)
		{
			out.writeShort(tileset.index);
		}
		else
		{
			out.writeShort(-1);
		}

		out.writeFloat(positionX);
		out.writeFloat(positionY);
		out.writeFloat(radius);
	}
	
	/**
	 * Adds dist ticks and subtracts whole durations. Example: with duration 40, frameIndex 35 and
	 * dist 50 go 85, 45, 5.
	 */
	void advanceFrame(int dist)
	{
		if (tileset != null)
		{
			frameIndex += dist;
			while (true)
			{
				if (frameIndex < tileset.duration)
				{
					break;
				}
				frameIndex -= tileset.duration;
			}
		}
	}
}
