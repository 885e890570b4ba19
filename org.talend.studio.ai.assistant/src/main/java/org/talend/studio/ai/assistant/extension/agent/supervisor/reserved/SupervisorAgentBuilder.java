/*
 * Builds a runnable supervisor agent from a supervisor definition and the global configuration,
 * and produces the knowledge text and the nested details map that belong to that supervisor.
 * buildAgent wires a planner-based supervisor. It uses a SupervisorPlanner and the chat memory
 * provider it shares with the agent attributes, sub-agent executors resolved from every child id,
 * and the runtime's listener and error handler. Child ids come from two sources: ids the
 * definition lists itself, and builders that the loaders hold as declaring this supervisor's id as
 * their parent. The knowledge methods resolve ids through the knowledge loader, report unknown ids
 * through ExceptionHandler and skip them rather than failing. buildAgentDetails walks the same
 * child sets recursively, passing one visited set down the whole tree.
 */
package org.talend.studio.ai.assistant.extension.agent.supervisor.reserved;

import dev.langchain4j.agentic.internal.AgentExecutor;
import dev.langchain4j.agentic.internal.InternalAgent;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studio.ai.assistant.extension.agent.manual.reserved.ManualAgentBuilder;
import org.talend.studio.ai.assistant.extension.agent.reserved.IAgentBuilder;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.AgentAttrs;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.StudioAgentUtils;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.StudioPlannerBasedSupervisorBuilder;
import org.talend.studio.ai.assistant.extension.agent.supervisor.ISupervisorAgentDefinition;
import org.talend.studio.ai.assistant.extension.knowledge.reserved.KnowledgeBuilder;
import org.talend.studio.ai.assistant.extension.knowledge.reserved.KnowledgeLoader;
import org.talend.studio.ai.assistant.extension.knowledge.reserved.LazySkillResource;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantLoaders;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.llm.StudioChatMemoryProvider;
import org.talend.studio.ai.assistant.pref.CommonAiPreferences;

public class SupervisorAgentBuilder implements IAgentBuilder {

    /**
     * Supplies the loaders used to resolve child agents, child supervisors and knowledge entries
     * by id.
     */
    private final AssistantGlobalConfiguration config;

    /**
     * Source of the description, the id lists and the knowledge lists used below.
     */
    private final ISupervisorAgentDefinition supervisorAgentDefinition;

    public SupervisorAgentBuilder(AssistantGlobalConfiguration config, ISupervisorAgentDefinition supervisorAgentDefinition) {
        this.config = config;
        this.supervisorAgentDefinition = supervisorAgentDefinition;
    }

    @Override
    public ISupervisorAgentDefinition getAgentDefinition() {
        return this.supervisorAgentDefinition;
    }

    @Override
    public AssistantGlobalConfiguration getGlobalConfiguration() {
        return this.config;
    }

    /**
     * Read by SupervisorAgentLoader.loadAgent to index this builder as a child under each listed
     * parent id.
     */
    public List<String> getParentSupervisorIds() {
        return this.supervisorAgentDefinition.getParentSupervisorIds();
    }

