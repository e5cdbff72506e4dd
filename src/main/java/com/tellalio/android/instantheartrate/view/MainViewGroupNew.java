/*
 * Root layout of the measuring screen. init stacks, in drawing order, a ViewFlipper, an overlay
 * with info and settings icons, and a learn-measure button. The flipper's first page is a
 * transparent group holding the preview VideoView and a MonitorViewNew. The icons and the button
 * start activities. onLayout positions these children itself around an anchor point fixed at the
 * first layout. The host must forward onResume and onPause to drive the go-premium presenter.
 */
package com.tellalio.android.instantheartrate.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.tellalio.android.argus.GoPremiumPresenter;
import com.tellalio.android.argus.R;
import com.tellalio.android.instantheartrate.info.InstantHeartRateInfoActivity;
import com.tellalio.android.argus.settings.InstantHeartRateSettingsActivity;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.instantheartrate.dsp.Sample;
import com.tellalio.android.instantheartrate.utils.Utils;

import java.util.HashMap;

public class MainViewGroupNew extends FrameLayout {

	public static class TabViews {

		/**
		 * Index of the transparent page; loadViews inserts it at position 0.
		 */
		public static final int VIEW_TRANSPARENT = 0;

	}

	private static final String LOG_TAG = "MainViewGroup";

	public ViewAnimator viewAnimator;

	private ViewGroup tabTransparent;

	/**
	 * Centre for the preview and the monitor, set once in the first onLayout and kept afterwards.
	 */
	private Point anchorPoint;

	/**
	 * -1 until the first onLayout sets it to 180 dp in pixels.
	 */
	private int monitorR = -1;

	/**
	 * Preview size in raw pixels, not scaled by density.
	 */
	int psw =  174;
	int psh = 144;

	public VideoView previewSurface;

	public View overlay;

	public MonitorViewNew monitor;

	private Activity act;

	/**
	 * Width and height are taken from the first layout with nonzero size and are not updated on
	 * later size changes.
	 */
	private int w;

	private int h;

    private GoPremiumPresenter mGoPremiumPresenter;

	public View learnMeasure;


    public MainViewGroupNew(Activity act) {
		super(act);
		this.act = act;
		init();
	}

	public MainViewGroupNew(Context context) {
        super(context);
        init();
    }

    public MainViewGroupNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MainViewGroupNew(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();

    }

    @TargetApi(21)
    public MainViewGroupNew(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }
	
	@SuppressWarnings("deprecation")
	private void init(){

		// Uses the inflater of the view's own context, so every constructor can reach here.
		LayoutInflater inflater=LayoutInflater.from(getContext());
		// FrameLayout draws children in the order they are added, so the overlay and the
		// learn-measure button added next draw above the flipper.
		viewAnimator = new ViewFlipper(getContext());
		addView(viewAnimator);

		addOverlay(inflater);

		// Inflated without a parent, so its layout params are set explicitly below.
		learnMeasure = inflater.inflate(R.layout.ihr_learn_measure, null);
		Button learnMeasurementLayout = (Button) learnMeasure.findViewById(R.id.learnMeasurement);
		learnMeasure.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		learnMeasurementLayout.setOnClickListener(launchActivity(InstantHeartRateInfoActivity.class));
		addView(learnMeasure);

		// Must come before the next lines, which add the preview and the monitor to the
		// tabTransparent created there.
		loadViews();

		previewSurface = new VideoView(getContext());
		tabTransparent.addView(previewSurface);

		monitor = new MonitorViewNew(getContext());
		tabTransparent.addView(monitor);

        // Relies on addOverlay having inflated overlay earlier in init.
        View goPremiumView = overlay.findViewById(R.id.image_go_premium);
        mGoPremiumPresenter = new GoPremiumPresenter(getContext(),goPremiumView);
    }

