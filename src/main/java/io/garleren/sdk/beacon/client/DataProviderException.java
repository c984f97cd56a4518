package io.garleren.sdk.beacon.client;

/**
 * A failure of the data provider behind an {@link io.garleren.sdk.beacon.IBeaconDataNotifier}.
 */
public class DataProviderException extends Exception {
}
