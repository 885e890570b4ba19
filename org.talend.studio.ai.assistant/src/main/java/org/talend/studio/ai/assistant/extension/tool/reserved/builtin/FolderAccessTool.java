package org.talend.studio.ai.assistant.extension.tool.reserved.builtin;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.studio.ai.assistant.extension.model.AssistantRuntime;
import org.talend.studio.ai.assistant.extension.model.ChatFilePermission;
import org.talend.studio.ai.assistant.extension.model.IAssistantTaskSession;
import org.talend.studio.ai.assistant.extension.tool.annotation.P;
import org.talend.studio.ai.assistant.extension.tool.annotation.Tool;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;

/**
 * Tools for the "locate, then read" workflow.
 * <p>
 * <ul>
 * <li>Glob: find files/directories whose names match a pattern, and replies like "Which file is this method defined in?".</li>
 * <li>Grep: find the files/results whose content matches a regex, and replies like "Which call sites exist for this
 * exception?".</li>
 * </ul>
 * Both rely on built-in recursive traversal ({@link Files#walkFileTree}), using pure Java, no external command
 * required, runnable under any platform JDK.
 * File read permission is requested once on the "search root directory" before search, rather than for every file hit
 * individually.
 */
public class FolderAccessTool {

    public static final String TOOL_PREFIX = "FolderAccessTool";

    /** Default page size when the caller omits the limit. */
    static final int DEFAULT_PAGE_LIMIT = 100;

    /** Upper bound for a page so a malicious/accidental limit cannot make the reply huge. */
    static final int MAX_PAGE_LIMIT = 500;

    /** Maximum number of entries gathered before sorting/paginating (sorting needs the full set). */
    static final int MAX_COLLECTED_ENTRIES = 20000;

    /** Maximum number of files actually scanned during a grep. */
    static final int MAX_SCANNED_FILES = 20000;

    /** Maximum number of matches gathered during a grep, guards against extreme memory consumption. */
    static final int MAX_COLLECTED_MATCHES = 20000;

    /** Maximum number of skipped file samples listed in the reply. */
    static final int MAX_SKIPPED_SAMPLES = 20;

    /** Files above this size are not loaded during grep. */
    static final long MAX_GREP_FILE_SIZE_BYTES = 10 * 1024 * 1024;

    /** The number of leading bytes inspected to decide whether a file is binary. */
    static final int BINARY_CHECK_BYTES = 8000;

    /** Maximum number of files per {@link #readFiles} call. */
    static final int MAX_BATCH_FILES = 20;

    /** A batch file above this size is rejected instead of read (ensures the combined reply stays bounded). */
    static final long MAX_BATCH_FILE_SIZE_BYTES = 512 * 1024;

    /**
     * Names of "ignored" directories that Glob/Grep skip bydefault (to save time/space/tokens).
     * These directories are both build intermediates and version control internals, hardly ever involved in business logic.
     * They can be traversed explicitly via the includeIgnoredFolders switch.
     */
    static final Set<String> DEFAULT_IGNORED_DIRECTORIES = Set.of(
            ".git", ".svn", ".hg",           // version control internals
            ".metadata", ".gradle", ".idea", // IDE/build caches
            "node_modules",                  // dependency installation directory
            "target", "bin", "build",        // build outputs
            "__pycache__");                  // python bytecode cache

    /**
     * Used to reuse {@link FileAccessTool#guessMimeType} and {@link FileAccessTool#isBinaryFile} to determine text/binary.
     */
    private final FileAccessTool fileAccess = new FileAccessTool();


    /**
     * Nothing is created unless the user grants the request.
     */
    @Tool(nameBundle = "org.talend.studio.ai.assistant", nameKey = "FolderAccessTool.create", value = {
            "Creates an empty file or a directory; missing parent directories are created too.\n",
            "The user may be asked for permission.\n" })
    public Object create(@AssistantRuntime IAssistantTaskSession session,
                         @P("The path of the file or directory.") String filePath,
                         @P("True to create a directory, false to create a file.\n")boolean isDirectory,
                         @AssistantRuntime("___CurrentAgentName") String agentName,
                         @P("The purpose of this operation") String purpose) throws Throwable {

        // Normalize the file path.
        filePath = ExtensionUtils.formatFilePath(filePath);

        // Build file permission request.
        ChatFilePermission permission = new ChatFilePermission(
                UUID.randomUUID().toString(), filePath, isDirectory, ChatFilePermission.Operation.create, purpose, agentName);

        // Request permission from current assistant task session.
        boolean success = session.requestFilePermission(permission);
        if (!success) {
            return "[User refused your create request.]";
        }

        // Perform the create operation.
        Path path = Paths.get(filePath);
        // createDirectories returns quietly when the directory already exists, and throws if a
        // non-directory file occupies the path.
        if (isDirectory) {
            Files.createDirectories(path);
            return "Folder is created.";
        }

        // Parent folder creation.
        Path parent = path.getParent();
        if (parent != null) {
            // Missing parents are created even when the file itself already exists.
            Files.createDirectories(parent);
        }

        // File creation.
        if (!Files.exists(path)) {
            // createFile throws FileAlreadyExistsException if the file appears between the
            // existence check and this call.
            Files.createFile(path);
            return "File is created.";
        }

        // Case of file already exists.
        return "File already exists.";
    }