	/**
	 * Uses getContext rather than act, so it works from every constructor.
	 */
	@NonNull
	private <T extends Activity>  View.OnClickListener launchActivity(final Class<T> activityClass) {
		return new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), activityClass);
                getContext().startActivity(intent);
            }
        };
	}

	private void addOverlay(LayoutInflater inflater) {
		overlay = inflater.inflate(R.layout.ihr_overlay, null);
		View info = overlay.findViewById(R.id.img_info);
		info.setOnClickListener(launchActivity(InstantHeartRateInfoActivity.class));
		View settings = overlay.findViewById(R.id.img_settings);
		settings.setOnClickListener(launchActivity(InstantHeartRateSettingsActivity.class));
		addView(overlay);
	}

	private void loadViews() {
		// Its empty onLayout leaves its children unplaced; this class's onLayout positions the
		// preview and the monitor directly.
		tabTransparent = new ViewGroup(getContext()) {
			@Override
			protected void onLayout(boolean p_changed, int p_l, int p_t, int p_r, int p_b) {
			}
		};
		tabTransparent.setBackgroundColor(Color.TRANSPARENT);
		
		viewAnimator.addView(tabTransparent, 0);

	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		Log.d(LOG_TAG,String.format("w: %s | h: %s", MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec)));
		int msm_h=MeasureSpec.getMode(heightMeasureSpec);
		int msm_w=MeasureSpec.getMode(widthMeasureSpec);

		// Only maps mode constants to names for the debug log; measuring itself is left to
		// FrameLayout.
		HashMap<Integer,String> msm = new HashMap<Integer, String>();
		msm.put(MeasureSpec.AT_MOST,"AT_MOST");
		msm.put(MeasureSpec.EXACTLY,"EXACTLY");
		msm.put(MeasureSpec.UNSPECIFIED,"UNDEFINED"); //= 0

		Log.d(LOG_TAG, "msm_h: "+msm.get(msm_h));
		Log.d(LOG_TAG,"msm_w: "+msm.get(msm_w));

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}


	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		// Runs FrameLayout's layout first, then overrides the positions of the overlay, the
		// preview, the transparent page and the monitor.
		super.onLayout(changed, left, top, right, bottom);

		if (w == 0 || h == 0) {
			w = right - left;
			h = bottom - top;
		}
		int t = 0;
		int b = h;

		if (anchorPoint == null) {
			anchorPoint = new Point();
			anchorPoint.x = w / 2;
			// With w 1080, h 1920 and density 3, the anchor is (540, 870), which is 30 dp or 90 px
			// above the centre.
			anchorPoint.y = h / 2 - Utils.getInstance(getContext()).dp2px(30);
		}
		if (monitorR == -1) {
			monitorR = Utils.getInstance(getContext()).dp2px(180);
		}

		// The overlay moves 20 dp down only while the first page shows.
		if (viewAnimator.getDisplayedChild() == 0) {
			t += Utils.getInstance(getContext()).dp2px(20);
			overlay.layout(left, t, right, t + overlay.getMeasuredHeight());
		}

        // With that anchor, the 174 by 144 preview spans from (453, 798) to (627, 942).
        previewSurface.layout(
				anchorPoint.x - psw / 2,
				anchorPoint.y - psh / 2,
				anchorPoint.x + psw / 2,
				anchorPoint.y + psh / 2);

		// Both limits sit 50 dp above the bottom, and with viewAnimatorHeight fixed at 0 the first
		// branch is taken: 1920 minus 150 gives 1770.
		int topMost = b - Utils.getInstance(getContext()).dp2px(50);
		int adBottom = b - Utils.getInstance(getContext()).dp2px(50);
		int viewAnimatorHeight = 0;
		int animatorBottom;
		if (viewAnimatorHeight == 0) {
			animatorBottom = topMost;
		} else {
			animatorBottom = adBottom - viewAnimatorHeight;
		}
		// The top is 12 dp above the view's top, which is -36 px at density 3.
		layoutViews(left, Utils.getInstance(getContext()).dp2px(-12), right, animatorBottom);
		// Laid out last, as a square with side twice monitorR; at density 3 that side is 1080 px,
		// from (0, 330) to (1080, 1410).
		monitor.layout(
				anchorPoint.x - monitorR,
				anchorPoint.y - monitorR,
				anchorPoint.x + monitorR,
				anchorPoint.y + monitorR);
	}

	public void onResume() {
		mGoPremiumPresenter.onResume();
	}

	public void onPause() {
		mGoPremiumPresenter.onPause();
	}

	private void layoutViews(int l, int t, int r, int b) {
		tabTransparent.layout(l, t, r, b);
	}

	/**
	 * Formats each profile as comma-separated [t,v] pairs with v truncated: samples (100, 72.6)
	 * and (200, 75.1) give [100,72],[200,75]. Both arrays must be non-null.
	 */
	public void setBpm(int bpm, int framerate, boolean stable, Sample[] rrProfile, Sample[] bpmProfile) {

        StringBuffer sb = new StringBuffer();
        for (Sample s : rrProfile) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append("["+s.t+","+(int)s.v+"]");
        }

        StringBuffer sb2 = new StringBuffer();
        for (Sample s : bpmProfile) {
            if (sb2.length() > 0) {
                sb2.append(",");
            }
            sb2.append("["+s.t+","+(int)s.v+"]");
        }
	}



}