    /**
     * Planner, sub-agents and error handler are set on the builder before build(), and the agent
     * attributes are created after it and then handed to the planner.
     */
    @Override
    public AgentExecutor buildAgent(AssistantRuntimeConfiguration runtimeConfiguration) {
        StudioPlannerBasedSupervisorBuilder<IExtensionSupervisorAgent> agentBuilder = StudioPlannerBasedSupervisorBuilder
                .builder(IExtensionSupervisorAgent.class);
        agentBuilder.description(getAgentDefinition().getDescription());
        agentBuilder.listener(runtimeConfiguration.getAgenticLogListener());
        // The same "result" key is passed to the SupervisorPlanner below, so the two must be kept
        // in step.
        agentBuilder.outputKey("result");

        // The child provider for this supervisor's id goes both to the planner and to the agent
        // attributes created after build().
        final StudioChatMemoryProvider chatMemoryProvider = runtimeConfiguration.getChatMemoryProvider()
                .getChildProvider(this.getId());

        // the preference's max tool call times bounds the supervisor's tool-calling loop
        final SupervisorPlanner rawPlanner = new SupervisorPlanner(runtimeConfiguration, this, chatMemoryProvider,
                CommonAiPreferences.get().getMaxToolCallTimes(), null, "result", null);
        // The supplier returns the one rawPlanner instance on every call, so the attributes set on
        // it after build() reach the planner the agent uses.
        agentBuilder.planner(() -> rawPlanner);

        // -- loads ALL child agents (ie, including via agent loaders) with this supervisor id specified
        final List<String> allChildAgentIds = getAllChildAgentIds();
        // With no children from any source, subAgents is never called.
        if (!allChildAgentIds.isEmpty()) {
            final Map<String, AgentExecutor> agentInstances = runtimeConfiguration
                    .getAgentExecutors(allChildAgentIds.toArray(new String[0]));
            // Sub-agents are added in the iteration order of the map that getAgentExecutors
            // returns.
            agentBuilder.subAgents(new LinkedList<>(agentInstances.values()));
        }

        agentBuilder.errorHandler(runtimeConfiguration.getAgenticErrorHandler());

        final IExtensionSupervisorAgent supervisorAgent = agentBuilder.build();

        final AgentAttrs agentAttrs = createAgentAttribute(runtimeConfiguration, chatMemoryProvider);
        // The planner was created before these attributes existed, so it receives them here; it is
        // the same object passed to the executor on the next line.
        rawPlanner.setAgentAttrs(agentAttrs);
        return StudioAgentUtils.agentToExecutor((InternalAgent) supervisorAgent, agentAttrs);
    }

    /**
     * Merges five sources into a LinkedHashSet, which drops duplicate ids and keeps first-seen
     * order: the definition's child agents, its child supervisors, then supervisors, AI agents and
     * manual agents registered with this id as parent. For example, if the definition lists [a,
     * s1] and the supervisor loader also registers s1 under this id, the result is [a, s1]. A null
     * or empty result from any source is skipped.
     */
    private List<String> getAllChildAgentIds() {
        final Collection<String> allChildAgentIds = new LinkedHashSet<>();

        final List<String> childAgentIds = this.supervisorAgentDefinition.getChildAgentIds();
        if (childAgentIds != null && !childAgentIds.isEmpty()) {
            allChildAgentIds.addAll(childAgentIds);
        }

        final List<String> childSupervisorIds = this.supervisorAgentDefinition.getChildSupervisorIds();
        if (childSupervisorIds != null && !childSupervisorIds.isEmpty()) {
            allChildAgentIds.addAll(childSupervisorIds);
        }

        final String supervisorId = this.getId();
        final AssistantLoaders loaders = this.config.getLoaders();
        // child supervisors with parent specified
        final Set<SupervisorAgentBuilder> childSupervisorsForSupervisor = loaders.getSupervisorAgentLoader()
                .getChildSupervisorsForSupervisor(supervisorId);
        if (childSupervisorsForSupervisor != null && !childSupervisorsForSupervisor.isEmpty()) {
            allChildAgentIds.addAll(childSupervisorsForSupervisor.stream().map(SupervisorAgentBuilder::getId).toList());
        }
        // child agents with parent specified
        final Set<IAgentBuilder> childAgentsForSupervisor = loaders.getAiAgentLoader().getChildAgentsForParent(supervisorId);
        if (childAgentsForSupervisor != null && !childAgentsForSupervisor.isEmpty()) {
            allChildAgentIds.addAll(childAgentsForSupervisor.stream().map(IAgentBuilder::getId).toList());
        }
        // child manual agents with parent specified
        final Set<ManualAgentBuilder> childManualAgentsForSupervisor = loaders.getManualAgentLoader()
                .getChildAgentsForSupervisor(supervisorId);
        if (childManualAgentsForSupervisor != null && !childManualAgentsForSupervisor.isEmpty()) {
            allChildAgentIds.addAll(childManualAgentsForSupervisor.stream().map(ManualAgentBuilder::getId).toList());
        }

        // Stream.toList gives an unmodifiable list.
        return allChildAgentIds.stream().toList();
    }

