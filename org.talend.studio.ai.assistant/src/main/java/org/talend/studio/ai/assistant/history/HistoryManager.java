/*
 * Keeps per-agent chat history on disk under the Eclipse workspace metadata folder, with one JSON
 * file per saved conversation and one index.json per agent. Saving a conversation writes its
 * storage file under a month/day subfolder and then rewrites the index. Listing, paging,
 * restoring, renaming and deleting all load the index fresh from disk, walk its month, day and
 * record levels, and rewrite it when they change it. The storage ID used by restore, rename and
 * delete is a record's save time in milliseconds as text, while saving matches records by the
 * conversation ID.
 */
package org.talend.studio.ai.assistant.history;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.ResourcesPlugin;
import org.talend.repository.ProjectManager;
import org.talend.studio.ai.assistant.api.assistant.IAssistant;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.ai.assistant.history.model.AssistantStorage;

public class HistoryManager {

	private static final DateTimeFormatter YEAR_MONTH_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM");

	private static final DateTimeFormatter DAY_FORMATTER = DateTimeFormatter.ofPattern("dd");

	/**
	 * Lazily created shared instance; its folder and index-file caches live as long as it does.
	 */
	private static HistoryManager inst;

	/**
	 * Built once on first use from the workspace location and the current project's technical
	 * label, so a later project switch keeps the first project's folder.
	 */
	private String rootFolder;

	/**
	 * Caches one index File per agent ID so the parent folders are created only on the first
	 * lookup for that agent.
	 */
	private Map<String, File> indexFileMap = new HashMap<>();

	public static HistoryManager getInst() {
		if (inst == null) {
			inst = new HistoryManager();
		}
		return inst;
	}

	/**
	 * Load the index info from the file, or an empty index if the file doesn't exist
	 */
	public static HistoryIndex loadIndexInfo(File indexFile) throws Exception {
		HistoryIndex indexInfo = null;
		if (!indexFile.exists()) {
			indexInfo = new HistoryIndex();
		} else {
			indexInfo = ExtensionUtils.styledObjMapper.readValue(indexFile, HistoryIndex.class);
		}
		return indexInfo;
	}

	/**
	 * Returns workspace/.metadata/ai_assistant/chat/<project label>/<agentId>; both the index and
	 * every storage path are resolved against this folder.
	 */
	private String getRootFolderOf(String agentId) {
		if (rootFolder == null) {
			rootFolder = "%s/.metadata/%s/%s".formatted(ResourcesPlugin.getWorkspace().getRoot().getLocation().toString(),
					"ai_assistant/chat", ProjectManager.getInstance().getCurrentProject().getTechnicalLabel());
		}
		return rootFolder + "/" + agentId;
	}

	public File getIndexFileOf(String agentId) {
		return indexFileMap.computeIfAbsent(agentId, k -> {
			File indexFile = new File(getRootFolderOf(agentId) + "/index.json");
			// Ensure the parent directory exists
			indexFile.getParentFile().mkdirs();
			return indexFile;
		});
	}

