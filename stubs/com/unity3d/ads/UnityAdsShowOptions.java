// Stand-in for Unity Ads (com.unity3d.ads), which no registry here serves: only the members
// RewardedAdController calls. No network: see UnityAds.
package com.unity3d.ads;

/** Options for a show; RewardedAdController sets none. */
public class UnityAdsShowOptions
{
}
