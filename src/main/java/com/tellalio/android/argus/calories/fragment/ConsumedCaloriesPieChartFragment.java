/*
 * Shows the carbohydrate, protein and fat totals of a check-in as a pie chart with three gram
 * labels. The host sets the check-in and calls refresh after the view exists. refresh reads the
 * check-in's "nutrition" map and turns each positive macro value into a chart slice through
 * preparePieChartData. It writes every label through updateField, which sizes the number and the
 * "g" suffix with two separate dimensions.
 */
package com.tellalio.android.argus.calories.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.calories.PieChartData;
import com.tellalio.android.argus.calories.PieChartView;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;

import java.util.ArrayList;
import java.util.Map;

public class ConsumedCaloriesPieChartFragment extends Fragment
{
    private static final String LOG_TAG = ConsumedCaloriesPieChartFragment.class.getSimpleName();

    PieChartView mGraph;
    TextView mTxtProtein;
    TextView mTxtFat;
    TextView mTxtCarbs;
    /**
     * Source of refresh's data; while it is null, refresh leaves the chart and labels untouched.
     */
    CheckIn mCheckin;

    public static ConsumedCaloriesPieChartFragment newInstance()
    {
        ConsumedCaloriesPieChartFragment headerFragment = new ConsumedCaloriesPieChartFragment();
        return headerFragment;
    }

    public CheckIn getCheckin()
    {
        return mCheckin;
    }

    public void setCheckin(CheckIn checkin)
    {
        this.mCheckin = checkin;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_piechart_view, null);
        mGraph = (PieChartView) view.findViewById(R.id.graph);

        mTxtProtein = (TextView) view.findViewById(R.id.txtProtein);
        mTxtFat = (TextView) view.findViewById(R.id.txtFat);
        mTxtCarbs = (TextView) view.findViewById(R.id.txtCarbs);

        // The three icon views get white glyphs from ArgusIconMap; they are set once here and are
        // not updated by refresh.
        CenteredCustomFontView carbImage = (CenteredCustomFontView) view.findViewById(R.id.carbImage);
        CenteredCustomFontView fatImage = (CenteredCustomFontView) view.findViewById(R.id.fatImage);
        CenteredCustomFontView proteinImage = (CenteredCustomFontView) view.findViewById(R.id.proteinImage);

        carbImage.setText(ArgusIconMap.getInstance().get("grains").toString());
        carbImage.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

        fatImage.setText(ArgusIconMap.getInstance().get("oils").toString());
        fatImage.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

        proteinImage.setText(ArgusIconMap.getInstance().get("protein").toString());
        proteinImage.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

        return view;
    }

    void updateField(TextView txt, Float value)
    {
        // Rounds to a whole number in the default locale, e.g. 12.6 becomes "13".
        String text1 = String.format("%.0f", value);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        int start = sb.length();
        sb.append(text1);
        // The number and the "g" get separate spans so each has its own text size; only the size
        // is set, and family, style and colors stay at their defaults.
        sb.setSpan(
                new TextAppearanceSpan(null, 0, getResources().getDimensionPixelSize(
                        R.dimen.calories_pie_chart_dimen1), null, null), start, start + text1.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String text2 = "g";
        start = sb.length();
        sb.append(text2);
        sb.setSpan(
                new TextAppearanceSpan(null, 0, getResources().getDimensionPixelSize(
                        R.dimen.calories_pie_chart_dimen2), null, null), start, start + text2.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txt.setText(sb);
    }

    /**
     * Needs onCreateView to have run, since it writes mGraph and the label views.
     */
    void refresh()
    {
        ArrayList<PieChartData> series = new ArrayList<>();
        if (getCheckin() != null)
        {
            // Without a "nutrition" property the chart still receives an empty series, but the
            // labels keep their previous text.
            if (getCheckin().containsProperty("nutrition"))
            {
                // The property is cast to a map with String keys; a value of another type throws
                // ClassCastException here.
                Map<String, Object> nutrition = (Map<String, Object>) getCheckin().getProperty("nutrition");

                // Carbs pass -1 as their color int, which as ARGB is opaque white; slices are
                // added in the order carbs, protein, fat.
                updateSeries(series, nutrition, CaloriesManager.TOTAL_CARBS, -1, mTxtCarbs,
                        TextUtils.capitalise(getString(R.string.carb).toLowerCase()));

                updateSeries(
                        series,
                        nutrition,
                        CaloriesManager.PROTEIN,
                        ContextCompat.getColor(getActivity(), R.color.piechart_protein),
                        mTxtProtein,
                        TextUtils.capitalise(getString(R.string.protein).toLowerCase()));

                updateSeries(
                        series,
                        nutrition,
                        CaloriesManager.TOTAL_FAT,
                        ContextCompat.getColor(getActivity(), R.color.piechart_totalfats),
                        mTxtFat,
                        TextUtils.capitalise(getString(R.string.fat).toLowerCase()));
            }

            // The data is set and reloaded before the radius is applied.
            mGraph.setData(series);
            mGraph.reload();
            mGraph.setRadius(getResources().getDimensionPixelOffset(R.dimen.pie_chart_radius));
        }
    }

    private void updateSeries(ArrayList<PieChartData> series, Map<String, Object> nutrition, String key, int color,
            TextView textView, String value)
    {
        // A missing or non-positive value yields no slice and a "0g" label, so the pie shows only
        // macros that have an amount.
        PieChartData pieChartData = preparePieChartData(nutrition, key, color, value);
        if (pieChartData != null)
        {
            series.add(pieChartData);
            updateField(textView, pieChartData.value);
        }
        else
            updateField(textView, 0.0f);
    }

    PieChartData preparePieChartData(Map<String, Object> nutrition, String value, int color, String displayValues)
    {
        if (nutrition.containsKey(value))
        {
            // The value is parsed from its string form, so both numeric strings and boxed numbers
            // work; a non-numeric string throws NumberFormatException and a null value throws
            // NullPointerException.
            float fieldValue = Float.parseFloat(nutrition.get(value).toString());
            // Zero and negative values are rejected, e.g. "-3" makes this return null.
            if (fieldValue > 0)
            {
                PieChartData data = new PieChartData();
                data.value = fieldValue;
                data.color = color;
                data.title = displayValues;
                return data;
            }
        }
        return null;
    }
}
