// Stand-in for Unity Ads (com.unity3d.ads), which no registry here serves: only the members
// RewardedAdController calls. No network: see UnityAds.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Ads without a network: initialize completes, a load after it finds its placement filled, and a
 * loaded placement shows once, starting and completing (watched to the end). Each listener is
 * called before the call returns.
 */
public final class UnityAds
{
    public enum UnityAdsInitializationError { INTERNAL_ERROR, INVALID_ARGUMENT, AD_BLOCKER_DETECTED }

    public enum UnityAdsLoadError { INITIALIZE_FAILED, INTERNAL_ERROR, INVALID_ARGUMENT, NO_FILL, TIMEOUT }

    public enum UnityAdsShowError
    {
        NOT_INITIALIZED, NOT_READY, VIDEO_PLAYER_ERROR, INVALID_ARGUMENT, NO_CONNECTION, ALREADY_SHOWING,
        INTERNAL_ERROR
    }

    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    private static boolean initialized = false;
    private static final Set<String> loadedPlacements = new HashSet<>();

    private UnityAds() {}

    /**
     * This stub always returns true, whereas Unity Ads reports whether the SDK can run on the
     * device.
     */
    public static boolean isSupported()
    {
        return true;
    }

    /**
     * This stub ignores testMode, whereas in Unity Ads it makes the SDK serve test ads instead of
     * live ones.
     */
    public static synchronized void initialize(Context context, String gameId, boolean testMode,
            IUnityAdsInitializationListener listener)
    {
        if (context == null || gameId == null || gameId.isEmpty())
        {
            listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "no context or game id");
            return;
        }
        initialized = true;
        listener.onInitializationComplete();
    }

    public static synchronized void load(String placementId, IUnityAdsLoadListener listener)
    {
        if (!initialized)
            listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "not initialized");
        else if (placementId == null || placementId.isEmpty())
            listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT, "no placement id");
        else
        {
            loadedPlacements.add(placementId);
            listener.onUnityAdsAdLoaded(placementId);
        }
    }

    /**
     * This stub ignores showOptions, which in Unity Ads carry settings for the show.
     */
    public static synchronized void show(Activity activity, String placementId, UnityAdsShowOptions showOptions,
            IUnityAdsShowListener listener)
    {
        if (!initialized)
            listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_INITIALIZED, "not initialized");
        else if (activity == null)
            listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.INVALID_ARGUMENT, "no activity");
        else if (!loadedPlacements.remove(placementId))
            listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "placement not loaded");
        else
        {
            listener.onUnityAdsShowStart(placementId);
            listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
        }
    }
}
