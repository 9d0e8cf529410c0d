/*
 * Poses a bone hierarchy from named tracks. applyKeyframes interpolates the seven channels of each
 * animated bone at a given time and then calls updateWorldTransforms, which rebuilds each bone's
 * projMatrix from its pose matrix, viewMatrix and modelMatrix. updateLocalMatrices builds each
 * modelMatrix from the channels and stores its inverse in viewMatrix, so the pose step depends on
 * it having run. Bones are handled in array order, and a bone's order field names its parent
 * (negative for a root), whose matrix is read as already updated, so parents must come before
 * their children.
 */
package com.rendavan.dungeons;

class SkeletonAnimator extends Animated {
    /**
     * Shared 16-float scratch array that receives each bone's pose matrix in
     * updateWorldTransforms.
     */
    private static final float[] ZERO_VALUES = {
            0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F,
            0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F
    };
    Transform[] bones;
    SpriteDefinition[] tracks;

    void updateWorldTransforms() {
        int i = 0;
        while (i < bones.length) {
            Transform b = bones[i];
            int parent = b.order;
            float scaleY = b.scaleY;
            float rotY = b.rotation;
            float rotZ = b.width;
            float scaleZ = b.height;
            float x = b.posX;
            float y = b.posY;
            float z = b.scaleX;
            float[] poseOffset = ZERO_VALUES;
            MathUtil.setRotationTranslation(scaleY, rotY, rotZ, scaleZ, x, y, z, poseOffset);
            b = bones[i];
            MathUtil.multiplyMatrixChain(b.viewMatrix, poseOffset, b.modelMatrix, b.projMatrix);
            // A child's result is multiplied in place with its parent's finished projMatrix.
            if (parent >= 0) {
                b = bones[i];
                float[] local = b.projMatrix;
                Transform parentBone = bones[parent];
                MathUtil.multiplyMatrix(local, parentBone.projMatrix, local);
            }
            i++;
        }
    }

    void updateLocalMatrices() {
        int i = 0;
        while (i < bones.length) {
            Transform b = bones[i];
            int parent = b.order;
            // Builds the rest matrix from the bone's current channels, then multiplies it in place
            // with the parent's rest matrix.
            MathUtil.setRotationTranslation(b.scaleY, b.rotation, b.width, b.height, b.posX, b.posY, b.scaleX, b.modelMatrix);
            if (parent >= 0) {
                b = bones[i];
                float[] local = b.modelMatrix;
                Transform parentBone = bones[parent];
                MathUtil.multiplyMatrix(local, parentBone.modelMatrix, local);
            }
            b = bones[i];
            // viewMatrix keeps the inverse of the full rest matrix.
            MathUtil.invertMatrix(b.modelMatrix, b.viewMatrix);
            i++;
        }
    }

    /**
     * A linear, case-sensitive search that returns the first track with that name, or -1 when none
     * matches.
     */
    int indexOfTrack(String n) {
        int i = 0;
        while (i < this.tracks.length) {
            if (this.tracks[i].name.equals(n)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Returns null for any index outside the track array.
     */
    String getTrackName(int i) {
        if (i >= 0 && i < this.tracks.length) {
            return this.tracks[i].name;
        }
        return null;
    }

    /**
     * Keys hold (time, value) in (x, y) and must be sorted by time. Then start.x < time <= end.x,
     * so the divisor is positive.
     * Before the first key the first value is used, and after the last key the last value. With no
     * key or channel the result is 1.0. Example: keys (0,0) and (10,1) at time 2.5 give 0.25.
     */
    float sampleCurve(int trackIndex, float time, int curveType) {
        ChunkList[] channels = this.tracks[trackIndex].animations;
        if (channels != null) {
            for (ChunkList channel : channels) {
                // A channel's count field holds its curve type, and only the first matching
                // channel is sampled, so an empty one there returns 1.0 even when a later match
                // has keys.
                if (channel.count == curveType) {
                    Vec2[] keys = channel.items;
                    int index = 0;
                    while (index < keys.length) {
                        if (keys[index].x >= time) {
                            break;
                        }
                        index++;
                    }
                    if (index == keys.length) {
                        if (index > 0) {
                            return keys[index - 1].y;
                        }
                        return 1.0F;
                    }
                    if (index == 0) {
                        return keys[0].y;
                    }
                    // linear interpolation between the surrounding keys
                    Vec2 start = keys[index - 1];
                    Vec2 end = keys[index];
                    float t = (time - start.x) / (end.x - start.x);
                    return start.y + t * (end.y - start.y);
                }
            }
        }
        return 1.0F;
    }

    void applyKeyframes(int trackIndex, float time) {
        // Each group animates the bone at index group.count, with keys sorted by the time in left;
        // the key fields top, right, bottom, u0, v0, u1 and v1 feed posX, posY, scaleX, scaleY,
        // rotation, width and height.
        VertexGroup[] groups = this.tracks[trackIndex].layers;
        for (VertexGroup group : groups) {
            Quad[] keys = group.vertices;
            int boneIndex = group.count;
            int index = 0;
            while (index < keys.length) {
                if (keys[index].left >= time) {
                    break;
                }
                index++;
            }
            int i1;
            float t;
            if (index == keys.length) {
                // A group with no keys leaves its bone untouched.
                if (index == 0) {
                    continue;
                }
                // After the last key, t = 0 holds the last key.
                index = keys.length - 1;
                i1 = index;
                t = 0.0F;
            } else if (index == 0) {
                i1 = 0;
                index = 0;
                t = 0.0F;
            } else {
                i1 = index - 1;
                float start = keys[i1].left;
                float end = keys[index].left;
                // Keys at 0 and 10 with time 4 give t 0.4, so posX values 2 and 7 yield 2 + 0.4 *
                // 5 = 4.
                t = (time - start) / (end - start);
            }
            float posX = keys[i1].top;
            float posY = keys[i1].right;
            float scaleX = keys[i1].bottom;
            float scaleY = keys[i1].u0;
            float rotation = keys[i1].v0;
            float width = keys[i1].u1;
            float height = keys[i1].v1;
            float nextPosX = keys[index].top;
            float nextPosY = keys[index].right;
            float nextScaleX = keys[index].bottom;
            float nextScaleY = keys[index].u0;
            float nextRotation = keys[index].v0;
            float nextWidth = keys[index].u1;
            float nextHeight = keys[index].v1;
            // group.count must be a valid bone index.
            Transform b = bones[boneIndex];
            b.posX = posX + t * (nextPosX - posX);
            b.posY = posY + t * (nextPosY - posY);
            b.scaleX = scaleX + t * (nextScaleX - scaleX);
            b.scaleY = scaleY + t * (nextScaleY - scaleY);
            b.rotation = rotation + t * (nextRotation - rotation);
            b.width = width + t * (nextWidth - width);
            b.height = height + t * (nextHeight - height);
        }
        // World matrices are rebuilt once, after every group has written its bone.
        this.updateWorldTransforms();
    }
}
