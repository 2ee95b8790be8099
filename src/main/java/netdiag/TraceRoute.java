/*
 * For each TTL from 1 to 30, runs one ping with a one-second wait and that TTL, then logs the TTL
 * with the sender named by the last matching line, or "*" when no line names one. A reply line
 * containing "bytes from" means the target itself answered, and that ends the trace. A failure to
 * run ping, or an interrupt, ends the trace early with whatever was logged so far.
 */
package netdiag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Traces the route to a host with the system ping and a growing TTL: each hop that reports the
 * expired packet is logged, until the host itself answers or MAX_HOPS is reached.
 */
public class TraceRoute {
    private static final int MAX_HOPS = 30;
    private static final Pattern FROM = Pattern.compile("[Ff]rom ([^\\s:]+)");

    public StringBuilder trace(StringBuilder log, String host) {
        log.append("\ntraceroute ").append(host).append('\n');
        for (int ttl = 1; ttl <= MAX_HOPS; ttl++) {
            String hop = "*";
            boolean reached = false;
            try {
                Process process = new ProcessBuilder("ping", "-c", "1", "-W", "1", "-t", String.valueOf(ttl), host)
                        .redirectErrorStream(true).start();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        Matcher m = FROM.matcher(line);
                        if (m.find()) {
                            hop = m.group(1);
                            // Set on each matching line, so only the last matching line decides
                            // whether the host was reached.
                            reached = line.contains("bytes from");
                        }
                    }
                }
                process.waitFor();
            } catch (IOException e) {
                log.append("traceroute failed: ").append(e).append('\n');
                return log;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return log;
            }
            log.append(ttl).append('\t').append(hop).append('\n');
            if (reached) {
                break;
            }
        }
        return log;
    }
}
