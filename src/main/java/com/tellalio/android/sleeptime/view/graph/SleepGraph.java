/*
 * Draws a sleep-depth chart for one night. setPoints stores timestamped samples after updateVals
 * pads gaps in the data with zero-valued points, and drawGraph renders them into an offscreen
 * bitmap that onDraw copies to the screen. genPath turns the samples into a closed outline and,
 * through calcPhase, records runs of wake, light, deep or no-data samples in the shared phases
 * array. drawGraph paints those runs as colored bands, blacks out everything above the curve and
 * the margins, then adds axes and hour labels via drawLegend. The sizes set in onLayout feed all
 * of these, and an optional message with an info icon is drawn over the bitmap on each frame.
 */
package com.tellalio.android.sleeptime.view.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.tellalio.android.sleeptime.R;
import com.tellalio.android.sleeptime.util.Log;

import java.util.Calendar;

public class SleepGraph extends View
{
    public static final int PHASE_WAKE = 0;
    public static final int PHASE_LIGHT = 1;
    public static final int PHASE_DEEP = 2;
    public static final int PHASE_SUM = 3;
    /**
     * Marks samples whose value is exactly 0; phase codes are stored as doubles in phases and
     * compared with == in drawGraph.
     */
    public static final int PHASE_NONE = 10;
    /**
     * Color of the fill above the curve and of the margin rectangles.
     */
    private static final String colorGraphTop = "#000000";
    int width;
    int height;
    private int count = 0;
    private int zeroDiffCount = 0;
    private Path graph;
    private Paint graphLinePaint;
    private Paint graphTopBgPaint;
    private Paint phaseWake;
    private Paint phaseLight;
    private Paint phaseDeep;
    private Paint phaseNone;
    /**
     * Samples as {timestamp in ms, value} pairs after gap filling; count mirrors its length and
     * bounds the loop in genPath.
     */
    private double[][] vals;
    private long startTimestamp = 0;
    private long endTimestamp = 0;
    /**
     * One row per run of equal phase: {x where the run starts in pixels, phase code, number of
     * samples}; calcPhase doubles the array when it is full, and phaseCounter gives the rows in
     * use.
     */
    private double[][] phases = new double[100][3];
    private int currentPhase = -1;
    private int phaseCounter = 0;
    /**
     * 80% of graphHeight, the vertical range used for non-zero values; recomputed on each genPath
     * call.
     */
    private int pathHeight;
    int graphPaddingLeft;
    int graphPaddingTop;
    int graphPaddingRight;
    int graphPaddingBottom;
    int graphWidth;
    int graphHeight;
    /**
     * Offscreen copy of the chart, created lazily in onDraw at canvas size and dropped by clear(),
     * which makes the next onDraw rebuild it.
     */
    private Bitmap graphBitmap;
    private Paint graphBitmapPaint;
    private Bitmap infoIcon;
    private boolean infoEnabled;
    private TextView messageTextView;
    private String messageText;

    public SleepGraph( final Context context , final AttributeSet attrs ,
                       final int defStyle )
    {
        super( context , attrs , defStyle );

        init();
    }

    public SleepGraph( final Context context , final AttributeSet attrs )
    {
        super( context , attrs );

        init();
    }

    public SleepGraph( final Context context )
    {
        super( context );

        init();
    }