    /**
     * The directory flag in the request is read before the user is asked, so a missing path is
     * sent as not a directory.
     */
    @Tool(nameBundle = "org.talend.studio.ai.assistant", nameKey = "FolderAccessTool.delete", value = {
            "Deletes a file, or a directory with everything in it.\n",
            "The user may be asked for permission.\n" })
    public Object delete(@AssistantRuntime IAssistantTaskSession session,
                         @P("The path of the file or directory to delete.") String filePath,
                         @AssistantRuntime("___CurrentAgentName") String agentName,
                         @P("The purpose of this operation") String purpose) throws Throwable {

        // Normalize the file path.
        filePath = ExtensionUtils.formatFilePath(filePath);

        // Create file path instance.
        Path path = Paths.get(filePath);

        // Build file permission request.
        ChatFilePermission permission = new ChatFilePermission(
                UUID.randomUUID().toString(), filePath, Files.isDirectory(path), ChatFilePermission.Operation.delete, purpose, agentName);

        // Request permission from current assistant task session.
        boolean success = session.requestFilePermission(permission);
        if (!success) {
            return "[User refused your delete request.]";
        }

        // Make sure the target path actually exists before trying to delete.
        if (!Files.exists(path)) {
            // Existence is checked only after permission is granted, so the user may approve
            // deleting a path that is not there.
            return "[File or directory does not exist.]";
        }

        // Perform the delete operation, children before their parents.
        final StringBuilder sb = new StringBuilder();
        try (Stream<Path> walk = Files.walk(path)) {
            // sorted() has to consume the whole walk before the first delete runs, so a traversal
            // error is thrown before anything is removed. Reverse lexicographic order puts every
            // child ahead of its parent, e.g. "d/a/x", then "d/a", then "d". Files.walk does not
            // follow links, so a link itself is removed, not its target.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    // When a child cannot be deleted, its parent stays non-empty and fails too. A
                    // single failure can therefore add several lines to the report.
                    Files.delete(p);
                } catch (Throwable t) {
                    // Keep going with the other entries, collect and log the failure.
                    sb.append("Failed to delete: ").append(p).append(" | Reason: ").append(t.getMessage()).append("\n");
                    ExceptionHandler.process(t);
                }
            });
        }

        // Return confirmation message.
        if (sb.isEmpty()) {
            // An empty report means every entry was deleted.
            return "[File or directory is deleted.]";
        } else {
            return "Failed with error:\n" + sb;
        }
    }

    /**
     * Resolves the root to its real path, asks once for read permission on that directory, then
     * hands over to findEntries.
     */
    @Tool(nameBundle = "org.talend.studio.ai.assistant", nameKey = "FolderAccessTool.glob", value = {
            "Lists the files and directories under a root directory whose paths, relative to the root, match a glob pattern (case-insensitive), page by page.\n",
            "Use it to find files by name.\n" })
    public Object glob(@AssistantRuntime IAssistantTaskSession session,
                       @P("The root directory to search from.") String path,
                       @P(value = "Glob pattern matched against each entry's path relative to \"path\".\nOmit it to match everything. Example: \"**/*.java\".\n",
                          required = false) String pattern,
                       @P(value = "Glob pattern for relative paths to exclude. Matching directories are not traversed at all.\n"
                                + "Omit it to exclude nothing. Example: \"**/generated/**\".\n",
                          required = false) String excludePattern,
                       @P(value = "True (default) to search all subdirectories, false to only list the immediate children of \"path\".\n",
                          required = false) Boolean recursive,
                       @P(value = "Restrict results to files, directories, or both. Defaults to ANY.",
                          required = false) EntryType entryType,
                       @P(value = "True to also traverse build output and VCS folders (.git, target, node_modules, ...).\n"
                                + "Defaults to false. Only set it to true when you specifically need those folders.\n",
                            required = false) Boolean includeIgnoredFolders,
                       @P(value = "0-based index of the first matching item to return (for pagination). Defaults to 0.",
                            required = false) Long offset,
                       @P(value = "Maximum number of items to return in this page. Defaults to 100, capped at 500.",
                            required = false) Integer limit,
                       @AssistantRuntime("___CurrentAgentName") String agentName,
                       @P("The purpose of this operation") String purpose) throws Throwable {

        // Resolve and validate the search root.
        Path root = resolveRoot(path);
        if (root == null) {
            return new ToolErrorResult("Directory does not exist: " + path);
        }

        // Request read permission once on the search root.
        if (!requestReadPermission(session, root, agentName, purpose)) {
            return new ToolErrorResult("User refused your read request.");
        }

        // Search inside results.
        return findEntries(root.toString(), pattern, excludePattern, recursive, entryType, includeIgnoredFolders, offset, limit);
    }

    /**
     * Traverses files/folders under the given folder and returns them page by page.
     * <ul>
     * <li>pattern matches the entry name path relative to the root directory, can be omitted.</li>
     * <li>excludePattern is used to exclude areas, matching directories will not be entered.</li>
     * <li>recursive defaults to true: search all subdirectories.</li>
     * <li>entryType defaults to ANY: results include files and folders.</li>
     * <li>includeIgnoredFolders defaults to false: do not traverse build output and version control directories (.git, target, node_modules&hellip;).</li>
     * <li>Results are sorted by modification time in descending order, page by page by offset/limit, and each page indicates whether more content exists and whether the scan was truncated.</li>
     * <li>When a glob returns 0 items but the pattern relies on a non-recursive "**", a hint is attached suggesting a retry with recursive=true;
     * when a path-bearing pattern also returns 0 items, a hint suggests the same name without the leading folder (case-insensitive matching,
     * "no match" can still mean "exists in another folder or of another type").</li>
     * </ul>
     * Can be invoked internally (eg. from glob), therefore does not check permissions again.
     */
    public Object findEntries(String dirPath,
                        String pattern,
                        String excludePattern,
                        Boolean recursive,
                        EntryType entryType,
                        Boolean includeIgnoredFolders,
                        Long offset,
                        Integer limit) throws IOException {

        // Resolve the root directory.
        Path root = Paths.get(dirPath);
        // Checked again because callers can reach this method without going through glob's
        // resolveRoot.
        if (!Files.isDirectory(root)) {
            return new ToolErrorResult("Directory does not exist: " + dirPath);
        }

        // Store some temporary variables.
        final EntryType effectiveType = entryType == null ? EntryType.ANY : entryType;
        // null means no name filter at all, so every entry of the requested type is kept.
        final List<PathMatcher> nameMatchers = compileGlob(root, pattern);
        final long safeOffset = safeOffset(offset);
        final int safeLimit = safeLimit(limit);

        // Scan the directory to find the requested entries.
        List<EntryInfo> entries = new ArrayList<>();
        TreeScanner scanner = new TreeScanner(root, excludePattern, orDefault(includeIgnoredFolders, false), (p, attrs) -> {
            if (!matchesEntryType(attrs, effectiveType)) {
                return true; // Not of the desired type -> keep scanning.
            }
            if (nameMatchers != null && !matchesGlob(nameMatchers, root, p)) {
                return true; // Name does not match the pattern -> keep scanning.
            }
            entries.add(EntryInfo.of(root, p, attrs));
            // The cap applies before sorting. A truncated result holds the first 20000 entries the
            // walk met, not the 20000 most recent ones. Returning false makes the scanner
            // terminate and set its truncated flag.
            return entries.size() < MAX_COLLECTED_ENTRIES;
        });
        // For the recursive=true case, scan all subdirectories.
        scanner.scan(orDefault(recursive, true));

        // Sort by modification time in descending order.
        entries.sort(Comparator.comparingLong(EntryInfo::getModifiedMillis)
                .reversed()
                .thenComparing(EntryInfo::getPath));

        // Slice the current page out.
        int totalCount = entries.size();
        // The list has a fixed order, newest first and then by path for equal times. Successive
        // offset/limit calls over an unchanged tree therefore give pages that neither overlap nor
        // skip entries.
        List<EntryInfo> page = paginate(entries, safeOffset, safeLimit);

        // Put together an error message or hint in case there are no results.
        boolean hasMore = safeOffset + page.size() < totalCount;
        String hint = null;
        // Only one hint is produced. The "**" case wins when both conditions hold.
        if (totalCount == 0 && pattern != null && pattern.contains("**") && !orDefault(recursive, true)) {
            // A non-recursive scan cannot reach the deeper entries a "**" pattern aims at.
            hint = "No match. Note: recursive=false examines only the immediate children of the root, "
                    + "so the \"**\" in the pattern could not reach deeper entries. "
                    + "Retry with recursive=true (the default).";
        } else if (totalCount == 0 && pattern != null && pattern.contains("/") && !pattern.startsWith("**/")) {
            // A path-bearing pattern that matched nothing may have the right name in another folder or be of another type;
            // search by name within the root and verify the location from retained metadata.
            String broadened = "**/" + pattern.substring(pattern.lastIndexOf('/') + 1);
            hint = "No match (matching is case-insensitive). When the name is right but the item "
                    + "lives in another folder or is of another type, retry with the broadened pattern \""
                    + broadened + "\" from the same root.";
        }

        // Finalize the page result.
        return new GlobPageResult(relativeRootLabel(root), totalCount, safeOffset, page.size(), hasMore,
                scanner.isTruncated(), page, scanner.getSkippedInfo(), hint);
    }

    @Tool(nameBundle = "org.talend.studio.ai.assistant", nameKey = "FolderAccessTool.grep", value = {
            "Searches the lines of the text files under a root directory with a regular expression, page by page.\n",
            "Returns the matching lines, only the files that match, or the match count per file.\n",
            "Use it to find files by content.\n" })
    public Object grep(@AssistantRuntime IAssistantTaskSession session,
                       @P("The root directory to search from.") String path,
                       @P("Java regular expression matched against each line of file content.") String contentRegex,
                       @P(value = "Glob pattern restricting which files are scanned, relative to \"path\".\n"
                                + "Omit it to scan all files. Example: \"*.java\" or \"**/*.xml\".\n",
                          required = false) String filePattern,
                       @P(value = "Glob pattern for relative paths to exclude. Matching directories are not traversed at all.\n"
                                + "Omit it to exclude nothing. Example: \"**/generated/**\".\n",
                          required = false) String excludePattern,
                       @P(value = "True (default) to search all subdirectories, false to only scan files directly under \"path\".\n",
                            required = false) Boolean recursive,
                       @P(value = "True to also traverse build output and VCS folders (.git, target, node_modules, ...).\n"
                                + "Defaults to false.\n",
                            required = false) Boolean includeIgnoredFolders,
                       @P(value = "Controls the shape of the returned results. "
                                + "Defaults to CONTENT.", required = false) OutputMode outputMode,
                       @P(value = "Number of context lines to include before each match (CONTENT mode only)."
                            + " Defaults to 0.", required = false) Integer contextLinesBefore,
                       @P(value = "Number of context lines to include after each match (CONTENT mode only)."
                            + " Defaults to 0.", required = false) Integer contextLinesAfter,
                       @P(value = "0-based index of the first result to return (for pagination). Defaults to 0.",
                            required = false) Long offset,
                       @P(value = "Maximum number of results to return in this page. "
                            + "Defaults to 100, capped at 500.", required = false) Integer limit,
                       @AssistantRuntime("___CurrentAgentName") String agentName,
                       @P("The purpose of this operation") String purpose) throws Throwable {

        // Resolve and validate the search root.
        Path root = resolveRoot(path);
        if (root == null) {
            return new ToolErrorResult("Directory does not exist: " + path);
        }

        // Request read permission once on the search root.
        if (!requestReadPermission(session, root, agentName, purpose)) {
            return new ToolErrorResult("User refused your read request.");
        }

        // Search inside results.
        return grepContent(root.toString(), contentRegex, filePattern, excludePattern, recursive, includeIgnoredFolders,
                outputMode, contextLinesBefore, contextLinesAfter, offset, limit);
    }

    /**
     * Searches the text files in the given folder:
     * <ul>
     * <li>contentRegex is a Java regular expression applied to each line (case-insensitive).</li>
     * <li>filePattern restricts the file range relative to the root directory using a glob; excludePattern excludes files/directories.</li>
     * <li>recursive defaults to true: search all subdirectories (except build output and version control directories).</li>
     * <li>outputMode defaults to content, optional files_with_matches and count, saving tokens.</li>
     * <li>In content mode, contextLinesBefore/After are lines of context before/after each matched line.</li>
     * <li>offset/limit slice the final result (matched files or lines) page by page; each page indicates whether more content exists.</li>
     * <li>Binary files are automatically detected and skipped.</li>
     * </ul>
     * Can be invoked internally (eg. from grep), therefore does not check permissions again.
     */
    public Object grepContent(String dirPath,
                        String contentRegex,
                        String filePattern,
                        String excludePattern,
                        Boolean recursive,
                        Boolean includeIgnoredFolders,
                        OutputMode outputMode,
                        Integer contextLinesBefore,
                        Integer contextLinesAfter,
                        Long offset,
                        Integer limit) throws IOException {

        // Resolve and validate the root directory.
        Path root = Paths.get(dirPath);
        if (!Files.isDirectory(root)) {
            return new ToolErrorResult("Directory does not exist: " + dirPath);
        }
        if (StringUtils.isEmpty(contentRegex)) {
            return new ToolErrorResult("contentRegex must not be empty.");
        }

        // Compile the content pattern.
        Pattern linePattern;
        try {
            // CASE_INSENSITIVE without UNICODE_CASE folds only US-ASCII letters, so non-ASCII
            // letters still match by exact case.
            linePattern = Pattern.compile(contentRegex, Pattern.CASE_INSENSITIVE);
        } catch (PatternSyntaxException e) {
            return new ToolErrorResult("Invalid regular expression: " + e.getMessage());
        }

        // Store some temporary variables.
        OutputMode effectiveMode = outputMode == null ? OutputMode.CONTENT : outputMode;
        List<PathMatcher> fileMatchers = compileGlob(root, filePattern);
        // Negative context counts are clamped to 0.
        int before = Math.max(intOrDefault(contextLinesBefore, 0), 0);
        int after = Math.max(intOrDefault(contextLinesAfter, 0), 0);
        // COUNT mode still reads and tests every line, but builds no content blocks.
        boolean needsContent = effectiveMode == OutputMode.CONTENT;
        boolean stopAtFirstMatch = effectiveMode == OutputMode.FILES_WITH_MATCHES;

        // Scan the directory to find the requested contents.
        GrepCollector collector = new GrepCollector();
        TreeScanner scanner = new TreeScanner(root, excludePattern, orDefault(includeIgnoredFolders, false), (p, attrs) -> {
            // Directories, links and special files are passed over; only regular files are opened.
            if (!attrs.isRegularFile()) {
                return true; // Note: directories/special files do not need to search content -> keep scanning.
            }
            if (fileMatchers != null && !matchesGlob(fileMatchers, root, p)) {
                return true; // file name not in scope -> keep scanning.
            }
            return collector.scanFile(root, p, attrs, linePattern, needsContent, stopAtFirstMatch, before, after);
        });
        // For the recursive=true case, scan all subdirectories.
        scanner.scan(orDefault(recursive, true));

        // Collect all the results together.
        SkippedInfo skipped = SkippedInfo.merge(scanner.getSkippedInfo(), collector.getSkipped(), collector.getSkippedCount());
        // Either limit marks the result as not exhaustive. When the collector stops the walk, both
        // flags are set.
        boolean truncated = scanner.isTruncated() || collector.isTruncated();
        String rootLabel = relativeRootLabel(root);
        long safeOffset = safeOffset(offset);
        int safeLimit = safeLimit(limit);

        // Finalize the page result.
        switch (effectiveMode) {
            case FILES_WITH_MATCHES:
                return collector.toFilesPage(rootLabel, safeOffset, safeLimit, truncated, skipped);
            case COUNT:
                return collector.toCountsPage(rootLabel, safeOffset, safeLimit, truncated, skipped);
            case CONTENT:
            default:
                return collector.toContentPage(rootLabel, safeOffset, safeLimit, truncated, skipped);
        }
    }

    @Tool(nameBundle = "org.talend.studio.ai.assistant", nameKey = "FolderAccessTool.readFiles", value = {
            "Reads several small text files in full in one call (at most 20 files).\n",
            "Use the file read tool for a large file.\n" })
    public Object readFiles(@AssistantRuntime IAssistantTaskSession session,
                            @P("Absolute paths of existing files to read in full, never directories") List<String> filePaths,
                            @P(value = "Charset to decode every file with; leave empty for per-file auto-detection",
                                    required = false) String charsetName,
                            @AssistantRuntime("___CurrentAgentName") String agentName,
                            @P("The purpose of this operation") String purpose) throws Throwable {

        if (filePaths == null || filePaths.isEmpty()) {
            return "[filePaths must not be empty.]";
        }

        // The whole request is rejected when it exceeds the limit. No file is read and no
        // permission is asked.
        if (filePaths.size() > MAX_BATCH_FILES) {
            return "[Too many files: " + filePaths.size() + " requested, at most " + MAX_BATCH_FILES
                    + " per call. Split them into several calls.]";
        }

        List<BatchFileResult> results = new ArrayList<>(filePaths.size());
        // Results keep the request order, with one entry per path, each carrying the path exactly
        // as it was given.
        for (String filePath : filePaths) {
            results.add(new BatchFileResult(filePath, readOneSmallFile(session, filePath, charsetName, agentName, purpose)));
        }
        return results;
    }

    /**
     * Resolves a single path for the batch read: permission first, then friendly per-file refusal/error reasons,
     * and finally the guarded full read of {@link #readSmallFile}.
     */
    private FileAccessTool.FileTextResult readOneSmallFile(IAssistantTaskSession session,
                                                           String rawPath,
                                                           String charsetName,
                                                           String agentName,
                                                           String purpose) {

        // Parse the path and derive the label echoed in the result.
        Path path;
        try {
            // Paths.get may throw InvalidPathException. That becomes this file's error, and the
            // rest of the batch still runs.
            path = Paths.get(ExtensionUtils.formatFilePath(rawPath));
        } catch (Throwable e) {
            return batchError(rawPath, "Invalid file path.");
        }
        // getFileName is null for a root path such as "/". The raw path is then used as the label.
        String fileName = path.getFileName() == null ? rawPath : path.getFileName().toString();

        // Request read permission for this single file.
        ChatFilePermission permission = new ChatFilePermission(
                UUID.randomUUID().toString(), ExtensionUtils.formatFilePath(rawPath),
                false, ChatFilePermission.Operation.read, purpose, agentName);
        // Permission is asked before existence is checked, so the user is asked even for a path
        // that turns out to be missing.
        if (!session.requestFilePermission(permission)) {
            return batchError(fileName, "User refused your read request for this file.");
        }

        // Both checks follow symbolic links, so a link to a regular file is read.
        if (!Files.exists(path) || !Files.isRegularFile(path)) {
            // A directory gets a pointer to the listing skill. Anything else that is not a regular
            // file is reported as missing.
            return batchError(fileName, path.toFile().isDirectory()
                    ? "This is a folder, not a file. Use the `skill_fileFolderManagement` skill to list or search it."
                    : "File does not exist.");
        }

        return readSmallFile(path, fileName, charsetName);
    }

    /**
     * Reads one already-permitted regular file for the batch: size/binary guards, charset detection, then the shared
     * line-based read with whole-file coordinates. Never throws, failures become a result carrying an error note.
     */
    public FileAccessTool.FileTextResult readSmallFile(Path path, String fileName, String charsetName) {
        // Keep going for the remaining files even if one of them fails.
        try {
            // Size is checked first, so an oversized file is never opened. For example, 600000
            // bytes exceeds the 524288-byte limit.
            long totalSizeBytes = Files.size(path);
            if (totalSizeBytes > MAX_BATCH_FILE_SIZE_BYTES) {
                return batchError(fileName, "File is too large for a batch read (" + totalSizeBytes
                        + " bytes, limit is " + MAX_BATCH_FILE_SIZE_BYTES
                        + "). Chunk it with the \"read\" tool.");
            }

            // Reuse guessMimeType and isBinaryFile to determine the file type (text/binary).
            String mimeType = fileAccess.guessMimeType(path);
            // A missing MIME type is treated as the generic binary type before the binary check.
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }
            if (fileAccess.isBinaryFile(path, mimeType)) {
                return batchError(fileName, "Binary file. Read it with the \"read\" tool in ReadMode.BY_BYTE.");
            }

            // Read the file as text, by full content.
            Charset detectedCharset = FileAccessTool.detectCharset(path);
            // An explicit charset overrides detection. Charset.forName throws for an illegal or
            // unsupported name, and the catch turns that into this file's error. The detected name
            // is still passed along.
            Charset charset = StringUtils.isNotBlank(charsetName)
                    ? Charset.forName(charsetName) : detectedCharset;
            return fileAccess.readByLines(path, fileName, mimeType, charset,
                    detectedCharset == null ? null : detectedCharset.name(),
                    totalSizeBytes, 0, Integer.MAX_VALUE);
        } catch (Throwable e) {
            ExceptionHandler.process(e);
            String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            return batchError(fileName, reason);
        }
    }

    /** An empty text result carrying only an error note, keeps the batch reply shape uniform. */
    private static FileAccessTool.FileTextResult batchError(String fileName, String reason) {
        // Same type as a successful read, with empty content and the reason as its note, so every
        // batch entry has one shape.
        return new FileAccessTool.FileTextResult(fileName, null, null, null,
                0, FileAccessTool.ReadMode.BY_LINE, 0, 0, false,
                FileAccessTool.FileTextResult.ContentFormat.TEXT, "",
                "[Batch read failed for this file: " + reason + "]");
    }

    // -------------------------------------------------------------------------

    /**
     * Statistics of the entries that were not examined (unreadable, or skipped by grep). The samples list is
     * limited, but the total number of skips can be large.
     */
    public static class SkippedInfo {

        private final int count;
        private final List<String> samples;

        public SkippedInfo(int count, List<String> samples) {
            this.count = count;
            this.samples = samples;
        }

        static SkippedInfo merge(SkippedInfo first, List<String> moreSamples, int moreCount) {
            // The first list already holds at most MAX_SKIPPED_SAMPLES entries, so extra samples
            // are added only while room remains. The counts are summed regardless.
            List<String> samples = new ArrayList<>(first.getSamples());
            for (String sample : moreSamples) {
                if (samples.size() >= MAX_SKIPPED_SAMPLES) {
                    break;
                }
                samples.add(sample);
            }
            return new SkippedInfo(first.getCount() + moreCount, samples);
        }

        public int getCount() {
            return count;
        }

        public List<String> getSamples() {
            return samples;
        }
    }

    // -------------------------------------------------------------------------
    // Internal implementation
    // -------------------------------------------------------------------------

    /**
     * Failed reason to be returned to the assistant.
     */
    public static class ToolErrorResult {

        private final String error;

        public ToolErrorResult(String error) {
            this.error = error;
        }

        public String getError() {
            return error;
        }
    }

    /**
     * Resolve and validate the search root, return null if it doesn't exist or is not a directory.
     */
    private static Path resolveRoot(String path) {
        if (StringUtils.isBlank(path)) {
            return null;
        }
        Path candidate = Paths.get(ExtensionUtils.formatFilePath(path));
        try {
            // toRealPath resolves links and ".." segments, and throws IOException when the path
            // does not exist, which maps to null. Permission is asked for this real path, and all
            // results are relative to it.
            Path real = candidate.toRealPath();
            return Files.isDirectory(real) ? real : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Initiate a read permission request on the search root using the current assistant task session.
     */
    private static boolean requestReadPermission(IAssistantTaskSession session, Path root, String agentName, String purpose) {
        // The request is flagged as a directory, so one grant on the root covers every file the
        // search reads below it.
        ChatFilePermission permission = new ChatFilePermission(
                UUID.randomUUID().toString(), ExtensionUtils.formatFilePath(root.toString()),
                true, ChatFilePermission.Operation.read, purpose, agentName);
        return session.requestFilePermission(permission);
    }

    /**
     * Compile a glob into a set of PathMatcher, return null if empty (meaning no filtering by that dimension).
     * <p>
     * Matching is case-insensitive: the original glob is matched as-is, and a lowercased copy
     * covers names/paths keyed with different casing.
     */
    static List<PathMatcher> compileGlob(Path root, String glob) {
        if (StringUtils.isBlank(glob)) {
            return null;
        }
        Set<String> variants = new HashSet<>();
        addGlobVariants(variants, glob);
        addGlobVariants(variants, glob.toLowerCase(Locale.ROOT));
        return variants.stream()
                .map(g -> root.getFileSystem().getPathMatcher("glob:" + g))
                .collect(Collectors.toList());
    }

    /**
     * Registers the glob form plus a variant where a leading "**&#47;" is also optional:
     * "**&#47;*.java" thus matches root-level files too.
     */
    private static void addGlobVariants(Set<String> variants, String glob) {
        variants.add(glob);
        if (glob.startsWith("**/") && glob.length() > 3) {
            variants.add(glob.substring(3));
        }
    }

    /**
     * Determine whether the entry matches the glob: the path relative to the root is matched as-is,
     * then in lowercase, so that matching is case-insensitive.
     */
    static boolean matchesGlob(List<PathMatcher> matchers, Path root, Path candidate) {
        Path relative = root.relativize(candidate);
        if (matchesAny(matchers, relative)) {
            return true;
        }
        return matchesAny(matchers, Paths.get(relative.toString().toLowerCase(Locale.ROOT)));
    }

    private static boolean matchesAny(List<PathMatcher> matchers, Path relative) {
        return matchers.stream().anyMatch(m -> m.matches(relative));
    }

    private static boolean matchesEntryType(BasicFileAttributes attrs, EntryType entryType) {
        if (entryType == EntryType.ANY) {
            return true;
        }
        // FILE accepts anything that is not a directory, including links and special files.
        return entryType == EntryType.DIRECTORY ? attrs.isDirectory() : !attrs.isDirectory();
    }

    /**
     * Infer whether the file is binary: if the first few bytes contain a 0x00 byte, it is judged as binary.
     */
    static boolean looksBinary(Path path) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            // readNBytes returns fewer bytes for a short file, so an empty file is judged as text.
            byte[] head = in.readNBytes(BINARY_CHECK_BYTES);
            for (byte b : head) {
                if (b == 0) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Read the file line by line and decode it with UTF-8 + REPLACE strategy, so that charset errors do not throw
     * and there is no need to repeatedly guess the charset during the search.
     */
    static List<String> readLinesLenient(Path file) throws IOException {
        // Every file is decoded as UTF-8 whatever its real encoding. Invalid bytes become U+FFFD,
        // so a regex aimed at non-ASCII text stored in another encoding may not match. readLine
        // drops the terminators and splits on \n, \r and \r\n. The whole file is held in memory,
        // bounded by MAX_GREP_FILE_SIZE_BYTES at the caller.
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(file), decoder))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static boolean orDefault(Boolean value, boolean defaultValue) {
        return value == null ? defaultValue : value;
    }

    private static int intOrDefault(Integer value, int defaultValue) {
        return value == null ? defaultValue : value;
    }

    /** Normalizes the offset: null or negative means start from the first item. */
    private static long safeOffset(Long offset) {
        // Example: null or -5 becomes 0, and 40 stays 40.
        return offset == null || offset < 0 ? 0 : offset;
    }

    /** Normalizes the limit: null or non-positive means the default size, and values above the cap are trimmed down. */
    private static int safeLimit(Integer limit) {
        if (limit == null || limit <= 0) {
            return DEFAULT_PAGE_LIMIT;
        }
        // Example: null or 0 gives 100, 250 stays 250, and 1000 is cut to 500.
        return Math.min(limit, MAX_PAGE_LIMIT);
    }

    /**
     * Returns the sub-list {@code [offset, offset + limit)}; when the offset is at or beyond the end of the list, return empty.
     */
    private static <T> List<T> paginate(List<T> items, long offset, int limit) {
        // An offset at or past the end gives an empty page, and the caller's hasMore is then
        // false.
        if (offset >= items.size()) {
            return Collections.emptyList();
        }
        int from = (int) offset;
        int to = (int) Math.min((long) from + limit, items.size());
        // The copy detaches the page from the backing list. The cast is within range because
        // offset < size <= Integer.MAX_VALUE. The long sum avoids int overflow when from + limit
        // exceeds that bound.
        return new ArrayList<>(items.subList(from, to));
    }

    /** Express an absolute path relative to the root and unified as "/" (assistant friendly, cross-platform consistency). */
    private static String relativize(Path root, Path path) {
        // A path outside the root is kept as given. An empty relative path, meaning the root
        // itself, shows as ".". Backslashes become "/" so Windows output looks the same as on
        // other platforms.
        Path relative = path.startsWith(root) ? root.relativize(path) : path;
        String text = relative.toString().replace('\\', '/');
        return text.isEmpty() ? "." : text;
    }

    /** The root directory is displayed as its full path with "/" separators. */
    private static String relativeRootLabel(Path root) {
        return root.toString().replace('\\', '/');
    }

    private static String describe(Throwable e) {
        // A null or blank message falls back to the exception's simple class name.
        return StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName());
    }

    /**
     * Called for each encountered item as the tree is traversed: returns true to continue scanning.
     */
    @FunctionalInterface
    interface EntryVisitor {
        boolean visit(Path path, BasicFileAttributes attrs);
    }

    /**
     * Collector for grep: holds the matched files, match counts and content blocks gathered while scanning.
     */
    static final class GrepCollector {

        /** Preserve file encounter order. */
        private final Map<String, Integer> matchCountByFile = new LinkedHashMap<>();
        private final List<ContentMatchBlock> blocks = new ArrayList<>();
        private final List<String> skipped = new ArrayList<>();
        private int skippedCount;
        private int scannedFiles;
        private int totalMatchCount;
        private boolean truncated;

        /**
         * Scan one file and return false to indicate scanning can be aborted (reached maximum number of files or matches).
         */
        boolean scanFile(Path root, Path file, BasicFileAttributes attrs, Pattern linePattern, boolean needsContent,
                        boolean stopAtFirstMatch, int before, int after) {

            // The search range is too large, abort.
            if (scannedFiles >= MAX_SCANNED_FILES) {
                // The file that trips the cap is not scanned. Returning false also makes
                // TreeScanner terminate and set its own truncated flag.
                truncated = true;
                return false;
            }
            // The count is taken before the size and binary checks, so skipped and unreadable
            // files also use up the MAX_SCANNED_FILES budget.
            scannedFiles++;

            // Helper variables.
            String relative = relativize(root, file);
            try {
                // Filter out irrelevant: oversized/non-text (binary) files.
                if (attrs.size() > MAX_GREP_FILE_SIZE_BYTES) {
                    recordSkipped(relative, "file too large");
                    return true;
                }
                if (looksBinary(file)) {
                    recordSkipped(relative, "binary file");
                    return true;
                }

                // Collect the matching rows (indexed from 0).
                List<String> lines = readLinesLenient(file);
                List<Integer> matchedIndexes = new ArrayList<>();
                for (int i = 0; i < lines.size(); i++) {
                    Matcher matcher = linePattern.matcher(lines.get(i));
                    if (matcher.find()) {
                        matchedIndexes.add(i);
                        // In FILES_WITH_MATCHES mode each file contributes at most one match, so
                        // totalMatchCount there equals the number of matching files.
                        if (stopAtFirstMatch) {
                            break; // FILES_WITH_MATCHES mode only cares about whether there is a hit.
                        }
                    }
                }
                // A file without any match adds nothing, not even a zero count, so it never
                // appears in the COUNT or FILES pages.
                if (matchedIndexes.isEmpty()) {
                    return true;
                }

                // Accumulate results.
                matchCountByFile.merge(relative, matchedIndexes.size(), Integer::sum);
                totalMatchCount += matchedIndexes.size();
                if (needsContent) {
                    blocks.addAll(buildBlocks(relative, lines, matchedIndexes, before, after));
                }

            } catch (IOException e) {
                recordSkipped(relative, describe(e));
                return true;
            }

            // Too many matches collected, abort.
            if (totalMatchCount >= MAX_COLLECTED_MATCHES) {
                // The check runs only after the current file is fully recorded, so the total can
                // overshoot the cap. For example, 19990 matches plus a file with 50 gives 20040.
                // In FILES_WITH_MATCHES mode each file adds at most 1, so there this caps the
                // number of matching files.
                truncated = true;
                return false;
            }
            return true;
        }

        /**
         * Merge several matching lines of the same file into result blocks, overlapping/adjacent contexts are merged,
         * so that context is not duplicated.
         */
        private static List<ContentMatchBlock> buildBlocks(String relative, List<String> lines,
                                                           List<Integer> matchedIndexes, int before, int after) {

            // start/end are 0-based inclusive indexes here; the blocks report them 1-based.
            List<ContentMatchBlock> result = new ArrayList<>();
            int blockStart = -1;
            int blockEnd = -1;
            List<Integer> blockMatches = new ArrayList<>();

            // Example with before=1, after=1 and 0-based matches 3, 5 and 9. The ranges are [2,4],
            // [4,6] and [8,10]. The second range overlaps the first and merges into [2,6]. The
            // third starts past 7 and opens a new block. The result is a block of 1-based lines
            // 3-7 with matches [4, 6], and a block of lines 9-11 with match [10].
            for (int matchIndex : matchedIndexes) {
                int start = Math.max(0, matchIndex - before);
                // The end is clamped to the last line. lines holds at least one line here, because
                // a match exists.
                int end = Math.min(lines.size() - 1, matchIndex + after);
                if (blockStart < 0) {
                    // First block.
                    blockStart = start;
                    blockEnd = end;
                } else if (start <= blockEnd + 1) {
                    // Overlapping or directly adjacent -> merge.
                    blockEnd = Math.max(blockEnd, end);
                } else {
                    result.add(newBlock(relative, lines, blockStart, blockEnd, blockMatches));
                    blockMatches = new ArrayList<>();
                    blockStart = start;
                    blockEnd = end;
                }
                // A match number is added only after the merge or split decision, so it lands in
                // the block that contains it.
                blockMatches.add(matchIndex + 1);
            }

            // The last block.
            if (blockStart >= 0) {
                result.add(newBlock(relative, lines, blockStart, blockEnd, blockMatches));
            }
            return result;
        }

        private static ContentMatchBlock newBlock(String relative, List<String> lines, int start, int end,
                                                  List<Integer> matchLines) {
            // The subList is copied, so each block keeps only its own lines and not a view over
            // the whole file.
            return new ContentMatchBlock(relative, start + 1, end + 1,
                    new ArrayList<>(lines.subList(start, end + 1)), matchLines);
        }

        private void recordSkipped(String relativePath, String reason) {
            skippedCount++;
            if (skipped.size() < MAX_SKIPPED_SAMPLES) {
                skipped.add(relativePath + " (skipped: " + reason + ")");
            }
        }

        boolean isTruncated() {
            return truncated;
        }

        List<String> getSkipped() {
            return skipped;
        }

        int getSkippedCount() {
            return skippedCount;
        }

        GrepContentPageResult toContentPage(String root, long offset, int limit, boolean truncatedScan, SkippedInfo skippedInfo) {
            List<ContentMatchBlock> page = paginate(blocks, offset, limit);
            return new GrepContentPageResult(root, blocks.size(), totalMatchCount, offset, page.size(),
                    offset + page.size() < blocks.size(), truncatedScan, page, skippedInfo);
        }

        GrepFilesPageResult toFilesPage(String root, long offset, int limit, boolean truncatedScan, SkippedInfo skippedInfo) {
            List<String> files = new ArrayList<>(matchCountByFile.keySet());
            List<String> page = paginate(files, offset, limit);
            return new GrepFilesPageResult(root, files.size(), offset, page.size(), offset + page.size() < files.size(),
                    truncatedScan, page, skippedInfo);
        }

        GrepCountsPageResult toCountsPage(String root, long offset, int limit, boolean truncatedScan, SkippedInfo skippedInfo) {
            List<FileMatchCount> counts = matchCountByFile.entrySet().stream()
                    .map(e -> new FileMatchCount(e.getKey(), e.getValue()))
                    .collect(Collectors.toList());
            List<FileMatchCount> page = paginate(counts, offset, limit);
            return new GrepCountsPageResult(root, counts.size(), totalMatchCount, offset, page.size(),
                    offset + page.size() < counts.size(), truncatedScan, page, skippedInfo);
        }
    }

    /** Common fields of a page result: supports continuous pagination and truncation/uncertainty hints. */
    public abstract static class AbstractPageResult {

        /** The root of the search, with "/" separators. */
        private final String root;

        /** The offset of the first item in this page result. */
        private final long offset;

        /** Actual number of items returned in this page. */
        private final int returnedCount;

        /** There are more matching items after this page result. */
        private final boolean hasMore;

        /** A scanning limit was reached (traversal was abandoned, and the results are not exhaustive). */
        private final boolean truncated;

        /** The entries that were not examined. */
        private final SkippedInfo skipped;

        protected AbstractPageResult(String root, long offset, int returnedCount, boolean hasMore, boolean truncated,
                                     SkippedInfo skipped) {
            this.root = root;
            this.offset = offset;
            this.returnedCount = returnedCount;
            this.hasMore = hasMore;
            this.truncated = truncated;
            this.skipped = skipped;
        }

        public String getRoot() {
            return root;
        }

        public long getOffset() {
            return offset;
        }

        public int getReturnedCount() {
            return returnedCount;
        }

        public boolean isHasMore() {
            return hasMore;
        }

        public boolean isTruncated() {
            return truncated;
        }

        public SkippedInfo getSkipped() {
            return skipped;
        }
    }

    /**
     * One page of glob entries; the hint is only present when nothing matched and a retry may help.
     */
    public static class GlobPageResult extends AbstractPageResult {

        private final int totalCount;
        private final List<EntryInfo> items;
        private final String hint;

        public GlobPageResult(String root, int totalCount, long offset, int returnedCount, boolean hasMore,
                              boolean truncated, List<EntryInfo> items, SkippedInfo skipped) {
            // Leaves the hint null, which getHint's NON_NULL rule then omits from the reply.
            this(root, totalCount, offset, returnedCount, hasMore, truncated, items, skipped, null);
        }

        public GlobPageResult(String root, int totalCount, long offset, int returnedCount, boolean hasMore,
                              boolean truncated, List<EntryInfo> items, SkippedInfo skipped, String hint) {
            super(root, offset, returnedCount, hasMore, truncated, skipped);
            this.totalCount = totalCount;
            this.items = items;
            this.hint = hint;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public List<EntryInfo> getItems() {
            return items;
        }

        /**
         * The hint is left out of the serialized reply when it is null.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public String getHint() {
            return hint;
        }
    }

    /**
     * File/directory item information: path relative to the root ("/" separators), type, byte size (null for a
     * directory), creation and modification times.
     */
    public static class EntryInfo {

        private final String path;
        private final String type;
        private final Long size;
        private final String created;
        private final String modified;

        /** Used for sorting. */
        private final transient long modifiedMillis;

        public EntryInfo(String path, String type, Long size, String created, String modified, long modifiedMillis) {
            this.path = path;
            this.type = type;
            this.size = size;
            this.created = created;
            this.modified = modified;
            this.modifiedMillis = modifiedMillis;
        }

        /**
         * A directory gets a null size. Times are rendered by FileTime.toString as ISO-8601 in
         * UTC. On file systems that keep no creation time, creationTime returns an
         * implementation-specific value, typically the modification time or the epoch.
         */
        static EntryInfo of(Path root, Path path, BasicFileAttributes attrs) {
            boolean directory = attrs.isDirectory();
            return new EntryInfo(relativize(root, path),
                    directory ? "directory" : "file",
                    directory ? null : attrs.size(),
                    attrs.creationTime().toString(),
                    attrs.lastModifiedTime().toString(),
                    attrs.lastModifiedTime().toMillis());
        }

        public String getPath() {
            return path;
        }

        public String getType() {
            return type;
        }

        public Long getSize() {
            return size;
        }

        public String getCreated() {
            return created;
        }

        public String getModified() {
            return modified;
        }

        public long getModifiedMillis() {
            return modifiedMillis;
        }
    }

    /**
     * One page of grep results in FILES_WITH_MATCHES mode: the paths of the files that contain a match.
     */
    public static class GrepFilesPageResult extends AbstractPageResult {

        private final int totalCount;
        private final List<String> files;

        public GrepFilesPageResult(String root, int totalCount, long offset, int returnedCount, boolean hasMore,
                                    boolean truncated, List<String> files, SkippedInfo skipped) {
            super(root, offset, returnedCount, hasMore, truncated, skipped);
            this.totalCount = totalCount;
            this.files = files;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public List<String> getFiles() {
            return files;
        }
    }

    /**
     * One page of grep results in COUNT mode: the number of matches per file.
     */
    public static class GrepCountsPageResult extends AbstractPageResult {

        private final int totalCount;
        private final int totalMatchCount;
        private final List<FileMatchCount> items;

        public GrepCountsPageResult(String root, int totalCount, int totalMatchCount, long offset, int returnedCount,
                                     boolean hasMore, boolean truncated, List<FileMatchCount> items, SkippedInfo skipped) {
            super(root, offset, returnedCount, hasMore, truncated, skipped);
            this.totalCount = totalCount;
            this.totalMatchCount = totalMatchCount;
            this.items = items;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public int getTotalMatchCount() {
            return totalMatchCount;
        }

        public List<FileMatchCount> getItems() {
            return items;
        }
    }

    /**
     * One page of grep results in CONTENT mode: blocks of matching lines with their context lines.
     * Near the start or end of a file, fewer context lines than requested can be present.
     */
    public static class GrepContentPageResult extends AbstractPageResult {

        private final int totalCount;
        private final int totalMatchCount;
        private final List<ContentMatchBlock> items;

        public GrepContentPageResult(String root, int totalCount, int totalMatchCount, long offset, int returnedCount,
                                      boolean hasMore, boolean truncated, List<ContentMatchBlock> items, SkippedInfo skipped) {
            super(root, offset, returnedCount, hasMore, truncated, skipped);
            this.totalCount = totalCount;
            this.totalMatchCount = totalMatchCount;
            this.items = items;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public int getTotalMatchCount() {
            return totalMatchCount;
        }

        public List<ContentMatchBlock> getItems() {
            return items;
        }
    }

    /**
     * A block of grep content: the file path relative to the root, the 1-based inclusive start/end lines,
     * the block lines, and the 1-based numbers of the matching lines in the block.
     */
    public static class ContentMatchBlock {

        private final String path;
        private final int startLine;
        private final int endLine;
        private final List<String> lines;
        private final List<Integer> matchLines;

        public ContentMatchBlock(String path, int startLine, int endLine, List<String> lines,
                                 List<Integer> matchLines) {
            this.path = path;
            this.startLine = startLine;
            this.endLine = endLine;
            this.lines = lines;
            this.matchLines = matchLines;
        }

        public String getPath() {
            return path;
        }

        public int getStartLine() {
            return startLine;
        }

        public int getEndLine() {
            return endLine;
        }

        public List<String> getLines() {
            return lines;
        }

        public List<Integer> getMatchLines() {
            return matchLines;
        }
    }

    /**
     * The number of matches in one file (path relative to the root, "/" separators).
     */
    public static class FileMatchCount {

        private final String path;
        private final int count;

        public FileMatchCount(String path, int count) {
            this.path = path;
            this.count = count;
        }

        public String getPath() {
            return path;
        }

        public int getCount() {
            return count;
        }
    }

    /** Search scope: file/directory/both. */
    public enum EntryType {FILE, DIRECTORY, ANY}

    /**
     * Output mode of grep.
     * <ul>
     * <li>CONTENT: Results include matching lines and context, and line numbers (the basis for locating in an IDE).</li>
     * <li>FILES_WITH_MATCHES: returns only the path of the file that has matches.</li>
     * <li>COUNT: returns the number of matches per file.</li>
     * </ul>
     */
    public enum OutputMode {CONTENT, FILES_WITH_MATCHES, COUNT}

    /**
     * The result of reading one file in a batch read, with the path as requested.
     */
    public static class BatchFileResult {

        private final String filePath;
        private final FileAccessTool.FileTextResult result;

        public BatchFileResult(String filePath, FileAccessTool.FileTextResult result) {
            this.filePath = filePath;
            this.result = result;
        }

        public String getFilePath() {
            return filePath;
        }

        public FileAccessTool.FileTextResult getResult() {
            return result;
        }
    }

    /**
     * Walks the directory tree below the root, skipping ignored and excluded folders, hands each entry to the
     * visitor and records entries that could not be read.
     */
    static final class TreeScanner implements FileVisitor<Path> {

        private final Path root;
        private final List<PathMatcher> excludeMatchers;
        private final boolean includeIgnoredFolders;
        private final EntryVisitor visitor;
        private final List<String> skipped = new ArrayList<>();
        private int skippedCount;
        private boolean truncated;

        TreeScanner(Path root, String excludePattern, boolean includeIgnoredFolders, EntryVisitor visitor) {
            this.root = root;
            this.excludeMatchers = compileGlob(root, excludePattern);
            this.includeIgnoredFolders = includeIgnoredFolders;
            this.visitor = visitor;
        }

        /**
         * Traverse the directory tree (no need to request permission twice, the permissions of the search root have been approved).
         *
         * @param recursive true to recursively search sub-folders, or false to check only the current level.
         */
        void scan(boolean recursive) throws IOException {
            // With maxDepth 1, Files.walkFileTree reports the root's immediate subdirectories
            // through visitFile instead of preVisitDirectory. In non-recursive mode they are
            // therefore offered to the visitor without the ignored-folder check, while the
            // exclusion check in visitFile still applies. Grep's visitor drops them anyway,
            // because they are not regular files.
            int maxDepth = recursive ? Integer.MAX_VALUE : 1;
            // No FOLLOW_LINKS option is passed, so symbolic links are not followed. A link reaches
            // visitFile with its own attributes, where isDirectory and isRegularFile are both
            // false. Glob therefore lists a link as a "file", and grep never reads it.
            Files.walkFileTree(root, EnumSet.noneOf(FileVisitOption.class), maxDepth, this);
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {

            // Root: is a must, return continue.
            if (dir.equals(root)) {
                return FileVisitResult.CONTINUE;
            }

            // Ignored folder: return SKIP_SUBTREE to exclude them.
            if (!includeIgnoredFolders && isIgnoredDirectory(dir)) {
                // The match is on the exact, case-sensitive folder name at any depth, so "src/bin"
                // is skipped as well as "bin", but "Target" is not.
                return FileVisitResult.SKIP_SUBTREE;
            }

            // Excluded path: return SKIP_SUBTREE to exclude them.
            if (isExcluded(dir)) {
                // A directory matched here is neither listed nor entered.
                return FileVisitResult.SKIP_SUBTREE;
            }

            return toResult(visitor.visit(dir, attrs));
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {

            // Excluded path: return CONTINUE to exclude them.
            if (isExcluded(file)) {
                // SKIP_SUBTREE means nothing for a file. CONTINUE simply leaves the file out of
                // the results.
                return FileVisitResult.CONTINUE;
            }

            return toResult(visitor.visit(file, attrs));
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) {
            // Called when an entry's attributes cannot be read or a directory cannot be opened.
            // The entry is counted as skipped and never reaches the visitor.
            recordSkipped(file, exc);
            // Record the single error and continue with subsequent items.
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exc) {

            // Directory traversal error: Record it and move on.
            if (exc != null) {
                // exc is non-null when iterating this directory stopped early. Entries already
                // visited from it stay in the results.
                recordSkipped(dir, exc);
            }
            return FileVisitResult.CONTINUE;
        }

        private boolean isExcluded(Path path) {
            // Only excluded when an exclusion pattern was given and the path matches it.
            return excludeMatchers != null && matchesGlob(excludeMatchers, root, path);
        }

        private static boolean isIgnoredDirectory(Path dir) {
            Path name = dir.getFileName();
            if (name != null && DEFAULT_IGNORED_DIRECTORIES.contains(name.toString())) {
                return true;
            }
            return false;
        }

        private FileVisitResult toResult(boolean keepGoing) {
            if (keepGoing) {
                return FileVisitResult.CONTINUE;
            }
            // Any false from the visitor ends the whole walk, not just the current directory.
            // walkFileTree then returns normally and the partial results stand.
            truncated = true;
            return FileVisitResult.TERMINATE;
        }

        private void recordSkipped(Path path, IOException exc) {
            skippedCount++;
            if (skipped.size() < MAX_SKIPPED_SAMPLES) {
                // Only the first MAX_SKIPPED_SAMPLES failures are described, while skippedCount
                // keeps counting all of them.
                skipped.add(relativize(root, path) + " (not readable: " + describe(exc) + ")");
            }
        }

        boolean isTruncated() {
            return truncated;
        }

        SkippedInfo getSkippedInfo() {
            return new SkippedInfo(skippedCount, skipped);
        }
    }
}
