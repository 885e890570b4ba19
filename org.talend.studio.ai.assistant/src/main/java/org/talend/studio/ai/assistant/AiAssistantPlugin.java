package org.talend.studio.ai.assistant;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the bundle org.talend.studio.ai.assistant. Its preference store is the instance
 * scope store of this bundle. get() is null until the bundle has started.
 */
public class AiAssistantPlugin extends AbstractUIPlugin {

    private static AiAssistantPlugin plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    public static AiAssistantPlugin get() {
        return plugin;
    }
}
