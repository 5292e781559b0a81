package com.alvolor.applicationexitinfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * ANR trace parser - extracts ANR name and filtered stack trace of the main thread.
 * - Shows top 3 frames always (most critical context)
 * - Skips system/framework frames until the first app frame, then shows up to 15 frames
 * - Single-pass streaming parser with early exit
 * - Returns ANR name and filtered stack trace separately
 */
public class AnrTraceParser {

    // Class to hold ANR parsing results
    public static class AnrReport {
        public final String anrName;
        public final String stackTrace;

        public AnrReport(String anrName, String stackTrace) {
            this.anrName = anrName;
            this.stackTrace = stackTrace;
        }
    }

    /**
     * Parse ANR trace from InputStream using single-pass streaming.
     * Returns ANR report with name and filtered stack trace.
     */
    public static AnrReport parseAnrTrace(InputStream traceInputStream) {
        if (traceInputStream == null) {
            return new AnrReport("Unknown ANR", "");
        }

        String anrName = "Unknown ANR";
        List<String> topFrames = new ArrayList<>(3); // Always show first 3 frames as-is
        List<String> filteredFrames = new ArrayList<>(15); // Up to 15 frames starting at the first app frame after the top frames
        boolean foundAppFrame = false;
        boolean skippedFrames = false;
        boolean mainThreadFound = false;
        int lineCount = 0;
        int filteredFrameCount = 0;

        // try-with-resources closes the caller's stream on every exit. Bytes are decoded with the
        // platform default charset.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(traceInputStream))) {
            String line;

            while ((line = reader.readLine()) != null) {
                // Look for main thread header
                if (!mainThreadFound) {
                    // Lines before the main thread header are skipped and do not count toward the
                    // 100-line cap. Both straight and curly opening quotes are accepted.
                    if (!line.isEmpty()) {
                        char first = line.charAt(0);
                        if ((first == '"' || first == '\u201C')
                                && (line.startsWith("\"main\" prio=") || line.startsWith("\u201Cmain\u201D prio="))) {
                            mainThreadFound = true;
                        }
                    }
                    continue;
                }

                // Stop at next thread header (starts with a quote)
                if (!line.isEmpty()) {
                    char first = line.charAt(0);
                    if (first == '"' || first == '\u201C') {
                        // Any later quoted header ends the scan, so only frames from the main
                        // thread are collected.
                        break;
                    }
                }

                // Safety limit
                if (++lineCount > 100 && !foundAppFrame) {
                    // Every line after the header counts, frame or not. The cap applies only until
                    // an app frame is seen; after that, the 15-frame limit bounds the scan.
                    break;
                }

                // Parse stack frame lines
                int start = 0;
                int length = line.length();
                while (start < length && line.charAt(start) <= ' ') start++;

                // Lines without an "at " or "native:" prefix after indentation are dropped, but
                // they still count toward the cap.
                if (!line.startsWith("at ", start) && !line.startsWith("native:", start)) {
                    continue;
                }

                String trimmed = line.substring(start);
                boolean isAppFrame = isAppFrame(trimmed);

                // Phase 1: Collect top 3 frames (always include, no filtering)
                if (topFrames.size() < 3 && !foundAppFrame) {
                    // At most three frames are kept before any app frame appears. If one of them
                    // is an app frame, it names the ANR and all later frames go to filteredFrames.
                    topFrames.add(line); // Keep original line with whitespace

                    if (!isAppFrame) {
                        continue;
                    }
                    anrName = stripFramePrefix(trimmed); // Use first app frame as ANR name
                }
                // Phase 3: After the first app frame, collect every frame up to the limit
                else if (foundAppFrame) {
                    filteredFrames.add(line); // Keep original line
                    if (++filteredFrameCount >= 15) {
                        break;
                    }
                    continue;
                }
                // Phase 2: Skip system frames until the first app frame
                else {
                    if (!isAppFrame) {
                        skippedFrames = true;
                        continue;
                    }
                    anrName = stripFramePrefix(trimmed);
                    // For example, with system frames S1 to S5 followed by app frame A6, topFrames
                    // holds S1 to S3, S4 and S5 are skipped, and filteredFrames holds A6 plus up
                    // to 14 more.
                    filteredFrames.add(line); // Keep original line
                    filteredFrameCount++;
                }
                // This line is reached only after an app frame was recorded in phase 1 or 2. Every
                // other path continues or breaks first.
                foundAppFrame = true;
            }
        } catch (Exception e) {
            return new AnrReport("Error parsing ANR", "Error: " + e.getMessage());
        }

