/*
 * Reads everything from a byte offset to the end of a file into memory at once. It decodes the
 * bytes with the given charset, UTF-8 when null, and splits the text into lines.
 */
package com.egurkha.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Reads a log file's lines from a byte offset on.
 */
public class LogFileReader {
    private final String path;
    private final long offset;
    private final String encoding;

    public LogFileReader(String path, long offset, String encoding) {
        this.path = path;
        this.offset = offset;
        this.encoding = encoding;
    }

    /**
     * The lines from the offset to the end of the file, without their line ends.
     */
    public ArrayList readAllLines() throws IOException {
        ArrayList lines = new ArrayList();
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            file.seek(offset);
            // An offset at or past the end gives an empty array, and the method then returns an
            // empty list.
            byte[] bytes = new byte[(int) Math.max(0L, file.length() - offset)];
            file.readFully(bytes);
            String text = new String(bytes, Charset.forName(encoding == null ? "UTF-8" : encoding));
            // Drops a leading byte-order mark, which only appears when reading starts at the
            // file's beginning.
            if (text.startsWith("\uFEFF")) {
                text = text.substring(1);
            }
            // Splits on LF or CRLF, so a lone CR stays in the line. The limit -1 keeps empty
            // lines, including a trailing one.
            for (String line : text.split("\r?\n", -1)) {
                lines.add(line);
            }
            // Drops the single empty piece a final line end leaves. For example, "a\n\n" gives
            // ["a", ""].
            if (!lines.isEmpty() && ((String) lines.get(lines.size() - 1)).isEmpty()) {
                lines.remove(lines.size() - 1);
            }
        }
        return lines;
    }
}
