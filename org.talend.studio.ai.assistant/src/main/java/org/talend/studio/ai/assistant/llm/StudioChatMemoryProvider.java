/*
 * Keeps the chat state of one AI assistant agent. This state is the LangChain4j chat memories
 * keyed by id, plus the user, AI, clarification, file-permission, modification and agentic-tree
 * records that the chat view shows. Providers form a tree of keyed child providers and unkeyed
 * temp providers, and store() turns the whole tree into nested maps of JSON strings that restore()
 * reads back. Window memories share one in-memory store and sit behind a proxy that sanitizes and
 * wraps messages on add and can append a progress prompt on read once tool calls reach the
 * configured limit. changedTimestamp and savedTimestamp, compared recursively in isChanged, tell
 * callers whether the tree needs saving.
 */
package org.talend.studio.ai.assistant.llm;

import com.fasterxml.jackson.core.type.TypeReference;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.ChatMessageDeserializer;
import dev.langchain4j.data.message.ChatMessageSerializer;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.memory.ChatMemory;
import dev.langchain4j.memory.chat.ChatMemoryProvider;
import dev.langchain4j.memory.chat.MessageWindowChatMemory;
import dev.langchain4j.store.memory.chat.InMemoryChatMemoryStore;

import java.lang.reflect.Proxy;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.StringUtils;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.ui.runtime.service.IAiAssistantService;
import org.talend.studio.ai.assistant.AiAssistantConst;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.ResponseModel;
import org.talend.studio.ai.assistant.extension.model.ChatFilePermission;
import org.talend.studio.ai.assistant.extension.model.Clarification;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.ai.assistant.history.model.ChatAgenticTree;
import org.talend.studio.ai.assistant.history.model.ChatAiText;
import org.talend.studio.ai.assistant.history.model.ChatClarification;
import org.talend.studio.ai.assistant.history.model.ChatUserText;
import org.talend.studio.ai.assistant.history.model.DisplayedMessage;
import org.talend.studio.ai.assistant.history.model.ModificationsReview;
import org.talend.studio.ai.assistant.pref.CommonAiPreferences;

public class StudioChatMemoryProvider implements ChatMemoryProvider {

    /**
     * Formats the fallback agent id from the local time of day, so 14:05:09 becomes 14_05_09. Two
     * providers created in the same second without an id therefore get the same id.
     */
    private static final DateTimeFormatter AGENT_ID_TIME_FORMATTER = DateTimeFormatter.ofPattern("HH_mm_ss");

    /**
     * Keys of the map built by store() and read by restore(). Changing a value means maps stored
     * earlier are no longer found under the new key.
     */
    public static final String AGENT_ID = "agentId";
    public static final String USER_MESSAGES = "userMessages";
    public static final String AI_MESSAGES = "aiMessages";
    public static final String MODIFICATIONS = "modifications";
    public static final String MEMORIES = "memories";
    public static final String CHILD_PROVIDERS = "childProviders";
    public static final String TEMP_PROVIDERS = "tempProviders";
    public static final String CLARIFICATION_MESSAGES = "clarificationMessages";
    public static final String FILE_PERMISSION_MESSAGES = "filePermissionMessages";
    public static final String AGENTIC_TREES = "agenticTrees";

    /**
     * Never null after construction, because a null argument is replaced with the time-based id.
     */
    private String agentId;

    /**
     * Backing store of the window memories built in get(), keyed by memory id. reset() swaps in a
     * fresh instance.
     */
    private InMemoryChatMemoryStore memoryStore = new InMemoryChatMemoryStore();
    /**
     * A ConcurrentHashMap, so computeIfAbsent in get() creates at most one memory per key.
     */
    private Map<Object, ChatMemory> memories = new ConcurrentHashMap<>();
    /**
     * Display records that are not sent to the model. store() serializes them and
     * getDisplayedMessages() merges them into one timeline.
     */
    private List<ChatUserText> userMessages = new LinkedList<>();
    private List<ChatAiText> aiMessages = new LinkedList<>();
    private LinkedList<ModificationsReview> modifications = new LinkedList<>();
    /**
     * Keyed by agent id, and getChildProvider uses computeIfAbsent, so there is at most one child
     * per id.
     */
    private Map<String, StudioChatMemoryProvider> childProviders = new ConcurrentHashMap<>();
    /**
     * Kept in creation order and may repeat agent ids. store() writes each of them even when it is
     * empty.
     */
    private List<StudioChatMemoryProvider> tempProviders = new CopyOnWriteArrayList<>();
    private LinkedList<StudioClarificationMessage> clarificationMessages = new LinkedList<>();
    private LinkedList<ChatFilePermission> filePermissionMessages = new LinkedList<>();
    private LinkedList<ChatAgenticTree> agenticTrees = new LinkedList<>();

