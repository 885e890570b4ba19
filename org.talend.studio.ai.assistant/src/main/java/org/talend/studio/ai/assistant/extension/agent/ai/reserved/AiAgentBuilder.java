/*
 * Turns an AI agent definition into a runnable agent executor for a single request. buildAgent
 * refreshes the streaming model, picks a chat memory provider from the definition's
 * continuous-dialogue flag, and configures a StudioAgentBuilder. It then collects tool providers
 * from referenced skills, knowledge resources, the skill's own tools and optional builtin tools,
 * and builds the agent wrapped with its attributes. getAllChildSkillDefinitions merges builtin,
 * inherited and loader-declared child skill ids, and buildAgentDetails extends the shared agent
 * description with AI-agent fields and skill details.
 */
package org.talend.studio.ai.assistant.extension.agent.ai.reserved;

import dev.langchain4j.agentic.internal.AgentExecutor;
import dev.langchain4j.agentic.internal.InternalAgent;
import dev.langchain4j.service.AiServiceContext;
import dev.langchain4j.service.tool.ToolProvider;
import dev.langchain4j.skills.Skill;
import dev.langchain4j.skills.Skills;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.talend.studio.ai.assistant.extension.agent.ai.IAiAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.reserved.IAgentBuilder;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.AgentAttrs;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.StudioAgentBuilder;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.StudioAgentUtils;
import org.talend.studio.ai.assistant.extension.knowledge.reserved.LazySkillResource;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.skill.reserved.SkillBuilder;
import org.talend.studio.ai.assistant.extension.tool.reserved.ToolUtils;
import org.talend.studio.ai.assistant.extension.tool.reserved.builtin.FileAccessTool;
import org.talend.studio.ai.assistant.llm.StudioChatMemoryProvider;
import org.talend.studio.ai.assistant.llm.StudioHallucinatedToolNameStrategy;
import org.talend.studio.ai.assistant.util.CommonUtils;

/**
 * Agent loaded from extension point definition
 */
public class AiAgentBuilder extends SkillBuilder implements IAgentBuilder {

    public AiAgentBuilder(final AssistantGlobalConfiguration config, final IAiAgentDefinition agentDefinition) {
        super(config, agentDefinition);
    }

    public List<String> getParentSupervisorIds() {
        return getAgentDefinition().getParentSupervisorIds();
    }

    @Override
    public IAiAgentDefinition getAgentDefinition() {
        // The constructor only hands an IAiAgentDefinition to the superclass, so this cast holds
        // as long as getSkillDefinition returns that same object.
        return (IAiAgentDefinition) getSkillDefinition();
    }

    @Override
    public AssistantGlobalConfiguration getGlobalConfiguration() {
        return this.getConfig();
    }

