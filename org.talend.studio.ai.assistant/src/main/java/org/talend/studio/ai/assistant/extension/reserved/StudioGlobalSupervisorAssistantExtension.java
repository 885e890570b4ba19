/*
 * Registers the Studio assistant's built-in agents, activation detector, folder skill, tools,
 * knowledge resources and restorer by overriding the list getters of AbsAssistantExtension, and
 * each call builds new definition objects through their builders. Definitions refer to one another
 * only through string ids: the supervisor lists knowledge ids, the folder skill names its tool and
 * the project-info knowledge, and handbook knowledges name a parent skill or parent knowledge, so
 * these strings must stay identical across methods. The ExtensionUtils.debugLog flag adds the
 * debug agent and its activator. The project-information knowledge is computed by a supplier that
 * reads live workspace and ProjectManager state each time it runs.
 */
package org.talend.studio.ai.assistant.extension.reserved;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.talend.core.model.general.Project;
import org.talend.repository.ProjectManager;
import org.talend.studio.ai.assistant.extension.activation.ActivationDetectorDefinition;
import org.talend.studio.ai.assistant.extension.activation.IActivationDetectorDefinition;
import org.talend.studio.ai.assistant.extension.agent.IAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.ai.AiAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.ai.FileAiAgentDefinition;
import org.talend.studio.ai.assistant.extension.agent.supervisor.FileSupervisorAgentDefinition;
import org.talend.studio.ai.assistant.extension.knowledge.FileKnowledgeDefinition;
import org.talend.studio.ai.assistant.extension.knowledge.IKnowledgeDefinition;
import org.talend.studio.ai.assistant.extension.knowledge.KnowledgeDefinition;
import org.talend.studio.ai.assistant.extension.model.reserved.DefaultRestorer;
import org.talend.studio.ai.assistant.extension.register.AbsAssistantExtension;
import org.talend.studio.ai.assistant.extension.register.IRestorer;
import org.talend.studio.ai.assistant.extension.reserved.activation.DebugAgentActivator;
import org.talend.studio.ai.assistant.extension.reserved.tool.AiAssistantDebugTools;
import org.talend.studio.ai.assistant.extension.skill.FileSkillDefinition;
import org.talend.studio.ai.assistant.extension.skill.ISkillDefinition;
import org.talend.studio.ai.assistant.extension.tool.IToolDefinition;
import org.talend.studio.ai.assistant.extension.tool.ToolDefinition;
import org.talend.studio.ai.assistant.extension.tool.reserved.builtin.FolderAccessTool;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.ai.assistant.i18n.Messages;

public class StudioGlobalSupervisorAssistantExtension extends AbsAssistantExtension {

    /**
     * Prefix for prompt and knowledge files inside the bundle given to each builder; the trailing
     * slash is required because every path below is made by plain concatenation, e.g. ROOT_PATH +
     * "ChatSummary/ChatSummary.md".
     */
    public static final String ROOT_PATH = "resources/prompt/extension/";
    /**
     * Derived folders, so moving ROOT_PATH also moves the supervisor prompt and the whole Job
     * design handbook tree.
     */
    public static final String SUPERVISOR_ROOT_PATH = ROOT_PATH + "supervisor/";
    public static final String JOB_DESIGN_HANDBOOK_ROOT_PATH = ROOT_PATH + "JobDesignHandbook/";

