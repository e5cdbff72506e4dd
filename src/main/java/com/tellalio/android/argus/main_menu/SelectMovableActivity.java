/*
 * Variant of the activity picker that lists only visible definitions in the GPS category. It uses
 * the same search field, fab, keyboard handling and deep-link launch as the main picker, but binds
 * no service. onCreate fills searchList and copies it into userActivities, which populates the
 * content group. A ViewSwitcher swaps between that content and the search results. Selections go
 * through activityClick, which may show a keyguard alert before launching the deep link and
 * finishing.
 */
package com.tellalio.android.argus.main_menu;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectMovableActivity extends AppCompatActivity
        implements SoftKeyboardStateListener.SoftKeyboardStateInterface,
        EditTextFilterable.FilterableEditTextEventListener {
    /**
     * Child indexes inside viewSwitcher, both found once in onCreate. indexOfChild gives -1 if
     * either group is not a direct child.
     */
    private int contentViewPosition;
    private List<ActivityDefinition> searchList;
    private int searchResultViewPosition;
    private ActivityDefinitionViewGroup searchViewGroup;
    private SoftKeyboardStateListener softKeyboardStateListener;
    private List<ActivityDefinition> userActivities;
    private ViewSwitcher viewSwitcher;

    private Comparator<ActivityDefinition> popularActivityComparator = new ActivityDefinitionByPriorityComparator();

    /**
     * Keeps its own copy of the deep-link launch. getIntent and finish here resolve to the
     * enclosing activity, since the anonymous listener has neither.
     */
    private final View.OnClickListener activityClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final ActivityDefinition activityDefinition = (ActivityDefinition) view.getTag();
            // For definitions that need a keyguard alert, the launch runs only from the dialog's
            // click listener.
            if (KeyguardUtils.displayKeyguardAlert(activityDefinition)) {
                KeyguardUtils.buildAlertDialog(SelectMovableActivity.this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openParseDeepLinkActivity(activityDefinition);
                            }
                        }).show();
            } else {
                openParseDeepLinkActivity(activityDefinition);
            }
        }

        private void openParseDeepLinkActivity(ActivityDefinition activityDefinition) {
            Uri uri = DeepLinkUtils.newCheckInAddUri(activityDefinition);
            // A null URI leaves the screen open with no feedback.
            if (uri == null) {
                return;
            }
            Intent intent = getIntent();
            // Forwards the "addway" extra of the starting intent as a query parameter on the deep
            // link.
            if (intent != null && intent.hasExtra("addway")) {
                String trackingSite = intent.getStringExtra("addway");
                Uri.Builder builder = uri.buildUpon();
                builder.appendQueryParameter("addway", trackingSite);
                uri = builder.build();
            }
            ParseDeepLinkActivity.launchDeepLinkActivity(SelectMovableActivity.this, uri);
            finish();
        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Keyguard flags are held only while attached and cleared in onDetachedFromWindow.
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
        setContentView(R.layout.activity_select_full_user_activity);
        ViewGroup searchLinearLayout = (ViewGroup) findViewById(R.id.fragment_select_activity_search_linear);
        ViewGroup searchContainer = (ViewGroup) findViewById(R.id.search_layout);
        searchViewGroup = (ActivityDefinitionViewGroup) findViewById(R.id.search_view_group);
        ActivityDefinitionViewGroup content = (ActivityDefinitionViewGroup) findViewById(R.id.content);
        if (searchContainer != null) {
            ViewUtils.setLayoutTransitionToAnimateAll(searchContainer, true);
        }
        if (searchLinearLayout != null) {
            ViewUtils.setLayoutTransitionToAnimateAll(searchLinearLayout, true);
        }
        // Both lists must exist before filling: fillSearchList appends to searchList, and
        // fillUserList copies from it, so the two fill calls must run in this order.
        userActivities = new ArrayList<>();
        searchList = new ArrayList<>();
        List<ActivityDefinition> allActivities = new ArrayList<>(ActivityDefinitionsProvider.getInstance().getActivities());
        fillSearchList(allActivities);
        fillUserList(searchList);
        // The content group is filled once and never refreshed later.
        content.insertDataIntoLayout(userActivities, activityClick);
        initMultiAutoCompleteTextView();
        initFab();

        softKeyboardStateListener = new SoftKeyboardStateListener(findViewById(R.id.select_activity_root), this);
        CenteredCustomFontView magnify = (CenteredCustomFontView) findViewById(R.id.fragment_select_activity_magnify);
        magnify.setText(MaterialDesignIconMap.getInstance().get("magnify"));

        // The positions are looked up after the views exist, and content is shown first so the
        // screen opens on the full list.
        viewSwitcher = (ViewSwitcher) findViewById(R.id.views_switcher);
        searchResultViewPosition = viewSwitcher.indexOfChild(searchViewGroup);
        contentViewPosition = viewSwitcher.indexOfChild(content);
        viewSwitcher.setDisplayedChild(contentViewPosition);
    }

    @Override
    protected void onDestroy() {
        // Only the keyboard listener needs releasing; this screen binds no service.
        softKeyboardStateListener.unregister();
        super.onDestroy();
    }

    /**
     * Keeps definitions outside the HIDDEN group whose category equals "GPS" ignoring case, so
     * "gps" matches too. A null category never matches because the literal is the receiver of
     * equalsIgnoreCase.
     */
    private void fillSearchList(List<ActivityDefinition> list) {

        for (ActivityDefinition activityDefinition : list) {
            if (activityDefinition.getAndroidGroup() != ActivityDefinition.Group.HIDDEN
                    && "GPS".equalsIgnoreCase(activityDefinition.getCategory())) {
                searchList.add(activityDefinition);
            }
        }

        Collections.sort(searchList, popularActivityComparator);
    }

    /**
     * Copies rather than shares the list, so userActivities holds the same definitions in
     * comparator order.
     */
    private void fillUserList(List<ActivityDefinition> list) {
        userActivities.addAll(list);
        Collections.sort(userActivities, popularActivityComparator);
    }

    private void initMultiAutoCompleteTextView() {
        final FilterableEditText editText = (FilterableEditText) findViewById(R.id.fragment_select_activity_edittext);
        // The filter searches only the GPS definitions and reports results back to afterFilter.
        editText.setFilterable(new EditTextFilterable(searchList, this));
        CenteredCustomFontView clear = (CenteredCustomFontView)
                (findViewById(R.id.clear_button));
        clear.setText(MaterialDesignIconMap.getInstance().get("close"));
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only hides the soft keyboard; the typed text stays.
                KeyboardUtils.hideSoftKeyboard(editText);
            }
        });
    }

    private void initFab() {
        View fab = findViewById(R.id.fragment_select_activity_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onSoftKeyboardHide() {
        // With the keyboard hidden, the search row is centered again, the clear button is hidden,
        // the fab returns and the switcher goes back to the content list.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View view = findViewById(R.id.fragment_select_activity_search_linear);
        view.setLayoutParams(layoutParams);
        findViewById(R.id.clear_button).setVisibility(View.GONE);
        findViewById(R.id.fragment_select_activity_fab).setVisibility(View.VISIBLE);
        viewSwitcher.setDisplayedChild(contentViewPosition);
    }

    @Override
    public void onSoftKeyboardShow() {
        // Pins the search row left of the clear button while typing and also shows the content
        // list. A later afterFilter call may switch to the results.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.clear_button);
        View view = findViewById(R.id.fragment_select_activity_search_linear);
        view.setLayoutParams(layoutParams);
        findViewById(R.id.fragment_select_activity_fab).setVisibility(View.GONE);

        findViewById(R.id.clear_button).setVisibility(View.VISIBLE);
        viewSwitcher.setDisplayedChild(contentViewPosition);
    }

    @Override
    public void afterFilter(List<ActivityDefinition> activityList) {
        FilterableEditText editText = (FilterableEditText) findViewById(R.id.fragment_select_activity_edittext);
        // Text alone is enough to show results. For example, a query with no matches shows the
        // results child with a header built for a count of 0.
        if (!activityList.isEmpty() || !TextUtils.isEmpty(editText.getText())) {
            viewSwitcher.setDisplayedChild(searchResultViewPosition);
        }else {
            viewSwitcher.setDisplayedChild(contentViewPosition);
        }
        int size = activityList.size();
        // The count is passed twice to the plural resource: once to pick the form and once as the
        // format argument.
        searchViewGroup.setHeaderText(getResources().getQuantityString(R.plurals.results, size, size));
        searchViewGroup.insertDataIntoLayout(activityList, activityClick);
    }

    @Override
    public void finish() {
        // Adds the fade transition to every exit, including the one after a deep-link launch.
        super.finish();
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }
}
