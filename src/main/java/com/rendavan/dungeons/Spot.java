package com.rendavan.dungeons;

class Spot extends Body {

	int type;
	int kills;
	int cooldown;
	int spawnCount;
	
	Spot() {
		this.kills = 0;
	}
	
	void actOn(Cell cell) {
		// Types 8 and 11 only call handleSkip, so they get no action and no drops.
		if (this.type == 11 || this.type == 8) {
			Game.game.handleSkip(cell);
		} else {
			if (this.type == 0) {
				Game g0 = Game.game;
				g0.addActionAt(cell, g0.anims.strike);
			} else if (this.type == 9) {
				Game g1 = Game.game;
				g1.addActionAt(cell, g1.anims.strike);
			} else if (this.type == 10) {
				Game g2 = Game.game;
				g2.addEffectAt(cell, this.dx, this.dy, 0.5f, g2.anims.bash);
			} else if (this.type == 6) {
				Game g3 = Game.game;
				g3.addActionAt(cell, g3.anims.pierce);
			} else if (this.type == 5) {
				Game g4 = Game.game;
				g4.addActionAt(cell, g4.anims.slam);
			} else if (this.type == 1 || this.type == 2) {
				Game g5 = Game.game;
				g5.addActionAt(cell, g5.anims.thrust);
			} else if (this.type == 12) {
				Game g6 = Game.game;
				g6.addActionAt(cell, g6.anims.cleave);
			} else {
				// Any type not listed above, including 7, goes to handleDefault.
				Game.game.handleDefault(cell);
			}
			
			// Type 0 has a 30% chance of a random shot. Type 6 rolls a shot and a minion
			// separately at 30% each. Type 7 drops shot 0 at 20%.
			if (this.type == 0) {
				if (MathUtil.randomPercent() < 30) {
					int q0 = MathUtil.randomIntInRange(0, 2);
					Shot s0 = Game.game.createShot(q0);
					cell.launch(s0);
				}
			} else if (this.type == 6) {
				if (MathUtil.randomPercent() < 30) {
					int q1 = MathUtil.randomIntInRange(0, 2);
					Shot s1 = Game.game.createShot(q1);
					cell.launch(s1);
				}
				if (MathUtil.randomPercent() < 30) {
					Unit minion = Game.game.createUnit(6, 0, -1);
					// The minion is placed or routed by the cell before it is activated.
					cell.addOrRoute(minion);
					minion.activate();
				}
			} else if (this.type == 7) {
				if (MathUtil.randomPercent() < 20) {
					Shot s2 = Game.game.createShot(0);
					cell.launch(s2);
				}
			}
		}
	}
	
	/**
	 * Type 8 costs nothing to cross; every other type costs 100.
	 */
	int getMoveCost() {
		if (this.type == 8) {
			return 0;
		}
		return 100;
	}
	
	/**
	 * Only types 4, 5 and 12 count as ranged.
	 */
	boolean isRanged() {
		return this.type == 4 || this.type == 5 || this.type == 12;
	}
	
	/**
	 * Types without a case, such as 0, 7 and 9, fall to a cooldown of 20.
	 */
	void initCooldown() {
		switch (this.type) {
		case 1:
			this.cooldown = 50;
			break;
		case 2:
		case 4:
		case 5:
		case 12:
			this.cooldown = 200;
			break;
		case 6:
			this.cooldown = 40;
			break;
		case 8:
			this.cooldown = 8;
			break;
		case 10:
			this.cooldown = 40;
			break;
		case 11:
			this.cooldown = 50;
			break;
		default:
			this.cooldown = 20;
			break;
		}
	}
	
	/**
	 * Types 5 and 12 reuse type 2's sprite, type 7 draws nothing, and other unlisted types use the
	 * default.
	 */
	void drawBody(Cell cell) {
		switch (this.type) {
		case 1:
			Game g1 = Game.game;
			g1.drawSprite(cell.originX + this.dx, cell.originY + this.dy, g1.anims.bodyOne);
			break;
		case 2:
			Game g2 = Game.game;
			g2.drawSprite(cell.originX + this.dx, cell.originY + this.dy, g2.anims.bodyTwo);
			break;
		case 4:
			Game g4 = Game.game;
			g4.drawSprite(cell.originX + this.dx, cell.originY + this.dy, g4.anims.bodyFour);
			break;
		case 5:
			Game g5 = Game.game;
			g5.drawSprite(cell.originX + this.dx, cell.originY + this.dy, g5.anims.bodyTwo);
			break;
		case 7:
			break;
		case 12:
			Game g12 = Game.game;
			g12.drawSprite(cell.originX + this.dx, cell.originY + this.dy, g12.anims.bodyTwo);
			break;
		case 6:
			Game g6 = Game.game;
			g6.drawSprite(cell.originX + this.dx, cell.originY + this.dy, g6.anims.bodySix);
			break;
		default:
			Game g0 = Game.game;
			g0.drawSprite(cell.originX + this.dx, cell.originY + this.dy, g0.anims.bodyDefault);
			break;
		}
	}
	
	/**
	 * The shadow choice mirrors drawBody: 5 and 12 share type 2, 7 draws nothing.
	 */
	void drawShadow(Cell cell) {
		switch (this.type) {
		case 1:
			Game g1 = Game.game;
			g1.drawSprite(cell.originX + this.dx, cell.originY + this.dy, g1.anims.shadowOne);
			break;
		case 2:
			Game g2 = Game.game;
			g2.drawSprite(cell.originX + this.dx, cell.originY + this.dy, g2.anims.shadowTwo);
			break;
		case 4:
			Game g4 = Game.game;
			g4.drawSprite(cell.originX + this.dx, cell.originY + this.dy, g4.anims.shadowFour);
			break;
		case 5:
			Game g5 = Game.game;
			g5.drawSprite(cell.originX + this.dx, cell.originY + this.dy, g5.anims.shadowTwo);
			break;
		case 7:
			break;
		case 12:
			Game g12 = Game.game;
			g12.drawSprite(cell.originX + this.dx, cell.originY + this.dy, g12.anims.shadowTwo);
			break;
		case 6:
			Game g6 = Game.game;
			g6.drawSprite(cell.originX + this.dx, cell.originY + this.dy, g6.anims.shadowSix);
			break;
		default:
			Game g0 = Game.game;
			g0.drawSprite(cell.originX + this.dx, cell.originY + this.dy, g0.anims.shadowDefault);
			break;
		}
	}
}
