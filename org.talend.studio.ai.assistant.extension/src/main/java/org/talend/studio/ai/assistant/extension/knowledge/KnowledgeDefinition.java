/*
 * Knowledge definition whose content comes from a Supplier, with a Builder that requires resource
 * id, description and supplier before constructing.
 */
package org.talend.studio.ai.assistant.extension.knowledge;

import java.util.Objects;
import java.util.function.Supplier;

public class KnowledgeDefinition extends AbsKnowledgeDefinition {

	/**
	 * Invoked on every getContent, so the text is produced on demand rather than at construction.
	 */
	private final Supplier<String> contentSupplier;

	public static class Builder extends AbsKnowledgeDefinition.Builder<KnowledgeDefinition.Builder> {
		private Supplier<String> contentSupplier;

		public Supplier<String> getContentSupplier() {
			return contentSupplier;
		}

		public KnowledgeDefinition.Builder setContentSupplier(Supplier<String> contentSupplier) {
			this.contentSupplier = contentSupplier;
			return this;
		}

		@Override
		protected KnowledgeDefinition.Builder self() {
			return this;
		}

		@Override
		public KnowledgeDefinition build() {
			return (KnowledgeDefinition) super.build();
		}

		/**
		 * Any missing required field throws NullPointerException with its message before
		 * construction.
		 */
		@Override
		protected KnowledgeDefinition create() {
			Objects.requireNonNull(this.getResourceId(), "resource id must be set");
			Objects.requireNonNull(this.getSimpleDescription(), "description must be set");
			Objects.requireNonNull(this.getContentSupplier(), "contentSupplier must be set");
			return new KnowledgeDefinition(this.getResourceId(), this.getSimpleDescription(), this.getContentSupplier());
		}
	}

	/**
	 * Unlike the builder path, the constructor does not check the supplier, so a null one surfaces
	 * as a NullPointerException from getContent.
	 */
	public KnowledgeDefinition(final String resourceId, final String simpleDescription,
			final Supplier<String> contentSupplier, final String... parentIds) {
		super(resourceId, simpleDescription, parentIds);
		this.contentSupplier = contentSupplier;
	}

	public static KnowledgeDefinition.Builder builder() {
		return new KnowledgeDefinition.Builder();
	}

	@Override
	public String getContent() {
		return this.contentSupplier.get();
	}

}
