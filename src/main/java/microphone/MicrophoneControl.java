/*
 * Operations a microphone backend exposes: configure, start, stop and release.
 */
package microphone;

import java.util.Map;

public interface MicrophoneControl {
    void configure(Map config);
    void start();
    void stop();
    void release();
}
