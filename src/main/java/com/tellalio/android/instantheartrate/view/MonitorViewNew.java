/*
 * Builds the heart-rate monitor screen from a full-size MeasuringProgress background, the bpm LCD
 * view, a status label above it, two stacked heart images beside it and a GraphTwo below it. init
 * adds the children in drawing order, so later children paint over earlier ones. onLayout places
 * each child at fixed fractions of the group's width and height around its center, and only when
 * the bounds change. onBeat shows the red heart over the grey one and posts heartAnimRunnable to
 * hide it again 200 ms later.
 */
package com.tellalio.android.instantheartrate.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.common.graph.GraphTwo;

public class MonitorViewNew extends ViewGroup {
    private static final String LOG_TAG = "MonitorViewNew";
	/*Elems*/

	public TextView statusLabel;

	public MeasuringProgress monitorBg;
	public MonitorViewLCD lcd;
	public GraphTwo graph;
	private Point center;

	private ImageView heart;
	private ImageView heartRed;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this view, so
	 * delayed runnables run on that thread.
	 */
	Handler handler = new Handler();
	private Runnable heartAnimRunnable = new Runnable() {
		@Override
		public void run() {
			heartRed.setVisibility(View.GONE);
		}
	};

	private Animation heartAnimation;
	private int w;
	private int h;

	/**
	 * Each beat posts a new hide runnable without removing earlier ones, so with beats less than
	 * 200 ms apart an earlier post can hide the red heart sooner than 200 ms after the latest
	 * beat.
	 */
	public void onBeat(){
		heartRed.setVisibility(View.VISIBLE);
		handler.postDelayed(heartAnimRunnable,200);
	}

	public MonitorViewNew(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MonitorViewNew(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MonitorViewNew(Context context) {
		super(context);
		init();
	}

    @TargetApi(21)
    public MonitorViewNew(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
	 * Add all our view elements and background image.
	 */
	private void init(){
		// Adding order sets drawing order: the background goes first so it stays behind, and
		// heartRed is added after heart so it covers it when visible.
		monitorBg = new MeasuringProgress(getContext());
		addView(monitorBg);

		lcd = new MonitorViewLCD(getContext());
		addView(lcd);

		statusLabel = new TextView(getContext());
		statusLabel.setText("");
		statusLabel.setGravity(Gravity.CENTER);
		statusLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
		statusLabel.setTypeface(Typeface.DEFAULT_BOLD);
		statusLabel.setTextColor(Color.rgb(100,114,134));
		addView(statusLabel);

		initHearts();

		graph = new GraphTwo(getContext());
		addView(graph);
	}

	/**
	 * Resize and place our views correctly
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// When the bounds are unchanged nothing is repositioned, and w, h and center keep their
		// values from the last change.
		if(changed){
			w = r - l;
			h = b - t;

			center = new Point(w/2, h/2);
			
			// getWidth and getHeight already equal r - l and b - t here, because layout sets the
			// frame before calling onLayout.
			monitorBg.layout(0,0, this.getWidth(), this.getHeight());

			float sizePerc = 0.10294118f;
			float lcdScreenSizePerc = 0.16176471f;
			int arrowOffset = (int) -5;
			// For a 680 x 680 view the center is (340, 340), and 0.10294118 * 680 = 70 and
			// 0.16176471 * 680 = 110. The LCD spans x 195..405 (two units left of center, one
			// right, shifted by -5) and y 285..395.
			lcd.layout((int) (center.x-sizePerc*w*2+arrowOffset), (int) (center.y-lcdScreenSizePerc*h/2), (int) (center.x+sizePerc*w+arrowOffset), (int) (center.y+lcdScreenSizePerc*h/2));
			float slSizePercW = 0.3529412f;
			float slSizePercH = 0.16176471f;
			// The label is 240 px wide (220..460 at 680). Its bottom sits 110 / 2.6 ≈ 42 px above
			// center (y 297) and its top 110 px higher (y 187), so it slightly overlaps the LCD's
			// top.
			statusLabel.layout((int)(center.x-slSizePercW*w/2), (int)(center.y-(lcdScreenSizePerc*h/2.6)-(slSizePercH*h)), (int)(center.x+slSizePercW*w/2), (int)(center.y-lcdScreenSizePerc*h/2.6));
			statusLabel.measure((int)(slSizePercW*w), (int)(slSizePercH*h));

			// The heart edge is 45% of the LCD height: 110 * 0.45 = 49.5, truncated to 49. Both
			// hearts get identical bounds at the LCD's right edge (x 408, y 286 at 680), so the
			// red one sits exactly on the grey one.
			int heartSize = (int) ((lcdScreenSizePerc*h)*0.45);
			heart.layout((int)(center.x+sizePerc*w)-2, (int)(center.y-lcdScreenSizePerc*h/2)+1, (int)(center.x+sizePerc*w)-2+heartSize, (int)(center.y-lcdScreenSizePerc*h/2)+1+heartSize);
			heartRed.layout((int)(center.x+sizePerc*w)-2, (int)(center.y-lcdScreenSizePerc*h/2)+1, (int)(center.x+sizePerc*w)-2+heartSize, (int)(center.y-lcdScreenSizePerc*h/2)+1+heartSize);

			float graphSizePercW = 0.29411766f;
			float graphSizePercH = 0.14705883f;
			float graphScale = 0.8f;

			// At 680 the graph spans x 240..440. Its top sits 1.2 half-LCD-heights below center
			// (340 + 66 = 406), and its bottom 80 px (0.14705883 * 680 * 0.8) below the LCD's
			// bottom at 395, giving 475.
			graph.layout((int) (center.x-(graphSizePercW*w)/2), (int) (center.y+lcdScreenSizePerc*h/2*1.2), (int)(center.x+(graphSizePercW*w)/2), (int) (center.y+lcdScreenSizePerc*h/2+ (graphSizePercH * h * graphScale) ));
		}
	}

	/**
	 * The grey heart stays visible throughout; the red one starts GONE and is toggled only by
	 * onBeat and heartAnimRunnable.
	 */
	private void initHearts()
	{
		heart = new ImageView(getContext());
		heart.setImageResource(R.drawable.heart);
		heart.setScaleType(ScaleType.FIT_XY);
		heart.setTag("heart_button");
		heart.setVisibility(VISIBLE);
		heartRed = new ImageView(getContext());
		heartRed.setImageResource(R.drawable.heart_red);
		heartRed.setScaleType(ScaleType.FIT_XY);
		heartRed.setTag("heart_button_red");
		heartRed.setVisibility(GONE);
		addView(heart);
		addView(heartRed);
	}
}
