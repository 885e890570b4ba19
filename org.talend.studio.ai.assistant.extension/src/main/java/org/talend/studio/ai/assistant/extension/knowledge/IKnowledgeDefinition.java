/*
 * Read-only view of a knowledge entry: its ids, description, content and links to parent
 * knowledge, parent skills and child knowledge.
 */
package org.talend.studio.ai.assistant.extension.knowledge;

import java.util.List;

public interface IKnowledgeDefinition {
  List<String> getParentKnowledgeIds();

  List<String> getParentKnowledgeIdsForPromptInjection();

  List<String> getParentSkillIds();

  List<String> getParentSkillIdsForPromptInjection();

  /**
   * Defaults to the resource id.
   */
  default String getId() {
    return getResourceId();
  }

  String getResourceId();

  String getSimpleDescription();

  String getContent();

  List<String> getChildKnowledges();

  List<String> getChildKnowledgesForPromptInjection();
}