    /**
     * Gives the definition's own prompt knowledge ids first, then ids of knowledges the knowledge
     * loader marks for prompt injection into this supervisor's id, without duplicates.
     */
    private Set<String> getAllReferenceKnowledgesForPrompt() {
        final Set<String> allSubKnowledges = new LinkedHashSet<>();

        final ISupervisorAgentDefinition agentDefinition = this.getAgentDefinition();
        final List<String> referenceKnowledgesForPrompt = agentDefinition.getReferenceKnowledgesForPrompt();
        if (referenceKnowledgesForPrompt != null && !referenceKnowledgesForPrompt.isEmpty()) {
            allSubKnowledges.addAll(referenceKnowledgesForPrompt);
        }

        final Set<KnowledgeBuilder> subKnowledgesForPromptInjection = this.config.getLoaders().getKnowledgeLoader()
                .getSubKnowledgesForSkillPromptInjection(agentDefinition.getId());
        if (subKnowledgesForPromptInjection != null && !subKnowledgesForPromptInjection.isEmpty()) {
            allSubKnowledges
                    .addAll(subKnowledgesForPromptInjection.stream().map(KnowledgeBuilder::getId).toList());
        }

        return allSubKnowledges;
    }

    /**
     * Each resolvable id with non-blank content becomes "Resource id: <id>\n<content>", and blocks
     * are joined by a blank line. With ids k1 (content "A") and k2 (blank content) the result is
     * "Resource id: k1\nA". With no ids, or with no usable content, it returns "".
     */
    public String getBasicKnowledgesFromPrompt() {
        final Set<String> referenceKnowledgesForPrompt = getAllReferenceKnowledgesForPrompt();
        final StringBuilder basicKnowledges = new StringBuilder();
        if (referenceKnowledgesForPrompt != null && !referenceKnowledgesForPrompt.isEmpty()) { // Append all referenced
                                                                                               // contents to prompt
                                                                                               // template
            final KnowledgeLoader knowledgeLoader = this.config.getLoaders().getKnowledgeLoader();
            for (String referenceKnowledge : referenceKnowledgesForPrompt) {
                final KnowledgeBuilder knowledgeById = knowledgeLoader.getKnowledgeById(referenceKnowledge);
                if (knowledgeById == null) {
                    ExceptionHandler.process(new Exception("Knowledge with id " + referenceKnowledge + " not found"));
                    continue;
                }
                final String content = knowledgeById.getResource().content();
                if (StringUtils.isBlank(content)) {
                    continue;
                }
                // The separator goes only between blocks, so the text never starts with a blank
                // line.
                if (!basicKnowledges.isEmpty()) {
                    basicKnowledges.append("\n\n");
                }
                basicKnowledges.append("Resource id: %s\n".formatted(referenceKnowledge)).append(content);
            }
            return basicKnowledges.toString();
        }
        return basicKnowledges.toString();
    }

