/*
 * Schedules a fixed set of Step objects built once by buildSteps. Waiting steps sit in active, at
 * most one runs as current, one may keep running as pending through checkPending, and touches go
 * to the current step's HitResolver. Each update maps the player's action state, lets current
 * advance and acts on its result code. Then, if nothing runs or current is paused, it promotes the
 * first waiting step that accepts the state. Saving writes only the positions of queued phase-2
 * steps, which readSteps resolves against the steps array, so the build order is part of the saved
 * format.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class StepController {
	/**
	 * The step being run now; a paused current step is replaced when another queued step accepts
	 * the state.
	 */
	Step current;
	/**
	 * Every top-level step in build order; a step's position here is the number saved for it.
	 */
	Step[] steps;
	int stage = 0;
	/**
	 * Null until buildSteps runs; hasLayout uses it as the built flag.
	 */
	Layout layout = null;
	/**
	 * Waiting steps, tried front to back by update; chained follow-up nodes enter it only through
	 * result 3 or readSteps.
	 */
	List active = new ArrayList();
	/**
	 * The step started by activate and kept running by checkPending, separately from current.
	 */
	Step pending = null;
	/**
	 * Touch target of the current step; it is cleared together with the current step.
	 */
	HitResolver pointer = null;
	TargetTracker handlers = new TargetTracker();
	boolean enabled = true;

	/**
	 * Copies a short count followed by that many ints from one stream to the other, so a saved
	 * step list passes through unchanged; a count of 0 or below copies only the count.
	 */
	static final void copyIntList(DataInputStream stream, DataOutputStream output)
			throws IOException {
		short count = stream.readShort();
		output.writeShort(count);

		for(int i = 0; i < count; ++i) {
			output.writeInt(stream.readInt());
		}
	}

	private boolean hasLayout() {
		return this.layout != null;
	}

	void clearQueue() {
		this.active.clear();
		this.clearCurrent();
	}

	void removeById(int id) {
		// Stepping i back after a removal keeps the next element from being skipped.
		for(int i = 0; i < this.active.size(); ++i) {
			if(((Step)this.active.get(i)).phase == id) {
				this.active.remove(i);
				--i;
			}
		}

		// A matching current step is cleared along with its pointer; with no current step, any
		// leftover pointer is dropped too.
		if(this.current != null) {
			if(this.current.phase == id) {
				this.clearCurrent();
			}
		} else {
			this.pointer = null;
		}

	}

	void reset() {
		this.clearAll();
		this.handlers.activate();
	}

	boolean handleTouch(float x, float y) {
		if(this.pointer != null) {
			// Result 1 ends the step without consuming the touch, 99 ends it and consumes the
			// touch, and 100 stops the game task and keeps the step; other results change nothing.
			switch(this.pointer.hitTest(x, y)) {
			case 1:
				this.clearCurrent();
				break;
			case 99:
				this.clearCurrent();
				return true;
			case 100:
				Game.instance.stopTask();
			}
		}

		return false;
	}

	/**
	 * An interrupted current step goes back into the queue by its index, so it can be picked
	 * again.
	 */
	void disable() {
		this.enabled = false;
		if(this.hasLayout()) {
			if(this.current != null) {
				this.insertSorted(this.current);
				this.clearCurrent();
			}

		}
	}

	void refresh() {
		this.enabled = true;
		if(this.hasLayout()) {
			// Looks up the sector manager at position 1 of the layer actions and one fixed chunk.
			// Once that chunk is revealed, every phase-0 step is removed and an emptied controller
			// is cleared from the selection; until then, blocked steps are only dropped.
			SectorManager idm = (SectorManager)Game.instance.layerList.actions.get(1);
			Cell chunk = idm.findChunk(5429);
			if(chunk.isRevealed()) {
				this.removeStep(0);
				if(this.isEmpty()) {
					Game.instance.clearSelection(this);
				}
			} else {
				for(int i = 0; i < this.active.size(); ++i) {
					if(((Step)this.active.get(i)).isBlocked()) {
						this.active.remove(i);
						--i;
					}
				}
			}

		}
	}

	/**
	 * Unlike isEmpty, this also checks for a pending step.
	 */
	boolean isIdle() {
		return this.active.size() == 0 && this.current == null && this.pending == null;
	}

	// maps the player's action state to the state the steps wait for, -1 if none
	int mapState(int x) {
		switch(x) {
		case 0:
			return 0;
		case 1:
			return Game.instance.entityList.held != null ? 16777217 : 1;
		case 2:
		case 4:
		case 5:
			return 2;
		case 7:
			return 7;
		case 12:
			return 12;
		case 101:
			return 101;
		default:
			return -1;
		}
	}

	/**
	 * Loads a new Layout, then creates each step with its slot, texts and highlights from it.
	 * gateAction heads a chain through actionSkill, simpleGate, questStep and timingConfig linked
	 * by next, and itemUseRule and targetedAbility each lead to a TimedBlock, so only chain heads
	 * enter active. Some steps are also registered in handlers.
	 */
	void buildSteps() {
		this.layout = new Layout();
		this.layout.load();
		StatusGate statusGate = new StatusGate();
		statusGate.index = 0;
		statusGate.slot = 0;
		statusGate.progressTarget = this.layout.statusHighlight;
		statusGate.effect = this.layout.statusGateMessage;
		this.active.add(statusGate);
		QuestStepTask questStepTask = new QuestStepTask();
		questStepTask.index = 1;
		questStepTask.slot = 0;
		questStepTask.effect = this.layout.questTaskMessage;
		this.active.add(questStepTask);
		TargetingAction2 targetingAction = new TargetingAction2();
		targetingAction.slot = 0;
		targetingAction.progressTarget = this.layout.targetingHighlight;
		targetingAction.effect = this.layout.targetingMessage;
		this.active.add(targetingAction);
		SpecialAbilityTwo specialAbilityTwo = new SpecialAbilityTwo();
		specialAbilityTwo.slot = 0;
		specialAbilityTwo.progressTarget = this.layout.defaultHighlight;
		specialAbilityTwo.effect = this.layout.specialAbilityTwoMessage;
		this.active.add(specialAbilityTwo);
		SpecialAbilityOne specialAbilityOne = new SpecialAbilityOne();
		specialAbilityOne.slot = 0;
		specialAbilityOne.progressTarget = this.layout.defaultHighlight;
		specialAbilityOne.effect = this.layout.specialAbilityOneMessage;
		this.handlers.pendingEvent = specialAbilityOne;
		this.active.add(specialAbilityOne);
		ItemUseRule itemUseRule = new ItemUseRule();
		itemUseRule.index = 2;
		itemUseRule.slot = 1;
		itemUseRule.progressTarget = this.layout.itemHighlight;
		itemUseRule.effect = this.layout.itemUseMessage;
		this.active.add(itemUseRule);
		TimedBlock itemUseBlock = new TimedBlock();
		itemUseBlock.slot = 1;
		itemUseBlock.bar = this.layout.itemUseImage;
		itemUseBlock.holder = this.layout.popupFrame;
		itemUseBlock.secondaryIcon = this.layout.itemUseText;
		itemUseBlock.primaryIcon = this.layout.popupFont;
		itemUseRule.next = itemUseBlock;
		TargetedAbility targetedAbility = new TargetedAbility();
		targetedAbility.index = 2;
		targetedAbility.slot = 1;
		targetedAbility.progressTarget = this.layout.defaultHighlight;
		targetedAbility.effect = this.layout.targetedAbilityMessage;
		this.active.add(targetedAbility);
		TimedBlock targetedBlock = new TimedBlock();
		targetedBlock.slot = 1;
		targetedBlock.bar = this.layout.targetedImage;
		targetedBlock.holder = this.layout.popupFrame;
		targetedBlock.secondaryIcon = this.layout.targetedText;
		targetedBlock.primaryIcon = this.layout.popupFont;
		targetedAbility.next = targetedBlock;
		SlideStep slideStep = new SlideStep();
		slideStep.slot = 0;
		slideStep.progressTarget = this.layout.defaultHighlight;
		slideStep.effect = this.layout.slideMessage;
		this.active.add(slideStep);
		TutorialStepHandler tutorialStepHandler = new TutorialStepHandler();
		tutorialStepHandler.slot = 1;
		tutorialStepHandler.progressTarget = this.layout.tutorialHighlight;
		tutorialStepHandler.effect = this.layout.tutorialHandlerMessage;
		this.active.add(tutorialStepHandler);
		TutorialTask tutorialTask = new TutorialTask();
		tutorialTask.slot = 0;
		tutorialTask.progressTarget = this.layout.taskHighlight;
		tutorialTask.effect = this.layout.tutorialTaskMessage;
		this.active.add(tutorialTask);
		ConditionalRetryState retryState = new ConditionalRetryState();
		retryState.slot = 0;
		retryState.effect = this.layout.retryMessage;
		this.active.add(retryState);
		GateAction gateAction = new GateAction();
		gateAction.slot = 0;
		gateAction.progressTarget = this.layout.gateHighlight;
		gateAction.effect = this.layout.gateMessage;
		this.active.add(gateAction);
		ActionSkill actionSkill = new ActionSkill();
		actionSkill.slot = 0;
		actionSkill.effect = this.layout.actionSkillMessage;
		gateAction.next = actionSkill;
		SimpleGate simpleGate = new SimpleGate();
		simpleGate.slot = 0;
		simpleGate.progressTarget = this.layout.gateHighlight;
		simpleGate.effect = this.layout.simpleGateMessage;
		actionSkill.next = simpleGate;
		QuestStep questStep = new QuestStep();
		questStep.slot = 0;
		questStep.effect = this.layout.questStepMessage;
		simpleGate.next = questStep;
		TimingConfig timingConfig = new TimingConfig();
		timingConfig.slot = 0;
		timingConfig.paused = true;
		timingConfig.effect = this.layout.timingMessage;
		questStep.next = timingConfig;
		BowSkill bowSkill = new BowSkill();
		bowSkill.slot = 1;
		bowSkill.progressTarget = this.layout.defaultHighlight;
		bowSkill.effect = this.layout.bowSkillMessage;
		this.active.add(bowSkill);
		RangedSkill rangedSkill = new RangedSkill();
		rangedSkill.slot = 1;
		rangedSkill.progressTarget = this.layout.defaultHighlight;
		rangedSkill.effect = this.layout.rangedSkillMessage;
		this.handlers.backupTarget = rangedSkill;
		this.active.add(rangedSkill);
		MeleeSkill meleeSkill = new MeleeSkill();
		meleeSkill.slot = 0;
		meleeSkill.effect = this.layout.meleeSkillMessage;
		this.handlers.primaryTarget = meleeSkill;
		this.active.add(meleeSkill);
		Countdown countdown = new Countdown();
		countdown.slot = 0;
		countdown.paused = true;
		countdown.label = this.layout.countdownMessage;
		this.active.add(countdown);
		StageGate stageGate = new StageGate();
		stageGate.slot = 0;
		stageGate.progressTarget = this.layout.stageHighlight;
		stageGate.effect = this.layout.stageGateMessage;
		this.active.add(stageGate);
		HurtStep hurtStep = new HurtStep();
		hurtStep.slot = 2;
		hurtStep.label = this.layout.hurtMessage;
		this.active.add(hurtStep);
		StandStep standStep = new StandStep();
		standStep.slot = 1;
		standStep.paused = true;
		standStep.progressTarget = this.layout.standHighlight;
		standStep.effect = this.layout.standMessage;
		this.handlers.mainCollider = standStep;
		this.active.add(standStep);
		TargetSkill targetSkill = new TargetSkill();
		targetSkill.slot = 0;
		targetSkill.progressTarget = this.layout.targetSkillHighlight;
		targetSkill.effect = this.layout.targetSkillMessage;
		targetSkill.phase = 2;
		this.active.add(targetSkill);
		FinalBossEnemy finalBoss = new FinalBossEnemy();
		finalBoss.slot = 12;
		finalBoss.bar = null;
		finalBoss.holder = this.layout.bossFrame;
		finalBoss.secondaryIcon = this.layout.bossText;
		finalBoss.primaryIcon = this.layout.skillFont;
		finalBoss.phase = 2;
		this.active.add(finalBoss);
		SpecialAbility specialAbility = new SpecialAbility();
		specialAbility.slot = 7;
		specialAbility.bar = this.layout.specialImage;
		specialAbility.holder = this.layout.specialFrame;
		specialAbility.secondaryIcon = this.layout.specialText;
		specialAbility.primaryIcon = this.layout.skillFont;
		specialAbility.phase = 2;
		this.active.add(specialAbility);
		// Each step's array position is handed to setAmount, and readSteps looks saved numbers up
		// by this position, so inserting or reordering steps above changes what existing saves
		// mean.
		this.steps = new Step[this.active.size()];
		this.active.toArray(this.steps);

		for(int i = 0; i < this.steps.length; ++i) {
			this.steps[i].setAmount(i);
		}

	}

	/**
	 * On the first load it builds and then resets, which empties the queue so that only the saved
	 * entries come back; when already built, the entries are appended to the current queue.
	 */
	void readSteps(DataInputStream stream) throws IOException {
		if(!this.hasLayout()) {
			this.buildSteps();
			this.reset();
		}

		short count = stream.readShort();

		for(int i = 0; i < count; ++i) {
			int x = stream.readInt();
			// low 16 bits: step index, high 16 bits: node inside a chained step
			if(x >= 65536) {
				// Example: 131083 is 2 × 65536 + 11, which gives node 2 of steps[11].
				ChainedState s = (ChainedState)this.steps[x & '\uffff'];
				x = (x & -65536) >> 16;
				this.active.add(s.nodeAt(x));
			} else {
				this.active.add(this.steps[x]);
			}
		}

	}

	boolean isEmpty() {
		return this.active.size() == 0 && this.current == null;
	}

	/**
	 * Advances the current step and acts on its result code. Then, if nothing runs or current is
	 * paused and the mapped state is not -1, it takes the first queued step whose accepts returns
	 * true.
	 */
	void update() {
		int now = (int)Game.instance.elapsedTotal;
		int state = this.mapState(Game.instance.entityList.getActionState());
		this.handlers.updatePhase(this, state);
		if(this.current != null) {
			// Result 1 finishes the step, 2 requeues it by index, 3 queues the chained next step
			// in its place, and 4 starts it as pending while it stays current. 100 empties the
			// queue and 101 removes every phase-0 step.
			switch(this.current.advance(now, state)) {
			case 1:
				this.clearCurrent();
				break;
			case 2:
				this.insertSorted(this.current);
				this.clearCurrent();
				break;
			case 3:
				ChainedState parent = (ChainedState)this.current;
				this.current = parent.next;
				this.insertSorted(this.current);
				this.clearCurrent();
				break;
			case 4:
				this.activate(this.current);
				break;
			case 100:
				this.clearQueue();
				break;
			case 101:
				this.removeById(0);
			}
		}

		// A paused current step is replaced here without being requeued.
		if((this.current == null || this.current.paused) && state >= 0) {
			for(int i = 0; i < this.active.size(); ++i) {
				Step s = (Step)this.active.get(i);
				if(s.accepts(state)) {
					this.current = s;
					this.active.remove(s);
					// Only one step is promoted per update, because of the break below.
					this.handlers.clearFlag(this, this.current.poll());
					// Result 4 makes the step pending, 5 routes touches to it and 6 does both;
					// every result except 4 and 6 drops the previous pending step.
					switch(this.current.enter()) {
					case 4:
						this.activate(this.current);
						break;
					case 5:
						this.pending = null;
						this.setPointer(this.current);
						break;
					case 6:
						this.activate(this.current);
						this.setPointer(this.current);
						break;
					default:
						this.pending = null;
					}
					break;
				}
			}
		}

	}

	boolean handleEvent(SpriteFrame theEvent) {
		// Only frameType 1 events are treated as touches; all other events are not consumed.
		if(theEvent.frameType == 1) {
			return this.handleTouch(theEvent.offsetX, theEvent.offsetY);
		} else {
			return false;
		}
	}

	void checkPending() {
		if(this.pending != null) {
			int now = (int)Game.instance.elapsedTotal;
			int state = this.mapState(Game.instance.entityList.getActionState());
			// pending keeps running until process returns false.
			if(!this.pending.process(now, state)) {
				this.pending = null;
			}

		}
	}

	void tickLayout() {
		if(this.layout != null) {
			this.layout.update();
		}

	}

	/**
	 * Restores the freshly built state: every top-level step has its attempts cleared and is
	 * requeued in build order, with no current, pending or pointer.
	 */
	void reload() {
		if(this.hasLayout()) {
			this.current = null;
			this.pending = null;
			this.pointer = null;
			this.active.clear();

			for(int i = 0; i < this.steps.length; ++i) {
				this.steps[i].clearAttempts();
				this.active.add(this.steps[i]);
			}

			this.handlers.deactivate();
		}
	}

	/**
	 * Runs in two passes: first it counts queued steps in phase 2, then it writes their saved
	 * numbers. Other queued steps, current and pending are not saved.
	 */
	void writeSaved(DataOutputStream stream) throws IOException {
		int size = this.active.size();
		int count = 0;

		for(int i = 0; i < size; ++i) {
			if(((Step)this.active.get(i)).phase == 2) {
				++count;
			}
		}

		stream.writeShort(count);

		for(int i = 0; i < size; ++i) {
			if(((Step)this.active.get(i)).phase == 2) {
				stream.writeInt(((Step)this.active.get(i)).amount);
			}
		}

	}

	void setPointer(HitResolver resolver) {
		this.pointer = resolver;
	}

	/**
	 * Unlike readSteps, this does not reset, so every chain head stays queued in build order.
	 */
	void ensureBuilt() {
		if(!this.hasLayout()) {
			this.buildSteps();
		}

	}

	void clearAll() {
		this.clearQueue();
		this.pending = null;
	}

	void removeStep(int id) {
		this.removeById(id);
		// A pending step of the same phase is dropped as well.
		if(this.pending != null && this.pending.phase == id) {
			this.pending = null;
		}

	}

	// inserts before the first step without order (-1) or with a higher order, else last
	void insertSorted(Step step) {
		// Example: with queue indexes [0, 1, -1], a step with index 1 lands at position 2, after
		// the existing 1 and before the -1.
		int i = 0;

		for(int size = this.active.size(); i < size; ++i) {
			int sp = ((Step)this.active.get(i)).index;
			if(sp == -1 || sp > step.index) {
				this.active.add(i, step);
				return;
			}
		}

		this.active.add(step);

	}

	/**
	 * Calls release on the layout, and also releaseAll when value is true; resumeLayout loads it
	 * again.
	 */
	void setSuspended(boolean value) {
		if(this.layout != null) {
			this.layout.release();
			if(value) {
				this.layout.releaseAll();
			}
		}

	}

	void resumeLayout() {
		if(this.layout != null) {
			this.layout.load();
		}

	}

	/**
	 * Starting a step makes it the only pending one; any earlier pending step is dropped without
	 * being told.
	 */
	void activate(Step source) {
		this.pending = source;
		source.start();
	}

	/**
	 * The pointer belongs to the current step, so both are cleared together.
	 */
	void clearCurrent() {
		this.current = null;
		this.pointer = null;
	}
}
