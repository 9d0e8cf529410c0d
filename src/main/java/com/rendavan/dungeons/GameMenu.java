/*
 * Builds a menu dialog from a background sprite, title and subtitle text, a panel that swallows
 * touches, text buttons for music, info, upgrade and help, and a difficulty label. The constructor
 * sets labels and texture coordinates, and layout computes every position and hit box from the
 * screen size. draw and handleTouch read those results, so layout must run before either, and
 * positions stay stale until layout runs again. handleTouch reports through its return value
 * whether a touch missed the dialog, was handled, or toggled music.
 */
package com.rendavan.dungeons;

class GameMenu extends BaseMenu
{
	/**
	 * Stages 0, 1 and 3 have their own text. Stage 2 shares the default branch, so any value
	 * outside 0 to 3 also gives defaultStageText.
	 */
	private String difficultyText(int stage)
	{
		switch (stage)
		{
		case 0:
			return StringTable2.firstStageText;
		case 1:
			return StringTable2.secondStageText;
		case 2:
		default:
			return StringTable2.defaultStageText;
		case 3:
			return StringTable2.lastStageText;
		}
	}
	
	private String musicText(boolean on)
	{
		return on ? StringTable2.musicOnText :
			StringTable2.musicOffText;
	}
	
	Pickup background;
	Descriptor titleLabel;
	Bounds2 panel;
	Descriptor subtitleLabel;
	Viewport musicButton;
	Viewport infoButton;
	Descriptor difficultyLabel;
	Viewport upgradeButton;
	Viewport helpButton;
	
	/**
	 * Only labels, font indices and texture coordinates are set here; every position and size
	 * stays 0 until layout runs. The texture region is 256 by 186 out of 256, the same 1.376
	 * aspect as the 384 by 279 the background gets on screen.
	 */
	GameMenu()
	{
		background = new Pickup();
		background.uvLeft = 0.0f;
		background.uvTop = 0.0f;
		background.uvRight = GlRenderer.toFraction(256,256);
		background.uvBottom = GlRenderer.toFraction(186,256);
		
		titleLabel = new Descriptor();
		titleLabel.index = 1;
		titleLabel.label = StringTable2.menuTitleText;
		
		panel = new Bounds2();
		
		subtitleLabel = new Descriptor();
		subtitleLabel.index = 1;
		subtitleLabel.label = StringTable2.menuSubtitleText;
		
		musicButton = new Viewport();
		musicButton.index = 2;
		musicButton.label = musicText(Game.instance.isSoundEnabled());
		
		infoButton = new Viewport();
		infoButton.index = 1;
		infoButton.label = StringTable2.infoButtonText;
		
		difficultyLabel = new Descriptor();
		difficultyLabel.index = 1;
		// Read only here and in refreshDifficulty, so after the difficulty setting changes
		// refreshDifficulty must be called for the label to follow.
		difficultyLabel.label = difficultyText(Game.instance.settings.difficulty);
		
		upgradeButton = new Viewport();
		upgradeButton.index = 1;
		upgradeButton.label = StringTable2.upgradeButtonText;
		
		helpButton = new Viewport();
		helpButton.index = 1;
		helpButton.label = StringTable2.helpButtonText;
	}
	
	void refreshDifficulty()
	{
		difficultyLabel.label = difficultyText(Game.instance.settings.difficulty);
	}
	