    /**
     * Set to the current time on tracked changes, and isChanged compares it with savedTimestamp.
     * Both start equal, so a fresh provider counts as unchanged.
     */
    private volatile long changedTimestamp = System.currentTimeMillis();
    private volatile long savedTimestamp = changedTimestamp;

    // Weakly tracked live providers, reset by the shutdown hook below
    private static final Set<StudioChatMemoryProvider> INSTANCES = Collections
            .newSetFromMap(new WeakHashMap<StudioChatMemoryProvider, Boolean>());

    static {
        // On JVM exit each provider still reachable through INSTANCES is reset, which drops its
        // memories, children and records.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (StudioChatMemoryProvider provider : INSTANCES) {
                if (provider != null) {
                    provider.reset();
                }
            }
        }));
    }

    /**
     * @deprecated Always create child and temp provider via {@link #getChildProvider(String)} and
     * {@link #createTempProvider(String)}
     */
    @Deprecated
    public StudioChatMemoryProvider(String agentId) {
        // The set holds providers weakly, so registering here does not keep this provider alive.
        INSTANCES.add(this);
        this.agentId = agentId != null ? agentId : buildAgentIdFromCurrentTime();
    }

    private String buildAgentIdFromCurrentTime() {
        return LocalTime.now().format(AGENT_ID_TIME_FORMATTER);
    }

    public String getAgentId() {
        return agentId;
    }

    /**
     * Rebuilds a provider tree from a map produced by store(). Each JSON list is parsed on its
     * own: a blank or missing entry is skipped, and a parse failure goes to ExceptionHandler, so a
     * damaged section loses only that section. Memories come next, then child and temp providers,
     * which are restored recursively.
     */
    public static StudioChatMemoryProvider restore(Map<Object, Object> storage) {
        // Built through the constructor, so a null stored id yields a time-based id and the new
        // provider joins INSTANCES.
        StudioChatMemoryProvider provider = new StudioChatMemoryProvider((String) storage.get(AGENT_ID));

        String userMessagesListStr = (String) storage.get(USER_MESSAGES);
        if (StringUtils.isNotBlank(userMessagesListStr)) {
            try {
                provider.userMessages.addAll(ExtensionUtils.objMapper.readValue(userMessagesListStr,
                        new TypeReference<List<ChatUserText>>() {
                        }));
            } catch (Throwable e) {
                ExceptionHandler.process(e);
            }
        }

        String aiMessagesListStr = (String) storage.get(AI_MESSAGES);
        if (StringUtils.isNotBlank(aiMessagesListStr)) {
            try {
                provider.aiMessages.addAll(ExtensionUtils.objMapper.readValue(aiMessagesListStr,
                        new TypeReference<List<ChatAiText>>() {
                        }));
            } catch (Throwable e) {
                ExceptionHandler.process(e);
            }
        }

        String clarificationMessage = (String) storage.get(CLARIFICATION_MESSAGES);
        if (StringUtils.isNotBlank(clarificationMessage)) {
            try {
                provider.clarificationMessages.addAll(ExtensionUtils.objMapper.readValue(clarificationMessage,
                        new TypeReference<List<StudioClarificationMessage>>() {
                        }));
            } catch (Throwable e) {
                ExceptionHandler.process(e);
            }
        }

        String filePermissionMessagesStr = (String) storage.get(FILE_PERMISSION_MESSAGES);
        if (StringUtils.isNotBlank(filePermissionMessagesStr)) {
            try {
                provider.filePermissionMessages.addAll(ExtensionUtils.objMapper.readValue(filePermissionMessagesStr,
                        new TypeReference<List<ChatFilePermission>>() {
                        }));
            } catch (Throwable e) {
                ExceptionHandler.process(e);
            }
        }

        String modificationsStr = (String) storage.get(MODIFICATIONS);
        if (StringUtils.isNotBlank(modificationsStr)) {
            try {
                provider.modifications.addAll(ExtensionUtils.objMapper.readValue(modificationsStr,
                        new TypeReference<List<ModificationsReview>>() {
                        }));
            } catch (Throwable e) {
                ExceptionHandler.process(e);
            }
        }

        String agenticTreesStr = (String) storage.get(AGENTIC_TREES);
        if (StringUtils.isNotBlank(agenticTreesStr)) {
            try {
                provider.agenticTrees.addAll(ExtensionUtils.objMapper.readValue(agenticTreesStr,
                        new TypeReference<List<ChatAgenticTree>>() {
                        }));
            } catch (Throwable e) {
                ExceptionHandler.process(e);
            }
        }

        // Each memory is created through get(), so its kind follows the current compress option,
        // not the one in force when it was stored. For a window memory the proxy sanitizes, wraps
        // and drops duplicate system messages while adding.
        Map<Object, Object> memoriesMap = (Map<Object, Object>) storage.get(MEMORIES);
        if (memoriesMap != null) {
            memoriesMap.forEach((k, v) -> {
                ChatMemory chatMemory = provider.get(k);
                // Prints the raw JSON only when debug logging is on.
                printJson(v.toString());
                // toString() yields the JSON string written by store() for this key.
                List<ChatMessage> chatMessages = ChatMessageDeserializer.messagesFromJson(v.toString());
                chatMemory.add(chatMessages);
            });
        }

        Map<String, Object> childProvidersMap = (Map<String, Object>) storage.get(CHILD_PROVIDERS);
        if (childProvidersMap != null) {
            childProvidersMap.forEach((k, v) -> {
                // Each child is restored recursively under its stored agent id.
                provider.childProviders.put(k, StudioChatMemoryProvider.restore((Map<Object, Object>) v));
            });
        }

        // Temp providers come back in stored order, each restored recursively.
        List<Object> tempProviderList = (List<Object>) storage.get(TEMP_PROVIDERS);
        if (tempProviderList != null) {
            tempProviderList.forEach(v -> {
                provider.tempProviders.add(StudioChatMemoryProvider.restore((Map<Object, Object>) v));
            });
        }

        // Set last because adding messages through the proxy above moves changedTimestamp forward.
        // Aligning both timestamps makes the freshly restored provider report no change of its
        // own.
        provider.changedTimestamp = System.currentTimeMillis();
        provider.savedTimestamp = provider.changedTimestamp;

        return provider;
    }

    /**
     * Writes to standard output, not to the log, framed by blank lines.
     */
    private static void printJson(String json) {
        if (!ExtensionUtils.debugLog) {
            return;
        }
        System.out.println();
        System.out.println(json);
        System.out.println();
    }

    /**
     * The same id always yields the same child instance. The child is kept in childProviders, so
     * it is stored and displayed with this provider.
     */
    public StudioChatMemoryProvider getChildProvider(String agentId) {
        return childProviders.computeIfAbsent(agentId, k -> new StudioChatMemoryProvider(agentId));
    }

    /**
     * A memory that has been created counts as content even when it holds no messages. Children
     * are checked recursively, while temp providers are checked only by their count.
     */
    public boolean isEmpty() {
        if (memories.isEmpty()
                && userMessages.isEmpty()
                && aiMessages.isEmpty()
                && modifications.isEmpty()
                && tempProviders.isEmpty()
                && clarificationMessages.isEmpty()
                && agenticTrees.isEmpty()
                && filePermissionMessages.isEmpty()
                && childProviders.values().stream().allMatch(StudioChatMemoryProvider::isEmpty)) {
            return true;
        }
        return false;
    }

    @Override
    public ChatMemory get(Object key) {
        // The options are read only when a key is first seen, so later option changes do not
        // affect an existing memory.
        ChatMemory memory = memories.computeIfAbsent(key, k -> {
            ChatMemory chatMemory = null;
            if (AiAssistantConst.AiOptions.isEnableChatCompress()) {
                // Compressing memories are returned without the proxy, so they skip its
                // sanitizing, wrapping and tool-call check, and they do not use memoryStore.
                chatMemory = CompressingChatMemory.builder().id(key)
                        .keepLastN(AiAssistantConst.AiOptions.getChatCompressKeepLastN())
                        .maxTokens(AiAssistantConst.AiOptions.getChatCompressMaxTokens())
                        .tokenEstimator(CompressingChatMemory.DEFAULT_TOKEN_ESTIMATOR).build();
            } else {
                // Keeps at most the configured chat size of messages in memoryStore under this
                // key, with the system message held first.
                chatMemory = MessageWindowChatMemory.builder().maxMessages(getChatMemorySize()).id(key)
                        .chatMemoryStore(memoryStore)
                        .alwaysKeepSystemMessageFirst(true).build();
                chatMemory = enhanceChatMemory(chatMemory);
            }
            return chatMemory;
        });
        return memory;
    }

    /** Returns the registered ChatMemory for {@code key} without creating a new one. */
    public ChatMemory getWithoutCreate(Object key) {
        return memories.get(key);
    }

    public void addUserMessage(String message, Collection<IAiAssistantService.IFocusedItem> focusedItems,
            String replyToAgentId, String replyToAgentLabel) {
        // Unlike addAiMessage, this does not update changedTimestamp.
        userMessages.add(ChatUserText.from(message, focusedItems, replyToAgentId, replyToAgentLabel));
    }

    public void addAiMessage(String message) {
        // Delegates with every agent detail null, so no sourceAgent fields are copied onto the
        // text.
        addAiMessage(message, null, null, null);
    }

    public void addAiMessage(String message, String agentId, String agentName, ResponseModel.SourceAgent sourceAgent) {
        ChatAiText aiText = new ChatAiText(message, agentId, agentName);
        // This timestamp places the text when getDisplayedMessages sorts the timeline.
        aiText.setTimestamp(System.currentTimeMillis());
        if (sourceAgent != null) {
            aiText.setReplyable(sourceAgent.isReplyable());
            aiText.setAgenticStack(sourceAgent.getParentCallStack());
        }
        aiMessages.add(aiText);
        changedTimestamp = System.currentTimeMillis();
    }

    public void addClarification(Clarification clarification) {
        clarificationMessages.add(new StudioClarificationMessage(clarification));
    }

    /**
     * Returns null when no clarification has been added.
     */
    public StudioClarificationMessage peekLastClarificationMessage() {
        return clarificationMessages.peekLast();
    }

    public ChatFilePermission addFilePermissionRequest(ChatFilePermission filePermission) {
        filePermissionMessages.add(filePermission);
        changedTimestamp = System.currentTimeMillis();
        return filePermission;
    }

    /**
     * Locate a file-permission request by its unique requestId and record the user's decision. Returns the matched request,
     * or null if no match is found.
     */
    public ChatFilePermission updateFilePermissionDecision(String requestId, String decision) {
        ChatFilePermission target = null;
        // A blank id matches nothing, so the method returns null without touching the timestamp.
        if (StringUtils.isNotBlank(requestId)) {
            for (ChatFilePermission filePermission : filePermissionMessages) {
                if (StringUtils.equals(requestId, filePermission.getRequestId())) {
                    target = filePermission;
                    break;
                }
            }
        }
        if (target == null) {
            return null;
        }
        // A null decision leaves the stored decision as it is, yet the matched request is still
        // returned and the change time is still updated.
        if (decision != null) {
            target.setDecision(decision);
        }
        changedTimestamp = System.currentTimeMillis();
        return target;
    }

    public ModificationsReview addModification(Map<String, Object> modifications) {
        // New reviews start with EXPIRED status. Callers can change the returned object in place,
        // and store() serializes its current state.
        ModificationsReview modificationsReview = new ModificationsReview(modifications, ModificationsReview.Status.EXPIRED);
        this.modifications.add(modificationsReview);
        return modificationsReview;
    }

    public ModificationsReview peekLastModification() {
        return modifications.peekLast();
    }

    public void addAgenticTree(ResponseModel.AgenticTreeModel tree) {
        if (tree == null) {
            return;
        }
        ChatAgenticTree chatAgenticTree = new ChatAgenticTree();
        // Uses the tree's own creation time rather than now, so in the timeline the tree sorts
        // where it started.
        chatAgenticTree.setTimestamp(tree.getCreatedTimestamp());
        chatAgenticTree.setTree(tree);
        agenticTrees.add(chatAgenticTree);
        changedTimestamp = System.currentTimeMillis();
    }

    private int getChatMemorySize() {
        return AiAssistantConst.AiOptions.getChatSize();
    }

    /**
     * Clears the registered memory if there is one and always deletes the store entry for the key.
     * Returns null when no memory was registered.
     */
    public ChatMemory clearMemory(Object key) {
        ChatMemory memory = memories.get(key);
        if (memory != null) {
            memory.clear();
        }
        memoryStore.deleteMessages(key);
        return memory;
    }

    /**
     * Searches the registered ChatMemory for {@code key} from the tail, skipping continuation messages, for the latest
     * message that {@code rewriter} turns into a different one, and replaces it. Returns the original message, or null if
     * nothing was replaced.
     */
    public ChatMessage rewriteLastMessage(Object key, UnaryOperator<ChatMessage> rewriter) {
        ChatMemory memory = memories.get(key);
        if (memory == null) {
            return null;
        }
        ChatMessage replaced;
        // Compressing memories keep their own messages, so the edit is delegated to them. For
        // window memories a copy of the store's list is edited.
        if (memory instanceof CompressingChatMemory compressingChatMemory) {
            replaced = compressingChatMemory.rewriteLastMessage(rewriter);
        } else {
            // A mutable copy is edited and then written back to the store as a whole.
            List<ChatMessage> messages = new LinkedList<>(memoryStore.getMessages(key));
            replaced = rewriteLast(messages, rewriter);
            if (replaced != null) {
                memoryStore.updateMessages(key, messages);
            }
        }
        if (replaced != null) {
            changedTimestamp = System.currentTimeMillis();
        }
        return replaced;
    }

    private static ChatMessage rewriteLast(List<ChatMessage> messages, UnaryOperator<ChatMessage> rewriter) {
        // A null or same-instance result means the rewriter declined, and the scan moves to older
        // messages. Example: for [user, ai, continue] with a rewriter that changes only AiMessage,
        // the continuation is skipped, ai is replaced, and the original ai is returned.
        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatMessage original = messages.get(i);
            if (CompressingChatMemory.isContinueCheckMessage(original)) {
                continue;
            }
            ChatMessage rewritten = rewriter.apply(original);
            if (rewritten == null || rewritten == original) {
                continue;
            }
            messages.set(i, rewritten);
            return original;
        }
        return null;
    }

    /**
     * Removes the latest non-continuation message from the registered ChatMemory for {@code key} when it satisfies
     * {@code predicate}. Returns the removed message, or null if nothing was removed.
     */
    public ChatMessage removeLastMessageIf(Object key, Predicate<ChatMessage> predicate) {
        ChatMemory memory = memories.get(key);
        if (memory == null) {
            return null;
        }
        ChatMessage removed;
        if (memory instanceof CompressingChatMemory compressingChatMemory) {
            removed = compressingChatMemory.removeLastMessageIf(predicate);
        } else {
            List<ChatMessage> messages = new LinkedList<>(memoryStore.getMessages(key));
            removed = removeLastIf(messages, predicate);
            if (removed != null) {
                memoryStore.updateMessages(key, messages);
            }
        }
        if (removed != null) {
            changedTimestamp = System.currentTimeMillis();
        }
        return removed;
    }

    private static ChatMessage removeLastIf(List<ChatMessage> messages, Predicate<ChatMessage> predicate) {
        // Only the newest non-continuation message is tested; if it fails the predicate, nothing
        // older is checked. Example: [user, ai, continue] with predicate "is AiMessage" removes
        // ai, while "is UserMessage" removes nothing.
        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatMessage last = messages.get(i);
            if (CompressingChatMemory.isContinueCheckMessage(last)) {
                continue;
            }
            if (predicate.test(last)) {
                messages.remove(i);
                return last;
            }
            return null;
        }
        return null;
    }

    /**
     * When the last message is an AiMessage with unanswered ToolExecutionRequests, fill in an error
     * ToolExecutionResultMessage for each of them, so the memory stays valid for the next message.
     * Return the amount that is actually appended.
     */
    public int answerTrailingUnansweredToolRequests(Object key, String resultText) {
        ChatMemory memory = memories.get(key);
        if (memory == null) {
            return 0;
        }
        int appended;
        // Same split as rewriteLastMessage, and the store is written back only when at least one
        // result was appended.
        if (memory instanceof CompressingChatMemory compressingChatMemory) {
            appended = compressingChatMemory.answerTrailingUnansweredToolRequests(resultText);
        } else {
            List<ChatMessage> messages = new LinkedList<>(memoryStore.getMessages(key));
            appended = answerTrailingUnanswered(messages, resultText);
            if (appended > 0) {
                memoryStore.updateMessages(key, messages);
            }
        }
        if (appended > 0) {
            changedTimestamp = System.currentTimeMillis();
        }
        return appended;
    }

    private static int answerTrailingUnanswered(List<ChatMessage> messages, String resultText) {
        // Scan from the tail back, collecting the ids of tool results already present
        Set<String> answeredIds = new HashSet<>();
        AiMessage trailing = null;
        // Example: [ai(requests a, b), result(a)] collects {a} and stops at the AI message. One
        // error result is then appended for b, and the method returns 1.
        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatMessage msg = messages.get(i);
            if (msg instanceof ToolExecutionResultMessage trm) {
                answeredIds.add(trm.id());
            } else if (msg instanceof AiMessage aiMsg && aiMsg.hasToolExecutionRequests()) {
                trailing = aiMsg;
                break;
            } else {
                // The tail is not a tool request round: nothing to answer
                return 0;
            }
        }
        // Reached only when the list is empty or holds nothing but tool results.
        if (trailing == null) {
            return 0;
        }
        int appended = 0;
        for (ToolExecutionRequest request : trailing.toolExecutionRequests()) {
            if (!answeredIds.contains(request.id())) {
                // Each appended result carries the request's id and tool name and is flagged as an
                // error with the caller's text. Results are added after those already present.
                messages.add(ToolExecutionResultMessage.builder()
                        .id(request.id()).toolName(request.name()).text(resultText).isError(true).build());
                appended++;
            }
        }
        return appended;
    }

    public boolean contains(Object key) {
        return memories.containsKey(key);
    }

    /**
     * Stores the given memory as it is, without the proxy. A key already in use throws instead of
     * being replaced.
     */
    public void register(Object key, ChatMemory memory) {
        if (memories.containsKey(key)) {
            throw new IllegalArgumentException(String.format("%s has been registered", key.toString()));
        }
        memories.put(key, memory);
    }

    /**
     * Deletes the store entry even when the key was not registered. Returns the removed memory, or
     * null.
     */
    public ChatMemory unregister(Object key) {
        memoryStore.deleteMessages(key);
        return memories.remove(key);
    }

    /**
     * Temp providers are not keyed, so each call adds a new provider even for a repeated id.
     */
    public StudioChatMemoryProvider createTempProvider(String agentId) {
        StudioChatMemoryProvider tempProvider = new StudioChatMemoryProvider(agentId);
        tempProviders.add(tempProvider);
        return tempProvider;
    }

    public ChatMemory enhanceChatMemory(ChatMemory memory) {
        // This proxy is intended to:
        // 1. sanitize each message before it is stored, so invisible control characters never ride along in the memory
        // 2. check the messages when the memory is retrieved and prevent indefinite iteration through the last UserMessage.
        return (ChatMemory) Proxy.newProxyInstance(ChatMemory.class.getClassLoader(), new Class[] { ChatMemory.class },
                (proxy, method, args) -> {
                    // Calls are routed by method name alone, so any overload named add or messages
                    // takes these branches.
                    String methodName = method.getName();
                    if (methodName.equals("messages")) {
                        return checkMessages(memory);
                    }
                    if (methodName.equals("add")) {
                        // Marks a change on every add call, even when the message is then dropped
                        // as a duplicate system message.
                        changedTimestamp = System.currentTimeMillis();
                        Object o;
                        if (args.length == 1 && (o = args[0]) instanceof ChatMessage) {
                            ChatMessage message = (ChatMessage) o;
                            addSanitizedAndWrapped(memory, message);
                            return null;
                        }
                        Object object1;
                        // Items in the iterable that are not ChatMessage are skipped without
                        // notice.
                        if (args.length == 1 && (object1 = args[0]) instanceof Iterable) {
                            Iterable<?> iterable = (Iterable<?>) object1;
                            for (Object item : iterable) {
                                if (item instanceof ChatMessage) {
                                    ChatMessage message = (ChatMessage) item;
                                    addSanitizedAndWrapped(memory, message);
                                }
                            }
                            return null;
                        }
                        // Any other add signature reaches the wrapped memory unchanged.
                        return method.invoke(memory, args);
                    }
                    if (methodName.equals("clear")) {
                        return method.invoke(memory, args);
                    }
                    // Every other method, clear and id included, goes straight to the wrapped
                    // memory.
                    return method.invoke(memory, args);
                });
    }

    /**
     * Sanitizing comes first, so the duplicate check compares cleaned text. A system message whose
     * text equals one already stored is dropped; hasDuplicateSystem is true when such a duplicate exists.
     * Plain user and AI messages are wrapped into the Studio types. Messages that are already
     * IStudioMessage are stored as they are.
     */
    private void addSanitizedAndWrapped(ChatMemory memory, ChatMessage message) {
        message = InvisibleCharSanitizer.sanitize(message);
        boolean isStudioMessage = message instanceof IStudioMessage;
        if (message instanceof SystemMessage) {
            SystemMessage systemMessage = (SystemMessage) message;
            // Reads the wrapped memory directly, so this scan does not run checkMessages.
            boolean hasDuplicateSystem = memory.messages().stream().anyMatch(msg -> {
                if (msg instanceof SystemMessage) {
                    SystemMessage sysMsg = (SystemMessage) msg;
                    if (systemMessage.text().equals(sysMsg.text())) {
                        return true;
                    }
                }
                return false;
            });
            if (hasDuplicateSystem) {
                return;
            }
        } else if (!isStudioMessage && message instanceof UserMessage) {
            UserMessage userMessage = (UserMessage) message;
            // The Studio wrapper is added to the wrapped memory directly, so it does not pass
            // through the proxy again.
            memory.add(StudioUserMessage.from(userMessage));
            return;
        } else if (!isStudioMessage && message instanceof AiMessage) {
            AiMessage aiMessage = (AiMessage) message;
            memory.add(StudioAiMessage.from(aiMessage));
            return;
        }
        memory.add(message);
    }

    /**
     * Memories are dropped and the store replaced, so later get() calls build fresh memories on
     * the new store. Children are reset recursively before they are removed, while temp providers
     * are only removed from the list.
     */
    public void reset() {
        memories.clear();
        memoryStore = new InMemoryChatMemoryStore();
        for (StudioChatMemoryProvider childProvider : childProviders.values()) {
            childProvider.reset();
        }
        childProviders.clear();
        tempProviders.clear();
        userMessages.clear();
        aiMessages.clear();
        modifications.clear();
        clarificationMessages.clear();
        filePermissionMessages.clear();
        agenticTrees.clear();
        // Both timestamps are aligned and the children are gone, so a reset provider reports no
        // change.
        changedTimestamp = System.currentTimeMillis();
        savedTimestamp = changedTimestamp;
    }

    /**
     * Runs on each messages() call of a proxied window memory, and returns either the current list
     * or the list after the progress prompt was appended.
     */
    private List<ChatMessage> checkMessages(ChatMemory memory) {
        List<ChatMessage> messages = memory.messages();
        // Only check tool call continuously occurring
        int toolCallCount = 0;
        // Collect ToolExecutionResultMessage IDs to identify trailing unanswered tool calls
        Set<String> toolResultIds = new HashSet<>();

        // toolCallCount counts AI messages with tool requests since the latest continuation
        // message. Result ids, by contrast, are collected over the whole list.
        for (ChatMessage msg : messages) {
            if (msg instanceof AiMessage) {
                AiMessage aiMsg = (AiMessage) msg;
                if (aiMsg.hasToolExecutionRequests()) {
                    toolCallCount++;
                }
            } else if (msg instanceof ToolExecutionResultMessage) {
                ToolExecutionResultMessage trm = (ToolExecutionResultMessage) msg;
                toolResultIds.add(trm.id());
            } else if (CompressingChatMemory.isContinueCheckMessage(msg)) {
                // reset count
                toolCallCount = 0;
            }
        }

        int maxToolCallTimes = CommonAiPreferences.get().getMaxToolCallTimes();
        // A limit of zero or less turns the check off. Otherwise the prompt is considered only
        // once the count reaches the limit. Example: with limit 3, a count of 2 returns at once
        // because 3 >= 3, while a count of 3 goes on because 3 < 4.
        if (maxToolCallTimes <= 0 || maxToolCallTimes >= toolCallCount + 1) {
            return messages;
        }

        // Check if the trailing tool calls have unanswered (no ToolExecutionResultMessage) requests.
        // If so, the LLM is still waiting for execution results and cannot be interrupted;
        // appending a UserMessage would poison the memory and break subsequent API calls.
        boolean trailingRoundInFlight = false;
        // Finds the newest AI message that carries tool requests, which need not be the last
        // message. If there is none, the round is treated as not in flight.
        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatMessage msg = messages.get(i);
            if (msg instanceof AiMessage) {
                AiMessage aiMsg = (AiMessage) msg;
                if (aiMsg.hasToolExecutionRequests()) {
                    trailingRoundInFlight = aiMsg.toolExecutionRequests().stream()
                            .anyMatch(req -> !toolResultIds.contains(req.id()));
                    break;
                }
            }
        }

        if (!trailingRoundInFlight) {
            // Added to the wrapped memory, so it bypasses the proxy's sanitizing and wrapping. The
            // list is then read again so the caller sees the prompt.
            memory.add(UserMessage.from(
                    "Tell me your current progress and ask user whether you should continue using " +
                            "`HumanInLoopTools__askUserForClarification`\n"));
            messages = memory.messages();
        }
        return messages;
    }

    /**
     * True when this provider changed after its last store(), or when any child or temp provider
     * reports a change, checked recursively.
     */
    public boolean isChanged() {
        if (savedTimestamp >= changedTimestamp
                && !childProviders.values().stream().anyMatch(StudioChatMemoryProvider::isChanged)
                && !tempProviders.stream().anyMatch(StudioChatMemoryProvider::isChanged)) {
            return false;
        }
        return true;
    }

    /**
     * Marks this provider saved at the start, and each nested store() call marks its own provider.
     * Each record list becomes a JSON string; a serialization failure is reported and its key left
     * out, which restore() then treats as empty.
     */
    public Map<Object, Object> store() {
        savedTimestamp = System.currentTimeMillis();
        Map<Object, Object> storage = new LinkedHashMap<>();
        storage.put(AGENT_ID, agentId);
        try {
            storage.put(USER_MESSAGES, ExtensionUtils.objMapper.writeValueAsString(userMessages));
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
        try {
            storage.put(AI_MESSAGES, ExtensionUtils.objMapper.writeValueAsString(aiMessages));
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
        try {
            storage.put(CLARIFICATION_MESSAGES, ExtensionUtils.objMapper.writeValueAsString(clarificationMessages));
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
        try {
            storage.put(FILE_PERMISSION_MESSAGES, ExtensionUtils.objMapper.writeValueAsString(filePermissionMessages));
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
        try {
            storage.put(MODIFICATIONS, ExtensionUtils.objMapper.writeValueAsString(modifications));
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
        try {
            storage.put(AGENTIC_TREES, ExtensionUtils.objMapper.writeValueAsString(agenticTrees));
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }

        Map<Object, Object> memoriesMap = new LinkedHashMap<>();
        memories.forEach((key, memory) -> {
            // Reads through messages(). For a proxied window memory this runs checkMessages, which
            // can append the progress prompt once the tool-call limit has been reached.
            memoriesMap.put(key, ChatMessageSerializer.messagesToJson(memory.messages()));
        });
        storage.put(MEMORIES, memoriesMap);

        Map<String, Object> childProvidersMap = new LinkedHashMap<>();
        childProviders.forEach((key, memoProvider) -> {
            // Empty children are left out, so they do not come back on restore. Temp providers
            // below are written even when empty.
            if (memoProvider.isEmpty()) {
                return;
            }
            childProvidersMap.put(key, memoProvider.store());
        });
        storage.put(CHILD_PROVIDERS, childProvidersMap);

        List<Object> tempProviderList = new LinkedList<>();
        tempProviders.forEach((tempProvider) -> {
            tempProviderList.add(tempProvider.store());
        });
        storage.put(TEMP_PROVIDERS, tempProviderList);

        return storage;
    }

    /**
     * Everything in this agent including all the child agents
     */
    public List<DisplayedMessage> getDisplayedMessages(AssistantRuntimeConfiguration runtimeConfiguration) {
        List<DisplayedMessage> displayedMessages = new LinkedList<>();
        // Each record becomes a DisplayedMessage with its own timestamp. The order across record
        // types is set only by the final sort.
        userMessages.forEach(message -> displayedMessages.add(DisplayedMessage.builder()
                .timestamp(message.getTimestamp()).content(message).messageType(DisplayedMessage.MessageType.USER).build()));
        aiMessages.forEach(message -> displayedMessages.add(DisplayedMessage.builder()
                .timestamp(message.getTimestamp()).content(message).messageType(DisplayedMessage.MessageType.AI).build()));
        modifications.forEach(message -> displayedMessages.add(DisplayedMessage.builder()
                .timestamp(message.getTimestamp()).content(message).messageType(DisplayedMessage.MessageType.MODIFICATION_DETAILS)
                .build()));
        clarificationMessages.forEach(clarificationMessage -> {
            Clarification clarification = clarificationMessage.getClarification();
            // The answered flag is copied from the stored message, and each question is paired
            // with its answer.
            ChatClarification chatClarification = new ChatClarification(clarification.getOverallDescription());
            chatClarification.setAnswered(clarificationMessage.isAnswered());
            List<Clarification.Question> questions = clarification.getQuestions();
            Map<String, Object> answers = clarificationMessage.getAnswers();
            List<ChatClarification.QuestionWithAnswer> questionWithAnswers = chatClarification.getQuestionWithAnswers();
            questions.forEach(question -> {
                try {
                    Object answer = null;
                    if (answers != null) {
                        // Answers are looked up by question text, so two questions with the same
                        // text show the same answer. A null answers map leaves every answer null.
                        answer = answers.getOrDefault(question.getText(), null);
                    }
                    questionWithAnswers.add(new ChatClarification.QuestionWithAnswer(question, answer));
                } catch (Throwable e) {
                    ExceptionHandler.process(e);
                }
            });
            displayedMessages.add(DisplayedMessage.builder().timestamp(clarificationMessage.getTimestamp())
                    .content(chatClarification).messageType(DisplayedMessage.MessageType.CLARIFICATION).build());
        });
        filePermissionMessages.forEach(filePermission -> displayedMessages.add(DisplayedMessage.builder()
                .timestamp(filePermission.getTimestamp()).content(filePermission)
                .messageType(DisplayedMessage.MessageType.FILE_PERMISSION).build()));
        agenticTrees.forEach(agenticTree -> {
            ResponseModel.AgenticTreeModel tree = agenticTree.getTree();
            // Null or empty trees are not shown.
            if (tree == null || tree.isEmpty()) {
                return;
            }
            displayedMessages.add(DisplayedMessage.builder().timestamp(agenticTree.getTimestamp()).content(tree)
                    .messageType(DisplayedMessage.MessageType.AGENTIC_TREE).build());
        });
        // Child messages are gathered recursively through their own children and added to this
        // list.
        childProviders.values().forEach(childProvider -> {
            List<DisplayedMessage> childMessages = childProvider.getDisplayedMessages(runtimeConfiguration);
            childMessages.forEach(message -> {
                if (message == null) {
                    return;
                }
                // Child agentic tree messages are not collected independently;
                // the parent provider's agenticTree message will encompass the entire tree.
                if (message.getMessageType() == DisplayedMessage.MessageType.AGENTIC_TREE) {
                    return;
                }
                displayedMessages.add(message);
            });
        });
        tempProviders.forEach(tempProvider -> {
            List<DisplayedMessage> tempMessages = tempProvider.getDisplayedMessages(runtimeConfiguration);
            tempMessages.forEach(message -> {
                if (message == null) {
                    return;
                }
                // Child agentic tree messages are not collected independently;
                // the parent provider's agenticTree message will encompass the entire tree.
                if (message.getMessageType() == DisplayedMessage.MessageType.AGENTIC_TREE) {
                    return;
                }
                displayedMessages.add(message);
            });
        });
        // List.sort is stable, so entries with equal timestamps keep the order they were added in.
        // That order is this provider's user, AI, modification, clarification, permission and tree
        // entries, then children, then temp providers.
        displayedMessages.sort(Comparator.comparingLong(DisplayedMessage::getTimestamp));

        return displayedMessages;
    }
}
