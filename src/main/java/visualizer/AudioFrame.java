package visualizer;

/** One block of waveform bytes for the visualizer: length values starting at offset. */
public class AudioFrame {
    public final byte[] data;
    public final int offset;
    public final int length;

    public AudioFrame(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }
}
