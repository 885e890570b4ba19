/*
 * Provides a scope store that keeps nothing. save and delete report success without storing
 * anything, and load builds a fresh registered scope on every call by parsing a small JSON text
 * that holds the key's memory id. Listing all keys is not supported and throws.
 */
package org.talend.studio.ai.assistant.service;

import dev.langchain4j.agentic.scope.AgenticScopeKey;
import dev.langchain4j.agentic.scope.AgenticScopeSerializer;
import dev.langchain4j.agentic.scope.AgenticScopeStore;
import dev.langchain4j.agentic.scope.DefaultAgenticScope;

import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.talend.commons.exception.ExceptionHandler;

public class StudioAgenticScopeStore implements AgenticScopeStore {

    private static final Logger log = Logger.getLogger(StudioAgenticScopeStore.class);

    @Override
    public boolean save(AgenticScopeKey key, DefaultAgenticScope agenticScope) {
        return true;
    }

    @Override
    public Optional<DefaultAgenticScope> load(AgenticScopeKey key) {
        try {
            DefaultAgenticScope agenticScope = AgenticScopeSerializer.fromJson("""
                    {
                    "memoryId": "%s",
                    "kind": "%s"
                    }
                    """.formatted(key.memoryId(), DefaultAgenticScope.Kind.REGISTERED));
            return Optional.ofNullable(agenticScope);
        } catch (Throwable e) {
            // If parsing fails, the error is reported and load returns an empty Optional.
            ExceptionHandler.process(e);
        }

        return Optional.ofNullable(null);
    }

    @Override
    public boolean delete(AgenticScopeKey key) {
        return true;
    }

    @Override
    public Set<AgenticScopeKey> getAllKeys() {
        throw new UnsupportedOperationException("Not supported yet, may need to check");
    }
}
