/*
 * Shows the recorded nights as a list, with a summary of averages above it. When the activity is
 * created, initViews finds the list and empty views and, if a preference allows, makes the summary
 * clickable. initList then reloads measurements from storage, binds them through the inner adapter
 * and calls calcAverages to fill the summary. The fragment and the adapter share the same
 * measurements list, and the adapter works out ahead of time which rows start a new month. A row
 * click passes the night's id in a bundle to the hosting activity, which is cast to
 * FragmentCallback.
 */
package com.tellalio.android.sleeptime.fragments;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.tellalio.android.sleeptime.R;
import com.tellalio.android.sleeptime.storage.Measurement;
import com.tellalio.android.sleeptime.storage.PrefManager;
import com.tellalio.android.sleeptime.storage.tables.TableMeasurement;
import com.tellalio.android.sleeptime.util.Formatter;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FragmentSleepLab extends SherlockFragment {
	
	/**
	 * Logged as a timed event: it starts in onResume and ends in onPause, so its duration covers
	 * the time the screen is in the foreground.
	 */
	private static final String FLURRY_EVENT = "SleepLabView";
	private static final String FLURRY_EVENT_NIGHT_CLICK = "SleepLabView_ElementClick";
	
	private ListView measurementList;
	private RelativeLayout empty;
	private MeasurementAdapter measurementAdapter;
	private ArrayList<Measurement> measurements;
	
	/**
	 * Results of calcAverages. goodMeasurementCnt is reset on each call. lastValidIndex is not
	 * reset, but it is read only when exactly one night qualified, and that same call set it.
	 */
	int minuteInDayAverage      = 0;
	long sleepTimeAverage       = 0;
	int goodMeasurementCnt      = 0;
	int lastValidIndex          = 0;
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		FlurryAgent.logEvent(FLURRY_EVENT, true);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		FlurryAgent.endTimedEvent(FLURRY_EVENT);
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated(savedInstanceState);
		
		// Runs here rather than in onCreate because initViews reads getView(), which exists only
		// after onCreateView has returned the inflated layout.
		initViews();
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{	
		return inflater.inflate(R.layout.sleeplab_fragment, container, false);
	}

	private void initViews()
	{
		measurementList  = (ListView) getView().findViewById(R.id.f_sleeplab_list);
		empty               = (RelativeLayout) getView().findViewById(R.id.f_sleeplab_empty);
		
		PrefManager.init(getActivity());
		
		// The summary click handler and the details view are set up only when this preference is
		// on; otherwise the summary keeps the layout's defaults.
		if ( PrefManager.getBoolean("pref_misc_showstats", false) )
		{
			RelativeLayout summary = (RelativeLayout)getView().findViewById(R.id.f_sleeplab_summary);
			summary.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					((FragmentCallback)getActivity()).onLoadFragmentRequested(FragmentCallback.Fragments.get(3));
				}
			});
			
			getView().findViewById(R.id.f_sleeplab_summary_details).setVisibility(View.VISIBLE);
		}
		
		initList();
	}

	private void initList()
	{
		TableMeasurement.cleanup(getActivity());
		// Each call reloads the list from storage, so the adapter built next always reflects the
		// database after cleanup.
		measurements        = TableMeasurement.getMeasurements(getActivity(), true);
		
		// Also set on an empty list, so that a deleted last night and its averages are not left shown.
		measurementAdapter = new MeasurementAdapter(getActivity(), measurements);
		measurementList.setAdapter(measurementAdapter);
		measurementList.setOnItemClickListener(onItemClickListener);
		
		// Called after the adapter is set so the summary is updated even when the list is empty;
		// in that case it shows placeholders.
		calcAverages();
		
		if ( measurements.size() > 0 )
		{
			empty.setVisibility(View.GONE);
		}
		else
		{
			empty.setVisibility(View.VISIBLE);
		}
	}
	
	private void calcAverages() 
    {
	    goodMeasurementCnt        = 0;
	    Calendar cal              = Calendar.getInstance();
	    Measurement currMeasurement;
	    
	    int minSum = 0;
	    int qualitySum = 0;
	    long durationSum = 0L;

	    // Only nights longer than two hours (7,200,000 ms) count toward the averages; shorter ones
	    // are still listed but skipped here.
	    for (int i = 0; i < measurements.size(); i++)
	    {
	        currMeasurement = measurements.get(i);

	        if ( currMeasurement.getSleepTime() > (2*60*60*1000) )
	        {
			    cal.setTimeInMillis(currMeasurement.getStart());
			    // Moves the start time into the zone the night was recorded in, so the hour and
			    // minute below are that zone's wall-clock time.
			    cal.add(Calendar.MILLISECOND, (int) currMeasurement.getTimezone() - cal.get(Calendar.ZONE_OFFSET));
			    
			    int hourOfDay           = cal.get(Calendar.HOUR_OF_DAY);
			    int minOfHour           = cal.get(Calendar.MINUTE);
			    
			    int min                 = (hourOfDay * 60) + (minOfHour);
			    
			    /*
				 * Workaround for average problem when dealing with hours <00-12>. For the average computing we'll
				 * consider the hours <00-12> as next day. Ie. 23:00 and 01:00 will average up to 00:00
				 */
			    if ( min < (12*60) )
				    min         += (24*60);
			    
			    minSum += min;
			    
			    //calculate average sleep time
			    durationSum += currMeasurement.getSleepTime();
			    qualitySum += currMeasurement.getQuality();
			    
			    goodMeasurementCnt++;
			    lastValidIndex = i;
			}
	    }

	    TextView v_avgBedTime    = ( TextView ) getView().findViewById(R.id.dataSummary_bedTime);
	    TextView v_avgBedTimeAmpm= ( TextView ) getView().findViewById(R.id.dataSummary_bedTime_ampm);
	    TextView v_avgSleepTime  = ( TextView ) getView().findViewById(R.id.dataSummary_duration);
	    TextView v_avgEfficiency = ( TextView ) getView().findViewById(R.id.dataSummary_efficiency);

	    if ( goodMeasurementCnt == 0 )
	    {
	        v_avgBedTime.setText    ( "..." );
	        v_avgBedTimeAmpm.setText( "" );
	        v_avgSleepTime.setText  ( "..." );
	        v_avgEfficiency.setText ( "..." );
	    }
	    else
	    {
	        // Example: starts at 22:30 (1350) and 00:30 (30 + 1440 = 1470) sum to 2820; 2820 / 2 =
	        // 1410, which is 23:30. Starts at 01:00 (1500) and 03:00 (1620) give 1560, which the
	        // next step reduces to 120, or 02:00.
	        minuteInDayAverage      = (int) minSum / goodMeasurementCnt;
	        
            /* Workaround cleanup */
	        if ( minuteInDayAverage > (24*60) )
	        	minuteInDayAverage -= (24*60);
	        
	        /* For specific case with single measurement we'll display measurement date local time,
	         * but we'll use timezone used during recording phase. It might happen, that user
	         * will record his sleep in different timezone. In this case we desync the display
	         * time from his local time. (Ie. user records his sleep in HI and checks his data in
	         * CA without reseting the timezone change
	         */
		    if ( goodMeasurementCnt == 1 )
		    {
			    cal.setTimeInMillis(measurements.get(lastValidIndex).getStart());
			    cal.add(Calendar.MILLISECOND, (int) measurements.get(lastValidIndex).getTimezone() - cal.get(Calendar.ZONE_OFFSET));
		    }
		    else
		    {
			    /* Otherwise we'll compute the average from minuteInDayAverage value, a time of day in the zones the nights were recorded in */
			    cal.set(Calendar.HOUR_OF_DAY, minuteInDayAverage / 60);
			    // cal still holds the date and seconds of the last qualifying night; only its hour
			    // and minute are replaced, so the AM/PM check below reads the averaged time.
			    cal.set(Calendar.MINUTE, minuteInDayAverage % 60);
		    }
	        
	        String avgBedTime       = Formatter.format(cal.getTimeInMillis(), 4);
	        
	        String avgBedTimeAmpm;
	        
	        // Calendar.AM_PM is 0 for AM and 1 for PM.
	        if ( cal.get(Calendar.AM_PM) == 0 )
	            avgBedTimeAmpm      = this.getString(R.string.am);
	        else
	            avgBedTimeAmpm      = this.getString(R.string.pm);
	        
	        String avgSleepTime     = getSleepTimeAvg(durationSum, goodMeasurementCnt);
	        
	        // Truncates toward zero. Example: qualitySum 155 over 2 nights gives 77.5, shown as
	        // "77%". A mean under 1 becomes "0", which is shown as "..." below.
	        String avgEfficiency = String.valueOf((int)((float)qualitySum/ (float)goodMeasurementCnt));

	        if ( avgEfficiency.equals("0") )
	        	v_avgEfficiency.setText("...");
	        else
	        	v_avgEfficiency.setText(avgEfficiency+"%");
	        
	        v_avgBedTime.setText    ( avgBedTime       );
	        v_avgBedTimeAmpm.setText( avgBedTimeAmpm   );
	        v_avgSleepTime.setText  ( avgSleepTime     );
	    }
    }
	
	public static String getSleepTimeAvg(long totalSleepTimeMillis, int count)
	{
		// count must be nonzero, or this division throws ArithmeticException; calcAverages calls
		// it only when goodMeasurementCnt is above zero, and rows pass 1.
		long avgSleepTime = totalSleepTimeMillis / count;
		
	    int sleepTimeHours      = (int) avgSleepTime / (1000 * 60 * 60);
	    int sleepTimeMinutes    = (int) (avgSleepTime - (sleepTimeHours * (1000 * 60 * 60))) / (1000 * 60);
	    
	    // Example: 27,300,000 ms with count 1 gives 7 hours; the remaining 300,000 ms is 5
	    // minutes, so the result is "7:05" because minutes are padded to two digits.
	    return sleepTimeHours + ":" + (sleepTimeMinutes < 10 ? "0" : "") + sleepTimeMinutes;
	}
	
	private class MeasurementAdapter implements ListAdapter {

		private Context context;
		private ArrayList<Measurement> measurements;
		private Measurement currentMeasurement;

		private DetailsElement detailsElement;

		private Calendar dateHolder;
		private Calendar bedTimeHolder;
		private Calendar durationHolder;

		/**
		 * Maps each measurement id, cast to int, to whether that row shows a month header; it is
		 * filled once, in the constructor.
		 */
		private SparseBooleanArray headerCache;
		
		public MeasurementAdapter( Context context, ArrayList<Measurement> measurements )
		{
			this.context          = context;
			this.measurements     = measurements;

			this.dateHolder       = Calendar.getInstance();
			this.bedTimeHolder    = Calendar.getInstance();
			this.durationHolder   = Calendar.getInstance();

			loadHeadersCache();
		}

		private void loadHeadersCache()
		{
			Measurement processed   = null;
			int curMonth            = -1;
			int prevMonth           = -1;
			boolean headerState     = false;
			Date createdDate        = new Date();

			headerCache             = new SparseBooleanArray();

			for ( int i = 0; i < measurements.size(); i++ )
			{
				processed = measurements.get(i);

				createdDate.setTime(processed.getDateCreated());
				curMonth = createdDate.getMonth();

				// A header is set for the first row and for each row whose creation month differs
				// from the previous row's. Only the month is compared, and the Date is read in
				// device-local time.
				if ( curMonth != prevMonth )
				{
					prevMonth = curMonth;
					headerState = true;
				}
				else
				{
					headerState = false;
				}

				headerCache.put((int)processed.getId(), headerState);
			}
		}

		@Override
		public int getCount() {
			return measurements.size();
		}

		@Override
		public Object getItem(int position) {
			return measurements.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the measurement id, so the click listener receives it as the id argument;
			// hasStableIds reports true for this reason.
			return measurements.get(position).getId();
		}

		@Override
		public int getItemViewType(int position) {
			// Every row uses the one list element layout, which matches the single view type
			// reported by getViewTypeCount.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if ( convertView == null )
			{
				convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sleeplab_list_element, null);
				// detailsElement is one shared field rather than a per-row holder. The child views
				// are looked up again on every call, so a recycled convertView still gets its own
				// widgets.
				detailsElement = new DetailsElement();
			}

			detailsElement.date       = (TextView) convertView.findViewById(R.id.l_sleeplab_date);
			detailsElement.bed_time   = (TextView) convertView.findViewById(R.id.l_sleeplab_bed_time);
			detailsElement.sleep_time = (TextView) convertView.findViewById(R.id.l_sleeplab_duration);
			detailsElement.icon       = (ImageView) convertView.findViewById(R.id.l_sleeplab_icon);
			detailsElement.header     = (RelativeLayout) convertView.findViewById(R.id.l_sleeplab_date_header);
			detailsElement.headerText = (TextView) convertView.findViewById(R.id.l_sleeplab_date_header_value);


			currentMeasurement  = (Measurement) getItem(position);

			durationHolder.clear();
			bedTimeHolder.clear();

			// The date is taken from the rise time, the bed time from the start.
			dateHolder.setTimeInMillis(currentMeasurement.getRiseTime());
			// Both holders come from the shared measurement; the date is adjusted the same way
			// before it is used for the header text.
			bedTimeHolder.setTimeInMillis(currentMeasurement.getStart());
			// The stored timezone is the raw zone offset in milliseconds where the night was recorded;
			// both times move by its difference to the device's, so the row shows the time of that zone.
			dateHolder.add(Calendar.MILLISECOND, (int) currentMeasurement.getTimezone() - dateHolder.get(Calendar.ZONE_OFFSET));
			bedTimeHolder.add(Calendar.MILLISECOND, (int) currentMeasurement.getTimezone() - bedTimeHolder.get(Calendar.ZONE_OFFSET));

			detailsElement.date.setText(Formatter.format(dateHolder.getTimeInMillis(), 16));
			detailsElement.bed_time.setText(Formatter.format(bedTimeHolder.getTimeInMillis(), 2));
			// Passing a count of 1 makes the average helper format a single night's duration as
			// hours:minutes.
			detailsElement.sleep_time.setText(getSleepTimeAvg(currentMeasurement.getSleepTime(), 1));

			// The lookup uses the same int-cast id as loadHeadersCache; an id missing from the
			// cache reads as false, so that row shows no header.
			if ( headerCache.get((int)currentMeasurement.getId()) )
			{
				detailsElement.header.setVisibility(View.VISIBLE);
				detailsElement.headerText.setText(Formatter.format(dateHolder.getTimeInMillis(), 32));
			}
			else
			{
				detailsElement.header.setVisibility(View.GONE);
			}

			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return measurements.isEmpty() ? true : false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			// Every row is clickable and opens the night detail through onItemClickListener.
			return true;
		}

		private class DetailsElement {
			TextView date;
			TextView bed_time;
			TextView sleep_time;
			ImageView icon;

			RelativeLayout header;
			TextView headerText;
		}

	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Bundle transactionBundle = new Bundle();

			// The id is the measurement id from getItemId. It is stored in the bundle and handed
			// to the activity before the fragment load is requested.
			transactionBundle.putLong("id", id);

			FlurryAgent.logEvent(FLURRY_EVENT_NIGHT_CLICK);

			((FragmentCallback)getActivity()).setTransactionBundle(transactionBundle);
			((FragmentCallback)getActivity()).onLoadFragmentRequested(FragmentCallback.Fragments.get(2));
		}
	};
}