	public Map<String, Object> getHistory(String agentId) throws Exception {
		HistoryIndex indexInfo = loadIndexInfo(getIndexFileOf(agentId));
		// Keys are local dates in ISO form, so plain string comparison orders them by date.
		Map<String, List<Map<String, Object>>> groupedHistory = new java.util.LinkedHashMap<>();
		List<Map<String, Object>> allRecords = new ArrayList<>();
		for (YearMonthHistory yearMonthHistory : indexInfo.yearMonthHistories().values()) {
			for (DayHistory dayHistory : yearMonthHistory.dayHistories().values()) {
				for (HistoryRecord historyRecord : dayHistory.getHistory()) {
					Map<String, Object> normalizedRecord = new java.util.LinkedHashMap<>();
					long time = historyRecord.getTime();
					normalizedRecord.put("id", time);
					normalizedRecord.put("time", time);
					normalizedRecord.put("title", historyRecord.getTitle());
					allRecords.add(normalizedRecord);
				}
			}
		}
		// Sort records by time.
		allRecords.sort(java.util.Comparator.comparingLong(this::extractTime));
		// Group by day.
		for (Map<String, Object> historyRecord : allRecords) {
			// The day key comes from the record's time in the system zone, not from the month and
			// day keys it is filed under in the index.
			String dateKey = java.time.LocalDate
					.ofInstant(java.time.Instant.ofEpochMilli(extractTime(historyRecord)), java.time.ZoneId.systemDefault())
					.toString();
			groupedHistory.computeIfAbsent(dateKey, key -> new java.util.LinkedList<>()).add(historyRecord);
		}
		// Sort days from newest to oldest.
		List<Map.Entry<String, List<Map<String, Object>>>> sortedDays = new ArrayList<>(groupedHistory.entrySet());
		// Descending string order of the ISO date keys puts the newest day first; the result holds
		// each day as {"history": [...]}.
		sortedDays.sort((left, right) -> right.getKey().compareTo(left.getKey()));
		Map<String, Object> result = new java.util.LinkedHashMap<>();
		for (Map.Entry<String, List<Map<String, Object>>> dayEntry : sortedDays) {
			Map<String, Object> dayData = new java.util.LinkedHashMap<>();
			dayData.put("history", dayEntry.getValue());
			result.put(dayEntry.getKey(), dayData);
		}
		return result;
	}

	/**
	 * Return grouped history data in descending time order.
	 * On the first page, {@code beforeTimeExclusive} is {@code null}. On later pages, records strictly older than
	 * {@code beforeTimeExclusive} are returned.
	 *
	 * @param agentId history bucket ID for the agent
	 * @param limit maximum number of records to return
	 * @param beforeTimeExclusive pagination cursor, exclusive; {@code null} starts from the newest record
	 * @param keyword optional title keyword filter
	 * @return page payload containing:
	 *         {"history": {"2026-03-29": {"history": [...]}}, "hasMore": true, "nextCursor": 1710000000000}
	 */
	public Map<String, Object> getHistoryPage(String agentId, int limit, Long beforeTimeExclusive, String keyword) throws Exception {
		// Clamps the page size to 1..500, so a limit of 0 becomes 1 and 1000 becomes 500.
		int normalizedLimit = Math.min(Math.max(limit, 1), 500);
		String normalizedKeyword = StringUtils.trimToEmpty(keyword).toLowerCase();
		boolean hasKeyword = StringUtils.isNotBlank(normalizedKeyword);
		HistoryIndex indexInfo = loadIndexInfo(getIndexFileOf(agentId));
		List<Map.Entry<String, YearMonthHistory>> sortedMonths = new ArrayList<>(indexInfo.yearMonthHistories().entrySet());
		// Months, then days, are visited newest first by key, and records within a day are read
		// from the end because saving appends the newest record last.
		sortedMonths.sort((left, right) -> right.getKey().compareTo(left.getKey()));
		Map<String, List<Map<String, Object>>> groupedHistory = new java.util.LinkedHashMap<>();
		int matchedCount = 0;
		// Long.MIN_VALUE marks that no record was taken, which becomes a null cursor in the
		// result.
		long nextCursor = Long.MIN_VALUE;
		boolean hasMore = false;
		for (Map.Entry<String, YearMonthHistory> monthEntry : sortedMonths) {
			List<Map.Entry<String, DayHistory>> sortedDays = new ArrayList<>(monthEntry.getValue().dayHistories().entrySet());
			sortedDays.sort((left, right) -> right.getKey().compareTo(left.getKey()));
			for (Map.Entry<String, DayHistory> dayEntry : sortedDays) {
				List<HistoryRecord> dayRecords = dayEntry.getValue().getHistory();
				for (int recordIndex = dayRecords.size() - 1; recordIndex >= 0; recordIndex--) {
					HistoryRecord historyRecord = dayRecords.get(recordIndex);
					long recordTime = historyRecord.getTime();
					// Skips records at or after the cursor, so passing back the previous
					// nextCursor resumes just past the last record returned.
					if (beforeTimeExclusive != null && recordTime >= beforeTimeExclusive) {
						continue;
					}
					String title = StringUtils.defaultString(historyRecord.getTitle());
					if (hasKeyword && !title.toLowerCase().contains(normalizedKeyword)) {
						continue;
					}
					// The first matching record beyond the limit only sets hasMore and stops. For
					// example, with limit 2 and matching times 300, 200 and 100, the page holds
					// 300 and 200, hasMore is true and nextCursor is 200; a second call with 200
					// returns only 100, with hasMore false.
					if (matchedCount >= normalizedLimit) {
						hasMore = true;
						break;
					}
					Map<String, Object> normalizedRecord = new java.util.LinkedHashMap<>();
					normalizedRecord.put("id", recordTime);
					normalizedRecord.put("time", recordTime);
					normalizedRecord.put("title", title);
					String dateKey = java.time.LocalDate.ofInstant(java.time.Instant.ofEpochMilli(recordTime),
							java.time.ZoneId.systemDefault()).toString();
					groupedHistory.computeIfAbsent(dateKey, key -> new java.util.LinkedList<>()).add(normalizedRecord);
					matchedCount++;
					// Records are taken in descending time, so the cursor ends on the oldest
					// record on the page.
					nextCursor = recordTime;
				}
				if (hasMore) {
					break;
				}
			}
			if (hasMore) {
				break;
			}
		}
		Map<String, Object> groupedResult = new java.util.LinkedHashMap<>();
		// groupedHistory is insertion ordered, so days keep the newest-first order in which they
		// were first filled.
		groupedHistory.forEach((date, historyRecords) -> {
			Map<String, Object> dayData = new java.util.LinkedHashMap<>();
			dayData.put("history", historyRecords);
			groupedResult.put(date, dayData);
		});
		Map<String, Object> result = new java.util.LinkedHashMap<>();
		result.put("history", groupedResult);
		result.put("hasMore", hasMore);
		result.put("nextCursor", nextCursor == Long.MIN_VALUE ? null : Long.valueOf(nextCursor));
		return result;
	}

