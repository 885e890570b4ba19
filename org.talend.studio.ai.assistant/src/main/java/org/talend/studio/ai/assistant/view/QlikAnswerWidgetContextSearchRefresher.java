/*
 * Carries the results of one context search page back to the widget that started the search. Each
 * instance keeps the search's sequence number, type, provider, offset, limit and request id.
 * isAborted and updateResult both ask the widget whether that sequence is still current, so
 * results from a superseded search are dropped. updateResult maps the results, trims them to one
 * page and pushes them with the offset needed for the next page.
 */
package org.talend.studio.ai.assistant.view;

import java.util.ArrayList;
import java.util.List;

import org.talend.commons.ui.runtime.service.IAiAssistantService;

/**
 * Pushes context search results back to the widget, limited to one page.
 */
class QlikAnswerWidgetContextSearchRefresher implements IAiAssistantService.IContextRefresher {

    /**
     * Back-reference used for abort checks, result mapping and delivery.
     */
    final QlikAnswerWidget outer;

    /**
     * Search generation this refresher belongs to; the widget compares it to decide whether the
     * search was aborted.
     */
    private final long seq;

    private final int limit;

    private final String type;

    private final String providerId;

    private final int offset;

    private final Object reqId;

    QlikAnswerWidgetContextSearchRefresher(final QlikAnswerWidget outer, final long seq, final int limit, final String type,
            final String providerId, final int offset, final Object reqId) {
        this.outer = outer;
        this.seq = seq;
        this.limit = limit;
        this.type = type;
        this.providerId = providerId;
        this.offset = offset;
        this.reqId = reqId;
    }

    @Override
    public boolean isAborted() {
        return this.outer.isContextSearchAborted(this.seq);
    }

    @Override
    public void updateResult(List<IAiAssistantService.IContextObject> results) {
        if (this.outer.isContextSearchAborted(this.seq)) {
            return;
        }
        // do limit
        final int normalizedLimit = Math.max(1, this.limit <= 0 ? 50 : this.limit);
        List<Object> mapped = this.outer.toResultMaps(this.type, this.providerId, results);
        // With a limit of 20 and 25 mapped results, 20 are kept in a new list and hasMore is true.
        final boolean hasMore = mapped.size() > normalizedLimit;
        if (hasMore) {
            mapped = new ArrayList<>(mapped.subList(0, normalizedLimit));
        }
        // update next offset
        final int nextOffset = this.offset + mapped.size();
        this.outer.pushContextSearchResult(this.reqId, this.type, this.providerId, mapped, false, this.offset, normalizedLimit,
                hasMore, nextOffset);
    }
}
