/*
 * Loads the assistant's extensions with debug logging forced on. It then checks that the debug
 * agent is recommended only when the input holds "/DEBUG", and that its tools answer: listing
 * agents, describing a known and an unknown agent, and importing an exported chat file next to a
 * file that does not exist. Debug mode is set by swapping a static flag and clearing the service's
 * cached configuration through reflection; both are put back afterwards, and the focused input is
 * restored too.
 */
package org.talend.studio.ai.assistant.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talend.studio.ai.assistant.it.ToolCalls.json;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talend.studio.ai.assistant.AssistantITSupport;
import org.talend.studio.ai.assistant.AssistantITSupport.RecordingUi;
import org.talend.studio.ai.assistant.AssistantITSupport.ThrowingSupplier;
import org.talend.studio.ai.assistant.api.assistant.IAssistant;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.ai.assistant.history.HistoryManager;
import org.talend.studio.ai.assistant.history.model.AssistantStorage;
import org.talend.studio.ai.assistant.service.AiAssistantService;
import org.talend.studio.ai.assistant.service.FocusedItems;

/**
 * The debug agent: added by the built-in extension when debug logging is on (-DaiAssistant.debug=true), recommended
 * by its activation detector when the input holds "/debug", and its tools.
 */
class DebugAgentIT {

    private static final String DEBUG_AGENT = "agent_debug";

    /**
     * Runs the action with the assistant's extensions loaded as with -DaiAssistant.debug=true: the built-in extension
     * reads ExtensionUtils.debugLog (set from that property when the class loads) as the service loads the extensions
     * into its configuration, which it keeps. The configuration of the other tests is put back afterwards.
     */
    private static <T> T withDebugOn(ThrowingSupplier<T> action) throws Throwable {
        // globalConfig is private, so reflection is used to read and clear it.
        Field loaded = AiAssistantService.class.getDeclaredField("globalConfig");
        loaded.setAccessible(true);
        AiAssistantService service = AiAssistantService.get();
        Object defaultConfig = loaded.get(service);
        boolean defaultDebug = ExtensionUtils.debugLog;
        ExtensionUtils.debugLog = true;
        // With no cached configuration, the service loads the extensions again, this time seeing
        // debugLog set to true.
        loaded.set(service, null);
        try {
            return action.get();
        } finally {
            // The flag and the saved configuration are put back even when the action throws.
            ExtensionUtils.debugLog = defaultDebug;
            loaded.set(service, defaultConfig);
        }
    }

    /** The question to the supervisor whose answer is the debug agent's answer to the request. */
    private static String askDebugAgent(IAssistant supervisor, String request) throws Throwable {
        // The "/debug" prefix makes the detector recommend the debug agent; the rest asks for a
        // one-task plan that runs it with the request as its "request" argument, and the reply is
        // the agent's answer.
        return supervisor.handleQuestion("/debug call makePlan " + json("plan", Map.of("agentTasks", List.of(Map.of("agentName",
                DEBUG_AGENT, "arguments", List.of(Map.of("paramName", "request", "paramValue", request)))))));
    }

    @Test
    void debugInputRecommendsTheDebugAgentWhoseToolsWork() throws Throwable {
        AssistantITSupport.gateway();
        // The temporary directory holds one exported chat; its "none.json" sibling is never
        // written, so importing it fails.
        Path exported = Files.createTempDirectory("it-debug");
        AssistantStorage chat = new AssistantStorage("it-exported-chat", AssistantITSupport.SUPERVISOR);
        chat.setTitle("Exported chat");
        ExtensionUtils.objMapper.writeValue(exported.resolve("chat.json").toFile(), chat);
        FocusedItems focus = AiAssistantService.get().getFocusedItems();
        // Kept so the shared focus can be restored after the test.
        Object input = focus.getInput();
        withDebugOn(() -> {
            IAssistant supervisor = AssistantITSupport.createAssistant(AssistantITSupport.SUPERVISOR, new RecordingUi());
            try {
                AssistantRuntimeConfiguration config = (AssistantRuntimeConfiguration) supervisor.getRuntimeConfig();
                focus.setInput("What is loaded?");
                // Plain input does not bring in the debug agent.
                assertFalse(config.calcAllRecommendedAgentIds().contains(DEBUG_AGENT));
                focus.setInput("/DEBUG what is loaded?");
                // Upper-case "/DEBUG" does, so the match ignores case.
                assertTrue(config.calcAllRecommendedAgentIds().contains(DEBUG_AGENT));

                String agents = askDebugAgent(supervisor, "call listAgents {}");
                // The tool result lists both the debug agent and the supervisor.
                assertTrue(agents.startsWith("Result of AiAssistantDebugTools__listAgents: [") && agents.contains(DEBUG_AGENT)
                        && agents.contains(AssistantITSupport.SUPERVISOR), agents);
                String details = askDebugAgent(supervisor, "call getAgentDetails " + json("agentIds", List.of(DEBUG_AGENT, "agent_none")));
                // The unknown id is reported inside the result, next to the debug agent's details.
                assertTrue(details.contains("tool.debug") && details.contains("Agent [agent_none] is not found."), details);
                String imported = askDebugAgent(supervisor, "call importHistory "
                        + json("paths", List.of(exported.toString(), exported.resolve("none.json").toString())));
                // The import result lists the path that was found under "succeed" and a message
                // for the other path under "failed".
                assertEquals("Result of AiAssistantDebugTools__importHistory: " + json("succeed", List.of(exported.resolve("chat.json")
                        .toString()), "failed", List.of("Can't find file [" + exported.resolve("none.json") + "].")), imported);
                // In the supervisor's history, the imported chat's title gains an "[IMPORT] "
                // prefix.
                assertTrue(HistoryManager.getInst().getHistory(AssistantITSupport.SUPERVISOR).toString()
                        .contains("title=[IMPORT] Exported chat"));
            } finally {
                supervisor.dispose();
                // Restores the focused input whatever the outcome.
                focus.setInput(input);
            }
            // The supplier needs a return value; nothing uses it.
            return null;
        });
    }
}
