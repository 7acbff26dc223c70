/*
 * Keeps the backends that share one server address, picks one that is ready, and reconnects TCP
 * backends flagged for it. addBackend connects each backend as it is added. selectBackend waits on
 * the descriptors of the first four backends through native JniSelect4 and maps the returned
 * descriptor back to its backend. checkReconnect walks the list, reconnecting flagged TCP backends
 * with a one-second pause after each attempt.
 */
package net.welvilin.vpn.service;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Locale;

import net.welvilin.vpn.WelvilinService;
import net.welvilin.vpn.main.MainLogger;

public class WelvilinBackendManager {

    private static String TAG = "Welvilin";

    private InetAddress mServerAddr; // Real addr
    private WelvilinService mWelvilinService;

    /**
     * Backends keep their insertion order; selectBackend only looks at the first four.
     */
    public ArrayList<WelvilinBackend> mBackends;
    private MainLogger mLogger = MainLogger.getInstance();

    public WelvilinBackendManager(WelvilinService service, InetAddress serverAddr) {
        mWelvilinService = service;
        mServerAddr = serverAddr;
        mBackends = new ArrayList<WelvilinBackend>();
    }

    public void addBackend(boolean TCPEnabled, InetAddress addr,
            int port, WelvilinBackendType type) {
        try {
            // A backend that fails to connect is logged and left out, so the list holds only
            // backends that connected when created.
            mBackends.add(new WelvilinBackend(
                    mWelvilinService, mServerAddr, TCPEnabled, addr, port,
                    type));
            mLogger.i(String.format(Locale.US,
                    "backend_manager: added new backend. (n_backend %d)", mBackends.size()));
        } catch (IOException e) {
            mLogger.e("MUDEXP_00157: Failed to connect to backend: " + e.toString(), e);
        }
    }

    // Select a backend by JniSelect4 over the fds of up to four backends
    public WelvilinBackend selectBackend() {
        int n_backend = mBackends.size();

        // A lone backend is returned without waiting, whatever its fd; with no backends all four
        // fds passed are -1.
        if (n_backend == 1) {
            return mBackends.get(0);
        }

        int fd0 = (n_backend > 0 ? mBackends.get(0).mFD : -1);
        int fd1 = (n_backend > 1 ? mBackends.get(1).mFD : -1);
        int fd2 = (n_backend > 2 ? mBackends.get(2).mFD : -1);
        int fd3 = (n_backend > 3 ? mBackends.get(3).mFD : -1);
        // Empty slots pass -1; a non-negative result is matched to the first backend whose fd
        // equals it.
        int ret = JniSelect4(fd0, fd1, fd2, fd3);

        // Return the selected backend
        if (ret >= 0) {
            if (ret == fd0)
                return mBackends.get(0);
            if (ret == fd1)
                return mBackends.get(1);
            if (ret == fd2)
                return mBackends.get(2);
            if (ret == fd3)
                return mBackends.get(3);
        }

        if (ret == -5) { // Bad file descriptor
            mLogger.w(String.format(Locale.US,
                    "MUDEXP_00158: Bad file descriptor issue happened... (%d / %d / %d / %d)",
                    fd0, fd1, fd2, fd3));

            return null;
        }

        // Error return values of JniSelect4()
        if (ret == -2 || ret == -4) {
            mLogger.w("MUDEXP_00159: JniSelect4 returns " + ret);
            // These codes pause one second before returning null; other unmatched or negative
            // results return null at once.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the calling thread still sees the interrupt.
                Thread.currentThread().interrupt();
            }
        }

        return null;
    }

    public void close() {
        for (WelvilinBackend b : mBackends) {
            try {
                // Errors are ignored so one failing backend does not stop the others from closing.
                b.close();
            } catch (Exception e) {
            }
        }
    }

    public void checkReconnect() {
        for (WelvilinBackend b : mBackends) {
            // Only TCP backends flagged by mark_reconnect are handled; a failed attempt leaves the
            // flag set for the next call.
            if (!b.mTCPEnabled)
                continue;

            if (!b.mTCPNeedReconnect)
                continue;

            mLogger.i(String.format(Locale.US,
                    "Reconnecting to %s:%d via TCP", b.mAddr.toString(), b.mPort));

            try {
                if (b.close_and_connect()) {
                    mLogger.i(String.format(Locale.US,
                            "Reconnected to %s:%d via TCP", b.mAddr.toString(), b.mPort));
                }

                // FIXME better to call connect() in a new thread
                // and wait for it with a timeout
                Thread.sleep(1000);

            } catch (Exception e) {
                mLogger.e("MUDEXP_00105: Failed to reconnect via TCP.  Got " + e.toString(), e);
            }
        }
    }

    public native int JniSelect4(int fd0, int fd1, int fd2, int fd3);

    static {
        System.loadLibrary("welvilin_android");
    }
}
