/*
 * A Jackson-mapped description of one check-in kind, parcelled through JsonParcels like the other
 * model classes. Only @JsonProperty fields take part in mapping, because getter, is-getter and
 * setter detection is off. Optional flags are boxed so an absent JSON value stays null, and their
 * getters turn null into false. The colour is parsed from its string on every call.
 */
package com.tellalio.android.argus.api.model;

import android.graphics.Color;
import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;
import java.util.Locale;

/**
 * Describes one kind of check-in (type/subtype): its title, icon, colours, goal, values and the
 * layout of its details screen.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class ActivityDefinition extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<ActivityDefinition> CREATOR = JsonParcels.creator(ActivityDefinition.class);

    /**
     * Where the activity is listed in the activity pickers.
     */
    public enum Group {
        VISIBLE, HIDDEN;

        /**
         * Serialises each constant as its lower-case name, e.g. HIDDEN as "hidden". Locale.US
         * keeps the lower-casing the same on devices whose default locale, such as Turkish, would
         * turn 'I' into a dotless i.
         */
        @JsonValue
        public String getStringValue() {
            return name().toLowerCase(Locale.US);
        }
    }

    @JsonProperty(PROPERTY_TYPE)
    private String mType;
    @JsonProperty(PROPERTY_SUBTYPE)
    private String mSubtype;
    @JsonProperty(PROPERTY_TITLE)
    private String mTitle;
    @JsonProperty(PROPERTY_ICON)
    private String mIcon;
    @JsonProperty(PROPERTY_ICON_COLOR)
    private String mIconColor;
    @JsonProperty(PROPERTY_CATEGORY)
    private String mCategory;
    @JsonProperty(PROPERTY_ANDROID_GROUP)
    private Group mAndroidGroup;
    @JsonProperty(PROPERTY_DETAILS_LAYOUT)
    private String mDetailsLayout;
    /**
     * Boxed, so null means the JSON had no value. isPaceUnitsAvailable reads that as false.
     */
    @JsonProperty(PROPERTY_PACE_UNITS)
    private Boolean mPaceUnitsAvailable;
    @JsonProperty("insightreports")
    private Boolean mProvidesInsightReports;
    /**
     * Stays null when absent, and getSuggestPriority passes the null on, so callers must check
     * before unboxing.
     */
    @JsonProperty(PROPERTY_SUGGEST_PRIORITY)
    private Integer mSuggestPriority;
    @JsonProperty(PROPERTY_TEMPLATE)
    private TemplateDefinition mTemplate;
    @JsonProperty(PROPERTY_GOAL)
    private GoalDefinition mGoal;
    @JsonProperty(PROPERTY_VALUES)
    private List<ValueDefinition> mValueDefinitions;

    public String getType() {
        return mType;
    }

    public String getSubtype() {
        return mSubtype;
    }

    public String getTitle() {
        return mTitle;
    }

    /** Key of the icon glyph in the icon font maps. */
    public String getIcon() {
        return mIcon;
    }

    /** Colour of the icon ("#RRGGBB" in JSON); black when absent or malformed. */
    public int getIconColor() {
        try {
            // Color.parseColor throws IllegalArgumentException on text it cannot read. That is
            // caught here, so a bad value gives black. It also accepts "#AARRGGBB" and some colour
            // names such as "red".
            return mIconColor != null ? Color.parseColor(mIconColor) : Color.BLACK;
        } catch (IllegalArgumentException e) {
            return Color.BLACK;
        }
    }

    public String getCategory() {
        return mCategory;
    }

    public Group getAndroidGroup() {
        return mAndroidGroup;
    }

    /** Id of the details screen layout descriptor. */
    public String getDetailsLayout() {
        return mDetailsLayout;
    }

    public boolean isPaceUnitsAvailable() {
        // Null-safe unboxing: an absent value and false both give false.
        return mPaceUnitsAvailable != null && mPaceUnitsAvailable;
    }

    public boolean providesInsightReports() {
        // Same null-as-false rule as isPaceUnitsAvailable.
        return mProvidesInsightReports != null && mProvidesInsightReports;
    }

    /** Rank in the activity suggestions; higher first. */
    public Integer getSuggestPriority() {
        return mSuggestPriority;
    }

    public TemplateDefinition getTemplate() {
        return mTemplate;
    }

    public GoalDefinition getGoal() {
        return mGoal;
    }

    public List<ValueDefinition> getValueDefinitions() {
        return mValueDefinitions;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel is written through JsonParcels, the same helper that builds CREATOR.
        JsonParcels.write(dest, this);
    }
}