	private long extractTime(Map<String, Object> record) {
		Object timeValue = record.get("time");
		if (timeValue instanceof Number number) {
			return number.longValue();
		}
		return Long.MIN_VALUE;
	}

	public void store(IAssistant assistant) throws Exception {
		// Skip storing when the chat memory hasn't changed
		AssistantRuntimeConfiguration runtimeConfig = (AssistantRuntimeConfiguration) assistant.getRuntimeConfig();
		// Skips the disk write when the chat memory provider reports no change since it was
		// loaded.
		if (!runtimeConfig.getChatMemoryProvider().isChanged()) {
			return;
		}
		// The assistant's own ID is used as the storage file name, and its agent ID selects the
		// folder.
		store(assistant.store(), assistant.getId(), assistant.getAgentId());
	}

	/**
	 * @param fileName name of the history file, without extension
	 * @param agentId  history bucket ID for the agent
	 */
	public void store(AssistantStorage store, String fileName, String agentId) throws Exception {
		// The month and day folders come from today's local date, not from any time stored in the
		// conversation.
		LocalDate now = LocalDate.now();
		String yearMonth = now.format(YEAR_MONTH_FORMATTER);
		String day = now.format(DAY_FORMATTER);
		String relativePath = "%s/%s/%s.json".formatted(yearMonth, day, fileName);
		// Create subFolder if not exists
		String path = "%s/%s".formatted(getRootFolderOf(agentId), relativePath);
		File filePath = new File(path);
		filePath.getParentFile().mkdirs();
		// create json file
		ExtensionUtils.styledObjMapper.writeValue(filePath, store);
		// update index json
		updateHistoryIndex(store, relativePath, yearMonth, day);
	}