    /**
     * Returns three agents, or four when ExtensionUtils.debugLog is set, in the order they are
     * added to the LinkedList: supervisor, title generator, optional debug agent, chat compress.
     */
    @Override
    public List<IAgentDefinition> getAgentDefinitions() {
        final List<IAgentDefinition> agent = new LinkedList<>();
        // The supervisor's id string is reused literally as a parent skill id by k_highlight,
        // k_studioUiDoc and k_jobDesignHandbook, so renaming it here means renaming it in
        // getKnowledgeDefinitions and buildStudioJobKnowledge too.
        agent.add(FileSupervisorAgentDefinition.builder()
                .setId("supervisor_globalSupervisor")
                .setName(Messages.getString("StudioGlobalSupervisorAssistantExtension.agent.globalSupervisor.qlikAnswers")) //$NON-NLS-1$
                .setDescription("Studio assistant\n") //$NON-NLS-1$
                .setRuleBundleId("org.talend.studio.ai.assistant")
                .setRuleContentPath(SUPERVISOR_ROOT_PATH + "SupervisorPlannerAgent.md") //$NON-NLS-1$
                .setKnowledgeIds(List.of("k_studioUiDoc", "k_jobDesignHandbook"))
                .build());
        // Title generator and chat compress are both built with builtin skills and builtin tools
        // switched off, so each runs only on its own prompt file.
        agent.add(FileAiAgentDefinition.builder()
                .setId(ID.AGENT_TITLE_GENERATOR)
                .setName(Messages.getString("StudioGlobalSupervisorAssistantExtension.agent_titleGenerator")) //$NON-NLS-1$
                .setDescription("Title Generator\n") //$NON-NLS-1$
                .setBundleId("org.talend.studio.ai.assistant")
                .setPromptPath(ROOT_PATH + "ChatSummary/ChatSummary.md") //$NON-NLS-1$
                .setIncludeBuiltinSkills(false)
                .setIncludeBuiltinTools(false)
                .build());
        // The debug agent is appended only while the static debug flag is on, which keeps it
        // paired with the debug activator registered under the same flag.
        if (ExtensionUtils.debugLog) {
            agent.addAll(getDebugAgentDefinitions());
        }

        agent.add(FileAiAgentDefinition.builder()
                .setId(ID.AGENT_CHAT_COMPRESS)
                .setName(Messages.getString("StudioGlobalSupervisorAssistantExtension.agent.chatCompress")) //$NON-NLS-1$
                .setDescription("Chat Compress\n") //$NON-NLS-1$
                .setBundleId("org.talend.studio.ai.assistant")
                .setPromptPath(ROOT_PATH + "ChatCompress/ChatCompress.md") //$NON-NLS-1$
                .setIncludeBuiltinSkills(false)
                .setIncludeBuiltinTools(false)
                .build());
        return agent;
    }

    /**
     * Builds the debug agent from an inline prompt supplier rather than a prompt file, and binds
     * it by id to ACTIVATOR_DEBUG and TOOL_DEBUG; both ids must be registered elsewhere in this
     * class for the references to match.
     */
    private List<IAgentDefinition> getDebugAgentDefinitions() {
        List<IAgentDefinition> agent = new LinkedList<>();

        agent.add(AiAgentDefinition.builder()
                .setId(ID.AGENT_DEBUG)
                .setName("Studio Debug Helper Agent")
                .setDescription("Provide debug tools for studio IDE self.\n")
                .setPromptSupplier(() -> "You are a debug assistant for studio IDE self.\n")
                .setActivationDetectors(List.of(ID.ACTIVATOR_DEBUG))
                .setToolIds(List.of(ID.TOOL_DEBUG))
                .build());

        return agent;
    }

    /**
     * Returns an empty list unless ExtensionUtils.debugLog is set; then it holds one detector
     * definition wrapping a new DebugAgentActivator under ACTIVATOR_DEBUG, the id the debug agent
     * names.
     */
    @Override
    public List<IActivationDetectorDefinition> getActivationDetectorDefinitions() {
        List<IActivationDetectorDefinition> defs = new LinkedList<>();

        if (ExtensionUtils.debugLog) {
            defs.add(ActivationDetectorDefinition.builder()
                    .setId(ID.ACTIVATOR_DEBUG)
                    .setDetectors(List.of(new DebugAgentActivator()))
                    .build());
        }

        return defs;
    }

