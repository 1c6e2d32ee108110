/*
 * Feeds Annex B H.264 access units into a MediaCodec decoder that renders straight to the given
 * Surface. Nothing is configured until the first keyframe arrives. That keyframe's SPS and PPS
 * become the codec's csd buffers, and the codec is chosen by pickDecoder, with a retry that drops
 * the low-latency keys if configuring fails. Once configured, decode only queues input, while a
 * separate render thread drains output, shows only the newest frame and reports size changes and
 * the first frame to the Listener. The volatile running flag is shared by both threads, and
 * release clears it before tearing the codec down.
 */
package com.velvitor.tv;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Direct MediaCodec H.264 decode → Surface. A dedicated render thread drains
 * decoded output buffers and renders them straight to the Surface.
 */
final class VideoDecoder {
    /**
     * Callbacks here are invoked from the render thread, not from the thread calling decode.
     */
    interface Listener {
        void onVideoSize(int w, int h);

        void onFirstFrame();
    }

    private static final String TAG = "tvmost.dec";
    private static final String MIME = "video/avc";

    private final Surface surface;
    private final Listener listener;

    private MediaCodec codec;
    private Thread outputThread;
    /**
     * Read by the render thread and the decode wait loop; clearing it is what makes both stop.
     */
    private volatile boolean running;
    /**
     * Once release clears it, the next keyframe passed to decode configures a fresh codec.
     */
    private boolean configured;

    /**
     * Defaults used for the decoder format unless setSizeHint supplied positive values first.
     */
    private int width = 1920;
    private int height = 1080;
    private String codecName = "";

    VideoDecoder(Surface out, Listener l) {
        surface = out;
        listener = l;
    }

    /** Size used to create the decoder format; ignored unless both are positive. */
    void setSizeHint(int w, int h) {
        if (w > 0 && h > 0) {
            width = w;
            height = h;
        }
    }

    boolean isConfigured() {
        return configured;
    }

    String name() {
        return codecName;
    }

    /** Accepts Annex B frames; the decoder is configured from the first keyframe. */
    void decode(byte[] data, int len, long ptsUs, boolean keyframe) throws Exception {
        if (!configured) {
            // Frames before the first keyframe are dropped, since the codec cannot start without
            // SPS/PPS.
            if (!keyframe) return;
            configure(data, len);
        }
        int idx = -1;
        // Polls in 20 ms slices so that a release on another thread ends the wait promptly instead
        // of blocking forever.
        while (running && (idx = codec.dequeueInputBuffer(20000)) < 0) {
            // wait for a free input buffer while still running
        }
        if (!running) return;
        ByteBuffer in = codec.getInputBuffer(idx);
        if (in == null) throw new IllegalStateException("no input buffer");
        ((Buffer) in).clear();
        // Oversized frames are truncated to the buffer capacity rather than rejected, so that
        // frame reaches the codec incomplete.
        if (len > in.capacity()) {
            Log.w(TAG, "frame " + len + " > input buffer " + in.capacity());
            len = in.capacity();
        }
        in.put(data, 0, len);
        codec.queueInputBuffer(idx, 0, len, ptsUs, keyframe ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }

    private void configure(byte[] data, int len) throws Exception {
        byte[][] spsPps = extractSpsPps(data, len);
        MediaCodecInfo info = pickDecoder();
        codecName = info != null ? info.getName() : "";
        Exception last = null;
        // First attempt uses low-latency vendor keys; if configuring fails,
        // retry once with a fresh codec instance without them.
        for (int attempt = 0; attempt < 2; attempt++) {
            MediaCodec c = null;
            try {
                c = info != null
                        ? MediaCodec.createByCodecName(info.getName())
                        : MediaCodec.createDecoderByType(MIME);
                MediaFormat fmt = MediaFormat.createVideoFormat(MIME, width, height);
                fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,
                        Math.max(4 * 1024 * 1024, width * height * 2));
                if (spsPps[0] != null) fmt.setByteBuffer("csd-0", ByteBuffer.wrap(spsPps[0]));
                if (spsPps[1] != null) fmt.setByteBuffer("csd-1", ByteBuffer.wrap(spsPps[1]));
                if (attempt == 0) applyLowLatency(fmt, codecName);
                // Passing the Surface makes the codec render output itself, so output buffers
                // carry no readable pixel data.
                c.configure(fmt, surface, null, 0);
                c.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                c.start();
                codec = c;
                break;
            } catch (Exception e) {
                last = e;
                Log.w(TAG, "configure attempt " + attempt + " failed", e);
                try { if (c != null) c.release(); } catch (Exception ignore) { }
            }
        }
        // Rethrows the failure from the second attempt, leaving configured false so a later
        // keyframe tries again.
        if (codec == null) throw last != null ? last : new IllegalStateException("no decoder");
        // Set before the thread starts so outputLoop does not see false and exit immediately.
        running = true;
        configured = true;
        outputThread = new Thread(this::outputLoop, "tvmost-render");
        outputThread.setPriority(Thread.MAX_PRIORITY);
        outputThread.start();
        Log.i(TAG, "decoder " + codecName + " " + width + "x" + height);
    }

