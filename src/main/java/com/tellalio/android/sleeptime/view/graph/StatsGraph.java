/*
 * Collects statistic rows for a custom view. Each row holds a value, its allowed range, a color
 * and a display type that decides how toString formats the value. addRow keeps only rows whose
 * color is set and whose value lies in range. The shown onDraw only runs View's default drawing,
 * so the collected rows are not painted by this class.
 */
package com.tellalio.android.sleeptime.view.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;

public class StatsGraph extends View
{

    ////////////////////////////////////////////////////////////////////////
    //  variables
    ////////////////////////////////////////////////////////////////////////
    private ArrayList< StatsValue > vals;


    ////////////////////////////////////////////////////////////////////////
    //  methods
    ////////////////////////////////////////////////////////////////////////
    public StatsGraph( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );

        this.vals = new ArrayList< StatsValue >();
    }

    public StatsGraph( Context context, AttributeSet attrs )
    {
        super( context, attrs );

        this.vals = new ArrayList< StatsValue >();
    }

    public StatsGraph( Context context )
    {
        super( context );

        this.vals = new ArrayList< StatsValue >();
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        // Uses View's default measuring unchanged.
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    }

    /**
     * Adds the row only when isValid passes and reports whether it did; a null row throws
     * NullPointerException at the isValid call.
     */
    public boolean addRow( StatsValue row )
    {
        boolean result = false;

        if( row.isValid() )
        {
            this.vals.add( row );
            result = true;
        }

        return result;
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        // Only View's default drawing runs; the rows in vals are not drawn here.
        super.onDraw( canvas );
    }


    ////////////////////////////////////////////////////////////////////////
    //  classes
    ////////////////////////////////////////////////////////////////////////
    public static class StatsValue
    {

        ////////////////////////////////////////////////////////////////////////
        //  variables
        ////////////////////////////////////////////////////////////////////////
        public static final int TYPE_PERCENTAGE = 1;
        /**
         * toString picks a format from these constants; any other type value falls back to the
         * percentage format.
         */
        public static final int TYPE_TIME = 2;
        public static final int TYPE_TIME_OF_DAY = 3;

        private Color color;
        private double value;
        private int type;
        private double minValue;
        private double maxValue;


        ////////////////////////////////////////////////////////////////////////
        //  methods
        ////////////////////////////////////////////////////////////////////////
        public StatsValue()
        {
            // Defaults to a 0 percentage in the range 0 to 100 with no color, so the row fails
            // isValid until setColor is called.
            this
            (
                TYPE_PERCENTAGE,
                0.0,
                null,
                0.0,
                100.0
            );
        }

        public StatsValue( int type,
                           double value,
                           Color color,
                           double minValue,
                           double maxValue )
        {
            this.color = color;
            this.value = value;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.type = type;
        }

        public void setColor( Color color )
        {
            this.color = color;
        }

        public Color getColor()
        {
            return this.color;
        }

        public void setValue( double value )
        {
            this.value = value;
        }

        public double getValue()
        {
            return this.value;
        }

        public void setType( int type )
        {
            this.type = type;
        }

        public int getType()
        {
            return this.type;
        }

        public void setMinValue( double minValue )
        {
            this.minValue = minValue;
        }

        public double getMinValue()
        {
            return this.minValue;
        }

        public void setMaxValue( double maxValue )
        {
            this.maxValue = maxValue;
        }

        public double getMaxValue()
        {
            return this.maxValue;
        }

        /**
         * The range check is inclusive at both ends; a NaN value fails both comparisons.
         */
        public boolean isValid()
        {
            return
                color != null &&
                ( this.value >= this.minValue &&
                  this.value <= this.maxValue );
        }

        private String getAsPercentage()
        {
            // The cast truncates toward zero, so 87.9 prints as 87 %.
            return new StringBuilder( String.valueOf( (int) value ) )
                   .append( " %" ).toString();
        }

        private String getAsTime()
        {
            // Reads value as milliseconds: 27,000,000 gives 7 hours and (27,000,000 - 25,200,000)
            // / 60,000 = 30 minutes, printed 7:30. Minutes are not zero-padded, so 7,500,000
            // prints 2:5.
            final int hours = (int) ( value / (1000*60*60) );
            final int minutes =
                (int) ( ( value - hours * (1000*60*60) ) / (1000*60) );

            return new StringBuilder( String.valueOf( hours ) )
                       .append( ":" ).append( minutes ).toString();
        }

        private String getAsTimeOfDay()
        {
            // Treats value as epoch milliseconds and formats it on a 24-hour clock in the
            // Calendar's default time zone.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis( (long) value );

            return DateFormat.format( "HH:mm", calendar ).toString();
        }

        @Override
        public String toString()
        {
            String string;

            switch( this.type )
            {
                case TYPE_TIME:
                    string = getAsTime();
                    break;

                case TYPE_TIME_OF_DAY:
                    string = getAsTimeOfDay();
                    break;

                // TYPE_PERCENTAGE and unknown types share this branch.
                default:
                    string = getAsPercentage();
            }

            return string;
        }

    }

}
