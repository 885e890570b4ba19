/*
 * Holds the items passed to the assistant as context. They are split into automatic items, keyed
 * by a hash of label and prompt, and manual items, keyed by ids the caller supplies. Both maps
 * keep insertion order, and getItems returns a new list with automatic items first, then manual
 * ones. The service compares automatic sets to detect real context changes, and when it replaces
 * an instance it copies the manual items across.
 */
package org.talend.studio.ai.assistant.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.commons.ui.runtime.service.IAiAssistantService;
import org.talend.studio.ai.assistant.extension.model.IFocusedItems;

public class FocusedItems implements IFocusedItems {

    /**
     * Set only through setInput and copied by clone; the constructors leave it null.
     */
    private Object input;

    /**
     * Integer.toHexString((IFocusedItem.getLabel() + IFocusedItem.getContextPrompt()).hashCode()) -> IFocusedItem
     */
    private Map<String, IAiAssistantService.IFocusedItem> automaticalItemsMap = new LinkedHashMap<>();

    /**
     * manuallyAddedFocusedItems
     */
    private Map<String, IAiAssistantService.IFocusedItem> manualItemsMap = new LinkedHashMap<>();

    private FocusedItems() {
    }

    public FocusedItems(List<IAiAssistantService.IFocusedItem> items) {
        if (items != null) {
            for (IAiAssistantService.IFocusedItem item : items) {
                // Items whose label and prompt hash to the same id collapse into one; the last
                // such item wins, e.g. of two items with equal label and prompt, only the second
                // is kept.
                automaticalItemsMap.put(buildItemId(item), item);
            }
        }
    }

    public static String buildItemId(IAiAssistantService.IFocusedItem item) {
        // Label and prompt are concatenated before hashing, so label "ab" with prompt "c" and
        // label "a" with prompt "bc" give the same id.
        return Integer.toHexString((item.getLabel() + item.getContextPrompt()).hashCode());
    }

    @Override
    public Object getInput() {
        return this.input;
    }

    public void setInput(Object input) {
        this.input = input;
    }

    public Map<String, IAiAssistantService.IFocusedItem> getAutomaticalItemsMap() {
        return automaticalItemsMap;
    }

    @Override
    public Collection<IAiAssistantService.IFocusedItem> getItems() {
        List<IAiAssistantService.IFocusedItem> all = new ArrayList<IAiAssistantService.IFocusedItem>(automaticalItemsMap.values());
        all.addAll(manualItemsMap.values());
        return all;
    }

    public void addManualItem(String stableId, IAiAssistantService.IFocusedItem item) {
        if (stableId != null && item != null) {
            manualItemsMap.put(stableId, item);
        }
    }

    public void addManualItems(Map<String, IAiAssistantService.IFocusedItem> manualItemsMap) {
        // An entry whose id already exists overwrites the existing item.
        this.manualItemsMap.putAll(manualItemsMap);
    }

    public void removeManualItem(String stableId) {
        if (stableId == null) {
            return;
        }
        manualItemsMap.remove(stableId);
    }

    public Collection<IAiAssistantService.IFocusedItem> getManualItems() {
        // Returns a live view of the map's values, so later changes to the map show through it.
        return manualItemsMap.values();
    }

    public Map<String, IAiAssistantService.IFocusedItem> getManualItemsMap() {
        return manualItemsMap;
    }

    public void clearManualItems() {
        manualItemsMap.clear();
    }

    public void copyManualItemsFrom(FocusedItems other) {
        if (other != null && !other.manualItemsMap.isEmpty()) {
            manualItemsMap.putAll(other.manualItemsMap);
        }
    }

    public boolean isSameAutomaticalItemsWith(FocusedItems another) {
        // Compares only size and membership, using the items' equals and hashCode; keys and order
        // are ignored. another must not be null.
        if (automaticalItemsMap.size() != another.automaticalItemsMap.size()) {
            return false;
        }

        Set<IAiAssistantService.IFocusedItem> valueSet = new HashSet<IAiAssistantService.IFocusedItem>(automaticalItemsMap.values());
        valueSet.removeAll(another.automaticalItemsMap.values());
        if (!valueSet.isEmpty()) {
            return false;
        }

        return true;
    }

    @Override
    public FocusedItems clone() {
        // A shallow copy: the maps are new, but the item objects and the input are shared.
        FocusedItems clone = new FocusedItems();

        clone.setInput(input);
        clone.automaticalItemsMap.putAll(automaticalItemsMap);
        clone.manualItemsMap.putAll(manualItemsMap);

        return clone;
    }

}
