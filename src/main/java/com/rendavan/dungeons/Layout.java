package com.rendavan.dungeons;

/**
 * What the tutorial steps show: the highlights they point at, their tooltips, and the panels,
 * images and labels of the timed blocks. StepController builds one and hands its parts out.
 */
class Layout {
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
}