    /**
     * Union, in insertion order, of the definition's knowledge ids, every id that a prompt
     * knowledge reports through getAllReferencedKnowledgeIds, and the ids of knowledges the loader
     * lists as sub-knowledges for this supervisor's skill.
     */
    private Set<String> getAllKnowledgeDefinitions() {
        final Set<String> allSubKnowledges = new LinkedHashSet<>();

        final ISupervisorAgentDefinition agentDefinition = this.getAgentDefinition();
        final List<String> knowledgeDefinitions = agentDefinition.getKnowledgeDefinitions();
        if (knowledgeDefinitions != null && !knowledgeDefinitions.isEmpty()) {
            allSubKnowledges.addAll(knowledgeDefinitions);
        }

        final Set<String> referenceKnowledgesForPrompt = getAllReferenceKnowledgesForPrompt();
        // An unknown prompt knowledge id is reported and skipped, so the remaining ids are still
        // collected.
        if (referenceKnowledgesForPrompt != null && !referenceKnowledgesForPrompt.isEmpty()) { // Collect knowledge ids
                                                                                               // referenced by the
                                                                                               // prompt knowledges
            final KnowledgeLoader knowledgeLoader = this.config.getLoaders().getKnowledgeLoader();
            for (String referenceKnowledge : referenceKnowledgesForPrompt) {
                final KnowledgeBuilder knowledgeById = knowledgeLoader.getKnowledgeById(referenceKnowledge);
                if (knowledgeById == null) {
                    ExceptionHandler.process(
                            new IllegalArgumentException("Can't find knowledge by id %s".formatted(referenceKnowledge)));
                    continue;
                }
                final Set<String> allReferencedKnowledgeIds = knowledgeById.getAllReferencedKnowledgeIds();
                allSubKnowledges.addAll(allReferencedKnowledgeIds);
            }
        }

        final Set<KnowledgeBuilder> subKnowledgesForSkill = this.config.getLoaders().getKnowledgeLoader()
                .getSubKnowledgesForSkill(agentDefinition.getId());
        if (subKnowledgesForSkill != null && !subKnowledgesForSkill.isEmpty()) {
            allSubKnowledges.addAll(subKnowledgesForSkill.stream().map(KnowledgeBuilder::getId).toList());
        }

        return allSubKnowledges;
    }

    /**
     * Returns null when there are no knowledge ids, "" when ids exist but none has a non-blank
     * simple description, and a <resources> block otherwise. For one knowledge with resource id r1
     * and description d, the result is
     * "<resources>\n<resource>\n<id>r1</id>\n<Description>\nd\n</Description>\n</resource>\n\n</resources>\n".
     * The caller's resources set is also filled, so it must accept additions.
     */
    public String getKnowledgeDefs(Set<LazySkillResource> resources) {
        final Set<String> knowledgeIds = getAllKnowledgeDefinitions();
        if (knowledgeIds != null && !knowledgeIds.isEmpty()) {
            final StringBuilder refKnowledges = new StringBuilder();
            final KnowledgeLoader knowledgeLoader = this.config.getLoaders().getKnowledgeLoader();
            for (String id : knowledgeIds) {
                final KnowledgeBuilder knowledge = knowledgeLoader.getKnowledgeById(id);
                if (knowledge == null) {
                    ExceptionHandler.process(new IllegalArgumentException("Can't find knowledge by id %s".formatted(id)));
                    continue;
                }

                final String simpleDescription = knowledge.getSimpleDescription();
                if (StringUtils.isNotBlank(simpleDescription)) {
                    if (!refKnowledges.isEmpty()) {
                        refKnowledges.append("\n\n");
                    }
                    // The entry uses the knowledge's resource id, not the knowledge id that was
                    // looked up.
                    refKnowledges.append(
                            "<resource>\n<id>%s</id>\n<Description>\n%s\n</Description>\n</resource>\n"
                                    .formatted(knowledge.getResourceId(), simpleDescription));
                }

                // Each found knowledge contributes its resource and child resources even when its
                // description is blank and it adds no text.
                final LazySkillResource resource = knowledge.getResource();
                resources.add(resource);
                resources.addAll(knowledge.getChildResources());
            }
            if (refKnowledges.isEmpty()) {
                return "";
            }
            return "<resources>\n%s\n</resources>\n".formatted(refKnowledges.toString());
        }
        return null;
    }

