/*
 * Exercises the community screens by building real activities with Robolectric and clicking their
 * views. The screens covered are the friends and followers tabs, friend requests, user lists,
 * profiles, people search, tagging friends on a check-in and the invite header. Three accounts are
 * signed up on the backend rule before each test. mAnn is the default session the screens act as,
 * and the helper as() switches briefly to another account to send requests or follows from that
 * side. Outcomes are checked on screen, polled with SyncTestSupport.await because replies arrive
 * asynchronously, and on the server through direct API calls.
 */
package com.tellalio.android.argus.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.StandInBackend;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserPointer;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.FollowingRequest;
import com.tellalio.android.argus.api.request.FriendRequestDecisionRequest;
import com.tellalio.android.argus.api.request.FriendRequestGet;
import com.tellalio.android.argus.api.request.FriendRequestPost;
import com.tellalio.android.argus.api.request.FriendsFlatRequest;
import com.tellalio.android.argus.api.request.StartFollowRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.check_ins.details.CompletionActivity;
import com.tellalio.android.argus.check_ins.details.UserDetailsActivity;
import com.tellalio.android.argus.check_ins.sync.SyncTestSupport;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The community jobs through the screens the app opens, signed in as ann, against the
 * backend stand-in; bob and cid are other accounts there.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityJobsTest {

    /**
     * A JUnit rule, so it applies around each test; signUp creates the accounts on it.
     */
    @Rule
    public final StandInBackend mBackend = new StandInBackend();

    private Application mApplication;
    private Session mAnn;
    private Session mBob;
    private Session mCid;

    @Before
    public void setUp() throws Exception {
        mApplication = RuntimeEnvironment.getApplication();
        // Registers ApplicationContextProvider with Robolectric before any screen is built.
        Robolectric.setupContentProvider(ApplicationContextProvider.class);
        mAnn = mBackend.signUp("ann@example.com", "secret");
        mBob = mBackend.signUp("bob@example.com", "secret");
        mCid = mBackend.signUp("cid@example.com", "secret");
        // Every screen in these tests runs as this account.
        SessionController.setDefaultSession(mAnn);
    }

    /** Calls the server as another account, then goes back to ann. */
    private <T> T as(Session session, APIRequest<T> request) throws Exception {
        // The finally block restores the default account even if the call throws, so a failed
        // setup call cannot leave later steps signed in as someone else.
        SessionController.setDefaultSession(session);
        try {
            return API.getInstance().callRequest(request);
        } finally {
            SessionController.setDefaultSession(mAnn);
        }
    }

    private static List<String> names(List<? extends AbstractUserPointer> users) {
        List<String> names = new ArrayList<>();
        for (AbstractUserPointer user : users) {
            names.add(user.getPointerName());
        }
        // Sorted, so comparisons do not depend on the order in which the server returns users.
        Collections.sort(names);
        return names;
    }

    /**
     * Collects names only from adapter items that are user pointers, so header rows such as the
     * invite header are skipped. A missing adapter gives an empty list.
     */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof UserPointerInterface) {
                names.add(((UserPointerInterface) item).getPointerName());
            }
        }
        return names;
    }

    private <A extends Activity> A open(Class<A> type) {
        // Takes the next activity the app asked to start, checks its class, and builds that
        // activity from the same intent so its extras arrive.
        Intent intent = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void search(AppCompatActivity activity, String text) {
        // The search field is the SearchView of the action_search item on the toolbar of the
        // fragment in the container. Submit is false, so only the text-change path runs.
        View screen = activity.getSupportFragmentManager().findFragmentById(R.id.activity_with_fragment_container).getView();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.main_menu_toolbar);
        ((SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search))).setQuery(text, false);
    }

    /**
     * Searches direct children only and matches each button's label against the string resource. A
     * missing button fails the test.
     */
    private static View button(ViewGroup root, int text) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(root.getContext().getString(text))) {
                return child;
            }
        }
        throw new AssertionError("no button " + root.getContext().getString(text));
    }

    /** The first user's name contrasts at least 4.5:1 with the opaque row it is drawn on. */
    private static void assertNameReadable(ListView list) {
        // Child 1 is taken as the first user's row, after the row at 0.
        TextView name = (TextView) list.getChildAt(1).findViewById(R.id.listview_avatar_two_line_element_title);
        View row = name;
        // The name may sit on a transparent or non-colour background, so the walk climbs to the
        // first ancestor with a fully opaque ColorDrawable, which is the colour actually behind
        // the text.
        while (!(row.getBackground() instanceof ColorDrawable) || Color.alpha(((ColorDrawable) row.getBackground()).getColor()) != 255) {
            row = (View) row.getParent();
        }
        assertTrue("the name on its row", ColorUtils.calculateContrast(name.getCurrentTextColor(), ((ColorDrawable) row.getBackground()).getColor()) >= 4.5);
    }

    @Test
    public void friendsAndFollowersTabsCountAndListTheUsers() throws Exception {
        // Sets up one pending request from mBob, one follower (mCid), and one followed account
        // (mCid again).
        as(mBob, new FriendRequestPost(mAnn.getUserId()));
        as(mCid, new StartFollowRequest(mAnn.getUserId()));
        API.getInstance().callRequest(new StartFollowRequest(mCid.getUserId()));

        final FriendsAndFollowersActivity activity = Robolectric.buildActivity(FriendsAndFollowersActivity.class).setup().get();

        // The tab labels sit under the first child of the tabs view, in the order friends,
        // requests, following, followers.
        final ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        SyncTestSupport.await("the counts", () -> ((TextView) tabs.getChildAt(3)).getText().toString().equals("1 followers")
                && ((TextView) tabs.getChildAt(1)).getText().toString().equals("1 Requests")
                && ((TextView) tabs.getChildAt(2)).getText().toString().equals("1 following")
                && ((TextView) tabs.getChildAt(0)).getText().toString().equals("0 friends"));
        // The following tab, fragment 2, lists the followed account.
        assertEquals(Collections.singletonList("cid"),
                rows((ListView) activity.fragments.get(2).getView().findViewById(R.id.fragment_friend_request_listview)));
    }

    @Test
    public void friendRequestsAreAcceptedOrIgnored() throws Exception {
        as(mBob, new FriendRequestPost(mAnn.getUserId()));
        as(mCid, new FriendRequestPost(mAnn.getUserId()));
        FriendsAndFollowersActivity activity = Robolectric.buildActivity(FriendsAndFollowersActivity.class).setup().get();
        // Fragment 1 is the requests tab.
        final ListView list = (ListView) activity.fragments.get(1).getView().findViewById(R.id.fragment_friend_request_listview);
        SyncTestSupport.await("the requests", () -> rows(list).size() == 2);

        // Accept is clicked on mBob's row, then ignore on whichever row is then at position 0. The
        // list must empty at once, before the server replies.
        int bob = rows(list).indexOf("bob");
        list.getAdapter().getView(bob, null, list).findViewById(R.id.listview_friend_response_element_accept).performClick();
        list.getAdapter().getView(0, null, list).findViewById(R.id.listview_friend_response_element_ignore).performClick();

        assertTrue(rows(list).isEmpty());
        // The decisions reach the server asynchronously, so the check polls until the signed-in
        // account has no pending requests left.
        SyncTestSupport.await("the decisions", () -> {
            try {
                return API.getInstance().callRequest(new FriendRequestGet()).isEmpty();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Accepting made a friendship and ignoring did not, so mCid has no friends.
        assertEquals(Collections.singletonList("bob"), names(API.getInstance().callRequest(new FriendsFlatRequest(null))));
        assertEquals(Collections.emptyList(), names(as(mCid, new FriendsFlatRequest(null))));
    }

    @Test
    public void aUsersFriendsListOpensAFriendsProfile() throws Exception {
        // mCid and mBob become friends, so mBob's friends list has exactly one entry.
        as(mCid, new FriendRequestPost(mBob.getUserId()));
        as(mBob, new FriendRequestDecisionRequest(mCid.getUserId(), FriendRequestDecisionRequest.ACCEPTED));

        // The list is started from a plain host activity, and open picks up the intent it
        // launched.
        UserPointerListActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), "friends", mBob.getUserId(), "Bob's friends");
        UserPointerListActivity activity = open(UserPointerListActivity.class);
        final ListView list = (ListView) activity.findViewById(R.id.fragment_friend_request_listview);
        SyncTestSupport.await("the friends", () -> !rows(list).isEmpty());

        assertEquals(Collections.singletonList("cid"), rows(list));
        // The progress bar is hidden once the list has loaded.
        assertEquals(View.GONE, activity.findViewById(R.id.activity_with_fragment_progressbar).getVisibility());
        // This list has no header, so row 0 is the user, and clicking it opens that user's
        // profile.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(mCid.getUserId(), open(UserDetailsActivity.class).getIntent().getStringExtra("USER_ID_KEY"));
    }

    @Test
    public void profileFollowsSendsAFriendRequestAndOpensItsLists() throws Exception {
        UserDetailsActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), null, mBob.getUserId());
        UserDetailsActivity profile = open(UserDetailsActivity.class);
        // Buttons are looked up among the direct children of the content view's first child.
        ViewGroup root = (ViewGroup) ((ViewGroup) profile.findViewById(android.R.id.content)).getChildAt(0);

        button(root, R.string.community_follow).performClick();
        button(root, R.string.community_add_friend).performClick();
        // Both buttons end up disabled after the clicks. The server must then show the follow, and
        // a request from the signed-in account waiting on mBob's side.
        SyncTestSupport.await("both requests", () -> !button(root, R.string.community_follow).isEnabled()
                && !button(root, R.string.community_add_friend).isEnabled());
        assertEquals(Collections.singletonList("bob"), names(API.getInstance().callRequest(new FollowingRequest(null))));
        assertEquals(Collections.singletonList("ann"), names(as(mBob, new FriendRequestGet())));

        // The followers button launches the list of mBob's followers, passing the request type and
        // user id as extras.
        button(root, R.string.community_followers).performClick();
        Intent followers = shadowOf(mApplication).getNextStartedActivity();
        assertEquals("followers", followers.getStringExtra(UserPointerListFragment.REQUEST_TYPE_KEY));
        assertEquals(mBob.getUserId(), followers.getStringExtra(UserPointerListFragment.USER_ID_KEY));
    }

    @Test
    public void peopleAreFoundOnBothSearchScreens() throws Exception {
        AppCompatActivity search = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        final ListView list = (ListView) search.findViewById(R.id.fragment_friend_finder_listview);
        search(search, "bob");
        SyncTestSupport.await("the people found", () -> !rows(list).isEmpty());
        assertEquals(Collections.singletonList("bob"), rows(list));
        // Row 0 is the invite header, so the first person found is at position 1.
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals(mBob.getUserId(), open(UserDetailsActivity.class).getIntent().getStringExtra("USER_ID_KEY"));

        AppCompatActivity finder = Robolectric.buildActivity(FriendFinderActivity.class).setup().get();
        final ListView found = (ListView) finder.findViewById(R.id.fragment_friend_finder_listview);
        search(finder, "cid");
        SyncTestSupport.await("the people found", () -> !rows(found).isEmpty());
        assertEquals(Collections.singletonList("cid"), rows(found));
        assertNameReadable(found);
    }

    @Test
    public void aSearchClearedBeforeItsReplyStopsTheSpinner() throws Exception {
        AppCompatActivity search = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        final View spinner = search.getSupportFragmentManager().findFragmentById(R.id.activity_with_fragment_container)
                .getView().findViewById(R.id.activity_with_fragment_progressbar);
        search(search, "bob");
        // The spinner shows as soon as a query is typed. Clearing the field before the reply
        // arrives must hide it again.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        search(search, "");
        SyncTestSupport.await("the spinner to stop", () -> spinner.getVisibility() == View.GONE);
    }

    @Test
    public void friendsTaggedInACheckInComeBackToTheCompletionScreen() throws Exception {
        // Makes mBob a friend, so the tagging picker has someone to list.
        as(mBob, new FriendRequestPost(mAnn.getUserId()));
        API.getInstance().callRequest(new FriendRequestDecisionRequest(mBob.getUserId(), FriendRequestDecisionRequest.ACCEPTED));
        CheckIn status = new CheckIn("status");
        status.setTags(new ArrayList<>(Collections.singletonList("morning")));
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        CompletionActivity.startActivityForResult(caller, status);
        // The completion screen is built from the intent that startActivityForResult launched, so
        // it receives the check-in.
        CompletionActivity completion = Robolectric.buildActivity(CompletionActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();

        completion.findViewById(R.id.tag_friends_container).performClick();
        // Tapping the tag area starts the friend picker for a result, and the picker is built from
        // that request's intent.
        Intent pick = shadowOf(completion).getNextStartedActivityForResult().intent;
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class, pick).setup().get();
        final ListView list = (ListView) friends.findViewById(R.id.fragment_friend_finder_listview);
        SyncTestSupport.await("the friends", () -> !rows(list).isEmpty());
        assertNameReadable(list);
        // Row 1 selects the friend after the header. Accept then finishes the picker with the
        // tagged users in its result.
        list.getAdapter().getView(1, null, list).performClick();
        friends.findViewById(R.id.accept_button).performClick();

        assertTrue(friends.isFinishing());
        Intent result = shadowOf(friends).getResultIntent();
        assertEquals(Collections.singletonList("bob"),
                names(result.<UserPointer>getParcelableArrayListExtra(FriendsActivity.TAGGED_USERS_KEY)));
        // The result is handed back to the completion screen directly, which must then end its tag
        // text with the friend's name.
        shadowOf(completion).receiveResult(pick, Activity.RESULT_OK, result);
        assertTrue(((TextView) completion.findViewById(R.id.tag_friends)).getText().toString().endsWith("bob"));
    }

    @Test
    public void inviteHeaderOpensAMailChooserThroughTheDeepLink() {
        Activity search = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        ListView list = (ListView) search.findViewById(R.id.fragment_friend_finder_listview);

        // Row 0 of the people search is the invite header. Clicking it starts a chooser that wraps
        // a send intent with the invite subject and some body text.
        list.getAdapter().getView(0, null, list).performClick();

        Intent chooser = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(search.getString(R.string.settings_invite_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNotNull(mail.getCharSequenceExtra(Intent.EXTRA_TEXT));
    }
}
