/*
 * Stand-in for the computer-side program that finds the TV and streams its screen to it.
 * Usage: java stubs/Sender.java CODE [NAME] [HOST]   (HOST defaults to 127.0.0.1)
 * No encoder is here, so the H.264 NAL units it sends are synthetic; the audio is a computed tone.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class Sender {
    static final int INFO = 1, FRAME = 2, KEYFRAME = 3, PING = 4, AUDIO = 5;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: java stubs/Sender.java CODE [NAME] [HOST]");
            return;
        }
        String code = args[0];
        String name = args.length > 1 ? args[1] : "";
        InetAddress host = InetAddress.getByName(args.length > 2 ? args[2] : "127.0.0.1");

        try (DatagramSocket udp = new DatagramSocket()) {
            udp.setSoTimeout(1500);
            byte[] find = ("TVMOST1 FIND " + code).getBytes(StandardCharsets.UTF_8);
            udp.send(new DatagramPacket(find, find.length, host, 48650));
            DatagramPacket reply = new DatagramPacket(new byte[512], 512);
            udp.receive(reply);
            System.out.println("FIND " + code + " -> " + new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8));
        } catch (SocketTimeoutException e) {
            System.out.println("FIND " + code + " -> no reply");
        }

        try (Socket s = new Socket(host, 48651)) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            out.write(("TVMS" + code).getBytes(StandardCharsets.US_ASCII));
            out.write(n.length);
            out.write(n);
            out.flush();
            String answer = new String(s.getInputStream().readNBytes(4), StandardCharsets.US_ASCII);
            System.out.println("handshake -> " + answer);
            if (!answer.equals("OKAY")) return;

            send(out, INFO, new byte[]{0x05, 0x00, 0x02, (byte) 0xD0});
            System.out.println("sent INFO 1280x720");
            send(out, KEYFRAME, concat(nal(0x67, 0x42, 0xC0, 0x1F, 0xDA, 0x01, 0x40, 0x16, 0xE8),
                    nal(0x68, 0xCE, 0x3C, 0x80), nal(0x65, 0x88, 0x84, 0x00, 0x33, 0xFF)));
            System.out.println("sent keyframe (SPS, PPS, IDR)");
            for (int i = 0; i < 5; i++) send(out, FRAME, nal(0x41, 0x9A, i, 0x21));
            System.out.println("sent 5 frames");
            for (int i = 0; i < 2; i++) send(out, AUDIO, tone(48000, 20, i));
            System.out.println("sent 2 audio chunks, 48000 Hz s16 stereo, 20 ms each");
            for (int i = 0; i < 4; i++) {
                Thread.sleep(500);
                send(out, PING, new byte[0]);
            }
            System.out.println("sent PINGs for 2 s; closing");
        }
    }

    /** [int size][byte type][long pts][payload], big-endian. */
    static void send(DataOutputStream out, int type, byte[] payload) throws IOException {
        out.writeInt(payload.length);
        out.writeByte(type);
        out.writeLong(System.nanoTime() / 1000);
        out.write(payload);
        out.flush();
    }

    /** One NAL unit in Annex B form: start code, then the header byte and body. */
    static byte[] nal(int... bytes) {
        byte[] b = new byte[4 + bytes.length];
        b[3] = 1;
        for (int i = 0; i < bytes.length; i++) b[4 + i] = (byte) bytes[i];
        return b;
    }

    static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) all.writeBytes(p);
        return all.toByteArray();
    }

    /** Rate in bytes 0-3, 2 (channels) in bytes 4-5, then a 440 Hz tone as s16 stereo PCM. */
    static byte[] tone(int rate, int ms, int chunk) {
        int frames = rate * ms / 1000;
        byte[] b = new byte[6 + frames * 4];
        b[0] = (byte) (rate >> 24); b[1] = (byte) (rate >> 16); b[2] = (byte) (rate >> 8); b[3] = (byte) rate;
        b[5] = 2;
        for (int i = 0; i < frames; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * (chunk * frames + i) / rate));
            for (int c = 0; c < 2; c++) {
                b[6 + i * 4 + c * 2] = (byte) v;
                b[7 + i * 4 + c * 2] = (byte) (v >> 8);
            }
        }
        return b;
    }
}