    /**
     * Generic and vendor-specific low-latency hints, chosen by codec name.
     */
    private static void applyLowLatency(MediaFormat fmt, String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (Build.VERSION.SDK_INT >= 30) {
            fmt.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
        }
        if (Build.VERSION.SDK_INT >= 23) {
            fmt.setInteger(MediaFormat.KEY_PRIORITY, 0);
            // Operating rate at Short.MAX_VALUE asks the codec to run as fast as it can rather
            // than at a nominal frame rate.
            fmt.setInteger(MediaFormat.KEY_OPERATING_RATE, Short.MAX_VALUE);
        }
        if (n.contains("qcom") || n.contains("qti")) {
            fmt.setInteger("vendor.qti-ext-dec-low-latency.enable", 1);
            fmt.setInteger("vendor.qti-ext-dec-picture-order.enable", 1);
        } else if (n.contains("hisi")) {
            fmt.setInteger("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-req", 1);
            fmt.setInteger("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-rdy", -1);
        } else if (n.contains("exynos")) {
            fmt.setInteger("vendor.rtc-ext-dec-low-latency.enable", 1);
        } else if (n.contains("amlogic")) {
            fmt.setInteger("vendor.low-latency.enable", 1);
        } else if (n.contains("mtk") || n.contains("mediatek")) {
            fmt.setInteger("vendor.low-latency.enable", 1);
            fmt.setInteger("vendor.mtk.vdec.low-latency.enable", 1);
        } else if (n.contains("rk") || n.contains("rockchip")) {
            fmt.setInteger("vendor.low-latency.enable", 1);
        }
    }