    /**
     * Returns a single file-based skill whose text block description is passed as written; the
     * text block keeps a trailing newline because the closing quotes sit on their own line.
     */
    @Override
    public List<ISkillDefinition> getSkillDefinitions() {
        final List<ISkillDefinition> defs = new LinkedList<>();

        // Links the skill to its tool by TOOL_FOLDER_MANAGEMENT and to the computed
        // project-information knowledge by KNOWLEDGE_PROJECT_INFO, both of which are defined in
        // the two methods below.
        defs.add(FileSkillDefinition.builder()
                .setId(ID.SKILL_FOLDER_MANAGEMENT)
                .setName(Messages.getString("StudioGlobalSupervisorAssistantExtension.skill_fileFolderManagement")) //$NON-NLS-1$
                .setBundleId("org.talend.studio.ai.assistant")
                .setPromptPath(ROOT_PATH + "FileAccess/FileAccess.md") //$NON-NLS-1$
                .setDescription("""
                                The only way to work with files and folders: list and search files by name or content. Use it to locate a file before reading it.
                                Provides information on current and referenced projects, including the source code project information for Job and Route.
                                Studio Item files (the .item/.properties pair under a project folder) are owned by their corresponding agent or skill: route item read/update requests there; this skill touches them only for lookup (e.g. resolving an Item by label) or as fallback when no agent or skill covers the item.
                                All other files and folders — inside or outside the workspace, e.g. file paths configured in Job nodes — can be listed, searched and read directly, no special restriction.
                                """)
                .setToolIds(List.of(ID.TOOL_FOLDER_MANAGEMENT))
                .setReferenceKnowledgesForPrompt(List.of(ID.KNOWLEDGE_PROJECT_INFO))
                .build());

        return defs;
    }

    /**
     * Registers two tool definitions; the debug tool is added regardless of
     * ExtensionUtils.debugLog, while only the debug agent and activator depend on that flag.
     */
    @Override
    public List<IToolDefinition> getToolDefinitions() {
        final List<IToolDefinition> tools = new LinkedList<>();
        tools.add(ToolDefinition.builder()
                .setId(ID.TOOL_DEBUG)
                .setTools(List.of(new AiAssistantDebugTools()))
                .build());
        // The prefix calculator ignores its argument m and returns the same constant, so every
        // tool method produced from FolderAccessTool gets the prefix "FolderAccessTool".
        tools.add(ToolDefinition.builder()
                .setId(ID.TOOL_FOLDER_MANAGEMENT)
                .setTools(List.of(new FolderAccessTool()))
                .setToolIdPrefixCalculator(m -> "FolderAccessTool")
                .build());
        return tools;
    }

    /**
     * Collects the computed project-info knowledge, two file-based top-level knowledges and then
     * the handbook tree appended by buildStudioJobKnowledge, in that order.
     */
    @Override
    public List<IKnowledgeDefinition> getKnowledgeDefinitions() {
        final List<IKnowledgeDefinition> defs = new LinkedList<>();

        // The content supplier is a method reference, so the project text is rebuilt whenever the
        // supplier is invoked and reflects the current project at that moment rather than the one
        // open when definitions were built.
        defs.add(KnowledgeDefinition.builder()
                .setResourceId(ID.KNOWLEDGE_PROJECT_INFO)
                .setSimpleDescription("Provides current and referenced project information including the source code project information of Job and Route.\n")
                .setContentSupplier(this::buildProjectInformation)
                .build());

        // This resource id is a literal not held in ID, so any other code that refers to it must
        // use the same string.
        defs.add(FileKnowledgeDefinition.builder()
                .setResourceId("k_highlight")
                .setSimpleDescription("""
                                Provides studio highlight features, available capabilities and limitations.
                                Tells the user what you can do.
                                """)
                .setBundleId("org.talend.studio.ai.assistant")
                .setContentFilePath(ROOT_PATH + "Highlight/HighlightKnowledge.md") //$NON-NLS-1$
                .setParentSkillIds(List.of("supervisor_globalSupervisor"))
                .build());

        // k_studioUiDoc names k_jobDesignHandbook as a child, and the handbook in turn names
        // k_studioUiDoc as a child, so each resource points to the other in both directions.
        defs.add(FileKnowledgeDefinition.builder()
                .setResourceId("k_studioUiDoc")
                .setSimpleDescription("""
                                Talend Studio UI guide: what each UI element is, how to use it, where to find/open it.
                                MANDATORY GATE (overrides all other rules; triggered by YOUR OUTPUT, not by the user's question): if any part of your answer - including fixes, recommendations, how-to or next steps - would name or describe a Studio UI element or navigation (perspective, view, editor, menu, dialog, wizard, button, field, preference page, repository node, click path, shortcut), you MUST read this resource BEFORE writing it. Reuse only wording that literally exists here; if what you need is missing, drop that UI instruction and say the UI details are unavailable. Never guess, infer or invent UI.
                                """)
                .setBundleId("org.talend.studio.ai.assistant")
                .setContentFilePath(ROOT_PATH + "Knowledge/StudioUiDoc.md") //$NON-NLS-1$
                .setParentSkillIds(List.of("supervisor_globalSupervisor"))
                .setChildKnowledges(List.of("k_jobDesignHandbook"))
                .build());

        buildStudioJobKnowledge(defs);

        return defs;
    }

