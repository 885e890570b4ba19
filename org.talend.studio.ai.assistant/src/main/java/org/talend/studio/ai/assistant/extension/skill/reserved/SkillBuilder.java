/*
 * Turns an ISkillDefinition into a langchain4j Skill by resolving ids through the loaders held in
 * AssistantGlobalConfiguration. buildSkill collects knowledge resources and their descriptions,
 * lists child skills and agents as a description-only index, merges all tool specifications into
 * one ToolProvider, and hands these pieces to the definition's getPrompt to produce the skill
 * content. buildRefSkills walks child skills and agents recursively, guarded by a visited set, to
 * build every reachable skill. buildSkillDetails describes the same graph as a nested map with ids
 * sorted case-insensitively. Ids no loader resolves are reported through ExceptionHandler or the
 * logger and skipped, so a bad reference never aborts a build.
 */
package org.talend.studio.ai.assistant.extension.skill.reserved;

import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.service.AiServiceContext;
import dev.langchain4j.service.tool.ToolProvider;
import dev.langchain4j.skills.DefaultSkill;
import dev.langchain4j.skills.Skill;
import dev.langchain4j.skills.Skills;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studio.ai.assistant.extension.agent.ai.reserved.AiAgentLoader;
import org.talend.studio.ai.assistant.extension.agent.reserved.IAgentBuilder;
import org.talend.studio.ai.assistant.extension.knowledge.reserved.KnowledgeBuilder;
import org.talend.studio.ai.assistant.extension.knowledge.reserved.KnowledgeLoader;
import org.talend.studio.ai.assistant.extension.knowledge.reserved.LazySkillResource;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantLoaders;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.skill.ISkillDefinition;
import org.talend.studio.ai.assistant.extension.tool.reserved.ToolBuilder;
import org.talend.studio.ai.assistant.extension.tool.reserved.ToolLoader;
import org.talend.studio.ai.assistant.extension.tool.reserved.ToolUtils;

public class SkillBuilder {

    /**
     * Used only when a child id in buildSkillDetails resolves to neither a skill nor an agent;
     * every other lookup failure goes through ExceptionHandler.
     */
    private static final Logger log = Logger.getLogger(SkillBuilder.class);

    private AssistantGlobalConfiguration config;

    private ISkillDefinition skillDefinition;

    /**
     * Created once in the constructor with the name and description, then changed by every
     * buildSkill call. Resources and tool providers are set only when present, so a value set by
     * an earlier call stays on the builder if a later call skips that setter.
     */
    private DefaultSkill.Builder skillBuilder;

    public SkillBuilder(AssistantGlobalConfiguration config, ISkillDefinition skillDefinition) {
        this.config = config;
        this.skillDefinition = skillDefinition;

        // The skill name is the definition id, the same name buildDescriptionSkill gives the index
        // entry, so a child listed in a parent's index matches the real skill built by
        // buildRefSkills.
        this.skillBuilder = Skill.builder()
                .name(getSkillUniqueName())
                .description(skillDefinition.getDescription());
    }

    private String getSkillUniqueName() {
        return skillDefinition.getId();
    }

    protected AssistantGlobalConfiguration getConfig() {
        return config;
    }

    protected ISkillDefinition getSkillDefinition() {
        return skillDefinition;
    }

    public List<String> getParentSkillIds() {
        return skillDefinition.getParentSkillIds();
    }

    public List<String> getParentAgentIds() {
        return skillDefinition.getParentAgentIds();
    }

    public String getId() {
        return skillDefinition.getId();
    }

    public String getName() {
        return skillDefinition.getName();
    }

    public String getDescription() {
        return skillDefinition.getDescription();
    }

