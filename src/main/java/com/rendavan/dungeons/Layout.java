/*
 * Holds the tutorial's highlight, tooltip, text, image and frame objects as package fields that
 * StepController reads. load fills every field unless popupFrame is already set. Once per frame,
 * update advances each highlight's wobble phase by the frame delta. release sets those phases back
 * to zero, and releaseAll nulls every field so that the next load builds fresh objects. Because
 * highlight() gives each highlight its own WobbleRenderer, update and release only need to skip
 * highlights that are null.
 */
package com.rendavan.dungeons;

/**
 * What the tutorial steps show: the highlights they point at, their tooltips, and the panels,
 * images and labels of the timed blocks. StepController builds one and hands its parts out.
 */
class Layout {
	/**
	 * Neither load nor releaseAll touches this value, so it keeps its setting across a releaseAll
	 * and load cycle.
	 */
	int topMargin;

	WobbleController statusHighlight, targetingHighlight, defaultHighlight, itemHighlight,
			tutorialHighlight, taskHighlight, gateHighlight, stageHighlight, standHighlight,
			targetSkillHighlight;

	TooltipPlacer statusGateMessage, questTaskMessage, targetingMessage, specialAbilityTwoMessage,
			specialAbilityOneMessage, itemUseMessage, targetedAbilityMessage, slideMessage,
			tutorialHandlerMessage, tutorialTaskMessage, retryMessage, gateMessage,
			actionSkillMessage, simpleGateMessage, questStepMessage, timingMessage, bowSkillMessage,
			rangedSkillMessage, meleeSkillMessage, stageGateMessage, standMessage, targetSkillMessage;

	Descriptor countdownMessage, hurtMessage, itemUseText, targetedText, bossText, specialText,
			popupFont, skillFont;

	Bounds4 itemUseImage, targetedImage, specialImage;

	ForwardingHolder popupFrame, bossFrame, specialFrame;

	/**
	 * Creates the parts that are missing: all of them the first time and after releaseAll. No
	 * texture is taken, and texts, images and placements stay unset.
	 */
	void load() {
		// popupFrame is the last field that load assigns, and only releaseAll clears it. A second
		// load therefore returns without replacing parts that steps already hold.
		if(this.popupFrame != null) {
			return;
		}

		this.statusHighlight = highlight(new WobbleController());
		// TargetingAction2 places this one in the world, so it is the projected kind.
		this.targetingHighlight = highlight(new WorldLabel());
		this.defaultHighlight = highlight(new WobbleController());
		this.itemHighlight = highlight(new WobbleController());
		this.tutorialHighlight = highlight(new WobbleController());
		this.taskHighlight = highlight(new WobbleController());
		this.gateHighlight = highlight(new WobbleController());
		this.stageHighlight = highlight(new WobbleController());
		this.standHighlight = highlight(new WobbleController());
		this.targetSkillHighlight = highlight(new WobbleController());
		this.statusGateMessage = new TooltipPlacer(null, null);
		this.questTaskMessage = new TooltipPlacer(null, null);
		this.targetingMessage = new TooltipPlacer(null, null);
		this.specialAbilityTwoMessage = new TooltipPlacer(null, null);
		this.specialAbilityOneMessage = new TooltipPlacer(null, null);
		this.itemUseMessage = new TooltipPlacer(null, null);
		this.targetedAbilityMessage = new TooltipPlacer(null, null);
		this.slideMessage = new TooltipPlacer(null, null);
		this.tutorialHandlerMessage = new TooltipPlacer(null, null);
		this.tutorialTaskMessage = new TooltipPlacer(null, null);
		this.retryMessage = new TooltipPlacer(null, null);
		this.gateMessage = new TooltipPlacer(null, null);
		this.actionSkillMessage = new TooltipPlacer(null, null);
		this.simpleGateMessage = new TooltipPlacer(null, null);
		this.questStepMessage = new TooltipPlacer(null, null);
		this.timingMessage = new TooltipPlacer(null, null);
		this.bowSkillMessage = new TooltipPlacer(null, null);
		this.rangedSkillMessage = new TooltipPlacer(null, null);
		this.meleeSkillMessage = new TooltipPlacer(null, null);
		this.stageGateMessage = new TooltipPlacer(null, null);
		this.standMessage = new TooltipPlacer(null, null);
		this.targetSkillMessage = new TooltipPlacer(null, null);
		this.countdownMessage = new Descriptor();
		this.hurtMessage = new Descriptor();
		this.itemUseText = new Descriptor();
		this.targetedText = new Descriptor();
		this.bossText = new Descriptor();
		this.specialText = new Descriptor();
		this.popupFont = new Descriptor();
		this.skillFont = new Descriptor();
		this.itemUseImage = new Bounds4();
		this.targetedImage = new Bounds4();
		this.specialImage = new Bounds4();
		this.popupFrame = new ForwardingHolder();
		this.bossFrame = new ForwardingHolder();
		this.specialFrame = new ForwardingHolder();
	}

