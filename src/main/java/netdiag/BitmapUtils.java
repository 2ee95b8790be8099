/*
 * Runs ping four times with a two-second wait for each reply, copies every output line into the
 * log, and counts lines containing "bytes from" as replies. shouldTrace keeps the verdict of the
 * last run for the caller to read.
 */
package netdiag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Pings a host with the system ping and logs its output; shouldTrace is set when the host did
 * not answer every ping (or could not be pinged), so a route trace is worth running.
 */
public class BitmapUtils {
    private static final int COUNT = 4;

    public boolean shouldTrace;

    public StringBuilder ping(StringBuilder log, String host) {
        log.append("\nping ").append(host).append('\n');
        try {
            Process process = new ProcessBuilder("ping", "-c", String.valueOf(COUNT), "-W", "2", host)
                    .redirectErrorStream(true).start();
            int replies = 0;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.append(line).append('\n');
                    if (line.contains("bytes from")) {
                        replies++;
                    }
                }
            }
            process.waitFor();
            // For example, 3 replies out of 4 sets it to true, and all 4 replies set it to false.
            shouldTrace = replies < COUNT;
        } catch (IOException e) {
            log.append("ping failed: ").append(e).append('\n');
            shouldTrace = true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // An interrupted wait gives no verdict, so tracing is left off.
            shouldTrace = false;
        }
        return log;
    }
}