    /**
     * Steps: gather knowledge descriptions while filling the resource set, format the child index,
     * build the tool provider, then render the prompt. The null last argument to getPrompt means
     * no extra requirement, unlike getContent, which forwards one.
     */
    public Skill buildSkill(AssistantRuntimeConfiguration runtimeConfiguration, Supplier<AiServiceContext> contextSupplier) {
        Set<LazySkillResource> resources = new LinkedHashSet<>();
        // knowledge
        String knowledgeDefs = getKnowledgeDefs(resources);
        // Skipped for an empty set so the builder is given no empty resource collection; any
        // resources from an earlier call stay in place.
        if (!resources.isEmpty()) {
            skillBuilder.resources(resources);
        }
        // skill
        String skillDefs = getSkillDefs(new LinkedList<>());
        // tool
        ToolProvider toolProvider = buildToolProvider(runtimeConfiguration, contextSupplier);

        // content
        String prompt = skillDefinition.getPrompt(getBasicKnowledgesFromPrompt(), skillDefs, knowledgeDefs, null);
        skillBuilder.content(prompt);

        if (toolProvider != null) {
            skillBuilder.toolProviders(toolProvider);
        }

        // Every call returns a new Skill from the shared builder, so the content and tool provider
        // always reflect the loaders' state at call time.
        Skill skill = skillBuilder.build();
        return skill;
    }

    /**
     * Renders the same prompt as buildSkill without touching the shared builder, and forwards
     * otherRequirement. The resource set is filled only because getKnowledgeDefs needs one, and it
     * is then discarded.
     */
    protected String getContent(String otherRequirement) {
        Set<LazySkillResource> resources = new LinkedHashSet<>();
        // knowledge
        String knowledgeDefs = getKnowledgeDefs(resources);
        // skill
        String skillDefs = getSkillDefs(new LinkedList<>());
        // content
        String prompt = skillDefinition.getPrompt(getBasicKnowledgesFromPrompt(), skillDefs, knowledgeDefs,
                otherRequirement);
        return prompt;
    }

    /**
     * Inlines the full content of each prompt-injection knowledge. For ids A (content "x") and B
     * (blank content), the result holds one "- Resource id: A" entry with A's simple description
     * and "x"; B adds nothing. When there are no ids, the result is the empty string.
     */
    private String getBasicKnowledgesFromPrompt() {
        Set<String> referenceKnowledgesForPrompt = getAllReferenceKnowledgesForPrompt();

        StringBuilder basicKnowledges = new StringBuilder();

        if (referenceKnowledgesForPrompt != null && !referenceKnowledgesForPrompt.isEmpty()) {
            KnowledgeLoader knowledgeLoader = getConfig().getLoaders().getKnowledgeLoader();
            for (String referenceKnowledge : referenceKnowledgesForPrompt) {
                KnowledgeBuilder knowledgeById = knowledgeLoader.getKnowledgeById(referenceKnowledge);
                // An unknown id is reported and skipped, so the other knowledges are still
                // inlined.
                if (knowledgeById == null) {
                    ExceptionHandler.process(new Exception("Knowledge with id " + referenceKnowledge + " not found"));
                    continue;
                }
                String content = knowledgeById.getResource().content();
                // Blank content is skipped silently, so no entry shows only a header.
                if (StringUtils.isBlank(content)) {
                    continue;
                }
                // The blank-line separator goes only between entries, so the text never starts
                // with one.
                if (!basicKnowledges.isEmpty()) {
                    basicKnowledges.append("\n\n");
                }
                basicKnowledges.append("""
                        - Resource id: %s

                          %s

                          %s
                        """.formatted(referenceKnowledge, knowledgeById.getSimpleDescription(), content));
            }

            // Both returns give the same StringBuilder text; with no reference ids it is empty,
            // not null.
            return basicKnowledges.toString();
        }

        return basicKnowledges.toString();
    }

    /**
     * Starts the walk with an empty visited set. The result is copied to a list in the order the
     * set received the skills, and this skill itself is not included.
     */
    public List<Skill> buildRefSkills(AssistantRuntimeConfiguration runtimeConfiguration,
            Supplier<AiServiceContext> contextSupplier) {
        return new LinkedList<>(buildRefSkills(runtimeConfiguration, contextSupplier, new HashSet<>()));
    }

