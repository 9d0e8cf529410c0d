/*
 * UI-thread task that queries owned in-app purchases. It queries at once if the client is ready;
 * otherwise it registers connect callbacks and runs the query after setup, with a timeout.
 */
package com.rendavan.dungeons;

class BillingManager$InAppQueryTask extends BillingManager.UiBlockingTask
	{
		final BillingManager outer;
		BillingManager$InAppQueryTask(BillingManager paramOuter) { paramOuter.super(); outer = paramOuter; }
		
		void doWork()
		{
			synchronized (outer.responseLock)
			{
				if (outer.billingClient == null)
					return;
				if (outer.billingClient.isReady())
					outer.queryPurchases(outer.billingClient, result);
				else
				{
					// Query once the connection is set up
					BillingManager$InAppQueryTask self = this;
					outer.setCallbacks(() -> self.onQueryResult(), () -> self.onQueryError());
					// Gives await a countdown of about 4000 ms, 10 per 10 ms poll, after which it
					// returns 0.
					result.setStatus(4000);
				}
			}
		}

		private void onQueryResult()
		{
			// Queries only if the countdown has not expired; consuming it makes await wait for the
			// result without limit.
			if (result.consumeStatus())
				outer.queryPurchases(outer.billingClient, result);
		}

		private void onQueryError()
		{
			result.setResult(-1);
		}
	}