    private void outputLoop() {
        MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
        boolean firstFrame = true;
        while (running) {
            try {
                // Each wait lasts at most 20 ms, so the loop rechecks running at least that often.
                int idx = codec.dequeueOutputBuffer(bi, 20000);
                if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    reportFormat();
                    continue;
                }
                if (idx < 0) continue;
                // Keep only the latest decoded frame: drop anything the codec
                // queued while we were busy painting the previous one.
                while (true) {
                    int newer = codec.dequeueOutputBuffer(bi, 0);
                    if (newer >= 0) {
                        codec.releaseOutputBuffer(idx, false);
                        idx = newer;
                    } else if (newer == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        reportFormat();
                    } else {
                        break;
                    }
                }
                // Rendering with the current nanoTime timestamp asks for immediate display.
                codec.releaseOutputBuffer(idx, System.nanoTime());
                // Only the first rendered frame falls through to the onFirstFrame callback below.
                if (!firstFrame) continue;
            } catch (Exception e) {
                // Any codec exception, typically after release stops the codec, ends the thread
                // silently.
                return; // codec torn down
            }
            listener.onFirstFrame();
            firstFrame = false;
        }
    }

    private void reportFormat() {
        try {
            MediaFormat f = codec.getOutputFormat();
            int w = f.getInteger("width");
            int h = f.getInteger("height");
            if (f.containsKey("crop-left") && f.containsKey("crop-right")) {
                // Crop bounds are inclusive. A crop-left of 0 and a crop-right of 1919 give a
                // width of 1920. The same holds for a coded height of 1088 with a crop-bottom of
                // 1079, which gives 1080.
                w = f.getInteger("crop-right") - f.getInteger("crop-left") + 1;
            }
            if (f.containsKey("crop-top") && f.containsKey("crop-bottom")) {
                h = f.getInteger("crop-bottom") - f.getInteger("crop-top") + 1;
            }
            // Non-positive sizes and missing keys are never reported; the exception from a missing
            // width or height is swallowed.
            if (w > 0 && h > 0) listener.onVideoSize(w, h);
        } catch (Exception ignored) { }
    }

    void release() {
        running = false;
        Thread t = outputThread;
        if (t != null) {
            // Waits at most 500 ms for the render thread; if it is still inside a dequeue, the
            // codec is stopped under it and the resulting exception ends it.
            try { t.join(500); } catch (InterruptedException ignored) { }
        }
        if (codec != null) {
            try { codec.stop(); } catch (Exception ignored) { }
            try { codec.release(); } catch (Exception ignored) { }
            codec = null;
        }
        configured = false;
    }

    /**
     * Prefers a non-secure hardware H.264 decoder; otherwise returns the first
     * non-secure software one. ".secure" variants are always skipped.
     */
    private static MediaCodecInfo pickDecoder() {
        // Walks every decoder once and returns the first non-secure hardware match as soon as one
        // is seen.
        MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo softwareFallback = null;
        for (MediaCodecInfo info : list.getCodecInfos()) {
            if (info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(MIME)) continue;
                String n = info.getName().toLowerCase(Locale.ROOT);
                // The break leaves only this codec's type loop, so a secure codec is skipped and
                // the outer scan continues.
                if (n.contains(".secure")) break;
                boolean sw = n.startsWith("omx.google.") || n.startsWith("c2.android.")
                        || n.contains("ffmpeg") || n.contains(".sw.");
                // From API 29 the platform flag can also mark a decoder as software, in addition
                // to the name patterns.
                if (Build.VERSION.SDK_INT >= 29) {
                    sw = sw || info.isSoftwareOnly();
                }
                if (!sw) return info; // hardware, non-secure
                if (softwareFallback == null) softwareFallback = info;
                break;
            }
        }
        return softwareFallback; // null → caller uses the default MIME decoder
    }

    /**
     * Extract SPS/PPS from an Annex B access unit as dedicated csd buffers, each
     * prefixed with its own start code. Returns {sps, pps}.
     */
    private static byte[][] extractSpsPps(byte[] a, int len) {
        byte[] sps = null;
        byte[] pps = null;
        int i = findStart(a, 0, len);
        while (i >= 0) {
            // findStart returns the first zero of the start code, so the NAL header follows three
            // bytes after a 00 00 01 and four bytes after a 00 00 00 01.
            int header = a[i + 2] == 1 ? i + 3 : i + 4;
            int next = findStart(a, header, len);
            int end = next < 0 ? len : next;
            if (header < len) {
                // The low 5 bits of the header are the NAL type: 7 is SPS, 8 is PPS, 5 is an IDR
                // slice and 1 is a non-IDR slice.
                int nal = a[header] & 0x1f;
                // Only the first SPS and first PPS are kept; later duplicates are ignored.
                if ((nal == 7 && sps == null) || (nal == 8 && pps == null)) {
                    // The NAL body runs from the header up to the next start code. A 10-byte SPS
                    // becomes 14 bytes: 00 00 00 01 followed by the 10 bytes.
                    byte[] csd = new byte[end - header + 4];
                    csd[3] = 1;
                    System.arraycopy(a, header, csd, 4, end - header);
                    if (nal == 7) sps = csd;
                    else pps = csd;
                }
                // Parameter sets precede slices in an access unit, so scanning stops at the first
                // slice.
                if (nal == 5 || nal == 1) break; // reached slice data
            }
            i = next;
        }
        return new byte[][]{sps, pps};
    }

    /** Index of the 00 00 .. 01 start code at or after {@code from}, or -1. */
    private static int findStart(byte[] a, int from, int len) {
        // The bound i + 2 < len keeps a[i + 2] in range; a start code cut off at the end of the
        // data is not found.
        for (int i = from; i + 2 < len; i++) {
            if (a[i] == 0 && a[i + 1] == 0) {
                if (a[i + 2] == 1) return i;
                // Checked only after the three-byte form fails, and only when a fourth byte
                // exists.
                if (i + 3 < len && a[i + 2] == 0 && a[i + 3] == 1) return i;
            }
        }
        return -1;
    }
}
