/*
 * Holds one stored assistant conversation as a mutable bean. It keeps an id and agent id, a
 * version string, a title, and the collections kept with it: chat memory, two lists of SharedData,
 * notes, preference data and a set of agent ids. Every field is read and written through plain
 * accessors. Nothing is validated or copied, so callers share the stored collections.
 */
package org.talend.studio.ai.assistant.history.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class AssistantStorage {
	private String id;
	private String agentId;
	/**
	 * Both constructors leave this at "1.0"; only setVersion changes it.
	 */
	private String version = "1.0";
	private String title;
	/**
	 * Keys and values are untyped Object; like every collection field here it stays null until its
	 * setter is called.
	 */
	private Map<Object, Object> chatMemory;
	/**
	 * Kept apart from sharedDataInAgentic; nothing here merges the two lists or removes duplicates
	 * between them.
	 */
	private List<SharedData> sharedDataInTools;
	private List<SharedData> sharedDataInAgentic;
	private List<String> tempNotes;
	private Map<String, Object> lastPreferenceData;
	private Set<String> recordedRecommendedAgents;

	public AssistantStorage() {

	}

	/**
	 * Sets only id and agentId; title and all collections stay null.
	 */
	public AssistantStorage(String id, String agentId) {
		super();
		this.id = id;
		this.agentId = agentId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAgentId() {
		return agentId;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Map<Object, Object> getChatMemory() {
		return chatMemory;
	}

	public void setChatMemory(Map<Object, Object> chatMemory) {
		this.chatMemory = chatMemory;
	}

	public List<SharedData> getSharedDataInAgentic() {
		return sharedDataInAgentic;
	}

	public void setSharedDataInAgentic(List<SharedData> sharedDataInAgentic) {
		this.sharedDataInAgentic = sharedDataInAgentic;
	}

	public List<SharedData> getSharedDataInTools() {
		return sharedDataInTools;
	}

	public void setSharedDataInTools(List<SharedData> sharedDataInTools) {
		this.sharedDataInTools = sharedDataInTools;
	}

	public List<String> getTempNotes() {
		return tempNotes;
	}

	public void setTempNotes(List<String> tempNotes) {
		this.tempNotes = tempNotes;
	}

	public Map<String, Object> getLastPreferenceData() {
		return lastPreferenceData;
	}

	public void setLastPreferenceData(Map<String, Object> lastPreferenceData) {
		this.lastPreferenceData = lastPreferenceData;
	}

	/**
	 * Returns the stored set itself, so changes made through it alter this record.
	 */
	public Set<String> getRecordedRecommendedAgents()
	{
		return recordedRecommendedAgents;
	}

    public void setRecordedRecommendedAgents(Set<String> recordedRecommendedAgents) 
    {
        this.recordedRecommendedAgents = recordedRecommendedAgents;
    }
}
