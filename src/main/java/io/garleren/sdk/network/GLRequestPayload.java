/*
 * Gathers the device facts from GLSystemInformation at construction into fields that Gson writes
 * under their @SerializedName keys. KATRequestAdvertPayload extends it, so its fields go into the
 * same JSON object.
 */
package io.garleren.sdk.network;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import io.garleren.sdk.utils.GLSystemInformation;

/**
 * The device facts sent with every request. The location fields stay null, and out of the JSON,
 * unless a location is given.
 */
public class GLRequestPayload {

    @SerializedName("advertId")
    private String advertId;

    @SerializedName("advertIdEnabled")
    private boolean advertIdEnabled;

    @SerializedName("locationEnabled")
    private boolean locationEnabled;

    @SerializedName("deviceName")
    private String deviceName;

    @SerializedName("deviceId")
    private String deviceId;

    @SerializedName("apiVersion")
    private String apiVersion;

    @SerializedName("connectionType")
    private int connectionType;

    /**
     * Boxed so that an unset value stays null, and Gson's default settings leave nulls out of the
     * JSON.
     */
    @SerializedName("lat")
    public Double lat;

    @SerializedName("lon")
    public Double lon;

    @SerializedName("speed")
    public Float speed;

    @SerializedName("course")
    public Float course;

    /**
     * The Context is used only for the connection type. The other values are copied from
     * GLSystemInformation's static state at this moment, so a later change there does not reach an
     * existing payload.
     */
    public GLRequestPayload(Context context) {
        advertId = GLSystemInformation.advertId;
        advertIdEnabled = GLSystemInformation.advertIdEnabled;
        locationEnabled = GLSystemInformation.locationEnabled;
        deviceName = GLSystemInformation.getDeviceName();
        deviceId = GLSystemInformation.getDeviceId();
        apiVersion = GLSystemInformation.getApiVersion();
        connectionType = GLSystemInformation.getConnectionType(context);
    }
}