	public AssistantStorage restore(String agentId, String storageId) throws Exception {
		HistoryIndex indexInfo = loadIndexInfo(getIndexFileOf(agentId));
		if (indexInfo == null) {
			throw new IllegalArgumentException("Can't restore from unknown agentId: " + agentId);
		}
		HistoryRecord historyRecord = null;
		for (YearMonthHistory yearMonthHistory : indexInfo.yearMonthHistories().values()) {
			for (DayHistory dayHistory : yearMonthHistory.dayHistories().values()) {
				for (HistoryRecord record : dayHistory.getHistory()) {
					// Matches on save time in milliseconds as text and takes the first match in
					// index order.
					if (StringUtils.equals(String.valueOf(record.getTime()), storageId)) {
						historyRecord = record;
						break;
					}
				}
				if (historyRecord != null) {
					break;
				}
			}
			if (historyRecord != null) {
				break;
			}
		}
		if (historyRecord == null) {
			throw new IllegalArgumentException("Can't find any records for " + storageId);
		}
		String relativePath = historyRecord.getPath();
		// The record's path is relative to the agent folder, as built by store.
		File filePath = new File(getRootFolderOf(agentId), relativePath);
		if (!filePath.exists()) {
			throw new IllegalArgumentException("Restore file is not existing: " + filePath.getAbsolutePath());
		}
		return restoreAssistantStorage(filePath);
	}

	public static AssistantStorage restoreAssistantStorage(File filePath) throws IOException {
		return ExtensionUtils.styledObjMapper.readValue(filePath, AssistantStorage.class);
	}

	public boolean renameHistory(String agentId, String storageId, String title) throws Exception {
		if (StringUtils.isBlank(storageId) || StringUtils.isBlank(title)) {
			return false;
		}
		String trimmedTitle = title.trim();
		if (StringUtils.isBlank(trimmedTitle)) {
			return false;
		}

		File indexFile = getIndexFileOf(agentId);
		HistoryIndex indexInfo = loadIndexInfo(indexFile);
		// Looks the record up by save time first and falls back to the conversation ID, so either
		// kind of ID can rename it.
		HistoryLookupResult lookupResult = findRecordByStorageId(indexInfo, storageId);
		if (lookupResult == null) {
			FoundRecord foundRecord = findRecordById(indexInfo, storageId);
			if (foundRecord != null) {
				lookupResult = new HistoryLookupResult(foundRecord.getContainer(), foundRecord.getRecord());
			}
		}
		if (lookupResult == null || lookupResult.getRecord() == null) {
			return false;
		}

		HistoryRecord record = lookupResult.getRecord();
		record.setTitle(trimmedTitle);
		// The index is rewritten before the storage file, and a missing or pathless storage file
		// still counts as a successful rename.
		ExtensionUtils.styledObjMapper.writeValue(indexFile, indexInfo);

		String relativePath = record.getPath();
		if (StringUtils.isBlank(relativePath)) {
			return true;
		}
		File filePath = new File(getRootFolderOf(agentId), relativePath);
		if (!filePath.exists()) {
			return true;
		}

		AssistantStorage storage = ExtensionUtils.styledObjMapper.readValue(filePath, AssistantStorage.class);
		storage.setTitle(trimmedTitle);
		ExtensionUtils.styledObjMapper.writeValue(filePath, storage);
		return true;
	}

