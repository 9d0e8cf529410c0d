/*
 * Holds items that fail the current mode's check, and pairs sent records with their results.
 * setMode turns the mode into one flag bit; each queue method tests an item against it and, on
 * failure, files the item with its ItemData or that ItemData's flags in its own list and returns
 * false, otherwise true. handleSend and handleResult pair a BoundsRecord with a Projectile2
 * through their row, column and flags fields, moving bindings between sentRequests, pendingAcks
 * and pendingResults, while the value 38 bypasses pairing and fills pendingUpdate.
 */
package com.rendavan.dungeons;

import java.util.ArrayList;
import java.util.List;

class NetworkActionQueue {
	/**
	 * Single bit chosen by setMode; it stays 0 until setMode is first called.
	 */
	int flags;
	List sentRequests;
	List pendingAcks;
	List pendingResults;
	List pendingEvents;
	List pendingSends;
	List pendingRequests;
	List pendingCancels;
	List pendingTargets;
	SlotPair pendingUpdate;
	private int mode;

	NetworkActionQueue() {
		this.sentRequests = new ArrayList();
		this.pendingAcks = new ArrayList();
		this.pendingResults = new ArrayList();
		this.pendingEvents = new ArrayList();
		this.pendingSends = new ArrayList();
		this.pendingRequests = new ArrayList();
		this.pendingCancels = new ArrayList();
		this.pendingTargets = new ArrayList();
		this.pendingUpdate = null;
	}

	/**
	 * queueSend and queueEvent store world.flags with the item; queueEventTarget and queueCancel
	 * store the ItemData itself.
	 */
	boolean queueSend(ItemData world, Entity2 entity)
	{
		if(!entity.matches(this.flags))
		{
			SlotEntry info = new SlotEntry();
			info.index = world.flags;
			info.item = entity;
			this.pendingSends.add(info);
			return false;
		}
		return true;
	}

	boolean queueEvent(ItemData world, CombatEntity entity)
	{
		if(!entity.acceptsMask(this.flags))
		{
			SlotBinding info = new SlotBinding();
			info.index = world.flags;
			info.entry = entity;
			this.pendingEvents.add(info);
			return false;
		}
		return true;
	}

	boolean removeSent(ItemData world)
	{
		// Removes every sent binding whose owner's colEnd equals world.flags and whose rowStart
		// and colStart match an entity in world, after removeEntityMatching on its definition. n1
		// and i step back after each removal so the element shifted into slot i is checked next.
		boolean removed = false;
		int n1 = this.sentRequests.size();
		for(int i = 0; i < n1; i++)
		{
			ActorBinding action = (ActorBinding) this.sentRequests.get(i);
			if(action.owner.colEnd == world.flags)
			{
				int n2 = world.entities.size();
				for(int j = 0; j < n2; j++)
				{
					Entity2 entity = (Entity2) world.entities.get(j);
					if(entity.instanceId == action.owner.rowStart && entity.typeIndex == action.owner.colStart)
					{
						action.definition.removeEntityMatching(action.owner);
						this.sentRequests.remove(i);
						n1--;
						i--;
						removed = true;
						break;
					}
				}
			}
		}
		return removed;
	}

	boolean handleResult(ItemData level, Projectile2 proj)
	{
		// Speed 38 is not paired; it fills the result half of pendingUpdate, which is created on
		// first use and never cleared here.
		if(proj.speed == 38)
		{
			if(this.pendingUpdate == null)
			{
				this.pendingUpdate = new SlotPair();
			}
			this.pendingUpdate.sourceB = level;
			this.pendingUpdate.mask = proj;
			return false;
		}
		int n1 = this.sentRequests.size();
		// The first sent binding with the same source, flags, damage and speed is settled and
		// removed, returning true.
		for(int i = 0; i < n1; i++)
		{
			ActorBinding action = (ActorBinding) this.sentRequests.get(i);
			if(proj.sourceId == action.typeId
				&& action.owner.colEnd == level.flags
				&& proj.damage == action.owner.rowStart
				&& proj.speed == action.owner.colStart)
			{
				action.definition.removeEntityMatching(action.owner);
				this.sentRequests.remove(i);
				return true;
			}
		}
		int n2 = this.pendingAcks.size();
		// A result already matching a waiting ack is dropped without being recorded; any other
		// result waits in pendingResults for a later handleSend.
		for(int i = 0; i < n2; i++)
		{
			ActorBinding action = (ActorBinding) this.pendingAcks.get(i);
			if(proj.sourceId == action.typeId
				&& action.owner.colEnd == level.flags
				&& proj.damage == action.owner.rowStart
				&& proj.speed == action.owner.colStart)
			{
				return false;
			}
		}
		this.pendingResults.add(new NodeRef(proj, level));
		return false;
	}

