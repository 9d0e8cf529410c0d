/*
 * UI-thread task that ends the billing connection and drops the client via disconnectClient.
 */
package com.rendavan.dungeons;

class BillingManager$DisconnectTask extends BillingManager.UiBlockingTask
	{
		final BillingManager outer;
		BillingManager$DisconnectTask(BillingManager paramOuter) { paramOuter.super(); outer = paramOuter; }
		
		public void doWork()
		{
			outer.disconnectClient();
		}
	}
