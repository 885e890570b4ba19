/*
 * Wraps one knowledge definition and turns it into a lazily loaded skill resource, using the
 * shared KnowledgeLoader from the global configuration to resolve child ids into other builders. A
 * knowledge has two kinds of children: plain children, which are listed by id and description in
 * an index appended to the content, and inline (prompt injection) children, whose full content is
 * rendered into this one's text. getResource builds the resource once and caches it, but the text
 * is produced again each time content() is read. Each recursive walk (inline rendering, referenced
 * ids, child resources, detail maps) carries a visited set so that cyclic references end instead
 * of recursing forever.
 */
package org.talend.studio.ai.assistant.extension.knowledge.reserved;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studio.ai.assistant.extension.knowledge.IKnowledgeDefinition;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantGlobalConfiguration;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;

public class KnowledgeBuilder {

    private final IKnowledgeDefinition knowledgeDefinition;


    /**
     * Gives access to the loaders. Every child lookup goes through
     * config.getLoaders().getKnowledgeLoader() at call time, so children registered after this
     * builder was created are still found.
     */
    private final AssistantGlobalConfiguration config;

    // must be marked as volatile for pattern of double-check locking
    private volatile LazySkillResource resource;

    public KnowledgeBuilder(AssistantGlobalConfiguration config, IKnowledgeDefinition knowledgeDefinition) {
        this.config = config;
        this.knowledgeDefinition = knowledgeDefinition;
    }

    /**
     * @param visited all visited knowledge ids for loop checking.
     * @return a lazy loading new built skill resource
     */
    private LazySkillResource buildResource(final Set<String> visited) {
        // With no children of either kind, the raw definition content is returned unchanged and
        // read anew on every content() call.
        Supplier<String> contentSupplier = knowledgeDefinition::getContent;
        // Check if the content needs to be filled
        final boolean hasChildKnowledges = !getAllChildKnowledges().isEmpty();
        final boolean hasInlineKnowledges = !getAllChildKnowledgesForPromptInjection().isEmpty();
        if (hasChildKnowledges || hasInlineKnowledges) {

            // The path is copied into an immutable snapshot, and each content() call starts from a
            // fresh mutable copy of it, so repeated or concurrent reads never share one visited
            // set.
            final Set<String> referencePath = Set.copyOf(visited);
            contentSupplier = () -> buildContent(new HashSet<>(referencePath));
        }
        return LazySkillResource.builder().relativePath(knowledgeDefinition.getResourceId()).content(contentSupplier).build();
    }

    private String buildContent(final Set<String> visited) {
        // Inline children are rendered first, using the visited path. The result is passed to
        // ExtensionUtils.fillContent together with the {{InlineKnowledge}} placeholder and the
        // Knowledge List label.
        final String content = ExtensionUtils.fillContent(knowledgeDefinition.getContent(), "{{InlineKnowledge}}", "Knowledge List", buildInlineKnowledges(visited));

        final String childResourceIndex = generateChildResourceIndex();
        // When no plain child has a usable description, the filled content is returned bare.
        // Otherwise it is wrapped with this id and the index of the remaining children.
        if (StringUtils.isBlank(childResourceIndex)) {
            return content;
        }
        return """
            <ResourceId>
            %s
            </ResourceId>
            <Content>
            %s
            </Content>
            <OtherKnowledgeResources>
            %s
            </OtherKnowledgeResources>
            """.formatted(getId(), content, childResourceIndex);
    }

    public IKnowledgeDefinition getKnowledgeDefinition() {
        return knowledgeDefinition;
    }

    /**
     * Returns the union of the ids this definition declares as children and the ids of loaded
     * builders that declared this one as a parent. The LinkedHashSet keeps declared ids first and
     * drops duplicates: declared [a, b] plus reverse [b, c] gives [a, b, c].
     */
    public Set<String> getAllChildKnowledges() {
        final Set<String> allChildKnowledges = new LinkedHashSet<>();
        final List<String> childKnowledges = knowledgeDefinition.getChildKnowledges();
        if (childKnowledges != null && !childKnowledges.isEmpty()) {
            allChildKnowledges.addAll(childKnowledges);
        }

        final Set<KnowledgeBuilder> childKnowledgesForKnowledge = config.getLoaders().getKnowledgeLoader().getSubKnowledgesForKnowledge(getId());
        if (childKnowledgesForKnowledge != null) {
            allChildKnowledges.addAll(childKnowledgesForKnowledge.stream().map(KnowledgeBuilder::getId).toList());
        }

        return allChildKnowledges;
    }

