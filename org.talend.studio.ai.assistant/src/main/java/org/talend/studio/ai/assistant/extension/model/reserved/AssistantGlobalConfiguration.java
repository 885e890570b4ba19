package org.talend.studio.ai.assistant.extension.model.reserved;

/**
 * Configuration shared by every assistant: the loaders that hold what the assistant extensions
 * contribute. The loaders are set by AssistantExtensionLoader.setupLoaders.
 */
public class AssistantGlobalConfiguration {

    private AssistantLoaders loaders;

    public AssistantLoaders getLoaders() {
        return loaders;
    }

    public void setLoaders(AssistantLoaders loaders) {
        this.loaders = loaders;
    }
}
