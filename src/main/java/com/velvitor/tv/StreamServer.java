/*
 * Runs a pairing and streaming receiver: a UDP loop answers discovery requests that carry the
 * current four-digit code, and a TCP loop accepts connections, each handled on its own thread. A
 * handler checks a binary handshake against the same code, claims the single streaming slot
 * through an atomic flag, waits for a display surface, then reads length-prefixed packets that
 * feed a video decoder and an audio player. The volatile code, the shut-until time and the
 * streaming flag are shared by all these threads, and a wrong code on either path closes both for
 * a moment. Both loops rebind their sockets after an error and exit once running is cleared or a
 * later start bumps the generation.
 */
package com.velvitor.tv;

import android.util.Log;
import android.view.Surface;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/** UDP discovery + TCP stream. A new connection code is issued on start, after each session and after a wrong one. */
final class StreamServer {
    static final int UDP_PORT = 48650;
    static final int TCP_PORT = 48651;
    private static final String TAG = "tvmost.net";
    private static final String PROTO = "TVMOST1";
    /** After a wrong code, discovery and pairing stay shut this long, so codes can't be tried in a run. */
    private static final long WRONG_CODE_PAUSE_MS = 1000;

    /**
     * Values of the unsigned type byte that follows the size field; packets of any other type are
     * read in full and then skipped.
     */
    private static final int PKT_INFO = 1, PKT_FRAME = 2, PKT_KEYFRAME = 3, PKT_PING = 4, PKT_AUDIO = 5;

    /**
     * The handler treats a null result as no display and denies the client.
     */
    interface SurfaceProvider { Surface awaitSurface(long timeoutMs); }

    interface Listener {
        void onCode(String code);
        void onConnecting(String clientName);
        void onFirstFrame();
        void onVideoSize(int w, int h);
        void onDisconnected();
    }

    private final SecureRandom random = new SecureRandom();
    private final String tvName;
    private final int displayW, displayH;
    private final Listener listener;
    private final SurfaceProvider surfaces;

    /** Bumped on every start; stale threads check it and exit. */
    private volatile int generation;
    private volatile boolean running;
    /**
     * Holds "0000" until start calls newCode; discovery and the handshake both compare against it
     * as a string.
     */
    private volatile String code = "0000";
    /**
     * Only compareAndSet in the handler turns this on, so at most one client streams at a time;
     * discovery stays silent while it is set.
     */
    private final AtomicBoolean streaming = new AtomicBoolean(false);
    /**
     * Set only for an established session, so disconnect can close it from another thread.
     */
    private volatile Socket client;
    private volatile DatagramSocket udp;
    private volatile ServerSocket tcp;
    /**
     * Wall-clock milliseconds; shut() compares the current time against it.
     */
    private volatile long shutUntil;

    StreamServer(Listener listener, SurfaceProvider surfaces,
                 String tvName, int displayW, int displayH) {
        this.listener = listener;
        this.surfaces = surfaces;
        this.tvName = tvName;
        this.displayW = displayW;
        this.displayH = displayH;
    }

    /** Starts the server with a fresh code; the loops run on their own threads. */
    void start() {
        // A second start while running is ignored; after stop, a new start bumps the generation so
        // that old loops exit at their next check.
        if (running) return;
        running = true;
        final int gen = ++generation;
        newCode();
        new Thread(() -> udpLoop(gen), "tvmost-udp").start();
        new Thread(() -> tcpLoop(gen), "tvmost-tcp").start();
    }

    /** Full stop — closes everything. */
    void stop() {
        // Running is cleared before the sockets close, so the exceptions this wakes in blocked
        // receive and accept calls are not logged and do not lead to a rebind.
        running = false;
        close(udp);
        close(tcp);
        disconnect();
    }

    /** Drops the current client without closing the listening sockets. */
    void disconnect() {
        final Socket c = client;
        // Closing the socket makes the handler's blocked read throw, so its finally block frees
        // the streaming slot and issues a new code.
        if (c != null) try { c.close(); } catch (IOException ignored) { }
    }

    boolean isStreaming() { return streaming.get(); }

    private void newCode() {
        // Zero-padded to four digits: 42 becomes "0042", so codes range from "0000" to "9999".
        code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        listener.onCode(code);
    }

    /** Shuts discovery and pairing for a moment; a wrong handshake also retires the code. */
    private void wrongCode(boolean renew) {
        // Each wrong attempt pushes the deadline to one second from now, so a steady run of
        // guesses keeps both paths shut.
        shutUntil = System.currentTimeMillis() + WRONG_CODE_PAUSE_MS;
        if (renew) newCode();
    }

