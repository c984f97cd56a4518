package io.garleren.sdk.beacon;

import java.util.Collection;

/**
 * This interface represents code to be run when we receive a bunch of events.
 *
 * @see Region
 */
public interface RangeNotifier {
	
	/**
	 * Triggered when we receive collections of events for beacons.
	 *
	 * @param iBeacons the beacons
	 * @param region the region
	 */
	public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}
