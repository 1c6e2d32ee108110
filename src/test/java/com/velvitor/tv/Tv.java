package com.velvitor.tv;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the launcher and the tests: starts MainActivity through create, start
 * and resume, hands the video holder's callbacks a Surface as the window system would, and runs
 * the main looper. The static methods play the computer on 127.0.0.1.
 */
final class Tv {
    final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
    final MainActivity activity = controller.get();
    private ImageReader reader;
    private Surface surface;
    private final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
        @Override public Surface getSurface() { return surface; }
    };

    Tv() {
        idle(0);
    }

    void createSurface() {
        // An ImageReader's surface is valid under Robolectric's native graphics mode.
        reader = ImageReader.newInstance(1920, 1080, PixelFormat.RGBA_8888, 2);
        surface = reader.getSurface();
        for (SurfaceHolder.Callback c : callbacks()) c.surfaceCreated(holder);
    }

    void destroySurface() {
        for (SurfaceHolder.Callback c : callbacks()) c.surfaceDestroyed(holder);
        reader.close();
    }

    private Iterable<SurfaceHolder.Callback> callbacks() {
        SurfaceView video = activity.findViewById(R.id.video);
        return shadowOf(video).getFakeSurfaceHolder().getCallbacks();
    }

    /** Runs the main looper's due work, moving its clock on by ms. */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds; false after 5 s. */
    boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            idle(20);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** The digit of code cell i. */
    TextView digit(int i) {
        LinearLayout cells = activity.findViewById(R.id.cells);
        return (TextView) ((ViewGroup) cells.getChildAt(i)).getChildAt(0);
    }

    String code() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) code.append(digit(i).getText());
        return code.toString();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean pairingVisible() {
        return activity.findViewById(R.id.pairing).getVisibility() == View.VISIBLE;
    }

    /** Sends "TVMOST1 FIND code" and returns the reply, or null when none comes. */
    static String find(String code) throws IOException {
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(700);
            byte[] out = ("TVMOST1 FIND " + code).getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(out, out.length, InetAddress.getLoopbackAddress(), StreamServer.UDP_PORT));
            DatagramPacket in = new DatagramPacket(new byte[512], 512);
            s.receive(in);
            return new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    /** Connects and sends the handshake: magic, code, length byte, name. */
    static Socket connect(String magic, String code, String name) throws IOException {
        Socket s = new Socket(InetAddress.getLoopbackAddress(), StreamServer.TCP_PORT);
        s.setSoTimeout(6000);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        out.write((magic + code).getBytes(StandardCharsets.US_ASCII));
        out.write(n.length);
        out.write(n);
        out.flush();
        return s;
    }

    /** Reads the four-letter answer to the handshake. */
    static String answer(Socket s) throws IOException {
        return new String(s.getInputStream().readNBytes(4), StandardCharsets.US_ASCII);
    }

    /** Sends one packet: [int size][byte type][long pts][payload]. */
    static void send(Socket s, int type, byte[] payload) throws IOException {
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        out.writeInt(payload.length);
        out.writeByte(type);
        out.writeLong(System.nanoTime() / 1000);
        out.write(payload);
        out.flush();
    }
}
