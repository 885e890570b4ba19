/*
 * Implements the langchain4j SkillResource with a content supplier in place of stored text. The
 * text is produced only when content() is called, and anew on every call. Instances are made
 * through the nested Builder.
 */
package org.talend.studio.ai.assistant.extension.knowledge.reserved;

import dev.langchain4j.internal.ValidationUtils;
import dev.langchain4j.skills.SkillResource;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * This class is to provide lazy loading feature for skill resource.
 */
public class LazySkillResource implements SkillResource {

    private final String relativePath;
    private final Supplier<String> contentSupplier;

    public LazySkillResource(Builder builder) {
        // ValidationUtils.ensureNotBlank rejects a null or blank path at build time; the supplier
        // is not checked here.
        relativePath = ValidationUtils.ensureNotBlank(builder.relativePath, "relativePath");
        contentSupplier = builder.contentSupplier;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String relativePath() {
        return this.relativePath;
    }

    public String content() {
        // Nothing is cached: each call runs the supplier, which for a knowledge with children
        // renders its inline and index parts again.
        return this.contentSupplier.get();
    }

    /**
     * Equality and hashCode use the path and the supplier object, never the produced text, so
     * comparing resources does not load content.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof LazySkillResource that) {
            if (!Objects.equals(this.relativePath, that.relativePath)) {
                return false;
            } else {
                return Objects.equals(this.contentSupplier, that.contentSupplier);
            }
        } else {
            return false;
        }
    }

    public int hashCode() {
        return Objects.hash(new Object[]{this.relativePath, this.contentSupplier});
    }

    /**
     * Prints the supplier object rather than calling it, so logging a resource does not trigger
     * loading.
     */
    public String toString() {
        return "LazySkillResource { relativePath = " + this.relativePath + ", content = " + this.contentSupplier + " }";
    }

    public static class Builder {
        private String relativePath;
        private Supplier<String> contentSupplier;

        public Builder() {
        }

        public Builder relativePath(String relativePath) {
            this.relativePath = relativePath;
            return this;
        }

        public Builder content(Supplier<String> contentSupplier) {
            this.contentSupplier = contentSupplier;
            return this;
        }

        public LazySkillResource build() {
            return new LazySkillResource(this);
        }

    }
}
