package io.garleren.sdk.beacon;

/**
 * Thrown if the current device is unable to use Bluetooth Low Energy.
 *
 */
public class BleNotAvailableException extends RuntimeException {

	/**
	 * Fixed so serialized instances of this exception stay compatible across builds.
	 */
	private static final long serialVersionUID = 2242747823097637729L;
	
	/**
	 * Instantiates a new ble not available exception.
	 *
	 * @param message the message
	 */
	public BleNotAvailableException(String message) {
		super(message);
	}

}
