// Stand-in for a companion of b_2 / i_2 in the Unity SCAR adapter, which no registry here serves:
// only what those two files use.
package ads;

/**
 * Which ad: the Unity placement and the ad unit it maps to.
 */
public class AdInfo {
	private final String placementId;
	private final String adUnitId;

	public AdInfo(String placementId, String adUnitId) {
		this.placementId = placementId;
		this.adUnitId = adUnitId;
	}

	public String getPlacementId() {
		return placementId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}
}
