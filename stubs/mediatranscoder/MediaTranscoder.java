package mediatranscoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the media transcoder behind ConversionService (FFmpeg is not served and can't run
 * on the JVM): it does not transcode, it writes the input's bytes to the output unchanged,
 * reporting progress as it goes. Format and bitrate are what a real transcoder would encode with.
 */
public final class MediaTranscoder {
    public interface ProgressListener {
        void onProgress(int percent);
    }

    private MediaTranscoder() {
    }

    /**
     * @param inputSize  the input's length in bytes, or -1 when unknown (then 100 % comes at the end)
     * @param format     the output format, e.g. "mp3"
     * @param bitrateKbps the audio bitrate, or 0 to keep the input's quality
     */
    public static void transcode(final InputStream in, final OutputStream out,
                                 final long inputSize, final String format,
                                 final int bitrateKbps, final ProgressListener listener)
            throws IOException {
        final byte[] buffer = new byte[64 * 1024];
        long done = 0;
        int reported = -1;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            done += n;
            if (inputSize > 0) {
                final int percent = (int) Math.min(99, done * 100 / inputSize);
                if (percent != reported) {
                    reported = percent;
                    listener.onProgress(percent);
                }
            }
        }
        out.flush();
        listener.onProgress(100);
    }
}
