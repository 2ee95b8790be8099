/*
 * Copies streams in fixed-size chunks and exposes the platform path and line separators.
 * copyStream uses a 4096-byte buffer through copyWithBufferSize and copyBuffer, and copyToInt
 * narrows the byte count to an int. None of these methods closes or flushes the given streams.
 */
package ioutil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.commons.io.output.StringBuilderWriter;

public abstract class IoUtils {
    
    public static int copyToInt(InputStream input, OutputStream output) throws IOException {
        long count = copyStream(input, output);
        // Example: copying 3 GiB returns -1, though all the bytes were still written. Counts up to
        // 2147483647 come back unchanged.
        if (count > 2147483647L) {
            return -1;
        } else {
            return (int) count;
        }
    }
    
    public static long copyWithBufferSize(InputStream input, OutputStream output, int
            bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        return copyBuffer(input, output, buffer);
    }
    
    public static long copyStream(InputStream input, OutputStream output) throws IOException {
        return copyWithBufferSize(input, output, 4096);
    }
    
    public static long copyBuffer(InputStream input, OutputStream output, byte[] buffer)
            throws IOException {
        long count = 0L;
        while (true) {
            // Reads until end of stream (-1). Each chunk of up to buffer.length bytes is written
            // before the next read, and the running total is returned.
            int length = input.read(buffer);
            if (-1 == length) {
                return count;
            }
            output.write(buffer, 0, length);
            count += (long) length;
        }
    }
    
    public static void writeBytes(byte[] bytes, OutputStream output) throws IOException {
        // A null array writes nothing and is not an error.
        if (bytes != null) {
            output.write(bytes);
        }
    }
    
    /**
     * The system-dependent default name-separator character.
     */
    public static final char separatorChar = File.separatorChar;
    
    /**
     * The line separator written by {@link PrintWriter#println()}.
     */
    public static final String lineSeparator;
    
    static {
        // println writes the line.separator system property, so capturing it once at class load
        // gives the platform line ending. The try block closes both writers.
        try (StringBuilderWriter writer = new StringBuilderWriter(4); PrintWriter pw = new PrintWriter(writer)) {
            pw.println();
            String separator = writer.toString();
            lineSeparator = separator;
        }
    }
    
}
