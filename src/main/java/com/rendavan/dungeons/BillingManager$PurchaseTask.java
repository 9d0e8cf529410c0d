/*
 * UI-thread task that launches the purchase flow for one slot. It stores 1 if the flow started, or
 * -1 if the client is missing, not ready or refused.
 */
package com.rendavan.dungeons;

class BillingManager$PurchaseTask extends BillingManager.UiBlockingTask
	{
		final BillingManager outer;
		final BillingManager.ProductSlot slot;
		
		BillingManager$PurchaseTask(BillingManager paramOuter, BillingManager.ProductSlot paramSlot) { paramOuter.super(); outer = paramOuter; slot = paramSlot; }
		
		void doWork()
		{
			synchronized (outer.responseLock)
			{
				if (outer.billingClient == null || !outer.billingClient.isReady())
					result.setResult(-1);
				else result.setResult(outer.launchBillingFlow(outer.billingClient, slot));
			}
		}
	}
