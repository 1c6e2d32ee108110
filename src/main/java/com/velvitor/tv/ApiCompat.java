/*
 * Static wrappers around API 23 calls, kept apart so that callers reach AudioTrack.Builder and
 * Context.getColor only after their own SDK_INT check.
 */
package com.velvitor.tv;

import android.content.Context;
import android.media.AudioTrack;

/**
 * Обращения к API 23+ вынесены сюда; вызывающий код обращается к ним только после проверки
 * {@code Build.VERSION.SDK_INT >= 23}.
 */
public final class ApiCompat {
    private ApiCompat() {}

    /** Пустой; вызывается перед {@link #newAudioTrackBuilder()}. */
    public static void ensureLoaded() {}

    /** SDK-23 {@code AudioTrack.Builder}. Вызывать только при {@code SDK_INT >= 23}. */
    public static AudioTrack.Builder newAudioTrackBuilder() {
        // Returns a fresh, unconfigured builder; AudioPlayer.open sets its attributes, format,
        // transfer mode and buffer size.
        return new AudioTrack.Builder();
    }

    /** {@code Context.getColor(int)} — SDK 23+. Вызывается только при {@code SDK_INT >= 23}. */
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
