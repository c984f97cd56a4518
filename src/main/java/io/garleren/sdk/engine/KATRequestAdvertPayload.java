package io.garleren.sdk.engine;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import io.garleren.sdk.network.GLRequestPayload;

/**
 * The payload of a beacon event: the device facts, then the region and beacon it concerns.
 *
 */
public class KATRequestAdvertPayload extends GLRequestPayload {

	@SerializedName("regionId")
	private String regionId;

	@SerializedName("major")
	private int major;

	@SerializedName("minor")
	private int minor;

	@SerializedName("rssi")
	private int rssi;

	@SerializedName("accuracy")
	private float accuracy;

	@SerializedName("proximity")
	private int proximity;

	/** 0 for an enter, 1 for an exit. */
	@SerializedName("actionType")
	private int actionType;

	/** 0 while the app is open, 2 otherwise. */
	@SerializedName("state")
	private int state;

	/**
	 * The base constructor fills the device facts; the beacon fields stay 0 or null until set.
	 */
	public KATRequestAdvertPayload(Context context) {
		super(context);
	}

	public void setRegionId(String regionId) {
		this.regionId = regionId;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public void setProximity(int proximity) {
		this.proximity = proximity;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public void setState(int state) {
		this.state = state;
	}
}