    /**
     * Appends the Job design handbook as a tree: the master index hangs from the supervisor skill,
     * ten topic knowledges name the index as parent, and two setup references name the Studio
     * setup entry as parent, giving a second level beneath it.
     */
    private void buildStudioJobKnowledge(final List<IKnowledgeDefinition> defs) {
        // Master index of the Job design handbook
        defs.add(FileKnowledgeDefinition.builder()
                .setResourceId("k_jobDesignHandbook")
                .setSimpleDescription("Talend Studio Job design handbook: fundamentals, configuration, and best practices for building and maintaining Jobs, Routes, Joblets and Routelets. Also covers Studio setup, Project Settings and Studio Preferences.\n")
                .setBundleId("org.talend.studio.ai.assistant")
                .setContentFilePath(JOB_DESIGN_HANDBOOK_ROOT_PATH + "JobDesignHandbook.md")
                .setParentSkillIds(List.of("supervisor_globalSupervisor"))
                .setChildKnowledges(List.of("k_studioUiDoc"))
                .build());

        // Entry point: Studio setup configuration
        defs.add(FileKnowledgeDefinition.builder()
                .setResourceId(ID.KNOWLEDGE_JDH_STUDIO_SETUP)
                .setSimpleDescription("Studio setup: overview, launching and licensing, connection management (TAC / Talend Cloud), and global Studio configuration (features, external modules/software).\n")
                .setBundleId("org.talend.studio.ai.assistant")
                .setContentFilePath(JOB_DESIGN_HANDBOOK_ROOT_PATH + "StudioSetup/StudioSetup.md")
                .setParentKnowledgeIds(List.of("k_jobDesignHandbook"))
                .build());
        
        // Project Settings and Studio Preferences both point to KNOWLEDGE_JDH_STUDIO_SETUP rather
        // than to the master index, so they sit one level deeper than the other topics.
        defs.add(FileKnowledgeDefinition.builder()
                .setResourceId(ID.KNOWLEDGE_JDH_PROJECT_SETTINGS)
                .setSimpleDescription("Project Settings reference: every configuration page under Project Settings (build, Java/Maven/Docker templates, version/status management, Job Settings, Stats & Logs, Context settings, security, and more).\n")
                .setBundleId("org.talend.studio.ai.assistant")
                .setContentFilePath(JOB_DESIGN_HANDBOOK_ROOT_PATH + "StudioSetup/ProjectSettings.md")
                .setParentKnowledgeIds(List.of(ID.KNOWLEDGE_JDH_STUDIO_SETUP))
                .build());

        // Its file sits in the same StudioSetup folder as the Studio setup entry and Project
        // Settings, matching its place under that parent.
        defs.add(FileKnowledgeDefinition.builder()
                .setResourceId(ID.KNOWLEDGE_JDH_STUDIO_PREFERENCES)
                .setSimpleDescription("Studio Preferences reference: every machine-level preference page under Window > Preferences > Talend (Java interpreter, Run/Debug, Artifact Repository, Palette, ...).\n")
                .setBundleId("org.talend.studio.ai.assistant")
                .setContentFilePath(JOB_DESIGN_HANDBOOK_ROOT_PATH + "StudioSetup/StudioPreferences.md")
                .setParentKnowledgeIds(List.of(ID.KNOWLEDGE_JDH_STUDIO_SETUP))
                .build());

        // Job fundamentals
        defs.add(FileKnowledgeDefinition.builder()
                .setResourceId(ID.KNOWLEDGE_JDH_JOB_FUNDAMENTALS)
                .setSimpleDescription("Job design fundamentals: what a Job design is, creating a Job (from scratch, from a template, or via the Job creation API), naming rules, and Route design basics.\n")
                .setBundleId("org.talend.studio.ai.assistant")
                .setContentFilePath(JOB_DESIGN_HANDBOOK_ROOT_PATH + "JobDesignFundamentals.md")
                .setParentKnowledgeIds(List.of("k_jobDesignHandbook"))
                .build());

        // Component and schema configuration
        defs.add(FileKnowledgeDefinition.builder()
                .setResourceId(ID.KNOWLEDGE_JDH_COMPONENT_SCHEMA)
                .setSimpleDescription("Component and Schema configuration: Palette, Component View (Basic/Advanced settings, View, Documentation), Schema editor and dynamic Schema, Built-In vs. Repository property type.\n")
                .setBundleId("org.talend.studio.ai.assistant")
                .setContentFilePath(JOB_DESIGN_HANDBOOK_ROOT_PATH + "ComponentAndSchemaConfiguration.md")
                .setParentKnowledgeIds(List.of("k_jobDesignHandbook"))
                .build());

        // Connections and flow control
        defs.add(FileKnowledgeDefinition.builder()
                .setResourceId(ID.KNOWLEDGE_JDH_CONNECTIONS_FLOW)
                .setSimpleDescription("Connections and flow control: Row/Iterate/Trigger connections, parallelization, and checkpoints on trigger connections.\n")
                .setBundleId("org.talend.studio.ai.assistant")
                .setContentFilePath(JOB_DESIGN_HANDBOOK_ROOT_PATH + "ConnectionsAndFlowControl.md")
                .setParentKnowledgeIds(List.of("k_jobDesignHandbook"))
                .build());

        // Context and variables
        defs.add(FileKnowledgeDefinition.builder()
                .setResourceId(ID.KNOWLEDGE_JDH_CONTEXT_VARIABLES)
                .setSimpleDescription("Context and variables: Context Groups, multi-environment management, Implicit Context Load, and component global variables (NB_LINE, ERROR_MESSAGE, ...).\n")
                .setBundleId("org.talend.studio.ai.assistant")
                .setContentFilePath(JOB_DESIGN_HANDBOOK_ROOT_PATH + "ContextAndVariables.md")
                .setParentKnowledgeIds(List.of("k_jobDesignHandbook"))
                .build());

        // Code, dependencies and external resources
        defs.add(FileKnowledgeDefinition.builder()
                .setResourceId(ID.KNOWLEDGE_JDH_CODE_DEPENDENCIES)
                .setSimpleDescription("Code dependencies and external resources: Routine/module/jar dependencies on Jobs and Routes, resource files, SQLBuilder, and the Use Output Stream feature.\n")
                .setBundleId("org.talend.studio.ai.assistant")
                .setContentFilePath(JOB_DESIGN_HANDBOOK_ROOT_PATH + "CodeDependenciesAndResources.md")
                .setParentKnowledgeIds(List.of("k_jobDesignHandbook"))
                .build());

        // Advanced design patterns
        defs.add(FileKnowledgeDefinition.builder()
                .setResourceId(ID.KNOWLEDGE_JDH_ADVANCED_PATTERNS)
                .setSimpleDescription("Advanced design patterns: Joblet and Routelet design, data flow mapping (tMap, tXMLMap, tAggregateRow), and Change Data Capture (CDC).\n")
                .setBundleId("org.talend.studio.ai.assistant")
                .setContentFilePath(JOB_DESIGN_HANDBOOK_ROOT_PATH + "AdvancedDesignPatterns.md")
                .setParentKnowledgeIds(List.of("k_jobDesignHandbook"))
                .build());

        // Documentation, metadata and Routines
        defs.add(FileKnowledgeDefinition.builder()
                .setResourceId(ID.KNOWLEDGE_JDH_DOCUMENTATION_METADATA)
                .setSimpleDescription("Job documentation and metadata: adding notes to a Job design, generating Job/Route documentation, managing metadata connections, and Routines (System and User).\n")
                .setBundleId("org.talend.studio.ai.assistant")
                .setContentFilePath(JOB_DESIGN_HANDBOOK_ROOT_PATH + "DocumentationAndMetadata.md")
                .setParentKnowledgeIds(List.of("k_jobDesignHandbook"))
                .build());

        // Run, debug and monitoring
        defs.add(FileKnowledgeDefinition.builder()
                .setResourceId(ID.KNOWLEDGE_JDH_RUN_DEBUG)
                .setSimpleDescription("Run, debug and execution: Run view (Basic Run, Advanced settings, Stats & Logs), Debug mode, exception handling components, and the Activity Monitoring Console (AMC).\n")
                .setBundleId("org.talend.studio.ai.assistant")
                .setContentFilePath(JOB_DESIGN_HANDBOOK_ROOT_PATH + "RunDebugAndExecution.md")
                .setParentKnowledgeIds(List.of("k_jobDesignHandbook"))
                .build());

        // Management and deployment
        defs.add(FileKnowledgeDefinition.builder()
                .setResourceId(ID.KNOWLEDGE_JDH_MANAGEMENT_DEPLOYMENT)
                .setSimpleDescription("Job management and deployment: versioning Jobs/Routes/Services, import/export, publishing to Talend Administration Center / Talend Cloud, and Git integration.\n")
                .setBundleId("org.talend.studio.ai.assistant")
                .setContentFilePath(JOB_DESIGN_HANDBOOK_ROOT_PATH + "ManagementAndDeployment.md")
                .setParentKnowledgeIds(List.of("k_jobDesignHandbook"))
                .build());

        // Best practices
        defs.add(FileKnowledgeDefinition.builder()
                .setResourceId(ID.KNOWLEDGE_JDH_BEST_PRACTICES)
                .setSimpleDescription("Job design best practices: naming conventions, parent/child Job and Joblet reuse strategies, performance tuning, and team collaboration guidelines.\n")
                .setBundleId("org.talend.studio.ai.assistant")
                .setContentFilePath(JOB_DESIGN_HANDBOOK_ROOT_PATH + "BestPractices.md")
                .setParentKnowledgeIds(List.of("k_jobDesignHandbook"))
                .build());
    }

