package com.tellalio.android.common.social;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalio.android.common.Log;
import com.tellalio.android.common.util.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * A ListView of every installed activity that accepts a plain-text ACTION_SEND. It is sorted by
 * label, with Twitter-like entries and then Facebook entries moved to the top. Messages are stored
 * per service key through setMessage and read on tap. A tap on an app whose package contains
 * "facebook" starts FacebookShareActivity for result. Any other tap gets a text intent aimed at
 * that app, which goes to the OnShareListener; that listener must be set before such a tap.
 */
public class ShareList extends ListView
{
	/**
	 * Keys into messages; other apps use the GENERAL entry.
	 */
	public static final Integer SERVICE_GENERAL = 0;
	public static final Integer SERVICE_TWITTER = 100;
	public static final Integer SERVICE_FACEBOOK = 200;
	
	private HashMap<Integer, String> messages = new HashMap<Integer, String>();
	private Activity act;

	/**
	 * act is used by startShare to launch FacebookShareActivity; the three-argument constructor
	 * leaves it null, so the Facebook path relies on this constructor.
	 */
	public ShareList(Activity act)
	{
		super(act);
		init();
		this.act = act;
	}

	private void init()
	{
		PackageManager pm = getContext().getPackageManager();
		// A probe intent used only to find the activities that accept plain-text sends; its extras
		// play no part in matching.
		Intent main = new Intent(Intent.ACTION_SEND, null);
		main.setType("text/plain");
		main.putExtra(Intent.EXTRA_SUBJECT, "Acme Share Detection");
		main.putExtra(Intent.EXTRA_TEXT, "http://www.heartapp.example/?hr_share_android=232");
		
		List<ResolveInfo> launchables = pm.queryIntentActivities(main, 0);
		Collections.sort(launchables, new ResolveInfo.DisplayNameComparator(pm));

		// Each match is moved to index 0 in turn, so several matches end up in reverse order, and
		// the Twitter pass below then goes ahead of them, e.g. [Face, Mail, Twit] after this pass
		// becomes [Twit, Face, Mail].
		for (int i = 0; i < launchables.size(); i++)
		{
			if (launchables.get(i).activityInfo.name.toLowerCase().contains("facebook"))
			{
				ResolveInfo ri = launchables.get(i);
				launchables.remove(i);
				launchables.add(0, ri);
			}
		}

		for (int i = 0; i < launchables.size(); i++)
		{
			if (launchables.get(i).activityInfo.name.toLowerCase().contains("twit"))
			{
				ResolveInfo ri = launchables.get(i);
				launchables.remove(i);
				launchables.add(0, ri);
			}
		}

		AppAdapter adapter = new AppAdapter(getContext(), pm, launchables);
		this.setAdapter(adapter);
		this.setBackgroundColor(Color.DKGRAY);
		
		// Thin gradient divider, 1 px high, between rows.
		this.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, Utils.listDividerColors));
		this.setDividerHeight(1);
		
		this.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id)
			{
				ResolveInfo ri = ((ResolveInfo) getAdapter().getItem(position));
				ShareList.this.startShare(ri);
			}
		});

		this.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View view, int position, long id)
			{

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{

			}
		});
	}

	public ShareList(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	public void setMessage(Integer service, String message)
	{
		this.messages.put(service, message);
	}

	/**
	 * Null or empty params store the template as is, so % signs are not read as format specifiers;
	 * otherwise, e.g. "Rate %s" with "72" gives "Rate 72".
	 */
	public void setMessage(Integer service, String template, String... params)
	{
		if (template == null)
			throw new NullPointerException("Template must not be null!");

		if(params == null || params.length==0)
		{
			messages.put(service, template);
			return;
		}
		
		messages.put(service, String.format(template, params));
	}
	
	/**
	 * Override this if you need to catch clicks in certain items
	 * @param launchable
	 */
	protected void startShare(ResolveInfo launchable)
	{
		ActivityInfo activity = launchable.activityInfo;
		// Setting this component on the intent sends it straight to the tapped activity, with no
		// chooser.
		ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

		Intent i = new Intent(Intent.ACTION_SEND);
		boolean shareFacebook = false;
		
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, "");
		
		// This checks the package name, while the ordering in init checks the activity class name.
		if (activity.applicationInfo.packageName.contains("facebook"))
		{
			String fbMessage = "I Just Measured my Heart Rate";
			String fbLink = "http://company.example";
			String fbName = "Instant Heart Rate";
		    
			// Keys are read in order, so if the stored entry fails to parse or lacks a key, that
			// key and the ones after it keep the defaults above.
			try
		    {
		    	Log.e(messages.get(SERVICE_FACEBOOK));
		    	JSONObject facebookStatus = new JSONObject(messages.get(SERVICE_FACEBOOK));
		    	fbMessage = facebookStatus.getString("description");
		    	fbLink = facebookStatus.getString("link");
		    	fbName = facebookStatus.getString("name");
		    }
		    catch (Exception e)
		    {
		        Log.e("Something went wrong while parsing JSON - some of the values might be set to default!");
		        e.printStackTrace();
		    }
		    
			// Stops the listener call below, because this path launches its own activity instead
			// of the send intent.
			shareFacebook = true;
			
			Intent share = new Intent(act, FacebookShareActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString(FacebookShareActivity.EXTRA_MESSAGE, fbMessage);
			bundle.putString(FacebookShareActivity.EXTRA_LINK, fbLink);
			bundle.putString(FacebookShareActivity.EXTRA_NAME, fbName);

			share.putExtras(bundle);
			act.startActivityForResult(share, 1);
		}
		else if (activity.applicationInfo.packageName.contains("twit"))
		{
			// Twitter uses its own message if one is set, otherwise a fixed default text.
			if (messages.containsKey(SERVICE_TWITTER))
			{
				i.putExtra(Intent.EXTRA_TEXT, messages.get(SERVICE_TWITTER));
			}
			else
			{
				i.putExtra(Intent.EXTRA_TEXT, "http://company.example");
			}
		}
		else
		{
			if (messages.containsKey(SERVICE_GENERAL))
			{
				i.putExtra(Intent.EXTRA_TEXT, messages.get(SERVICE_GENERAL));
			}
			else
			{
				i.putExtra(Intent.EXTRA_TEXT, "Acme - The Mobile Health Revolution Has Begun");
			}
		}

		i.setComponent(name);
		
		// The listener is called without a null check, so it must have been set through
		// setOnShareListener.
		if (!shareFacebook)
			onShareListener.onItemShare(i, activity.applicationInfo.packageName, activity.name);
	}
	
	// Listener implementation
	private OnShareListener onShareListener;

	public static interface OnShareListener
	{
		public void onItemShare(Intent i, String packageName, String className);
	}

	public void setOnShareListener(OnShareListener onShareListener)
	{
		this.onShareListener = onShareListener;
	}
	
	/**
	 * Quick Adapter Utility Class
	 */
	private static class AppAdapter extends BaseAdapter
	{
		private PackageManager pm = null;
		List<ResolveInfo> apps;
		Context context;

		AppAdapter(Context context, PackageManager pm, List<ResolveInfo> apps)
		{
			super();
			this.pm = pm;
			this.apps = apps;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses a recycled row; this adapter only ever creates ShareListItem views, so the
			// cast holds.
			ShareListItem item = (ShareListItem) convertView;

			if (item == null)
			{
				item = newView(parent);
			}

			// Icon and label are loaded from the PackageManager each time a row is bound.
			item.icon.setImageDrawable(getItem(position).loadIcon(pm));
			item.title.setText(getItem(position).loadLabel(pm));

			return item;
		}

		private ShareListItem newView(ViewGroup parent)
		{
			ShareListItem item = new ShareListItem(context);
			return item;
		}

		@Override
		public int getCount()
		{
			return apps.size();
		}

		@Override
		public ResolveInfo getItem(int position)
		{
			return apps.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The position doubles as the id, since the list is fixed once it is built.
			return position;
		}

		private static class ShareListItem extends LinearLayout
		{
			public ImageView icon;
			public TextView title;

			public ShareListItem(Context context)
			{
				super(context);

				icon = new ImageView(context);
				// Square 44 dp icon, converted to pixels.
				icon.setLayoutParams(new LinearLayout.LayoutParams(Utils.getInstance(getContext()).dp2px(44), Utils.getInstance(getContext()).dp2px(44)));
				title = new TextView(context);
				title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER_VERTICAL;
				title.setLayoutParams(params);

				this.addView(icon);
				this.addView(title);

				this.setOrientation(HORIZONTAL);

				int pad = Utils.getInstance(getContext()).dp2px(5);
				this.setPadding(pad, pad, pad, pad);

				// Rows need AbsListView layout params to sit inside the ListView at full width.
				this.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			}
		}
	}

}
