package io.garleren.sdk.beacon;

/**
 * Code to execute when received events about custom regions, which are entrance related.
 *
 * @see Region
 */
public interface MonitorNotifier {
	
	/** The outside state. */
	public final static int OUTSIDE = 0;
	
	/** The inside state. */
	public final static int INSIDE = 1;
	
	/**
	 * Called when at least one beacon in a Region is visible.
	 *
	 * @param region the region
	 */
	public void didEnterRegion(Region region);
	
	/**
	 * Called when no beacons in a Region are visible.
	 *
	 * @param region the region
	 */
	public void didExitRegion(Region region);
	
	/**
	 * Called when the state for a given region is determined.
	 *
	 * @param state the state
	 * @param region the region
	 */
	public void didDetermineStateForRegion(int state, Region region);
	
	
}