    /**
     * Renders the current samples into graphBitmap and requests a redraw. While the bitmap does
     * not exist yet it only logs, because onDraw creates the bitmap and then calls back here.
     * Points passed to setPoints reach the screen only after this runs.
     */
    public void drawGraph()
    {
        if ( graphBitmap == null )
        {
            Log.d( "SleepGraph" , "graphBitmap seems to be null" );
        }
        else
        {
            // A temp drawing canvas.
            Canvas canvas = new Canvas( graphBitmap );

            // Reset the current graph path.
            graph = genPath();

            if ( graph != null )
            {
                new RectF( 0 , 0 , width , height );

                RectF phaseRect;

                for ( int i = 0; i < phaseCounter; i++ )
                {
                    double[] phase = phases[i];

                    // A run shorter than five samples is skipped unless it is the first run or a
                    // no-data run. Every band reaches to the right edge, and later bands paint
                    // over earlier ones from their own start x, so a skipped run is covered by the
                    // color of the run before it.
                    if ( phase[2] > 4 || i == 0 || phase[1] == PHASE_NONE )
                    {
                        phaseRect =
                                new RectF( (float) phase[0] , 0 , width , height );

                        if ( phase[1] == PHASE_WAKE )
                        {
                            canvas.drawRect( phaseRect , phaseWake );
                        }
                        else if ( phase[1] == PHASE_LIGHT )
                        {
                            canvas.drawRect( phaseRect , phaseLight );
                        }
                        else if ( phase[1] == PHASE_NONE )
                        {
                            canvas.drawRect( phaseRect , phaseNone );
                        }
                        else
                        {
                            canvas.drawRect( phaseRect , phaseDeep );
                        }
                    }
                }

                new Paint().setColor( Color.WHITE );

                // Drawn after the bands: filling the path blacks out the area above the curve so
                // the phase colors show only below it, and the stroke then draws the curve itself.
                canvas.drawPath( graph , graphTopBgPaint );
                canvas.drawPath( graph , graphLinePaint );

                // The black rectangles that hide the color below.
                canvas.drawRect( 0 , 0 , graphPaddingLeft , height ,
                        graphTopBgPaint );
                canvas.drawRect( 0 , 0 , width , graphPaddingTop ,
                        graphTopBgPaint );
                canvas.drawRect( width -
                        graphPaddingRight , 0 , width ,
                        height , graphTopBgPaint );
                canvas.drawRect( 0 , height -
                        graphPaddingBottom , width , height ,
                        graphTopBgPaint );

                // Drawn last so the axes and labels sit on top of the black margins.
                drawLegend( canvas );
            }

            invalidate();
        }
    }

