/*
 * Callbacks a transcoder implementation can receive: track formats and status, samples with their
 * MediaCodec buffer info, progress and ratio reports, and stop and release for shutdown.
 */
package app.transcode;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.otaliastudios.transcoder.common.TrackStatus;
import com.otaliastudios.transcoder.common.TrackType;

import java.nio.ByteBuffer;

/**
 * transcoder回调
 */

public interface TranscoderListener {
    public void release();
    public void stop();
    public void setProgress(int cp);

    public void onTrackFormat(TrackType type, MediaFormat format);

    public void writeSample(TrackType type, ByteBuffer bf, MediaCodec.BufferInfo bi);

    public void reportRatio(double cr,double ctp);

    public void onTrackStatus(TrackType type, TrackStatus status);
}
