/*
 * Read-only view of a tool definition: its id, parent skill ids, tool objects, and a function that
 * derives tool id prefixes from methods.
 */
package org.talend.studio.ai.assistant.extension.tool;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Function;

public interface IToolDefinition {

    public List<String> getParentSkillIds();

    public String getId();

    public List<Object> getTools();

    public Function<Method, String> getToolIdPrefixCalculator();
}
