/*
 * Draws numeric samples as a white line on the graph view found in a parent layout, with axis
 * labels and grid lines hidden. The constructor finds the graph and sets up its viewport and grid
 * once. After that, each addSeries call adds one more line, plotted against the sample index.
 */
package com.tellalio.android.argus.view.charts.heartrate;

import android.graphics.Color;
import android.view.View;

import com.tellalio.android.argus.R;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.List;

public class PpgGraphPresenter {

    private GraphView graph;

    /**
     * The parent must contain a view with id graph_view, because both setup steps below
     * dereference the graph it yields.
     */
    public PpgGraphPresenter(View parent) {
        graph = (GraphView)parent.findViewById(R.id.graph_view);
        initViewPort();
        initGrid();
    }

    private void initViewPort() {
        Viewport graphViewport = graph.getViewport();

        graphViewport.setScrollable(true);
        graphViewport.setScalable(false);

        // The X window is fixed to 0..100, so samples at indices past 100 are only reached by
        // scrolling; pinch scaling is off.
        graphViewport.setXAxisBoundsManual(true);
        graphViewport.setMinX(0);
        graphViewport.setMaxX(100);

        graphViewport.setYAxisBoundsManual(true);
        graphViewport.setYAxisBoundsStatus(Viewport.AxisBoundsStatus.AUTO_ADJUSTED);
    }

    private void initGrid() {
        GridLabelRenderer gridLabelRenderer = graph.getGridLabelRenderer();

        gridLabelRenderer.setHorizontalLabelsVisible(false);
        gridLabelRenderer.setVerticalLabelsVisible(false);
        gridLabelRenderer.setGridStyle(GridLabelRenderer.GridStyle.NONE);
    }

    public void addSeries(List<Number> data) {
        DataPoint[] points = new DataPoint[data.size()];

        // X is the position in the list, not a timestamp: values [3.1, 2.7] become points (0, 3.1)
        // and (1, 2.7).
        for (int i = 0; i < data.size(); i++)
            points[i] = new DataPoint(i, data.get(i).doubleValue());

        LineGraphSeries<DataPoint> series = new LineGraphSeries<>(points);
        series.setColor(Color.WHITE);
        graph.addSeries(series);
    }
}