    /**
     * Builds the text behind KNOWLEDGE_PROJECT_INFO: workspace folder, current project name, mode
     * and folder, any referenced projects, then fixed guidance on where generated Job and Route
     * sources live under the project's poms folder.
     */
    private String buildProjectInformation() {
        final StringBuilder info = new StringBuilder();
        ProjectManager instance = ProjectManager.getInstance();
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

        // These stay null when no current project exists; String.formatted then writes the word
        // null inside the brackets, e.g. "Current Project: [null]."
        String projectName = null;
        String projectPath = null;
        String projectType = null;

        Project currentProject = instance.getCurrentProject();
        if (currentProject != null) {
            projectName = currentProject.getTechnicalLabel();
            // Mode is reduced to two labels taken from isLocal(): true gives "Local Project",
            // anything else gives "Remote Project".
            projectType = currentProject.isLocal() ? "Local Project" : "Remote Project";

            projectPath = getProjectPath(currentProject);
        }

        // Starts empty so that, with a null or empty referenced list, the %s slot in the final
        // text is filled with nothing and only a blank line remains.
        String refProjectStr = "";
        final StringBuilder refProjects = new StringBuilder();
        List<Project> allReferencedProjects = instance.getAllReferencedProjects();
        if (allReferencedProjects != null && !allReferencedProjects.isEmpty()) {
            // One line per referenced project, e.g. a project labelled REF stored at /ws/REF
            // yields "Referenced Project: [REF], Folder: [/ws/REF]."; the folder reads null when
            // getProjectPath cannot resolve it.
            for (Project project : allReferencedProjects) {
                refProjects.append("Referenced Project: [%s], Folder: [%s].\n"
                        .formatted(project.getTechnicalLabel(), getProjectPath(project)));
            }
            // The search hint is added only when at least one referenced project exists, placed
            // after all the per-project lines.
            refProjectStr = "%sAn item may belong to the current project or to any referenced project, so search in the referenced project folder paths as well when it is not found in the current project.\n".formatted(refProjects.toString());
        }

        // The five placeholders are filled in order with workspace location, project name, mode,
        // project folder and the referenced-project block; toPortableString gives the paths with
        // forward slashes on every platform.
        info.append(("Workspace Folder: [%s].\nCurrent Project: [%s].\nCurrent Project Mode: [%s].\nCurrent Project Folder: [%s].\n%s\n"
                + "Generated Source Code of Jobs and Routes:\n- Root folder: [<Project Folder>/poms/].\n- Each Job or Route is generated into its own Maven project folder, which is nested somewhere under [<Project Folder>/poms/], never directly in it.\n- That folder name starts with the Job or Route name followed by \'_\', but its letter case may differ, so ALWAYS match it case-insensitively.\n- To locate it, recursively and case-insensitively search under [<Project Folder>/poms/] for such a folder instead of guessing the full path.\n").formatted(root.getLocation().toPortableString(), projectName, projectType, projectPath, refProjectStr));

        return info.toString();
    }

