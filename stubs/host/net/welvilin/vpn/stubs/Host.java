package net.welvilin.vpn.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of running the app under Robolectric (no device here): drives the main looper
 * while the app's threads work, follows the activities the app starts, and shows a screen as text
 * and as a PNG. Used by the start runner (AppHost) and the tests.
 */
public final class Host {
    private Host() {}

    /** Runs the main looper until the condition holds; false after timeoutMs. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }

    /** The next activity the app starts within timeoutMs, created and resumed, or null. */
    public static Activity next(long timeoutMs) {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMs);
        return started[0] == null ? null : open(started[0]);
    }

    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the screen shows: title, texts, buttons, fields, list rows, the latest dialog and toast. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getName() + ": " + activity.getTitle() + "\n");
        describe(activity.getWindow().getDecorView(), out, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("  [dialog]\n");
            describe(dialog.getWindow().getDecorView(), out, "    ");
        }
        if (ShadowToast.getTextOfLatestToast() != null) out.append("  [toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        return out.toString();
    }

    private static void describe(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() == 0 && view instanceof EditText ? "(" + text.getHint() + ")" : text.getText();
            if (shown != null && shown.length() > 0) out.append(indent).append(view.getClass().getSimpleName()).append(": ").append(shown).append('\n');
        } else if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                out.append(indent).append("row ").append(i).append(":\n");
                describe(adapter.getView(i, null, (ViewGroup) view), out, indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out, indent);
        }
    }

    /** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE)). */
    public static void savePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