    /**
     * Same union as getAllChildKnowledges, but built from the prompt injection lists, so it yields
     * the children to be inlined rather than indexed.
     */
    public Set<String> getAllChildKnowledgesForPromptInjection() {
        final Set<String> allChildKnowledges = new LinkedHashSet<>();
        final List<String> childKnowledges = knowledgeDefinition.getChildKnowledgesForPromptInjection();
        if (childKnowledges != null && !childKnowledges.isEmpty()) {
            allChildKnowledges.addAll(childKnowledges);
        }

        final Set<KnowledgeBuilder> subKnowledgesForKnowledgePromptInjection = config.getLoaders().getKnowledgeLoader().getSubKnowledgesForKnowledgePromptInjection(getId());
        if (subKnowledgesForKnowledgePromptInjection != null && !subKnowledgesForKnowledgePromptInjection.isEmpty()) {
            allChildKnowledges.addAll(subKnowledgesForKnowledgePromptInjection.stream().map(KnowledgeBuilder::getId).toList());
        }
        return allChildKnowledges;

    }


    /**
     * Build the list of inline knowledges to be injected into the content.
     *
     * @return the inline knowledge list, or an empty string if there is none
     */
    private String buildInlineKnowledges(final Set<String> visited) {


        final Set<String> allChildKnowledgesForPromptInjection = getAllChildKnowledgesForPromptInjection();
        if (allChildKnowledgesForPromptInjection.isEmpty()) {
            return "";
        }

        // Check loop references
        final String curKnowledgeId = knowledgeDefinition.getId();
        // visited holds the ids on the current inlining path. If A inlines B and B inlines A,
        // rendering A adds A, B's content is built with {A}, B adds B, and A reached again finds A
        // in the set. The loop is reported and that innermost A contributes an empty list.
        if (visited.contains(curKnowledgeId)) {
            ExceptionHandler.process(new IllegalStateException("Loop references: " + curKnowledgeId));
            return "";
        }
        visited.add(curKnowledgeId);

        // The id is removed in the finally block, so only true cycles are rejected. Two siblings
        // may both inline the same child, because each sees the path without the other.
        try {
            // Build inline knowledges
            final StringBuilder inlineKnowledges = new StringBuilder();
            final KnowledgeLoader knowledgeLoader = config.getLoaders().getKnowledgeLoader();

            for (String childKnowledge : allChildKnowledgesForPromptInjection) {
                // A missing child id is reported and skipped, and the remaining children are still
                // rendered.
                final KnowledgeBuilder knowledgeById = knowledgeLoader.getKnowledgeById(childKnowledge);
                if (knowledgeById == null) {
                    ExceptionHandler.process(new IllegalStateException("Knowledge with id " + childKnowledge + " not found"));
                    continue;
                }

                // The child's resource is built with the live path and its content is read at
                // once, inside this try, so the current id is still in visited. The child's cached
                // getResource is not used here, because it starts from an empty path.
                inlineKnowledges.append("""
                    <Knowledge>
                    <Description>
                    %s
                    </Description>
                    %s
                    </Knowledge>
                    """.formatted(knowledgeById.getSimpleDescription(), knowledgeById.buildResource(visited).content())
                );
            }


            // When every inline child was missing, no empty KnowledgeList wrapper is emitted.
            if (inlineKnowledges.isEmpty()) {
                return "";
            }
            return """
                <KnowledgeList>
                %s
                </KnowledgeList>
                """.formatted(inlineKnowledges.toString());
        } finally {
            // Remove from the loop set
            visited.remove(curKnowledgeId);
        }
    }


    /**
     * This is the locked half of double-checked locking with getResource. The resource is built
     * with an empty path and stored. An inlined child is built through buildResource with the
     * live path instead, so it never comes from or goes to this cache.
     */
    private synchronized LazySkillResource getOrBuildResource() {
        LazySkillResource curResource = this.resource;
        if(curResource != null) {
            return curResource;
        }

        curResource = buildResource(new HashSet<>());
        this.resource = curResource;
        return curResource;
    }