    /**
     * Resolves a project's folder through the Eclipse resource project bound to its EMF project,
     * returning null for a null project, a missing resource project or a resource project whose
     * location is null.
     */
    private String getProjectPath(Project project) {
        if (project == null) {
            return null;
        }
        IProject resourceProject = ProjectManager.getInstance().getResourceProject(project.getEmfProject());
        if (resourceProject != null && resourceProject.getLocation() != null) {
            return resourceProject.getLocation().toPortableString();
        }
        return null;
    }

    /**
     * Returns an immutable one-element list holding a new DefaultRestorer on each call.
     */
    @Override
    public List<IRestorer> getRestorers() {
        return List.of(new DefaultRestorer());
    }

    /**
     * Central ids shared between the getters above; each value must stay equal wherever an agent,
     * skill, tool or knowledge refers to it, and several ids used above are written as literals
     * rather than kept here.
     */
    public static class ID {

        public static final String AGENT_DEBUG = "agent_debug";

        public static final String AGENT_CHAT_COMPRESS = "agent_chat_compress";

        /**
         * Used both as the detector definition id and as the activation detector named by the
         * debug agent.
         */
        public static final String ACTIVATOR_DEBUG = "activator.debug";

        public static final String AGENT_TITLE_GENERATOR = "agent_titleGenerator";

