/*
 * Captures one user message for storage: the text, a timestamp, an optional agent being replied
 * to, and label and image pairs for the focused items that were shown. The from factory builds it,
 * stamping the current time and filtering the focused items. The no-arg constructor leaves every
 * field null or zero for later setters.
 */
package org.talend.studio.ai.assistant.history.model;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.talend.commons.ui.runtime.service.IAiAssistantService;

public class ChatUserText {
	private long timestamp;
	private String text;
	private List<FocusedItemInfo> focusedItems;
	private String replyToAgentId;
	private String replyToAgentLabel;

	public ChatUserText() {

	}

	/**
	 * The timestamp comes from System.currentTimeMillis at the call, not from the caller. A null
	 * focusedItems leaves the result's list null, while an empty one yields an empty list, so
	 * readers must handle both.
	 */
	public static ChatUserText from(String text, Collection<IAiAssistantService.IFocusedItem> focusedItems, String replyToAgentId, String replyToAgentLabel) {
		ChatUserText chatUserText = new ChatUserText();
		chatUserText.setText(text);
		chatUserText.setTimestamp(System.currentTimeMillis());
		chatUserText.setReplyToAgentId(replyToAgentId);
		chatUserText.setReplyToAgentLabel(replyToAgentLabel);
		if (focusedItems != null) {
			// A LinkedList keeps the kept items in the input's iteration order.
			List<FocusedItemInfo> focusedItemInfos = new LinkedList<>();
			for (IAiAssistantService.IFocusedItem item : focusedItems) {
				// Items whose isShow is false are dropped. For example, three items with only the
				// second hidden give a two-entry list holding the first and third.
				if (!item.isShow()) {
					continue;
				}
				focusedItemInfos.add(new FocusedItemInfo(item.getLabel(), item.getImagePath()));
			}
			chatUserText.setFocusedItems(focusedItemInfos);
		}
		return chatUserText;
	}

	public List<FocusedItemInfo> getFocusedItems() {
		return focusedItems;
	}

	public void setFocusedItems(List<FocusedItemInfo> focusedItems) {
		this.focusedItems = focusedItems;
	}

	public String getReplyToAgentId() {
		return replyToAgentId;
	}

	public void setReplyToAgentId(String replyToAgentId) {
		this.replyToAgentId = replyToAgentId;
	}

	public String getReplyToAgentLabel() {
		return replyToAgentLabel;
	}

	public void setReplyToAgentLabel(String replyToAgentLabel) {
		this.replyToAgentLabel = replyToAgentLabel;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Only the label and image path are kept, so nothing else of the focused item survives in the
	 * stored message.
	 */
	public static class FocusedItemInfo {
		private String label;
		private String imagePath;

		public FocusedItemInfo() {

		}

		public FocusedItemInfo(String label, String imagePath) {
			this.label = label;
			this.imagePath = imagePath;
		}

		public String getImagePath() {
			return imagePath;
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

	}
}
