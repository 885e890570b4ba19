/*
 * Gives an agent three file tools, read, search and write, and each one first asks the session for
 * the user's permission before it touches the disk. read checks the path and picks a charset: the
 * explicit name, else the detected one, with UTF-8 as the label in byte mode. It rejects text
 * modes on binary files, then hands off to a byte, char or line chunk reader whose FileTextResult
 * carries hasMore for paging. search decodes a whole file of at most 10 MiB, runs one regex over
 * it and maps char offsets to lines through LineIndex, returning one page of FileSearchMatch.
 * write streams the edited copy into a temp file beside the original, moves it over atomically,
 * then refreshes the workspace resource on a background thread.
 */
package org.talend.studio.ai.assistant.extension.tool.reserved.builtin;

import com.fasterxml.jackson.annotation.JsonInclude;

import dev.langchain4j.agent.tool.ToolSpecification;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.mozilla.universalchardet.UniversalDetector;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.exception.LoginException;
import org.talend.commons.exception.PersistenceException;
import org.talend.core.repository.model.ProxyRepositoryFactory;
import org.talend.repository.RepositoryWorkUnit;
import org.talend.studio.ai.assistant.extension.model.AssistantRuntime;
import org.talend.studio.ai.assistant.extension.model.ChatFilePermission;
import org.talend.studio.ai.assistant.extension.model.IAssistantTaskSession;
import org.talend.studio.ai.assistant.extension.tool.annotation.Description;
import org.talend.studio.ai.assistant.extension.tool.annotation.P;
import org.talend.studio.ai.assistant.extension.tool.annotation.Tool;
import org.talend.studio.ai.assistant.extension.tool.reserved.ExtensionToolSpecifications;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;

/**
 * Holds no instance fields, so each tool call is independent and one instance serves every call
 * registered through getFileAccessToolSpecifications.
 */
public class FileAccessTool {
    /**
     * Returned for every tool by the naming function that getFileAccessToolSpecifications passes
     * when it builds the specifications.
     */
    public static final String TOOL_PREFIX = "FileAccessTool";

    /**
     * write sends RANGE_REPLACE to performRangeReplace and both line modes to performLineWrite,
     * which reads startPos and endPos as line indexes.
     */
    @Description("File writing mode.\n" + //
            " • LINE_REPLACE: replace lines in [startLine, endLine]\n" + //
            " • LINE_INSERT: insert text before startLine\n" + //
            " • RANGE_REPLACE: replace characters in [startCharIndex, endCharIndex)\n")
    public enum WriteMode {
        LINE_REPLACE, LINE_INSERT, RANGE_REPLACE
    }

    /**
     * BY_BYTE is the only mode that skips charset detection, and read refuses BY_CHAR and BY_LINE
     * for any file that isBinaryFile classifies as binary.
     */
    @Description("Chunk reading mode.\n" + //
            " • BY_CHAR: by character count (text files)\n" + //
            " • BY_LINE: by line count (text files, preferred for line-oriented content)\n" + //
            " • BY_BYTE: by raw byte count, returns Base64 (any file, required for binary)\n")
    public enum ReadMode {
        BY_CHAR, BY_LINE, BY_BYTE
    }

    /**
     * Immutable reply of the read tool; with NON_EMPTY, null or empty strings such as a null
     * errorMessage on success, or the "" content of an error or empty chunk, are left out of the
     * JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class FileTextResult {
        public enum ContentFormat {
            TEXT, BASE64
        }

        private final String fileName;
        private final String mimeType;
        private final String usedCharset;
        private final String detectedCharset;
        private final long totalSizeBytes;
        private final ReadMode mode; // BY_CHAR, BY_LINE, BY_BYTE
        /**
         * Echoes the offset the caller asked for; it is not moved forward by the read.
         */
        private final long offset; // bytes, chars or lines, per mode
        /**
         * The next chunk starts at offset + readCount, in the same unit as the mode.
         */
        private final int readCount; // How many have we read (bytes, chars and lines)?
        private final boolean hasMore; // Is there more content?
        private final ContentFormat contentFormat;
        private final String content; // text content in case we are reading lines or chars... OR Base64 if we are reading bytes

        // Unique error field
        private final String errorMessage;

        public FileTextResult(String fileName, String mimeType, String usedCharset, String detectedCharset, long totalSizeBytes,
                ReadMode mode, long offset, int readCount, boolean hasMore, ContentFormat contentFormat, String content,
                String errorMessage) {
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.usedCharset = usedCharset;
            this.detectedCharset = detectedCharset;
            this.totalSizeBytes = totalSizeBytes;
            this.mode = mode;
            this.offset = offset;
            this.readCount = readCount;
            this.hasMore = hasMore;
            this.contentFormat = contentFormat;
            this.content = content;
            this.errorMessage = errorMessage;
        }

        public String getUsedCharset() {
            return usedCharset;
        }

        public String getDetectedCharset() {
            return detectedCharset;
        }

        public String getFileName() {
            return fileName;
        }

        public String getMimeType() {
            return mimeType;
        }

        public ContentFormat getContentFormat() {
            return contentFormat;
        }

        public long getTotalSizeBytes() {
            return totalSizeBytes;
        }

        public ReadMode getMode() {
            return mode;
        }

        public long getOffset() {
            return offset;
        }

        public int getReadCount() {
            return readCount;
        }

        public boolean isHasMore() {
            return hasMore;
        }