    /**
     * Builds the bitmap on the first draw or after clear(), copies it to the screen and overlays
     * any message text and info icon.
     */
    @Override
    protected void onDraw( final Canvas canvas )
    {
        if ( graphBitmap == null )
        {
            try
            {
                graphBitmap = Bitmap.createBitmap( canvas.getWidth() ,
                        canvas.getHeight() , Bitmap.Config.ARGB_8888 );
            }
            catch ( OutOfMemoryError oome )
            {
                // If a full ARGB_8888 bitmap (4 bytes per pixel) does not fit, a collection is
                // requested and the retry uses RGB_565 at 2 bytes per pixel, without alpha.
                System.gc();
                Log.d( "SleepGraph" , "Creating a lower quality image!" );

                graphBitmap = Bitmap.createBitmap( canvas.getWidth() ,
                        canvas.getHeight() , Bitmap.Config.RGB_565 );
            }

            // Fills the new bitmap; drawGraph's invalidate schedules another onDraw, which then
            // skips this block.
            drawGraph();
        }

        graphBitmapPaint.setAntiAlias( true );
        graphBitmapPaint.setDither( true );

        canvas.drawBitmap( graphBitmap , 0 , 0 , graphBitmapPaint );

        // Draw any message we might have.
        if ( messageText != null && messageText.length() > 0 )
        {
            // A fresh TextView is built on each frame that has a message. It is not part of the
            // layout, so it is measured and laid out by hand before drawing.
            messageTextView = new TextView( getContext() );

            messageTextView.setText( messageText );
            messageTextView.setTextSize( TypedValue.COMPLEX_UNIT_DIP , 18 );
            messageTextView.setTextColor( Color.WHITE );
            messageTextView.setGravity( Gravity.TOP | Gravity.CENTER_HORIZONTAL );
            messageTextView.setPadding(
                    graphPaddingLeft / 2 + 30 , 30 , 30 , graphPaddingBottom
            );

            // The width leaves out the left margin with the rotated axis caption; the bottom
            // padding set above keeps the text clear of the time labels.
            final int widthSpec = MeasureSpec.makeMeasureSpec( getWidth() -
                    graphPaddingLeft , MeasureSpec.EXACTLY );
            final int heightSpec =
                    MeasureSpec.makeMeasureSpec( getHeight() , MeasureSpec.EXACTLY );

            messageTextView.measure( widthSpec , heightSpec );
            messageTextView.layout(
                    0 , 0 , messageTextView.getMeasuredWidth() ,
                    messageTextView.getMeasuredHeight()
            );

            canvas.save();
            // Clipping keeps the text out of the left margin.
            canvas.clipRect( graphPaddingLeft , 0 , getWidth() , getHeight() );
            messageTextView.draw( canvas );
            canvas.restore();

            if ( infoEnabled )
            {
                if ( infoIcon == null )
                {
                    infoIcon = BitmapFactory.decodeResource(
                            getResources() , R.drawable.ic_notif_info
                    );
                }

                if ( infoIcon != null )
                {
                    // The icon sits towards the lower right, with its size plus margin scaled by
                    // 1.2: a 720 px wide view, a 48 px icon and a right margin of 5 give x = 720 -
                    // 53 * 1.2 = 656.4, truncated to 656.
                    canvas.drawBitmap(
                            infoIcon , ( (int) ( getWidth() - ( infoIcon.getWidth() + graphPaddingRight ) *
                                    1.2 ) ) ,
                            ( (int) ( getHeight() -
                                    ( infoIcon.getHeight() +
                                            graphPaddingBottom ) *
                                            1.2 ) ) ,
                            graphBitmapPaint
                    );
                }
            }
        }
    }

    /**
     * Sets the margins and the plotting area on each layout pass; drawGraph, genPath and
     * drawLegend read these fields.
     */
    @Override
    protected void onLayout( final boolean changed , final int left , final int top ,
                             final int right , final int bottom )
    {
        width = right - left;
        height = bottom - top;

        // Graph's internal space inside its parent view.
        graphPaddingLeft = 40;
        graphPaddingTop = 5;
        graphPaddingRight = 5;
        // Make room for the "legend" text.
        graphPaddingBottom =
                getResources().getDimensionPixelSize( R.dimen.font_micro ) *
                        2;

        // With a 720 x 400 view and a 12 px micro font, graphWidth = 720 - 40 - 5 = 675 and
        // graphHeight = 400 - 5 - 24 = 371.
        graphWidth =
                width - graphPaddingLeft - graphPaddingRight - 0;
        graphHeight =
                height - graphPaddingTop - graphPaddingBottom - 0;
    }

