/*
 * Lets the user pick an activity definition to check in, from category buttons, a personal list, a
 * fixed popular list or a text search, and then hands it to the deep-link screen. onCreate builds
 * searchList from every definition not in the HIDDEN group and binds CheckInsSyncService. Once
 * connected, it asks asynchronously for activity priorities, fills the user and popular groups
 * from the answer and unbinds. Search results come back through afterFilter, and soft-keyboard
 * callbacks rearrange the layout. Every selection goes through onUserClickedOnActivity and goTo,
 * which may first show a keyguard alert before openParseDeepLinkActivity launches the deep link
 * and finishes.
 */
package com.tellalio.android.argus.main_menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.check_ins.ActivityPriority;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;
import com.tellalio.android.argus.utils.KeyboardUtils;
import com.tellalio.android.argus.utils.KeyguardUtils;
import com.tellalio.android.argus.utils.SoftKeyboardStateListener;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.utils.WindowUtils;
import com.tellalio.android.argus.view.ActivityDefinitionViewGroup;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.FilterableEditText;
import com.tellalio.android.argus.view.IrregularButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

public class SelectActivity extends AppCompatActivity implements SoftKeyboardStateListener.SoftKeyboardStateInterface,
        EditTextFilterable.FilterableEditTextEventListener {
    /**
     * Caps the user-selection list built by fillUserList. For example, 14 matching priorities give
     * the first 10, and 3 give all 3.
     */
    private static final int LIST_SIZE = 10;
    /**
     * Shared source list: filled once in onCreate, handed to the search filter, and read again
     * when the service query returns.
     */
    private IrregularButton eatButton;    private List<ActivityDefinition> searchList;

    private IrregularButton moveButton;
    private IrregularButton sleepButton;
    private SoftKeyboardStateListener softKeyboardStateListener;
    private IrregularButton statusButton;
    private IrregularButton workoutButton;

    //groups
    private ActivityDefinitionViewGroup mUserSelectViewGroup;
    private ActivityDefinitionViewGroup mSearchViewGroup;
    private ActivityDefinitionViewGroup mPopularViewGroup;

    /**
     * Casts the clicked view's tag to ActivityDefinition, so every view this listener is attached
     * to through insertDataIntoLayout must carry an ActivityDefinition tag.
     */
    private final View.OnClickListener activityClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ActivityDefinition activityDefinition = (ActivityDefinition) view.getTag();
            onUserClickedOnActivity(activityDefinition);
        }
    };

    private Comparator<ActivityDefinition> popularActivityComparator = new ActivityDefinitionByPriorityComparator();

    /**
     * True only while a bind made in onCreate has not been released yet. Each unbind site clears
     * it first, so unbindService runs at most once, whether the query answer or onDestroy comes
     * first.
     */
    private boolean isBounded = false;

    /**
     * Used only for a single query. It does not keep the service bound for the life of the screen.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            isBounded = true;
            CheckInsSyncServiceBinder binder = (CheckInsSyncServiceBinder) service;
            CheckInsSyncService checkInsSyncService = binder.getService();
            checkInsSyncService.queryForLatestActivityPrioritiesAsynchronously(new CheckInsSyncService.OnQueryResultsListener<SortedSet<ActivityPriority>>() {
                @Override
                public void onQueryResults(SortedSet<ActivityPriority> resultObject) {
                    // Priorities arrive as a SortedSet, so the user list keeps the set's own order
                    // rather than the comparator order used for searchList.
                    mUserSelectViewGroup.insertDataIntoLayout(
                            fillUserList(resultObject,searchList),
                            activityClick);
                    mPopularViewGroup.insertDataIntoLayout(fillPopularList(searchList), activityClick);
                    // onDestroy may already have unbound before the asynchronous answer arrives;
                    // the flag stops a second unbindService.
                    if (isBounded) {
                        isBounded = false;
                        unbindService(mConnection);
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            //do nothing
        }
    };

    /**
     * Keyguard window flags are added only while the window is attached and removed again in
     * onDetachedFromWindow.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        WindowUtils.addKeyguardFlags(getWindow());
    }

    @Override
    public void onDetachedFromWindow() {
        WindowUtils.clearKeyguardFlags(getWindow());
        super.onDetachedFromWindow();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_user_activity);
        // Both layouts are looked up and null-checked, so a layout that lacks either container
        // just skips the animated transition.
        ViewGroup searchLinearLayout = (ViewGroup) findViewById(R.id.fragment_select_activity_search_linear);
        ViewGroup searchContainer = (ViewGroup) findViewById(R.id.search_layout);
        List<ActivityDefinition> allActivities = new ArrayList<>(ActivityDefinitionsProvider.getInstance().getActivities());
        if (searchContainer != null) {
            ViewUtils.setLayoutTransitionToAnimateAll(searchContainer, true);
        }
        if (searchLinearLayout != null) {
            ViewUtils.setLayoutTransitionToAnimateAll(searchLinearLayout, true);
        }
        mSearchViewGroup = (ActivityDefinitionViewGroup) findViewById(R.id.search_view_group);
        mPopularViewGroup = (ActivityDefinitionViewGroup) findViewById(R.id.popular_view_group);
        mUserSelectViewGroup = (ActivityDefinitionViewGroup) findViewById(R.id.user_select_view_group);

        mUserSelectViewGroup.setHeaderText(getString(R.string.activity_definition_header_text_user_selection));
        // searchList must exist and be filled before bindService and
        // initMultiAutoCompleteTextView, because the filter and the service callback both read it.
        searchList = new ArrayList<>();
        fillSearchList(allActivities);
        Intent intent = new Intent(this, CheckInsSyncService.class);
        // bindService's return value seeds isBounded. If binding fails, nothing is unbound later
        // and the user and popular groups stay empty.
        isBounded = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        initMultiAutoCompleteTextView();
        initFab();
        softKeyboardStateListener = new SoftKeyboardStateListener(findViewById(R.id.select_activity_root), this);
        CenteredCustomFontView magnify = (CenteredCustomFontView) findViewById(R.id.fragment_select_activity_magnify);
        magnify.setText(MaterialDesignIconMap.getInstance().get("magnify"));
        statusButton = (IrregularButton) findViewById(R.id.status_button);
        eatButton = (IrregularButton) findViewById(R.id.eat_button);
        moveButton = (IrregularButton) findViewById(R.id.move_button);
        workoutButton = (IrregularButton) findViewById(R.id.workout_button);
        sleepButton = (IrregularButton) findViewById(R.id.sleep_button);
        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each category button resolves one fixed type, with an optional subtype, and goes
                // through the same click path as list items.
                onUserClickedOnActivity(ActivityDefinitionsProvider.getInstance().getActivityForType("status", null));
            }
        });
        eatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUserClickedOnActivity(ActivityDefinitionsProvider.getInstance().getActivityForType("food", null));
            }
        });
        moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The move category opens a separate picker instead of a single definition and
                // closes this screen, with the fade from the overridden finish.
                Intent startMovableActivityIntent = new Intent(v.getContext(), SelectMovableActivity.class);
                startActivity(startMovableActivityIntent);
                SelectActivity.this.finish();
            }
        });
        workoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUserClickedOnActivity(ActivityDefinitionsProvider.getInstance().getActivityForType("activity", "workout"));
            }
        });
        sleepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUserClickedOnActivity(ActivityDefinitionsProvider.getInstance().getActivityForType("sleepreport", null));
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Releases the keyboard listener registered on the root view in onCreate.
        softKeyboardStateListener.unregister();
        // Still bound here means the priority query never answered, so the connection is released
        // now.
        if (isBounded) {
            isBounded = false;
            unbindService(mConnection);
        }
        super.onDestroy();
    }

    /**
     * Keeps every definition whose Android group is not HIDDEN, then sorts with the shared
     * comparator. Results are appended to searchList and never cleared, so calling this twice
     * would duplicate entries.
     */
    private void fillSearchList(List<ActivityDefinition> list) {

        for (ActivityDefinition activityDefinition : list) {
            if (activityDefinition.getAndroidGroup() != ActivityDefinition.Group.HIDDEN) {
                searchList.add(activityDefinition);
            }
        }

        Collections.sort(searchList, popularActivityComparator);

    }

    /**
     * Maps each definition by its type-subtype key, so a later definition with the same key
     * replaces an earlier one. It then walks the priorities in set order and keeps only those with
     * a matching definition. Priorities for hidden or unknown types are dropped before the cut to
     * LIST_SIZE. The result is a subList view of the local list.
     */
    private List<ActivityDefinition> fillUserList(SortedSet<ActivityPriority> from, List<ActivityDefinition> all) {

        List<ActivityDefinition> userActivities = new ArrayList<>();
        Iterator<ActivityPriority> iterator = from.iterator();
        HashMap<String, ActivityDefinition> typeSubtypeKeyToActivityDefinition = new HashMap<>();
        for (ActivityDefinition activityDefinition : all) {
            typeSubtypeKeyToActivityDefinition.put(buildKey(activityDefinition.getType(), activityDefinition.getSubtype()), activityDefinition);
        }
        while (iterator.hasNext()) {
            ActivityPriority activityPriority = iterator.next();
            ActivityDefinition temp = typeSubtypeKeyToActivityDefinition.get(buildKey(activityPriority.getType(), activityPriority.getSubtype()));
            if (temp != null) {
                userActivities.add(temp);
            }
        }
        return userActivities.subList(0, Math.min(LIST_SIZE, userActivities.size()));
    }

    /**
     * Plain string concatenation, so a null subtype becomes the text "null": type "heartrate" with
     * no subtype gives "heartrate-null", and "activity"/"run" gives "activity-run". Priorities and
     * definitions must build keys the same way for lookups to match.
     */
    private String buildKey(String type, String subtype) {
        return type + "-" + subtype;
    }

    /**
     * Always builds the same four definitions from the provider and orders them with the
     * comparator used for searchList.
     */
    private ArrayList<ActivityDefinition> fillPopularList(List<ActivityDefinition> list) {

        ArrayList<ActivityDefinition> popularActivities = new ArrayList<>();
        popularActivities.add(ActivityDefinitionsProvider.getInstance().getActivityForType("drink", "water"));
        popularActivities.add(ActivityDefinitionsProvider.getInstance().getActivityForType("activity", "run"));
        popularActivities.add(ActivityDefinitionsProvider.getInstance().getActivityForType("activity", "walking"));
        popularActivities.add(ActivityDefinitionsProvider.getInstance().getActivityForType("heartrate", null));
        Collections.sort(popularActivities, popularActivityComparator);
        return popularActivities;

    }

    private void initMultiAutoCompleteTextView() {
        final FilterableEditText editText = (FilterableEditText) findViewById(R.id.fragment_select_activity_edittext);
        // The filter reads searchList and reports each result list back to afterFilter on this
        // activity.
        editText.setFilterable(new EditTextFilterable(searchList, this));
        CenteredCustomFontView clear = (CenteredCustomFontView) (findViewById(R.id.clear_button));
        clear.setText(MaterialDesignIconMap.getInstance().get("close"));
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only hides the soft keyboard; the typed text is left in place.
                KeyboardUtils.hideSoftKeyboard(editText);
            }
        });
    }

    private void initFab() {
        View fab = findViewById(R.id.fragment_select_activity_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the picker through the overridden finish, so the fade transition applies.
                finish();
            }
        });
    }

    @Override
    public void onSoftKeyboardHide() {
        // With the keyboard gone, the search row is centered again. The clear button is hidden,
        // and the main content is shown with the search results hidden, whatever the last filter
        // result was.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View view = findViewById(R.id.fragment_select_activity_search_linear);
        view.setLayoutParams(layoutParams);
        findViewById(R.id.clear_button).setVisibility(View.GONE);
        findViewById(R.id.fragment_select_activity_fab).setVisibility(View.VISIBLE);
        findViewById(R.id.content).setVisibility(View.VISIBLE);
        mSearchViewGroup.setVisibility(View.GONE);
        findViewById(R.id.small_container).setVisibility(View.VISIBLE);

    }

    @Override
    public void onSoftKeyboardShow() {
        // While typing, the search row is pinned to the left and stops at the clear button.
        // Whether search results or content show is left to afterFilter.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.clear_button);
        View view = findViewById(R.id.fragment_select_activity_search_linear);
        view.setLayoutParams(layoutParams);
        findViewById(R.id.fragment_select_activity_fab).setVisibility(View.GONE);

        findViewById(R.id.clear_button).setVisibility(View.VISIBLE);

        findViewById(R.id.small_container).setVisibility(View.GONE);
    }

    @Override
    public void afterFilter(List<ActivityDefinition> activityList) {
        FilterableEditText editText = (FilterableEditText) findViewById(R.id.fragment_select_activity_edittext);
        // Results replace the content when there are matches or any text at all. For example,
        // typing "zz" with no match still shows the search group, with a header built for a count
        // of 0. Only empty text with no results restores the content.
        if (!activityList.isEmpty() || !TextUtils.isEmpty(editText.getText())) {
            findViewById(R.id.content).setVisibility(View.GONE);
            mSearchViewGroup.setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.content).setVisibility(View.VISIBLE);
            mSearchViewGroup.setVisibility(View.GONE);
        }
        int size = activityList.size();

        mSearchViewGroup.insertDataIntoLayout(activityList, activityClick);
        // The plural resource receives the count twice: once to choose the plural form and once as
        // the format argument.
        mSearchViewGroup.setHeaderText(getResources().getQuantityString(R.plurals.results, size, size));
    }

    @Override
    public void finish() {
        // Every exit, whether from the fab, a deep-link launch or the move button, passes here and
        // gets the fade transition.
        super.finish();
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }
    private void openParseDeepLinkActivity(ActivityDefinition activityDefinition) {
        // No URI for the definition means nothing happens and the screen stays open.
        Uri uri = DeepLinkUtils.newCheckInAddUri(activityDefinition);
        if (uri == null) {
            return;
        }
        Intent intent = getIntent();
        // An "addway" extra on the intent that started this screen is copied into the deep link as
        // a query parameter of the same name.
        if (intent != null && intent.hasExtra("addway")) {
            String trackingSite = intent.getStringExtra("addway");
            Uri.Builder builder = uri.buildUpon();
            builder.appendQueryParameter("addway", trackingSite);
            uri = builder.build();
        }
        ParseDeepLinkActivity.launchDeepLinkActivity(this, uri);
        finish();
    }

    private void onUserClickedOnActivity(ActivityDefinition activityDefinition) {
        goTo(activityDefinition);
    }

    private void goTo(final ActivityDefinition activityDefinition) {
        // For definitions that need it, the deep link opens only from the alert dialog's click
        // listener. Otherwise it opens at once.
        if (KeyguardUtils.displayKeyguardAlert(activityDefinition)) {
            KeyguardUtils.buildAlertDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openParseDeepLinkActivity(activityDefinition);
                }
            }).show();
        } else {
            openParseDeepLinkActivity(activityDefinition);
        }
    }
}
