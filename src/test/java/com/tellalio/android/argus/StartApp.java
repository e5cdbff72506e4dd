package com.tellalio.android.argus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tellalio.android.argus.api.StandInBackend;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.sleeptime.service.SleepTimeService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as its launcher icon does, against the backend stand-in, and writes what each
 * screen shows to target/start/ (a PNG and its visible texts). Not a test: run it with
 * {@code mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}; {@code -Dstart=signup}
 * or {@code -Dstart=skip} goes on from the sign-in screen to the main screen and its insights tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Rule
    public final StandInBackend mBackend = new StandInBackend();

    private final Application mApplication = RuntimeEnvironment.getApplication();
    private final File mOut = new File("target/start");

    @Test
    public void start() throws Exception {
        mBackend.server().listenOnHosts();
        Robolectric.setupContentProvider(ApplicationContextProvider.class);
        // A full battery, level 100 of scale 100, so TellalioBatteryManager reads 1.0, 100% and
        // not low, instead of 0 when no broadcast exists.
        mApplication.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The services are created before any screen, so a bindService from the screens is wired
        // to these instances.
        bind(Robolectric.buildService(CheckInsSyncService.class).create().get());
        bind(Robolectric.buildService(SleepTimeService.class).create().get());
        mOut.mkdirs();

        Activity screen = open(mApplication.getPackageManager().getLaunchIntentForPackage(mApplication.getPackageName()));
        show(screen, "1-start");
        // Empty stops after the first screen; "signup" fills in and submits the sign-up form, and
        // any other value clicks skip.
        String then = System.getProperty("start", "");
        if (then.isEmpty()) {
            return;
        }
        if (then.equals("signup")) {
            screen.findViewById(R.id.action_sign_up_dummy).performClick();
            View form = screen.findViewById(R.id.fragment_sign_up);
            ((EditText) form.findViewById(R.id.edit_text_email)).setText("user@example.com");
            ((EditText) form.findViewById(R.id.edit_text_password)).setText("password");
            ((EditText) form.findViewById(R.id.edit_text_repeat_password)).setText("password");
            form.findViewById(R.id.action_sign_up).performClick();
        } else {
            screen.findViewById(R.id.action_skip).performClick();
        }
        // Waits up to 3 s for the click to start an activity, then takes that intent off the queue
        // so open does not see it again.
        Intent next = await(() -> shadowOf(mApplication).peekNextStartedActivity() != null) ? shadowOf(mApplication).getNextStartedActivity() : null;
        screen = open(next);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.activity_main_view_pager);
        await(() -> pager.getAdapter() != null);
        show(screen, "2-main");
        pager.setCurrentItem(1);
        // A condition that never holds idles the looper for the full 3 s, letting the page switch
        // settle.
        await(() -> false);
        show(screen, "3-insights");
    }

    private void bind(android.app.Service service) {
        Intent intent = new Intent(mApplication, service.getClass());
        // Maps the service's own intent to the binder from onBind, so bindService calls for that
        // component receive this instance's binder.
        shadowOf(mApplication).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Creates and shows the activity of the intent, then whichever activity it opens in front of it. */
    private Activity open(Intent intent) throws Exception {
        // setup() creates, starts and resumes the activity and makes it visible; the class comes
        // from the intent's component, so the intent must be explicit.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        await(() -> false);
        Intent started = shadowOf(mApplication).getNextStartedActivity();
        // Recurses while each new activity starts another, so a chain of redirecting screens
        // returns the last one.
        return started == null ? activity : open(started);
    }

    /** Runs the main looper until the condition holds, 3 s at most; tells whether it held. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        // Each pass sleeps 20 ms of real time and advances the looper clock by 20 ms, so delayed
        // posts can run; the final idle runs whatever is due once the loop ends.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    private void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(mOut, name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println(activity.getClass().getSimpleName() + " -> " + png + "\n" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // A view that is hidden or has no part on screen is skipped together with its whole
        // subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // A TextView with text is printed and not descended into; an empty one adds nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