    /**
     * Draws the rotated axis caption, both axis lines and one label per full hour along the time
     * axis.
     */
    private void drawLegend( final Canvas canvas )
    {
        // Settings.
        int textSize11Dip = getResources().getDimensionPixelSize( R.dimen.font_micro );
        Paint paintText = new Paint();
        paintText.setTextSize( textSize11Dip );
        paintText.setColor( Color.WHITE );
        paintText.setAntiAlias( true );
        paintText.setTextAlign( Paint.Align.CENTER );

        Paint paintLine = new Paint();
        paintLine.setColor( Color.WHITE );
        paintLine.setStrokeWidth( 2 );

        // Save canvas so it can restored at the end of the drawing.
        canvas.save();

        // First draw the SLEEP DEPTH text (rotated).
        canvas.rotate( -90 );
        // Under the -90 degree rotation a point (x, y) lands on screen at (y, -x). So this text is
        // centered at (graphPaddingLeft - 15, graphPaddingTop + graphHeight / 2) and reads bottom
        // to top. The line below becomes vertical at x = graphPaddingLeft - 5, running from the
        // top to 5 px below the plot area, where it meets the time axis.
        canvas.drawText(
                "SLEEP DEPTH" , -( graphPaddingTop + graphHeight /
                2 ) , graphPaddingLeft - 15 , paintText
        );

        // Second draw the left axis line.
        canvas.drawLine(
                0 , graphPaddingLeft - 5 , -height + graphPaddingBottom -
                        5 ,
                graphPaddingLeft - 5 , paintLine
        );

        // Restore the rotation.
        canvas.restore();

        // Third draw the bottom (time) axis line.
        canvas.drawLine(
                graphPaddingLeft - 5 , height - graphPaddingBottom +
                        5 ,
                width , height -
                        graphPaddingBottom +
                        5 ,
                paintLine
        );

        // Create a calendar and track the start time of the sleep.
        Calendar calendar = Calendar.getInstance();
        // The minute of the start time decides where the first full-hour label falls.
        calendar.setTimeInMillis( startTimestamp );

        calendar.get( Calendar.MINUTE );

        // start time offset
        long x_offset = graphWidth;
        long x_start = calendar.get( Calendar.MINUTE );
        // Span of the night in whole minutes; integer division drops any partial minute.
        long x_stop = ( endTimestamp - startTimestamp ) / 60000;

        // adjust the spacing between the minute-intervals
        float xSpace = x_offset / (float) x_stop;
        // Example: a start at 22:40 over 480 minutes on a 600 px plot gives xSpace = 1.25 px per
        // minute and puts the first label 20 minutes in, at x = 25, with later labels every 75 px.
        float xPos = xSpace * ( 60 - x_start );

        // The labels start at the next full hour.
        calendar.add( Calendar.HOUR_OF_DAY , 1 );
        // In the example this is 23. Values above 12 have 12 subtracted before drawing, so the
        // labels read 11, 12, 1, 2 and so on.
        int hour = calendar.get( Calendar.HOUR_OF_DAY );

        long currentHour = hour;

        // interval for the labels of the stats
        float interval = 60 * xSpace;

        // Labels continue while their x lies inside the plot width; graphPaddingLeft is added only
        // when drawing, and each baseline sits at 20% of the bottom padding above the view's
        // bottom edge.
        for ( ; xPos < x_offset; xPos += interval )
        {
            // 12H clock
            if ( currentHour > 12 )
            {
                currentHour -= 12;
            }

            // draw intervals on x-axis
            canvas.drawText(
                    String.valueOf( currentHour ) , graphPaddingLeft +
                            xPos , (int) ( height - graphPaddingBottom *
                            0.2f ) ,
                    paintText
            );

            // one hour === 60 minutes
            currentHour++;
        }
    }

    /**
     * Creates the paints once per view. The band and line colors come from resources, and the
     * black paint keeps its default fill style so that filling the graph path covers the area
     * above the curve.
     */
    private void init()
    {
        graphTopBgPaint = new Paint();
        graphTopBgPaint.setAntiAlias( true );
        graphTopBgPaint.setStrokeWidth( 0 );
        graphTopBgPaint.setColor( Color.parseColor( colorGraphTop ) );

        graphLinePaint = new Paint();
        graphLinePaint.setAntiAlias( true );
        // 1 dp converted to pixels for the screen density.
        graphLinePaint.setStrokeWidth( TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP , 1 , getResources().getDisplayMetrics()
        ) );
        graphLinePaint.setColor( getResources().getColor( R.color.graph_sleep_line ) );
        graphLinePaint.setStyle( Paint.Style.STROKE );