    private boolean shut() { return System.currentTimeMillis() < shutUntil; }

    // --- UDP: discovery ---
    // Bound to the wildcard address, no interface pinning.

    private void udpLoop(int gen) {
        while (running && gen == generation) {
            DatagramSocket s = null;
            try {
                // Created unbound so that address reuse can be set before the bind.
                s = new DatagramSocket(null);
                s.setReuseAddress(true);
                s.setBroadcast(true);
                s.bind(new InetSocketAddress(UDP_PORT));
                udp = s;
                byte[] buf = new byte[512];
                while (running && gen == generation) {
                    DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                    s.receive(pkt);
                    // Trim strips a trailing newline or spaces before the split on single spaces.
                    String msg = new String(pkt.getData(), 0, pkt.getLength(),
                            StandardCharsets.UTF_8).trim();
                    String[] p = msg.split(" ");
                    // "TVMOST1 FIND <code>"
                    boolean find = p.length >= 3 && PROTO.equals(p[0]) && "FIND".equals(p[1]);
                    boolean rightCode = find && code.equals(p[2]);
                    // A right code that arrives while streaming or while shut gets no reply and no
                    // penalty.
                    if (rightCode && !streaming.get() && !shut()) {
                        String reply = PROTO + " HERE " + code + " " + displayW + " "
                                + displayH + " " + tvName;
                        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                        // Reply example: "TVMOST1 HERE 0042 1920 1080 " followed by the TV name;
                        // the name comes last, so it may contain spaces.
                        s.send(new DatagramPacket(out, out.length, pkt.getSocketAddress()));
                    } else if (find && !rightCode) {
                        // Only a well-formed FIND with the wrong code counts as a guess; it shuts
                        // both paths but keeps the code, which only the handshake path renews.
                        wrongCode(false);
                    }
                }
            } catch (IOException e) {
                if (running) {
                    Log.w(TAG, "udp", e);
                    // Pauses before rebinding so a busy port does not spin the loop.
                    sleep(500);
                }
            } finally {
                close(s);
            }
            if (running && gen == generation) sleep(300);
        }
    }

    // --- TCP: stream ---

    private void tcpLoop(int gen) {
        while (running && gen == generation) {
            ServerSocket ss = null;
            try {
                ss = new ServerSocket();
                ss.setReuseAddress(true);
                ss.bind(new InetSocketAddress(TCP_PORT));
                tcp = ss;
                while (running && gen == generation) {
                    // Every accepted socket gets its own thread; the handler decides whether to
                    // serve it or deny it.
                    Socket sock = ss.accept();
                    new Thread(() -> handleClient(sock), "tvmost-stream").start();
                }
            } catch (IOException e) {
                if (running) {
                    Log.w(TAG, "tcp", e);
                    sleep(500);
                }
            } finally {
                close(ss);
            }
            if (running && gen == generation) sleep(300);
        }
    }

