package io.garleren.sdk.beacon;

/**
 * A set of beacons: a null uuid, major or minor matches any beacon.
 */
public class Region {
	private final String uniqueId;
	private final String proximityUuid;
	private final Integer major;
	private final Integer minor;

	/**
	 * Null uuid, major or minor widen the region to any value in that field; uniqueId plays no
	 * part in matching.
	 */
	public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
		this.uniqueId = uniqueId;
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public String getProximityUuid() {
		return proximityUuid;
	}

	public Integer getMajor() {
		return major;
	}

	public Integer getMinor() {
		return minor;
	}

	/**
	 * Uuids are compared without regard to case, dashes or spaces.
	 */
	public boolean matchesIBeacon(IBeacon iBeacon) {
		if (proximityUuid != null && !clean(proximityUuid).equals(clean(iBeacon.getProximityUuid()))) {
			return false;
		}
		return (major == null || major == iBeacon.getMajor()) && (minor == null || minor == iBeacon.getMinor());
	}

	/**
	 * Example: "AB-cd 12" becomes "abcd12", so dashed and undashed forms of a uuid compare equal.
	 */
	private static String clean(String uuid) {
		return uuid.toLowerCase().replaceAll("[\\-\\s]", "");
	}
}
