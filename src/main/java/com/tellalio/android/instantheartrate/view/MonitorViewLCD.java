/*
 * Shows a number as right-aligned text in a typeface loaded from assets, scaled to fill the view.
 * The view holds a single TextView child, created in init and starting at "00"; callers set its
 * text directly through the public field. onLayout sizes that child from the group's height on
 * every layout pass, replacing the size set in init. setDim switches the text between the two
 * color fields and skips the call when the state has not changed.
 */
package com.tellalio.android.instantheartrate.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.instantheartrate.utils.Utils;

/**
 * Custom view that shows the bpm value in an LCD-like font.
 * @see com.tellalio.android.instantheartrate.view.MonitorViewNew
 */
public class MonitorViewLCD extends ViewGroup {

	//*bpm TextViews*/
	public TextView lcd;
	TextView lcdBack;

	//*Custom font for above TextViews*/
	Typeface lcdFont;

	//*Current dim state of the lcd TextView*/
	boolean isDim = false;

	/*Colors that describe the color states*/
	int colorOn = Color.argb(255, 255, 255, 255);
	int colorDim = Color.argb(255, 255, 255, 255);
	int colorBack = Color.argb(25, 255, 255, 255);

	public MonitorViewLCD(Context context) {
		super(context);
		init();
	}

	public MonitorViewLCD(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MonitorViewLCD(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

    @TargetApi(21)
    public MonitorViewLCD(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Each constructor ends here; the string resource gives the asset path of the font. The
     * dp-based text size set below only lasts until the first onLayout.
     */
    void init(){
		lcdFont = TextUtils.loadTypefaceFromAssets(getContext(), getResources().getString(R.string.font_path_textmeone_regular));

		lcd = new TextView(getContext());
		lcd.setTypeface(lcdFont);
		lcd.setText("00");
		lcd.setTextSize(Utils.getInstance(getContext()).dp2px(50));
		lcd.setTextColor(colorOn);
		lcd.setGravity(Gravity.RIGHT);
		addView(lcd);
    }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		float tf = 0.3f;
		float fonsizemultiplier = 1.28f;
		// The child starts 30% of the height above the group's top edge, which shifts the glyphs
		// upward; for a height of 100 it spans -30 to 100, so it is 130 pixels tall.
		lcd.layout(0, -(int) ((b-t)*tf), r - l, b - t);
		// Unit 0 is TypedValue.COMPLEX_UNIT_PX, so a height of 100 gives a 128 px text size.
		lcd.setTextSize(0, (b-t)*fonsizemultiplier);
	}

	public void setDim(boolean b){
		// isDim records the last state applied, so repeated calls with the same value leave the
		// color alone.
		if(b!=isDim){
			lcd.setTextColor(b?colorDim:colorOn);
			isDim = b;
		}
	}

	public void blink(int time){
	}
}
