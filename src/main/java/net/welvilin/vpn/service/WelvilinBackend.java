/*
 * Wraps one connection to a remote backend over TCP or UDP and exposes its native descriptor so
 * WelvilinBackendManager can wait on several backends. The constructor connects at once. protect()
 * is called on each socket and getFD() is called after the connection is made. A CT_MUDWFP TCP
 * connection starts with a 12-byte preamble. UDP sends frame the payload by type: NORMAL may add a
 * native FEC header and send each packet three times, and MUDURD adds a 10-byte header. Receives
 * strip the FEC header. TCP backends flagged for reconnection are closed and reconnected by the
 * manager.
 */
package net.welvilin.vpn.service;

import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

import net.welvilin.vpn.WelvilinService;
import net.welvilin.vpn.main.MainLogger;
import net.welvilin.vpn.utils.NetworkUtils;

public class WelvilinBackend {

    private static String TAG = "Welvilin";

    /**
     * Written into the CT_MUDWFP preamble and the MUDURD header; both paths need it to be an IPv4
     * address.
     */
    private InetAddress mServerAddr; // Real addr
    private WelvilinService mWelvilinService;

    public boolean mTCPEnabled;
    public InetAddress mAddr; // Remote backend addr
    public int mPort; // Remote backend port
    public WelvilinBackendType mType;
    /**
     * Stays -1 until getFD succeeds after a connect, and goes back to -1 whenever getFD fails.
     */
    public int mFD = -1; // Native file descriptor

    private DatagramSocket mUDPSocket;

    private Socket mTCPSocket;
    private DataInputStream mTCPInStream;
    private DataOutputStream mTCPOutStream;
    /**
     * Set by mark_reconnect and cleared only when connect() finishes setting up both streams, so
     * checkReconnect retries until a connect succeeds.
     */
    public boolean mTCPNeedReconnect;
    private ParcelFileDescriptor mParcelFD; // PFD for fd access

    /**
     * Turned on only for port 10023; it makes udpSend add a native header and udpRecv check and
     * strip one.
     */
    private boolean mSimpleFECEnabled = false;

    private MainLogger mLogger = MainLogger.getInstance();

    WelvilinBackend(WelvilinService service,
            InetAddress serverAddr,
            boolean TCPEnabled,
            InetAddress addr,
            int port, WelvilinBackendType type) throws IOException {
        mWelvilinService = service;
        mServerAddr = serverAddr;

        mTCPEnabled = TCPEnabled;
        mAddr = addr;
        mPort = port;
        if (mPort == 10023) {
            mSimpleFECEnabled = true;
            JniSimpleFECInit();
        }
        mType = type;
        // A connect failure throws out of the constructor, so the backend is never created.
        connect();
    }

