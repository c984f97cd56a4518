package io.garleren.sdk.beacon;

/**
 * This interface represents data relative to a {@link IBeacon} instance to be stored 
 * to or retrieved from a data provider.
 * 
 *
 */
public interface IBeaconData {
	/**
	 * Null means no latitude is known; callers must not unbox it blindly.
	 */
	public Double getLatitude();
	public void setLatitude(Double latitude);
	public Double getLongitude();
	public void setLongitude(Double longitude);

	public String get(String key);
	public void set(String key, String data);

	/**
	 * Results arrive through the notifier, so callers should not read fields right after this
	 * returns.
	 */
	public void sync(IBeaconDataNotifier notifier);
	public boolean isDirty();
}
