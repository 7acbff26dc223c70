package net.welvilin.vpn.ui.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.welvilin.vpn.MainApplication;
import net.welvilin.vpn.R;
import net.welvilin.vpn.main.MainLogger;
import net.welvilin.vpn.notification.WelvilinNotification;

/**
 * The notification tab: lists the app's notifications, refreshed on each resume. Tapping one that
 * holds a URL offers to open it in the browser.
 */
public class MainNotificationFragment extends ListFragment {
    private static final Pattern URL_PATTERN = Pattern.compile("https?://\\S+");
    private MainLogger mLogger = MainLogger.getInstance();

    @Override
    public void onResume() {
        super.onResume();

        ArrayList<String> msgs = new ArrayList<String>();
        for (WelvilinNotification notification : ((MainApplication) getActivity().getApplication()).getWelvilinNotifications())
            msgs.add(notification.msg);
        setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.main_notification_list,
                R.id.main_notification_list_text, msgs));
        setEmptyText(getString(R.string.main_notification_no_items));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Matcher matcher = URL_PATTERN.matcher((String) l.getItemAtPosition(position));
        if (!matcher.find())
            return;
        final String url = matcher.group();

        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.main_notification_url_found))
                .setMessage(getString(R.string.main_notification_url_found_msg) + "\n" + url)
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        mLogger.e("Failed to open the notification URL.", e);
                        Toast.makeText(getActivity(), getString(R.string.failed_to_open_url),
                                Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }
}