    @Override
    public AgentExecutor buildAgent(final AssistantRuntimeConfiguration runtimeConfig) {
        // Runs first so that the dynamic streaming model read below reflects the refreshed
        // configuration.
        this.checkRuntimeConfiguration(runtimeConfig);
        final AssistantGlobalConfiguration globalConfiguration = this.getConfig();
        final IAiAgentDefinition agentDefinition = this.getAgentDefinition();

        StudioChatMemoryProvider memoryProvider = null;
        // Both branches key the provider by this agent's id: continuous dialogue asks the runtime
        // provider for a child provider, otherwise a temporary one is created.
        if (agentDefinition.isAllowContinuousDialogue()) {
            memoryProvider = runtimeConfig.getChatMemoryProvider().getChildProvider(this.getId());
        } else {
            memoryProvider = runtimeConfig.getChatMemoryProvider().createTempProvider(this.getId());
        }

        StudioAgentBuilder<IExtensionAiAgent> agentBuilder = new StudioAgentBuilder<>(IExtensionAiAgent.class);
        agentBuilder.chatMemoryProvider(memoryProvider)
                .streamingChatModel(runtimeConfig.getDynamicStreamingChatModel())
                .description(agentDefinition.getDescription())
                .listener(runtimeConfig.getAgenticLogListener())

                .agentDefinition(agentDefinition)
                .runtimeConfig(runtimeConfig)

                .hallucinatedToolNameStrategy(new StudioHallucinatedToolNameStrategy(runtimeConfig))

                .systemMessageProvider(memoryId -> this.getContent(runtimeConfig.getAdditionalRequirements()));

        // A method reference rather than a value, so the tool providers created below, before
        // build() is called, read the service context when they use it instead of now.
        final Supplier<AiServiceContext> contextSupplier = agentBuilder::getServiceContext;

        final List<Skill> refSkills = this.buildRefSkills(runtimeConfig, contextSupplier);

        // Insertion order is kept: skill manual, knowledge reader, skill tools, then builtin
        // tools.
        final List<ToolProvider> toolProviders = new LinkedList<>();

        // Add skills manual
        // used by LangChain4j read skill tool
        if (!refSkills.isEmpty()) {
            final Skills skillsWithRef = CommonUtils.buildSkillsWithRef(refSkills);
            toolProviders.add(skillsWithRef.toolProvider());
        }

        // add knowledge resources read tool
        final Set<LazySkillResource> resources = new LinkedHashSet<>(
                runtimeConfig.getGlobalConfig().getLoaders().getKnowledgeLoader().getAllResources());
        // May return null, in which case no resource read tool is offered.
        final ToolProvider readResourceToolProvider = CommonUtils.createReadResourceTool(runtimeConfig, resources, contextSupplier);
        if (readResourceToolProvider != null) {
            toolProviders.add(readResourceToolProvider);
        }

        // add skill tools
        final ToolProvider toolProvider = this.buildToolProvider(runtimeConfig, contextSupplier);
        if (toolProvider != null) {
            toolProviders.add(toolProvider);
        }

        // builtin tools
        if (this.getAgentDefinition().includeBuiltinTools()) {
            final ToolProvider clarificationToolProvider = ToolUtils.createToolProvider(runtimeConfig,
                    runtimeConfig.getHumanInLoopTools().getClarificationToolSpecifications(), contextSupplier);
            toolProviders.add(clarificationToolProvider);

            final ToolProvider fileAccessToolProvider = ToolUtils.createToolProvider(runtimeConfig,
                    new FileAccessTool().getFileAccessToolSpecifications(), contextSupplier);
            toolProviders.add(fileAccessToolProvider);
        }

        // Tool providers are only set when at least one exists, leaving the builder's default
        // otherwise.
        if (!toolProviders.isEmpty()) {
            agentBuilder.toolProviders(toolProviders);
        }

        final IExtensionAiAgent agent = agentBuilder.build();

        // create agent attribute
        final AgentAttrs agentAttrs = this.createAgentAttribute(runtimeConfig, memoryProvider);

        // Relies on the built agent also implementing InternalAgent; otherwise this cast throws
        // ClassCastException.
        final AgentExecutor agentExecutor = StudioAgentUtils.agentToExecutor((InternalAgent) agent, agentAttrs);
        return agentExecutor;
    }

    /**
     * Protected hook called at the start of buildAgent; overrides can add further checks before
     * the model is used.
     */
    protected void checkRuntimeConfiguration(final AssistantRuntimeConfiguration runtimeConfig) {
        runtimeConfig.refreshStreamingChatModel();
    }

    @Override
    protected Set<String> getAllChildSkillDefinitions() {
        // A LinkedHashSet drops repeated ids but keeps first-insertion order, so if the parent
        // also returns "skill_fileFolderManagement" it appears once, in first position.
        final Set<String> allChildSkillDefinitions = new LinkedHashSet<>();

        final IAiAgentDefinition agentDefinition = this.getAgentDefinition();
        if (agentDefinition.includeBuiltinSkills()) {
            allChildSkillDefinitions.add("skill_fileFolderManagement");
        }
        allChildSkillDefinitions.addAll(super.getAllChildSkillDefinitions());

        // skills declared as children of this agent
        final Set<SkillBuilder> childSkillsForAgent = this.getConfig().getLoaders().getSkillLoader()
                .getChildSkillsForAgent(this.getId());
        if (!childSkillsForAgent.isEmpty()) {
            // Children registered with the skill loader under this agent's id are added after the
            // definition's own children.
            allChildSkillDefinitions.addAll(childSkillsForAgent.stream().map(SkillBuilder::getId).toList());
        }

        return allChildSkillDefinitions;
    }

    @Override
    public Map<String, Object> buildAgentDetails(final Set<String> visited) {
        final Map<String, Object> details = IAgentBuilder.super.buildAgentDetails(visited);
        // A null or empty map is returned unchanged, without AI-agent fields.
        if (details == null || details.isEmpty()) {
            return details;
        }

        details.put("type", "ai agent");

        final IAiAgentDefinition ad = this.getAgentDefinition();
        details.put("allowContinuousDialogue", ad.isAllowContinuousDialogue());

        final Map<String, Object> skillDetails = this.buildSkillDetails();
        if (skillDetails != null) {
            // Added after "type" and "allowContinuousDialogue", so a skill detail with the same
            // key overwrites them.
            details.putAll(skillDetails);
        }

        return details;
    }
}
