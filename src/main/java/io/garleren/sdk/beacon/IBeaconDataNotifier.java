/*
 * Callback passed to IBeaconData.sync, receiving the beacon, its data and any
 * DataProviderException.
 */
package io.garleren.sdk.beacon;

import io.garleren.sdk.beacon.client.DataProviderException;

public interface IBeaconDataNotifier {
	public void iBeaconDataUpdate(IBeacon iBeacon, IBeaconData iBeaconData, DataProviderException exception);
}