	/**
	 * Attaches a new WobbleRenderer and returns the same object, so a WorldLabel passed in stays a
	 * WorldLabel in its field. update and release dereference wobble without a check, so every
	 * highlight must come through here.
	 */
	private static WobbleController highlight(WobbleController highlight) {
		highlight.wobble = new WobbleRenderer();
		return highlight;
	}

	/**
	 * Builds a new array in field order on every call. Its entries are null after releaseAll until
	 * load runs again, which is why update and release test each one.
	 */
	private WobbleController[] highlights() {
		return new WobbleController[] {this.statusHighlight, this.targetingHighlight,
				this.defaultHighlight, this.itemHighlight, this.tutorialHighlight, this.taskHighlight,
				this.gateHighlight, this.stageHighlight, this.standHighlight,
				this.targetSkillHighlight};
	}

	/**
	 * Advances every highlight's wobble by the frame's time. Nothing is drawn here.
	 */
	void update() {
		// The cast drops any fraction of the frame time. For example, a delta of 16.7 advances
		// each phase by 16, so the remainder is lost every frame rather than carried over.
		int dt = (int)Game.instance.frameDelta;

		for(WobbleController highlight : this.highlights()) {
			if(highlight != null) {
				highlight.wobble.advancePhase(dt);
			}
		}

	}

	/**
	 * Drops the per-frame state: every wobble starts again from phase 0.
	 */
	void release() {
		for(WobbleController highlight : this.highlights()) {
			if(highlight != null) {
				highlight.wobble.phase = 0.0F;
			}
		}

	}

	/**
	 * Drops every part; load creates them again. Steps built earlier keep the parts they were
	 * handed.
	 */
	void releaseAll() {
		this.statusHighlight = this.targetingHighlight = this.defaultHighlight = this.itemHighlight =
				this.tutorialHighlight = this.taskHighlight = this.gateHighlight =
				this.stageHighlight = this.standHighlight = this.targetSkillHighlight = null;
		this.statusGateMessage = this.questTaskMessage = this.targetingMessage =
				this.specialAbilityTwoMessage = this.specialAbilityOneMessage = this.itemUseMessage =
				this.targetedAbilityMessage = this.slideMessage = this.tutorialHandlerMessage =
				this.tutorialTaskMessage = this.retryMessage = this.gateMessage =
				this.actionSkillMessage = this.simpleGateMessage = this.questStepMessage =
				this.timingMessage = this.bowSkillMessage = this.rangedSkillMessage =
				this.meleeSkillMessage = this.stageGateMessage = this.standMessage =
				this.targetSkillMessage = null;
		this.countdownMessage = this.hurtMessage = this.itemUseText = this.targetedText =
				this.bossText = this.specialText = this.popupFont = this.skillFont = null;
		this.itemUseImage = this.targetedImage = this.specialImage = null;
		// Clearing popupFrame is what lets the next load get past its guard and rebuild every
		// part.
		this.popupFrame = this.bossFrame = this.specialFrame = null;
	}
}