    private String generateChildResourceIndex() {
        final StringBuilder childResourceIndex = new StringBuilder();
        // Children that are also inlined are left out of the index: with children {a, b} and
        // inline {b}, only a is listed. A child that is only inline never appears here.
        final Set<String> childKnowledgeIds = new LinkedHashSet<>(getAllChildKnowledges());
        childKnowledgeIds.removeAll(getAllChildKnowledgesForPromptInjection());
        for (final String childKnowledgeId : childKnowledgeIds) {
            final KnowledgeBuilder ki = config.getLoaders().getKnowledgeLoader().getKnowledgeById(childKnowledgeId);
            if (ki == null) {
                ExceptionHandler.process(new IllegalArgumentException("Knowledge instance %s not found".formatted(childKnowledgeId)));
                continue;
            }
            String simpleDesc = ki.getSimpleDescription();
            // Children without a description are left out of the index entirely.
            if(StringUtils.isBlank(simpleDesc)) {
                continue;
            }
            // Entries are separated by a blank line, which is added only before the second and
            // later entries.
            if (!childResourceIndex.isEmpty()) {
                childResourceIndex.append("\n\n");
            }
            childResourceIndex.append("""
                <resource>
                <id>%s</id>
                <Description>
                %s
                </Description>
                </resource>
                """.formatted(ki.getResourceId(), simpleDesc));
        }
        return childResourceIndex.toString();
    }

    public String getId() {
        return knowledgeDefinition.getId();
    }

    public List<String> getParentKnowledgeIds() {
        return knowledgeDefinition.getParentKnowledgeIds();
    }

    public List<String> getParentSkillIds() {
        return knowledgeDefinition.getParentSkillIds();
    }

    public List<String> getParentSkillIdsForPromptInjection() {
        return knowledgeDefinition.getParentSkillIdsForPromptInjection();
    }

    public List<String> getParentKnowledgeIdsForPromptInjection() {
        return knowledgeDefinition.getParentKnowledgeIdsForPromptInjection();
    }

    public String getResourceId() {
        return knowledgeDefinition.getResourceId();
    }

    /**
     * The volatile field is read once into a local. Only when it is null does the call take the
     * lock in getOrBuildResource, which checks again. The resource is therefore built once per
     * builder, while its content is produced on each content() call.
     */
    public LazySkillResource getResource() {
        LazySkillResource curResource = this.resource;
        if(curResource == null) {
            curResource = getOrBuildResource();
        }
        return curResource;
    }

    public Set<String> getAllReferencedKnowledgeIds() {
        final Set<String> result = new LinkedHashSet<>();
        collectReferencedKnowledgeIds(result, new HashSet<>());
        return result;
    }

    private void collectReferencedKnowledgeIds(final Set<String> result, final Set<String> visited) {
        // Set.add returns false for an id already seen, which ends cycles and shared subtrees.
        if (!visited.add(getId())) {
            return;
        }

        // The direct plain children of each visited node go into the result, but the recursion
        // follows only inline children. An inline id therefore enters the result only if some
        // visited node also lists it as a plain child, and this node's own id is not added.
        result.addAll(getAllChildKnowledges());

        final KnowledgeLoader knowledgeLoader = config.getLoaders().getKnowledgeLoader();
        for (final String inlineKnowledgeId : getAllChildKnowledgesForPromptInjection()) {
            final KnowledgeBuilder inlineKnowledge = knowledgeLoader.getKnowledgeById(inlineKnowledgeId);
            if (inlineKnowledge == null) {
                ExceptionHandler.process(new IllegalArgumentException("Knowledge instance %s not found".formatted(inlineKnowledgeId)));
                continue;
            }
            inlineKnowledge.collectReferencedKnowledgeIds(result, visited);
        }
    }

    /**
     * @return the resources of all child knowledges of this knowledge, recursively (excluding itself).
     */
    public List<LazySkillResource> getChildResources() {
        return new ArrayList<>(getChildResources(new HashSet<>()));
    }

