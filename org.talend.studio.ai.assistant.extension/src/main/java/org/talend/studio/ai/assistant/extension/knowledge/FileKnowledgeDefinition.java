/*
 * Knowledge definition whose content is read from a file inside a bundle, identified by a bundle
 * id and a path. The nested Builder requires resource id, description, bundle id and path before
 * constructing, and the inherited build then attaches the optional relationship lists.
 */
package org.talend.studio.ai.assistant.extension.knowledge;

import java.util.Objects;

import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;

public class FileKnowledgeDefinition extends AbsKnowledgeDefinition {

	private String bundleId;
	private String contentFilePath;

	public static class Builder extends AbsKnowledgeDefinition.Builder<FileKnowledgeDefinition.Builder> {

		private String bundleId;
		private String contentFilePath;

		public String getBundleId() {
			return bundleId;
		}

		public FileKnowledgeDefinition.Builder setBundleId(String bundleId) {
			this.bundleId = bundleId;
			return this;
		}

		public String getContentFilePath() {
			return contentFilePath;
		}

		public FileKnowledgeDefinition.Builder setContentFilePath(String contentFilePath) {
			this.contentFilePath = contentFilePath;
			return this;
		}

		@Override
		protected FileKnowledgeDefinition.Builder self() {
			return this;
		}

		/**
		 * The cast holds because create returns a FileKnowledgeDefinition.
		 */
		@Override
		public FileKnowledgeDefinition build() {
			return (FileKnowledgeDefinition) super.build();
		}

		/**
		 * Each requireNonNull throws NullPointerException with its message, so a missing field
		 * stops the build before any instance exists. Parent ids are not passed here; build sets
		 * them afterwards.
		 */
		@Override
		protected FileKnowledgeDefinition create() {
			Objects.requireNonNull(this.getResourceId(), "resource id must be set");
			Objects.requireNonNull(this.getSimpleDescription(), "description must be set");
			Objects.requireNonNull(this.getBundleId(), "bundle id must be set");
			Objects.requireNonNull(this.getContentFilePath(), "content file path must be set");
			return new FileKnowledgeDefinition(this.getResourceId(), this.getSimpleDescription(),
					getBundleId(), getContentFilePath());
		}
	}

	public FileKnowledgeDefinition(final String resourceId, final String simpleDescription, final String bundleId,
			final String contentFilePath, final String... parentKnowledgeIds) {
		super(resourceId, simpleDescription, parentKnowledgeIds);
		this.bundleId = bundleId;
		this.contentFilePath = contentFilePath;
	}

	public String getBundleId() {
		return bundleId;
	}

	public void setBundleId(String bundleId) {
		this.bundleId = bundleId;
	}

	public String getContentFilePath() {
		return contentFilePath;
	}

	public void setContentFilePath(String contentFilePath) {
		this.contentFilePath = contentFilePath;
	}

	/**
	 * Delegates to ExtensionUtils.loadContent with the current bundle id and path on every call.
	 * Nothing is cached in this class, so setter changes take effect on the next call.
	 */
	@Override
	public String getContent() {
		return ExtensionUtils.loadContent(this.bundleId, this.contentFilePath);
	}

	public static FileKnowledgeDefinition.Builder builder() {
		return new FileKnowledgeDefinition.Builder();
	}

}
