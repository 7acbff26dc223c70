/*
 * Stand-in for the device's VPN interface (the tun device behind android.net.VpnService.Builder),
 * which Robolectric does not have: a Robolectric shadow of VpnService.Builder. It records what
 * WelvilinService configures (addresses, routes, DNS servers, search domains, MTU, session, allowed
 * or disallowed applications; a package that is not installed throws NameNotFoundException, as on a
 * device) and establish() returns a ParcelFileDescriptor on a real descriptor: one end of a
 * connected pair of loopback UDP sockets, so each read or write is one IP packet, as on a tun
 * device. The other end, tunnel(), is where a runner or test writes IP packets in and reads what the
 * app writes out. Register it with @Config(shadows = ShadowVpnServiceBuilder.class). The descriptor
 * is taken from the JDK's channel, so the JVM needs --add-exports=java.base/sun.nio.ch=ALL-UNNAMED.
 */
package net.welvilin.vpn.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.DatagramChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static volatile ShadowVpnServiceBuilder established;
    private static volatile DatagramSocket tunnel;

    @RealObject
    private VpnService.Builder realBuilder;

    /** As "address/prefix", e.g. "10.7.0.2/32". */
    public final List<String> addresses = new CopyOnWriteArrayList<>();
    public final List<String> routes = new CopyOnWriteArrayList<>();
    public final List<String> dnsServers = new CopyOnWriteArrayList<>();
    public final List<String> searchDomains = new CopyOnWriteArrayList<>();
    public final List<String> allowedApplications = new CopyOnWriteArrayList<>();
    public final List<String> disallowedApplications = new CopyOnWriteArrayList<>();
    private volatile int mtu;
    private volatile String session;

    /** The builder whose establish() gave the current interface, or null. */
    public static ShadowVpnServiceBuilder lastEstablished() {
        return established;
    }

    /** The runner's end of the current interface (connected; one datagram is one IP packet), or null. */
    public static DatagramSocket tunnel() {
        return tunnel;
    }

    public int getMtu() {
        return mtu;
    }

    public String getSession() {
        return session;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        InetAddress a = parse(address, prefixLength);
        if (a.isLoopbackAddress() || a.isAnyLocalAddress()) throw new IllegalArgumentException("Bad address");
        addresses.add(a.getHostAddress() + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(parse(address, prefixLength).getHostAddress() + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        InetAddress a = parse(address, 0);
        if (a.isLoopbackAddress() || a.isAnyLocalAddress()) throw new IllegalArgumentException("Bad address");
        dnsServers.add(a.getHostAddress());
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addSearchDomain(String domain) {
        searchDomains.add(domain);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0) throw new IllegalArgumentException("Bad mtu");
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        return addApplication(allowedApplications, disallowedApplications, packageName);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        return addApplication(disallowedApplications, allowedApplications, packageName);
    }

    /** As on a device: one kind of list only, and only installed packages. */
    private VpnService.Builder addApplication(List<String> into, List<String> other, String packageName)
            throws PackageManager.NameNotFoundException {
        if (!other.isEmpty())
            throw new UnsupportedOperationException("allowed and disallowed applications cannot be mixed");
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        into.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            InetAddress lo = InetAddress.getLoopbackAddress();
            DatagramChannel app = DatagramChannel.open();
            Tun pfd;
            try {
                pfd = new Tun(app);
            } catch (RuntimeException e) {
                app.close();
                throw e;
            }
            app.bind(new InetSocketAddress(lo, 0));
            DatagramSocket peer = new DatagramSocket(new InetSocketAddress(lo, 0));
            app.connect(peer.getLocalSocketAddress());
            peer.connect(app.getLocalAddress());
            DatagramSocket old = tunnel;
            tunnel = peer;
            established = this;
            if (old != null) old.close();
            return pfd;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Forgets the current interface (closing the runner's end); a test calls it before connecting. */
    public static void reset() {
        DatagramSocket old = tunnel;
        tunnel = null;
        established = null;
        if (old != null) old.close();
    }

    /** A numeric address (no name lookup) with a prefix length in range for its family. */
    private static InetAddress parse(String address, int prefixLength) {
        try {
            if (address == null || !(address.matches("\\d+(\\.\\d+){3}") || address.contains(":")))
                throw new IllegalArgumentException("Bad address");
            InetAddress a = InetAddress.getByName(address);
            if (prefixLength < 0 || prefixLength > a.getAddress().length * 8)
                throw new IllegalArgumentException("Bad prefixLength");
            return a;
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address", e);
        }
    }

    /**
     * The app's end: a ParcelFileDescriptor over the channel's descriptor. Robolectric's
     * ParcelFileDescriptor shadow cannot give the number of, or close, a descriptor it did not open,
     * so these three are answered from the channel.
     */
    static final class Tun extends ParcelFileDescriptor {
        private final DatagramChannel channel;
        private final FileDescriptor fd;
        private final int fdVal;

        Tun(DatagramChannel channel) {
            super((ParcelFileDescriptor) null);
            this.channel = channel;
            try {
                Class<?> c = Class.forName("sun.nio.ch.SelChImpl");
                fd = (FileDescriptor) c.getMethod("getFD").invoke(channel);
                fdVal = (Integer) c.getMethod("getFDVal").invoke(channel);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(
                        "the tunnel needs --add-exports=java.base/sun.nio.ch=ALL-UNNAMED", e);
            }
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            return fd;
        }

        @Override
        public int getFd() {
            return fdVal;
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }
    }
}
