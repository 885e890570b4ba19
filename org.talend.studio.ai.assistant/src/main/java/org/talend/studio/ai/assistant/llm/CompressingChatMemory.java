package org.talend.studio.ai.assistant.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.ChatMessageSerializer;
import dev.langchain4j.data.message.Content;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.TextContent;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.memory.ChatMemory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.apache.log4j.Logger;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.ui.runtime.ai.AbsAssistantQuestion;
import org.talend.commons.ui.runtime.service.IAiAssistantService;
import org.talend.studio.ai.assistant.AiAssistantConst;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.ai.assistant.pref.CommonAiPreferences;

/**
 * Long-term-memory for one conversation session: keeps a token-bounded view of the history (summarizing older messages), making sure it
 * doesn't contain orphan tool-call messages.
 *
 * <p>Summarization runs synchronously via {@link #summarize(List)} under the lock: the history is only replaced once a non-empty summary
 * comes back, so a failure leaves the history intact.
 *
 * In addition to the tool-call related rules, skill activation tool calls and their results are kept verbatim.
 */
public class CompressingChatMemory implements ChatMemory {

	/**
	 * Estimates how much context budget a message consumes. Must be reasonably accurate: LLMs have a finite context window.
	 */
	@FunctionalInterface
	public interface TokenEstimator {

		/** Number of tokens used by the given message */
		int estimateTokens(ChatMessage message);

		/** Number of tokens used by the given messages altogether */
		default int estimateTokens(List<ChatMessage> messages) {
			int total = 0;
			for (ChatMessage m : messages) {
				total += estimateTokens(m);
			}
			return total;
		}
	}

	/**
	 * Default {@link TokenEstimator}: { max(1, ceil(cjkChars / 1.7 + otherChars / 4)) + 4 + (1000 * nonTextPayloads) }.
	 *
	 * <p>Tool-call arguments of AI messages count as text. A message with neither text nor non-text payloads counts 4.
	 */
	public static final TokenEstimator DEFAULT_TOKEN_ESTIMATOR = message -> {
		// Each non-text content counts a flat 1000 tokens, whatever its size.
		int nonTextTokens = countNonTextContents(message) * 1000;

		final String text = extractText(message);
		if (text.isEmpty() && nonTextTokens == 0) {
			return 4;
		}

		final long cjkCount = text.codePoints()
				.filter(cp -> Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN)
				.count();
		final long otherCount = text.length() - cjkCount;
		final double tokens = cjkCount / 1.7 + otherCount / 4.0;
		// Math.max keeps at least one text token, so a message holding only one non-text content
		// counts 1 + 4 + 1000 = 1005. Example: 100 Latin characters give 25 + 4 = 29, and 3 Han
		// characters give ceil(1.76) + 4 = 6.
		return Math.max(1, (int) Math.ceil(tokens)) + 4 + nonTextTokens;
	};

	/** Counts only non-text payloads; text contents are taken care of by the text estimate */
	private static int countNonTextContents(ChatMessage message) {
		final List<Content> contents;
		if (message instanceof UserMessage um) {
			contents = um.contents();
		} else if (message instanceof ToolExecutionResultMessage trm) {
			contents = trm.contents();
		} else {
			return 0;
		}
		if (contents == null) {
			return 0;
		}
		int count = 0;
		for (Content content : contents) {
			if (!(content instanceof TextContent)) {
				count++;
			}
		}
		return count;
	}

	private static final Logger log = Logger.getLogger(CompressingChatMemory.class);

	/** Fallback token budget used when no (or an invalid) value is configured via {@link Builder#maxTokens(int)}. */
	private static final int DEFAULT_MAX_TOKENS = 150000;

	/** Fallback freshness window used when no (or an invalid) value is configured via {@link Builder#keepLastN(int)}. */
	private static final int DEFAULT_KEEP_LAST_N = 6;

	/** Consecutive summarizer failures after which conversation compression is disabled until it is re-armed */
	private static final int SUMMARIZER_FAILURES_BEFORE_DISABLE = 3;

	/** Minimum headroom added above the post-compression size when the compression watermark is raised */
	private static final int MIN_WATERMARK_HEADROOM_TOKENS = 1024;

	/**
	 * Global (cross-session) flag while a summarization is in progress: only one at a time.
	 *
	 * <p>A session that finds it set simply skips its compression attempt this turn.
	 */
	private static final AtomicBoolean SUMMARIZER_ACTIVE = new AtomicBoolean(false);

	/** Header marking a {@link UserMessage} carrying a previously produced summary of old conversation */
	private static final String SUMMARY_MESSAGE_HEADER = "[Summary of earlier conversation]";

	/** Header marking the receipt appended to a summary message, listing the resources read before the summary */
	static final String RESOURCE_RECEIPT_MARKER =
			"[Resource documents read earlier - full content no longer in context. "
			+ "Re-fetch on demand by resource id with ResourceReadTool__read_resources "
			+ "(or read_skill_resource with the skill name)]:";

	/** Cap on resource ids listed in one receipt, keeps the summary message bounded */
	private static final int RESOURCE_RECEIPT_MAX_IDS = 40;

	/**
	 * One shared mapper. Jackson's ObjectMapper can be shared across threads for reading once it
	 * is configured.
	 */
	private static final ObjectMapper RECEIPT_JSON = new ObjectMapper();

	/** Marker text for the continue-check messages, defined once and matched by both, injection and detection */
	static final String CONTINUE_CHECK_MESSAGE = "Tell me your current progress and ask user whether you should continue using `HumanInLoopTools__askUserForClarification`\n";

	private final Object id;

	private final TokenEstimator tokenEstimator;
	private final int maxTokens;
	private final int keepLastN;

	/** Raised compression trigger point, set after a compression fails to fit the budget because of unsummarizable messages */
	private int compressionWatermark;
	/** True once the over-budget warning has been logged, so the log is not spammed each turn */
	private boolean budgetBelowFloorWarningLogged;
	/** Consecutive summarizer failures, reset on success and whenever the history is (re)replaced */
	private int consecutiveSummarizerFailures;
	/** True once {@link #SUMMARIZER_FAILURES_BEFORE_DISABLE} consecutive summarizer failures occurred */
	private boolean compressionDisabled;

	/** Resource ids listed by previously produced summary messages (survives re-summarization, the receipt only lists what is no longer in context) */
	private final Set<String> summarizedResourceIds = new LinkedHashSet<>();