	public boolean deleteHistory(String agentId, String storageId) throws Exception {
		if (StringUtils.isBlank(storageId)) {
			return false;
		}
		File indexFile = getIndexFileOf(agentId);
		HistoryIndex indexInfo = loadIndexInfo(indexFile);
		// Unlike renaming, deletion only accepts the save-time ID.
		HistoryLookupResult lookupResult = findRecordByStorageId(indexInfo, storageId);
		if (lookupResult == null || lookupResult.getRecord() == null || lookupResult.getContainer() == null) {
			return false;
		}

		HistoryRecord record = lookupResult.getRecord();
		lookupResult.getContainer().getHistory().remove(record);
		// Removing the record can leave its day or month empty; pruning them keeps empty keys out
		// of the rewritten index.
		cleanupEmptyHistories(indexInfo);
		ExtensionUtils.styledObjMapper.writeValue(indexFile, indexInfo);

		String relativePath = record.getPath();
		if (StringUtils.isBlank(relativePath)) {
			return true;
		}
		File filePath = new File(getRootFolderOf(agentId), relativePath);
		if (filePath.exists()) {
			// The result of the file deletion is not checked; the method returns true once the
			// index has been updated.
			filePath.delete();
		}
		return true;
	}

	private void updateHistoryIndex(AssistantStorage store, String relativePath, String yearMonth, String day)
			throws Exception {
		File indexFile = getIndexFileOf(store.getAgentId());
		HistoryIndex indexInfo = loadIndexInfo(indexFile);
		// A conversation saved before is found by its ID and taken out of its old day, so each
		// conversation appears once in the index.
		FoundRecord foundRecord = findRecordById(indexInfo, store.getId());
		HistoryRecord record = foundRecord == null ? new HistoryRecord() : foundRecord.getRecord();
		if (foundRecord != null) {
			foundRecord.getContainer().getHistory().remove(record);
		}
		String existingPath = record.getPath();
		// When a conversation is saved again on a later day its path changes, so the file under
		// the old month/day folder is deleted; saving twice on the same day overwrites the same
		// file and keeps it.
		if (StringUtils.isNotBlank(existingPath) && !StringUtils.equals(relativePath, existingPath)) {
			File oldFile = new File(getRootFolderOf(store.getAgentId()), existingPath);
			if (oldFile.exists()) {
				oldFile.delete();
			}
		}
		record.setId(store.getId());
		// The save time is reset on every save, so the save-time ID used by restore, rename and
		// delete changes after each save.
		record.setTime(System.currentTimeMillis());
		record.setTitle(store.getTitle());
		record.setPath(relativePath);

		YearMonthHistory yearMonthInfo = indexInfo.getOrCreateYearMonthHistory(yearMonth);
		DayHistory dayInfo = yearMonthInfo.getOrCreateDayHistory(day);
		// Appending keeps each day's list in save order, which getHistoryPage relies on when it
		// reads lists from the end.
		dayInfo.getHistory().add(record);
		ExtensionUtils.styledObjMapper.writeValue(indexFile, indexInfo);
	}

