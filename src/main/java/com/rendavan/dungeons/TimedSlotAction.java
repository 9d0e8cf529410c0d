package com.rendavan.dungeons;

class TimedSlotAction extends ScriptedTrigger
{
	int slot;

	TimedSlotAction()
	{
		super();
		slot = 0;
	}

	@Override
	int tryStart()
	{
		// Always refuses to start or end, so state changes come only through advance.
		return -1;
	}

	@Override
	int getFlags()
	{
		// All four low flag bits set.
		return 15;
	}

	@Override
	void advanceScript()
	{
		// Start and end are always refused, so the gate shapes stay on for good.
		owner.useGateShapes();
	}

	@Override
	int tryEnd()
	{
		return -1;
	}

	@Override
	void finishState()
	{
	}

	/**
	 * A slot of 0 means none is held, so repeated calls free it only once.
	 */
	void releaseSlot()
	{
		if (slot != 0)
		{
			Game.instance.deleteBuffer(slot);
			slot = 0;
		}
	}

	@Override
	int advance(long time)
	{
		return super.updateBase(time);
	}

	protected void update()
	{
		throw new AbstractMethodError();
	}
}
