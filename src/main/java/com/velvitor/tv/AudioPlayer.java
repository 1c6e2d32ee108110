/*
 * Plays interleaved stereo 16-bit PCM chunks through a lazily created streaming AudioTrack. write
 * opens or reopens the track whenever the sample rate changes, then estimates the backlog as its
 * own count of written frames minus the playback head. While that backlog is too deep, write drops
 * the incoming data. release tears the track down, and the next write opens a fresh one.
 */
package com.velvitor.tv;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

/**
 * Проигрыватель PCM: стерео, signed 16-bit. Если в треке накопилось больше {@link #MAX_MS} мс,
 * входящие данные отбрасываются, пока очередь не уменьшится, чтобы звук не отставал. Запись на
 * API 23+ неблокирующая ({@code WRITE_NON_BLOCKING}).
 */
final class AudioPlayer {
    private static final String TAG = "tvmost.audio";

    private static final int TARGET_MS = 45;
    private static final int MAX_MS = 90;
    private static final int CHANNELS = 2;

    /**
     * Null until the first successful open, after release, or after a failed open; write retries
     * opening on its next call.
     */
    private AudioTrack track;
    private int rate;
    /** Сколько фреймов записано в трек с момента открытия/перенастройки. */
    private long writtenFrames;

    void write(int sampleRate, byte[] data, int off, int len) {
        if (len <= 0) return;
        // A rate change needs a new track because the format is fixed when the track is built;
        // open resets writtenFrames to zero.
        if (track == null || sampleRate != rate) {
            release();
            open(sampleRate);
            if (track == null) return;
        }
        int frameSize = 2 * CHANNELS;
        int frames = len / frameSize;
        if (frames <= 0) return;

        // The head position is read as an unsigned 32-bit count, so a wrap past Integer.MAX_VALUE
        // does not turn negative.
        long played = track.getPlaybackHeadPosition() & 0xFFFFFFFFL;
        long queued = writtenFrames - played;
        if (queued < 0) {
            // Позиция воспроизведения обнулилась — пересинхронизироваться.
            writtenFrames = played;
            queued = 0;
        }
        // At 48000 Hz, maxFrames is 4320 and targetFrames is 2160.
        long maxFrames = MAX_MS * (long) rate / 1000;
        long targetFrames = TARGET_MS * (long) rate / 1000;
        if (queued > maxFrames) {
            // Не успеваем — оставляем не больше, чем нужно до целевой глубины.
            long keep = targetFrames - queued;
            // Because queued is already above maxFrames, which is larger than targetFrames, keep
            // is negative here and the whole chunk is dropped.
            if (keep <= 0) return;
            int skip = frames - (int) Math.min(frames, keep);
            off += skip * frameSize;
            len -= skip * frameSize;
        }

        int written;
        if (Build.VERSION.SDK_INT >= 23) {
            written = track.write(data, off, len, AudioTrack.WRITE_NON_BLOCKING);
        } else {
            written = track.write(data, off, len);
        }
        // A non-blocking write may accept fewer bytes than offered, so only the bytes actually
        // taken are counted, at four bytes per frame.
        if (written > 0) writtenFrames += written / frameSize;
    }

    private void open(int sampleRate) {
        try {
            int channelMask = AudioFormat.CHANNEL_OUT_STEREO;
            int minBuf = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer holds at least MAX_MS plus 30 ms of audio, unless twice the platform
            // minimum is larger: at 48000 Hz that is 48000 × 120 × 4 / 1000 = 23040 bytes.
            int bufBytes = Math.max(minBuf * 2, sampleRate * (MAX_MS + 30) * 2 * CHANNELS / 1000);
            AudioTrack t;
            if (Build.VERSION.SDK_INT >= 23) {
                ApiCompat.ensureLoaded(); // AudioTrack.Builder вынесен в отдельный класс
                AudioTrack.Builder b = ApiCompat.newAudioTrackBuilder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(sampleRate)
                                .setChannelMask(channelMask)
                                .build())
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .setBufferSizeInBytes(bufBytes);
                if (Build.VERSION.SDK_INT >= 26) {
                    b.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
                }
                t = b.build();
            } else {
                //noinspection deprecation
                t = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask,
                        AudioFormat.ENCODING_PCM_16BIT, bufBytes, AudioTrack.MODE_STREAM);
            }
            // The fields are set only after play returns, so an exception at any earlier step
            // leaves track null; a track whose play fails is released.
            try { t.play(); } catch (RuntimeException e) { t.release(); throw e; }
            track = t;
            rate = sampleRate;
            writtenFrames = 0;
            Log.i(TAG, "audio " + sampleRate + " Hz, buffer " + bufBytes);
        } catch (Exception e) {
            Log.w(TAG, "audio open failed", e);
            track = null;
        }
    }

    void release() {
        AudioTrack t = track;
        // The field is cleared first, so a later write reopens a track instead of using a released
        // one.
        track = null;
        if (t != null) {
            try { t.pause(); t.flush(); } catch (Exception ignored) {}
            try { t.release(); } catch (Exception ignored) {}
        }
    }
}
