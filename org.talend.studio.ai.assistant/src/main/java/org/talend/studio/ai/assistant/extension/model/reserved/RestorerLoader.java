package org.talend.studio.ai.assistant.extension.model.reserved;

import java.util.HashMap;
import java.util.Map;

import org.talend.studio.ai.assistant.extension.register.IRestorer;

/**
 * Holds the restorers contributed by the extensions, keyed by restorer id.
 */
public class RestorerLoader {

    private final Map<String, IRestorer> restorers = new HashMap<>();

    /**
     * A second restorer with an id already loaded is refused, like duplicate ids in the other
     * loaders.
     */
    public IRestorer loadRestorer(IRestorer restorer) {
        IRestorer duplicatedOne = restorers.putIfAbsent(restorer.getId(), restorer);
        if (duplicatedOne != null) {
            throw new RuntimeException("Duplicate restorer found!\n- %s".formatted(restorer.getId()));
        }
        return restorer;
    }

    /**
     * Null for an unknown id.
     */
    public IRestorer getRestorer(String restorerId) {
        return restorers.get(restorerId);
    }
}
