/*
 * Collects modification details and turns them into a map with one "summaries" list, holding one
 * small map per detail with its type, id, label and summary.
 */
package org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.modification;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.talend.studio.ai.assistant.extension.model.ModificationDetails;

public class ModificationDetailsReview {

    private List<ModificationDetails> modificationDetails = new LinkedList<>();

    /**
     * Only element 0 is tested for null; if it is non-null the whole array is added, later nulls
     * included, and a call with no arguments leaves the list empty.
     */
    public ModificationDetailsReview(final ModificationDetails... contents) {
        if (contents != null && contents.length > 0 && contents[0] != null) {
            modificationDetails.addAll(Arrays.asList(contents));
        }
    }

    /**
     * The list must be non-null, since addAll throws NullPointerException on null.
     */
    public ModificationDetailsReview(final List<ModificationDetails> contents) {
        modificationDetails.addAll(contents);
    }

    public void addReviewContent(final ModificationDetails content) {
        modificationDetails.add(content);
    }

    /**
     * Example: one detail with a null type and review available gives a map with "id", "label" and
     * "summary" only; "showReview" is written only as false. Each summary is a HashMap, so its key
     * order is not kept, while the list keeps detail order.
     */
    public Map<String, Object> buildReview() {
        final Map<String, Object> previews = new LinkedHashMap<>();
        final List<Object> summaries = new LinkedList<>();
        previews.put("summaries", summaries);
        for (final ModificationDetails modificationDetails : this.modificationDetails) {
            final Map<String, Object> summary = new HashMap<>();
            summaries.add(summary);
            if (modificationDetails.getType() != null) {
                summary.put("type", modificationDetails.getType().getType());
            }
            summary.put("id", modificationDetails.getConnId());
            summary.put("label", modificationDetails.getLabel());
            summary.put("summary", modificationDetails.getSummary());
            if (!modificationDetails.isReviewAvailable()) {
                summary.put("showReview", false);
            }
        }
        return previews;
    }

}
