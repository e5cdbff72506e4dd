/*
 * Custom LinearLayout that inflates a header and a container into itself, then fills the container
 * with buttons for ActivityDefinition items. Buttons go two per horizontal row, up to LIST_SIZE
 * items. insertDataIntoLayout is the entry point: it clears previous rows, hides the container for
 * an empty list, and otherwise builds rows through initLinearLayout. Each button is an
 * ActivityHolder tinted with the item's icon colour and carrying the definition as its view tag.
 * setHeaderText only changes the header label.
 */
package com.tellalio.android.argus.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.ViewUtils;

import java.util.List;
import java.util.Locale;

public class ActivityDefinitionViewGroup extends LinearLayout {
    /**
     * Cap on the number of definitions shown; with two per row that is at most five rows.
     */
    private static final int LIST_SIZE = 10;

    private TextView headerTextView;
    private View header;
    private LinearLayout container;
    private TintDrawableHelper tintDrawableHelper;

    public ActivityDefinitionViewGroup(Context context) {
        super(context);
        // Every constructor calls init, so the child views exist however the view is created.
        init(context);
    }

    public ActivityDefinitionViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ActivityDefinitionViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public ActivityDefinitionViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // attachToRoot is true, so the inflated children become children of this view and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.activity_definition_list_element, this, true);
        tintDrawableHelper = new TintDrawableHelper(getContext());

        header = findViewById(R.id.activity_definition_list_element_header);
        container = (LinearLayout) findViewById(R.id.activity_definition_list_element_container);
        headerTextView = (TextView) header.findViewById(R.id.activity_definition_list_element_textview);
    }

    private void initLinearLayout(List<ActivityDefinition> activityDefinitionsList, View.OnClickListener viewListeners) {

        int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.select_activity_button_margin_right);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // i steps by 2 and each pass places items i and i+1. With 7 items, rows start at i = 0, 2,
        // 4 and 6 and hold 2, 2, 2 and 1 buttons. With 12 items the loop stops after i = 8, so
        // items 10 and 11 are not shown.
        for (int i = 0; i < LIST_SIZE && i < activityDefinitionsList.size(); i += 2) {

            LinearLayout linearLayout = new LinearLayout(getContext());

            // A weight sum of 2 is set so the two buttons of a pair share the row; a row with one
            // button keeps the same sum.
            linearLayout.setWeightSum(2);
            linearLayout.setOrientation(HORIZONTAL);
            ViewUtils.setWeightToViewHorizontal(linearLayout, 1);

            ActivityDefinition def = activityDefinitionsList.get(i);
            ActivityHolder holder = new ActivityHolder(inflater);
            holder.set(tintDrawableHelper, def);
            // Only the left button gets the right margin, which forms the gap between the pair.
            holder.setMargin(0, 0, dimensionPixelSize, 0);
            holder.setOnClickListener(viewListeners);

            linearLayout.addView(holder.getView());

            if (activityDefinitionsList.size() > i + 1) {
                def = activityDefinitionsList.get(i + 1);
                holder = new ActivityHolder(inflater);
                holder.set(tintDrawableHelper, def);
                holder.setMargin(0, 0, 0, 0);
                holder.setOnClickListener(viewListeners);
                linearLayout.addView(holder.getView());
            }

            container.addView(linearLayout);
        }
    }

    public void insertDataIntoLayout(List<ActivityDefinition> activityDefinitionList, View.OnClickListener viewListeners) {
        // Clearing first keeps repeated calls from stacking old rows under the new ones.
        container.removeAllViews();

        if (activityDefinitionList.isEmpty()) {
            // For an empty list only the container is hidden; the header's visibility is left as
            // it was.
            container.setVisibility(GONE);
            return;
        }
        container.setVisibility(VISIBLE);
        header.setVisibility(VISIBLE);
        initLinearLayout(activityDefinitionList, viewListeners);
    }

    public void setHeaderText(CharSequence text) {
        headerTextView.setText(text);
    }

    private static class ActivityHolder {
        private TextView textView;
        private View backgroundView;
        private CenteredCustomFontView icon;
        private FrameLayout root;

        public ActivityHolder(LayoutInflater inflater) {
            root = (FrameLayout) inflater.inflate(R.layout.listview_activity_element, null, false);

            ViewUtils.setWeightToViewVertical(root, 1);

            backgroundView = root.findViewById(R.id.container_button_background);

            textView = (TextView) root.findViewById(R.id.listview_activity_element_textview);
            icon = (CenteredCustomFontView) root.findViewById(R.id.listview_activity_element_icon);
        }

        public void set(TintDrawableHelper tintDrawableHelper, ActivityDefinition activityDefinition) {
            // The title is lowercased in the default locale before TextUtils.capitalise, so
            // "RUNNING" is passed on as "running".
            textView.setText(TextUtils.capitalise(activityDefinition.getTitle().toLowerCase(Locale.getDefault())));
            icon.setText(ArgusIconMap.getInstance().get(activityDefinition.getIcon()).toString());

            // Active and inactive states share the item's colour. The pressed state is
            // ColorUtils.darkerColor of that colour with 0.2f.
            int activeColor = activityDefinition.getIconColor();
            int inactiveColor = activeColor;
            int pressedColor = ColorUtils.darkerColor(activeColor, 0.2f);

            Drawable drawable = tintDrawableHelper.getControlDrawable(
                    activeColor,
                    inactiveColor,
                    pressedColor,
                    R.drawable.button_mtrl_am_small_alpha
            );

            ViewUtils.setBackground(backgroundView, drawable);

            // Storing the definition as the tag lets a click listener, which receives only the
            // view, read which item was pressed.
            root.setTag(activityDefinition);
        }

        public View getView() {
            return root;
        }

        public void setOnClickListener(View.OnClickListener viewListeners) {
            // A null listener leaves the button disabled and not clickable, so it does not react
            // to presses.
            root.setEnabled(viewListeners != null);
            root.setClickable(viewListeners != null);
            root.setOnClickListener(viewListeners);
        }

        public void setMargin(int left, int top, int right, int bottom) {
            ViewUtils.setMarginToView(root, left, top, right, bottom);
        }
    }
}