	/** History size ({@link #messages}) at the moment compression got disabled, used to re-enable it {@link #REARM_COMPRESSION_AFTER_MESSAGES} messages later */
	private int compressionDisabledAtMessageCount;

	/** Number of further messages after which a disabled compression ({@link #compressionDisabled}) re-tests the summarizer. */
	private static final int REARM_COMPRESSION_AFTER_MESSAGES = 20;

	/** The conversation history; the system message, if any, comes first */
	private final List<ChatMessage> messages = new LinkedList<>();

	/**
	 * Every public operation holds this lock; the private helpers are only called while it is
	 * held.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * Number of tool-call rounds folded into summaries since the last continue-check message; still counted towards the next continue check.
	 */
	private int summarizedToolRoundsSinceGuard;

	CompressingChatMemory(Builder builder) {
		this.id = Objects.requireNonNullElse(builder.id, "default");
		this.tokenEstimator = builder.tokenEstimator != null ? builder.tokenEstimator : DEFAULT_TOKEN_ESTIMATOR;
		// A zero or negative budget falls back to 150000. A keepLastN of 0 is accepted and means
		// no fixed tail is kept.
		if (builder.maxTokens > 0) {
			this.maxTokens = builder.maxTokens;
		} else {
			log.warn("maxTokens must be positive but was " + builder.maxTokens + "; using the default " + DEFAULT_MAX_TOKENS
					+ " instead (session " + builder.id + ")");
			this.maxTokens = DEFAULT_MAX_TOKENS;
		}
		if (builder.keepLastN >= 0) {
			this.keepLastN = builder.keepLastN;
		} else {
			log.warn("keepLastN must be >= 0 but was " + builder.keepLastN + "; using the default " + DEFAULT_KEEP_LAST_N
					+ " instead (session " + builder.id + ")");
			this.keepLastN = DEFAULT_KEEP_LAST_N;
		}
	}

	public static Builder builder() {
		return new Builder();
	}

	/** Token budget (package access) */
	int maxTokens() {
		return maxTokens;
	}

	/** Freshness window (package access) */
	int keepLastN() {
		return keepLastN;
	}

	// message text

	/** Extract only the text of the given message (tool-call arguments included), not counting non-text payloads. */
	private static String extractText(ChatMessage message) {
		if (message instanceof UserMessage um) {
			return joinedTextContent(um);
		} else if (message instanceof AiMessage am) {
			final StringBuilder text = am.text() != null ? new StringBuilder(am.text()) : new StringBuilder();
			if (am.hasToolExecutionRequests()) {
				am.toolExecutionRequests().forEach(r -> text.append(r.arguments()));
			}
			return text.toString();
		} else if (message instanceof SystemMessage sm) {
			return sm.text();
		} else if (message instanceof ToolExecutionResultMessage trm) {
			return joinTextContents(trm.contents());
		} else {
			// Any other message type falls back to its string form.
			return String.valueOf(message);
		}
	}

	/** Concatenation of all text parts of the given user message (non-text contents are ignored) */
	private static String joinedTextContent(UserMessage message) {
		return joinTextContents(message.contents());
	}

	private static String joinTextContents(List<Content> contents) {
		if (contents == null || contents.isEmpty()) {
			return "";
		}
		final StringBuilder text = new StringBuilder();
		for (Content content : contents) {
			if (content instanceof TextContent t) {
				text.append(t.text());
			}
		}
		return text.toString();
	}

	// chat-memory operations

	public Object id() {
		return this.id;
	}