        public static final String SKILL_FOLDER_MANAGEMENT = "skill_fileFolderManagement";

        public static final String TOOL_DEBUG = "tool.debug";

        /**
         * Links the folder skill to the tool definition that wraps FolderAccessTool.
         */
        public static final String TOOL_FOLDER_MANAGEMENT = "tool.folderManagement";

        public static final String KNOWLEDGE_PROJECT_INFO = "k_projectInfo";

        /**
         * The handbook ids follow the pattern of the parent id plus a suffix, e.g. studio setup
         * children extend k_jobDesignHandbook_studioSetup, mirroring the parent links set in
         * buildStudioJobKnowledge.
         */
        public static final String KNOWLEDGE_JDH_STUDIO_SETUP = "k_jobDesignHandbook_studioSetup";
        public static final String KNOWLEDGE_JDH_PROJECT_SETTINGS = "k_jobDesignHandbook_studioSetup_projectSettings";
        public static final String KNOWLEDGE_JDH_STUDIO_PREFERENCES = "k_jobDesignHandbook_studioSetup_preferences";
        public static final String KNOWLEDGE_JDH_JOB_FUNDAMENTALS = "k_jobDesignHandbook_jobFundamentals";
        public static final String KNOWLEDGE_JDH_COMPONENT_SCHEMA = "k_jobDesignHandbook_componentAndSchema";
        public static final String KNOWLEDGE_JDH_CONNECTIONS_FLOW = "k_jobDesignHandbook_connectionsAndFlowControl";
        public static final String KNOWLEDGE_JDH_CONTEXT_VARIABLES = "k_jobDesignHandbook_contextAndVariables";
        public static final String KNOWLEDGE_JDH_CODE_DEPENDENCIES = "k_jobDesignHandbook_codeDependencies";
        public static final String KNOWLEDGE_JDH_ADVANCED_PATTERNS = "k_jobDesignHandbook_advancedDesignPatterns";
        public static final String KNOWLEDGE_JDH_DOCUMENTATION_METADATA = "k_jobDesignHandbook_documentationAndMetadata";
        public static final String KNOWLEDGE_JDH_RUN_DEBUG = "k_jobDesignHandbook_runDebugAndExecution";
        public static final String KNOWLEDGE_JDH_MANAGEMENT_DEPLOYMENT = "k_jobDesignHandbook_managementAndDeployment";
        public static final String KNOWLEDGE_JDH_BEST_PRACTICES = "k_jobDesignHandbook_bestPractices";
    }

}
