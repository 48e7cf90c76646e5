/*
 * STAND-IN for the PC receiver program, which cannot be had. It speaks the app's protocol as the
 * app's own code uses it (garnelin.Connect, ControlActivity), prints what it receives, decoded, and
 * keeps it in a log that tests read. It moves no real mouse and presses no real key.
 *
 * Ports (player 1 / player 2): UDP 8642/8643 = discovery and talk port (hellos, isok, download,
 * session hello and hash, btncnt/kycnfg echoes, commands, rualive); UDP 4814/4815 = key port
 * (encodeChannels key-state frames); TCP 4321/4322 = screen port.
 * Run: java pcreceiver.PcReceiver KEY [1|2] [BIND_ADDRESS, default 127.0.0.1]; then type chngmd,
 * reset, mmchng0 or mmchng1 on stdin to send it to the connected app.
 */
package pcreceiver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class PcReceiver {
    public static final String HELLO_CONTROLLER = "Hello Controller the Console";
    public static final String HELLO_TRANSMITTER = "Hello Transmitter";
    /** Colours and part geometry of the generated screen frames (for tests that look at pixels). */
    public static final int FULL_RGB = 0x2E6BC6, PART_RGB = 0xD03030, PART_X = 16, PART_Y = 16, PART_W = 64, PART_H = 48;
    public static final int DEFAULT_WIDTH = 640, DEFAULT_HEIGHT = 360;

    private final String key;
    private final int player;
    private final InetAddress bindAddress;
    private volatile int version = 18;
    private volatile String id = "stand-in-pc";
    private volatile String salt;
    private final List<String> log = new ArrayList<>();
    private final Set<InetAddress> authenticated = new HashSet<>();
    private volatile SocketAddress sessionPeer;
    private volatile int[] keyCodes;
    private volatile int screenWidth, screenHeight, quality;
    private volatile String lastFrame;
    private volatile int keyFrames;
    private volatile boolean running;
    private DatagramSocket talkSocket, keySocket;
    private ServerSocket screenServer;
    private final List<Thread> threads = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Binds to 127.0.0.1. */
    public PcReceiver(String key, int player) {
        this(key, player, InetAddress.getLoopbackAddress());
    }

    /** bindAddress null or 0.0.0.0 = all local addresses. */
    public PcReceiver(String key, int player, InetAddress bindAddress) {
        this.key = key;
        this.player = player == 2 ? 2 : 1;
        this.bindAddress = bindAddress;
    }

    public int talkPort() { return 8641 + player; }      // 8642 / 8643
    public int keyPort() { return 4813 + player; }       // 4814 / 4815
    public int screenPort() { return 4320 + player; }    // 4321 / 4322
    public void setVersion(int version) { this.version = version; }
    public void setId(String id) { this.id = id; }
    public String id() { return id; }
    public String salt() { return salt; }
    public int keyFrames() { return keyFrames; }

    public synchronized void start() throws IOException {
        if (running) return;
        salt = randomSalt();
        talkSocket = new DatagramSocket(new InetSocketAddress(bindAddress, talkPort()));
        keySocket = new DatagramSocket(new InetSocketAddress(bindAddress, keyPort()));
        screenServer = new ServerSocket();
        screenServer.setReuseAddress(true);
        screenServer.bind(new InetSocketAddress(bindAddress, screenPort()));
        running = true;
        DatagramSocket talk = talkSocket, keys = keySocket;
        ServerSocket screen = screenServer;
        thread("receiver talk", () -> talkLoop(talk));
        thread("receiver keys", () -> keyLoop(keys));
        thread("receiver screen", () -> screenLoop(screen));
    }

    public synchronized void stop() {
        running = false;
        for (AutoCloseable c : new AutoCloseable[]{talkSocket, keySocket, screenServer}) {
            try { if (c != null) c.close(); } catch (Exception ignored) { }
        }
        // A closed socket's port is free only once the thread blocked on it has left.
        for (Thread t : threads) {
            try { t.join(2000); } catch (InterruptedException ignored) { }
        }
        threads.clear();
        synchronized (authenticated) { authenticated.clear(); }
        sessionPeer = null;
    }

    /** Sends a receiver-initiated message (chngmd, reset, mmchng0, mmchng1) to the session's talk address. */
    public boolean send(String message) {
        SocketAddress peer = sessionPeer;
        if (peer == null || talkSocket == null) return false;
        try {
            reply(new DatagramPacket(new byte[0], 0, peer), message);
            add("sent " + message);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** A snapshot of the decoded lines received so far. */
    public List<String> received() {
        synchronized (log) { return new ArrayList<>(log); }
    }

    public void clear() {
        synchronized (log) { log.clear(); }
    }

    /** The first line (from the start of the log) that starts with prefix, waiting up to ms; null on timeout. */
    public String awaitLine(String prefix, long ms) throws InterruptedException {
        return awaitLine(0, prefix, ms);
    }

    /** As awaitLine, looking only at lines from index from on (e.g. received().size() before an action). */
    public String awaitLine(int from, String prefix, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (log) {
            while (true) {
                for (int i = from; i < log.size(); i++)
                    if (log.get(i).startsWith(prefix)) return log.get(i);
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                log.wait(left);
            }
        }
    }

    private void add(String line) {
        synchronized (log) {
            log.add(line);
            log.notifyAll();
        }
        System.out.println("[receiver " + player + "] " + line);
    }

    private void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        threads.add(t);
        t.start();
    }

    private void reply(DatagramPacket to, String message) throws IOException {
        byte[] data = message.getBytes();
        talkSocket.send(new DatagramPacket(data, data.length, to.getSocketAddress()));
    }

    private boolean isAuthenticated(InetAddress a) {
        synchronized (authenticated) { return authenticated.contains(a); }
    }

    private void setAuthenticated(InetAddress a, boolean ok) {
        synchronized (authenticated) { if (ok) authenticated.add(a); else authenticated.remove(a); }
    }

    static String sha1Hex(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes())) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomSalt() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom r = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) sb.append(chars.charAt(r.nextInt(chars.length())));
        return sb.toString();
    }

    private void talkLoop(DatagramSocket socket) {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                handleTalk(p, new String(buf, 0, p.getLength()).trim());
            } catch (Exception e) {
                if (!socket.isClosed()) add("error " + e);
            }
        }
    }

    private void handleTalk(DatagramPacket p, String m) throws IOException {
        InetAddress from = p.getAddress();
        if (m.startsWith(HELLO_CONTROLLER)) {
            // discovery hello, or the session's hello (Connect.DUMMY_HELLO: + 3-digit version + link)
            String rest = m.substring(HELLO_CONTROLLER.length());
            add("hello" + (rest.length() >= 3 ? " version=" + rest.substring(0, 3) + " link=" + rest.substring(3) : "")
                    + " from=" + from.getHostAddress() + ":" + p.getPort());
            reply(p, HELLO_TRANSMITTER + String.format("%03d", version) + salt + id);
        } else if (m.equals("download")) {
            add("download");
        } else if (m.startsWith("isok")) {
            boolean ok = m.substring(4).equalsIgnoreCase(sha1Hex(key + salt));
            setAuthenticated(from, ok);
            add("isok " + (ok ? "connected" : "badrequest"));
            reply(p, ok ? "connected" : "badrequest");
        } else if (m.startsWith(HELLO_TRANSMITTER)) {
            boolean ok = m.substring(HELLO_TRANSMITTER.length()).equalsIgnoreCase(sha1Hex(key + salt));
            setAuthenticated(from, ok);
            if (ok) sessionPeer = p.getSocketAddress();
            add("auth " + (ok ? "connected" : "badrequest"));
            reply(p, ok ? "connected" : "badrequest");
        } else if (m.startsWith("btncnt")) {
            String[] f = m.substring(6).split("\\|");
            String[] names = {"keys", "firstIndex", "pendingX", "touch", "fullscreen", "width", "height", "quality"};
            StringBuilder sb = new StringBuilder("btncnt");
            for (int i = 0; i < f.length; i++) sb.append(' ').append(i < names.length ? names[i] : "f" + i).append('=').append(f[i]);
            if (f.length >= 8) {
                screenWidth = parse(f[5]);
                screenHeight = parse(f[6]);
                quality = parse(f[7]);
            }
            echoIfAuthenticated(p, m, sb.toString());
        } else if (m.startsWith("kycnfg")) {
            int[] codes = channels(m.substring(6));
            if (codes != null && isAuthenticated(from)) keyCodes = codes;
            echoIfAuthenticated(p, m, "kycnfg codes=" + (codes == null ? "malformed " + m.substring(6) : Arrays.toString(codes)));
        } else if (m.equals("rualive")) {
            boolean ok = isAuthenticated(from);
            if (ok) sessionPeer = p.getSocketAddress();
            add("rualive" + (ok ? "" : " (no session: reset)"));
            reply(p, ok ? "rualive" : "reset");
        } else if (m.startsWith("mmchng")) {
            // the app waits for the receiver to confirm the mouse mode with the same message
            add("mmchng " + m.substring(6));
            reply(p, m);
        } else if (m.equals("chngmd")) {
            // the app stops polling until the receiver answers chngmd, then sends btncnt/kycnfg again
            add("chngmd");
            reply(p, "chngmd");
        } else if (m.equals("stopit")) {
            add("stopit");
            setAuthenticated(from, false);
            sessionPeer = null;
        } else {
            for (String c : new String[]{"keydwn", "keyupd", "txtinp", "chcode", "commnd"})
                if (m.startsWith(c)) {
                    add(c + " " + m.substring(c.length()));
                    return;
                }
            add(m.equals("bckspc") || m.equals("Kenter") ? m : "unknown " + m);
        }
    }

    private void echoIfAuthenticated(DatagramPacket p, String m, String line) throws IOException {
        if (isAuthenticated(p.getAddress())) {
            add(line);
            reply(p, m);
        } else {
            add(line + " (not authenticated, not echoed)");
        }
    }

    private static int parse(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** Splits an encodeChannels string into its 4-character channels; null when it does not split. */
    static int[] channels(String s) {
        if (s.length() % 4 != 0) return null;
        int[] v = new int[s.length() / 4];
        try {
            for (int i = 0; i < v.length; i++) v[i] = Integer.parseInt(s.substring(i * 4, i * 4 + 4));
        } catch (NumberFormatException e) {
            return null;
        }
        return v;
    }

    /** "keys down=[codes at 9800] values={code=value} extra={index=value}"; channels past kycnfg are extra. */
    static String decodeFrame(int[] states, int[] codes) {
        List<Integer> down = new ArrayList<>();
        Map<Integer, Integer> values = new LinkedHashMap<>(), extra = new LinkedHashMap<>();
        for (int i = 0; i < states.length; i++) {
            if (states[i] == 0) continue;
            if (codes == null || i >= codes.length) extra.put(i, states[i]);
            else if (states[i] == 9800) down.add(codes[i]);
            else values.put(codes[i], states[i]);
        }
        return "keys down=" + down + " values=" + values + " extra=" + extra;
    }

    private void keyLoop(DatagramSocket socket) {
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String frame = new String(buf, 0, p.getLength()).trim();
                keyFrames++;
                if (frame.equals(lastFrame)) continue;   // printed when it changes
                lastFrame = frame;
                int[] states = channels(frame);
                add(states == null ? "keys malformed " + frame : decodeFrame(states, keyCodes));
            } catch (Exception e) {
                if (!socket.isClosed()) add("error " + e);
            }
        }
    }

    private void screenLoop(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                if (!isAuthenticated(s.getInetAddress())) {
                    add("screen refused " + s.getInetAddress().getHostAddress());
                    s.close();
                    continue;
                }
                thread("receiver screen client", () -> serveScreen(s, server));
            } catch (Exception e) {
                if (!server.isClosed()) add("error " + e);
            }
        }
    }

    private void serveScreen(Socket s, ServerSocket server) {
        int w = screenWidth > 0 ? screenWidth : DEFAULT_WIDTH, h = screenHeight > 0 ? screenHeight : DEFAULT_HEIGHT;
        float q = quality > 0 && quality <= 100 ? quality / 100f : 0.9f;
        try (Socket socket = s) {
            OutputStream out = socket.getOutputStream();
            add("screen connected " + socket.getInetAddress().getHostAddress());
            writeFrame(out, 0, 0, w, h, jpeg(solid(w, h, FULL_RGB), q), 2);
            add("screen full " + w + "x" + h);
            writeFrame(out, PART_X, PART_Y, PART_W, PART_H, jpeg(solid(PART_W, PART_H, PART_RGB), q), 1);
            add("screen part " + PART_X + "," + PART_Y + " " + PART_W + "x" + PART_H);
            byte[] cursor = cursorPng();
            for (int i = 0; !server.isClosed(); i++) {
                int x = w / 2 + (int) (40 * Math.cos(i / 4.0)), y = h / 2 + (int) (40 * Math.sin(i / 4.0));
                writeFrame(out, x, y, 12, 19, cursor, 0);
                if (i == 0) add("screen cursor " + x + "," + y);
                Thread.sleep(500);
            }
        } catch (Exception e) {
            if (!server.isClosed()) add("screen closed");
        }
    }

    /** 2 ASCII digits = header length, header x|y|width|height|imageLength|type, image bytes. */
    static void writeFrame(OutputStream out, int x, int y, int w, int h, byte[] image, int type) throws IOException {
        String header = x + "|" + y + "|" + w + "|" + h + "|" + image.length + "|" + type;
        out.write((String.format("%02d", header.length()) + header).getBytes());
        out.write(image);
        out.flush();
    }

    private static BufferedImage solid(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    private static byte[] jpeg(BufferedImage img, float quality) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(img, null, null), param);
        }
        writer.dispose();
        return bytes.toByteArray();
    }

    /** A 12x19 arrow with a transparent background, as PNG (JPEG has no alpha). */
    private static byte[] cursorPng() throws IOException {
        BufferedImage img = new BufferedImage(12, 19, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        int[] xs = {0, 0, 4, 7, 9, 6, 11}, ys = {0, 16, 12, 18, 17, 11, 11};
        g.setColor(Color.WHITE);
        g.fillPolygon(xs, ys, xs.length);
        g.setColor(Color.BLACK);
        g.drawPolygon(xs, ys, xs.length);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java pcreceiver.PcReceiver KEY [1|2] [BIND_ADDRESS]");
            System.exit(2);
        }
        int player = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        InetAddress bind = args.length > 2 ? InetAddress.getByName(args[2]) : InetAddress.getLoopbackAddress();
        PcReceiver r = new PcReceiver(args[0], player, bind);
        r.start();
        System.out.println("[receiver " + r.player + "] listening on " + bind.getHostAddress() + " talk " + r.talkPort()
                + ", keys " + r.keyPort() + ", screen " + r.screenPort() + "; id " + r.id + ", salt " + r.salt);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; )
            if (!line.trim().isEmpty() && !r.send(line.trim())) System.out.println("no session to send to");
        Thread.currentThread().join();   // stdin closed: run until killed
    }
}