	/**
	 * Returns -1 for a touch outside the dialog or on the panel, 1 after toggling music, and 0 for
	 * any other touch inside the dialog. Checks run in order and the first hit wins, so the panel
	 * shadows any button it overlaps.
	 */
	int handleTouch(float x, float y)
	{
		// Strict comparisons, so a touch exactly on the dialog's edge counts as outside: with left
		// 348 and width 384, x 348 and x 732 both return -1.
		if ((x <= background.left) || (x >= background.left + background.right)
			|| (y <= background.top) || (y >= background.top + background.bottom))
			return -1;
		// handle button clicks
		if ((x >= panel.left) && (x < panel.left + panel.right) &&
			(y >= panel.top) && (y < panel.top + panel.bottom))
		{	// panel clicked - no action
			return -1;
		}
		// Button hit boxes run from x to x+sourceX and from y to y+sourceY, with both ends
		// included. sourceWidth and sourceHeight only pad the text inside.
		if ((x >= musicButton.x) && (x <= musicButton.x + musicButton.sourceX) &&
			(y >= musicButton.y) && (y <= musicButton.y + musicButton.sourceY))
		{	// music button
			// The label is rebuilt from the value toggleMode() returns. This is the only branch that
			// returns 1.
			boolean on = Game.instance.toggleMode(); 
			musicButton.label = musicText(on);
			return 1;
		}
		if ((x >= infoButton.x) && (x <= infoButton.x + infoButton.sourceX) &&
			(y >= infoButton.y) && (y <= infoButton.y + infoButton.sourceY))
		{	// show info
			// Only selectedSlot 1 opens the info dialog; any other slot shows a toast instead.
			if (Game.instance.selectedSlot == 1)
				Game.instance.renderer.sendCommand(2,true,StringTable2.infoDialogTitle,StringTable2.infoDialogText,null,2);
			else Game.instance.showToast(StringTable2.infoMessageText);
			return 0;
		}
		if ((x >= upgradeButton.x) && (x <= upgradeButton.x + upgradeButton.sourceX) &&
			(y >= upgradeButton.y) && (y <= upgradeButton.y + upgradeButton.sourceY))
		{	// game upgrade
			if (Game.instance.canAfford())
				Game.instance.purchase();
			else Game.instance.showToast(StringTable2.unavailableText);
			return 0;
		}
		// Help has no return of its own and ends at the final return 0, like a touch on empty
		// dialog space.
		if ((x >= helpButton.x) && (x <= helpButton.x + helpButton.sourceX) &&
			(y >= helpButton.y) && (y <= helpButton.y + helpButton.sourceY))
		{	// show help
			if (Game.instance.canAfford())
				Game.instance.renderer.sendCommand(1,true,StringTable2.helpDialogTitle,StringTable2.helpDialogText,null,3);
			else Game.instance.showToast(StringTable2.unavailableText);
		}
		
		return 0;
	}
	
	void draw(Texture atlas)
	{
		float fontScale;
	
		GlRenderer.useProgram(GlRenderer.alphaProgram);
		GlRenderer.setupScreen();
		GlRenderer.setUniformAlpha(1.0f);
		GlRenderer.drawSprite(background.uvLeft,background.uvTop,
			background.uvRight,background.uvBottom,background.left,background.top,
			background.right,background.bottom,atlas);
	
		GlRenderer.useProgram(GlRenderer.fontProgram);
		GlRenderer.setupScreen();
		// draw title dropshadow
		GlRenderer.setCurrentFont(titleLabel.index);
		// Title shadow: bold grey text at alpha 0.1, then regular grey text on top at the same
		// spot.
		GlRenderer.setTextColor(0.2f,0.2f,0.2f,0.1f);
		GlRenderer.drawBoldText(titleLabel.x,titleLabel.y,
			titleLabel.label);
		GlRenderer.setTextColorRgb(0.2f,0.2f,0.2f);
		GlRenderer.drawString(titleLabel.x,titleLabel.y,
			titleLabel.label);
		// draw subtitle
		GlRenderer.setCurrentFont(subtitleLabel.index);
		GlRenderer.setTextColorRgb(0,0,0);
		GlRenderer.drawString(subtitleLabel.x,subtitleLabel.y,
			subtitleLabel.label);
		GlRenderer.drawString(subtitleLabel.x,subtitleLabel.y,
			subtitleLabel.label);
		GlRenderer.setCurrentFont(musicButton.index);
		GlRenderer.setTextColor(0.1f,0.1f,0.1f,0.2f);
		// The music and difficulty text get a shadow offset by getFontScale(0.5) on both axes. It
		// is drawn here in translucent dark grey, before the green text at the unshifted spot.
		fontScale = GlRenderer.getFontScale(0.5f);
		GlRenderer.drawBoldText(musicButton.x + musicButton.sourceWidth + fontScale,
			musicButton.y + musicButton.sourceHeight + fontScale,
			musicButton.label);
		GlRenderer.setCurrentFont(difficultyLabel.index);
		GlRenderer.drawBoldText(difficultyLabel.x + fontScale,
			difficultyLabel.y + fontScale,difficultyLabel.label);
		// draw buttons
		GlRenderer.setTextColorRgb(0,0.3f,0);
		GlRenderer.setCurrentFont(musicButton.index);
		GlRenderer.drawString(musicButton.x + musicButton.sourceWidth,
			musicButton.y + musicButton.sourceHeight,musicButton.label);
		GlRenderer.setCurrentFont(difficultyLabel.index);
		GlRenderer.drawString(difficultyLabel.x,difficultyLabel.y,
			difficultyLabel.label);
		GlRenderer.setTextColorRgb(0,0,0);
		GlRenderer.setCurrentFont(infoButton.index);
		GlRenderer.drawString(infoButton.x + infoButton.sourceWidth,
			infoButton.y + infoButton.sourceHeight,infoButton.label);
		GlRenderer.drawString(upgradeButton.x + upgradeButton.sourceWidth,
			upgradeButton.y + upgradeButton.sourceHeight,upgradeButton.label);
		GlRenderer.drawString(helpButton.x + helpButton.sourceWidth,
			helpButton.y + helpButton.sourceHeight,helpButton.label);
		// Font 0 is restored so that later text drawing does not inherit the button font.
		GlRenderer.setCurrentFont(0);
	}

