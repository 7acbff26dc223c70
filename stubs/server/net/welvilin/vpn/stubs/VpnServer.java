/*
 * Stand-in for the VPN servers (the nodes of the node list), which are not here. On each node
 * address it is given (127.0.0.11 and up) it serves what WelvilinService and
 * service/WelvilinBackend send:
 * - tunnel ports, UDP 10008, 10006, 53, 500 and TCP 10008, 10006, 443, 1723: the payload is a raw
 *   IP packet (the engine passes packets through unchanged); an ICMP echo request is answered with
 *   its echo reply, other packets are dropped. The auto-detect probe "ping" is answered "pong".
 *   TCP frames: client -> server u16 LE length | payload, server -> client 'V' 0 u16 LE length |
 *   payload; the probe's "pong" is sent unframed (the client reads 4 bytes).
 * - SimpleFEC, UDP 10023: each datagram starts with the client header "SFC1" and comes three times;
 *   the first copy is answered once, with the server header "SFS1" before the reply.
 * - two-hop/multipath relays: UDP 7879 takes BE u32 command 1 | IPv4 | BE u16 port | payload and
 *   forwards the payload to that address, the replies back unchanged; TCP 18085 takes the 12-byte
 *   handshake AF BE AF BE | IPv4 | u16 LE port | 0 0, connects there and pipes both ways.
 * TCP 10008 also takes the engine's RTT probe (a connect). events lists what was served.
 */
package net.welvilin.vpn.stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.US_ASCII;

public class VpnServer {
    public static final int[] UDP_PORTS = {10008, 10006, 53, 500, 10023, 7879};
    public static final int[] TCP_PORTS = {10008, 10006, 443, 1723, 18085};
    static final int FEC_PORT = 10023, UDP_RELAY = 7879, TCP_RELAY = 18085;
    /** The node addresses of nodes.json. */
    public static final List<String> NODES = Arrays.asList("127.0.0.11", "127.0.0.12", "127.0.0.13", "127.0.0.14", "127.0.0.15", "127.0.0.16");
    static final byte[] PING = "ping".getBytes(US_ASCII), PONG = "pong".getBytes(US_ASCII);
    static final byte[] FEC_CLIENT = "SFC1".getBytes(US_ASCII), FEC_SERVER = "SFS1".getBytes(US_ASCII);
    static final byte[] RELAY_MAGIC = {(byte) 0xAF, (byte) 0xBE, (byte) 0xAF, (byte) 0xBE};

    /** What was served, e.g. "echo 127.0.0.11 udp/10008", "relay 127.0.0.11 tcp/18085 -> 127.0.0.12:10008". */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** UDP listeners ("127.0.0.12:10008") whose datagrams are dropped, as by a network that blocks that port. */
    public final Set<String> dropped = ConcurrentHashMap.newKeySet();
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();

    public synchronized void start(List<String> addresses) throws IOException {
        for (String a : addresses) {
            InetAddress ia = InetAddress.getByName(a);
            for (int port : UDP_PORTS) {
                DatagramSocket s = new DatagramSocket(null);
                bind(() -> s.bind(new InetSocketAddress(ia, port)), s, a, port);
                spawn("udp/" + port, () -> serveUdp(s, port));
            }
            for (int port : TCP_PORTS) {
                ServerSocket ss = new ServerSocket();
                ss.setReuseAddress(true);
                bind(() -> ss.bind(new InetSocketAddress(ia, port), 50), ss, a, port);
                spawn("tcp/" + port, () -> accept(ss, port));
            }
        }
    }

    public synchronized void stop() {
        for (Closeable c : open) close(c);
        open.clear();
    }

    private interface Binder { void bind() throws IOException; }

    private void bind(Binder b, Closeable c, String addr, int port) throws IOException {
        try {
            b.bind();
            open.add(c);
        } catch (IOException e) {
            close(c);
            throw new IOException("VpnServer: cannot bind " + addr + ":" + port + ": " + e.getMessage(), e);
        }
    }