    public void connect() throws IOException {
        if (mTCPEnabled) {
            mTCPSocket = new Socket();
            // Binds to any free local port before protect() and connect().
            mTCPSocket.bind(new InetSocketAddress(0));
            mWelvilinService.protect(mTCPSocket);
            try {
                // Uses a ten-second timeout, and the socket is closed before rethrowing so a
                // failed attempt leaves no open socket.
                mTCPSocket.connect(new InetSocketAddress(mAddr, mPort), 10000);
            } catch (IOException e) {
                mTCPSocket.close();
                throw e;
            }
            // Nagle's algorithm is turned off so small writes are sent at once.
            mTCPSocket.setTcpNoDelay(true);
            mTCPInStream = new DataInputStream(mTCPSocket.getInputStream());
            mTCPOutStream = new DataOutputStream(mTCPSocket.getOutputStream());
            mTCPNeedReconnect = false;

            if (mType == WelvilinBackendType.CT_MUDWFP) {
                // The preamble is 12 bytes in little-endian order: the 4-byte magic, the 4-byte
                // IPv4 address, the 2-byte port 10008 and 2 zero bytes.
                byte addr[] = mServerAddr.getAddress();
                if (addr.length != 4) {
                    throw new IOException("Unexpected server address length.");
                }

                // Magic number (0xBEAFBEAF)
                byte buf[] = NetworkUtils.IntToLittleEndianByteArray4(-1095778641);
                tcpWrite(buf);
                tcpWrite(addr);
                byte port[] = NetworkUtils.IntToLittleEndianByteArray2(10008);
                tcpWrite(port);
                byte dummy[] = NetworkUtils.IntToLittleEndianByteArray2(0);
                tcpWrite(dummy);
            }

            // Taken after connecting so the descriptor belongs to the connected socket.
            mFD = getFD();
            mLogger.i(String.format(Locale.US, "backend: Connected to %s:%d via TCP (type %s fd %d)",
                    mAddr.toString(), mPort, mType.getTypeString(), mFD));
        } else {
            mUDPSocket = new DatagramSocket();
            // A connected DatagramSocket only exchanges datagrams with mAddr:mPort.
            mUDPSocket.connect(mAddr, mPort);
            mWelvilinService.protect(mUDPSocket);
            mFD = getFD();
            mLogger.i(String.format(Locale.US, "backend: Connected to %s:%d via UDP (type %s fd %d)",
                    mAddr.toString(), mPort, mType.getTypeString(), mFD));
        }
    }

    /**
     * The socket is closed before its streams, then the descriptor that getFD() made.
     */
    public void close() throws IOException {
        if (mTCPEnabled) {
            mTCPSocket.close();
            mTCPInStream.close();
            mTCPOutStream.close();
        } else {
            mUDPSocket.close();
        }
        if (mParcelFD != null) {
            mParcelFD.close();
        }
    }

    /**
     * Returns false after logging if either step throws; for TCP, mTCPNeedReconnect then stays
     * set.
     */
    public boolean close_and_connect() {
        try {
            close();
            connect();
        } catch (Exception e) {
            mLogger.w("MUDEXP_00152: Failed to reconnect: " + e.toString());
            return false;
        }
        return true;
    }

    // Remember to call getFD() after the socket is connected!
    public int getFD() {
        try {
            if (mTCPEnabled) {
                // Each call wraps the socket again and replaces mParcelFD, which close() later
                // closes.
                mParcelFD = ParcelFileDescriptor.fromSocket(mTCPSocket);
            } else {
                mParcelFD = ParcelFileDescriptor.fromDatagramSocket(mUDPSocket);
            }

            return mParcelFD.getFd();
        } catch (Exception e) {
            mLogger.w("MUDEXP_00153: Failed to get the fd: " + e.toString());
            // selectBackend passes this -1 to JniSelect4, just as it does for an empty slot.
            return -1;
        }
    }

    public void tcpWrite(byte[] buf) throws IOException {
        // Does nothing for UDP backends, so callers don't have to check the transport.
        if (mTCPEnabled) {
            mTCPOutStream.write(buf);
        }
    }

    public void tcpWrite(byte[] buf, int offset, int length) throws IOException {
        if (mTCPEnabled) {
            mTCPOutStream.write(buf, offset, length);
        }
    }

    public void tcpReadFully(byte[] buf, int offset, int length) throws IOException {
        if (mTCPEnabled) {
            // Blocks until exactly length bytes arrive; an earlier end of stream throws
            // EOFException.
            mTCPInStream.readFully(buf, offset, length);
        }
    }

    private byte[] mergeByteArray(byte[] a1, byte[] a2) {
        byte[] ret = Arrays.copyOf(a1, a1.length + a2.length);
        System.arraycopy(a2, 0, ret, a1.length, a2.length);
        return ret;
    }

    private byte[] mergeByteArray2(byte[] a1, byte[] a2, int size) {
        // Appends only the first size bytes of a2, so size must not exceed a2.length; a 6-byte a1
        // with size 100 gives 106 bytes.
        byte[] ret = Arrays.copyOf(a1, a1.length + size);
        System.arraycopy(a2, 0, ret, a1.length, size);
        return ret;
    }

