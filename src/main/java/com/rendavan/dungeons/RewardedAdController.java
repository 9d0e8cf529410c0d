/*
 * Drives a Unity Ads rewarded video through initialization, loading and showing, and reports
 * results as small int codes. initialize does nothing unless initState is negative, and without a
 * network it queues a ReloadTask. Under the spin lock, tryShow first checks initialization,
 * polling up to 20 times at 200 ms, then loads the placement and shows it. SDK callbacks only
 * write the volatile state fields. The show listener also sends the game 1 for completed, 0 for
 * skipped or a negative code for failure.
 */
package com.rendavan.dungeons;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

class RewardedAdController implements IUnityAdsInitializationListener
{
	final SpinLock guard = new SpinLock();
	final String placementId = "rewardedVideo";
	// Turned into the id passed to UnityAds.initialize by Game.unpackName
	private final int[] gameIdCodes = { 19, 3, 99, 99, 67, 83, 99 };
	private final MainActivity activity;

	/**
	 * -1 not started, 0 in progress, 1 ready, 2 unsupported, 3 shut down, -2 to -4 initialization
	 * failures (-4 for an ad blocker).
	 */
	private volatile int initState = -1;
	private volatile boolean initializing = false;
	/**
	 * -1 nothing loaded or already used, 0 loading, 1 loaded, below -1 the failure kind set by the
	 * load listener.
	 */
	private volatile int loadState = -1;
	/**
	 * 0 while an ad is showing, 1 completed, 2 skipped, negative after a failure, -1 before any
	 * show.
	 */
	private volatile int showState = -1;
	private IUnityAdsLoadListener loadListener = new IUnityAdsLoadListener()
	{
		@Override
		public void onUnityAdsAdLoaded(String placement)
		{
			loadState = 1;
		}

		@Override
		public void onUnityAdsFailedToLoad(String placement, UnityAds.UnityAdsLoadError error, String message)
		{
			if (error == UnityAds.UnityAdsLoadError.INITIALIZE_FAILED)
				loadState = -2;
			else if (error == UnityAds.UnityAdsLoadError.INTERNAL_ERROR)
				loadState = -3;
			else if (error == UnityAds.UnityAdsLoadError.INVALID_ARGUMENT)
				loadState = -3;
			else if (error == UnityAds.UnityAdsLoadError.NO_FILL)
				loadState = -4;
			else if (error == UnityAds.UnityAdsLoadError.TIMEOUT)
				loadState = -5;
			else
				loadState = -3;
		}
	};
	private IUnityAdsShowListener showListener = new IUnityAdsShowListener()
	{
		@Override
		public void onUnityAdsShowComplete(String placement, UnityAds.UnityAdsShowCompletionState state)
		{
			int result;
			if (state == UnityAds.UnityAdsShowCompletionState.SKIPPED)
			{
				showState = 2;
				result = 0;
			}
			else if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED)
			{
				showState = 1;
				result = 1;
			}
			else
			{
				showState = -3;
				// An ad blocker found at initialization is reported to the game as -2; other
				// unfinished shows are reported as -1.
				result = initState == -4 ? -2 : -1;
			}

			Game game = Game.getInstance();
			if (game != null)
				game.sendQuickAction(result);
		}

		@Override
		public void onUnityAdsShowFailure(String placement, UnityAds.UnityAdsShowError error, String message)
		{
			if (error == UnityAds.UnityAdsShowError.NOT_INITIALIZED)
				showState = -2;
			else if (error == UnityAds.UnityAdsShowError.NOT_READY)
				showState = -4;
			else if (error == UnityAds.UnityAdsShowError.VIDEO_PLAYER_ERROR)
				showState = -3;
			else if (error == UnityAds.UnityAdsShowError.INVALID_ARGUMENT)
				showState = -3;
			else if (error == UnityAds.UnityAdsShowError.NO_CONNECTION)
				showState = -5;
			else if (error == UnityAds.UnityAdsShowError.ALREADY_SHOWING)
				showState = -3;
			else if (error == UnityAds.UnityAdsShowError.INTERNAL_ERROR)
				showState = -3;
			else
				showState = -3;

			Game game = Game.getInstance();
			if (game != null)
				game.sendQuickAction(-1);
		}

		@Override
		public void onUnityAdsShowStart(String placement) { }

