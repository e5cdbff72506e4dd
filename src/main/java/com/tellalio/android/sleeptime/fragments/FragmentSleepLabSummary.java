/*
 * Shows a bar graph of all stored measurements that can be switched between horizontal resolutions
 * of 7 and 31. onActivityCreated calls init, which loads the measurements with getMeasurements(…,
 * true), reverses them and hands them to a SimpleBarGraphRenderer set on the GraphView. It then
 * wires the monthly and weekly buttons. initGraph empties and drops the list after handing it
 * over, so nothing may read the measurements field afterwards.
 */
package com.tellalio.android.sleeptime.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.tellalio.android.sleeptime.R;
import com.tellalio.android.sleeptime.storage.Measurement;
import com.tellalio.android.sleeptime.storage.tables.TableMeasurement;
import com.tellalio.android.sleeptime.view.graph.GraphView;
import com.tellalio.android.sleeptime.view.graph.SimpleBarGraphRenderer;

import java.util.ArrayList;
import java.util.Collections;

public class FragmentSleepLabSummary extends SherlockFragment {

	SimpleBarGraphRenderer renderer;
	private HorizontalScrollView scrollView;

	private GraphView graphView;
	private ArrayList<Measurement> measurements;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sleeplab_summary_fragment, container,
				false);
	}

	private void init() {
		scrollView = (HorizontalScrollView) getView().findViewById(
				R.id.f_sleeplabSummary_scroll);

		// The stored nights, oldest first as the graph's days run.
		measurements = TableMeasurement.getMeasurements(getActivity(), true);
		Collections.reverse(measurements);

		initGraph();

		((Button) getView().findViewById(R.id.f_sleeplabSummary_monthly))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Clicking the resolution already shown does nothing; a change first
						// scrolls back to the start and then sets 31.
						if (graphView.getHorizontalResolution() != 31) {
							scrollView.scrollTo(0, 0);
							graphView.setHorizontalResolution(31);
							scrollView.invalidate();
						}
					}
				});
		((Button) getView().findViewById(R.id.f_sleeplabSummary_weekly))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The same rule applies for 7: no action when it is already set.
						if (graphView.getHorizontalResolution() != 7) {
							scrollView.scrollTo(0, 0);
							graphView.setHorizontalResolution(7);
							scrollView.invalidate();
						}
					}
				});
	}

	private void initGraph() {
		renderer = new SimpleBarGraphRenderer(getActivity());
		renderer.setMeasurements(measurements);

		graphView = (GraphView) getView().findViewById(
				R.id.f_sleeplabSummary_graph);

		graphView.setLegendView((ImageView) getView().findViewById(
				R.id.f_sleeplabSummary_graphLegend));

		graphView.setRenderer(renderer);

		// Clearing and nulling must stay after setMeasurements and setRenderer; the field is null
		// from here on.
		measurements.clear();
		measurements = null;
		System.gc();
	}
}
