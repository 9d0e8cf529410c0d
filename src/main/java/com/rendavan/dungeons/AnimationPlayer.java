/*
 * Plays one skeletal clip, chosen by clipIndex from the transform's tracks, and samples poses from
 * it; clipIndex -1 means no clip. advance moves frameTime forward by elapsed milliseconds, reports
 * type-2 events crossed during the step through onKeyframeEvent, wraps looping tracks (id 1) and
 * clamps the others at their end. fillBoneMatrices and getBoneValue then read the pose at the
 * current frameTime, and they cast transform to SkeletonAnimator whenever a clip is set.
 */
package com.rendavan.dungeons;

abstract class AnimationPlayer extends Collider {	
	int clipIndex;
	float frameTime;
	
	AnimationPlayer() {
		clipIndex = -1;
	}
	
	
	/**
	 * Returns 1 only on the step where a non-looping clip reaches its end; otherwise it returns 0,
	 * including when no clip is set or the track length is not positive. Example: length 2.0,
	 * frameTime 1.9, delta 200 gives 2.1, which clamps to 2.0 and returns 1.
	 */
	int advance(long delta) {
		float frames;
		int clip;

		if (transform instanceof SkeletonAnimator && clipIndex >= 0) {
			clip = clipIndex;
			frames = ((SkeletonAnimator)transform).tracks[clip].speedY;
			if (frames > 0.0f) {
				if (frameTime < frames) {
					Event[] events = ((SkeletonAnimator)transform).tracks[clip].events;
	
					if (events != null) {
						frames = frameTime + (float)delta / 1000.0f;
						for (Event evt : events) {
							// An event fires when its time (amount) lies between the old and new
							// frameTime, inclusive at both ends; the callback gets how far past
							// the event this step ran.
							if (evt.amount >= frameTime && evt.amount <= frames && evt.type == 2) {
								onKeyframeEvent(evt.time, frames - evt.amount);
							}
						}

						frameTime = frames;						
					} else {
						frameTime += (float)delta / 1000.0f;						
					}
					
					clip = clipIndex;
					if (((SkeletonAnimator)transform).tracks[clip].id == 1) {
						// Subtracting the length repeatedly keeps frameTime inside [0, length)
						// even when one delta spans several cycles.
						while (frameTime >= ((SkeletonAnimator)transform).tracks[clipIndex].speedY) {
							frameTime -= ((SkeletonAnimator)transform).tracks[clipIndex].speedY;
						}
					} else if  (frameTime >= ((SkeletonAnimator)transform).tracks[clip].speedY) {
						frameTime = ((SkeletonAnimator)transform).tracks[clip].speedY;
						return 1;
					}
				}
			} else {
				frameTime = 0.0f;
			}
		}
		
		return 0;
	}

	
	void onKeyframeEvent(int param, float elapsed) {		
	}
	
	/**
	 * Each bone's 16-float matrix is copied to offset i*16, so output must hold at least 16 *
	 * bones.length floats. Returns the number of bones written, or 0 with no clip.
	 */
	int fillBoneMatrices(float[] output) {
		if (clipIndex >= 0) {
			SkeletonAnimator t = (SkeletonAnimator)transform;
			
			t.applyKeyframes(clipIndex, frameTime);
			
			for (int i = 0; i < t.bones.length; i++) {
				System.arraycopy(t.bones[i].projMatrix, 0, output, i * 16, 16);
			}
			
			return t.bones.length;
		}
		
		return 0;
	}

	float getBoneValue(int boneIdx)
	{
		if (clipIndex >= 0) {					
			return ((SkeletonAnimator)transform).sampleCurve(clipIndex, frameTime, boneIdx);
		} else {
			return 1.0f;
		}		
	}

}
