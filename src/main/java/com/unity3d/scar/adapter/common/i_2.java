/*
 * Base for ad adapters. Signal requests go straight to the SignalsManager in a, and e shows the
 * AdWrapper found under its placement id in b. A missing ad is reported to d as a NO_AD_ERROR. A
 * found ad becomes c, and its show call is handed to j_2.a as a Runnable.
 */
package com.unity3d.scar.adapter.common;

import android.app.Activity;
import android.content.Context;

import ads.AdWrapper;
import signals.SignalsCallback;
import signals.SignalsManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class i_2 implements e_2 {

	protected Map b = new ConcurrentHashMap();
	protected AdWrapper c;
	protected d_2 d;
	/**
	 * Not assigned in this class; it must be set before a or b is called.
	 */
	protected SignalsManager a;

	public i_2(d_2 errorHandler) {
		d = errorHandler;
	}

	@Override
	public void a(Context context, final SignalsCallback callback) {
		a.getSignals(context, callback);
	}

	@Override
	public void b(Context context, String[] signalType, String[] args, final SignalsCallback callback) {
		a.getSignalsFor(context, signalType, args, callback);
	}

	@Override
	public void e(final Activity activity, String adUnitId, String placementId) {
		AdWrapper ad = (AdWrapper) this.b.get(placementId);
		if(ad == null) {
			StringBuilder message = new StringBuilder();
			message.append("Could not find ad for placement \'");
			message.append(placementId);
			message.append("\'.");
			b_2 error = b_2.f(placementId, adUnitId, message.toString());
			this.d.handleError(error);
		} else {
			this.c = ad;
			j_2.a(new Runnable() {
				@Override
				public void run() {
					i_2.this.c.show(activity);
				}
			});
		}

	}

}