        phaseWake = new Paint();
        phaseWake.setAntiAlias( true );
        phaseWake.setColor( getResources().getColor( R.color.graph_sleep_awake ) );
        phaseLight = new Paint();
        phaseLight.setAntiAlias( true );
        phaseLight.setColor( getResources().getColor( R.color.graph_sleep_light ) );
        phaseDeep = new Paint();
        phaseDeep.setAntiAlias( true );
        phaseDeep.setColor( getResources().getColor( R.color.graph_sleep_deep ) );
        phaseNone = new Paint();
        phaseNone.setAntiAlias( true );
        phaseNone.setColor( getResources().getColor( R.color.graph_sleep_none ) );

        graphBitmapPaint = new Paint();
        graphBitmapPaint.setAntiAlias( true );
        graphBitmapPaint.setFilterBitmap( true );

        messageTextView = new TextView( getContext() );
    }

    /**
     * Stores the time range and the gap-filled samples, and count takes the length after filling.
     * It only invalidates, so the bitmap changes only when drawGraph runs, called directly or from
     * onDraw after clear().
     */
    public void setPoints( final double[][] vals , final long startTimestamp , final long endTimestamp )
    {
        this.startTimestamp = startTimestamp;
        this.endTimestamp = endTimestamp;
        this.vals = updateVals( vals , startTimestamp , endTimestamp );

        count = this.vals.length;

        invalidate();
    }

    // Fills gaps in the data (at the start, at the end and in between)
    // with points at the missing-data value.
    private double[][] updateVals( final double[][] vals , final long startTimestamp , final long endTimestamp )
    {
        // Room for the input plus 500 extra rows; each detected gap adds two rows, so this covers
        // up to 250 gaps.
        double[][] valsNew = new double[vals.length + 500][2];
        int valsNewCounter = 0;

        boolean first = true;
        int firstValidIndex = 0;

        int i;
        // 10 min
        int treshold = 600000;
        double defMissingVal = 0.0;

        for ( i = 0; i < vals.length; i++ )
        {
            boolean modified = false;

            // Skip ahead past consecutive duplicate timestamps.
            if ( i < vals.length - 2 )
            {
                // Within a run of equal timestamps only the last sample is kept. The loop stops at
                // the second-to-last index so that i + 1 stays in range, and the guard above skips
                // it for the last two samples.
                while ( vals[i][0] == vals[i + 1][0]
                        && i != vals.length - 2 )
                {
                    i++;
                }
            }

            if ( first )
            {
                firstValidIndex = i;
            }
            first = false;

            if ( i == firstValidIndex )
            {
                // Missing data from startTimestamp.
                if ( vals[i][0] > treshold + startTimestamp )
                {
                    Log.e( "SleepGraph" , ">>>> DATA MISSING AT THE START" );

                    // Missing data at start
                    valsNew[0][0] = startTimestamp;
                    valsNew[0][1] = defMissingVal;

                    valsNew[1][0] = vals[i][0] - 100;
                    valsNew[1][1] = defMissingVal;

                    valsNew[2][0] = vals[i][0];
                    valsNew[2][1] = vals[i][1];
                    valsNewCounter += 2; // Two more extra points were
                                         // added.
                    modified = true;
                }
            }

            if ( i == vals.length - 1 )
            {
                // Missing data to endTimestamp.
                if ( vals[i][0] < endTimestamp - 3000000 )
                {
                    Log.e( "SleepGraph" , ">>>> DATA MISSING AT THE END" );

                    // Missing data at end
                    valsNew[valsNewCounter][0] = vals[i][0];
                    valsNew[valsNewCounter][1] = vals[i][1];

                    valsNew[valsNewCounter + 1][0] =
                            vals[i][0] + 100;
                    valsNew[valsNewCounter + 1][1] = defMissingVal;

                    valsNew[valsNewCounter + 2][0] = endTimestamp;
                    valsNew[valsNewCounter + 2][1] = defMissingVal;
                    valsNewCounter += 2; // Two more extra points were
                                         // added.
                    modified = true;
                }
            }

            // Data in between missing.
            if ( i < vals.length - 1 )
            {
                // Each point before the last is checked against its successor. With samples at
                // 0 and 25 minutes, zero-valued points are added at 0 min + 100 ms and at 25 min -
                // 100 ms.
                if ( vals[i][0] < vals[i + 1][0] - treshold )
                {
                    Log.e( "SleepGraph" , ">>>> DATA MISSING IN BETWEEN" );

                    valsNew[valsNewCounter][0] = vals[i][0];
                    valsNew[valsNewCounter][1] = vals[i][1];

                    valsNew[valsNewCounter + 1][0] = vals[i][0] + 100;
                    valsNew[valsNewCounter + 1][1] = defMissingVal;

                    valsNew[valsNewCounter + 2][0] = vals[i + 1][0] - 100;
                    valsNew[valsNewCounter + 2][1] = defMissingVal;

                    valsNewCounter += 2; // Two more extra points were
                                         // added.
                    modified = true;
                }
            }

            // A sample that hit none of the gap cases is copied unchanged; in those cases the
            // blocks above already wrote it.
            if ( !modified )
            {
                valsNew[valsNewCounter][0] = vals[i][0];
                valsNew[valsNewCounter][1] = vals[i][1];
            }

            valsNewCounter++;
        }

        // Only the filled rows are kept; System.arraycopy copies the row references, so
        // trimmedVals shares its inner arrays with valsNew.
        final double[][] trimmedVals = new double[valsNewCounter][2];
        System.arraycopy( valsNew , 0 , trimmedVals , 0 , valsNewCounter );
        valsNew = null;

        for ( i = 0; i < trimmedVals.length; i++ )
        {
            Log.d( "SleepGraph--" , trimmedVals[i][0] + "," + trimmedVals[i][1] );
        }

        return trimmedVals;
    }

    /**
     * Builds an outline that starts above the top left corner, follows the samples across and
     * returns along the top right, so it encloses the area above the curve. As a side effect it
     * refills phases, which drawGraph reads straight afterwards.
     */
    private Path genPath()
    {
        // Generate the graph.
        final Path path = new Path();

        // Set the phase parameters to zero initial value.
        phaseReset();

        // Scale the minutes to the graphWidth.
        final float xSpace =
                (float) ( graphWidth / getMinutesSince( endTimestamp , startTimestamp ) );

        // Move the starting point one step to the left.
        float startXPos = graphPaddingLeft - xSpace;
        float myX = graphPaddingLeft - xSpace;
        float y = 0;

        // Go to the upper left corner.
        path.moveTo( -5 , -5 );

        // Draw a line from y:0 to y:graphPaddingTop.
        path.lineTo( -5 , graphPaddingTop );
        // Non-zero values use 80% of the plot height: value 1 reaches graphPaddingTop, and 0.5
        // sits 0.4 * graphHeight below it.
        this.pathHeight = (int) ( graphHeight * 0.8 );

        // graphPaddingTop is replaced here with 5% of the view height, after the path start above
        // used the value from onLayout; the y values below and drawLegend see the new value.
        graphPaddingTop = (int) ( getHeight() * 0.05 );

        float x = 0;

        // Traverse all the data points to generate data points and
        // phases.
        for ( int i = 0; i < count - 1; i++ )
        {
            // The loop covers every sample but the last. The first point is pinned to x = 0 so the
            // curve fills the left margin. Later points come from minutes since the start: 600 px
            // over 480 minutes gives 1.25 px per minute, so a sample 60 minutes in lands at 40 -
            // 1.25 + 75 = 113.75.
            if ( i > 0 )
            {
                x = startXPos + (float) ( xSpace *
                        getMinutesSince( (long) vals[i][0] , startTimestamp ) );
            }
            else
            {
                x = 0; // Fill it up to the left.
            }

            // Points without data (value 0) are scaled to 90% of the
            // graph height, all others to the path height.
            if ( vals[i][1] == 0 )
            {
                // For value 0 the product term vanishes, leaving graphPaddingTop + 0.9 *
                // graphHeight, 10% of the height below the lowest non-zero position.
                y = graphPaddingTop + ( graphHeight * ( 0.9f ) -
                        (float) vals[i][1] * ( graphHeight * ( 0.9f ) ) );
            }
            else
            {
                y =
                        graphPaddingTop +
                                ( pathHeight -
                                        (float) vals[i][1] *
                                                pathHeight );
            }

            path.lineTo( x , y );
            // calcPhase takes the raw value, not the pixel y, and uses x as the start of a run.
            calcPhase( x , vals[i][1] );
        }

        // Fill out to the right.
        path.lineTo( width + 5 , y );
        // Going up past the top edge at the right closes the outline above the curve; the fill
        // closes it back to (-5, -5).
        path.lineTo( width + 5 , -5 );

        // Back to origin.
        path.setLastPoint( width + 5 , -5 );

        return path;
    }

    /**
     * Returns the minutes from startTime to timestamp as a fraction, for example 90,000 ms gives
     * 1.5; a timestamp before startTime gives 0.
     */
    private double getMinutesSince( final long timestamp , final long startTime )
    {
        double minutes = 0;

        if ( startTime <= timestamp )
        {
            minutes = ( timestamp - startTime ) / 1000d / 60d;
        }

        return minutes;
    }

    /**
     * Classifies one sample value: above 0.9 is wake, above 0.4 up to 0.9 is light, exactly 0 is
     * no data, and anything else, including negatives, is deep. A new phase opens a row with its
     * start x and a count of 1, and a repeat of the current phase only increments that count.
     */
    private void calcPhase( final double x , final double y )
    {
        final int phase;
        if ( y > 0.9f )
        {
            phase = PHASE_WAKE;
        }
        else if ( y <= 0.9f && y > 0.4f )
        {
            phase = PHASE_LIGHT;
        }
        else if ( y == 0 )
        {
            phase = PHASE_NONE;
        }
        else
        {
            phase = PHASE_DEEP;
        }

        if ( phase != currentPhase )
        {
            if ( phaseCounter == phases.length )
            {
                // Rows are copied by reference into an array twice the size, so no run is lost.
                final double[][] grown = new double[phases.length * 2][3];
                System.arraycopy( phases , 0 , grown , 0 , phases.length );
                phases = grown;
            }
            phases[phaseCounter][0] = x;
            phases[phaseCounter][1] = phase;
            phases[phaseCounter][2] = 1;
            currentPhase = phase;
            phaseCounter++;
        }
        else
        {
            if ( phaseCounter - 1 >= 0 )
            {
                phases[phaseCounter - 1][2] = phases[phaseCounter - 1][2] + 1;
            }
        }
    }

    /**
     * Forgets all runs so that the next calcPhase always opens a new one; the old rows stay in the
     * array and are overwritten.
     */
    private void phaseReset()
    {
        currentPhase = -1;
        phaseCounter = 0;
    }

    /**
     * Stores the overlay text and whether the info icon is shown with it; onDraw builds the text
     * view from these on the next frame.
     */
    public void setMessage( final String message , final boolean showIcon )
    {
        infoEnabled = showIcon;

        messageText = message;

        invalidate();
    }

    public void setMessage( final String message )
    {
        setMessage( message , false );
    }

    /**
     * Drops the bitmap and the samples so that the next onDraw recreates the bitmap; it does not
     * invalidate, so the caller must trigger the redraw.
     */
    public void clear()
    {
        if ( graphBitmap != null )
        {
            graphBitmap = null;
        }

        vals = null;
        count = 0;
        startTimestamp = 0;
        endTimestamp = 0;
    }

    /**
     * An empty string hides the message, because onDraw draws only non-empty text; no redraw is
     * requested here.
     */
    public void clearMessage()
    {
        infoEnabled = false;
        messageText = "";
    }
}