        public String getContent() {
            return content;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    /**
     * Returns UTF-8 for .item and .properties files without opening them; otherwise it feeds the
     * file in 4 KB blocks to juniversalchardet until the detector is done or the stream ends. It
     * falls back to UTF-8 when nothing is detected or the detected name is rejected by
     * Charset.forName, so it never returns null.
     */
    public static Charset detectCharset(Path path) throws Throwable {
        if (isStudioFiles(path)) {
            // Studio item and properties files are always read as UTF-8
            return StandardCharsets.UTF_8;
        }
        byte[] buffer = new byte[4096];
        try (InputStream fis = Files.newInputStream(path)) {
            UniversalDetector detector = new UniversalDetector(null);
            int bytesRead;
            // Stops early once the detector is confident, so a large file is usually not read to
            // its end.
            while ((bytesRead = fis.read(buffer)) > 0 && !detector.isDone()) {
                detector.handleData(buffer, 0, bytesRead);
            }
            detector.dataEnd();
            String encoding = detector.getDetectedCharset();
            // The detector is local to this call, so the reset only clears state that goes out of
            // scope with it.
            detector.reset();
            if (encoding != null) {
                try {
                    return Charset.forName(encoding);
                } catch (Exception ex) {
                    ExceptionHandler.process(ex);
                }
            }
        }
        return StandardCharsets.UTF_8; // Default on UTF-8 if nothing
    }

    /**
     * A case-sensitive suffix test on the last path element, so "job.ITEM" does not count as a
     * Studio file.
     */
    private static boolean isStudioFiles(Path path) {
        String fileName = path.getFileName().toString();
        if (!fileName.endsWith(".item") && !fileName.endsWith(".properties")) {
            return false;
        }
        return true;
    }

    /**
     * Order of steps: format the path, ask permission, check the file, choose the charset,
     * classify as binary or not, then dispatch on mode. Refusal and binary-mode misuse come back
     * as values the agent can read, while a missing file or an unknown charset name is thrown.
     */
    @Tool(nameBundle = "org.talend.studio.ai.assistant", nameKey = "FileAccessTool.read", value = {
            "Reads a chunk of one file, by characters, lines or bytes from a 0-based offset.\n",
            "Locate the file first; read a large file in several chunks, going on while the result says there is more.\n",
            "The user may be asked for permission to read the file.\n" })
    public Object read(@AssistantRuntime IAssistantTaskSession session,
            @P("Absolute path of an existing file, never a directory") String filePath, @P("Read mode") ReadMode mode,
            @P("0-based start position: char / line / byte index, per mode") long offset,
            @P("Number of units to read: chars / lines / bytes, per mode") int count,
            @P("Charset to decode with; leave empty for auto-detection") String charsetName,
            @AssistantRuntime("___CurrentAgentName") String agentName,
            @P("The purpose of this operation") String purpose) throws Throwable {

        // The formatted path is the one shown in the permission request and the one opened
        // afterwards.
        filePath = ExtensionUtils.formatFilePath(filePath);

        // Each request gets a fresh random id, so two reads of the same file are two separate
        // permission requests.
        ChatFilePermission permission = new ChatFilePermission(UUID.randomUUID().toString(), filePath, false,
                ChatFilePermission.Operation.read, purpose, agentName);
        boolean canRead = session.requestFilePermission(permission);

        // A refusal is returned as a plain string, not a FileTextResult, which is why the method
        // returns Object.
        if (!canRead) {
            return "[User refused your read request.]";
        }

        Path path = Paths.get(filePath);

        // Both checks are needed because exists() is true for directories; a directory gets a hint
        // toward the folder skill, then the call fails with FileNotFoundException.
        if (!Files.exists(path) || !Files.isRegularFile(path)) {
            String folderErr = "";
            if (path.toFile().isDirectory()) {
                folderErr = ", NOTE: this is a folder, use the `skill_fileFolderManagement` skill to list or search it.";
            }
            throw new FileNotFoundException("File does not exist or is invalid: " + path + folderErr);
        }

        // We are forcing binary reading with the BY_BYTE. In that case, we do not try
        // to detect the charset
        Charset detectedCharset = mode == ReadMode.BY_BYTE ? null : detectCharset(path);
        String detectedCharsetStr = detectedCharset != null ? detectedCharset.name() : null;

        // We use the forced charset if any, otherwise the detected charset or (if
        // BY_BYTE and no charset set) we put UTF8
        Charset charset = null;
        // An explicit name always wins; Charset.forName throws for an unknown or illegal name, and
        // that exception leaves read unhandled.
        if (StringUtils.isNotBlank(charsetName)) {
            charset = Charset.forName(charsetName);
        } else {
            // In BY_BYTE mode the bytes are never decoded, so UTF-8 here only fills the
            // usedCharset field of the result.
            charset = mode == ReadMode.BY_BYTE ? StandardCharsets.UTF_8 : detectedCharset;
        }

        long totalSizeBytes = Files.size(path);
        String fileName = path.getFileName().toString();
        String mimeType = guessMimeType(path);
        // probeContentType may return null; mapping it to octet-stream makes isBinaryFile treat a
        // file of unknown type as binary, so such a file can only be read BY_BYTE.
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        boolean isBinary = isBinaryFile(path, mimeType);

        // A binary file cannot be read as text (CHAR/LINE)
        if (isBinary && (mode == ReadMode.BY_CHAR || mode == ReadMode.BY_LINE)) {
            // The warning is returned inside a normal result, with readCount 0 and hasMore false,
            // so the agent can retry with BY_BYTE.
            String aiWarning = """
                    ERROR: Cannot read binary file '%s' (MIME: %s) using mode %s. You MUST use ReadMode.BY_BYTE to read this file.
                    """
                    .formatted(fileName, mimeType, mode);

            return new FileTextResult(fileName, mimeType, charset.name(), detectedCharsetStr, totalSizeBytes, mode, offset, 0,
                    false, FileTextResult.ContentFormat.TEXT, "", aiWarning);
        } else if (mode == ReadMode.BY_BYTE) {
            // charset is non-null on this path, either forced or UTF-8, so calling name() is fine
            // even though detection was skipped.
            return readByBytes(path, fileName, mimeType, charset.name(), detectedCharsetStr, totalSizeBytes, offset, count);
        } else if (mode == ReadMode.BY_CHAR) {
            return readByChars(path, fileName, mimeType, charset, detectedCharsetStr, totalSizeBytes, offset, count);
        } else {
            return readByLines(path, fileName, mimeType, charset, detectedCharsetStr, totalSizeBytes, offset, count);
        }
    }

    /**
     * .item and .properties files are reported as application/xml, a type isBinaryFile accepts as
     * text. An IOException gives octet-stream, which counts as binary, and a null from
     * probeContentType is passed on to the caller.
     */
    String guessMimeType(Path path) {
        if (isStudioFiles(path)) {
            return "application/xml";
        }
        try {
            return Files.probeContentType(path);
        } catch (IOException e) {
            return "application/octet-stream";
        }
    }

    /**
     * Decides in three stages: an allow list of textual MIME types returns false, a deny list of
     * binary ones returns true, and any other type is sniffed for a NUL byte in the first 512
     * bytes. For example, "application/vnd.acme+json" is text by its suffix, while an unlisted
     * "application/x-foo" is sniffed.
     */
    public boolean isBinaryFile(Path path, String mimeType) {
        if (mimeType != null) {
            String lower = mimeType.toLowerCase();
            if (lower.startsWith("text/") || lower.endsWith("+xml") || lower.endsWith("+json") ||
                    lower.equals("application/json") || lower.equals("application/javascript") ||
                    lower.equals("application/xml") || lower.equals("application/x-yaml") ||
                    lower.equals("application/x-sh") || lower.equals("application/sql")) {
                return false;
            }
            if (lower.startsWith("image/") || lower.startsWith("audio/") || lower.startsWith("video/") ||
                    lower.startsWith("font/") || lower.equals("application/pdf") || lower.equals("application/zip") ||
                    lower.equals("application/java-archive") || lower.equals("application/octet-stream")) {
                return true;
            }
        }
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            long fileSize = Files.size(path);
            // The int cast cannot overflow because the value is capped at 512.
            int bytesToRead = (int) Math.min(fileSize, 512);
            // An empty file has nothing to sniff and is treated as text.
            if (bytesToRead == 0)
                return false;

            ByteBuffer buffer = ByteBuffer.allocate(bytesToRead);
            // A single read may return fewer bytes than requested, or -1 at end of file; only the
            // first read bytes are checked, and -1 skips the loop.
            int read = channel.read(buffer);

            byte[] array = buffer.array();
            for (int i = 0; i < read; i++) {
                if (array[i] == 0) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            // An I/O failure while sniffing classifies the file as text, so read goes on to the
            // text readers.
            return false;
        }
    }

    /**
     * Reads up to count bytes starting at offset with one positional channel read, and returns
     * them as Base64.
     */
    public FileTextResult readByBytes(Path path, String fileName, String mimeType, String charsetName, String detectedCharset,
            long totalSizeBytes, long offset, int count) throws Throwable {

        // An offset at or past the end, including exactly totalSizeBytes, and any negative offset,
        // give an empty chunk with hasMore false rather than an error.
        if (offset < 0 || offset >= totalSizeBytes) {
            return new FileTextResult(fileName, mimeType, charsetName, detectedCharset, totalSizeBytes, ReadMode.BY_BYTE,
                    offset, 0, false, FileTextResult.ContentFormat.BASE64, "", null);
        }

        byte[] buffer = new byte[count];
        int bytesRead;
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            ByteBuffer bb = ByteBuffer.wrap(buffer);
            // The positional read leaves the channel position unused; whatever this one call
            // returns is the chunk.
            bytesRead = channel.read(bb, offset);
        }

        // A count of 0 ends up here, because a zero-length buffer reads 0 bytes.
        if (bytesRead <= 0) {
            return new FileTextResult(fileName, mimeType, charsetName, detectedCharset, totalSizeBytes, ReadMode.BY_BYTE,
                    offset, 0, false, FileTextResult.ContentFormat.BASE64, "", null);
        }

        // Example: offset 10000 with count 4096 in a 12000-byte file gives bytesRead 2000, so the
        // buffer is trimmed to 2000 bytes and hasMore is 12000 < 12000, which is false.
        byte[] actualBytes = (bytesRead == count) ? buffer : Arrays.copyOf(buffer, bytesRead);
        boolean hasMore = (offset + bytesRead) < totalSizeBytes;
        String base64 = Base64.getEncoder().encodeToString(actualBytes);

        return new FileTextResult(fileName, mimeType, charsetName, detectedCharset, totalSizeBytes, ReadMode.BY_BYTE, offset,
                bytesRead, hasMore, FileTextResult.ContentFormat.BASE64, base64, null);
    }

