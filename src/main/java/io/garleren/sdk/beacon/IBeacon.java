package io.garleren.sdk.beacon;

/**
 * A beacon seen in an iBeacon advertisement, with the signal it was seen at.
 */
public class IBeacon {
	/**
	 * Codes returned by getProximity; 0 means the distance could not be worked out.
	 */
	public static final int PROXIMITY_UNKNOWN = 0;
	public static final int PROXIMITY_IMMEDIATE = 1;
	public static final int PROXIMITY_NEAR = 2;
	public static final int PROXIMITY_FAR = 3;

	private final String proximityUuid;
	private final int major;
	private final int minor;
	private final int txPower;
	private final int rssi;

	protected IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi) {
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
		this.txPower = txPower;
		this.rssi = rssi;
	}

	/**
	 * Reads the iBeacon frame out of an advertisement's scan record: a manufacturer-specific
	 * structure with company id 0x004C, then 0x02 0x15, a 16-byte uuid, a 2-byte major, a 2-byte
	 * minor and the signed tx power at 1 m.
	 *
	 * @return the beacon, or null when the record holds no iBeacon frame
	 */
	public static IBeacon fromScanData(byte[] scanData, int rssi) {
		// Walks the length-prefixed structures, where each length byte counts the bytes after it.
		// The next structure therefore starts length+1 further on, e.g. "02 01 06" moves i from 0
		// to 3. A zero length ends the walk.
		for (int i = 0; i + 1 < scanData.length && scanData[i] != 0; i += (scanData[i] & 0xff) + 1) {
			int length = scanData[i] & 0xff;
			// i + 26 < length keeps the tx byte at i+26 inside the array before anything is read.
			if (length >= 26 && i + 26 < scanData.length && (scanData[i + 1] & 0xff) == 0xff
					&& scanData[i + 2] == 0x4c && scanData[i + 3] == 0x00
					&& scanData[i + 4] == 0x02 && scanData[i + 5] == 0x15) {
				StringBuilder uuid = new StringBuilder();
				for (int j = 0; j < 16; j++) {
					if (j == 4 || j == 6 || j == 8 || j == 10) {
						uuid.append('-');
					}
					uuid.append(String.format("%02x", scanData[i + 6 + j] & 0xff));
				}
				// Major and minor are big-endian and unsigned, 0 to 65535; bytes 00 07 give 7.
				int major = ((scanData[i + 22] & 0xff) << 8) | (scanData[i + 23] & 0xff);
				int minor = ((scanData[i + 24] & 0xff) << 8) | (scanData[i + 25] & 0xff);
				// The tx byte stays signed, so 0xc5 becomes -59.
				return new IBeacon(uuid.toString(), major, minor, scanData[i + 26], rssi);
			}
		}
		return null;
	}

	public String getProximityUuid() {
		return proximityUuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getRssi() {
		return rssi;
	}

	/**
	 * The distance in metres, from the loss of signal against the power at 1 m (free space);
	 * -1 when either is unknown.
	 */
	public double getAccuracy() {
		if (rssi == 0 || txPower == 0) {
			return -1;
		}
		// E.g. tx -59 and rssi -62 give 10^(3/20), about 1.41 m.
		return Math.pow(10, (txPower - rssi) / 20.0);
	}

	public int getProximity() {
		double accuracy = getAccuracy();
		if (accuracy < 0) {
			return PROXIMITY_UNKNOWN;
		}
		// Below 0.5 m is immediate, below 4 m near, otherwise far; 1.41 m is near.
		if (accuracy < 0.5) {
			return PROXIMITY_IMMEDIATE;
		}
		return accuracy < 4 ? PROXIMITY_NEAR : PROXIMITY_FAR;
	}
}
