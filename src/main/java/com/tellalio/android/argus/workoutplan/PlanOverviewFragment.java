/*
 * Shows the workout programs as a self-advancing image carousel above an embedded purchase web
 * page. When the view is built and the device is online, it fetches the program list through the
 * API and queues every banner image missing from the local cache. Those banners are downloaded on
 * a background task, and only then is the pager built; if none are missing, the pager is built at
 * once. A timer steps the pager every five seconds; it is cancelled on pause and rebuilt on
 * resume. The web page reports a version value back through a JavaScript bridge, and that value is
 * written to the plans manager's log.
 */
package com.tellalio.android.argus.workoutplan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanProgramsRequest;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.utils.reachability.InternetReachabilityManager;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgram;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlanOverviewFragment extends BaseFragment {

    private static String TAG = PlanOverviewFragment.class.getSimpleName();
    private static final String PROGRAM_PURCHASE_PATH = "program-purchase/purchase-large.html?date=";

    /**
     * Banners missing from the cache, rebuilt on each successful program response and passed whole
     * to the download task.
     */
    private ArrayList<ExercisePackage> mQueue;
    /**
     * Programs in response order; it backs the adapter's page count and the timer's bounds, and
     * stays null until the first successful response.
     */
    private ArrayList<DataProgram> mArrProg;
    /**
     * Non-null only once refreshPager has run, which onResume uses to decide whether to rebuild
     * the carousel.
     */
    private Timer mTimer;
    private ProgressDialog mProgressDialog;

    private int mFocusedPage = 0;
    /**
     * Index the timer steps from; the page listener also syncs it, so the carousel resumes from
     * wherever the user swiped.
     */
    private int mPageCount = 0;
    private boolean mForward = true;

    private ViewPager mVPager;

    /**
     * Root view kept across onCreateView calls so it can be handed back instead of being inflated
     * again.
     */
    private View view;

    private static final long DELAY = 5000;

    /**
     * Returns a new instance of this fragment.
     */
    public static PlanOverviewFragment newInstance() {
        PlanOverviewFragment frag = new PlanOverviewFragment();
        return frag;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuse the cached view while it is still attached to a parent, otherwise inflate a new one
        if (view != null) {
            // A View can have only one parent, so the cached root is detached from its old
            // container before being returned; nothing below is set up again on that path.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
                return view;
            }
        }
        view = inflater.inflate(R.layout.fragment_pager_layout, null);

        RelativeLayout fragSettings = (RelativeLayout) view.findViewById(R.id.fragment_wp_settings);

        fragSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgramSettingsFragment frag = new ProgramSettingsFragment();
                getParent().push(frag, true);
            }
        });

        initBackArrow();

        // Offline, no programs are requested, so the pager gets no adapter and the timer never
        // starts.
        if (InternetReachabilityManager.isOnline())
            getPrograms();
        final WebView webView = (WebView) view.findViewById(R.id.webView);
        // The current Date.toString() becomes the date query value, so loads made at different
        // times request different URLs.
        webView.loadUrl("https://images.example/workout_programs/" + PROGRAM_PURCHASE_PATH + new Date().toString());

        mVPager = (ViewPager) view.findViewById(R.id.viewpager);
        mVPager.setCurrentItem(0);
        // onPageSelected records the page, and the scroll-state callback snaps the pager to it and
        // copies it into mPageCount.
        mVPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mFocusedPage = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // This runs on every scroll-state change, including those caused by the timer's
                // smooth scrolls.
                mVPager.setCurrentItem(mFocusedPage);
                mPageCount = mFocusedPage;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        JavaScriptInterface javaInterface = new JavaScriptInterface();
        // The bridge is exposed to page scripts as window.HTMLOUT, the name the injected script
        // below calls.
        webView.addJavascriptInterface(javaInterface, "HTMLOUT");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // A finished URL containing "#start" opens the recommendation screen, then reads
                // the page's 'version' element and passes its value to someCallback.
                if (url.contains("#start")) {
                    Intent intent = new Intent(getActivity(), PlanRecommendationActivity.class);
                    startActivity(intent);
                    String js = ("javascript:"
                            + "( function () { "
                            + "var version = document.getElementById('version').value; "
                            + "window.HTMLOUT.someCallback(version); "
                            + "} ) ()");

                    // Loading a javascript: URL runs the script inside the current page rather
                    // than navigating away.
                    webView.loadUrl(js);
                }
            }

        });

        return view;
    }

    /**
     * Initializes the toolbar back arrow
     */
    private void initBackArrow() {
        CenteredCustomFontView arrow = (CenteredCustomFontView) view.findViewById(R.id.toolbar_back_arrow);
        arrow.setText(MaterialDesignIconMap.getInstance().get("arrow_left"));
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow closes the whole host activity rather than popping this fragment.
                getActivity().finish();
            }
        });
    }

    private void showDialog() {
        // An existing dialog blocks a second one, so nested showDialog calls do not stack; it is
        // made non-cancelable, so back cannot dismiss it.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.show();
            mProgressDialog.setCancelable(false);
        }
    }

    private void clearDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            // Resetting to null lets the next showDialog create a fresh dialog.
            mProgressDialog = null;
        }
    }

    void getPrograms() {
        // call api request to get the available programs.
        showDialog();

        API.getInstance().asyncCallRequest(new WorkoutPlanProgramsRequest(), new API.OnAPIAsyncResponse<List<DataProgram>>() {
            public static final String PROGRAM_INTRO_CARDS = "program-intro-cards";
            public static final String BANNER_PNG_FORMAT = "-Banner.png";

            @Override
            public void onAPIRequestSuccess(APIRequest<List<DataProgram>> request, List<DataProgram> response) {
                Log.v(TAG, "Response of WorkoutPlanProgramsRequest: " + response);
                try {
                    clearDialog();
                    // All response handling is skipped once the fragment is detached or its
                    // activity is finishing.
                    if (ContextUtils.isAttachedToNotFinishing(PlanOverviewFragment.this)) {
                        mArrProg = new ArrayList<>();
                        mQueue = new ArrayList<>();
                        for (int i = 0; i < response.size(); i++) {
                            DataProgram prog = response.get(i);
                            mArrProg.add(prog);
                            if (prog.programImage != null && getParent() != null) {
                                // Spaces become underscores plus the suffix, e.g. "Full Body"
                                // becomes "Full_Body-Banner.png".
                                String fileName = prog.programName.replace(" ", "_") + BANNER_PNG_FORMAT;
                                File fl = WorkoutPlanCache.loadFromCache(prog.programName.replace(" ", "_") + BANNER_PNG_FORMAT, getParent());

                                // Only programs with a programImage, while a parent is available,
                                // are checked; a file that already exists is not downloaded again.
                                if (!fl.exists()) {
                                    String url = "http://images.example/workout_programs/" + PROGRAM_INTRO_CARDS + File.separator + fileName;
                                    addToDownloadQueue(fileName, url);
                                }
                            }
                        }

                        // Download missing banners first, otherwise show the pager right away
                        if (mQueue.size() > 0) {
                            if (InternetReachabilityManager.isOnline()) {
                                // Uses the thread-pool executor so the download does not wait
                                // behind other AsyncTasks on the default serial executor.
                                new DownloadExerciseImages().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mQueue);
                            } else {
                                // Offline with missing banners, only a toast is shown and the
                                // pager is never built.
                                ToastUtils.makeInfoToast(getActivity(), getString(R.string.message), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            refreshPager();
                        }
                    }
                } catch (Exception e) {
                    // Any failure while processing the response is logged and swallowed; the
                    // dialog has already been cleared at the top of the try.
                    Log.e(TAG, "Exception while getPrograms ", e);
                }
            }

            @Override
            public void onAPIRequestFailure(APIRequest<List<DataProgram>> request, APIException exception) {
                clearDialog();
                Log.w(TAG, "onAPIRequestFailure - WorkoutPlanProgramsRequest: ", exception);
            }
        });
    }

    void refreshPager() {
        // Each call builds a new adapter on the child fragment manager, so pages reflect the
        // current mArrProg.
        ProgramImageAdapter adapter = new ProgramImageAdapter(getChildFragmentManager());
        mVPager.setAdapter(adapter);
        if (mTimer != null) {
            // Cancelling first leaves only one timer ticking.
            mTimer.cancel();
        }
        mTimer = new Timer();
        // The first tick fires immediately, then every DELAY (5000 ms). Each call replaces the
        // current Timer, and onPause cancels it.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Direction flips once the count reaches the first or the last program,
                // so the carousel bounces back and forth rather than wrapping.
                if (mPageCount <= 0) {
                    mForward = true;
                }
                // With three programs, the ticks show pages 0, 1 and 2, and then count 2 reaches
                // size minus 1, so the ticks show 2, 1 and 0, and count 0 turns the carousel
                // forward again.
                if (mPageCount >= mArrProg.size() - 1) {
                    mForward = false;
                }
                final Activity activity = getActivity();
                // TimerTask runs on the timer's own thread, so the pager change is posted to the
                // UI thread, and it is skipped while the fragment has no activity.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The postfix step shows the count before changing it, which is why
                            // the end pages each appear twice in a row.
                            mVPager.setCurrentItem(mForward ? mPageCount++ : mPageCount--, true);
                        }
                    });
                }
            }
        }, 0, DELAY);
    }

    void addToDownloadQueue(String fileName, String url) {
        mQueue.add(new ExercisePackage(fileName, url));
    }

    @Override
    public void onPause() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mTimer != null) {
            // A cancelled Timer cannot schedule more tasks, so resuming rebuilds the pager and a
            // new timer instead of restarting the old one.
            refreshPager();
        }
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    /**
     * Takes the queue as its single parameter, saves each downloaded banner to the cache, and
     * returns the same list once finished.
     */
    private class DownloadExerciseImages extends AsyncTask<ArrayList<ExercisePackage>, Integer, ArrayList<ExercisePackage>> {
        int total = 0;
        /**
         * Resolved from resources in onPreExecute on the UI thread, before the background work
         * reads it.
         */
        String imagesPath;

        @Override
        protected ArrayList<ExercisePackage> doInBackground(ArrayList<ExercisePackage>... params) {
            ArrayList<ExercisePackage> p = params[0];
            int i = 0;
            total = p.size();
            for (ExercisePackage pkg : p) {
                i++;
                try {
                    // get() blocks on this background thread until the image loads; an IOException
                    // skips only that image, and the loop continues.
                    Bitmap bitmap = PicassoHttps.getInstance().load(pkg.url).get();
                    if (bitmap != null) {
                        String dirPath = WorkoutPlanCache.getCachePath(pkg.fileName, imagesPath);
                        WorkoutPlanCache.saveToCache(bitmap, dirPath);
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Exception while load image: ", e);
                }

                // Percent of the queue processed so far, e.g. the second of four items gives 50.
                publishProgress((int) (i / ((float) p.size()) * 100));
            }
            return p;
        }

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
            try {
                clearDialog();
                // An IllegalStateException from clearing the dialog or rebuilding the pager is
                // logged rather than propagated.
                refreshPager();
            } catch (IllegalStateException e) {
                Log.e(TAG, "IllegalStateException while onPostExecute: ", e);
            }
        }
    }

    /**
     * Pairs a cache file name with the URL its banner is downloaded from.
     */
    private class ExercisePackage {
        public String fileName;
        public String url;

        public ExercisePackage(String fName, String furl) {
            fileName = fName;
            url = furl;
        }
    }

    private class ProgramImageAdapter extends FragmentPagerAdapter {
        public ProgramImageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages map one-to-one onto mArrProg positions.
            return PlanLoadPagerFragment.newInstance(position, mArrProg.get(position));
        }

        @Override
        public int getCount() {
            return mArrProg.size();
        }
    }

    class JavaScriptInterface {


        /**
         * Logs which plan the user pressed on the purchase page.
         */
        @JavascriptInterface
        public void someCallback(String jsResult) {
            // jsResult is the page's version value; WebView calls bridge methods on its own
            // background thread, not on the UI thread.
            WorkoutPlansManager.getInstance().addToLog(String.format("Plan Tab html(%s) Pressed", jsResult), true);
        }
    }

}
