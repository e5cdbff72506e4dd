/*
 * Shows the given months as a single-choice list, with the preselected month checked when it is
 * among them. Tapping a row ends the activity with RESULT_OK and that month as the result extra.
 * Callers start it through startForResult and read the pick with MonthAndYear.fromIntent in
 * onActivityResult, matching REQUEST_CODE.
 */
package com.tellalio.android.argus.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tellalio.android.argus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one of the given months; the pick comes back under
 * {@link MonthAndYear#INTENT_EXTRA_KEY}.
 */
public class MonthPickerActivity extends AppCompatActivity {

    /**
     * Callers compare this against the request code in onActivityResult to recognise the pick.
     */
    public static final int REQUEST_CODE = 4711;

    private static final String CHOICES_KEY = "CHOICES_KEY";

    public static void startForResult(Activity activity, List<MonthAndYear> choices, MonthAndYear preselected) {
        // The list is copied into an ArrayList so it can be stored as a Serializable extra.
        activity.startActivityForResult(new Intent(activity, MonthPickerActivity.class)
                .putExtra(CHOICES_KEY, new ArrayList<>(choices))
                .putExtra(MonthAndYear.INTENT_EXTRA_KEY, preselected), REQUEST_CODE);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.reports_month_of_report_headline);
        // Reads back the ArrayList stored by startForResult; starting this activity any other way
        // leaves it null.
        final List<MonthAndYear> choices = (List<MonthAndYear>) getIntent().getSerializableExtra(CHOICES_KEY);
        MonthAndYear preselected = MonthAndYear.fromIntent(getIntent());
        List<String> labels = new ArrayList<>();
        ListView listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        for (MonthAndYear each : choices) {
            labels.add(each.toFormattedString());
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, labels));
        // Compares timestamps, because MonthAndYear does not override equals; normalised
        // timestamps make same-month values match.
        for (int i = 0; preselected != null && i < choices.size(); i++) {
            if (choices.get(i).getTimestamp() == preselected.getTimestamp()) {
                listView.setItemChecked(i, true);
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Returns the tapped entry itself; leaving with back gives the default
                // RESULT_CANCELED and no month.
                setResult(RESULT_OK, new Intent().putExtra(MonthAndYear.INTENT_EXTRA_KEY, choices.get(position)));
                finish();
            }
        });
        setContentView(listView);
    }
}