    private void handleClient(Socket sock) {
        // Once the session is established, the finally block always releases it,
        // so isStreaming never stays stuck after the client drops or times out.
        boolean established = false;
        VideoDecoder decoder = null;
        final AudioPlayer audio = new AudioPlayer();
        try {
            sock.setTcpNoDelay(true);
            sock.setReceiveBufferSize(1 << 20);
            // Four seconds without data makes a read throw SocketTimeoutException, which ends the
            // session.
            sock.setSoTimeout(4000);
            DataInputStream in = new DataInputStream(
                    new BufferedInputStream(sock.getInputStream(), 1 << 16));
            OutputStream out = sock.getOutputStream();

            // handshake: "TVMS" + 4-byte connection code + length-prefixed name
            byte[] magic = new byte[4];
            in.readFully(magic);
            byte[] codeBytes = new byte[4];
            in.readFully(codeBytes);
            // The one-byte length limits the name to 255 bytes.
            int nameLen = in.readUnsignedByte();
            byte[] nameBytes = new byte[nameLen];
            in.readFully(nameBytes);
            String clientName = new String(nameBytes, StandardCharsets.UTF_8);
            // Four ASCII bytes, for example '0','0','4','2', give "0042" for the comparison.
            String sentCode = new String(codeBytes, StandardCharsets.US_ASCII);
            final boolean codeOk = code.equals(sentCode);
            // A wrong code retires the current one at once, even when the magic is also wrong.
            if (!codeOk) wrongCode(true);

            // The slot is claimed last, so a client that fails an earlier check never sets
            // streaming and the finally block has nothing to reset.
            if (!"TVMS".equals(new String(magic, StandardCharsets.US_ASCII))
                    || !codeOk || shut()
                    || !streaming.compareAndSet(false, true)) {
                out.write("DENY".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return;
            }
            // session is established — from here on the finally block resets streaming
            established = true;
            client = sock;

            // Denying here still runs the finally block with established set, which frees the slot
            // and issues a new code.
            Surface surface = surfaces.awaitSurface(3000);
            if (surface == null) {
                out.write("DENY".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return;
            }
            out.write("OKAY".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // An empty name is replaced by a fixed label.
            listener.onConnecting(clientName.isEmpty() ? "компьютер" : clientName);

            decoder = newDecoder(surface);

            // packet: [int size][byte type][long pts][payload]
            byte[] frame = new byte[1 << 20];
            int srcW = 0, srcH = 0;
            while (running) {
                // The header takes 13 bytes: a 4-byte size, a 1-byte type and an 8-byte timestamp,
                // read before the size is checked.
                int size = in.readInt();
                int type = in.readUnsignedByte();
                long pts = in.readLong();
                // Caps a packet at 32 MiB; a negative or larger size ends the session.
                if (size < 0 || size > 32 << 20) throw new IOException("bad packet " + size);
                // The buffer grows to the larger of the packet size and double the old length:
                // with 1 MiB, a 1.5 MiB packet gives 2 MiB and a 5 MiB packet gives 5 MiB.
                if (size > frame.length) frame = new byte[Math.max(size, frame.length * 2)];
                in.readFully(frame, 0, size);

                if (type == PKT_INFO && size >= 4) {
                    // (re)configure — also mid-session when the size changes
                    int w = ((frame[0] & 0xFF) << 8) | (frame[1] & 0xFF);
                    int h = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
                    // The decoder is rebuilt only once it is configured and the size differs;
                    // otherwise the new hint is applied to the existing one.
                    if (decoder.isConfigured() && (w != srcW || h != srcH)) {
                        decoder.release();          // release the old decoder before reusing the surface
                        decoder = newDecoder(surface);
                    }
                    decoder.setSizeHint(w, h);
                    // A zero width or height is stored but not reported.
                    if (w > 0 && h > 0) listener.onVideoSize(w, h);
                    srcW = w;
                    srcH = h;
                    continue;
                }
                if (type == PKT_FRAME || type == PKT_KEYFRAME) {
                    try {
                        decoder.decode(frame, size, pts, type == PKT_KEYFRAME);
                    } catch (Exception e) {
                        // decoder failure — recreate it without dropping the stream
                        Log.w(TAG, "decoder error, recreating", e);
                        decoder.release();
                        decoder = newDecoder(surface);
                        // The last known source size is reapplied so the new decoder starts from
                        // the same hint.
                        decoder.setSizeHint(srcW, srcH);
                    }
                } else if (type == PKT_AUDIO && size > 6) {
                    // sample rate in bytes 0..3, PCM from byte 6
                    int rate = ((frame[0] & 0xFF) << 24) | ((frame[1] & 0xFF) << 16)
                            | ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
                    // Packets whose rate falls outside 8 kHz to 192 kHz are dropped.
                    if (rate >= 8000 && rate <= 192_000)
                        audio.write(rate, frame, 6, size - 6);
                }
            }
        } catch (SocketTimeoutException e) {
            Log.i(TAG, "stream timeout");
        } catch (Exception e) {
            // usually the client disconnected
            Log.i(TAG, "stream end: " + e);
        } finally {
            audio.release();
            if (decoder != null) decoder.release();
            close(sock);
            // Only a session that claimed the slot releases it, so a denied connection cannot
            // clear another client's streaming flag.
            if (established) {
                client = null;
                streaming.set(false);
                newCode();          // for the next client
                listener.onDisconnected();
            }
        }
    }

    private VideoDecoder newDecoder(Surface surface) {
        // Forwards the decoder's callbacks to the server listener, so every decoder, including
        // rebuilt ones, reports the same way.
        return new VideoDecoder(surface, new VideoDecoder.Listener() {
            @Override
            public void onFirstFrame() { listener.onFirstFrame(); }

            @Override
            public void onVideoSize(int w, int h) { listener.onVideoSize(w, h); }
        });
    }

    /**
     * An interrupt is swallowed; the calling loop's running and generation check decides whether
     * to go on.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Accepts null, so finally blocks can pass a socket that was never created.
     */
    private static void close(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
