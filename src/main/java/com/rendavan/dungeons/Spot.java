/*
 * Map spot whose type number selects its hit effect, its chance drops, its move cost, ranged flag,
 * cooldown, and body and shadow sprites, all through the shared Game instance. actOn handles a
 * hit: types 8 and 11 go straight to handleSkip, while others draw an effect and then may drop
 * cards or a minion by chance. drawBody and drawShadow place sprites at the cell origin plus this
 * spot's offset.
 */
package com.rendavan.dungeons;

class Spot extends Collider {

	int type;
	int kills;
	int cooldown;
	int spawnCount;
	
	Spot() {
		this.kills = 0;
	}
	
	void actOn(Cell cell) {
		// Types 8 and 11 skip both the effect drawing and the random drops below.
		if (this.type == 11 || this.type == 8) {
			Game.instance.handleSkip(cell);
		} else {
			if (this.type == 0) {
				Game g0 = Game.instance;
				g0.drawSimple(cell, g0.prefs.strike);
			} else if (this.type == 9) {
				Game g1 = Game.instance;
				g1.drawSimple(cell, g1.prefs.strike);
			} else if (this.type == 10) {
				Game g2 = Game.instance;
				// Only type 10 uses drawEntity, passing this spot's position and 0.5f; the types
				// above draw a plain effect at the cell.
				g2.drawEntity(cell, this.positionX, this.positionY, 0.5f, g2.prefs.bash);
			} else if (this.type == 6) {
				Game g3 = Game.instance;
				g3.drawSimple(cell, g3.prefs.pierce);
			} else if (this.type == 5) {
				Game g4 = Game.instance;
				g4.drawSimple(cell, g4.prefs.slam);
			} else if (this.type == 1 || this.type == 2) {
				Game g5 = Game.instance;
				g5.drawSimple(cell, g5.prefs.thrust);
			} else if (this.type == 12) {
				Game g6 = Game.instance;
				g6.drawSimple(cell, g6.prefs.cleave);
			} else {
				// Types with no effect listed here, such as 3, 4 and 7, fall through to
				// handleDefault.
				Game.instance.handleDefault(cell);
			}
			
			// Drops: type 0 spawns a card of variant randomIntInRange(0, 2) on a randomPercent
			// roll below 30; type 6 makes that roll plus a separate one below 30 for a minion;
			// type 7 spawns variant 0 on a roll below 20.
			if (this.type == 0) {
				if (MathUtil.randomPercent() < 30) {
					int q0 = MathUtil.randomIntInRange(0, 2);
					DungeonCard s0 = Game.instance.createCardVariant(q0);
					cell.launchCentered(s0);
				}
			} else if (this.type == 6) {
				if (MathUtil.randomPercent() < 30) {
					int q1 = MathUtil.randomIntInRange(0, 2);
					DungeonCard s1 = Game.instance.createCardVariant(q1);
					cell.launchCentered(s1);
				}
				if (MathUtil.randomPercent() < 30) {
					BattleUnit minion = Game.instance.createSprite(6, 0, -1);
					// The minion is placed through addOrRoute before onActivate runs.
					cell.addOrRoute(minion);
					minion.onActivate();
				}
			} else if (this.type == 7) {
				if (MathUtil.randomPercent() < 20) {
					DungeonCard s2 = Game.instance.createCardVariant(0);
					cell.launchCentered(s2);
				}
			}
		}
	}
	
	int getMoveCost() {
		// Type 8 costs nothing to move through; every other type costs 100.
		if (this.type == 8) {
			return 0;
		}
		return 100;
	}
	
	boolean isRanged() {
		return this.type == 4 || this.type == 5 || this.type == 12;
	}
	
	void initCooldown() {
		// Cooldowns by type: 1 and 11 get 50; 2, 4, 5 and 12 get 200; 6 and 10 get 40; 8 gets 8;
		// all others get 20.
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
	
	void drawBody(Cell cell) {
		// Types 5 and 12 reuse type 2's body sprite, type 7 draws none, and unlisted types use the
		// default.
		switch (this.type) {
		case 1:
			Game g1 = Game.instance;
			g1.drawSprite(cell.originX + this.positionX, cell.originY + this.positionY, g1.prefs.bodyOne);
			break;
		case 2:
			Game g2 = Game.instance;
			g2.drawSprite(cell.originX + this.positionX, cell.originY + this.positionY, g2.prefs.bodyTwo);
			break;
		case 4:
			Game g4 = Game.instance;
			g4.drawSprite(cell.originX + this.positionX, cell.originY + this.positionY, g4.prefs.bodyFour);
			break;
		case 5:
			Game g5 = Game.instance;
			g5.drawSprite(cell.originX + this.positionX, cell.originY + this.positionY, g5.prefs.bodyTwo);
			break;
		case 7:
			break;
		case 12:
			Game g12 = Game.instance;
			g12.drawSprite(cell.originX + this.positionX, cell.originY + this.positionY, g12.prefs.bodyTwo);
			break;
		case 6:
			Game g6 = Game.instance;
			g6.drawSprite(cell.originX + this.positionX, cell.originY + this.positionY, g6.prefs.bodySix);
			break;
		default:
			Game g0 = Game.instance;
			g0.drawSprite(cell.originX + this.positionX, cell.originY + this.positionY, g0.prefs.bodyDefault);
			break;
		}
	}
	
	void drawShadow(Cell cell) {
		// Shadows follow the same mapping as drawBody: 5 and 12 share type 2's shadow and type 7
		// draws none.
		switch (this.type) {
		case 1:
			Game g1 = Game.instance;
			g1.drawSprite(cell.originX + this.positionX, cell.originY + this.positionY, g1.prefs.shadowOne);
			break;
		case 2:
			Game g2 = Game.instance;
			g2.drawSprite(cell.originX + this.positionX, cell.originY + this.positionY, g2.prefs.shadowTwo);
			break;
		case 4:
			Game g4 = Game.instance;
			g4.drawSprite(cell.originX + this.positionX, cell.originY + this.positionY, g4.prefs.shadowFour);
			break;
		case 5:
			Game g5 = Game.instance;
			g5.drawSprite(cell.originX + this.positionX, cell.originY + this.positionY, g5.prefs.shadowTwo);
			break;
		case 7:
			break;
		case 12:
			Game g12 = Game.instance;
			g12.drawSprite(cell.originX + this.positionX, cell.originY + this.positionY, g12.prefs.shadowTwo);
			break;
		case 6:
			Game g6 = Game.instance;
			g6.drawSprite(cell.originX + this.positionX, cell.originY + this.positionY, g6.prefs.shadowSix);
			break;
		default:
			Game g0 = Game.instance;
			g0.drawSprite(cell.originX + this.positionX, cell.originY + this.positionY, g0.prefs.shadowDefault);
			break;
		}
	}
}