        // FALLBACK: If we didn't find any app frames, name the ANR after the top frame
        if (!foundAppFrame && !topFrames.isEmpty()) {
            // The top frame still carries its indentation, so that is removed before the prefix is
            // stripped. With no frames at all, the name stays "Unknown ANR".
            String topFrame = topFrames.get(0);
            int indentEnd = 0;
            int topFrameLength = topFrame.length();
            while (indentEnd < topFrameLength && topFrame.charAt(indentEnd) <= ' ') indentEnd++;
            anrName = stripFramePrefix(topFrame.substring(indentEnd));
        }

        // Build stack trace with preserved original indentation
        StringBuilder stackTrace = new StringBuilder(1200);

        // Add top 3 frames as-is (original indentation preserved)
        for (int i = 0; i < topFrames.size(); i++) {
            if (i > 0) stackTrace.append("\n");
            stackTrace.append(topFrames.get(i));
        }

        // Add filtered frames
        if (!filteredFrames.isEmpty()) {
            // The marker appears only when system frames were dropped between the top frames and
            // the first app frame.
            if (skippedFrames)
            {
                stackTrace.append("\n... [system loops skipped] ...");
            }

            for (String filtered : filteredFrames) {
                stackTrace.append("\n");
                stackTrace.append(filtered); // Keep original line with whitespace
            }
        }

        return new AnrReport(escapeJson(anrName), escapeJson(stackTrace.toString()));
    }

    /**
     * Check if line is a stack frame from app code.
     */
    public static boolean isAppFrame(String line) {
        // Skip "at " or "native:" prefix
        String content = line;
        // The caller must strip indentation first. Anything outside the listed system packages and
        // paths counts as an app frame, third-party libraries included.
        if (line.startsWith("at ")) {
            content = line.substring(3);
        } else if (line.startsWith("native:")) {
            content = line.substring(7);
        }

        String trimmed = content.trim();

        // Skip Java/Android system classes
        return !(trimmed.startsWith("java.") ||
                 trimmed.startsWith("javax.") ||
                 trimmed.startsWith("android.") ||
                 trimmed.startsWith("com.android.") ||
                 trimmed.startsWith("dalvik.") ||
                 trimmed.startsWith("sun.") ||
                 trimmed.startsWith("com.sun.") ||
                 trimmed.contains("/apex/") ||
                 trimmed.contains("/system/") ||
                 trimmed.contains("/vendor/") ||
                 trimmed.contains("libart.so") ||
                 trimmed.contains("libc.so"));
    }

    /**
     * Strip "at " or "native:" prefix from stack frame line.
     */
    public static String stripFramePrefix(String line) {
        // Matches only at position 0, so indented input comes back unchanged. Text after "native:"
        // is not trimmed.
        if (line.startsWith("at ")) {
            return line.substring(3);
        } else if (line.startsWith("native:")) {
            return line.substring(7);
        }
        return line;
    }

    /**
     * Escapes quotes, backslashes and line breaks for embedding in JSON.
     */
    public static String escapeJson(String str) {
        if (str == null || str.isEmpty()) {
            return "";
        }

        // Pre-allocate buffer with estimated size
        int len = str.length();
        StringBuilder sb = new StringBuilder(len + 16);

        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    // Filter control characters
                    if (c < 0x20) {
                        // Remaining control characters below 0x20 become a space. Characters at or
                        // above 0x20, including non-ASCII, pass through unescaped.
                        sb.append(' ');
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
