/*
 * Three assistant tools for inspecting and seeding the assistant. Two of them read the agent
 * loaders from the session's runtime configuration: one lists every loaded agent ID, the other
 * reports details for the requested IDs. The third gathers chat history JSON files from the given
 * file and folder paths, restores each into an AssistantStorage and stores it through the
 * HistoryManager singleton. It reports per-path and per-file outcomes rather than stopping at the
 * first error.
 */
package org.talend.studio.ai.assistant.extension.reserved.tool;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.talend.studio.ai.assistant.extension.agent.reserved.IAgentBuilder;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.modification.AssistantTaskSession;
import org.talend.studio.ai.assistant.extension.model.AssistantRuntime;
import org.talend.studio.ai.assistant.extension.model.IAssistantTaskSession;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantLoaders;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.tool.annotation.P;
import org.talend.studio.ai.assistant.extension.tool.annotation.Tool;
import org.talend.studio.ai.assistant.history.HistoryManager;
import org.talend.studio.ai.assistant.history.model.AssistantStorage;

public class AiAssistantDebugTools {
    
    @Tool(nameBundle = "org.talend.studio.ai.assistant", nameKey = "AiAssistantDebugTools.listAgents", value = {
            "Lists the IDs of all the agents loaded in the assistant.\n" })
    public Object listAgents(@AssistantRuntime IAssistantTaskSession session) {
        // The cast requires the runtime to pass an AssistantTaskSession; any other
        // IAssistantTaskSession fails here with ClassCastException.
        AssistantRuntimeConfiguration runtimeConfiguration = ((AssistantTaskSession) session).getRuntimeConfiguration();
        AssistantLoaders loaders = runtimeConfiguration.getGlobalConfig().getLoaders();
        
        return loaders.getAllAgentIds();
    }
    
    @Tool(nameBundle = "org.talend.studio.ai.assistant", nameKey = "AiAssistantDebugTools.getAgentDetails", value = {
            "Returns the details of agents by ID: their skills, tools, knowledge, listeners, activation detectors and child agents.\n" })
    public Object getAgentDetails(@AssistantRuntime IAssistantTaskSession session,
            @P("The agent IDs\n") List<String> agentIds) {
        AssistantRuntimeConfiguration runtimeConfiguration = ((AssistantTaskSession) session).getRuntimeConfiguration();
        AssistantLoaders loaders = runtimeConfiguration.getGlobalConfig().getLoaders();
        
        // One entry per requested ID, in request order; a repeated ID yields a repeated entry, and
        // an unknown one yields a message string instead of details.
        List<Object> result = new LinkedList<>();
        for (String agentId : agentIds) {
            IAgentBuilder agentBuilder = loaders.getAgentBuilder(agentId);
            if (agentBuilder == null) {
                result.add("Agent [%s] is not found.".formatted(agentId));
                continue;
            }
            result.add(agentBuilder.buildAgentDetails());
        }
        
        return result;
    }

    @Tool(nameBundle = "org.talend.studio.ai.assistant", nameKey = "AiAssistantDebugTools.importHistory", value = {
            "Imports chat history files, or the chat history files found in folders, into the chat history of the current project.\n" })
    public Object importHistory(@AssistantRuntime IAssistantTaskSession session,
            @P("The list of chat history file or folder paths.\n") List<String> paths) throws Throwable {
        // Only an absent or empty list is rejected outright; bad individual paths are reported in
        // the "failed" list instead.
        if (paths == null || paths.isEmpty()) {
            throw new IllegalArgumentException("No files found.");
        }
        
        // A set, so a file named directly and also found inside a listed folder is imported once
        // only, though the import order is then unspecified.
        Set<Path> jsonFiles = new HashSet<>();
        // A LinkedHashMap keeps "succeed" ahead of "failed" in the returned result.
        Map<String, Object> resultObj = new LinkedHashMap<>();
        List<Object> succeedList = new LinkedList<>();
        List<Object> failedList = new LinkedList<>();
        resultObj.put("succeed", succeedList);
        resultObj.put("failed", failedList);
        
        for (String path : paths) {
            File f = new File(path);
            if (!f.exists()) {
                failedList.add("Can't find file [" + path + "].");
                continue;
            }
            
            if (f.isDirectory()) {
                // Files.walk descends every level below the folder, and try-with-resources closes
                // the stream it holds open.
                try (Stream<Path> stream = Files.walk(f.toPath())) {
                   // The extension test ignores case, so "chat.JSON" is picked up; if the walk
                   // fails, none of that folder's files are added.
                   jsonFiles.addAll(stream.filter(Files::isRegularFile)
                            .filter(entry -> entry.toString().toLowerCase().endsWith(".json"))
                            .toList());
                } catch (Throwable e) {
                    failedList.add("Failed to scan folder [" + path + "].");
                }
            } else if (f.isFile() && Files.isRegularFile(f.toPath())) {
                jsonFiles.add(f.toPath());
            } else {
                failedList.add("Can't read file [" + path + "].");
            }
        }
        
        // With nothing to import, the result holds only the failures gathered while scanning.
        if (jsonFiles.isEmpty()) {
            return resultObj;
        }
        HistoryManager hm = HistoryManager.getInst();
        for (Path jsonFile : jsonFiles) {
            try {
                AssistantStorage assistantStorage = HistoryManager.restoreAssistantStorage(jsonFile.toFile());
                // A title "Weekly sync" becomes "[IMPORT] Weekly sync", marking imported chats.
                assistantStorage.setTitle("[IMPORT] %s".formatted(assistantStorage.getTitle()));
                
                // The storage name is "Imported_" followed by the chat ID, so importing the same
                // chat twice reuses that name.
                hm.store(assistantStorage, "Imported_%s".formatted(assistantStorage.getId()), assistantStorage.getAgentId());
                succeedList.add(jsonFile.toString());
            } catch (Throwable e) {
                failedList.add("Can't parse it to AssistantStorage: " + jsonFile.toString());
            }
        }
        
        return resultObj;
    }
}
