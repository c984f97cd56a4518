package io.garleren.sdk.audience;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class GLUserTags.
 */
public class GLUserTags implements Serializable {

    /** The tags. */
    @Expose
    @SerializedName("tags")
    protected ArrayList<String> tags;

    /** The mapping. */
    @Expose
    @SerializedName("mapping")
    protected HashMap<String, ArrayList<String>> mapping;

    /** The base URL that later requests go to. */
    @Expose
    @SerializedName("serviceUrl")
    protected String serviceUrl;

    /**
     * Gets the tags.
     *
     * @return the tags
     */
    public ArrayList<String> getTags() {
        // Returns the live list, so edits by the caller change this object's "tags" field.
        return tags;
    }

    /**
     * Sets the tags.
     *
     * @param tags the tags
     */
    public void setTags(ArrayList<String> tags) {
        // Stored by reference; the caller's list becomes this object's list.
        this.tags = tags;
    }

    /**
     * Gets the mapping.
     *
     * @return the mapping
     */
    public HashMap<String, ArrayList<String>> getMapping() {
        // Returns the live map, which is the same object handed to the tags callback and saved in
        // preferences.
        return mapping;
    }

    /**
     * Sets the mapping.
     *
     * @param mapping the mapping
     */
    public void setMapping(HashMap<String, ArrayList<String>> mapping) {
        // Stored by reference; a null mapping stays null after serialization.
        this.mapping = mapping;
    }

    /**
     * Gets the service url.
     *
     * @return the service url
     */
    public String getServiceUrl() {
        // Null when the reply carried no "serviceUrl"; GLAudienceManager checks for null before
        // saving it.
        return serviceUrl;
    }

}