	void handleSend(ItemData a, BoundsRecord b)
	{
		if(b.colStart == 38)
		{
			if(this.pendingUpdate == null)
			{
				this.pendingUpdate = new SlotPair();
			}
			this.pendingUpdate.sourceA = a;
			this.pendingUpdate.owner = b;
			return;
		}
		boolean found = false;
		// found means a with matching identity and every listed bound already exists in a's
		// entities; floats are compared exactly.
		if(a.entities != null && a.entities.size() > 0)
		{
			int n1 = a.entities.size();
			for(int i = 0; i < n1; i++)
			{
				Entity2 entity = (Entity2) a.entities.get(i);
				if(entity.instanceId == b.rowStart
					&& entity.typeIndex == b.colStart
					&& entity.gravity == b.minX
					&& entity.friction == b.minY
					&& entity.jumpPower == b.minZ
					&& entity.moveSpeed == b.maxX
					&& entity.maxSpeed == b.maxY
					&& entity.turnRate == b.maxZ
					&& entity.dashSpeed == b.radius)
				{
					found = true;
					break;
				}
			}
		}
		if(!found)
		{
			this.pendingAcks.add(new ActorBinding(b, a));
		}
		int n2 = this.pendingResults.size();
		// The first waiting result matching b is consumed; only when b was found is the result's
		// owner added to its node and b removed from a, and b is then not recorded as sent.
		for(int i = 0; i < n2; i++)
		{
			NodeRef nr = (NodeRef) this.pendingResults.get(i);
			if(b.colEnd == nr.id
				&& nr.owner.sourceId == a.flags
				&& b.rowStart == nr.owner.damage
				&& b.colStart == nr.owner.speed)
			{
				if(found)
				{
					nr.node.addEntity(nr.owner);
					a.removeEntityMatching(b);
				}
				this.pendingResults.remove(i);
				return;
			}
		}
		// A found record with no waiting result is remembered so a later handleResult can settle
		// it.
		if(found)
		{
			this.sentRequests.add(new ActorBinding(b, a));
		}
	}

	boolean queueEventTarget(ItemData world, Entity2 entity)
	{
		if(!Entity2.matchesFlags(entity.flagBits, this.flags))
		{
			ResourcePair info = new ResourcePair();
			info.resource = world;
			info.asset = entity;
			this.pendingTargets.add(info);
			return false;
		}
		return true;
	}

	boolean queueCancel(ItemData world, BarState entity)
	{
		if(!CombatEntity.matchesMask(entity.mask, this.flags))
		{
			LevelBarPair p = new LevelBarPair();
			p.levelState = world;
			p.barState = entity;
			this.pendingCancels.add(p);
			return false;
		}
		return true;
	}

	boolean queueRequest(ItemData world, Rect3 entity)
	{
		if(!CombatEntity.matchesMask(entity.width, this.flags))
		{
			PendingSend p = new PendingSend();
			p.sequence = world.flags;
			p.packet = entity;
			this.pendingRequests.add(p);
			return false;
		}
		return true;
	}

	void setMode(int state)
	{
		this.mode = state;
		// Mode 0 gives flag 1, mode 1 gives 2, mode 3 gives 8, and every other mode, such as 2,
		// gives 4.
		switch(state)
		{
			case 0:
				this.flags = 1;
				break;

			case 1:
				this.flags = 2;
				break;

			case 3:
				this.flags = 8;
				break;

			default:
				this.flags = 4;
				break;
		}
	}
}
