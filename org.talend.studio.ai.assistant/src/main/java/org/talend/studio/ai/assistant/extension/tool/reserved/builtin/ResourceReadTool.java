/*
 * Serves the content of knowledge resources to the model by looking each requested ID up in the
 * map given at construction. Known IDs map to their content and unknown ones to a message listing
 * valid IDs. The whole answer is returned as an ID-to-text map.
 */
package org.talend.studio.ai.assistant.extension.tool.reserved.builtin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.talend.studio.ai.assistant.extension.knowledge.reserved.LazySkillResource;
import org.talend.studio.ai.assistant.extension.tool.annotation.P;
import org.talend.studio.ai.assistant.extension.tool.annotation.Tool;

public class ResourceReadTool {

    public static final String PREFIX = "ResourceReadTool";

    private final Map<String, LazySkillResource> resourceById;

    public ResourceReadTool(final Map<String, LazySkillResource> resourceById) {
        this.resourceById = resourceById;
    }

    @Tool(nameBundle = "org.talend.studio.ai.assistant", nameKey = "ResourceReadTool.read_resources", value = {
            "Returns the content of knowledge resources by their unique IDs.\n",
            "Only use IDs listed as available resources.\n" })
    public Object read_resources(@P("Unique IDs of the resources") final List<String> resourceIds) {
        // An empty request gets a plain error string instead of a map.
        if (resourceIds.isEmpty()) {
            return "resourceIds cannot be empty.";
        }
        // LinkedHashMap keeps the answer in request order, and a repeated ID yields a single
        // entry.
        final Map<String, String> resources = new LinkedHashMap<>();
        for (final String resourceId : resourceIds) {
            final LazySkillResource resource = resourceById.get(resourceId);
            if (resource == null) {
                resources.put(resourceId, notFoundMessage());
                continue;
            }
            resources.put(resourceId, resource.content());
        }
        return resources;
    }

    private String notFoundMessage() {
        // The copy gives an indexable list whose order is whatever the backing map's key set
        // yields.
        final List<String> knownIds = List.copyOf(resourceById.keySet());
        final StringBuilder message = new StringBuilder("<Resource not found>. Valid resource ids include:");
        // At most 30 IDs are listed. With 45 known IDs, 30 are appended and the text ends with "
        // ... and 15 more".
        final int listed = Math.min(knownIds.size(), 30);
        for (int i = 0; i < listed; i++) {
            message.append(" ").append(knownIds.get(i));
        }
        if (knownIds.size() > listed) {
            message.append(" ... and ").append(knownIds.size() - listed).append(" more");
        }
        return message.toString();
    }
}
