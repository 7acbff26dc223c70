/*
 * Collects warning and error log messages, keeps them in a JSON file, and posts them as one
 * multipart form to a reporting endpoint. record trims, truncates and deduplicates each message
 * before saving the queue; after start, a daemon thread calls sendPending every 30 seconds.
 * Nothing is sent until setUsername supplies a name. Clearing or changing the name discards the
 * queue and bumps a generation counter, so replies to older requests are ignored. Every method
 * that touches the shared state holds the instance lock.
 */
package net.welvilin.vpn.main;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class LogReportManager {

    private static final String ENDPOINT = "https://reports.example/report/log_v2.php";
    /**
     * Serves as both the scheduler period and the base retry delay after a success.
     */
    private static final long INTERVAL_MS = 30_000L;
    /**
     * Caps the doubling retry delay, so successive failures wait 30 s, 60 s, 120 s, 240 s, then
     * 300 s.
     */
    private static final long MAX_BACKOFF_MS = 300_000L;
    private static final int MAX_MESSAGE_BYTES = 1024;
    /**
     * Once the queue holds this many messages, new messages are dropped; old ones are never
     * evicted.
     */
    private static final int MAX_MESSAGES = 32;
    /**
     * When a message contains such a code, that code alone is its dedup key, so two messages with
     * the same code but different text count as one.
     */
    private static final Pattern ERROR_CODE = Pattern.compile("MUD(EXP|EC)_[0-9]{5}");
    /**
     * Without an error code, the key is the text from this tag onward, so anything before the tag
     * does not defeat deduplication.
     */
    private static final Pattern SEVERITY = Pattern.compile("\\[(ERROR|WARN)]");
    private static final Logger LOGGER = Logger.getLogger(LogReportManager.class.getName());

    private final File file;
    private final Gson gson = new Gson();
    private final String version;
    private final Call.Factory calls;
    private final LongSupplier clock;
    /**
     * Replaced rather than cleared when the name changes, so the new queue is separate from the
     * old one.
     */
    private PendingReport pending = new PendingReport();
    private ScheduledExecutorService timer;
    private String username;
    /**
     * Monotonic milliseconds before which sendPending does nothing; it starts at the construction
     * time, so the first tick may send.
     */
    private long nextAttempt;
    private long retryDelay = INTERVAL_MS;
    /**
     * Captured by each send and compared in complete to spot replies that belong to a discarded
     * queue.
     */
    private int generation;
    /**
     * Keeps at most one request in flight.
     */
    private boolean sending;

    /**
     * Derives a client with 30 s timeouts, no cookies, no cache and no redirects, and a nanoTime
     * clock so wall-clock changes do not disturb the backoff.
     */
    public LogReportManager(File directory, String version, OkHttpClient client) {
        this(
            new File(directory, "welvilin-app-reports.json"),
            version,
            client.newBuilder()
                .callTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .cookieJar(CookieJar.NO_COOKIES)
                .cache(null)
                .followRedirects(false)
                .build(),
            () -> TimeUnit.NANOSECONDS.toMillis(System.nanoTime()));
    }

    /**
     * Accepts an injected call factory and clock, and reloads the saved queue before returning.
     */
    LogReportManager(File file, String version, Call.Factory calls, LongSupplier clock) {
        this.file = file;
        this.version = version;
        this.calls = calls;
        this.clock = clock;
        nextAttempt = clock.getAsLong();
        restore();
    }

    /**
     * Repeat calls do nothing; the daemon thread does not keep the JVM alive.
     */
    public synchronized void start() {
        if (timer != null) {
            return;
        }

        timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "WelvilinLogReports");
            thread.setDaemon(true);
            return thread;
        });
        timer.scheduleWithFixedDelay(this::sendPending, INTERVAL_MS, INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Blank names count as null. Restored messages survive when the first name matches the saved
     * one, since pending keeps the saved name while the username field starts null.
     */
    public synchronized void setUsername(String value) {
        String next = value == null ? null : value.trim();
        if ("".equals(next)) {
            next = null;
        }
        if (next != null && next.equals(username)) {
            return;
        }
        // Clearing the name, or switching from saved name A to B, discards the queue; going from
        // no name to A keeps it.
        if (next == null || pending.username != null && !pending.username.equals(next)) {
            pending = new PendingReport();
            generation++;
        }
        username = next;
        pending.username = next;
        savePending();
    }

    public void record(int severity, byte[] encodedMessage) {
        // Checks severity before decoding, so other severities never pay for decoding.
        if (encodedMessage != null && (severity == 0 || severity == 1)) {
            record(severity, decodeNativeMessage(encodedMessage));
        }
    }

    // Native code hands over modified UTF-8; prefix the length so readUTF can decode it,
    // falling back to standard UTF-8 when that fails.
    private static String decodeNativeMessage(byte[] encodedMessage) {
        // readUTF reads a two-byte big-endian length, so only arrays up to 65535 bytes can be
        // framed; 300 bytes becomes 0x01, 0x2C.
        if (encodedMessage.length <= 0xffff) {
            byte[] encoded = new byte[encodedMessage.length + 2];
            encoded[0] = (byte)(encodedMessage.length >>> 8);
            encoded[1] = (byte)encodedMessage.length;
            System.arraycopy(encodedMessage, 0, encoded, 2, encodedMessage.length);
            try {
                return new DataInputStream(new ByteArrayInputStream(encoded)).readUTF();
            } catch (IOException ignored) {
            }
        }
        return new String(encodedMessage, StandardCharsets.UTF_8);
    }

    public synchronized void record(int severity, String message) {
        if ((severity == 0 || severity == 1) && addMessage(message)) {
            savePending();
        }
    }

    /**
     * Returns whether the queue changed, so callers write the file only then.
     */
    private boolean addMessage(String value) {
        if (value == null || pending.messages.size() >= MAX_MESSAGES) {
            return false;
        }

        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        int length = Math.min(bytes.length, MAX_MESSAGE_BYTES);
        // Back up so the cut does not land inside a multi-byte UTF-8 sequence.
        if (length < bytes.length) {
            // Example: a three-byte character at offsets 1022–1024 makes bytes 1024 and 1023
            // continuation bytes, so length drops to 1022 and the whole character is excluded.
            while (length > 0 && (bytes[length] & 0xC0) == 0x80) {
                length--;
            }
        }

        // Trimming after the cut means a whitespace-only result is rejected.
        String message = new String(bytes, 0, length, StandardCharsets.UTF_8).trim();
        if (message.isEmpty()) {
            return false;
        }

        // A linear scan is enough because the queue holds at most 32 entries.
        String key = messageKey(message);
        for (String pendingMessage : pending.messages) {
            if (messageKey(pendingMessage).equals(key)) {
                return false;
            }
        }
        pending.messages.add(message);
        return true;
    }

    private static String messageKey(String message) {
        Matcher errorCode = ERROR_CODE.matcher(message);
        if (errorCode.find()) {
            return errorCode.group();
        }
        Matcher severity = SEVERITY.matcher(message);
        return severity.find() ? message.substring(severity.start()) : message;
    }

    private void restore() {
        // Oversized, unreadable or malformed files are logged and otherwise ignored.
        if (!file.isFile()) {
            return;
        }
        try {
            if (file.length() > 256 * 1024) {
                throw new IOException("Report file too large");
            }
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            PendingReport restored = gson.fromJson(json, PendingReport.class);
            if (restored == null || restored.messages == null) {
                return;
            }
            // Only pending gets the saved name; sending still waits for setUsername.
            pending.username = restored.username;
            for (String message : restored.messages) {
                // Restored entries go back through addMessage, so the size, length and dedup
                // limits apply again.
                addMessage(message);
            }
        } catch (IOException | RuntimeException ex) {
            LOGGER.log(Level.WARNING, "Failed to restore pending log reports", ex);
        }
    }

    private void savePending() {
        // Writing a temporary file and then renaming it keeps a crash mid-write from leaving a
        // half-written file; on failure the in-memory queue stays as it was.
        File temporary = new File(file.getPath() + ".tmp");
        try {
            Files.write(temporary.toPath(), gson.toJson(pending).getBytes(StandardCharsets.UTF_8));
            Files.move(temporary.toPath(), file.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException ex) {
            LOGGER.log(Level.WARNING, "Failed to save pending log reports", ex);
        }
    }

    synchronized void sendPending() {
        // Skips the run while a request is in flight, no name is set, the queue is empty, or the
        // backoff has not expired.
        if (sending || username == null || pending.messages.isEmpty() || clock.getAsLong() < nextAttempt) {
            return;
        }

        // Only the first count messages are acknowledged later, so messages recorded while the
        // request runs stay queued.
        List<String> snapshot = new ArrayList<>(pending.messages);
        int count = snapshot.size();
        int reportGeneration = generation;
        String payload = "Version: " + version + "\n" +
            "Username: " + username + "\n" +
            "Platform: Android\n" +
            "Source: app\n" +
            String.join("\n", snapshot) + "\n";
        Request request = new Request.Builder()
            .url(ENDPOINT)
            .post(new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("logmsg", payload)
                .build())
            .build();

        sending = true;
        // Moved forward before the outcome is known, so a fast tick cannot resend.
        nextAttempt = clock.getAsLong() + INTERVAL_MS;
        try {
            calls.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException ex) {
                    complete(reportGeneration, count, false);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    boolean success;
                    // Closes the response so its connection is released; only a 2xx status counts
                    // as success.
                    try (Response closed = response) {
                        success = closed.isSuccessful();
                    }
                    complete(reportGeneration, count, success);
                }
            });
        } catch (RuntimeException ex) {
            // Runs on the caller's thread; the lock is reentrant, so sending is reset without
            // deadlock.
            complete(reportGeneration, count, false);
            LOGGER.log(Level.WARNING, "Failed to start log report request", ex);
        }
    }

    private synchronized void complete(int reportGeneration, int count, boolean success) {
        sending = false;
        // The queue was discarded meanwhile, so only the in-flight flag is cleared.
        if (reportGeneration != generation) {
            return;
        }

        if (success) {
            // New messages are only appended, so the first count entries are exactly the ones
            // sent.
            pending.messages.subList(0, count).clear();
            retryDelay = INTERVAL_MS;
            savePending();
            return;
        }

        // Example: the first failure waits 30 s and sets the delay to 60 s; a success resets it to
        // 30 s.
        nextAttempt = clock.getAsLong() + retryDelay;
        retryDelay = Math.min(retryDelay * 2, MAX_BACKOFF_MS);
    }

    /**
     * Gson reads and writes the saved JSON file in this shape.
     */
    private static final class PendingReport {
        String username;
        List<String> messages = new ArrayList<>();
    }
}