    /**
     * Decodes from the start of the file and skips offset chars, so the cost grows with offset.
     * Offsets count UTF-16 chars, the same unit as the search offsets and performRangeReplace, so
     * a character outside the BMP counts as two.
     */
    public FileTextResult readByChars(Path path, String fileName, String mimeType, Charset charset, String detectedCharset,
            long totalSizeBytes, long offset, int count) throws Throwable {
        try (BufferedReader reader = Files.newBufferedReader(path, charset)) {
            long skipped = 0;
            // skip may skip fewer chars than asked, hence the loop; it stops at end of file, where
            // the read below then returns -1. A negative offset never enters the loop, so reading
            // starts at the first char.
            while (skipped < offset) {
                long s = reader.skip(offset - skipped);
                if (s <= 0)
                    break;
                skipped += s;
            }

            // One extra char is requested as a probe: with count 100, a read that returns 101
            // chars means there is more, and only the first 100 are returned.
            char[] buffer = new char[count + 1];
            int charsRead = reader.read(buffer, 0, count + 1);

            if (charsRead <= 0) {
                return new FileTextResult(fileName, mimeType, charset.name(), detectedCharset, totalSizeBytes,
                        ReadMode.BY_CHAR, offset, 0, false, FileTextResult.ContentFormat.TEXT, "", null);
            }

            boolean hasMore = charsRead > count;
            int actualCount = hasMore ? count : charsRead;
            String content = new String(buffer, 0, actualCount);

            return new FileTextResult(fileName, mimeType, charset.name(), detectedCharset, totalSizeBytes, ReadMode.BY_CHAR,
                    offset, actualCount, hasMore, FileTextResult.ContentFormat.TEXT, content, null);
        }
    }

    /**
     * Files.lines splits on "\n", "\r" or "\r\n" and drops the terminators; the chunk is joined
     * with "\n", so CRLF content comes back with LF and without a trailing newline. Bytes that are
     * invalid in the charset surface as an UncheckedIOException while the stream is consumed.
     */
    public FileTextResult readByLines(Path path, String fileName, String mimeType, Charset charset, String detectedCharset,
            long totalSizeBytes, long lineOffset, int count) throws Throwable {
        try (Stream<String> stream = Files.lines(path, charset)) {
            // A lineOffset past the last line yields an empty list, content "" and hasMore false,
            // while a negative lineOffset makes Stream.skip throw IllegalArgumentException.
            List<String> lines = stream
                    .skip(lineOffset)
                    .limit(count + 1L)
                    .collect(Collectors.toList());

            boolean hasMore = lines.size() > count;
            if (hasMore) {
                // Drops the probe line, so readCount never exceeds count.
                lines.remove(lines.size() - 1);
            }

            String content = String.join("\n", lines);

            return new FileTextResult(fileName, mimeType, charset.name(), detectedCharset, totalSizeBytes, ReadMode.BY_LINE,
                    lineOffset, lines.size(), hasMore, FileTextResult.ContentFormat.TEXT, content, null);
        }
    }

