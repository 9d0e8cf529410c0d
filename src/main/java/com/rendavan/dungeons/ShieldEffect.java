/*
 * Attaches a card to this entity and detaches it again each time reset runs. With no card
 * attached, a held card of element 18 is taken and placed at a fixed offset and rotation in this
 * entity's local frame. With a card attached and heldMatches(false) true, the card's transform is
 * cleared and it is passed back through holdItem. Both of these paths call computeSellValue(count)
 * when count is not negative. Disposing the entity also disposes the attached card.
 */
package com.rendavan.dungeons;

class ShieldEffect extends MovingEntity {
	DungeonCard effect;
	
	ShieldEffect() {
		effect = null;
	}
	
	@Override
	void dispose() {
		super.dispose();
		
		if (effect != null) {
			effect.dispose();
		}
	}


	@Override
	int getPhase() {
		return 3;
	}


	@Override
	void reset() {
		if (effect != null) {
			// When the hand is not empty, the effect stays attached and only the HUD is refreshed.
			if (Game.instance.entityList.heldMatches(false)) {
				// Fields are cleared before the card goes to the hand, so it starts from an identity
				// quaternion and zero translation.
				effect.positionX = 0.0F;
				effect.positionY = 0.0F;
				effect.radius = 0.0F;
				effect.offsetX = 0.0F;
				effect.offsetY = 0.0F;
				effect.cosAngle = 0.0F;
				effect.sinAngle = 1.0F;
				MathUtil.setRotationTranslation(0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, effect.matrix);
				Game.instance.entityList.holdItem(effect);
				effect = null;

				if (count >= 0) {
					Game.instance.computeSellValue(count);
				}
			} else {
				Game.instance.refreshHud();
			}
		} else if (Game.instance.entityList.holdsElement(18)) {
			effect = Game.instance.entityList.takeHeld();
			
			// Fixed placement of the card relative to this entity: a position offset followed by a
			// rotation quaternion in x, y, z, w order.
			final float OFFSET_X = -0.02241f;
			final float OFFSET_Y = -0.22432f;
			final float OFFSET_Z = 0.94473f;
			final float OFFSET_QX = 0.208f;
			final float OFFSET_QY = 0.676f;
			final float OFFSET_QZ = 0.208f;
			final float OFFSET_QW = 0.676f;
			
			float[] viewPos = { OFFSET_X, OFFSET_Y, OFFSET_Z };
			float[] viewRot = { OFFSET_QX, OFFSET_QY, OFFSET_QZ, OFFSET_QW };
			
			// The offset is rotated by this entity's orientation (offsetX, offsetY, cosAngle,
			// sinAngle, used as a quaternion) and then added to its position, with radius used as
			// the third coordinate. This makes the card follow the entity's facing.
			MathUtil.rotateVectorByQuat(viewPos[0], viewPos[1], viewPos[2], offsetX, offsetY, cosAngle, sinAngle, viewPos);
			
			effect.positionX = positionX + viewPos[0];
			effect.positionY = positionY + viewPos[1];
			effect.radius = radius + viewPos[2];
			
			// The result is the entity's orientation combined with the fixed rotation, and its
			// four parts are stored back into the card's quaternion fields.
			MathUtil.multiplyQuat(viewRot[0], viewRot[1], viewRot[2], viewRot[3], offsetX, offsetY, cosAngle, sinAngle, viewRot);
			
			effect.offsetX = viewRot[0];
			effect.offsetY = viewRot[1];
			effect.cosAngle = viewRot[2];
			effect.sinAngle = viewRot[3];
			MathUtil.setRotationTranslation(effect.offsetX, effect.offsetY, effect.cosAngle, effect.sinAngle, effect.positionX, effect.positionY, effect.radius, effect.matrix);

			if (count >= 0) {
				Game.instance.computeSellValue(count);
			}
		}
	}
	
}
