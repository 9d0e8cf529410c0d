/*
 * UI-thread task that builds the billing client and starts its connection via connectClient.
 */
package com.rendavan.dungeons;

class BillingManager$ConnectTask extends BillingManager.UiBlockingTask
	{
		final BillingManager outer;
		BillingManager$ConnectTask(BillingManager paramOuter) { paramOuter.super(); outer = paramOuter; }
		
		public void doWork()
		{
			outer.connectClient();
		}
	}
