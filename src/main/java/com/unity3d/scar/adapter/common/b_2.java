/*
 * Builds error objects for the "GMA" domain. Each static factory picks a c_2 constant and passes a
 * message and an argument array to k_2's constructor. The array usually holds placement id, ad
 * unit id and message.
 */
package com.unity3d.scar.adapter.common;

import ads.AdInfo;

public class b_2 extends k_2 {
	/**
	 * Passes a null message, so only the event and the arguments are supplied.
	 */
	public b_2(c_2 event, Object... args) {
		super(event, null, args);
	}

	@Override
	public String getDomain() { return "GMA"; }

	public static b_2 f(String placementId, String adUnitId, String message) {
		Object[] args = new Object[]{placementId, adUnitId, message};
		// With a String second argument, this call resolves to the (event, message, args)
		// constructor, which Java picks as more specific than (event, args).
		return new b_2(c_2.NO_AD_ERROR, message, args);
	}

	public static b_2 a(AdInfo adInfo) {
		// The message is built here from the placement id instead of being supplied by the caller.
		String adNotLoadedMessage = String.format("Cannot show ad that is not loaded for placement %s", adInfo.getPlacementId());
		Object[] args = { adInfo.getPlacementId(), adInfo.getAdUnitId(), adNotLoadedMessage };
		return new b_2(c_2.AD_NOT_LOADED_ERROR, adNotLoadedMessage, args);
	}

	public static b_2 b(String message) {
		// Unsupported errors carry only the message, with an empty argument array.
		Object[] args = new Object[0];
		return new b_2(c_2.SCAR_UNSUPPORTED, message, args);
	}

	public static b_2 c(AdInfo adInfo, String adError) {
		Object[] args = new Object[]{adInfo.getPlacementId(), adInfo.getAdUnitId(), adError};
		return new b_2(c_2.INTERNAL_LOAD_ERROR, adError, args);
	}

	public static b_2 d(AdInfo adInfo, String adErrorMessage) {
		Object[] args = new Object[]{adInfo.getPlacementId(), adInfo.getAdUnitId(), adErrorMessage};
		return new b_2(c_2.INTERNAL_SHOW_ERROR, adErrorMessage, args);
	}

	public static b_2 e(String adError) {
		// Signals errors have no ad context, so the arguments hold just the message.
		Object[] args = new Object[]{adError};
		return new b_2(c_2.INTERNAL_SIGNALS_ERROR, adError, args);
	}


	public static b_2 g(AdInfo adInfo) {
		String message = String.format("Missing queryInfoMetadata for ad %s", adInfo.getPlacementId());
		Object[] args = new Object[]{adInfo.getPlacementId(), adInfo.getAdUnitId(), message};
		return new b_2(c_2.QUERY_NOT_FOUND_ERROR, message, args);
	}

	public b_2(c_2 event, String message, Object... args) {
		super(event, message, args);
	}
}