    /**
     * Depth first: for each child id, that child's skill is added, then its descendants. This
     * class defines no equals, so visited works by object identity. A child's buildSkill runs
     * before the child's own visited check, so a child reached from two parents is built once per
     * parent. Only its descendants are skipped the second time. For a cycle A→B→A, A's call builds
     * B, B's call finds A visited and adds nothing.
     */
    protected Set<Skill> buildRefSkills(AssistantRuntimeConfiguration runtimeConfiguration,
            Supplier<AiServiceContext> contextSupplier,
            Set<SkillBuilder> visited) {
        if (visited.contains(this)) {
            return Collections.emptySet();
        }
        visited.add(this);

        SkillLoader skillLoader = config.getLoaders().getSkillLoader();
        AiAgentLoader aiAgentLoader = config.getLoaders().getAiAgentLoader();
        // child skills and agents
        Set<String> childSkillDefinitions = getAllChildSkillDefinitions();
        if (childSkillDefinitions != null && !childSkillDefinitions.isEmpty()) {
            Set<Skill> skills = new LinkedHashSet<>();

            for (String skillId : childSkillDefinitions) {
                // Find the skill
                SkillBuilder theSkillBuilder = skillLoader.getSkillBuilderById(skillId);
                // Agents are tried second, and their builders are SkillBuilders, so both kinds are
                // built the same way.
                if (theSkillBuilder == null) {
                    // Find the agent
                    theSkillBuilder = aiAgentLoader.getAgentBuilderById(skillId);
                }
                // Can't find it, log error, continue
                if (theSkillBuilder == null) {
                    ExceptionHandler
                            .process(new IllegalArgumentException("Can't find skill with id %s.".formatted(skillId)));
                    continue;
                }
                skills.add(theSkillBuilder.buildSkill(runtimeConfiguration, contextSupplier));
                skills.addAll(theSkillBuilder.buildRefSkills(runtimeConfiguration, contextSupplier, visited));
            }
            return skills;
        }
        return Collections.emptySet();
    }

    /**
     * Merges three sources in this order: ids declared in the definition, skills registered under
     * this id, and agents whose parent is this id. The LinkedHashSet drops an id that appears in
     * more than one source and keeps its first position.
     */
    protected Set<String> getAllChildSkillDefinitions() {
        Set<String> allChildSkills = new LinkedHashSet<>();
        List<String> allChildSkillDefinitions = skillDefinition.getChildSkillDefinitions();
        if (allChildSkillDefinitions != null && !allChildSkillDefinitions.isEmpty()) {
            allChildSkills.addAll(allChildSkillDefinitions);
        }

        AssistantLoaders loaders = config.getLoaders();
        // Sub skills
        Set<SkillBuilder> childSkillsForSkill = loaders.getSkillLoader()
                .getChildSkillsForSkill(skillDefinition.getId());
        if (childSkillsForSkill != null && !childSkillsForSkill.isEmpty()) {
            allChildSkills.addAll(childSkillsForSkill.stream().map(SkillBuilder::getId).toList());
        }

        // Agent
        Set<IAgentBuilder> childAgentsForParent = loaders.getAiAgentLoader()
                .getChildAgentsForParent(skillDefinition.getId());
        if (childAgentsForParent != null && !childAgentsForParent.isEmpty()) {
            allChildSkills.addAll(childAgentsForParent.stream().map(IAgentBuilder::getId).toList());
        }

        return allChildSkills;
    }

    /**
     * Fills resources as an out-parameter and returns the descriptions wrapped in resources tags,
     * or null when there are no knowledge ids. If ids exist but none has a description, the result
     * is still the wrapper with an empty body.
     */
    protected String getKnowledgeDefs(Set<LazySkillResource> resources) {
        Set<String> knowledgeIds = getAllKnowledgeDefinitions();

        if (knowledgeIds != null && !knowledgeIds.isEmpty()) {
            StringBuilder refKnowledges = new StringBuilder();
            KnowledgeLoader knowledgeLoader = config.getLoaders().getKnowledgeLoader();
            for (String id : knowledgeIds) {
                KnowledgeBuilder knowledge = knowledgeLoader.getKnowledgeById(id);
                if (knowledge == null) {
                    ExceptionHandler
                            .process(new IllegalArgumentException("Can't find knowledge by id %s".formatted(id)));
                    continue;
                }
                String simpleDescription = knowledge.getSimpleDescription();
                // A knowledge without a description is left out of the text but still contributes
                // its resources below.
                if (StringUtils.isNotBlank(simpleDescription)) {
                    if (!refKnowledges.isEmpty()) {
                        refKnowledges.append("\n\n");
                    }
                    refKnowledges
                            .append("<resource>\n<id>%s</id>\n<Description>\n%s\n</Description>\n</resource>\n".formatted(
                                    knowledge.getResourceId(), simpleDescription));
                }
                // The main resource and its child resources are added whether or not a description
                // was written, so they stay attached to the skill.
                LazySkillResource resource = knowledge.getResource();
                resources.add(resource);
                List<LazySkillResource> childResources = knowledge.getChildResources();
                resources.addAll(childResources);
            }
            return "<resources>\n%s\n</resources>\n".formatted(refKnowledges.toString());
        }
        return null;
    }