    /**
     * Runs the same permission and file checks as read, asking for read access, then delegates to
     * searchContent with the optional boxed arguments, which may be null.
     */
    @Tool(nameBundle = "org.talend.studio.ai.assistant", nameKey = "FileAccessTool.search", value = {
            "Searches one file for a regular expression (or a plain text) and returns the matches with their line, column and optional context lines, page by page.\n",
            "Use it to find where something is in a large file before reading that part.\n" })
    public Object search(@AssistantRuntime IAssistantTaskSession session,
            @P("Absolute path of an existing file, never a directory") String filePath,

            @P("Text to look for; a Java regular expression unless \"literal\" is true") String query,

            @P(value = "True to match \"query\" as plain text (regex metacharacters lose their meaning). Default false.",
                    required = false) Boolean literal,

            @P(value = "True to match case-sensitively. Default false.", required = false) Boolean caseSensitive,

            @P(value = "True to let a match span several lines (\".\" then also matches line terminators). Default false: matches stay within one line. \"^\"/\"$\" always anchor at line boundaries.\n", required = false) Boolean multiline,

            @P(value = "Context lines before each match. Default 0.", required = false) Integer contextLinesBefore,

            @P(value = "Context lines after each match. Default 0.", required = false) Integer contextLinesAfter,

            @P(value = "0-based index of the first match to return (pagination). Default 0.", required = false) Long offset,

            @P(value = "Max matches per page. Default 50, capped at 500.", required = false) Integer limit,

            @P(value = "Charset to decode with; leave empty for auto-detection",
                    required = false) String charsetName,
            @AssistantRuntime("___CurrentAgentName") String agentName,
            @P("The purpose of this operation") String purpose) throws Throwable {

        filePath = ExtensionUtils.formatFilePath(filePath);

        ChatFilePermission permission = new ChatFilePermission(UUID.randomUUID().toString(), filePath, false,
                ChatFilePermission.Operation.read, purpose, agentName);
        // A refusal is returned as text, as in read, so the agent gets a readable answer instead
        // of an exception.
        if (!session.requestFilePermission(permission)) {
            return "[User refused your read request.]";
        }

        Path path = Paths.get(filePath);

        // Directories and missing paths are thrown as FileNotFoundException before any size, type
        // or pattern check.
        if (!Files.exists(path) || !Files.isRegularFile(path)) {
            String folderErr = "";
            if (path.toFile().isDirectory()) {
                folderErr = ", NOTE: this is a folder, use the `skill_fileFolderManagement` skill to list or search it.";
            }
            throw new FileNotFoundException("File does not exist or is invalid: " + path + folderErr);
        }

        return searchContent(path, query, literal, caseSensitive, multiline, contextLinesBefore, contextLinesAfter, offset,
                limit, charsetName);
    }

    // ==================================================================
    // SEARCH CALIBRATION
    // ==================================================================
    static final int DEFAULT_SEARCH_LIMIT = 50;

    /**
     * Upper bound on the page size; a larger requested limit is lowered to this value in
     * searchContent.
     */
    static final int MAX_SEARCH_LIMIT = 500;

    /**
     * Hard cap on the matches collected per search. Beyond it the search stops and
     * {@link FileSearchResult#isTruncated()} is then true.
     */
    static final int MAX_COLLECTED_MATCHES = 20_000;

    /**
     * Largest file {@link #search} will read into memory, in bytes. Larger files
     * must be read in chunks with {@link #read}.
     */
    static final long MAX_SEARCH_FILE_SIZE_BYTES = 10L * 1024 * 1024;

    /**
     * Char budget for a single emitted string (context line or matched text), beyond
     * which it is cut with a "[clipped]" marker. The regex itself always runs
     * against the intact content: this only limits what is returned to the agent.
     */
    static final int MAX_EMITTED_TEXT_CHARS = 1000;

    /**
     * How many leading bytes {@link #containsNulByte} inspects.
     */
    static final int BINARY_CHECK_BYTES = 8_000;