	@Override
	public void add(ChatMessage message) {
		lock.lock();
		try {
			final ChatMessage chatMessage = wrapMessage(message);
			if (chatMessage != null) {
				messages.add(chatMessage);
			}
			try {
				// compressIfNeeded takes the lock again while add holds it, which relies on the
				// lock being reentrant. Compression errors are reported and swallowed, so the
				// message stays added.
				compressIfNeeded();
			} catch (Throwable e) {
				ExceptionHandler.process(e);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void add(Iterable<ChatMessage> messagesToAdd) {
		if (messagesToAdd == null) {
			return;
		}
		lock.lock();
		try {
			for (ChatMessage message : messagesToAdd) {
				final ChatMessage chatMessage = wrapMessage(message);
				if (chatMessage != null) {
					messages.add(chatMessage);
				}
			}
			// Only the batch add closes a dangling round. A single add leaves a tool-call message
			// open until its results arrive.
			closeDanglingTrailingToolRound();
			try {
				compressIfNeeded();
			} catch (Throwable e) {
				ExceptionHandler.process(e);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Replaces the whole conversation history with the given messages.
	 */
	public void set(Iterable<ChatMessage> messages) {
		if (messages == null) {
			return;
		}
		lock.lock();
		try {
			SystemMessage systemMsg = null;
			final List<ChatMessage> nonSystemMsgs = new ArrayList<>();
			for (ChatMessage message : messages) {
				// Sanitized before the type checks, so the wrapping works on the cleaned message.
				ChatMessage sanitized = InvisibleCharSanitizer.sanitize(message);
				// Invariant: only the *last* system message is kept
				if (sanitized instanceof SystemMessage systemMessage) {
					systemMsg = systemMessage;
				} else if (sanitized instanceof IStudioMessage) {
					nonSystemMsgs.add(sanitized);
				} else if (sanitized instanceof UserMessage msg) {
					nonSystemMsgs.add(StudioUserMessage.from(msg));
				} else if (sanitized instanceof AiMessage msg) {
					nonSystemMsgs.add(StudioAiMessage.from(msg));
				} else {
					nonSystemMsgs.add(sanitized);
				}
			}
			// Same state reset as clear(): the watermark, failure count, disabled flag, guard
			// count and receipt ids all belonged to the old history.
			this.messages.clear();
			compressionWatermark = 0;
			budgetBelowFloorWarningLogged = false;
			consecutiveSummarizerFailures = 0;
			compressionDisabled = false;
			compressionDisabledAtMessageCount = 0;
			summarizedToolRoundsSinceGuard = 0;
			summarizedResourceIds.clear();
			if (systemMsg != null) {
				this.messages.add(systemMsg);
			}
			this.messages.addAll(nonSystemMsgs);
			// Closed before compressing, so the pairing sees a result for every request of the
			// restored trailing round.
			closeDanglingTrailingToolRound();
			try {
				// A restored history may already exceed the budget.
				doCompressIfNeeded();
			} catch (Throwable e) {
				ExceptionHandler.process(e);
			}
		} finally {
			lock.unlock();
		}
	}

	private ChatMessage wrapMessage(ChatMessage message) {
		message = InvisibleCharSanitizer.sanitize(message);
		if (message instanceof SystemMessage systemMsg) {
			// Keep a single system prompt: the new one replaces any existing ones.
			replaceSystemMessage(systemMsg);
			return null;
		}
		ChatMessage toBeAdded = message;
		boolean isStudioMessage = message instanceof IStudioMessage;
		if (!isStudioMessage && message instanceof UserMessage um) {
			toBeAdded = StudioUserMessage.from(um);
		} else if (!isStudioMessage && message instanceof AiMessage aiMessage) {
			toBeAdded = StudioAiMessage.from(aiMessage);
		}
		return toBeAdded;
	}

	/**
	 * Replaces all existing system messages with the given one.
	 *
	 * <p>A text-identical prompt is not re-added: the stored instance is kept instead.
	 */
	private void replaceSystemMessage(SystemMessage systemMsg) {
		SystemMessage identical = null;
		for (Iterator<ChatMessage> it = messages.iterator(); it.hasNext();) {
			ChatMessage message;
			if ((message = it.next()) instanceof SystemMessage stored) {
				it.remove();
				// The first stored prompt with the same text is kept; every other stored system
				// message is removed.
				if (identical == null && systemMsg.text().equals(stored.text())) {
					identical = stored;
				}
			}
		}
		// system message is always on the first, remove the old ones, and re-add the new at the beginning.
		messages.add(0, identical != null ? identical : systemMsg);
	}

	/** Resolves the maximum number of tool-call rounds before the execution is re-confirmed. Reads the user preference, so a changed preference takes effect for the open session too. */
	int resolveMaxToolCallTimes() {
		return CommonAiPreferences.get().getMaxToolCallTimes();
	}

	/** Returns a copy of current messages in this history, after running the continue check */
	@Override
	public List<ChatMessage> messages() {
		lock.lock();
		try {
			// May append a continue-check message before the copy is taken.
			checkMessages();
			return new ArrayList<>(messages);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Periodically ask user to confirm the execution.
	 */
	private void checkMessages() {
		// The count restarts at every continue-check message, so only rounds after the last check
		// count.
		int toolCallCount = 0;
		Set<String> toolResultIds = new HashSet<>();
		for (ChatMessage msg : messages) {
			if (msg instanceof AiMessage aiMsg) {
				if (aiMsg.hasToolExecutionRequests()) {
					toolCallCount++;
				}
			} else if (msg instanceof ToolExecutionResultMessage trm) {
				toolResultIds.add(trm.id());
			} else if (msg instanceof UserMessage usrMsg && CONTINUE_CHECK_MESSAGE.equals(joinedTextContent(usrMsg))) {
				toolCallCount = 0;
			}
		}
		int maxToolCallTimes = resolveMaxToolCallTimes();
		if (maxToolCallTimes <= 0) {
			return;
		}
		// Tool rounds folded into the summary no longer exist as AiMessages, but still count towards the guard.
		toolCallCount += summarizedToolRoundsSinceGuard;
		// The guard fires once the counted rounds reach the limit, summarized rounds included.
		// With a limit of 10, ten rounds since the last continue check trigger it and nine do not.
		if (maxToolCallTimes >= toolCallCount + 1) {
			return; // limit not reached
		}
		// A round whose results have not all been recorded yet, must not be interrupted.
		for (int i = this.messages.size() - 1; i >= 0; i--) {
			ChatMessage message;
			if ((message = this.messages.get(i)) instanceof AiMessage aiMsg) {
				if (aiMsg.hasToolExecutionRequests()) {
					boolean trailingRoundInFlight = aiMsg.toolExecutionRequests().stream()
							.anyMatch(exeReq -> !toolResultIds.contains(exeReq.id()));
					if (trailingRoundInFlight) {
						return;
					}
					break;
				}
			}
		}
		// Reading the history can therefore grow it: the check goes into the stored list, not only
		// into the returned copy.
		this.messages.add(UserMessage.from(CONTINUE_CHECK_MESSAGE));
		summarizedToolRoundsSinceGuard = 0;
	}

	@Override
	public void clear() {
		lock.lock();
		try {
			messages.clear();
			compressionWatermark = 0;
			budgetBelowFloorWarningLogged = false;
			consecutiveSummarizerFailures = 0;
			compressionDisabled = false;
			compressionDisabledAtMessageCount = 0;
			summarizedToolRoundsSinceGuard = 0;
			summarizedResourceIds.clear();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Walks back from the last non-control message (control messages are continue-check and summary) and replaces the first one the
	 * rewriter changes; returns the replaced original, or {@code null} when nothing was changed.
	 */
	public ChatMessage rewriteLastMessage(UnaryOperator<ChatMessage> rewriter) {
		lock.lock();
		try {
			for (int i = this.messages.size() - 1; i >= 0; i--) {
				final ChatMessage original = this.messages.get(i);
				if (isContinueCheckMessage(original) || isSummaryMessage(original)) {
					continue;
				}
				final ChatMessage rewritten = rewriter.apply(original);
				// Returning null or the same instance means unchanged, and the search moves on to
				// earlier messages.
				if (rewritten != null && rewritten != original) {
					// The replaced message may have read resources: remember their ids for the summary receipt.
					collectResourceIds(List.of(original), summarizedResourceIds);
					this.messages.set(i, rewritten);
					resetWatermarkIfBudgetBackWithinReach();
					return original;
				}
			}
			return null;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Once the watermark (see {@link #compressionWatermark}) is raised, it is reset as soon as the history is back within the budget.
	 */
	private void resetWatermarkIfBudgetBackWithinReach() {
		if (compressionWatermark == 0) {
			return;
		}
		if (tokenEstimator.estimateTokens(messages) <= maxTokens) {
			compressionWatermark = 0;
			budgetBelowFloorWarningLogged = false;
		}
	}

	/**
	 * Removes the last non-control message when it satisfies the given predicate, mirrors {@link #rewriteLastMessage(UnaryOperator)}.
	 *
	 * <p>Control-messages, like summary and continue checks, are skipped over and kept.
	 */
	public ChatMessage removeLastMessageIf(Predicate<ChatMessage> predicate) {
		lock.lock();
		try {
			for (int i = this.messages.size() - 1; i >= 0; i--) {
				ChatMessage last = this.messages.get(i);
				if (isContinueCheckMessage(last) || isSummaryMessage(last)) {
					continue;
				}
				// Stops at the first non-control message: if it does not match, nothing is
				// removed, even when an earlier message would match.
				if (!predicate.test(last)) {
					return null;
				}
				this.messages.remove(i);
				resetWatermarkIfBudgetBackWithinReach();
				return last;
			}
			return null;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Appends an error-flavored {@link ToolExecutionResultMessage} for every tool call in the trailing AI turn that has no matching result yet, returning the number of backfilled entries.
	 */
	public int answerTrailingUnansweredToolRequests(String resultText) {
		lock.lock();
		try {
			Set<String> answeredIds = new HashSet<>();
			int trailingIndex = -1;
			// Only tool results may sit between the trailing round and the end. Any other message
			// ends the search and 0 is returned.
			for (int i = this.messages.size() - 1; i >= 0; i--) {
				ChatMessage msg = this.messages.get(i);
				if (msg instanceof ToolExecutionResultMessage trm) {
					answeredIds.add(trm.id());
				} else if (msg instanceof AiMessage aiMsg && aiMsg.hasToolExecutionRequests()) {
					trailingIndex = i;
					break;
				} else {
					// Only tool results may follow a dangling tool-call round.
					return 0;
				}
			}
			if (trailingIndex < 0) {
				return 0;
			}
			AiMessage trailing = (AiMessage) this.messages.get(trailingIndex);
			int appended = 0;
			for (ToolExecutionRequest request : trailing.toolExecutionRequests()) {
				if (answeredIds.contains(request.id())) {
					continue;
				}
				this.messages.add(ToolExecutionResultMessage.builder().id(request.id()).toolName(request.name())
						.text(resultText).isError(true).build());
				appended++;
			}
			return appended;
		} finally {
			lock.unlock();
		}
	}

	/** Inserts an error-flavored tool result for every tool-call request of the trailing AI turn that has no result after it, keeps restored histories well-formed for the LLM API */
	private void closeDanglingTrailingToolRound() {
		// Find the trailing AI turn carrying tool-call requests.
		final int size = this.messages.size();
		int trailingIndex = -1;
		// The trailing round is the last AI message with tool calls, even if other messages follow
		// it.
		for (int i = size - 1; i >= 0; i--) {
			ChatMessage message;
			if ((message = this.messages.get(i)) instanceof AiMessage aiMsg && aiMsg.hasToolExecutionRequests()) {
				trailingIndex = i;
				break;
			}
		}
		if (trailingIndex < 0) {
			return; // no trailing tool-call round, nothing dangles
		}
		AiMessage trailing = (AiMessage) this.messages.get(trailingIndex);
		// Collect the result ids after the round and anywhere in the history.
		Set<String> resultIdsAfter = new HashSet<>();
		Set<String> allResultIds = new HashSet<>();
		for (int i = 0; i < size; i++) {
			ChatMessage message;
			if ((message = this.messages.get(i)) instanceof ToolExecutionResultMessage trm) {
				allResultIds.add(trm.id());
				if (i > trailingIndex) {
					resultIdsAfter.add(trm.id());
				}
			}
		}
		boolean anyResultAfterRound = trailing.toolExecutionRequests().stream()
				.anyMatch(request -> resultIdsAfter.contains(request.id()));
		// Synthetic results are added for each request that has no result after the round. When no
		// result follows and some request lacks one anywhere, every request of the round gets a
		// synthetic result.
		if (!anyResultAfterRound && trailing.toolExecutionRequests().stream()
				.allMatch(request -> allResultIds.contains(request.id()))) {
			return; // no result follows the round but every request has one somewhere, nothing to close
		}
		// Insert all synthetics together, directly after the round.
		List<ToolExecutionResultMessage> synthetics = null;
		for (ToolExecutionRequest request : trailing.toolExecutionRequests()) {
			if (resultIdsAfter.contains(request.id())) {
				continue;
			}
			if (synthetics == null) {
				synthetics = new ArrayList<>();
			}
			synthetics.add(ToolExecutionResultMessage.builder().id(request.id()).toolName(request.name())
					.text(INTERRUPTED_TOOL_RESULT_TEXT).isError(true).build());
		}
		if (synthetics != null) {
			// Inserted right after the round and ahead of any later non-result messages, so the
			// results directly follow their requests.
			this.messages.addAll(trailingIndex + 1, synthetics);
		}
	}

	private static final String INTERRUPTED_TOOL_RESULT_TEXT = "[tool call interrupted: the session was saved before this tool returned a result]";

	/** Compresses the whole chat history if it exceeds the budget; if no action is needed, this call is a no-op. */
	public void compressIfNeeded() {
		lock.lock();
		try {
			doCompressIfNeeded();
		} finally {
			lock.unlock();
		}
	}

	private void doCompressIfNeeded() {
		if (!AiAssistantConst.AiOptions.isEnableChatCompress()) { // can be disabled if needed, then no compression will ever happen, even if it reaches the limit
			return;
		}
		if (SUMMARIZER_ACTIVE.get()) {
			return; // another summarization is running, skip this turn
		}
		if (compressionDisabled) {
			// Example: disabled at 40 messages, compression is re-armed once the history reaches
			// 60. The failure count is reset, so three new failures are needed to disable it
			// again.
			if (messages.size() >= compressionDisabledAtMessageCount + REARM_COMPRESSION_AFTER_MESSAGES) {
				compressionDisabled = false;
				consecutiveSummarizerFailures = 0;
				log.info("Re-enabling chat history compression for session " + id
						+ " to retest the summarizer after " + REARM_COMPRESSION_AFTER_MESSAGES
						+ " further messages");
			} else {
				return;
			}
		}
		// A raised watermark replaces the budget as the trigger point until the history fits the
		// budget again.
		final int triggerTokens = Math.max(maxTokens, compressionWatermark);
		final int totalTokens = tokenEstimator.estimateTokens(messages);
		if (totalTokens <= triggerTokens) {
			return;
		}

		final List<SystemMessage> systemMessages = new LinkedList<>();
		final List<ChatMessage> otherMessages = new LinkedList<>();
		final Set<String> verbatimToolRequestIds = new HashSet<>();

		// id-queues instead of id-maps: with duplicate request ids a map would let the last occurrence shadow earlier ones.
		final Map<String, Deque<ToolExecutionRequest>> unansweredRequestsById = new HashMap<>();
		// Identity sets and maps, because two requests can be equal by value (same id, name and
		// arguments) and still belong to different rounds.
		final Set<ToolExecutionRequest> answeredRequests = Collections.newSetFromMap(new IdentityHashMap<>());
		final Map<ToolExecutionResultMessage, ToolExecutionRequest> answeredRequestByResult = new IdentityHashMap<>();
		// Ids of all tool results in the history.
		final Set<String> allResultIds = new HashSet<>();
		final Set<ToolExecutionResultMessage> orphanResults = Collections.newSetFromMap(new IdentityHashMap<>());

		// Split into system messages and non-system ones, pairing each result with the earliest unanswered request of its id
		for (ChatMessage msg : messages) {
			if (msg instanceof SystemMessage systemMsg) {
				systemMessages.add(systemMsg);
			} else {
				otherMessages.add(msg);
				if (msg instanceof AiMessage aiMsg && aiMsg.hasToolExecutionRequests()) {
					aiMsg.toolExecutionRequests().forEach(req -> unansweredRequestsById
							.computeIfAbsent(req.id(), key -> new ArrayDeque<>()).addLast(req));
					// One skill activation in a round makes every request of that round, and every
					// result with those ids, verbatim.
					if (aiMsg.toolExecutionRequests().stream().anyMatch(this::isSkillActivationToolCall)) {
						// keep the results of every request of a skill-activating round verbatim
						aiMsg.toolExecutionRequests().forEach(req -> verbatimToolRequestIds.add(req.id()));
					}
				} else if (msg instanceof ToolExecutionResultMessage trm) {
					allResultIds.add(trm.id());
					// Requests are paired first-in-first-out per id. Two requests with id "a"
					// followed by two results "a" pair the first result with the first request. A
					// result with no waiting request is an orphan.
					final Deque<ToolExecutionRequest> unanswered = unansweredRequestsById.get(trm.id());
					if (unanswered != null && !unanswered.isEmpty()) {
						final ToolExecutionRequest answered = unanswered.pollFirst();
						answeredRequests.add(answered);
						answeredRequestByResult.put(trm, answered);
					} else {
						orphanResults.add(trm);
					}
				}
			}
		}
		if (!orphanResults.isEmpty()) {
			log.warn("Session " + id + " contains " + orphanResults.size() + " tool result(s) without a preceding"
					+ " matching tool request (malformed history); compression will summarize them away");
		}
		// Mark the verbatim messages and count the ones that could be summarized.
		final int size = otherMessages.size();
		final boolean[] verbatim = new boolean[size];
		int compressibleCount = 0;
		for (int i = 0; i < size; i++) {
			ChatMessage msg = otherMessages.get(i);
			verbatim[i] = isVerbatimMessage(msg, verbatimToolRequestIds);
			if (!verbatim[i] && !isSummaryMessage(msg)) {
				compressibleCount++;
			}
		}
		// Summary and verbatim messages are not counted. When the rest fits in the freshness
		// window, the over-budget history is left as it is.
		if (compressibleCount <= keepLastN) {
			// Breach is coming from verbatim messages or already-compressed summary
			return;
		}

		// Keep the last keepLastN messages as-is
		int boundary = Math.max(0, size - keepLastN);

		// If the trailing tool-call round still lacks results, move the boundary up to it so the whole round is kept.
		int trailingToolRoundIndex = -1;
		// The boundary starts at size - keepLastN; 20 messages with keepLastN 6 give 14. An
		// unfinished trailing round can only move it earlier, never later.
		boolean trailingToolRoundInFlight = false;
		for (int i = size - 1; i >= 0; i--) {
			ChatMessage message;
			if ((message = otherMessages.get(i)) instanceof AiMessage aiMsg && aiMsg.hasToolExecutionRequests()) {
				trailingToolRoundIndex = i;
				// A round counts as unfinished by results anywhere in the history, not only by
				// results after it.
				trailingToolRoundInFlight = aiMsg.toolExecutionRequests().stream()
						.anyMatch(req -> !allResultIds.contains(req.id()));
				if (trailingToolRoundInFlight) {
					boundary = Math.min(boundary, i);
				}
				break;
			}
		}

		// Move the boundary back until every paired result in the kept block has its request in the kept block too.
		{
			final Set<ToolExecutionRequest> pendingAnswers = Collections.newSetFromMap(new IdentityHashMap<>());
			// Scanning the kept block from the end, a paired result adds its request and a
			// tool-call round removes its own requests. What is left are results whose request
			// lies before the boundary.
			for (int i = size - 1; i >= boundary; i--) {
				final ChatMessage msg = otherMessages.get(i);
				if (msg instanceof ToolExecutionResultMessage trm) {
					if (!orphanResults.contains(trm)) {
						pendingAnswers.add(answeredRequestByResult.get(trm));
					}
				} else if (msg instanceof AiMessage aiMsg && aiMsg.hasToolExecutionRequests()) {
					aiMsg.toolExecutionRequests().forEach(pendingAnswers::remove);
				}
			}
			// Each absorbed message can pull in more: an absorbed paired result adds its own
			// request, and an absorbed round clears its requests. The loop stops once every paired
			// result in the kept block has its request kept as well.
			while (!pendingAnswers.isEmpty()) {
				if (boundary <= 0) {
					log.error("Could not close tool-call pairing while compressing session " + id
							+ "; keeping the uncompressed history");
					return;
				}
				boundary--;
				final ChatMessage absorbed = otherMessages.get(boundary);
				if (absorbed instanceof AiMessage aiMsg && aiMsg.hasToolExecutionRequests()) {
					aiMsg.toolExecutionRequests().forEach(pendingAnswers::remove);
				} else if (absorbed instanceof ToolExecutionResultMessage trm && !orphanResults.contains(trm)) {
					pendingAnswers.add(answeredRequestByResult.get(trm));
				}
			}
			// Boundary 0 means everything would be kept, so there is nothing to summarize.
			if (boundary <= 0) {
				return; // nothing left before the boundary to summarize
			}
		}

		// Index of the last "continue?" guard: only rounds summarized after it count towards the next guard.
		int lastGuardIndex = -1;
		for (int i = 0; i < size; i++) {
			if (isContinueCheckMessage(otherMessages.get(i))) {
				lastGuardIndex = i;
			}
		}

		// *** Compression plan ***
		// keep the tail block and the verbatim messages before it, summarize the rest;
		// the history is only replaced once the summary has been produced.
		final List<ChatMessage> toBeKept = new LinkedList<>(otherMessages.subList(boundary, size));
		// Tool rounds in the kept block without any answer, and orphan results, are summarized instead of kept.
		final List<ChatMessage> healedFromKeptBlock = new ArrayList<>();
		// Inside the kept block, orphan results and tool-call rounds with none of their requests
		// answered are moved to the summary. The trailing round still waiting for results is
		// exempt.
		int roundsSummarizedSinceGuard = 0;
		for (int i = boundary; i < size; i++) {
			final ChatMessage msg = otherMessages.get(i);
			if (msg instanceof ToolExecutionResultMessage trm && orphanResults.contains(trm)) {
				healedFromKeptBlock.add(msg);
			} else if (msg instanceof AiMessage aiMsg && aiMsg.hasToolExecutionRequests()
					&& (!trailingToolRoundInFlight || i != trailingToolRoundIndex)
					&& aiMsg.toolExecutionRequests().stream().allMatch(req -> !answeredRequests.contains(req))) {
				healedFromKeptBlock.add(msg);
				if (i > lastGuardIndex) {
					roundsSummarizedSinceGuard++;
				}
			}
		}
		if (!healedFromKeptBlock.isEmpty()) {
			// Removal by identity, since equal-looking messages may sit elsewhere in the kept
			// block.
			toBeKept.removeIf(kept -> healedFromKeptBlock.stream().anyMatch(healed -> healed == kept));
		}
		final List<ChatMessage> verbatimKept = new LinkedList<>();
		final List<ChatMessage> toBeCompressed = new LinkedList<>(healedFromKeptBlock);
		for (int i = 0; i < boundary; i++) {
			final ChatMessage msg = otherMessages.get(i);
			final boolean orphan = msg instanceof ToolExecutionResultMessage trm && orphanResults.contains(trm);
			final boolean unansweredRound = msg instanceof AiMessage am && am.hasToolExecutionRequests()
					&& am.toolExecutionRequests().stream().allMatch(r -> !answeredRequests.contains(r));
			// A verbatim message is still summarized when it is an orphan result or a round with
			// no answered request, so the kept messages never break tool-call pairing.
			if (verbatim[i] && !orphan && !unansweredRound) {
				verbatimKept.add(msg);
			} else {
				toBeCompressed.add(msg);
				// Only rounds after the last continue check feed summarizedToolRoundsSinceGuard,
				// matching the reset in checkMessages.
				if (i > lastGuardIndex && msg instanceof AiMessage am && am.hasToolExecutionRequests()) {
					roundsSummarizedSinceGuard++;
				}
			}
		}

		// When the only summarizable content is the previous summary, the history is left alone
		// rather than re-summarized on each turn.
		if (toBeCompressed.stream().allMatch(CompressingChatMemory::isSummaryMessage)) {
			return; // nothing else to summarize other than previous summary
		}

		// Resources read by the summarized messages: listed in the receipt afterwards (unless still present in the kept messages).
		final Set<String> newlySummarizedResourceIds = new LinkedHashSet<>();
		collectResourceIds(toBeCompressed, newlySummarizedResourceIds);

		// *** compression ***
		if (!SUMMARIZER_ACTIVE.compareAndSet(false, true)) {
			return; // Already summarizing
		}

		final String summaryText;
		try {
			// Strip earlier receipts so the summarizer does not re-report those ids as still in context.
			summaryText = summarize(stripReceiptBlocksFromSummaries(toBeCompressed));
		} catch (Throwable error) {
			onSummarizerFailure(error);
			// The failure is counted before the rethrow. add and set catch and report it, while a
			// direct compressIfNeeded call receives it.
			throw error;
		} finally {
			// Cleared on every path, otherwise one failure would block compression for all
			// sessions.
			SUMMARIZER_ACTIVE.set(false);
		}
		// An empty answer counts as a failure, just as an exception does, and the history is kept
		// as it was.
		if (summaryText == null || summaryText.isBlank()) {
			onSummarizerFailure(null);
			log.warn("Summarizer returned an empty summary for session " + id + "; keeping the uncompressed history");
			return;
		}
		if (isSummarizerErrorNotice(summaryText)) {
			// A [[AGENTIC_FATAL]] or [[AGENTIC_BLOCKED]] error notice instead of a summary must never be spliced in.
			onSummarizerFailure(null);
			log.warn("Summarizer failed with an error notice for session " + id + " ("
					+ summaryText.strip().split("\n", 2)[0] + "); keeping the uncompressed history");
			return;
		}

		consecutiveSummarizerFailures = 0;
		summarizedResourceIds.addAll(newlySummarizedResourceIds);
		final Set<String> presentResourceIds = new LinkedHashSet<>();
		collectResourceIds(verbatimKept, presentResourceIds);
		collectResourceIds(toBeKept, presentResourceIds);
		// Resulting order: system messages, one summary message, the verbatim messages from before
		// the boundary, then the kept tail. The summary text starts with the same header that
		// isSummaryMessage checks, so the two must stay in sync.
		final List<ChatMessage> compressedMessages = new LinkedList<>(systemMessages);
		// Strip invisible characters from the summary and its receipt.
		compressedMessages.add(UserMessage.from(InvisibleCharSanitizer.sanitizeText(
				("[Summary of earlier conversation]:\n%s\n".formatted(summaryText)
						+ buildResourceReceipt(summarizedResourceIds, presentResourceIds)))));
		compressedMessages.addAll(verbatimKept);
		compressedMessages.addAll(toBeKept);
		messages.clear();
		messages.addAll(compressedMessages);
		summarizedToolRoundsSinceGuard += roundsSummarizedSinceGuard;
		final int postCompressionTokens = tokenEstimator.estimateTokens(messages);
		// Example: maxTokens 150000 and 160000 tokens after compression give a headroom of 37500
		// and a watermark of 197500. With maxTokens 2000 the headroom is the 1024 minimum.
		if (postCompressionTokens > maxTokens) {
			// The kept material alone overshoots the budget (verbatim msgs, freshness window, running summary).
			// Raise the trigger point above the current size, so the next turns stop re-trying.
			final int headroom = Math.max(MIN_WATERMARK_HEADROOM_TOKENS, maxTokens / 4);
			compressionWatermark = postCompressionTokens + headroom;
			if (!budgetBelowFloorWarningLogged) {
				budgetBelowFloorWarningLogged = true;
				log.warn("Chat compression budget for session " + id + " is " + maxTokens + " tokens, but the material"
						+ " that must be kept (resource reads, the last " + keepLastN + " messages, the running summary)"
						+ " already needs about " + postCompressionTokens + " tokens. Compression now triggers at "
						+ compressionWatermark + " tokens instead. Consider raising the conversation compress size preference.");
			}
		} else {
			// Back within the budget: drop any raised watermark.
			compressionWatermark = 0;
			budgetBelowFloorWarningLogged = false;
		}
		if (ExtensionUtils.debugLog) {
			try {
				log.info("Compressed conversation for session " + id + ": "
						+ ChatMessageSerializer.messagesToJson(messages));
			} catch (Throwable e) {
				ExceptionHandler.process(e);
			}
		}
	}

	/** Tracks consecutive summarizer failures and disables compression for the session once they reach {@link #SUMMARIZER_FAILURES_BEFORE_DISABLE}. */
	private void onSummarizerFailure(Throwable cause) {
		// Pre-increment: the third consecutive failure disables compression, the first two are
		// only counted.
		if (++consecutiveSummarizerFailures < SUMMARIZER_FAILURES_BEFORE_DISABLE) {
			return;
		}
		compressionDisabled = true;
		compressionDisabledAtMessageCount = messages.size();
		String message = "Disabling chat history compression for session " + id + " after "
				 + SUMMARIZER_FAILURES_BEFORE_DISABLE + " consecutive summarizer failures;"
				 + " the conversation will keep growing uncompressed until " + REARM_COMPRESSION_AFTER_MESSAGES
				 + " further messages re-test the summarizer (or the session is cleared)";
		if (cause != null) {
			log.error(message, cause);
		} else {
			log.error(message + " (summarizer returned empty answers)");
		}
	}

	/** Skill-activating tool-call rounds, their results (and the results of any request in such a round), and continue-check messages are kept verbatim. */
	private boolean isVerbatimMessage(ChatMessage msg, Set<String> verbatimToolRequestIds) {
		if (msg instanceof AiMessage aiMsg && aiMsg.hasToolExecutionRequests()) {
			return aiMsg.toolExecutionRequests().stream().anyMatch(this::isSkillActivationToolCall);
		} else if (msg instanceof ToolExecutionResultMessage trm) {
			// A result is verbatim either by its own tool name or because its id belongs to a
			// skill-activating round.
			return isSkillActivationToolCall(trm.toolName()) || verbatimToolRequestIds.contains(trm.id());
		} else {
			return isContinueCheckMessage(msg);
		}
	}

	/**
	 * Returns {@code true} when the given message is a {@link UserMessage} carrying a previously produced summary.
	 */
	private static boolean isSummaryMessage(ChatMessage msg) {
		return msg instanceof UserMessage um && joinedTextContent(um).startsWith(SUMMARY_MESSAGE_HEADER);
	}

	/**
	 * A user message asking the model to report its progress and ask the user whether to continue.
	 */
	static boolean isContinueCheckMessage(ChatMessage msg) {
		return msg instanceof UserMessage um && CONTINUE_CHECK_MESSAGE.equals(joinedTextContent(um));
	}

	private boolean isSkillActivationToolCall(ToolExecutionRequest exeReq) {
		return isSkillActivationToolCall(exeReq.name());
	}

	private boolean isSkillActivationToolCall(String name) {
		return "activate_skill".equals(name);
	}

	/**
	 * Returns {@code true} when the given tool is a resource reading one (the resource tool group, or the {@code read_skill_resource} tool).
	 * Their messages are compressed and tracked by id in the {@link #RESOURCE_RECEIPT_MARKER receipt} instead of being kept verbatim.
	 */
	private static boolean isResourceReadToolCall(String name) {
		// Matched by name prefix, so every tool whose name starts with ResourceReadTool counts.
		return name != null && (name.startsWith("ResourceReadTool") || "read_skill_resource".equals(name));
	}

	/** Adds the ids of all resources read by the given messages (tool-call requests, their result keys and summary receipts) to 'ids' */
	private static void collectResourceIds(List<ChatMessage> msgs, Set<String> ids) {
		for (ChatMessage msg : msgs) {
			if (msg instanceof AiMessage aiMsg && aiMsg.hasToolExecutionRequests()) {
				for (ToolExecutionRequest req : aiMsg.toolExecutionRequests()) {
					if (isResourceReadToolCall(req.name())) {
						JsonNode args = parseJsonTree(req.arguments());
						if (req.name().startsWith("ResourceReadTool")) {
							JsonNode resourceIds = args == null ? null : args.get("resourceIds");
							if (resourceIds != null && resourceIds.isArray()) {
								resourceIds.forEach(id -> {
									// Non-textual array entries and ids that are blank after
									// normalization are skipped.
									final String normalized = id.isTextual() ? normalizeResourceId(id.asText()) : "";
									if (!normalized.isEmpty()) {
										ids.add(normalized);
									}
								});
							}
						} else {
							// read_skill_resource: single resource_id argument.
							JsonNode resourceId = args == null ? null : args.get("resource_id");
							if (resourceId != null && resourceId.isTextual()) {
								final String normalized = normalizeResourceId(resourceId.asText());
								if (!normalized.isEmpty()) {
									ids.add(normalized);
								}
							}
						}
					}
				}
			} else if (msg instanceof ToolExecutionResultMessage trm && trm.toolName() != null
					&& trm.toolName().startsWith("ResourceReadTool")) {
				// resource_id -> content map; results that are not a JSON object are ignored
				JsonNode result = parseJsonTree(trm.text());
				if (result != null && result.isObject()) {
					result.fieldNames().forEachRemaining(id -> {
						final String normalized = normalizeResourceId(id);
						if (!normalized.isEmpty()) {
							ids.add(normalized);
						}
					});
				}
			} else if (isSummaryMessage(msg)) {
				// Ids from an earlier receipt are carried over when that summary itself gets
				// summarized.
				collectReceiptIds((UserMessage) msg, ids);
			}
		}
	}

	/**
	 * Collects the resource ids named in the trailing {@link #RESOURCE_RECEIPT_MARKER} block of a summary message,
	 * so the receipt survives the summary being re-compressed into the next pass.
	 */
	private static void collectReceiptIds(UserMessage summaryMessage, Set<String> ids) {
		final String text = joinedTextContent(summaryMessage);
		// The last marker counts, so id-like lines earlier in the summary text are never read as
		// receipt entries.
		final int marker = text.lastIndexOf(RESOURCE_RECEIPT_MARKER);
		if (marker < 0) {
			return;
		}
		// Only "- id" lines are accepted after the marker, optionally followed by one final "... and N more" line;
		// any other text disqualifies the whole block.
		final List<String> entries = new ArrayList<>();
		boolean capLineSeen = false;
		for (String line : text.substring(marker + RESOURCE_RECEIPT_MARKER.length()).split("\n", -1)) {
			final String trimmed = line.strip();
			if (trimmed.isEmpty()) {
				continue;
			}
			// A non-blank line after the "... and N more" line rejects the whole block, and so
			// does any line that is neither an entry nor that cap line.
			if (capLineSeen) {
				return;
			}
			if (trimmed.startsWith("- ")) {
				entries.add(trimmed.substring(2));
			} else if (trimmed.startsWith("... and ") && trimmed.endsWith(" more") && !entries.isEmpty()) {
				capLineSeen = true;
			} else {
				return;
			}
		}
		for (String entry : entries) {
			final String normalized = normalizeResourceId(entry);
			if (!normalized.isEmpty()) {
				ids.add(normalized);
			}
		}
	}

	/**
	 * Cuts the trailing receipt block off the summary messages before they enter the summarizer,
	 * the summarizer must not re-report ids that are not in the context at all.
	 */
	private static List<ChatMessage> stripReceiptBlocksFromSummaries(List<ChatMessage> msgs) {
		List<ChatMessage> stripped = null;
		for (int i = 0; i < msgs.size(); i++) {
			ChatMessage msg = msgs.get(i);
			if (isSummaryMessage(msg)) {
				final String text = joinedTextContent((UserMessage) msg);
				final int marker = text.lastIndexOf(RESOURCE_RECEIPT_MARKER);
				if (marker < 0) {
					continue;
				}
				if (stripped == null) {
					// Copied only on the first change. The input list is never modified, and it is
					// returned as is when no receipt was found.
					stripped = new ArrayList<>(msgs);
				}
				// The rebuilt message is text-only and still starts with the summary header, so it
				// is still recognized as a summary.
				stripped.set(i, UserMessage.from(text.substring(0, marker).stripTrailing()));
			}
		}
		return stripped != null ? stripped : msgs;
	}

	private static JsonNode parseJsonTree(String json) {
		if (json == null || json.isBlank()) {
			return null;
		}
		try {
			return RECEIPT_JSON.readTree(json);
		} catch (Throwable e) {
			return null; // no calling site has anything to process with a failure
		}
	}

	/**
	 * Ids come from model-influenced inputs: a newline would forge receipt lines, and invisible chars are removed as well.
	 */
	private static String normalizeResourceId(String id) {
		if (id == null) {
			return "";
		}
		// Newlines become spaces before stripping, so "a\nb" becomes "a b".
		return InvisibleCharSanitizer.sanitizeText(id.replace('\n', ' ')).strip();
	}

	/**
	 * Builds the receipt appended to a summary message: every summarized resource id that is not present in the kept
	 * messages, capped at {@link #RESOURCE_RECEIPT_MAX_IDS}.
	 */
	private static String buildResourceReceipt(Set<String> summarizedIds, Set<String> presentIds) {
		List<String> ids = new ArrayList<>();
		for (String id : summarizedIds) {
			// Ids still read in the kept messages are left out; the receipt names only what is
			// gone from the context.
			if (!id.isBlank() && !presentIds.contains(id)) {
				ids.add(id);
			}
		}
		if (ids.isEmpty()) {
			return "";
		}
		StringBuilder receipt = new StringBuilder("\n\n").append(RESOURCE_RECEIPT_MARKER);
		// Example: 45 unlisted ids give 40 "- id" lines followed by "... and 5 more", the format
		// that collectReceiptIds reads back.
		int listed = Math.min(ids.size(), RESOURCE_RECEIPT_MAX_IDS);
		for (int i = 0; i < listed; i++) {
			receipt.append("\n- ").append(ids.get(i));
		}
		if (ids.size() > listed) {
			receipt.append("\n... and ").append(ids.size() - listed).append(" more");
		}
		return receipt.toString();
	}

	/** {@code true} when the text starts with a [[AGENTIC_FATAL]] or [[AGENTIC_BLOCKED]] sentinel line marking an error notice, not just discusses the sentinels*/
	private static boolean isSummarizerErrorNotice(String summaryText) {
		final String stripped = summaryText.stripLeading();
		// The sentinel must open the text and be followed by a newline. A summary that only
		// mentions it after other text is not treated as an error notice.
		return stripped.startsWith("[[AGENTIC_FATAL]]\n")
				|| stripped.startsWith("[[AGENTIC_BLOCKED]]\n");
	}

	/** Returns the summary of the given {@code toSummarize} messages */
	String summarize(List<ChatMessage> toSummarize) {
		final String messagesJson = ChatMessageSerializer.messagesToJson(toSummarize);
		final StringBuilder summary = new StringBuilder();
		// The summary is whatever answers were appended before processQuestions returned. An error
		// is only reported, which can leave the text empty; the caller then counts it as a
		// failure.
		IAiAssistantService.get().get().processQuestions(List.of(new AbsAssistantQuestion("agent_chat_compress", "", """
				Conversation:
				-------
				%s
				-------
				""".formatted(messagesJson)) {

			@Override
			public boolean showProgress() {
				// background work, no progress shown
				return false;
			}

			@Override
			public void onAnswer(Object answer) {
				if (answer != null) {
					summary.append(answer);
				}
			}

			@Override
			public void onError(Throwable e) {
				ExceptionHandler.process(e);
			}
		}));

		// Trimmed so that a whitespace-only answer is caught as empty.
		return summary.toString().trim();
	}

	/** Builder of {@link CompressingChatMemory} */
	public static class Builder {
		private Object id;
		private TokenEstimator tokenEstimator;
		private int maxTokens = DEFAULT_MAX_TOKENS;
		private int keepLastN = DEFAULT_KEEP_LAST_N;

		public Builder id(Object id) {
			this.id = id;
			return this;
		}

		public Builder tokenEstimator(TokenEstimator tokenEstimator) {
			this.tokenEstimator = tokenEstimator;
			return this;
		}

		public Builder maxTokens(int maxTokens) {
			this.maxTokens = maxTokens;
			return this;
		}

		public Builder keepLastN(int keepLastN) {
			this.keepLastN = keepLastN;
			return this;
		}

		public CompressingChatMemory build() {
			return new CompressingChatMemory(this);
		}
	}
}