    /**
     * Order in the set: declared knowledge ids, then the ids getAllReferencedKnowledgeIds returns
     * for each prompt-injection knowledge, then knowledges registered as sub-knowledge of this
     * skill. Later duplicates keep their first position.
     */
    private Set<String> getAllKnowledgeDefinitions() {
        Set<String> allSubKnowledges = new LinkedHashSet<>();

        // 1st- Embeded knowledge
        List<String> knowledgeDefinitions = skillDefinition.getKnowledgeDefinitions();
        if (knowledgeDefinitions != null && !knowledgeDefinitions.isEmpty()) {
            allSubKnowledges.addAll(knowledgeDefinitions);
        }
        // 1st - Embeded for prommpt
        Set<String> referenceKnowledgesForPrompt = getAllReferenceKnowledgesForPrompt();
        if (referenceKnowledgesForPrompt != null && !referenceKnowledgesForPrompt.isEmpty()) {
            KnowledgeLoader knowledgeLoader = getConfig().getLoaders().getKnowledgeLoader();
            for (String referenceKnowledge : referenceKnowledgesForPrompt) {
                KnowledgeBuilder knowledgeById = knowledgeLoader.getKnowledgeById(referenceKnowledge);
                if (knowledgeById == null) {
                    ExceptionHandler.process(
                            new IllegalArgumentException("Can't find knowledge by id %s".formatted(referenceKnowledge)));
                    continue;
                }
                // Only the ids this call returns are added, not the prompt-injection id itself
                // unless that call includes it.
                allSubKnowledges.addAll(knowledgeById.getAllReferencedKnowledgeIds());
            }
        }
        // Sub knowledge
        Set<KnowledgeBuilder> subKnowledgesForSkill = config.getLoaders().getKnowledgeLoader()
                .getSubKnowledgesForSkill(skillDefinition.getId());
        if (subKnowledgesForSkill != null && !subKnowledgesForSkill.isEmpty()) {
            allSubKnowledges.addAll(subKnowledgesForSkill.stream().map(KnowledgeBuilder::getId).toList());
        }
        return allSubKnowledges;
    }

    /**
     * Union of declared prompt references and knowledges registered for prompt injection under
     * this id, with declared ids first and duplicates dropped.
     */
    private Set<String> getAllReferenceKnowledgesForPrompt() {
        Set<String> allSubKnowledges = new LinkedHashSet<>();
        // 1st- Embeded knowledge
        List<String> referenceKnowledgesForPrompt = skillDefinition.getReferenceKnowledgesForPrompt();
        if (referenceKnowledgesForPrompt != null && !referenceKnowledgesForPrompt.isEmpty()) {
            allSubKnowledges.addAll(referenceKnowledgesForPrompt);
        }
        // Sub knowledge
        Set<KnowledgeBuilder> subKnowledgesForPromptInjection = config.getLoaders().getKnowledgeLoader()
                .getSubKnowledgesForSkillPromptInjection(skillDefinition.getId());
        if (subKnowledgesForPromptInjection != null && !subKnowledgesForPromptInjection.isEmpty()) {
            allSubKnowledges.addAll(subKnowledgesForPromptInjection.stream().map(KnowledgeBuilder::getId).toList());
        }
        return allSubKnowledges;
    }