    /** Tells whether the first {@link #BINARY_CHECK_BYTES} bytes hold a NUL byte. */
    private static boolean containsNulByte(Path path) throws IOException {
        // Unlike the 512-byte probe in isBinaryFile, this scans up to 8000 bytes, so a NUL further
        // into the file is still found; a shorter file is scanned in full.
        try (InputStream in = Files.newInputStream(path)) {
            for (byte b : in.readNBytes(BINARY_CHECK_BYTES)) {
                if (b == 0) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Builds the pattern from the raw query string. Literals are matched as plain
     * text; regexes keep their full syntax, a bad one surfacing as a
     * {@link java.util.regex.PatternSyntaxException} the caller turns into a result
     * message. No whole-input anchoring is applied: anchoring is opt-in via
     * {@code ^}/{@code $}, which always match at line boundaries.
     */
    private static Pattern compileSearchPattern(String query, Boolean literal, Boolean caseSensitive, Boolean multiline) {
        int flags = Pattern.MULTILINE; // "^"/"$" anchor at line boundaries
        if (orDefault(literal, false)) {
            flags |= Pattern.LITERAL;
        }
        if (!orDefault(caseSensitive, false)) {
            flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE; // full Unicode case folding when insensitive
        }
        if (orDefault(multiline, false)) {
            flags |= Pattern.DOTALL; // "." also matches line terminators: matches may span several lines
        }
        // With LITERAL set, only CASE_INSENSITIVE and UNICODE_CASE still change matching;
        // MULTILINE and DOTALL have no effect because "^", "$" and "." are plain characters then.
        return Pattern.compile(query, flags);
    }

    /**
     * Checks run from cheapest to most expensive: empty query, file size, binary type, pattern
     * syntax. Only then is the whole file decoded, indexed and matched, and every failure comes
     * back as an error-only FileSearchResult instead of an exception.
     */
    public Object searchContent(Path path, String query, Boolean literal, Boolean caseSensitive, Boolean multiline,
            Integer contextLinesBefore, Integer contextLinesAfter, Long offset, Integer limit, String charsetName)
            throws Throwable {
        // isEmpty is true for null as well, so a missing query gets the same message as "".
        if (StringUtils.isEmpty(query)) {
            return new FileSearchResult("query must not be empty.");
        }

        long totalSizeBytes = Files.size(path);
        // The limit is 10 * 1024 * 1024 = 10,485,760 bytes; the whole file is held in memory as
        // bytes and then as a String.
        if (totalSizeBytes > MAX_SEARCH_FILE_SIZE_BYTES) {
            return new FileSearchResult("File is too large to search (" + totalSizeBytes + " bytes, limit is "
                    + MAX_SEARCH_FILE_SIZE_BYTES
                    + " bytes). Read it in chunks with the \"read\" tool instead.");
        }

        String mimeType = guessMimeType(path);
        // A null MIME type becomes octet-stream, which isBinaryFile reports as binary, so a file
        // whose type cannot be probed is never searched.
        if (isBinaryFile(path, mimeType == null ? "application/octet-stream" : mimeType) || containsNulByte(path)) {
            // The NUL-byte probe also catches binaries whose MIME type looks textual
            return new FileSearchResult("Cannot search binary file '" + path.getFileName()
                    + "'. Only text files can be searched; use the \"read\" tool with ReadMode.BY_BYTE instead.");
        }

        // Compiled only now: a PatternSyntaxException must not mask the file-type errors
        // above.
        Pattern pattern;
        try {
            pattern = compileSearchPattern(query, literal, caseSensitive, multiline);
        } catch (PatternSyntaxException e) {
            return new FileSearchResult("Invalid regular expression: " + e.getMessage());
        }

        Charset detectedCharset = detectCharset(path);
        // An explicit charset name wins; as in read, an unknown name throws out of the method.
        Charset charset = StringUtils.isNotBlank(charsetName) ? Charset.forName(charsetName) : detectedCharset;

        // The String constructor replaces malformed bytes with the charset's replacement character
        // instead of failing, so every char offset refers to this decoded string.
        String content = new String(Files.readAllBytes(path), charset);
        LineIndex lineIndex = LineIndex.of(content);

        List<FileSearchMatch> matches = new ArrayList<>();
        // All matches are collected before pagination, so totalMatchCount stays the same on every
        // page, up to the collection cap.
        boolean truncated = collectMatches(
                pattern, content, lineIndex,
                orDefault(contextLinesBefore, 0), orDefault(contextLinesAfter, 0),
                matches);

        // A null or negative offset becomes 0; a null or non-positive limit becomes 50, and
        // anything above 500 becomes 500, so 1000 gives 500.
        long safeOffset = (offset == null || offset < 0) ? 0 : offset;
        int safeLimit = (limit == null || limit <= 0) ? DEFAULT_SEARCH_LIMIT : Math.min(limit, MAX_SEARCH_LIMIT);
        List<FileSearchMatch> page = paginate(matches, safeOffset, safeLimit);

        return new FileSearchResult(
                path.getFileName().toString(),
                charset.name(),
                detectedCharset == null ? null : detectedCharset.name(),
                totalSizeBytes,
                content.length(),
                lineIndex.lineCount(),
                matches.size(),
                safeOffset,
                page.size(),
                safeOffset + page.size() < matches.size(),
                truncated,
                page);
    }

    /**
     * Finds every match in {@code content} and wraps it with its context lines.
     * Matching is done over the whole content so multiline queries work; zero-width
     * matches are skipped past so the loop always terminates. Collection stops at
     * {@link #MAX_COLLECTED_MATCHES} — the safety net against a pathological query
     * hitting on every character. Returns whether the cap interrupted the search.
     */
    private static boolean collectMatches(Pattern pattern, String content, LineIndex lineIndex,
            int contextLinesBefore, int contextLinesAfter, List<FileSearchMatch> matches) {
        // Negative context counts act as 0, so the slice ranges built in toMatch stay empty
        // instead of reversed.
        int beforeCount = Math.max(contextLinesBefore, 0);
        int afterCount = Math.max(contextLinesAfter, 0);
        Matcher matcher = pattern.matcher(content);
        int searchFrom = 0;
        // find(int) resets the matcher and throws IndexOutOfBoundsException for a start past the
        // end, and a zero-width match at the end moves searchFrom to length + 1. Example: "$" on
        // "ab" matches at 2, searchFrom becomes 3, and the guard ends the loop.
        while (searchFrom <= content.length() && matcher.find(searchFrom)) {
            int matchStart = matcher.start();
            int matchEnd = matcher.end();
            matches.add(lineIndex.toMatch(content, matchStart, matchEnd, beforeCount, afterCount));
            // The match that reaches the cap is kept, so a truncated search holds exactly 20,000
            // matches.
            if (matches.size() >= MAX_COLLECTED_MATCHES) {
                return true;
            }
            searchFrom = matchEnd == matchStart ? matchEnd + 1 : matchEnd; // zero-width match: step to avoid looping
        }
        return false;
    }

    /**
     * Optional tool arguments arrive as null boxes; these overloads pick the fallback there and
     * unbox otherwise.
     */
    private static boolean orDefault(Boolean value, boolean fallback) {
        return value == null ? fallback : value;
    }

    private static int orDefault(Integer value, int fallback) {
        return value == null ? fallback : value;
    }

    /** Slice of the list starting at {@code offset}, holding at most {@code limit} items. */
    private static <T> List<T> paginate(List<T> items, long offset, int limit) {
        // An offset at or past the list size gives an empty page instead of an index error.
        if (offset >= items.size()) {
            return Collections.emptyList();
        }
        // The cast cannot overflow, since offset is below items.size(), which is an int.
        int from = (int) offset;
        int to = (int) Math.min((long) from + limit, items.size());
        return new ArrayList<>(items.subList(from, to)); // copy: the page must not retain the collector
    }

    /**
     * Caps an emitted string at {@link #MAX_EMITTED_TEXT_CHARS}; kept as-is
     * otherwise.
     */
    private static String clip(String text) {
        // Example: a 1500-char line becomes its first 1000 chars plus "…[clipped]", so 1010 chars
        // in all.
        if (text.length() <= MAX_EMITTED_TEXT_CHARS) {
            return text;
        }
        return text.substring(0, MAX_EMITTED_TEXT_CHARS) + "…[clipped]";
    }

    /**
     * Maps an absolute char offset to a (line, column) pair. Line starts are
     * precomputed once per file. Line terminators are "\n", "\r" or "\r\n"; the
     * terminators are not part of the recorded line contents.
     */
    static final class LineIndex {

        /**
         * Line contents without their terminators, in file order.
         */
        private final List<String> lines;
        /**
         * Char offset where each line starts, kept parallel to lines and ascending, which the
         * binarySearch in lineOf relies on.
         */
        private final List<Integer> starts;

        private LineIndex(List<String> lines, List<Integer> starts) {
            this.lines = lines;
            this.starts = starts;
        }

        /**
         * Example: "a\r\nb\nc" gives lines ["a","b","c"] with starts [0,3,5]. A final terminator
         * adds no empty last line, so "a\n" has one line, "\n\n" has two empty ones, and "" has
         * none.
         */
        static LineIndex of(String content) {
            List<String> lines = new ArrayList<>();
            List<Integer> starts = new ArrayList<>();
            int length = content.length();
            int lineStart = 0;
            int i = 0;
            while (i < length) {
                char c = content.charAt(i);
                if (c == '\n' || c == '\r') {
                    lines.add(content.substring(lineStart, i));
                    starts.add(lineStart);
                    // The lookahead keeps "\r\n" from being counted as two line breaks, which
                    // would add an empty line and shift every later line number.
                    if (c == '\r' && i + 1 < length && content.charAt(i + 1) == '\n') {
                        i++; // "\r\n" is a single terminator
                    }
                    i++;
                    lineStart = i;
                } else {
                    i++;
                }
            }
            if (lineStart < length) {
                lines.add(content.substring(lineStart, length)); // trailing fragment without terminator
                starts.add(lineStart);
            }
            return new LineIndex(lines, starts);
        }

        int lineCount() {
            return lines.size();
        }

        /** 0-based line containing {@code charOffset}. */
        int lineOf(int charOffset) {
            if (starts.isEmpty()) {
                return 0;
            }
            int index = Collections.binarySearch(starts, charOffset);
            return index >= 0 ? index : Math.max(0, -index - 2);
        }

        FileSearchMatch toMatch(String content, int start, int end, int contextLinesBefore, int contextLinesAfter) {
            int startLine = lineOf(start);
            // Example with starts [0,3,5]: the match "b\n" spans 3 to 5, and end - 1 = 4 keeps
            // endLine at 1. A zero-width match uses start itself.
            int endLine = lineOf(Math.max(start, end - 1)); // the char AFTER a terminator would read as the next line
            // The column is counted from the start of startLine; with no lines at all, as for "^"
            // on empty content, the guard gives column 0 without indexing an empty list.
            int column = start - (starts.isEmpty() ? 0 : starts.get(startLine));
            // Context before runs from startLine - before to startLine - 1 and context after from
            // endLine + 1 to endLine + after; slice clamps both to the file.
            return new FileSearchMatch(
                    startLine, column, endLine, start, end,
                    clip(content.substring(start, end)),
                    slice(startLine - contextLinesBefore, startLine - 1),
                    slice(startLine, endLine),
                    slice(endLine + 1, endLine + contextLinesAfter));
        }

        /** Lines of the inclusive range, clamped to the file and {@link #clip clipped}. */
        private List<String> slice(int from, int to) {
            int safeFrom = Math.max(from, 0);
            int safeTo = Math.min(to, lines.size() - 1);
            if (safeFrom > safeTo) {
                return Collections.emptyList();
            }
            // The clipped lines go into a new list, so the result does not share the index's list.
            return lines.subList(safeFrom, safeTo + 1).stream().map(FileAccessTool::clip).collect(Collectors.toList());
        }
    }

    /**
     * After the permission and file checks it picks one charset, writes the edited copy to a temp
     * file in the same folder, copies POSIX permissions onto it and moves it over the original. It
     * then starts the workspace refresh and reports the new size.
     */
    @Tool(nameBundle = "org.talend.studio.ai.assistant", nameKey = "FileAccessTool.write", value = {
            "Writes to one existing file: replaces lines, inserts lines, or replaces a character range.\n",
            "Read the part to change first, so positions are right. The file is replaced in one step.\n",
            "The user may be asked for permission to write the file.\n" })
    public Object write(@AssistantRuntime IAssistantTaskSession session,
            @P("Absolute path of an existing file, never a directory") String filePath,
            @P("Write mode") WriteMode mode,
            @P("0-based start position: line index for LINE_INSERT / LINE_REPLACE, char index for RANGE_REPLACE\n") long startPos,
            @P("0-based end position: ignored for LINE_INSERT, end line (inclusive) for LINE_REPLACE, end char (exclusive) for RANGE_REPLACE\n") long endPos,
            @P("Text content to write") String content,
            @P("Charset to encode with; leave empty for auto-detection") String charsetName,
            @AssistantRuntime("___CurrentAgentName") String agentName,
            @P("The purpose of this operation") String purpose) throws Throwable {

        filePath = ExtensionUtils.formatFilePath(filePath);

        // Unlike read and search, this asks for write permission.
        ChatFilePermission permission = new ChatFilePermission(UUID.randomUUID().toString(), filePath, false,
                ChatFilePermission.Operation.write, purpose, agentName);
        boolean canWrite = session.requestFilePermission(permission);

        if (!canWrite) {
            return "[User refused your write request.]";
        }

        Path path = Paths.get(filePath);
        if (!Files.exists(path) || !Files.isRegularFile(path)) {
            String folderErr = "";
            if (path.toFile().isDirectory()) {
                folderErr = ", NOTE: this is a folder, use the `skill_fileFolderManagement` skill to manage it.";
            }
            throw new FileNotFoundException("File does not exist or is invalid: " + path + folderErr);
        }

        Charset charset = null;

        // The same charset decodes the original and encodes the output, and an explicit name
        // replaces the detected one for both.
        Charset detectedCharset = detectCharset(path);
        String detectedCharsetStr = detectedCharset != null ? detectedCharset.name() : null;
        if (StringUtils.isNotBlank(charsetName)) {
            charset = Charset.forName(charsetName);
        } else {
            charset = detectedCharset;
        }

        // The temp file sits in the target's directory, so the later ATOMIC_MOVE stays within one
        // file store.
        Path tempFile = Files.createTempFile(path.getParent(), "file_edit_", ".tmp");

        try {
            // No index is checked against the file beforehand; out-of-range positions are handled
            // inside the perform methods.
            if (mode == WriteMode.RANGE_REPLACE) {
                performRangeReplace(path, tempFile, startPos, endPos, content, charset);
            } else {
                performLineWrite(path, tempFile, mode, startPos, endPos, content, charset);
            }

            // Keep the original file's permissions on the file that replaces it, once written
            if (Files.getFileStore(path).supportsFileAttributeView(PosixFileAttributeView.class)) {
                Files.setPosixFilePermissions(tempFile, Files.getPosixFilePermissions(path));
            }
            // Replace original file atomically
            Files.move(tempFile, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            // The refresh runs on its own thread, so the result may be returned before the
            // workspace has seen the change.
            refreshWorkspace(session, path, filePath);
            long newSizeBytes = Files.size(path);

            // success is true whenever this point is reached, because failures leave the method as
            // exceptions; the positions echo the request.
            return new FileWriteResult(path.getFileName().toString(), charset.name(), detectedCharsetStr, newSizeBytes, mode,
                    startPos, endPos, true);

        } catch (IOException e) {
            // Removes the partial temp file before the IOException propagates.
            Files.deleteIfExists(tempFile);
            throw e;
        }
    }

    /**
     * Runs on a new thread so the tool call does not wait on the repository work unit; any error
     * is passed to ExceptionHandler and never reaches the agent.
     */
    private void refreshWorkspace(IAssistantTaskSession session, Path path, String filePath) {
        new Thread(() -> {
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            File workspaceRootFolder = new File(root.getLocation().toOSString());
            try {
                // Path.startsWith compares whole name elements, so a sibling folder whose name
                // merely begins with the workspace root's name is not treated as inside it.
                if (path.startsWith(workspaceRootFolder.getPath())) {

                    String theFilePath = filePath;

                    IProgressMonitor assistantProgressMonitor = new NullProgressMonitor();

                    Runnable run = () -> {
                        try {
                            // Resolves the formatted path to its workspace file and refreshes it
                            // at DEPTH_ONE, so the workspace picks up the replaced file.
                            IFile fileForLocation = root
                                    .getFileForLocation(org.eclipse.core.runtime.Path.fromPortableString(theFilePath));
                            fileForLocation.refreshLocal(IResource.DEPTH_ONE, assistantProgressMonitor);
                        } catch (Throwable e) {
                            ExceptionHandler.process(e);
                        }
                    };

                    // The refresh is executed inside a repository work unit named after the path.
                    updateFile(assistantProgressMonitor, run, theFilePath);
                }
            } catch (Throwable e) {
                ExceptionHandler.process(e);
            }
        }).start();
    }

    /**
     * Wraps the runnable in a RepositoryWorkUnit labelled "Save file: " plus the label, sets the
     * unit's three avoid flags, runs it through ProxyRepositoryFactory, and then rethrows any
     * PersistenceException the unit recorded.
     */
    public static void updateFile(IProgressMonitor monitor, Runnable run, String label) throws Throwable {
        ProxyRepositoryFactory fact = ProxyRepositoryFactory.getInstance();
        RepositoryWorkUnit rwu = new RepositoryWorkUnit("Save file: " + label) {

            @Override
            protected void run() throws LoginException, PersistenceException {
                run.run();
            }
        };
        rwu.setAvoidUnloadResources(true);
        rwu.setAvoidUpdate(true);
        rwu.setAvoidUpdateLocks(true);
        fact.executeRepositoryWorkUnit(rwu);
        rwu.throwPersistenceExceptionIfAny();
    }

    public void performLineWrite(Path src, Path dest, WriteMode mode, long startLine, long endLine, String content,
            Charset charset) throws Throwable {
        try (BufferedReader reader = Files.newBufferedReader(src, charset);
                BufferedWriter writer = Files.newBufferedWriter(dest, charset)) {

            String line;
            long currentLine = 0;
            boolean contentWritten = false;

            while ((line = reader.readLine()) != null) {
                // In LINE_INSERT mode the line at startLine then falls through to the else branch
                // and is copied after the inserted content.
                if (mode == WriteMode.LINE_INSERT && currentLine == startLine) {
                    writer.write(content);
                    writer.newLine();
                    contentWritten = true;
                }

                // If endLine < startLine no line falls in the range, so nothing is dropped and the
                // content is appended after the last line.
                if (mode == WriteMode.LINE_REPLACE && currentLine >= startLine && currentLine <= endLine) {
                    if (currentLine == startLine) {
                        writer.write(content);
                        writer.newLine();
                        contentWritten = true;
                    }
                    // The other lines of the replaced range are dropped
                } else {
                    writer.write(line);
                    writer.newLine();
                }

                currentLine++;
            }

            // Covers a startLine past the last line and an empty source: the content is appended
            // once at the end.
            if (!contentWritten) {
                writer.write(content);
                writer.newLine();
            }
        }
    }

    /**
     * Copies the source one UTF-16 char at a time, so indices match readByChars and the search
     * offsets, and line endings stay as they were. Example: "hello world" with start 6, end 11 and
     * content "there" gives "hello there", and start == end inserts the content without removing
     * anything.
     */
    public void performRangeReplace(Path src, Path dest, long startChar, long endChar, String content, Charset charset)
            throws Throwable {
        try (BufferedReader reader = Files.newBufferedReader(src, charset);
                BufferedWriter writer = Files.newBufferedWriter(dest, charset)) {

            int ch;
            long currentChar = 0;
            boolean contentWritten = false;

            while ((ch = reader.read()) != -1) {
                if (currentChar == startChar) {
                    writer.write(content);
                    contentWritten = true;
                }

                // Keeps every char outside [startChar, endChar); when endChar is not above
                // startChar nothing is removed and the call is a pure insertion.
                if (currentChar < startChar || currentChar >= endChar) {
                    writer.write(ch);
                }

                currentChar++;
            }

            // A startChar at or past the end of the text appends the content after the last char.
            if (!contentWritten) {
                writer.write(content);
            }
        }
    }

    /**
     * Reply of the write tool; the positions are the requested ones, while newSizeBytes is
     * measured on the file after the move.
     */
    public static class FileWriteResult {
        private final String fileName;
        private final String charsetUsed;
        private final String charsetDetected;
        private final long newSizeBytes;
        private final WriteMode mode;
        private final long startPosition;
        private final long endPosition;
        private final boolean success;

        public FileWriteResult(String fileName, String charsetUsed, String charsetDetected, long newSizeBytes, WriteMode mode,
                long startPosition, long endPosition, boolean success) {
            this.fileName = fileName;
            this.charsetUsed = charsetUsed;
            this.charsetDetected = charsetDetected;
            this.newSizeBytes = newSizeBytes;
            this.mode = mode;
            this.startPosition = startPosition;
            this.endPosition = endPosition;
            this.success = success;
        }

        public String getFileName() {
            return fileName;
        }

        public String getCharsetUsed() {
            return charsetUsed;
        }

        public String getCharsetDetected() {
            return charsetDetected;
        }

        public long getNewSizeBytes() {
            return newSizeBytes;
        }

        public WriteMode getMode() {
            return mode;
        }

        public long getStartPosition() {
            return startPosition;
        }

        public long getEndPosition() {
            return endPosition;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    /**
     * Outcome of {@link #search}. Buffer positions ({@code startCharOffset} /
     * {@code endCharOffset}) are character offsets in the decoded file content that
     * was searched, usable as positions for the "read" tool in {@code BY_CHAR} mode
     * and the "write" tool in {@code RANGE_REPLACE} mode. Mirrors
     * {@link FileTextResult}: a failed search sets only {@code errorMessage}.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class FileSearchResult {
        private final String fileName;
        private final String usedCharset;
        private final String detectedCharset;
        private final long totalSizeBytes;
        private final int totalCharCount; // char count of the decoded content: the offsets' scale
        private final int totalLineCount;
        private final int totalMatchCount; // all collected matches, across pages
        private final long offset; // index of the first match returned
        private final int returnedCount; // number of matches in this page
        private final boolean hasMore; // true = call again with a greater offset
        private final boolean truncated; // true = collection stopped at the match cap; paging up to totalMatchCount still works
        private final List<FileSearchMatch> matches;
        private final String errorMessage;

        public FileSearchResult(String fileName, String usedCharset, String detectedCharset, long totalSizeBytes,
                int totalCharCount, int totalLineCount, int totalMatchCount, long offset, int returnedCount,
                boolean hasMore, boolean truncated, List<FileSearchMatch> matches) {
            this.fileName = fileName;
            this.usedCharset = usedCharset;
            this.detectedCharset = detectedCharset;
            this.totalSizeBytes = totalSizeBytes;
            this.totalCharCount = totalCharCount;
            this.totalLineCount = totalLineCount;
            this.totalMatchCount = totalMatchCount;
            this.offset = offset;
            this.returnedCount = returnedCount;
            this.hasMore = hasMore;
            this.truncated = truncated;
            this.matches = matches;
            this.errorMessage = null;
        }

        /** Failed search: mirrors FileTextResult's unique errorMessage field. */
        public FileSearchResult(String errorMessage) {
            this.fileName = null;
            this.usedCharset = null;
            this.detectedCharset = null;
            this.totalSizeBytes = 0;
            this.totalCharCount = 0;
            this.totalLineCount = 0;
            this.totalMatchCount = 0;
            this.offset = 0;
            this.returnedCount = 0;
            this.hasMore = false;
            this.truncated = false;
            // With NON_EMPTY on the class, this empty list is left out of the JSON along with the
            // null fields, so an error reply carries little besides errorMessage.
            this.matches = Collections.emptyList();
            this.errorMessage = errorMessage;
        }

        public String getFileName() {
            return fileName;
        }

        public String getUsedCharset() {
            return usedCharset;
        }

        public String getDetectedCharset() {
            return detectedCharset;
        }

        public long getTotalSizeBytes() {
            return totalSizeBytes;
        }

        public int getTotalCharCount() {
            return totalCharCount;
        }

        public int getTotalLineCount() {
            return totalLineCount;
        }

        public int getTotalMatchCount() {
            return totalMatchCount;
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

        public List<FileSearchMatch> getMatches() {
            return matches;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    /**
     * One match inside {@link FileSearchResult#getMatches()}.
     *
     * <p>
     * {@code startCharOffset}/{@code endCharOffset} delimit the match in the decoded
     * file (end exclusive). {@code startLine}/{@code endLine} are the 0-based lines
     * the match touches (a multiline match spans several). {@code matchedLines} are
     * those entire lines, {@code matchedText} is the exact matched substring and
     * {@code startColumn} its 0-based position on the first line.
     * {@code contextBefore}/{@code contextAfter} are the surrounding lines.
     *
     * <p>
     * Strings are capped at {@link FileAccessTool#MAX_EMITTED_TEXT_CHARS} chars
     * ({@link FileAccessTool#clip}); a clipped line may no longer cover the match,
     * which can then be read from {@code startCharOffset}. An empty
     * {@code matchedText} means a zero-width match (anchors, empty alternatives).
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class FileSearchMatch {
        private final int startLine; // 0-based, inclusive
        private final int startColumn; // 0-based, on startLine
        private final int endLine; // 0-based, inclusive (== startLine for a single-line match)
        private final int startCharOffset; // inclusive
        private final int endCharOffset; // exclusive (equal to start for a zero-width match)
        private final String matchedText;
        private final List<String> contextBefore; // clamped at the first line
        private final List<String> matchedLines; // the whole lines the match touches
        private final List<String> contextAfter; // clamped at the last line

        public FileSearchMatch(int startLine, int startColumn, int endLine, int startCharOffset, int endCharOffset,
                String matchedText, List<String> contextBefore, List<String> matchedLines, List<String> contextAfter) {
            this.startLine = startLine;
            this.startColumn = startColumn;
            this.endLine = endLine;
            this.startCharOffset = startCharOffset;
            this.endCharOffset = endCharOffset;
            this.matchedText = matchedText;
            this.contextBefore = contextBefore;
            this.matchedLines = matchedLines;
            this.contextAfter = contextAfter;
        }

        public int getStartLine() {
            return startLine;
        }

        public int getStartColumn() {
            return startColumn;
        }

        public int getEndLine() {
            return endLine;
        }

        public int getStartCharOffset() {
            return startCharOffset;
        }

        public int getEndCharOffset() {
            return endCharOffset;
        }

        public String getMatchedText() {
            return matchedText;
        }

        public List<String> getContextBefore() {
            return contextBefore;
        }

        public List<String> getMatchedLines() {
            return matchedLines;
        }

        public List<String> getContextAfter() {
            return contextAfter;
        }
    }

    public Map<ToolSpecification, Object> getFileAccessToolSpecifications() {
        List<ToolSpecification> fileAccessTools = ExtensionToolSpecifications.toolSpecificationsFrom(t -> TOOL_PREFIX, this);
        return fileAccessTools.stream().collect(Collectors.toMap(Function.identity(), t -> this));
    }

}