	/**
	 * Returns the first record whose conversation ID equals the given ID, together with the day
	 * that holds it, so callers can remove it from that day.
	 */
	private FoundRecord findRecordById(HistoryIndex indexInfo, String id) {
		for (YearMonthHistory yearMonthHistory : indexInfo.yearMonthHistories().values()) {
			for (DayHistory dayHistory : yearMonthHistory.dayHistories().values()) {
				for (HistoryRecord record : dayHistory.getHistory()) {
					if (StringUtils.equals(record.getId(), id)) {
						return new FoundRecord(dayHistory, record);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same walk as findRecordById, but compares the record's save time rendered as text with the
	 * storage ID.
	 */
	private HistoryLookupResult findRecordByStorageId(HistoryIndex indexInfo, String storageId) {
		for (YearMonthHistory yearMonthHistory : indexInfo.yearMonthHistories().values()) {
			for (DayHistory dayHistory : yearMonthHistory.dayHistories().values()) {
				for (HistoryRecord record : dayHistory.getHistory()) {
					if (StringUtils.equals(String.valueOf(record.getTime()), storageId)) {
						return new HistoryLookupResult(dayHistory, record);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Iterator removal lets days and months be deleted while their maps are being walked without a
	 * ConcurrentModificationException.
	 */
	private void cleanupEmptyHistories(HistoryIndex indexInfo) {
		Iterator<Map.Entry<String, YearMonthHistory>> monthIterator = indexInfo.yearMonthHistories().entrySet().iterator();
		while (monthIterator.hasNext()) {
			Map.Entry<String, YearMonthHistory> monthEntry = monthIterator.next();
			Iterator<Map.Entry<String, DayHistory>> dayIterator = monthEntry.getValue().dayHistories().entrySet().iterator();
			while (dayIterator.hasNext()) {
				Map.Entry<String, DayHistory> dayEntry = dayIterator.next();
				if (dayEntry.getValue().getHistory().isEmpty()) {
					dayIterator.remove();
				}
			}
			if (monthEntry.getValue().dayHistories().isEmpty()) {
				monthIterator.remove();
			}
		}
	}

	/**
	 * Pairs a record with the day list that holds it, as returned by the conversation-ID lookup.
	 */
	private static class FoundRecord {
		private final DayHistory container;
		private final HistoryRecord record;

		private FoundRecord(DayHistory container, HistoryRecord record) {
			this.container = container;
			this.record = record;
		}

		private DayHistory getContainer() {
			return container;
		}

		private HistoryRecord getRecord() {
			return record;
		}
	}

	/**
	 * Same pairing as FoundRecord, produced by the save-time lookup.
	 */
	private static class HistoryLookupResult {
		private final DayHistory container;
		private final HistoryRecord record;

		private HistoryLookupResult(DayHistory container, HistoryRecord record) {
			this.container = container;
			this.record = record;
		}

		private DayHistory getContainer() {
			return container;
		}

		private HistoryRecord getRecord() {
			return record;
		}
	}

	/**
	 * With the any-getter and any-setter, each "yyyy-MM" key is read and written as a top-level
	 * JSON property of index.json rather than under a named field.
	 */
	public static class HistoryIndex {

		private final Map<String, YearMonthHistory> yearMonthHistories = new LinkedHashMap<>();

		@JsonAnyGetter
		public Map<String, YearMonthHistory> yearMonthHistories() {
			return yearMonthHistories;
		}

		@JsonAnySetter
		public void addYearMonthHistory(String yearMonth, YearMonthHistory history) {
			// A null month value in the JSON becomes an empty month, so later walks never meet a
			// null.
			yearMonthHistories.put(yearMonth, history == null ? new YearMonthHistory() : history);
		}

		public YearMonthHistory getOrCreateYearMonthHistory(String yearMonth) {
			return yearMonthHistories.computeIfAbsent(yearMonth, key -> new YearMonthHistory());
		}

	}

	public static class YearMonthHistory {

		/**
		 * Keyed by two-digit day strings, also read and written as top-level properties of the
		 * month object.
		 */
		private final Map<String, DayHistory> dayHistories = new LinkedHashMap<>();

		@JsonAnyGetter
		public Map<String, DayHistory> dayHistories() {
			return dayHistories;
		}

		@JsonAnySetter
		public void addDayHistory(String day, DayHistory history) {
			dayHistories.put(day, history == null ? new DayHistory() : history);
		}

		public DayHistory getOrCreateDayHistory(String day) {
			return dayHistories.computeIfAbsent(day, key -> new DayHistory());
		}

	}

	public static class DayHistory {

		/**
		 * A null list given to the setter becomes an empty list, so callers can always add to or
		 * walk it.
		 */
		private List<HistoryRecord> history = new LinkedList<>();

		public List<HistoryRecord> getHistory() {
			return history;
		}

		public void setHistory(List<HistoryRecord> history) {
			this.history = history == null ? new LinkedList<>() : history;
		}

	}

	public static class HistoryRecord {

		/**
		 * Conversation ID, which store matches when a conversation is saved again.
		 */
		private String id;

		/**
		 * Save time in epoch milliseconds; it also serves as the storage ID and as the paging
		 * cursor.
		 */
		private long time;

		private String title;

		private String path;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public long getTime() {
			return time;
		}

		public void setTime(long time) {
			this.time = time;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

	}

}
