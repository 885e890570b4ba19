/*
 * Builds a fresh set of loaders, installs it on the global configuration, then walks each
 * assistant extension and hands every contributed definition to the loader of its kind. Extensions
 * come from the Eclipse extension registry or from a list passed in. Every supplier call and every
 * single definition runs inside its own catch, so one bad contribution is reported through
 * ExceptionHandler and loading carries on with the rest.
 */
package org.talend.studio.ai.assistant.extension.register.reserved;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.ai.IAiAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.manual.IManualAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.supervisor.ISupervisorAgentDefinition;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantLoaders;
import org.talend.studio.ai.assistant.extension.register.IAssistantExtension;

/**
 * Finds the assistant extensions contributed to the extension point
 * "org.talend.studio.ai.assistant.assistantExtension" (each contribution element names its
 * IAssistantExtension class in the attribute "class") and feeds every definition to its loader.
 * A failing extension or definition is reported and skipped; the others still load.
 */
public class AssistantExtensionLoader {

    public static final String EXTENSION_POINT_ID = "org.talend.studio.ai.assistant.assistantExtension"; //$NON-NLS-1$

    public static final String ATTR_CLASS = "class"; //$NON-NLS-1$

    /**
     * Entry point: the extensions are looked up in the registry first, then loaded.
     */
    public void setupLoaders(AssistantGlobalConfiguration config) throws Throwable {
        setupLoaders(config, findExtensions());
    }

    /**
     * Takes the extensions as a list, so loading can run without the platform registry; calling it
     * again replaces the loaders already on the configuration.
     */
    void setupLoaders(AssistantGlobalConfiguration config, List<IAssistantExtension> extensions) {
        AssistantLoaders loaders = new AssistantLoaders(config);
        // The loaders are placed on the configuration before any definition is fed, so the
        // configuration already points at them while loading runs.
        config.setLoaders(loaders);
        // Within each extension the kinds load in a fixed order: knowledge, tools, skills, agents,
        // listeners, activation detectors, then restorers.
        for (IAssistantExtension extension : extensions) {
            load(extension::getKnowledgeDefinitions, def -> loaders.getKnowledgeLoader().loadKnowledge(def));
            load(extension::getToolDefinitions, def -> loaders.getToolLoader().loadToolInstance(def));
            load(extension::getSkillDefinitions, def -> loaders.getSkillLoader().loadSkillBuilder(def));
            load(extension::getAgentDefinitions, def -> loadAgent(loaders, def));
            load(extension::getAgentListenerDefinitions, def -> loaders.getAgentListenerLoader().loadListenerBuilder(def));
            load(extension::getActivationDetectorDefinitions, def -> loaders.getActivationDetectorLoader().loadBuilder(def));
            load(extension::getRestorers, restorer -> loaders.getRestorerLoader().loadRestorer(restorer));
        }
    }

    /**
     * The loaders cast the definition, so each agent goes to the loader of its type only.
     */
    private static void loadAgent(AssistantLoaders loaders, IAgentDefinition definition) {
        // Supervisor is tested first, so a definition implementing both the supervisor and AI
        // interfaces goes to the supervisor loader only.
        if (definition instanceof ISupervisorAgentDefinition) {
            loaders.getSupervisorAgentLoader().loadAgent(definition);
        } else if (definition instanceof IAiAgentDefinition) {
            loaders.getAiAgentLoader().loadAgent(definition);
        } else if (definition instanceof IManualAgentDefinition) {
            loaders.getManualAgentLoader().loadAgent(definition);
        } else {
            // This exception is caught by load, so an agent of an unknown type is reported and
            // skipped.
            throw new IllegalArgumentException("Unknown agent definition type: " + definition.getClass().getName());
        }
    }

    /**
     * A failing supplier drops that whole kind for the extension; a failing definition drops only
     * itself, and the following ones still load.
     */
    private static <T> void load(Supplier<List<T>> definitions, Consumer<T> loader) {
        List<T> defs;
        try {
            defs = definitions.get();
        } catch (Throwable e) {
            ExceptionHandler.process(e);
            return;
        }
        // A null list means the extension contributes nothing of this kind.
        if (defs == null) {
            return;
        }
        for (T def : defs) {
            try {
                loader.accept(def);
            } catch (Throwable e) {
                ExceptionHandler.process(e);
            }
        }
    }

    private static List<IAssistantExtension> findExtensions() {
        List<IAssistantExtension> extensions = new LinkedList<>();
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        // Without a running platform the registry can be null; an empty list is returned so setup
        // still builds empty loaders.
        if (registry == null) {
            ExceptionHandler.log("No extension registry, no assistant extension is loaded."); //$NON-NLS-1$
            return extensions;
        }
        for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_POINT_ID)) {
            try {
                // Instantiates the class named in the class attribute through the contributing
                // bundle.
                Object extension = element.createExecutableExtension(ATTR_CLASS);
                if (extension instanceof IAssistantExtension assistantExtension) {
                    extensions.add(assistantExtension);
                } else {
                    // An object of the wrong type is logged with its class and contributor and
                    // left out.
                    ExceptionHandler.log("%s of %s is not an IAssistantExtension".formatted(element.getAttribute(ATTR_CLASS), //$NON-NLS-1$
                            element.getContributor().getName()));
                }
            } catch (Throwable e) {
                ExceptionHandler.process(e);
            }
        }
        return extensions;
    }
}