    /**
     * When the default implementation returns null or an empty map, that value is returned
     * unchanged and no children are added. Otherwise the map gets type "supervisor" plus
     * childSupervisor and childAgent lists, and each child's details are built recursively with
     * the same visited set.
     */
    @Override
    public Map<String, Object> buildAgentDetails(Set<String> visited) {
        Map<String, Object> details = IAgentBuilder.super.buildAgentDetails(visited);
        if (details == null || details.isEmpty()) {
            return details;
        }
        details.put("type", "supervisor");

        final ISupervisorAgentDefinition ad = getAgentDefinition();
        final String id = this.getId();
        final AssistantLoaders loaders = getGlobalConfiguration().getLoaders();
        // child supervisors
        Set<String> childSupervisorSet = new HashSet<>();
        {
            // 1, root supervisor
            final List<String> childSupervisorIds = ad.getChildSupervisorIds();
            if (childSupervisorIds != null && !childSupervisorIds.isEmpty()) {
                childSupervisorSet.addAll(childSupervisorIds);
            }
            // 2, sub supervisors
            final Set<SupervisorAgentBuilder> childSupervisorsForSupervisor = loaders.getSupervisorAgentLoader()
                    .getChildSupervisorsForSupervisor(id);
            if (childSupervisorsForSupervisor != null && !childSupervisorsForSupervisor.isEmpty()) {
                childSupervisorSet.addAll(
                        childSupervisorsForSupervisor.stream().map(SupervisorAgentBuilder::getId).toList());
            }
        }
        // A HashSet has no stable order, so ids are sorted case-insensitively for a fixed output:
        // ["b", "A", "c"] becomes ["A", "b", "c"].
        List<String> childSupervisorList = new LinkedList<>(childSupervisorSet);
        childSupervisorList.sort(String.CASE_INSENSITIVE_ORDER);
        final List<Object> childSupervisorsObj = new LinkedList<>();
        // The list is put into the map first and then filled in place by the loop.
        details.put("childSupervisor", childSupervisorsObj);
        for (String childSupervisorId : childSupervisorList) {
            // A child supervisor id that the loader doesn't know is reported and skipped.
            SupervisorAgentBuilder childSupervisor = loaders.getSupervisorAgentLoader()
                    .getSupervisorAgentBuilder(childSupervisorId);
            if (childSupervisor == null) {
                ExceptionHandler.process(
                        new IllegalArgumentException("Can't find supervisor by id %s".formatted(childSupervisorId)));
                continue;
            }
            childSupervisorsObj.add(childSupervisor.buildAgentDetails(visited));
        }

        // child agent
        Set<String> childAgentSet = new HashSet<>();
        {
            // 3, root agents
            final List<String> childAgentIds = ad.getChildAgentIds();
            if (childAgentIds != null && !childAgentIds.isEmpty()) {
                childAgentSet.addAll(childAgentIds);
            }
            // 4, child agents
            final Set<IAgentBuilder> childAiAgents = loaders.getAiAgentLoader().getChildAgentsForParent(id);
            if (childAiAgents != null && !childAiAgents.isEmpty()) {
                childAgentSet.addAll(childAiAgents.stream().map(IAgentBuilder::getId).toList());
            }
            // 5, manual agents
            final Set<ManualAgentBuilder> childManualAgents = loaders.getManualAgentLoader()
                    .getChildAgentsForSupervisor(id);
            if (childManualAgents != null && !childManualAgents.isEmpty()) {
                childAgentSet.addAll(childManualAgents.stream().map(ManualAgentBuilder::getId).toList());
            }
        }
        List<String> childAgentList = new LinkedList<>(childAgentSet);
        childAgentList.sort(String.CASE_INSENSITIVE_ORDER);
        final List<Object> childAgentsObj = new LinkedList<>();
        details.put("childAgent", childAgentsObj);
        for (String childAgentId : childAgentList) {
            // Likewise for a child agent id that no loader resolves.
            IAgentBuilder childAgent = loaders.getAgentBuilder(childAgentId);
            if (childAgent == null) {
                ExceptionHandler.process(new IllegalArgumentException("Can't find agent by id %s".formatted(childAgentId)));
                continue;
            }
            childAgentsObj.add(childAgent.buildAgentDetails(visited));
        }
        return details;
    }
}