    /**
     * For each resolvable child, a description-only skill is appended to the given list, and
     * Skills.formatAvailableSkills renders the whole list as text. The result is null when there
     * are no children.
     */
    private String getSkillDefs(List<Skill> skills) {

        Set<String> childSkillDefinitions = getAllChildSkillDefinitions();
        if (childSkillDefinitions != null && !childSkillDefinitions.isEmpty()) {
            SkillLoader skillLoader = config.getLoaders().getSkillLoader();
            AiAgentLoader aiAgentLoader = config.getLoaders().getAiAgentLoader();
            for (String id : childSkillDefinitions) {
                SkillBuilder skillBuilderById = skillLoader.getSkillBuilderById(id);
                if (skillBuilderById == null) {
                    // Find from agent loader
                    skillBuilderById = aiAgentLoader.getAgentBuilderById(id);
                }
                if (skillBuilderById == null) {
                    ExceptionHandler.process(new IllegalArgumentException("Can't find skill/agent by id %s".formatted(id)));
                    continue;
                }

                String description = skillBuilderById.getDescription();
                // A blank description is reported, but the child is still added to the index.
                if (StringUtils.isBlank(description)) {
                    ExceptionHandler
                            .process(new IllegalArgumentException("Can't find skill/agent description %s".formatted(id)));
                }

                // Generate dummy content
                Skill skill = skillBuilderById.buildDescriptionSkill();
                skills.add(skill);
            }
            return Skills.from(skills).formatAvailableSkills();
        }
        return null;
    }

    /**
     * Carries a fixed placeholder content string rather than the real prompt; the name matches
     * what the constructor gives the real skill.
     */
    private Skill buildDescriptionSkill() {
        return Skill.builder()
                .name(getSkillUniqueName())
                .description(skillDefinition.getDescription())
                .content("dummy for skill index building")
                .build();
    }

    /**
     * Merges the specifications of every resolved tool into one map and wraps it with
     * ToolUtils.createToolProvider. Returns null only when no tool ids exist; if ids exist but
     * none resolves, the provider is built from an empty map.
     */
    protected ToolProvider buildToolProvider(AssistantRuntimeConfiguration runtimeConfiguration,
            Supplier<AiServiceContext> contextSupplier) {
        Set<String> toolIds = getAllToolDefinitions();
        if (toolIds != null && !toolIds.isEmpty()) {
            ToolLoader toolLoader = config.getLoaders().getToolLoader();
            Map<ToolSpecification, Object> allToolSpecifications = new HashMap<>();
            for (String id : toolIds) {
                ToolBuilder tool = toolLoader.getToolInstance(id);
                if (tool == null) {
                    ExceptionHandler.process(new IllegalArgumentException("Can't find tool by id %s".formatted(id)));
                    continue;
                }

                Map<ToolSpecification, Object> toolSpecifications = tool.getToolSpecifications();
                if (toolSpecifications != null && !toolSpecifications.isEmpty()) {
                    // putAll lets a later tool replace an earlier one's entry for an equal
                    // ToolSpecification key; HashMap iteration order is not tied to the order of
                    // the tool ids.
                    allToolSpecifications.putAll(toolSpecifications);
                }
            }
            ToolProvider toolProvider = ToolUtils.createToolProvider(runtimeConfiguration, allToolSpecifications,
                    contextSupplier);

            return toolProvider;
        }
        return null;
    }

    /**
     * Declared tool ids first, then tools registered under this skill id, with duplicates dropped.
     */
    private Set<String> getAllToolDefinitions() {
        Set<String> allToolDefinitions = new LinkedHashSet<>();
        List<String> toolDefinitions = skillDefinition.getToolDefinitions();
        if (toolDefinitions != null && !toolDefinitions.isEmpty()) {
            allToolDefinitions.addAll(toolDefinitions);
        }

        Set<ToolBuilder> subToolsForSkill = config.getLoaders().getToolLoader()
                .getSubToolsForSkill(skillDefinition.getId());
        if (subToolsForSkill != null && !subToolsForSkill.isEmpty()) {
            allToolDefinitions.addAll(subToolsForSkill.stream().map(ToolBuilder::getId).toList());
        }
        return allToolDefinitions;
    }

    /**
     * Public entry point that starts with an empty set of visited ids.
     */
    public Map<String, Object> buildSkillDetails() {
        return buildSkillDetails(new HashSet<>());
    }

