package org.talend.studio.ai.assistant.it;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.talend.studio.ai.assistant.AiAssistantPlugin;

/**
 * The host runs every component installer registered through its extension point at start: each installer's bundle
 * is then active.
 */
class ComponentInstallersIT {

    @Test
    void everyInstallerInstalledItsBundleAtStart() {
        Bundle[] bundles = FrameworkUtil.getBundle(AiAssistantPlugin.class).getBundleContext().getBundles();
        List<Bundle> installers = Arrays.stream(bundles)
                .filter(b -> b.getSymbolicName().startsWith("org.talend.studio.components.")).toList();
        assertEquals(18, installers.size());
        installers.forEach(b -> assertEquals(Bundle.ACTIVE, b.getState(), b.getSymbolicName()));
    }
}
