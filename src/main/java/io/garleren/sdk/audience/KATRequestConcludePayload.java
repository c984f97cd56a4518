package io.garleren.sdk.audience;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import io.garleren.sdk.network.GLRequestPayload;

import java.util.HashMap;

/**
 * The Class KATRequestConcludePayload.
 *
 */
public class KATRequestConcludePayload extends GLRequestPayload {

	
	/** The concludes. */
	@SerializedName("concludes")
	private HashMap<String, Boolean> concludes;
	
	/** The urls. */
	@SerializedName("urls")
	private HashMap<String, Float> urls;
	
	
	/**
	 * Instantiates a new KAT request conclude payload.
	 *
	 * @param context the context
	 */
	public KATRequestConcludePayload(Context context) {
		// Passes the context up so the base payload can fill its shared request fields before the
		// concludes and urls maps are set.
		super(context);
	}
	
	
	/**
	 * Gets the concludes.
	 *
	 * @return the concludes
	 */
	public HashMap<String, Boolean> getConcludes() {
		return concludes;
	}
	
	
	/**
	 * Sets the concludes.
	 *
	 * @param concludes the concludes
	 */
	public void setConcludes(HashMap<String, Boolean> concludes) {
		// The map is stored by reference; later changes by the caller appear in what Gson
		// serializes under "concludes".
		this.concludes = concludes;
	}
	
	
	/**
	 * Gets the urls.
	 *
	 * @return the urls
	 */
	public HashMap<String, Float> getUrls() {
		return urls;
	}
	
	
	/**
	 * Sets the urls.
	 *
	 * @param urls the urls
	 */
	public void setUrls(HashMap<String, Float> urls) {
		// Stored by reference and serialized under "urls"; a null map is left as null.
		this.urls = urls;
	}

	
	
}