	void layout()
	{
		// set sprite bounds
		background.right = GlRenderer.scaleToInt(384);
		background.bottom = GlRenderer.scaleToInt(279);
		// set dialog position
	    background.left = (GlRenderer.screenWidth - background.right)/2;
	    background.top = (GlRenderer.screenHeight - background.bottom)/2;
		// center title
		titleLabel.x = (int)(background.left +
			GlRenderer.scaleToInt(192))
			- (int)(0.5f*GlRenderer.getTextWidth(titleLabel.index,titleLabel.label));
		titleLabel.y = (int)(background.top + GlRenderer.scaleToInt(17));
		// set panel position
		panel.left = (int)(background.left + GlRenderer.scaleToInt(340));
		panel.top = (int)(background.top + GlRenderer.scaleToInt(2));
		panel.right = GlRenderer.scaleToInt(42);
		panel.bottom = GlRenderer.scaleToInt(40);
		// set subtitle position
		subtitleLabel.x = (int)(background.left + GlRenderer.scaleToInt(48));
		subtitleLabel.y = (int)(background.top + GlRenderer.scaleToInt(66));
		// set button positions and sizes
		musicButton.sourceWidth = GlRenderer.scaleToInt(24);
		musicButton.sourceHeight = GlRenderer.scaleToInt(8);
		musicButton.sourceX = GlRenderer.scaleToInt(110);
		// Hit height is one font line plus four paddings: a line height of 20 and padding of 8
		// give 52.
		musicButton.sourceY = GlRenderer.getFontLineHeight(musicButton.index)
		    + 4*musicButton.sourceHeight;
		musicButton.x = background.left + GlRenderer.scaleToInt(80);
		// Subtracts the difference between the music font's and the subtitle font's 'A' glyph
		// offsets, so the button's y follows the difference in font metrics.
		musicButton.y = (int)(background.top + GlRenderer.scaleToInt(58))
			- Math.round(GlRenderer.getGlyphOffset(musicButton.index,'A')
			- GlRenderer.getGlyphOffset(subtitleLabel.index,'A'));
		infoButton.sourceWidth = GlRenderer.scaleToInt(8);
		infoButton.sourceHeight = GlRenderer.scaleToInt(8);
		infoButton.sourceX = Math.round(GlRenderer.getTextWidth(infoButton.index,
				infoButton.label)) + 2*infoButton.sourceWidth;
		infoButton.sourceY = GlRenderer.getFontLineHeight(infoButton.index)
		    + 4*infoButton.sourceHeight;
		infoButton.x = background.left + GlRenderer.scaleToInt(40);
		infoButton.y = background.top + GlRenderer.scaleToInt(96);
		// The difficulty label is placed right after the info text box, and only then is the info
		// hit width widened by 96, so a touch on the label also triggers info. With text width 60
		// and padding 8, the label sits 76 to the right and the hit box is 172 wide.
		difficultyLabel.x = infoButton.x + infoButton.sourceX;
		difficultyLabel.y = infoButton.y + infoButton.sourceHeight;
		infoButton.sourceX += GlRenderer.scaleToInt(96);
		upgradeButton.sourceWidth = GlRenderer.scaleToInt(8);
		upgradeButton.sourceHeight = GlRenderer.scaleToInt(8);
		upgradeButton.sourceX = GlRenderer.scaleToInt(210);
		upgradeButton.sourceY = GlRenderer.getFontLineHeight(upgradeButton.index)
		    + 4*upgradeButton.sourceHeight;
		upgradeButton.x = background.left + GlRenderer.scaleToInt(40);
		upgradeButton.y = background.top + GlRenderer.scaleToInt(136);
		helpButton.sourceWidth = GlRenderer.scaleToInt(8);
		helpButton.sourceHeight = GlRenderer.scaleToInt(8);
		helpButton.sourceX = GlRenderer.scaleToInt(210);
		helpButton.sourceY = GlRenderer.getFontLineHeight(helpButton.index)
		    + 4*helpButton.sourceHeight;
		helpButton.x = background.left + GlRenderer.scaleToInt(40);
		helpButton.y = background.top + GlRenderer.scaleToInt(176);
	}
}
