/*
 * Stand-in for the device's socket plumbing behind VpnService: Robolectric's
 * VpnService.protect(DatagramSocket) and ParcelFileDescriptor.fromDatagramSocket reach
 * Android-only JDK methods (NoSuchMethodError), and fromSocket gives null. Here protect() lets
 * every socket bypass the (absent) tunnel, as a device does for a prepared VPN app, and
 * fromSocket/fromDatagramSocket give a ParcelFileDescriptor whose getFd() is the socket's own
 * descriptor, for the engine's poll. Needs --add-opens java.base/java.io, java.net, sun.nio.ch.
 */
package net.welvilin.vpn.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowVpnService;

public class ShadowVpnSockets {
    @Implements(VpnService.class)
    public static class Service extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class Pfd extends ShadowParcelFileDescriptor {
        @Implementation
        protected static ParcelFileDescriptor fromSocket(Socket socket) {
            try {
                Method m = SocketImpl.class.getDeclaredMethod("getFileDescriptor");
                m.setAccessible(true);
                FileDescriptor fd = (FileDescriptor) m.invoke(field(socket, Socket.class, "impl"));
                return new View(fd, (Integer) field(fd, FileDescriptor.class, "fd"));
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IllegalStateException("needs --add-opens java.base/java.io,java.net", e);
            }
        }

        @Implementation
        protected static ParcelFileDescriptor fromDatagramSocket(DatagramSocket socket) {
            try {
                Object adaptor = field(socket, DatagramSocket.class, "delegate");
                Object channel = field(adaptor, adaptor.getClass(), "dc");
                Class<?> c = Class.forName("sun.nio.ch.SelChImpl");
                return new View((FileDescriptor) c.getMethod("getFD").invoke(channel),
                        (Integer) c.getMethod("getFDVal").invoke(channel));
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IllegalStateException("needs --add-opens java.base/java.net,sun.nio.ch", e);
            }
        }

        private static Object field(Object o, Class<?> c, String name) throws ReflectiveOperationException {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        }
    }

    /** A view of a socket's descriptor; closing it leaves the socket to its owner. */
    static final class View extends ParcelFileDescriptor {
        private final FileDescriptor fd;
        private final int fdVal;

        View(FileDescriptor fd, int fdVal) {
            super((ParcelFileDescriptor) null);
            this.fd = fd;
            this.fdVal = fdVal;
        }

        @Override public FileDescriptor getFileDescriptor() { return fd; }
        @Override public int getFd() { return fdVal; }
        @Override public void close() { }
    }
}