    /**
     * @param visited all visited {@link KnowledgeBuilder} instances for loop checking
     * @return the set of all child knowledge resources of this knowledge as {@link LazySkillResource}.
     */
    private Set<LazySkillResource> getChildResources(final Set<KnowledgeBuilder> visited) {
        // Builders are compared by the equality they inherit from Object, that is, by instance.
        // The set is shared across the whole walk and never trimmed, so each builder is expanded
        // at most once.
        if(visited.contains(this)) {
            return Collections.emptySet();
        }
        visited.add(this);

        final Set<String> childKnowledgeIds = getAllChildKnowledges();

        if (childKnowledgeIds != null && !childKnowledgeIds.isEmpty()) {
            final Set<LazySkillResource> childResources = new LinkedHashSet<>();
            final KnowledgeLoader knowledgeLoader = config.getLoaders().getKnowledgeLoader();

            for (final String id : childKnowledgeIds) {
                final KnowledgeBuilder ki = knowledgeLoader.getKnowledgeById(id);
                if (ki == null) {
                    ExceptionHandler.process(new IllegalArgumentException("Knowledge instance %s not found".formatted(id)));
                    continue;
                }
                // Order is depth-first preorder: each child's cached resource comes before its
                // descendants. A builder always returns its one cached resource, so the
                // LinkedHashSet drops repeats reached through several parents.
                childResources.add(ki.getResource());
                childResources.addAll(ki.getChildResources(visited));
            }
            return childResources;
        }
        return Collections.emptySet();
    }

    public String getSimpleDescription() {
        return knowledgeDefinition.getSimpleDescription();
    }

    /**
     * Returns a tree of maps with keys id, simpleDescription and childKnowledgeIds; the last key
     * holds the child trees. Only plain children are walked, not inline ones.
     */
    public Map<String, Object> buildKnowledgeDetails() {
        return buildKnowledgeDetails(new HashSet<>());
    }

    private Map<String, Object> buildKnowledgeDetails(final Set<String> visited) {
        final String id = getId();
        // visited is shared and never trimmed, so a knowledge reachable from two parents appears
        // only under the first one walked. A repeat yields an empty map, which the caller skips.
        if (visited.contains(id)) return Collections.emptyMap();
        visited.add(id);

        final Map<String, Object> result = new LinkedHashMap<>();
        final IKnowledgeDefinition kd = getKnowledgeDefinition();
        final KnowledgeLoader knowledgeLoader = config.getLoaders().getKnowledgeLoader();
        result.put("id", id);
        result.put("simpleDescription", kd.getSimpleDescription());
        // A HashSet merges declared and reverse children without order. The sort below then gives
        // a stable case-insensitive order, so [beta, Alpha] becomes [Alpha, beta].
        Set<String> childKnowledgeIds = new HashSet<>();
        final List<String> childKnowledges = kd.getChildKnowledges();
        if (childKnowledges != null && !childKnowledges.isEmpty()) {
            childKnowledgeIds.addAll(childKnowledges);
        }
        Set<KnowledgeBuilder> subKnowledgesForKnowledge = knowledgeLoader.getSubKnowledgesForKnowledge(id);
        if (subKnowledgesForKnowledge != null) {
            childKnowledgeIds.addAll(subKnowledgesForKnowledge.stream().map(KnowledgeBuilder::getId).toList());
        }
        final List<String> childKnowledgesList = new LinkedList<>(childKnowledgeIds);
        childKnowledgesList.sort(String.CASE_INSENSITIVE_ORDER);

        final List<Object> subKnowledgesList = new LinkedList<>();
        // The list is put into the map before it is filled, so a knowledge with no children still
        // has an empty list under this key.
        result.put("childKnowledgeIds", subKnowledgesList);
        if(childKnowledgesList.isEmpty()) {
            return result;
        }

        for(String childKnowledgeId:childKnowledgesList) {
            KnowledgeBuilder childKnowledge = knowledgeLoader.getKnowledgeById(childKnowledgeId);
            if (childKnowledge == null) {
                ExceptionHandler.process(new IllegalArgumentException("Knowledge instance %s not found".formatted(childKnowledgeId)));
                continue;
            }
            Map<String, Object> subKnowledgeDetails = childKnowledge.buildKnowledgeDetails(visited);
            if(subKnowledgeDetails == null || subKnowledgeDetails.isEmpty()) {
                continue;
            }
            subKnowledgesList.add(subKnowledgeDetails);
        }
        return result;
    }

}
