/*
 * Turns a tool definition's tool objects into tool specifications, maps each specification to the
 * object that owns its method, and renders a summary of them. If the specifications for one tool
 * object cannot be built, the error is reported and that object is skipped while the rest still
 * load.
 */
package org.talend.studio.ai.assistant.extension.tool.reserved;

import dev.langchain4j.agent.tool.ToolSpecification;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.talend.commons.exception.ExceptionHandler;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;
import org.talend.studio.ai.assistant.extension.tool.IToolDefinition;

public class ToolBuilder {
	
	private AssistantGlobalConfiguration config;

	private IToolDefinition toolDefinition;
	
	/**
	 * Keyed by specification, so for two equal specifications only the later owner is kept.
	 */
	private Map<ToolSpecification, Object> toolSpecifications = new HashMap<ToolSpecification, Object>();
	
	public ToolBuilder(AssistantGlobalConfiguration config, IToolDefinition toolDefinition) {
		this.config = config;
		this.toolDefinition = toolDefinition;
		
		List<Object> tools = this.toolDefinition.getTools();
		// A definition with no tools leaves the map empty.
		if (tools == null) return;
		
		Function<Method, String> toolIdPrefixCalculator = toolDefinition.getToolIdPrefixCalculator();
		for (Object tool : tools) {
			try {
				List<ToolSpecification> toolSpecs = ExtensionToolSpecifications.toolSpecificationsFrom(toolIdPrefixCalculator, tool);
				for (ToolSpecification toolSpec : toolSpecs) {
					toolSpecifications.put(toolSpec, tool);
				}
			} catch (Throwable e) {
				ExceptionHandler.process(e);
			}
		}
	}
	
	public Map<ToolSpecification, Object> getToolSpecifications() {
		return toolSpecifications;
	}
	
	public String getId() {
		return toolDefinition.getId();
	}
	
	public List<String> getParentSkillIds() {
		return toolDefinition.getParentSkillIds();
	}
	
	public Map<String, Object> buildToolDetails() {
		Map<String, Object> toolDetails = new LinkedHashMap<>();
		toolDetails.put("id", getId());
		
		// Specs are sorted by name so the summary order is stable; for example, specs b and a give
		// tool = {a: ..., b: ...}, placed after id.
		List<ToolSpecification> toolSpecs = new LinkedList<>(this.toolSpecifications.keySet()); 
		toolSpecs.sort((l, r) -> l.name().compareTo(r.name()));
		
		Map<String, Object> tools = new LinkedHashMap<>();
		toolDetails.put("tool", tools);
		toolSpecs.forEach(toolSpec -> {
			tools.put(toolSpec.name(), toolSpec.description());
		});
		
		return toolDetails;
	}
	
}
