/*
 * Shows the workout programs as swipeable cards and sends each tap either to program settings or
 * to the premium purchase screen. onCreateView inflates the layout once and reuses it, loads the
 * discount banner, and when online asks the API for programs. The success callback fills
 * mDataPrograms and queues every card image that is not yet in the cache; it then either downloads
 * them on a background task or builds the pager at once. refreshPager must not run before
 * mDataPrograms is set, because the adapter's count reads its size. An unsubscribed tap stores
 * mSelectedProgram before the purchase screen opens, and purchaseComplete reads it when that
 * screen returns RESULT_CODE.
 */
package com.tellalio.android.argus.workoutplan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanProgramsRequest;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.DialogUtils;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.utils.reachability.InternetReachabilityManager;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgram;
import com.tellalio.android.argus.workoutplan.globals.ProgramEngine;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansManager;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansPreferences;
import com.tellalio.android.argus.workoutplan.picasso.CacheTransformation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlanRecommendationFragment extends BaseFragment {
    private ViewPager mViewPager;
    private ProgramImageAdapter mProgramImageAdapter;
    /**
     * Null until the program request succeeds; it is rebuilt on each success and holds the
     * programs in server order, which is also the page order.
     */
    private ArrayList<DataProgram>      mDataPrograms;
    /**
     * Set only when an unsubscribed user taps a card; purchaseComplete picks its branch on whether
     * this is null.
     */
    private DataProgram mSelectedProgram;
    /**
     * Root view kept across onCreateView calls so the fragment's page state survives recreation of
     * its view.
     */
    private View view;
    private ImageView mDiscountImg;
    /**
     * Serves both as the request code passed to startActivityForResult and as the result code that
     * onActivityResult treats as a completed purchase.
     */
    private static final int RESULT_CODE = 1002;
    private static final String SUBSCRIBED = "subscribed";
    private static String LOG_TAG = PlanRecommendationFragment.class.getSimpleName();


    /**
     * Card images missing from the cache, as file name and URL pairs; a new list is made on each
     * program request success.
     */
    private ArrayList<ExercisePackage> mQueue;
    /**
     * Null means no dialog is tracked; showDialog and clearDialog use this to share one dialog
     * between the API call and the image download.
     */
    private ProgressDialog      mProgressDialog;
    /**
     * Last selected pager page; it outlives the pager's adapter and is reapplied in refreshPager.
     */
    private int mFocusedPage = 0;

    public static final String WORKOUTPLAN_SELECTED = "workoutplan_selected";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so the cached view is detached from its old container
        // before it is returned again. If it has no parent, a new view is inflated and the old one
        // is dropped.
        if(view!=null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
                return view;
            }
        }
        view = inflater.inflate(R.layout.fragment_recommendation_pager_layout, null);
        initBackArrow();

        TextView getallImgbtn = (TextView) view.findViewById(R.id.getAllImg);
        mDiscountImg = (ImageView) view.findViewById(R.id.discountImg);

        // Load image from file or download from Internet
        getDiscountImages();

        // Programs are fetched only when online; offline the pager never gets an adapter, so no
        // cards appear.
        if(InternetReachabilityManager.isOnline()) {
            getPrograms();
        }
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // On first creation the pager has no adapter yet, so this only records the page;
        // refreshPager sets mFocusedPage again once the adapter exists.
        if(mFocusedPage < 1) mViewPager.setCurrentItem(0);
        else mViewPager.setCurrentItem(mFocusedPage);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int position, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // Remembered so that scroll-state changes and later adapter rebuilds return to
                // this page.
                mFocusedPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Each change of scroll state snaps the pager to the last selected page. A drag
                // that ends between pages therefore settles on the page most recently reported by
                // onPageSelected.
                mViewPager.setCurrentItem(mFocusedPage);
            }
        });
        mDiscountImg.setOnClickListener(new View.OnClickListener() {
            private static final String DISCOUNT_BUTTON = "Discount Button";

            @Override
            public void onClick(View clickedView) {
                // The button name is logged before the purchase screen opens; the discount banner
                // and the get-all button lead to the same flow.
                WorkoutPlansManager.getInstance().addToLog(DISCOUNT_BUTTON, false);
                selectSubscription();
            }
        });

        getallImgbtn.setOnClickListener(new View.OnClickListener() {
            private static final String GET_ALL_BUTTON = "Get All Button";

            @Override
            public void onClick(View v) {
                WorkoutPlansManager.getInstance().addToLog(GET_ALL_BUTTON, false);
                selectSubscription();
            }
        });

        // Subscribed users see neither purchase entry point; the cards still show, with the unlock
        // icon.
        if(WorkoutPlansPreferences.getInstance().isSubscribed()){
            mDiscountImg.setVisibility(View.GONE);
            getallImgbtn.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     *  Sets up the toolbar back arrow, which closes the activity
     */
    private void initBackArrow()
    {
        CenteredCustomFontView arrow = (CenteredCustomFontView) view.findViewById(R.id.toolbar_back_arrow);
        arrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left"));
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode is compared: any result equal to RESULT_CODE clears the pending-receipt
        // flag and completes the purchase, whatever the request code or data.
        if (resultCode==RESULT_CODE) {
            WorkoutPlansPreferences.getInstance().setPendingReceipt(false);
            purchaseComplete();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    void selectSubscription() {
        // The WORKOUTPLAN_SELECTED extra is set to true; the outcome comes back through
        // onActivityResult.
        Intent i = new Intent(PlanRecommendationFragment.this.getParent(), PremiumPurchaseActivity.class);
        i.putExtra(WORKOUTPLAN_SELECTED,true);
        startActivityForResult(i, RESULT_CODE);
    }

    /**
     * Both branches store SUBSCRIBED as true in the app's private preferences. With a selected
     * program, free-play mode is turned off, that program is stored in the user settings and
     * program settings are pushed. With none, free-play mode is turned on, the stored program is
     * cleared, the activity finishes and WorkoutPlansManager.reloadPlan is set.
     */
    void purchaseComplete() {
        try {
            WorkoutPlansManager.getInstance().addToLog( getString(R.string.purchaseLogMsg), false );
            WorkoutPlansManager.getInstance().LogEvent();
            // mSelectedProgram is non-null only when the purchase started from a locked program
            // card, and null when it started from the banner or the get-all button.
            if(mSelectedProgram != null) {
                // show program settings fragment
                SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.PREFS_NAME),Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(SUBSCRIBED, true);
                editor.apply();
                // Switch mode
                WorkoutPlansPreferences.getInstance().setFreePlayMode(false);
                // The settings are read, changed and written back as a whole, so the new program
                // persists only through setTPUserSettings.
                TPUserSettings dicSettings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
                dicSettings.setProg(mSelectedProgram);
                WorkoutPlansPreferences.getInstance().setTPUserSettings(dicSettings);
                // Show program settings
                ProgramSettingsFragment frag = new ProgramSettingsFragment();
                frag.setPlannedProgram(true);
                getParent().push(frag, true);
            } else {
                // set sharedpreferences for subscribed
                SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.PREFS_NAME), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(SUBSCRIBED, true);
                editor.apply();
                // Switch mode
                WorkoutPlansPreferences.getInstance().setFreePlayMode(true);
                TPUserSettings dicSettings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
                dicSettings.setProg(null);
                WorkoutPlansPreferences.getInstance().setTPUserSettings(dicSettings);
                getActivity().finish();
                // The flag is set after finish() has been called; finish only schedules the
                // activity to close, so this line still runs.
                WorkoutPlansManager.reloadPlan = true;
            }

        } catch(Exception e) {
            Log.e(LOG_TAG, "JSONException on purchaseComplete: ", e);
        }
    }

    /**
     * A dialog is created only when none is tracked, so calling this from getPrograms and again
     * from the download task's onPreExecute shows a single dialog.
     */
    private void showDialog() {
        if(mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.show();
            mProgressDialog.setCancelable(false);
        }
    }

    /**
     * The field is reset only when the dialog was showing, which lets showDialog create a new
     * dialog afterwards.
     */
    private void clearDialog() {
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Shows the loading dialog, then requests the program list asynchronously. Success either
     * starts a download of the missing card images or builds the pager directly. Failure clears
     * the dialog and shows an error alert.
     */
    void getPrograms() {
       showDialog();
       API.getInstance().asyncCallRequest(
                 new WorkoutPlanProgramsRequest(),
                 new API.OnAPIAsyncResponse<List<DataProgram>>() {
                     @Override
                     public void onAPIRequestSuccess(APIRequest<List<DataProgram>> request, List<DataProgram> response) {
                         try {
                             // The response can arrive after the fragment has been detached or its
                             // activity is finishing; in that case the result is dropped, and so
                             // is the dialog dismissal.
                             if (ContextUtils.isAttachedToNotFinishing(PlanRecommendationFragment.this)) {
                                 clearDialog();
                                 mDataPrograms = new ArrayList<>();
                                 mQueue = new ArrayList<>();
                                 for (int i = 0; i < response.size(); i++) {
                                     DataProgram prog = response.get(i);
                                     mDataPrograms.add(prog);
                                     // Only programs with a programImage value and a non-null
                                     // parent are checked against the cache; the value itself is
                                     // not read, and the card name comes from programName.
                                     if (prog.programImage != null && getParent() != null) {
                                         // Spaces become underscores, so a program named "Full
                                         // Body" maps to "Full_Body-Card.png". The adapter builds
                                         // the same name to load the card from the cache.
                                         String fileName = prog.programName.replace(" ", "_") + "-Card.png";
                                         File fl = WorkoutPlanCache.loadFromCache(prog.programName.replace(" ", "_") + "-Card.png", getParent());
                                         if (!fl.exists()) {
                                             // The URL is the card folder, a separator and the
                                             // same file name, so the downloaded file and the
                                             // cache lookup share one name.
                                             String url = "https://images.example/workout_programs/program-intro-cards" + File.separator + fileName;
                                             addToDownloadQueue(fileName, url);
                                         }
                                     }
                                 }
                                 Log.i(LOG_TAG, "mQueue size is :" + String.valueOf(mQueue));
                                 // When every card is already cached, the pager is built at once
                                 // without a background task.
                                 if (mQueue.size() > 0) {
                                     if (InternetReachabilityManager.isOnline()) {
                                         DownloadProgramImages task = new DownloadProgramImages();
                                         // The thread-pool executor lets this download run
                                         // alongside other AsyncTasks instead of waiting in the
                                         // serial queue.
                                         task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList[]{mQueue});
                                     } else {
                                         // Offline with missing cards: only a toast is shown, the
                                         // pager is not built, and the loading dialog was already
                                         // cleared.
                                         ToastUtils.makeInfoToast(getActivity(),
                                                 getString(R.string.message), Toast.LENGTH_LONG).show();
                                     }
                                 } else {
                                     refreshPager();
                                 }
                             }
                         } catch (Exception ex) {
                             Log.w(LOG_TAG, "Exception  inside onAPIRequestSuccess - while getPrograms ", ex);
                         }
                     }

                     @Override
                     public void onAPIRequestFailure(APIRequest<List<DataProgram>> request, APIException exception) {
                         Log.w(LOG_TAG, "Exception", exception);
                         try {
                             if (ContextUtils.isAttachedToNotFinishing(PlanRecommendationFragment.this)) {
                                 clearDialog();
                                 DialogUtils.showAlertDialog(getString(R.string.errorTitle),
                                         getString(R.string.errorMsg), getActivity());
                             }
                         } catch (Exception e) {
                             Log.w(LOG_TAG, "Exception in onAPIRequestFailure - APIRequest<ArrayList<DataProgram>>  ", e);
                         }
                     }
                 });
    }

    /**
     * Each call makes a new adapter over the current mDataPrograms. Setting the offscreen limit to
     * the page count keeps every card page alive; with five programs, all five stay attached. Side
     * padding with clipToPadding off lets the neighbouring cards show at the edges.
     */
    void refreshPager() {
        Log.i(LOG_TAG, "Inside refreshPager ");
        mProgramImageAdapter = new ProgramImageAdapter();
        mViewPager.setAdapter(mProgramImageAdapter);
        mViewPager.setCurrentItem(mFocusedPage);
        mViewPager.setOffscreenPageLimit(mProgramImageAdapter.getCount());
        mViewPager.setClipToPadding(false);
        mViewPager.setPadding(getResources().getDimensionPixelOffset(R.dimen.workoutprograms_padding),
                0, getResources().getDimensionPixelOffset(R.dimen.workoutprograms_padding), 0);
    }

    /**
     * Must run only after mQueue has been created in the program request's success handler.
     */
    void addToDownloadQueue(String fileName, String url) {
        mQueue.add(new ExercisePackage(fileName, url));
        Log.i(LOG_TAG, "queue size : " + mQueue.size());
    }

    @Override
    public boolean onBackPressed()
    {
        // Back closes the whole hosting activity, not just this fragment.
        getActivity().finish();
        return super.onBackPressed();
    }

    /**
     * Logs "Program:" followed by the selected program's name; mSelectedProgram must already be
     * set, as it is by the card click just before this call.
     */
    void selectPlan() {
        WorkoutPlansManager.getInstance().addToLog(
                String.format("Program:%s", mSelectedProgram.programName), false);
    }

    /**
     * Stores the program in the user settings, leaves free-play mode and pushes program settings
     * in planned mode. Any exception is logged, and the navigation then does not happen.
     */
    void setProgram(DataProgram prog) {
        try {
            TPUserSettings dicSettings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
            dicSettings.setProg(prog);
            WorkoutPlansPreferences.getInstance().setTPUserSettings(dicSettings);
            WorkoutPlansPreferences.getInstance().setFreePlayMode(false);
            ProgramSettingsFragment frag = new ProgramSettingsFragment();
            frag.setPlannedProgram(true);
            getParent().push(frag, true);
        } catch (Exception e) {
            Log.e(LOG_TAG, "JSONException while setProgram", e);
        }
    }

    /**
     * Downloads the queued program images into the cache
     */
    private class DownloadProgramImages extends AsyncTask<ArrayList<ExercisePackage>, Integer, ArrayList<ExercisePackage>> {
        /**
         * Downloads the queued images one after another. Each bitmap is saved under the path built
         * from its file name and imagesPath. An IOException on one file is logged and the loop
         * moves on to the next, and the same list is returned.
         */
        @Override
        protected ArrayList<ExercisePackage> doInBackground(ArrayList<ExercisePackage>... params) {
            // Files to download
            ArrayList<ExercisePackage> packages = params[0];
            int i = 0;
            total = packages.size();
            for(ExercisePackage pkg : packages) {
                i++;
                try {
                    Bitmap bitmap = null;
                    // Picasso's get() blocks until the bitmap is loaded, which is why this runs in
                    // doInBackground and not on the main thread.
                    bitmap = PicassoHttps.getInstance().load(pkg.url).get();
                    if(bitmap != null) {
                        String dirPath = WorkoutPlanCache.getCachePath(pkg.fileName, imagesPath);
                        WorkoutPlanCache.saveToCache(bitmap, dirPath);
                    }
                } catch (IOException e) {
                    Log.w(LOG_TAG, "Exception while load image: ", e);
                }
            }
            return packages;
        }
        int total = 0;
        /**
         * Read in onPreExecute, which runs on the main thread while the fragment can still resolve
         * resources, and then used by doInBackground.
         */
        String imagesPath;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            imagesPath = getString(R.string.programs_images_path);
            showDialog();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            clearDialog();
        }

        @Override
        protected void onPostExecute(ArrayList<ExercisePackage> result) {
            // The dialog is cleared in every case, but the pager is rebuilt only if the fragment
            // is still attached and its activity is not finishing.
            clearDialog();
            if (ContextUtils.isAttachedToNotFinishing(PlanRecommendationFragment.this)) {
                refreshPager();
            }
        }
    }

    /**
     * Uses the cached banner file when it exists. Otherwise, when online, it loads the banner from
     * the network with a CacheTransformation given the same file name; offline it shows a toast
     * and the banner stays empty.
     */
    void getDiscountImages() {
        String name = "discount_banner.png";
        File fl = WorkoutPlanCache.loadFromCache(name, getParent());
        if(fl.exists()) {
            PicassoHttps.getInstance().load(fl).into(mDiscountImg);
        } else {
            if(InternetReachabilityManager.isOnline()) {
                PicassoHttps.getInstance().load("https://images.example/workout_programs/program-purchase-instantfitness/discount_banner.png")
                        .transform(new CacheTransformation(name)).into(mDiscountImg);
            } else {
                ToastUtils.makeInfoToast(getParent(), getString(R.string.internet_required), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * One page per program in mDataPrograms; each page shows the cached card image and a lock or
     * unlock icon chosen by subscription state.
     */
    private class ProgramImageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mDataPrograms.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(final ViewGroup view, final int position) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.cell_tp_recommendation_program, view, false);
            DataProgram dataProgram = mDataPrograms.get(position);
            ImageView mainImg =  (ImageView) v.findViewById(R.id.mainImg);
            // The card is loaded from the cache file named like the download in getPrograms; if
            // the download failed, the file will not exist and the image stays empty.
            PicassoHttps.getInstance().load(WorkoutPlanCache.loadFromCache(dataProgram.programName.replace(" ", "_") + "-Card.png", getParent())).into(mainImg);
            ImageView lockImg =  (ImageView) v.findViewById(R.id.lockImg);
            // The icon reflects subscription state when the page is created. Pages are all kept
            // offscreen, so they are not re-created when this state changes.
            if(WorkoutPlansPreferences.getInstance().isSubscribed()){
                Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.card_unlock, view.getContext().getTheme());
                lockImg.setImageDrawable(drawable);
            }
            else {
                Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.card_lock, view.getContext().getTheme());
                lockImg.setImageDrawable(drawable);
            }
            mainImg.setOnClickListener(new View.OnClickListener() {
                private static final String PROGRAM_CARD = "Program Card";

                @Override
                public void onClick(View clickedView) {
                    WorkoutPlansManager.getInstance().addToLog(PROGRAM_CARD, false);
                    // The program is looked up by position when the click happens, from whatever
                    // mDataPrograms holds at that time.
                    final DataProgram prog = mDataPrograms.get(position);
                    // Subscribed with an active program: the same serverId (compared ignoring
                    // case) gets the restart alert, a different one gets the change-program alert.
                    // Subscribed with none: the program is set directly. Not subscribed: the
                    // program is remembered and the purchase screen opens.
                    if(WorkoutPlansPreferences.getInstance().isSubscribed()) {
                        if(WorkoutPlansManager.getInstance().getProgram() != null) {
                            if(WorkoutPlansManager.getInstance().getProgram().serverId.equalsIgnoreCase(prog.serverId)) {
                                showAlertDialog(getString(R.string.alertTitle), getString(R.string.alertMsg), prog);
                            } else {
                                showAlertDialog(getString(R.string.changeProgramTitle), getString(R.string.changeProgramMsg), prog);
                            }
                        } else {
                            setProgram(prog);
                        }
                    } else {
                        mSelectedProgram = prog;
                        selectPlan();
                        selectSubscription();
                    }
                }
            });
            view.addView(v);
            return v;
        }

        /**
         * The dialog can only be closed with its buttons. Yes cancels the current program through
         * ProgramEngine and then calls setProgram whether the cancellation succeeds or fails; No
         * just closes the dialog.
         */
        private void showAlertDialog(String title, String message, final DataProgram program) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(title).setMessage(message)
                    .setCancelable(false).setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ProgramEngine.getInstance().cancelProgram(new ProgramEngine.SubscriptionListener() {
                        @Override
                        public void success(boolean success) {
                            setProgram(program);
                        }

                        @Override
                        public void failure(Exception error) {
                            setProgram(program);
                        }
                    });
                }
            }).setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the page view returned by instantiateItem, so it can be removed
            // directly.
            container.removeView((View) object);
        }
    }

    /**
     * One queued card image: the cache file name and the URL it is downloaded from.
     */
    private class ExercisePackage {
        public String fileName;
        public String url;
        public ExercisePackage(String fName, String furl) {
            fileName = fName;
            url = furl;
        }
    }

}