    // Used only for UDP backends
    public void udpSend(byte[] buf, int nread) throws IOException {
        if (mTCPEnabled) {
            return;
        }

        DatagramPacket dp;

        switch (mType) {
            case NORMAL:
                if (mSimpleFECEnabled) {
                    byte[] fecbuf = JniSimpleFECGetClientHeader();
                    // The packet is the native FEC header followed by the first nread bytes of
                    // buf.
                    byte[] ret = mergeByteArray2(fecbuf, buf, nread);
                    dp = new DatagramPacket(ret, ret.length, mAddr, mPort);
                    int duplication = 3;
                    // Sends the same datagram three times; a failed send throws out before the
                    // rest are sent.
                    for (int x = 0; x < duplication; x++ ){
                        mUDPSocket.send(dp);
                    }
                } else {
                    dp = new DatagramPacket(buf, nread,  mAddr, mPort);
                    mUDPSocket.send(dp);
                }
                break;
            case MUDURD: // Prefix a mudurd header (command, destination IP and port)
                // The 10-byte header is big-endian, unlike the TCP preamble: command 1, the 4-byte
                // IPv4 server address, then port 10008.
                byte[] cmd = NetworkUtils.IntToBigEndianByteArray4(1);
                byte[] addr = mServerAddr.getAddress();
                byte[] port = NetworkUtils.IntToBigEndianByteArray2(10008);

                // A non-IPv4 server address drops the packet with a warning instead of throwing.
                if (addr.length != 4) {
                    mLogger.w("MUDEXP_00155: Unexpected the destination IP length");
                    return;
                }
                buf = mergeByteArray2(mergeByteArray(mergeByteArray(cmd, addr), port), buf, nread);

                dp = new DatagramPacket(buf, buf.length, mAddr, mPort);
                mUDPSocket.send(dp);
                break;
            // CT_MUDWFP works only over TCP, so a UDP backend of this type logs and sends nothing.
            case CT_MUDWFP:
                mLogger.w("MUDEXP_00154: Wrong CT_MUDWFP backend type for UDP send.");
                break;
            default:
                mLogger.w("MUDEXP_00156: Unknown backend type for UDP send.");
                break;
        }
    }

    // Used only for UDP backends
    public DatagramPacket udpRecv() throws IOException {
        if (mTCPEnabled) {
            return null;
        }

        // Blocks until a datagram arrives; bytes past 32768 are cut off by receive.
        ByteBuffer bb = ByteBuffer.allocate(32768);
        DatagramPacket dp = new DatagramPacket(bb.array(), 32768);
        mUDPSocket.receive(dp);

        if (dp.getLength() <= 0)
            return null;

        if (mSimpleFECEnabled) {
            // A datagram that fails the native header check is dropped by returning null, as an
            // empty one is.
            if (JniSimpleFECCheckServerHeader(dp.getData(), dp.getLength()) == -1) {
                return null;
            }
            int offset = JniSimpleFECGetHeaderSize();
            // Copies the bytes after the header into a new array so the returned packet holds only
            // the payload.
            byte payload[] = Arrays.copyOfRange(dp.getData(), offset, dp.getLength());
            return new DatagramPacket(payload, payload.length,
                    dp.getAddress(), dp.getPort());
        }

        return dp;
    }

    public void mark_reconnect() {
        // UDP backends have no reconnect path, so the flag is set only for TCP.
        if (mTCPEnabled) {
            mTCPNeedReconnect = true;
        }
    }

    public native int JniSimpleFECInit();
    public native int JniSimpleFECCheckServerHeader(byte[] buf, int size);
    public native byte[] JniSimpleFECGetClientHeader();
    public native int JniSimpleFECGetHeaderSize();

    static {
        // The native FEC methods need this library before first use.
        System.loadLibrary("welvilin_android");
    }
}
