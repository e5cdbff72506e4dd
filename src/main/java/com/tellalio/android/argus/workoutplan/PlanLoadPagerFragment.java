/*
 * Draws one pager page for a program: three fixed exercise frames from the app's assets, each with
 * a border transformation, plus the program's banner read from WorkoutPlanCache. newInstance puts
 * the page position in the arguments bundle and keeps the program in a field. Tapping the banner
 * opens PlanRecommendationActivity and writes two log entries through WorkoutPlansManager.
 */
package com.tellalio.android.argus.workoutplan;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.utils.picasso.BitmapBorderTransformation;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.ImageViewTarget;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgram;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansManager;

public class PlanLoadPagerFragment extends BaseFragment{

	private static final String TAG = PlanLoadPagerFragment.class.getSimpleName();
	

	/**
	 * Argument key under which newInstance stores the page position.
	 */
	private static final String NUM = "num";
	/**
	 * Has to match the suffix PlanFreePlanFragment uses when it caches banners, or the lookup
	 * names a file that was never saved.
	 */
	private static final String BANNER_FORMAT = "-Banner.png";
	private DataProgram mDataProgram;
	private ImageViewTarget mImageViewTarget;
	private ImageViewTarget mImageViewTarget1;
	private ImageViewTarget mImageViewTarget2;
	private ImageViewTarget mImageViewTarget3;

	/**
	 * Asset URIs of still frames shown on every page, whatever the program.
	 */
	private static final String ASSETS_FILEPATH_HIGHT_KNEE = "file:///android_asset/video_frames/girl-Bodyweight High Knees - Loop_0.jpg";
	private static final String ASSETS_FILEPATH_BODYWEIGHT_PUSHUPS = "file:///android_asset/video_frames/boy-Bodyweight Pushup (Floor_Regular Grip_Crossed Leg_Left) - Loop_0.jpg";
	private static final String ASSETS_FILEPATH_BODYWEIGHT_SQUAT = "file:///android_asset/video_frames/girl-Bodyweight Squat (Cossack_Left) - Loop_0.jpg";

	public PlanLoadPagerFragment(){

	}

	public void setValue(DataProgram dp){
		this.mDataProgram = dp;
	}
	public DataProgram getValue(){
		return mDataProgram;
	}

	/**
	 * Only the position goes into the bundle; the program is held in a field through setValue.
	 */
	public static  PlanLoadPagerFragment newInstance(int num,DataProgram dp) {

		PlanLoadPagerFragment frag = new  PlanLoadPagerFragment();

		// Supply num input as an argument.
		Bundle bundle = new Bundle();
		bundle.putInt(NUM, num);
		frag.setArguments(bundle);
		frag.setValue(dp);

		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.cell_plan_overview, container, false);

		ImageView ivGirl1 = (ImageView)view.findViewById(R.id.imgGirl1);
		mImageViewTarget = new ImageViewTarget(ivGirl1);
		PicassoHttps.getInstance().
		load(ASSETS_FILEPATH_HIGHT_KNEE)
		.transform(new BitmapBorderTransformation(15, 0))
		.into(mImageViewTarget);

		ImageView ivBoy = (ImageView)view.findViewById(R.id.imgBoy);
		mImageViewTarget1 = new ImageViewTarget(ivBoy);
		PicassoHttps.getInstance().
		load(ASSETS_FILEPATH_BODYWEIGHT_PUSHUPS)
		.transform(new BitmapBorderTransformation(15, 0))
		.into(mImageViewTarget1);

		ImageView ivGirl2 = (ImageView)view.findViewById(R.id.imgGirl2);
		mImageViewTarget2 = new ImageViewTarget(ivGirl2);
		PicassoHttps.getInstance().
		load(ASSETS_FILEPATH_BODYWEIGHT_SQUAT)
		.transform(new BitmapBorderTransformation(15, 0))
		.into(mImageViewTarget2);

		final DataProgram dataprogram = getValue();

		ImageView iv = (ImageView) view.findViewById(R.id.mainImg);
		// Without a program, the main image gets neither a banner nor a click handler.
		if (dataprogram != null) {
			mImageViewTarget3 = new ImageViewTarget(iv);
			
			// Same naming rule as on the download side: 'Core Blast' gives
			// 'Core_Blast-Banner.png'.
			String filePath = dataprogram.programName.replace(" ", "_")+BANNER_FORMAT;
			
			// Loads from the cache File rather than a URL, so the banner shows only once the
			// download has saved it.
			PicassoHttps.getInstance()
			 .load(WorkoutPlanCache.loadFromCache(filePath, getParent()))
			 .into(mImageViewTarget3);
			
			
			
			iv.setOnClickListener(new View.OnClickListener() {
				
				private static final String TAB_PRESSED = "Plan Tab Program Pressed";

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getActivity(),PlanRecommendationActivity.class);
					startActivity(intent);
					// Logs the tap first, then the program name formatted as Program:(name).
					WorkoutPlansManager.getInstance().addToLog(TAB_PRESSED, true);
					WorkoutPlansManager.getInstance().addToLog(String.format("Program:(%s)", dataprogram.programName), false);
				}
			});
		}
		return view;
	}
}
