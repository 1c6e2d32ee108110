/*
 * Drives MainActivity end to end through Tv, which builds the activity, hands it a Surface and
 * plays the computer over loopback UDP and TCP. Each test reads the four-digit code off the
 * screen, pairs with it, sends framed packets of the five types and then checks the screen, the
 * decoder formats that Robolectric recorded or the bytes the audio listener counted. The tests
 * share a fixed pair of server ports, so tearDown stops the activity, which releases them for the
 * next test's StreamServer, as stopFreesPortsAndStartIssuesNewCode shows.
 */
package com.velvitor.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The jobs as a user meets them: MainActivity with its own StreamServer, the test as the computer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {
    /**
     * Type bytes written by Tv.send; stubs/Sender uses the same five values.
     */
    private static final int INFO = 1, FRAME = 2, KEYFRAME = 3, PING = 4, AUDIO = 5;
    private final Tv tv = new Tv();

    @After
    public void tearDown() {
        // Pause comes before stop, the order Robolectric's controller walks the lifecycle in.
        tv.controller.pause().stop();
    }

    @Test
    public void findAnswersOnlyTheShownCode() throws Exception {
        String code = tv.code();
        assertEquals("TVMOST1 HERE " + code + " 1920 1080 " + Build.MODEL, Tv.find(code));
        // otherCode always gives a code that differs from the shown one, so this FIND must go
        // unanswered.
        assertNull(Tv.find(otherCode(code)));
    }

    @Test
    public void wrongCodeOrMagicIsDenied() throws Exception {
        tv.createSurface();
        String code = tv.code();
        // With the cells blanked, waitFor can only succeed on a code the server showed after the
        // denial.
        blankCode();
        try (Socket s = Tv.connect("TVMS", otherCode(code), "PC")) {
            assertEquals("DENY", Tv.answer(s));
        }
        // A wrong code issues a new one, and for a moment even that neither pairs nor is found.
        assertTrue(tv.waitFor(() -> tv.code().matches("\\d{4}")));
        try (Socket s = Tv.connect("TVMS", tv.code(), "PC")) {
            assertEquals("DENY", Tv.answer(s));
        }
        assertNull(Tv.find(tv.code()));
        // A wrong magic is denied even with the right code.
        try (Socket s = Tv.connect("TVMX", tv.code(), "PC")) {
            assertEquals("DENY", Tv.answer(s));
        }
    }

    @Test
    public void pairingShowsClientNameAndRefusesOthersWhileStreaming() throws Exception {
        String code = tv.code();
        // The name is 7 characters but 14 UTF-8 bytes, so the length byte counts bytes and not
        // characters.
        try (Socket s = stream("Ноутбук")) {
            assertTrue(tv.waitFor(() -> connecting("Ноутбук")));
            try (Socket second = Tv.connect("TVMS", code, "PC")) {
                assertEquals("DENY", Tv.answer(second));
            }
            // While a session is live, FIND gets no answer even for the code that paired.
            assertNull(Tv.find(code));
        }
    }

    @Test
    public void pairingWithoutSurfaceIsDenied() throws Exception {
        // No createSurface here, so the holder callbacks never gave the activity a Surface.
        try (Socket s = Tv.connect("TVMS", tv.code(), "PC")) {
            assertEquals("DENY", Tv.answer(s));
        }
    }

    @Test
    public void infoFitsVideoAndKeyframeConfiguresDecoderThenHidesPairing() throws Exception {
        List<MediaFormat> formats = avcDecoder(0);
        try (Socket s = stream("PC")) {
            // INFO holds two big-endian 16-bit sizes, here 0x02D0 = 720 by 0x0500 = 1280. Fitted
            // to a height of 1080, the width is 1080 * 720 / 1280 = 607.5, which is shown as 607.
            Tv.send(s, INFO, new byte[]{0x02, (byte) 0xD0, 0x05, 0x00});
            assertTrue(tv.waitFor(() -> size(R.id.video).equals("607x1080")));
            Tv.send(s, INFO, new byte[]{0x05, 0x00, 0x02, (byte) 0xD0});
            assertTrue(tv.waitFor(() -> size(R.id.video).equals("1920x1080")));
            // INFO alone resizes the video but leaves the pairing overlay up; only the keyframe
            // below hides it.
            assertTrue(tv.pairingVisible());
            // Three-byte start codes, and a second SPS and PPS that are not to be kept.
            Tv.send(s, KEYFRAME, bytes(0, 0, 1, 0x67, 0x42, 0xC0, 0x1F, 0, 0, 0, 1, 0x68, 0xCE,
                    0, 0, 1, 0x67, 0x11, 0, 0, 1, 0x68, 0x22, 0, 0, 1, 0x65, 0x88, 0x84));
            assertTrue(tv.waitFor(() -> !tv.pairingVisible()));
            // A single configure, although the keyframe carried two SPS and PPS pairs.
            assertEquals(1, formats.size());
            // Only the first SPS and PPS become csd-0 and csd-1, each rewritten with a four-byte
            // start code.
            assertArrayEquals(bytes(0, 0, 0, 1, 0x67, 0x42, 0xC0, 0x1F), csd(formats.get(0), "csd-0"));
            assertArrayEquals(bytes(0, 0, 0, 1, 0x68, 0xCE), csd(formats.get(0), "csd-1"));
            // The width comes from the last INFO (0x0500 = 1280).
            assertEquals(1280, formats.get(0).getInteger(MediaFormat.KEY_WIDTH));
        }
    }

    @Test
    public void decoderErrorRecreatesDecoderAndKeepsStream() throws Exception {
        // The first input the decoder processes throws.
        List<MediaFormat> formats = avcDecoder(1);
        try (Socket s = stream("PC")) {
            byte[] keyframe = bytes(0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, 0xCE, 0, 0, 0, 1, 0x65, 0x88);
            Tv.send(s, FRAME, bytes(0, 0, 0, 1, 0x41, 0x9A));
            Tv.send(s, KEYFRAME, keyframe);
            Tv.send(s, KEYFRAME, keyframe);
            assertTrue(tv.waitFor(() -> !tv.pairingVisible()));
            // Two configurations: the test expects the decoder to be created a second time after
            // the failing input.
            assertEquals(2, formats.size());
            // The status still names the client, so the decoder error did not end the session.
            assertTrue(connecting("PC"));
        }
    }

    /** Plays a device whose playback head never moves, so everything written stays queued. */
    @Implements(AudioTrack.class)
    public static class StalledAudioTrack extends ShadowAudioTrack {
        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            // With the head held at 0, nothing written ever counts as played.
            return 0;
        }
    }

    @Test
    @Config(shadows = StalledAudioTrack.class)
    public void audioReachesTrackUntilMoreThan90msQueued() throws Exception {
        AtomicInteger written = new AtomicInteger();
        // Counts every byte the app writes to any AudioTrack.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
        try (Socket s = stream("PC")) {
            assertTrue(tv.waitFor(() -> connecting("PC")));
            // This chunk is 6 + 7999 * 20 / 1000 * 4 = 642 bytes. The expected total below has no
            // room for its samples, so none of them may reach the track.
            Tv.send(s, AUDIO, pcm(7999, 20));
            // 20 ms chunks: five are queued (0..80 ms before each), then more than 90 ms is.
            for (int i = 0; i < 7; i++) Tv.send(s, AUDIO, pcm(48000, 20));
        }
        // The session ends only after every packet before the close is handled.
        assertTrue(tv.waitFor(() -> tv.text(R.id.status).equals(tv.activity.getString(R.string.status_waiting))));
        // Each 48000 Hz chunk is 48000 * 20 / 1000 = 960 frames of 4 bytes (two 16-bit channels).
        // Five of the seven reach the track, 19200 bytes in all.
        assertEquals(5 * 960 * 4, written.get());
    }

    @Test
    public void closeBackAndLostSurfaceEachEndTheSession() throws Exception {
        String waiting = tv.activity.getString(R.string.status_waiting);
        // Each ending must return the same activity to the waiting screen, with a new code that
        // FIND answers.
        for (String end : new String[]{"close", "back", "surface"}) {
            // An empty name makes the status show the default name checked on the next line.
            Socket s = stream("");
            assertTrue(tv.waitFor(() -> connecting("компьютер")));
            // Blanked so that the check after the session ends sees a code issued since.
            blankCode();
            Tv.send(s, PING, new byte[0]);
            if (end.equals("close")) s.close();
            else {
                if (end.equals("back")) pressBack();
                else tv.destroySurface();
                // The TV hangs up at once, not through its 4 s read timeout that the ping restarted.
                s.setSoTimeout(2000);
                // -1 is end of stream: the TV closed its side.
                assertEquals(end, -1, s.getInputStream().read());
            }
            assertTrue(end, tv.waitFor(() -> tv.text(R.id.status).equals(waiting)));
            assertTrue(end, tv.pairingVisible());
            assertTrue(end, tv.code().matches("\\d{4}"));
            assertNotNull(end, Tv.find(tv.code()));
            assertFalse(end, tv.activity.isFinishing());
            // Ends the test's side in the back and surface cases; in the close case it is already
            // closed and this has no effect.
            s.close();
        }
        // With no session running, back finishes the activity.
        pressBack();
        assertTrue(tv.activity.isFinishing());
    }

    @Test
    public void stopFreesPortsAndStartIssuesNewCode() throws Exception {
        tv.controller.pause().stop();
        // A socket closed under a blocked receive is freed when that thread wakes, a moment later.
        assertTrue(tv.waitFor(JobsTest::portsFree));
        blankCode();
        tv.controller.start().resume();
        assertTrue(tv.waitFor(() -> tv.code().matches("\\d{4}")));
        assertNotNull(Tv.find(tv.code()));
    }

    private static boolean portsFree() {
        // Both binds succeed only once the server has let go of both ports. Try-with-resources
        // closes them again at once, so the later start can bind.
        try (DatagramSocket udp = new DatagramSocket(StreamServer.UDP_PORT);
             ServerSocket tcp = new ServerSocket(StreamServer.TCP_PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Gives the TV a surface, then pairs with the shown code. */
    private Socket stream(String name) throws Exception {
        tv.createSurface();
        Socket s = Tv.connect("TVMS", tv.code(), name);
        assertEquals("OKAY", Tv.answer(s));
        return s;
    }

    private boolean connecting(String name) {
        // The status string is status_connecting formatted with the client's name.
        return tv.text(R.id.status).equals(tv.activity.getString(R.string.status_connecting, name));
    }

    private void pressBack() {
        // A press is a down event followed by an up event.
        tv.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tv.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Empties the code cells, so a code shown afterwards is one the server issued since. */
    private void blankCode() {
        for (int i = 0; i < 4; i++) tv.digit(i).setText("");
    }

    private String size(int id) {
        ViewGroup.LayoutParams lp = tv.activity.findViewById(id).getLayoutParams();
        // Gives layout params as WxH, for example 607x1080 after a portrait INFO.
        return lp.width + "x" + lp.height;
    }

    /** Registers the video/avc decoder; its first {@code failures} inputs throw, as a broken codec does. */
    private static List<MediaFormat> avcDecoder(int failures) {
        List<MediaFormat> configured = new CopyOnWriteArrayList<>();
        AtomicInteger left = new AtomicInteger(failures);
        // 1 << 16 = 65536 bytes for each input and output buffer.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override public void process(ByteBuffer in, ByteBuffer out) {
                        // getAndDecrement returns the old count: with failures = 1 the first call
                        // sees 1 and throws, and later calls see 0, -1 and so on and pass.
                        if (left.getAndDecrement() > 0) throw new IllegalStateException("broken");
                    }
                    @Override public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int flags) {
                        // Records every configure, including a reconfigure after a failure.
                        configured.add(f);
                    }
                }));
        return configured;
    }

    private static byte[] csd(MediaFormat format, String key) {
        ByteBuffer b = format.getByteBuffer(key);
        // Copies only the bytes between position and limit.
        byte[] out = new byte[b.remaining()];
        b.get(out);
        return out;
    }

    private static String otherCode(String code) {
        // Adds one modulo 10000 (0427 gives 0428, 9999 gives 0000). Locale.ROOT keeps the digits
        // ASCII.
        return String.format(Locale.ROOT, "%04d", (Integer.parseInt(code) + 1) % 10000);
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    /** Rate in bytes 0-3, then ms of silent s16 stereo PCM from byte 6. */
    private static byte[] pcm(int rate, int ms) {
        // rate * ms / 1000 is evaluated left to right, so pcm(48000, 20) is 6 + 960 * 4 = 3846
        // bytes. Bytes 4-5 and every sample stay zero.
        byte[] b = new byte[6 + rate * ms / 1000 * 4];
        ByteBuffer.wrap(b).putInt(rate);
        return b;
    }
}