		@Override
		public void onUnityAdsShowClick(String placement) { }
	};

	RewardedAdController(MainActivity mainActivity) { activity = mainActivity; }

	// Sleeps a moment; true means waiting should stop (interrupted or shut down)
	private boolean waitBriefly()
	{
		try
		{
			Thread.sleep(200);
		}
		catch (InterruptedException e)
		{
			return true;
		}

		return initState == 3;
	}

	/**
	 * Returns 1 once initialization has completed. Otherwise it returns -2 without a network, -6
	 * if still pending after about 4 seconds, -10 on interrupt or shutdown, -4 for an ad blocker,
	 * and -5 for unsupported, not started or other failures.
	 */
	int checkReady()
	{
		if (!AppHelper.serviceHost.isNetworkAvailable())
			return -2;

		int attempt;
		if (initState != 1)
		{
			if (initState == 0)
			{
				for (attempt = 0; initState == 0 && attempt < 20; ++attempt)
				{
					if (waitBriefly())
						return -10;
				}
			}

			if (initState == 0)
				return -6;
			if (initState == 3)
				return -10;
			if (initState == 2)
				return -5;
			if (initState == -4)
				return -4;
			if (initState != 1)
				return -5;
		}

		return 1;
	}

	void initialize()
	{
		guard.lock();
		if (initState < 0)
		{
			if (UnityAds.isSupported())
			{
				initState = 0;
				if (AppHelper.serviceHost.isNetworkAvailable())
				{
					startInitialize();
				}
				else
				{
					initializing = true;
					// Initialization is deferred to service slot 1; markDone releases that slot.
					AppHelper.serviceHost.submitSlot(1, new ReloadTask());
				}
			}
			else
			{
				initState = 2;
			}
		}

		guard.unlock();
	}

	void startInitialize()
	{
		String gameId = Game.unpackName(gameIdCodes);
		// Set again here because ReloadTask calls this method directly, and checkReady polls while
		// the state is 0.
		initState = 0;
		UnityAds.initialize(activity.getApplicationContext(), gameId, false, this);
	}

	/**
	 * Loads only when loadState is negative. The polling runs only while the state is still 0,
	 * since the listener may already have answered. Load failures map to -1 for no fill, -6 for a
	 * timeout, -2 without a network and -3 otherwise.
	 */
	int loadAndShow()
	{
		if (loadState < 0)
		{
			loadState = 0;
			UnityAds.load("rewardedVideo", loadListener);
			int attempt;
			if (loadState == 0)
			{
				for (attempt = 0; loadState == 0 && attempt < 20; ++attempt)
				{
					if (waitBriefly())
						return -10;
				}

				if (loadState == 0)
					return -6;
			}

			if (loadState != 1)
			{
				if (AppHelper.serviceHost.isNetworkAvailable())
				{
					if (loadState == -4)
						return -1;
					else
						return loadState == -5 ? -6 : -3;
				}
				else
				{
					return -2;
				}
			}
		}

		// A showState of 0 means a show is still running, so another request is refused with -3.
		// Starting a show resets loadState, so the next request loads a fresh ad.
		if (showState != 0)
		{
			loadState = -1;
			showState = 0;
			UnityAds.show(activity, "rewardedVideo", new UnityAdsShowOptions(), showListener);
			return 1;
		}
		else
		{
			return -3;
		}
	}

	void markDone()
	{
		guard.lock();
		// State 3 ends any current wait with -10, and later initialize calls do nothing because 3
		// is not negative.
		initState = 3;
		AppHelper.serviceHost.releaseSlot(1);
		guard.unlock();
	}

	int tryShow()
	{
		// The lock keeps a second request from interleaving with the first one's checks and load
		// wait.
		guard.lock();
		int result = checkReady();
		if (result == 1)
			result = loadAndShow();

		guard.unlock();
		return result;
	}

	@Override
	public void onInitializationComplete()
	{
		initState = 1;
	}

	@Override
	public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message)
	{
		if (error == UnityAds.UnityAdsInitializationError.INTERNAL_ERROR)
			initState = -2;
		else if (error == UnityAds.UnityAdsInitializationError.AD_BLOCKER_DETECTED)
			initState = -4;
		else if (error == UnityAds.UnityAdsInitializationError.INVALID_ARGUMENT)
			initState = -3;
		else
			initState = -3;
	}

	/**
	 * Runs the deferred initialization queued while the network was down, holding the same lock as
	 * initialize.
	 */
	class ReloadTask extends Task
	{
		@Override
		void execute()
		{
			guard.lock();
			initializing = false;
			startInitialize();
			guard.unlock();
		}
	}
}
