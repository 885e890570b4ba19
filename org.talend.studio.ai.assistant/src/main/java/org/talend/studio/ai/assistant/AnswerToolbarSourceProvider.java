package org.talend.studio.ai.assistant;

import java.util.Collections;
import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;
import org.talend.studio.ai.assistant.service.QlikLLMInfoProvider;

/**
 * A simple SourceProvider that publishes whether the Answer toolbar should be shown,
 * based on the Qlik LLM gateway state.
 */
public class AnswerToolbarSourceProvider extends AbstractSourceProvider {

    @Override
    public void dispose() {
    }

    @Override
    public Map<String, Object> getCurrentState() {
        // Computed fresh on each query. This class never calls fireSourceChanged, so listeners see
        // a new value only when they query again.
        boolean isEnabled = QlikLLMInfoProvider.isQCSLLMGatewayEnabled();
        return Collections.singletonMap("showAnswerToolbar", isEnabled); //$NON-NLS-1$
    }

    @Override
    public String[] getProvidedSourceNames() {
        // Must be the same key that getCurrentState puts in its map.
        return new String[] { "showAnswerToolbar" }; //$NON-NLS-1$
    }
}
