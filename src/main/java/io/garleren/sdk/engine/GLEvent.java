package io.garleren.sdk.engine;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implemented by the app to receive the results of getGarlerenTags.
 */
public interface GLEvent {
    /**
     * Called with the tags, each key mapping to its list of values.
     */
    void garlerenTagsUpdated(HashMap<String, ArrayList<String>> mapping);
    void tagsUpdateError(int code, String message);
}
