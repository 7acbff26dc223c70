/*
 * Builds a line chart of received and sent traffic from three comma-separated strings returned by
 * native methods. getGraphView splits the strings and pairs entries by index: each time value
 * becomes the x coordinate, and the matching rx and tx values become y values in two series. It
 * labels the x axis as clock times. The fragment passed to the constructor supplies the series
 * names.
 */
package net.welvilin.vpn;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.jjoe64.graphview.CustomLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MainTrafficGraph {

	static {
	      // The native methods below depend on this library, and this block loads it when the
	      // class is initialized.
	      System.loadLibrary("welvilin_android");
	}

	Fragment mFragment;

	MainTrafficGraph(Fragment f) {
		mFragment = f;
	}

	public GraphView getGraphView(ViewGroup container) {
		String rx = JniGetStatRX();
		String tx = JniGetStatTX();
		String time = JniGetStatTime();

		List<GraphViewData> rxList = new ArrayList<GraphViewData>();
		List<GraphViewData> txList = new ArrayList<GraphViewData>();

		String[] rx_arr = rx.split(",");
		String[] tx_arr = tx.split(",");
		String[] time_arr = time.split(",");
		// The time array drives the loop, so the rx and tx arrays must have an entry at every
		// index it reaches. An empty time entry, such as the single "" produced by splitting an
		// empty string, is skipped.
		for (int i = 0; i < time_arr.length; i++) {
			if (time_arr[i].length() > 0) {
				// Seconds become milliseconds, so 1.5 gives 1500, matching the epoch milliseconds
				// that the label formatter passes to Date.
				double gTime = Double.parseDouble(time_arr[i]) * 1000;
				double gRx = Double.parseDouble(rx_arr[i]);
				double gTx = Double.parseDouble(tx_arr[i]);
				rxList.add(new GraphView.GraphViewData(gTime, gRx));
				txList.add(new GraphView.GraphViewData(gTime, gTx));
			}
		}

		// Without samples, one zero point at the current time keeps the series non-empty.
		if (rxList.size() == 0) {
			rxList.add(new GraphViewData(System.currentTimeMillis(), (double) 0));
		}
		if (txList.size() == 0) {
			txList.add(new GraphViewData(System.currentTimeMillis(), (double) 0));
		}

		GraphViewData[] txArr = new GraphViewData[txList.size()];
		txList.toArray(txArr);
		GraphViewData[] rxArr = new GraphViewData[rxList.size()];
		rxList.toArray(rxArr);

		GraphViewSeries rxSeries = new GraphViewSeries(
				mFragment.getString(R.string.main_graph_receive), new GraphViewSeries.GraphViewSeriesStyle(
						Color.rgb(0xaa, 0xaa, 0xaa), 5), rxArr);

		GraphViewSeries txSeries = new GraphViewSeries(
				mFragment.getString(R.string.main_graph_send), new GraphViewSeries.GraphViewSeriesStyle(Color.rgb(
						0x00, 0x47, 0xb2), 5), txArr);

		GraphView graphView = new LineGraphView(container.getContext(), "");
		graphView.addSeries(txSeries);
		graphView.addSeries(rxSeries);
		graphView.setShowLegend(true);
		graphView.setLegendWidth(250f);
		graphView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// "h:mm" gives 12-hour times with no AM/PM marker.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm");
		dateFormat.setTimeZone(TimeZone.getDefault());
		graphView.setCustomLabelFormatter(new CustomLabelFormatter() {
			@Override
			public String formatLabel(double value, boolean isValueX) {
				if (isValueX) {
					Date date = new Date((long) value);
					return dateFormat.format(date);
				} else {
					return null;
				}
			}
		});

		return graphView;
	}

	public native String JniGetStatRX();
	public native String JniGetStatTX();
	public native String JniGetStatTime();

}
