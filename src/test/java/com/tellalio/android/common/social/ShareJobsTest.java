/*
 * Tests the sharing path. setUp registers two activities that accept plain-text ACTION_SEND and
 * turns on activity checking, so the chooser lists exactly those two. listOf and click find the
 * chooser's list and click a package's row, returning the activity that row started. One test
 * starts at the web view's share URL and follows it to the mail app; the other opens the chooser
 * directly and follows the com.facebook.katana row through FacebookShareActivity to a cancelled
 * login.
 */
package com.tellalio.android.common.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.graphics.ColorUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.common.web.TellalioWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * A page in the web toolkit sends its share command, which opens the share chooser; the
 * chooser hands the text to the chosen app, and its Facebook entry posts through
 * FacebookShareActivity, whose SDK login fails cleanly here. The chooser's rows are readable on its background.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

    /**
     * The general text and link are top level, and the nested object holds the text for the
     * com.facebook.katana entry.
     */
    private static final String MESSAGES = "{\"text\":\"I slept 8 h\",\"link\":\"https://example.org/n\","
            + "\"facebook\":{\"name\":\"SleepTime\",\"text\":\"My night\"}}";

    private Application mApplication;

    @Before
    public void setUp() throws Exception {
        mApplication = RuntimeEnvironment.getApplication();
        // With activity checking on, starting an intent that no registered activity can handle
        // throws instead of being recorded silently.
        shadowOf(mApplication).checkActivities(true);
        for (ComponentName target : new ComponentName[] { new ComponentName("com.example.mail", "com.example.mail.Compose"),
                new ComponentName("com.facebook.katana", "com.facebook.katana.ShareHandler") }) {
            shadowOf(mApplication.getPackageManager()).addActivityIfNotPresent(target);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addDataType("text/plain");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each activity accepts ACTION_SEND with type text/plain in the default category, the
            // kind of intent the chooser queries.
            shadowOf(mApplication.getPackageManager()).addIntentFilterForActivity(target, filter);
        }
    }

    private static ShareList listOf(ShareActivity chooser) {
        // The chooser's content view holds the ShareList as its first child.
        return (ShareList) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Intent click(ShareActivity chooser, String packageName) {
        ShareList list = listOf(chooser);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Clicks every row whose resolved package matches, passing the row's position as both
            // position and id.
            if (((android.content.pm.ResolveInfo) list.getAdapter().getItem(i)).activityInfo.packageName.equals(packageName)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Returns the activity started by the click, or null if no row matched.
        return shadowOf(chooser).getNextStartedActivity();
    }

    @Test
    public void webShareCommandOpensTheChooserWhichHandsTheTextToTheChosenApp() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        TellalioWebView web = new TellalioWebView(page);
        web.standardInit(page, "test");
        // The web client must claim the share URL and start the chooser itself; the JSON is
        // URL-encoded so it survives as part of the URL.
        assertTrue(web.getWebViewClient_2().shouldOverrideUrlLoading(web, "tellalio:share:" + Uri.encode(MESSAGES)));
        Intent share = shadowOf(page).getNextStartedActivity();
        assertNotNull("no share chooser", share);

        ShareActivity chooser = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        ShareList list = listOf(chooser);
        assertEquals(2, list.getAdapter().getCount());
        int row = ((ColorDrawable) list.getBackground()).getColor();
        // The title is the second child of a row view.
        int title = ((TextView) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(1)).getCurrentTextColor();
        // The title colour is blended over the row background before the contrast is measured, so
        // a translucent title is judged by what shows, and it must reach 4.5:1.
        assertTrue("unreadable rows", ColorUtils.calculateContrast(ColorUtils.compositeColors(title, row), row) >= 4.5);
        Intent mail = click(chooser, "com.example.mail");
        assertEquals("com.example.mail.Compose", mail.getComponent().getClassName());
        // The mail app receives the top-level text.
        assertEquals("I slept 8 h", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void facebookEntryPostsThroughTheSdkLoginWhichFailsCleanly() throws Exception {
        ShareActivity chooser = Robolectric.buildActivity(ShareActivity.class,
                new Intent(mApplication, ShareActivity.class).putExtra(ShareActivity.EXTRA_MESSAGE_GENERAL, MESSAGES)).setup().get();
        Intent post = click(chooser, "com.facebook.katana");
        assertEquals(FacebookShareActivity.class.getName(), post.getComponent().getClassName());
        // FacebookShareActivity gets the nested text as its message and the top-level link.
        assertEquals("My night", post.getStringExtra(FacebookShareActivity.EXTRA_MESSAGE));
        assertEquals("https://example.org/n", post.getStringExtra(FacebookShareActivity.EXTRA_LINK));

        FacebookShareActivity facebook = Robolectric.buildActivity(FacebookShareActivity.class, post).setup().get();
        // On creation FacebookShareActivity starts the SDK's LoginActivity.
        Intent login = shadowOf(facebook).getNextStartedActivity();
        assertEquals(com.facebook.LoginActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(facebook).receiveResult(login, Activity.RESULT_CANCELED, null);
        // Idling the main looper lets the cancelled result be handled before the token and the log
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, new FacebookShare(facebook).getToken());
        // The cancel must be logged as "onLoginCancel()" under the Tellalio tag.
        assertTrue("login cancel not passed on", ShadowLog.getLogsForTag("Tellalio").stream().anyMatch(l -> "onLoginCancel()".equals(l.msg)));
    }
}
