package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Steps wait in active. current is the one running, pending the one started by activate, and
 * pointer receives touches for current.
 */
final class StepController {
	Step current;
	Step[] steps;
	int stage = 0;
	Layout layout = null;
	List active = new ArrayList();
	Step pending = null;
	HitResolver pointer = null;
	TargetTracker handlers = new TargetTracker();
	boolean enabled = true;

	/**
	 * Copies one saved list: a short count, then that many ints, the format writeSaved produces.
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

	/**
	 * Stepping i back checks the element that moved into slot i. pointer is cleared when there is
	 * no current step, but kept when current belongs to another group.
	 */
	void removeById(int id) {
		for(int i = 0; i < this.active.size(); ++i) {
			if(((Step)this.active.get(i)).groupId == id) {
				this.active.remove(i);
				--i;
			}
		}

		if(this.current != null) {
			if(this.current.groupId == id) {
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

	/**
	 * Returns true only for result 99, which consumes the touch. Result 1 drops current without
	 * consuming it.
	 */
	boolean handleTouch(float x, float y) {
		if(this.pointer != null) {
			switch(this.pointer.hitTest(x, y)) {
			case 1:
				this.clearCurrent();
				break;
			case 99:
				this.clearCurrent();
				return true;
			case 100:
				Game.instance.onPointerAction();
			}
		}

		return false;
	}

	/**
	 * The current step goes back into the queue by order, so it can be matched again.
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
			SectorHashMap idm = (SectorHashMap)Game.instance.world.maps.get(1);
			TerrainChunkState chunk = idm.findChunk(5429);
			// When the flag is set, group 0 steps are dropped and the game is told once nothing is
			// left. Otherwise completed steps leave the queue.
			if(chunk.hasFlag31()) {
				this.removeStep(0);
				if(this.isEmpty()) {
					Game.instance.onStepsFinished(this);
				}
			} else {
				for(int i = 0; i < this.active.size(); ++i) {
					if(((Step)this.active.get(i)).isCompleted()) {
						this.active.remove(i);
						--i;
					}
				}
			}

		}
	}

	/**
	 * Unlike isEmpty, this also requires that no step is pending.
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
			// 16777217 is 0x1000001: state 1 with bit 24 set while the player holds an object.
			return Game.instance.player.heldObject != null ? 16777217 : 1;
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
	 * The order of additions becomes each step's index, which writeSaved writes and readSteps
	 * reads back. Inserting or reordering steps changes what saved indices mean. Steps reached
	 * only through next are neither in steps nor queued.
	 */
	void buildSteps() {
		this.layout = new Layout();
		this.layout.load();
		StatusGate statusGate = new StatusGate();
		statusGate.order = 0;
		statusGate.requiredState = 0;
		statusGate.highlight = this.layout.statusHighlight;
		statusGate.message = this.layout.statusGateMessage;
		this.active.add(statusGate);
		QuestStepTask questStepTask = new QuestStepTask();
		questStepTask.order = 1;
		questStepTask.requiredState = 0;
		questStepTask.message = this.layout.questTaskMessage;
		this.active.add(questStepTask);
		TargetingAction2 targetingAction = new TargetingAction2();
		targetingAction.requiredState = 0;
		targetingAction.highlight = this.layout.targetingHighlight;
		targetingAction.message = this.layout.targetingMessage;
		this.active.add(targetingAction);
		SpecialAbilityTwo specialAbilityTwo = new SpecialAbilityTwo();
		specialAbilityTwo.requiredState = 0;
		specialAbilityTwo.highlight = this.layout.defaultHighlight;
		specialAbilityTwo.message = this.layout.specialAbilityTwoMessage;
		this.active.add(specialAbilityTwo);
		SpecialAbilityOne specialAbilityOne = new SpecialAbilityOne();
		specialAbilityOne.requiredState = 0;
		specialAbilityOne.highlight = this.layout.defaultHighlight;
		specialAbilityOne.message = this.layout.specialAbilityOneMessage;
		// handlers keep references to these objects, so the same instances must stay in steps.
		this.handlers.pendingEvent = specialAbilityOne;
		this.active.add(specialAbilityOne);
		ItemUseRule itemUseRule = new ItemUseRule();
		itemUseRule.order = 2;
		itemUseRule.requiredState = 1;
		itemUseRule.highlight = this.layout.itemHighlight;
		itemUseRule.message = this.layout.itemUseMessage;
		this.active.add(itemUseRule);
		TimedBlock itemUseBlock = new TimedBlock();
		itemUseBlock.requiredState = 1;
		itemUseBlock.image = this.layout.itemUseImage;
		itemUseBlock.frame = this.layout.popupFrame;
		itemUseBlock.text = this.layout.itemUseText;
		itemUseBlock.font = this.layout.popupFont;
		itemUseRule.next = itemUseBlock;
		TargetedAbility targetedAbility = new TargetedAbility();
		targetedAbility.order = 2;
		targetedAbility.requiredState = 1;
		targetedAbility.highlight = this.layout.defaultHighlight;
		targetedAbility.message = this.layout.targetedAbilityMessage;
		this.active.add(targetedAbility);
		TimedBlock targetedBlock = new TimedBlock();
		targetedBlock.requiredState = 1;
		targetedBlock.image = this.layout.targetedImage;
		targetedBlock.frame = this.layout.popupFrame;
		targetedBlock.text = this.layout.targetedText;
		targetedBlock.font = this.layout.popupFont;
		targetedAbility.next = targetedBlock;
		SlideStep slideStep = new SlideStep();
		slideStep.requiredState = 0;
		slideStep.highlight = this.layout.defaultHighlight;
		slideStep.message = this.layout.slideMessage;
		this.active.add(slideStep);
		TutorialStepHandler tutorialStepHandler = new TutorialStepHandler();
		tutorialStepHandler.requiredState = 1;
		tutorialStepHandler.highlight = this.layout.tutorialHighlight;
		tutorialStepHandler.message = this.layout.tutorialHandlerMessage;
		this.active.add(tutorialStepHandler);
		TutorialTask tutorialTask = new TutorialTask();
		tutorialTask.requiredState = 0;
		tutorialTask.highlight = this.layout.taskHighlight;
		tutorialTask.message = this.layout.tutorialTaskMessage;
		this.active.add(tutorialTask);
		ConditionalRetryState retryState = new ConditionalRetryState();
		retryState.requiredState = 0;
		retryState.message = this.layout.retryMessage;
		this.active.add(retryState);
		GateAction gateAction = new GateAction();
		gateAction.requiredState = 0;
		gateAction.highlight = this.layout.gateHighlight;
		gateAction.message = this.layout.gateMessage;
		this.active.add(gateAction);
		ActionSkill actionSkill = new ActionSkill();
		actionSkill.requiredState = 0;
		actionSkill.message = this.layout.actionSkillMessage;
		gateAction.next = actionSkill;
		SimpleGate simpleGate = new SimpleGate();
		simpleGate.requiredState = 0;
		simpleGate.highlight = this.layout.gateHighlight;
		simpleGate.message = this.layout.simpleGateMessage;
		actionSkill.next = simpleGate;
		QuestStep questStep = new QuestStep();
		questStep.requiredState = 0;
		questStep.message = this.layout.questStepMessage;
		simpleGate.next = questStep;
		TimingConfig timingConfig = new TimingConfig();
		timingConfig.requiredState = 0;
		timingConfig.interruptible = true;
		timingConfig.message = this.layout.timingMessage;
		questStep.next = timingConfig;
		BowSkill bowSkill = new BowSkill();
		bowSkill.requiredState = 1;
		bowSkill.highlight = this.layout.defaultHighlight;
		bowSkill.message = this.layout.bowSkillMessage;
		this.active.add(bowSkill);
		RangedSkill rangedSkill = new RangedSkill();
		rangedSkill.requiredState = 1;
		rangedSkill.highlight = this.layout.defaultHighlight;
		rangedSkill.message = this.layout.rangedSkillMessage;
		this.handlers.backupTarget = rangedSkill;
		this.active.add(rangedSkill);
		MeleeSkill meleeSkill = new MeleeSkill();
		meleeSkill.requiredState = 0;
		meleeSkill.message = this.layout.meleeSkillMessage;
		this.handlers.primaryTarget = meleeSkill;
		this.active.add(meleeSkill);
		Countdown countdown = new Countdown();
		countdown.requiredState = 0;
		countdown.interruptible = true;
		countdown.message = this.layout.countdownMessage;
		this.active.add(countdown);
		StageGate stageGate = new StageGate();
		stageGate.requiredState = 0;
		stageGate.highlight = this.layout.stageHighlight;
		stageGate.message = this.layout.stageGateMessage;
		this.active.add(stageGate);
		HurtStep hurtStep = new HurtStep();
		hurtStep.requiredState = 2;
		hurtStep.message = this.layout.hurtMessage;
		this.active.add(hurtStep);
		StandStep standStep = new StandStep();
		standStep.requiredState = 1;
		standStep.interruptible = true;
		standStep.highlight = this.layout.standHighlight;
		standStep.message = this.layout.standMessage;
		this.handlers.mainCollider = standStep;
		this.active.add(standStep);
		TargetSkill targetSkill = new TargetSkill();
		targetSkill.requiredState = 0;
		targetSkill.highlight = this.layout.targetSkillHighlight;
		targetSkill.message = this.layout.targetSkillMessage;
		// Group 2 marks the steps that writeSaved keeps.
		targetSkill.groupId = 2;
		this.active.add(targetSkill);
		FinalBossEnemy finalBoss = new FinalBossEnemy();
		finalBoss.requiredState = 12;
		finalBoss.image = null;
		finalBoss.frame = this.layout.bossFrame;
		finalBoss.text = this.layout.bossText;
		finalBoss.font = this.layout.skillFont;
		finalBoss.groupId = 2;
		this.active.add(finalBoss);
		SpecialAbility specialAbility = new SpecialAbility();
		specialAbility.requiredState = 7;
		specialAbility.image = this.layout.specialImage;
		specialAbility.frame = this.layout.specialFrame;
		specialAbility.text = this.layout.specialText;
		specialAbility.font = this.layout.skillFont;
		specialAbility.groupId = 2;
		this.active.add(specialAbility);
		// steps is a fixed copy of the starting queue; active changes independently after this.
		this.steps = new Step[this.active.size()];
		this.active.toArray(this.steps);

		for(int i = 0; i < this.steps.length; ++i) {
			this.steps[i].setIndex(i);
		}

	}

	/**
	 * Building also resets, which empties active, so only the saved entries end up queued.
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
				// Example: 0x30015 selects node 3 of steps[21], which must be a ChainedState.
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

	void update() {
		int now = (int)Game.instance.gameTime;
		int state = this.mapState(Game.instance.player.getActionState());
		this.handlers.updatePhase(this, state);
		if(this.current != null) {
			// Results: 1 finishes, 2 requeues by order, 3 queues the chained next step in its
			// place, 4 starts the step as pending while it stays current, 100 empties the queue,
			// 101 drops group 0.
			switch(this.current.update(now, state)) {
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

		// A step is picked only when none runs or the current one is interruptible. An interrupted
		// step is dropped, not requeued. At most one step, the first match in queue order, is
		// taken per call, and a negative mapped state picks none.
		if((this.current == null || this.current.interruptible) && state >= 0) {
			for(int i = 0; i < this.active.size(); ++i) {
				Step s = (Step)this.active.get(i);
				if(s.matches(state)) {
					this.current = s;
					this.active.remove(s);
					this.handlers.clearFlag(this, this.current.getFlag());
					// Modes 4 and 6 start the step as pending, and modes 5 and 6 route touches to
					// it. Other modes drop any pending step.
					switch(this.current.getMode()) {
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

	boolean handleEvent(InputEvent theEvent) {
		if(theEvent.type == 1) {
			return this.handleTouch(theEvent.x, theEvent.y);
		} else {
			return false;
		}
	}

	void checkPending() {
		if(this.pending != null) {
			int now = (int)Game.instance.gameTime;
			int state = this.mapState(Game.instance.player.getActionState());
			// pending keeps running until updateActive returns false.
			if(!this.pending.updateActive(now, state)) {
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
	 * Resets every step and queues them all again in build order.
	 */
	void reload() {
		if(this.hasLayout()) {
			this.current = null;
			this.pending = null;
			this.pointer = null;
			this.active.clear();

			for(int i = 0; i < this.steps.length; ++i) {
				this.steps[i].reset();
				this.active.add(this.steps[i]);
			}

			this.handlers.deactivate();
		}
	}

	/**
	 * Only group 2 steps are saved, by index. They are counted first because the count precedes
	 * the entries.
	 */
	void writeSaved(DataOutputStream stream) throws IOException {
		int size = this.active.size();
		int count = 0;

		for(int i = 0; i < size; ++i) {
			if(((Step)this.active.get(i)).groupId == 2) {
				++count;
			}
		}

		stream.writeShort(count);

		for(int i = 0; i < size; ++i) {
			if(((Step)this.active.get(i)).groupId == 2) {
				stream.writeInt(((Step)this.active.get(i)).index);
			}
		}

	}

	void setPointer(HitResolver resolver) {
		this.pointer = resolver;
	}

	void ensureBuilt() {
		if(!this.hasLayout()) {
			this.buildSteps();
		}

	}

	/**
	 * Unlike clearQueue, this also drops pending.
	 */
	void clearAll() {
		this.clearQueue();
		this.pending = null;
	}

	void removeStep(int id) {
		this.removeById(id);
		if(this.pending != null && this.pending.groupId == id) {
			this.pending = null;
		}

	}

	// inserts before the first step without order (-1) or with a higher order
	void insertSorted(Step step) {
		int i = 0;

		for(int size = this.active.size(); i < size; ++i) {
			int sp = ((Step)this.active.get(i)).order;
			if(sp == -1 || sp > step.order) {
				this.active.add(i, step);
				break;
			}
		}

	}

	/**
	 * true also releases everything else the layout holds; resumeLayout loads it back.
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

	void activate(Step source) {
		// pending is set before start runs.
		this.pending = source;
		source.start();
	}

	void clearCurrent() {
		this.current = null;
		this.pointer = null;
	}
}