    private static void spawn(String name, Runnable r) {
        Thread t = new Thread(r, "VpnServer " + name);
        t.setDaemon(true);
        t.start();
    }

    private void close(Closeable c) {
        open.remove(c);
        try { c.close(); } catch (IOException e) { }
    }

    private void event(String what, InetAddress node, String proto, int port) {
        events.add(what + " " + node.getHostAddress() + " " + proto + "/" + port);
    }

    // ---- UDP ----

    private void serveUdp(DatagramSocket s, int port) {
        Map<SocketAddress, DatagramSocket> upstream = new ConcurrentHashMap<>();
        byte[] last = null; // the last FEC datagram and how often it came
        int copies = 0;
        byte[] buf = new byte[65535];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                s.receive(p);
                if (dropped.contains(s.getLocalAddress().getHostAddress() + ":" + port)) continue;
                byte[] d = Arrays.copyOf(buf, p.getLength());
                SocketAddress from = p.getSocketAddress();
                if (port == UDP_RELAY) {
                    relayUdp(s, d, from, upstream);
                } else if (port == FEC_PORT) {
                    if (d.length < 4 || !Arrays.equals(d, 0, 4, FEC_CLIENT, 0, 4)) continue;
                    if (Arrays.equals(d, last) && ++copies < 3) continue; // a duplicate copy
                    last = d;
                    copies = 0;
                    byte[] r = echoReply(d, 4, d.length - 4);
                    if (r == null) continue;
                    byte[] out = Arrays.copyOf(FEC_SERVER, 4 + r.length);
                    System.arraycopy(r, 0, out, 4, r.length);
                    s.send(new DatagramPacket(out, out.length, from));
                    event("echo", s.getLocalAddress(), "udp", port);
                } else if (Arrays.equals(d, PING)) {
                    s.send(new DatagramPacket(PONG, PONG.length, from));
                } else {
                    byte[] r = echoReply(d, 0, d.length);
                    if (r == null) continue;
                    s.send(new DatagramPacket(r, r.length, from));
                    event("echo", s.getLocalAddress(), "udp", port);
                }
            } catch (IOException e) {
                if (s.isClosed()) break;
            }
        }
        for (DatagramSocket u : upstream.values()) close(u);
    }

    /** command 1 | IPv4 | port (big-endian) | payload: the payload goes on, replies come back bare. */
    private void relayUdp(DatagramSocket s, byte[] d, SocketAddress client,
                          Map<SocketAddress, DatagramSocket> upstream) throws IOException {
        if (d.length < 10 || (d[0] | d[1] | d[2]) != 0 || d[3] != 1) return;
        InetAddress dst = InetAddress.getByAddress(Arrays.copyOfRange(d, 4, 8));
        int port = (d[8] & 0xff) << 8 | d[9] & 0xff;
        DatagramSocket u = upstream.get(client);
        if (u == null) {
            u = new DatagramSocket(new InetSocketAddress(s.getLocalAddress(), 0));
            open.add(u);
            upstream.put(client, u);
            DatagramSocket up = u;
            spawn("udp relay", () -> {
                byte[] b = new byte[65535];
                try {
                    while (true) {
                        DatagramPacket r = new DatagramPacket(b, b.length);
                        up.receive(r);
                        s.send(new DatagramPacket(b, r.getLength(), client));
                    }
                } catch (IOException e) {
                    close(up);
                }
            });
            events.add("relay " + s.getLocalAddress().getHostAddress() + " udp/" + UDP_RELAY
                    + " -> " + dst.getHostAddress() + ":" + port);
        }
        u.send(new DatagramPacket(d, 10, d.length - 10, dst, port));
    }

    // ---- TCP ----

    private void accept(ServerSocket ss, int port) {
        while (true) {
            try {
                Socket c = ss.accept();
                open.add(c);
                spawn("tcp/" + port + " conn", () -> serveTcp(c, port));
            } catch (IOException e) {
                if (ss.isClosed()) return;
            }
        }
    }

    private void serveTcp(Socket c, int port) {
        try {
            c.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            if (port == TCP_RELAY) {
                relayTcp(c, in);
                return;
            }
            byte[] buf = new byte[65535];
            while (true) {
                int len = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                in.readFully(buf, 0, len);
                if (len == 4 && Arrays.equals(buf, 0, 4, PING, 0, 4)) {
                    out.write(PONG);
                    continue;
                }
                byte[] r = echoReply(buf, 0, len);
                if (r == null) continue;
                byte[] f = new byte[4 + r.length];
                f[0] = 'V';
                f[2] = (byte) r.length;
                f[3] = (byte) (r.length >> 8);
                System.arraycopy(r, 0, f, 4, r.length);
                out.write(f);
                event("echo", c.getLocalAddress(), "tcp", port);
            }
        } catch (IOException e) {
            // EOF or closed: the connection ends
        } finally {
            close(c);
        }
    }

    /** AF BE AF BE | IPv4 | port (little-endian) | 0 0, then both ways unchanged. */
    private void relayTcp(Socket c, DataInputStream in) throws IOException {
        byte[] h = new byte[12];
        in.readFully(h);
        if (!Arrays.equals(h, 0, 4, RELAY_MAGIC, 0, 4)) return;
        InetAddress dst = InetAddress.getByAddress(Arrays.copyOfRange(h, 4, 8));
        int port = h[8] & 0xff | (h[9] & 0xff) << 8;
        Socket up = new Socket();
        open.add(up);
        try {
            up.bind(new InetSocketAddress(c.getLocalAddress(), 0));
            up.connect(new InetSocketAddress(dst, port), 5000);
            up.setTcpNoDelay(true);
            events.add("relay " + c.getLocalAddress().getHostAddress() + " tcp/" + TCP_RELAY
                    + " -> " + dst.getHostAddress() + ":" + port);
            InputStream upIn = up.getInputStream();
            OutputStream cOut = c.getOutputStream();
            spawn("tcp relay", () -> {
                try { upIn.transferTo(cOut); } catch (IOException e) { }
                close(c);
            });
            in.transferTo(up.getOutputStream());
        } finally {
            close(up);
        }
    }

    // ---- IP ----

    /** The echo reply to an IPv4 ICMP echo request at d[off..off+n), or null for any other packet. */
    static byte[] echoReply(byte[] d, int off, int n) {
        if (n < 28 || (d[off] & 0xf0) != 0x40) return null;
        int ihl = (d[off] & 0x0f) * 4, total = (d[off + 2] & 0xff) << 8 | d[off + 3] & 0xff;
        if (ihl < 20 || total > n || total < ihl + 8 || d[off + 9] != 1 || d[off + ihl] != 8) return null;
        byte[] r = Arrays.copyOfRange(d, off, off + total);
        for (int i = 0; i < 4; i++) { // swap source and destination
            byte t = r[12 + i];
            r[12 + i] = r[16 + i];
            r[16 + i] = t;
        }
        r[8] = 64; // TTL
        r[ihl] = 0; // echo reply
        checksum(r, ihl, total - ihl, ihl + 2);
        checksum(r, 0, ihl, 10);
        return r;
    }

    /** Sets the Internet checksum of b[off..off+len) at b[at..at+2). */
    static void checksum(byte[] b, int off, int len, int at) {
        b[at] = b[at + 1] = 0;
        long sum = 0;
        for (int i = 0; i < len; i += 2)
            sum += (b[off + i] & 0xff) << 8 | (i + 1 < len ? b[off + i + 1] & 0xff : 0);
        while (sum >> 16 != 0) sum = (sum & 0xffff) + (sum >> 16);
        b[at] = (byte) (~sum >> 8);
        b[at + 1] = (byte) ~sum;
    }
}