    /**
     * Builds a map with id, name, knowledgesEmbededToPrompt, knowledge, tool and childSkill; each
     * list is sorted case-insensitively so the output does not depend on loader order. Cycles are
     * cut by id. For A→B→A, A's childSkill holds B's details, and B's childSkill holds an empty
     * map for A.
     */
    private Map<String, Object> buildSkillDetails(Set<String> visited) {
        String id = getId();
        if (visited.contains(id)) {
            return Collections.emptyMap();
        }
        visited.add(id);

        LinkedHashMap<String, Object> details = new LinkedHashMap<>();

        details.put("id", id);
        details.put("name", getName());

        AssistantGlobalConfiguration conf = getConfig();
        AssistantLoaders loaders = conf.getLoaders();

        KnowledgeLoader knowledgeLoader = loaders.getKnowledgeLoader();

        ISkillDefinition def = getSkillDefinition();
        // embeded knowledges
        Set<String> knowledgeForPromptIds = new HashSet<>();
        List<String> referenceKnowledgesForPrompt = def.getReferenceKnowledgesForPrompt();
        if (referenceKnowledgesForPrompt != null && !referenceKnowledgesForPrompt.isEmpty()) {
            knowledgeForPromptIds.addAll(referenceKnowledgesForPrompt);
        }
        // Sub knowledge
        Set<KnowledgeBuilder> subKnowledgesForPromptInjection = knowledgeLoader
                .getSubKnowledgesForSkillPromptInjection(id);
        if (subKnowledgesForPromptInjection != null && !subKnowledgesForPromptInjection.isEmpty()) {
            knowledgeForPromptIds.addAll(
                    subKnowledgesForPromptInjection.stream().map(KnowledgeBuilder::getId).toList());
        }
        List<String> knowledgeForPromptList = new LinkedList<>(knowledgeForPromptIds);
        knowledgeForPromptList.sort(String.CASE_INSENSITIVE_ORDER);

        List<Object> knowledgeForPromptListObj = new LinkedList<>();
        // The list is placed in the map before it is filled; the map holds that same list, so the
        // entries added below appear in the result.
        details.put("knowledgesEmbededToPrompt", knowledgeForPromptListObj);

        for (String knowledgeId : knowledgeForPromptList) {
            KnowledgeBuilder knowledgeForPrompt = knowledgeLoader.getKnowledgeById(knowledgeId);
            if (knowledgeForPrompt == null) {
                ExceptionHandler
                        .process(new IllegalArgumentException("Can't find knowledge by id %s".formatted(knowledgeId)));
                continue;
            }
            knowledgeForPromptListObj.add(knowledgeForPrompt.buildKnowledgeDetails());
        }

        Set<String> knowledgeIds = new LinkedHashSet<>();
        List<String> knowledgeDefinitions = def.getKnowledgeDefinitions();
        if (knowledgeDefinitions != null && !knowledgeDefinitions.isEmpty()) {
            knowledgeIds.addAll(knowledgeDefinitions);
        }
        // Child knowledge for knowledge
        Set<KnowledgeBuilder> subKnowledgesForKnowledge = knowledgeLoader.getSubKnowledgesForKnowledge(id);
        if (subKnowledgesForKnowledge != null && !subKnowledgesForKnowledge.isEmpty()) {
            knowledgeIds.addAll(subKnowledgesForKnowledge.stream().map(KnowledgeBuilder::getId).toList());
        }

        // Child knowledge for skill
        Set<KnowledgeBuilder> subKnowledgesForSkill = knowledgeLoader.getSubKnowledgesForSkill(id);
        if (subKnowledgesForSkill != null && !subKnowledgesForSkill.isEmpty()) {
            knowledgeIds.addAll(subKnowledgesForSkill.stream().map(KnowledgeBuilder::getId).toList());
        }
        List<String> knowledgeList = new LinkedList<>(knowledgeIds);
        knowledgeList.sort(String.CASE_INSENSITIVE_ORDER);

        List<Object> knowledgeListObj = new LinkedList<>();
        details.put("knowledge", knowledgeListObj);

        for (String knowledgeId : knowledgeList) {
            KnowledgeBuilder knowledge = knowledgeLoader.getKnowledgeById(knowledgeId);
            if (knowledge == null) {
                ExceptionHandler
                        .process(new IllegalArgumentException("Can't find knowledge by id %s".formatted(knowledgeId)));
                continue;
            }
            knowledgeListObj.add(knowledge.buildKnowledgeDetails());
        }

        // Tools
        Set<String> toolIds = new HashSet<>();
        List<String> toolDefinitions = def.getToolDefinitions();
        if (toolDefinitions != null && !toolDefinitions.isEmpty()) {
            toolIds.addAll(toolDefinitions);
        }
        Set<ToolBuilder> subToolsForSkill = loaders.getToolLoader().getSubToolsForSkill(id);
        if (subToolsForSkill != null && !subToolsForSkill.isEmpty()) {
            toolIds.addAll(subToolsForSkill.stream().map(ToolBuilder::getId).toList());
        }
        List<String> toolList = new LinkedList<>(toolIds);
        toolList.sort(String.CASE_INSENSITIVE_ORDER);

        List<Object> toolListObj = new LinkedList<>();
        details.put("tool", toolListObj);

        for (String toolId : toolList) {
            ToolBuilder tool = loaders.getToolLoader().getToolInstance(toolId);
            if (tool == null) {
                ExceptionHandler.process(new IllegalArgumentException("Can't find tool by id %s".formatted(toolId)));
                continue;
            }
            toolListObj.add(tool.buildToolDetails());
        }

        // Child skills
        Set<String> childSkillDefIds = new HashSet<>();
        List<String> childSkillDefinitions = def.getChildSkillDefinitions();
        if (childSkillDefinitions != null && !childSkillDefinitions.isEmpty()) {
            childSkillDefIds.addAll(childSkillDefinitions);
        }
        Set<SkillBuilder> childSkillsForSkill = loaders.getSkillLoader().getChildSkillsForSkill(id);
        if (childSkillsForSkill != null && !childSkillsForSkill.isEmpty()) {
            childSkillDefIds.addAll(childSkillsForSkill.stream().map(SkillBuilder::getId).toList());
        }
        // Also includes skills registered under this id as a parent agent, a source
        // getAllChildSkillDefinitions does not consult.
        Set<SkillBuilder> childSkillsForAgent = loaders.getSkillLoader().getChildSkillsForAgent(id);
        if (childSkillsForAgent != null && !childSkillsForAgent.isEmpty()) {
            childSkillDefIds.addAll(childSkillsForAgent.stream().map(SkillBuilder::getId).toList());
        }
        Set<IAgentBuilder> childAgentsForParent = loaders.getAiAgentLoader().getChildAgentsForParent(id);
        if (childAgentsForParent != null && !childAgentsForParent.isEmpty()) {
            childSkillDefIds.addAll(childAgentsForParent.stream().map(IAgentBuilder::getId).toList());
        }
        List<String> childSkillList = new LinkedList<>(childSkillDefIds);
        childSkillList.sort(String.CASE_INSENSITIVE_ORDER);

        List<Object> childSkillListObj = new LinkedList<>();
        details.put("childSkill", childSkillListObj);

        for (String childSkillId : childSkillList) {
            Object detail = null;
            // Skills are tried first and share the visited set. Agents are resolved through
            // loaders.getAgentBuilder, and buildAgentDetails receives no visited set.
            SkillBuilder skillBuilderById = loaders.getSkillLoader().getSkillBuilderById(childSkillId);
            if (skillBuilderById != null) {
                detail = skillBuilderById.buildSkillDetails(visited);
            } else {
                IAgentBuilder agentBuilder = loaders.getAgentBuilder(childSkillId);
                if (agentBuilder != null) {
                    detail = agentBuilder.buildAgentDetails();
                }
            }

            // An empty map from a visited id is non-null, so it is still added; only ids no loader
            // resolves are logged and left out.
            if (detail != null) {
                childSkillListObj.add(detail);
            } else {
                log.error("Can't find skill with id [%s].".formatted(childSkillId));
            }
        }

        return details;
    }

}
