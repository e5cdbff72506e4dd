/*
 * Lists goals for five fixed activity types (water drinking, sleep report, steps, weight and
 * consumed calories) and opens the goal editor for a tapped row. Each onStart loads the current
 * user profile through UserProfileRetriever, and the onRetrieved callback builds one GoalElement
 * per activity, installs a fresh GoalsAdapter and refreshes every element. Rows show an icon,
 * title and description, plus a coloured container with the chosen value when a goal is set. That
 * container slides in the first time a row is drawn, and GoalsDatabase records the fact per goal
 * key so later loads skip the animation.
 */
package com.tellalio.android.argus.goals;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.view.ArrayAdapter;
import com.tellalio.android.argus.view.CenteredCustomFontView;

import java.util.ArrayList;
import java.util.List;

public class GoalsFragment extends Fragment implements UserProfileRetriever.UserRetrieveListener {
    private static final String TRANSLATE_Y = "translationY";
    /**
     * Rebuilt on every profile load; the adapter is created over this same list, so rows read its
     * elements directly.
     */
    private List<GoalElement> mData;
    private ListView mListView;
    private GoalsAdapter mGoalsAdapter;

    public static GoalsFragment newInstance() {
        return new GoalsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_goals, container, false);
        mListView = (ListView) root.findViewById(R.id.fragment_goals_listview);
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_goal_listview_header, mListView, false);
        // The header is added as non-selectable, so taps on it never reach the click listener
        // below.
        mListView.addHeaderView(header, null, false);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition is used instead of mData.get because the header shifts adapter
                // positions by one; tapping the first goal gives position 1, which the wrapped
                // adapter maps to element 0.
                GoalElement definition = (GoalElement) mListView.getItemAtPosition(position);
                GoalSettingActivity.start(view.getContext(), definition.activityDefinition.getType(), definition.activityDefinition.getSubtype());
            }
        });
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new retriever on every start means returning from GoalSettingActivity reloads the
        // profile, so the list shows the goal just saved.
        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();
    }

    private List<GoalElement> getElements(UserProfile userProfile) {
        List<ActivityDefinition> activityDefinitions = new ArrayList<>();
        activityDefinitions.add(getActivityForType("drink", "water"));
        activityDefinitions.add(getActivityForType("sleepreport", null));
        activityDefinitions.add(getActivityForType("steps", null));
        activityDefinitions.add(getActivityForType("weight", null));
        activityDefinitions.add(getActivityForType("consumedcalories", null));
        List<GoalElement> goalElements = new ArrayList<>();
        for ( ActivityDefinition activityDefinition:activityDefinitions) {
            goalElements.add(new GoalElement(activityDefinition, userProfile));
        }
        return goalElements;
    }

    private ActivityDefinition getActivityForType(String type, String subtype) {
        return ActivityDefinitionsProvider.getInstance().getActivityForType(type, subtype);
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        // onCreateView must have run before this callback, since mListView is used without a
        // check.
        mData = getElements(userProfile);
        mGoalsAdapter = new GoalsAdapter(getActivity(), mData);
        mListView.setAdapter(mGoalsAdapter);
        for(GoalElement goalElement:mData) {
            goalElement.refreshData(userProfile);
        }
        // Invalidating makes the list redraw every row from the refreshed elements.
        mGoalsAdapter.notifyDataSetInvalidated();
    }

    private class GoalsAdapter extends ArrayAdapter<GoalElement> {

        public GoalsAdapter(Context context, List<GoalElement> objects) {
            super(context, R.layout.listview_goal_element, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so no state from
            // an earlier row carries into this one.
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_goal_element, parent, false);
            CenteredCustomFontView icon = (CenteredCustomFontView) root.findViewById(R.id.listview_goal_element_icon);
            final TextView title = (TextView) root.findViewById(R.id.listview_goal_element_title);
            TextView subTitle = (TextView) root.findViewById(R.id.listview_goal_element_subtitle);
            CenteredCustomFontView background = (CenteredCustomFontView) root.findViewById(R.id.listview_goal_element_icon_background);
            final View view = root.findViewById(R.id.listview_goal_element_selected_goal_container);
            // The shared "hex" glyph is drawn behind each icon and tinted with the goal colour
            // below.
            background.setText(ArgusIconMap.getInstance().get("hex"));
            final GoalElement goalElement = getItem(position);
            icon.setText(goalElement.icon);
            background.setTextColor(goalElement.color);
            view.setBackgroundColor(goalElement.color);
            title.setText(String.valueOf(goalElement.titleText).toUpperCase());
            subTitle.setText(goalElement.shortDescription);
            // show() sets the flag in memory and persists it before the post runs, so a redraw of
            // this row does not start the slide again.
            if(!goalElement.animationWasDisplayed) {
                goalElement.show();
                // Posting defers the animation until after layout, when getHeight returns the
                // measured height instead of 0.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        translateViewToBottom(view);
                    }
                });
            }
            // When no goal is set the container is GONE, so the posted animation has nothing
            // visible to move.
            view.setVisibility(goalElement.isGoalSet ? View.VISIBLE : View.GONE);
            if(goalElement.isGoalSet) {
                TextView textView = (TextView) root.findViewById(R.id.listview_goal_element_selected_goal_textview);
                textView.setText(goalElement.selectedText);
            }
            return root;
        }
    }

    private void translateViewToBottom(final View viewToTranslate) {
        // Animates from one full height above the resting place down to 0; with a height of 120 px
        // the container starts at -120 and ends at 0.
        ObjectAnimator translateLayoutToBottom = ObjectAnimator.ofFloat(viewToTranslate, TRANSLATE_Y,
                -viewToTranslate.getHeight(), 0);
        // Waits 200 ms, then runs for 1000 ms; a decelerate factor of 2 makes the end of the slide
        // slow down more sharply than the default factor of 1.
        translateLayoutToBottom.setStartDelay(200);
        translateLayoutToBottom.setDuration(1000);
        translateLayoutToBottom.setInterpolator(new DecelerateInterpolator(2f));
        translateLayoutToBottom.start();
    }

    /**
     * Holds the display values for one goal row, taken from its ActivityDefinition and refreshed
     * from the user profile.
     */
    public class GoalElement {
        private ActivityDefinition activityDefinition;
        /**
         * Loaded from GoalsDatabase in refreshData, so it survives across fragment instances.
         */
        private boolean animationWasDisplayed;
        private String icon;
        private String titleText;
        private String shortDescription;
        private String selectedText;
        private int color;
        private boolean isGoalSet;

        public GoalElement(ActivityDefinition activityDefinition, UserProfile userProfile) {
            icon = ArgusIconMap.getInstance().get(activityDefinition.getIcon());
            titleText = activityDefinition.getGoal().getTitle();
            shortDescription = activityDefinition.getGoal().getShortDescription();
            color = DetailsBackgroundColorResolver.getFabIconColor(activityDefinition);
            // The definition is stored before refreshData runs, because refreshData reads it to
            // build the goal key and value.
            this.activityDefinition = activityDefinition;
            refreshData(userProfile);
        }

        /**
         * Marks the slide-in animation as played, both on this element and in GoalsDatabase under
         * the type/subtype key.
         */
        public void show() {
            animationWasDisplayed = true;
            String key = GoalsFactory.buildGoalKey(activityDefinition.getType(), activityDefinition.getSubtype());
            GoalsDatabase.getInstance().setAnimation(key, true);
        }

        /**
         * Recomputes whether a goal is set, the stored animation flag and the "selected" text for
         * the given profile.
         */
        public void refreshData(UserProfile userProfile) {
            isGoalSet = GoalsFactory.isGoalSet(activityDefinition, userProfile);
            String key = GoalsFactory.buildGoalKey(activityDefinition.getType(), activityDefinition.getSubtype());
            animationWasDisplayed = GoalsDatabase.getInstance().animationWasDisplayed(key);
            GoalDescriptor descriptor = GoalsDescriptorProvider.getInstance(userProfile).getDescriptor(activityDefinition.getType());
            // The value is read before the calories check so it can be compared with the current
            // calorie budget.
            Double value = GoalsFactory.getValue(activityDefinition, userProfile);
            // keep the calories goal in sync with the calorie budget
            if(key.equalsIgnoreCase("consumedcalories")
                    && value.doubleValue() != CaloriesManager.getBudgetCalorie(getActivity()).doubleValue()) {
                        // The budget is saved as the goal and the value is read again, so the text
                        // below shows the saved figure and not the old one.
                        GoalSettingFragment.save(CaloriesManager.getBudgetCalorie(getActivity()).doubleValue(), activityDefinition, false, userProfile );
                value = GoalsFactory.getValue(activityDefinition, userProfile);
            }
            // Joins the goal_selected_text prefix, the value formatted by the type's descriptor, a
            // space, and the descriptor's own selected text.
            selectedText = getString(R.string.goal_selected_text) + descriptor.getFormattedValue(value) + " " + descriptor.getSelectedText(getResources());
        }
    }
}
