package com.tellalio.android.argus.check_ins.details.sections.fragments;

import java.io.Serializable;

/**
 * A tag offered for a check-in: its caption, its icon (an ArgusIconMap key) and the tag string
 * stored on the server. Custom tags are the user's own and can be removed from the choice.
 */
public class TagElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mCaption;
    private final String mIconKey;
    private final String mServerTag;
    private final boolean mCustom;
    private boolean mSelected;

    public TagElement(String caption, String iconKey, String serverTag) {
        this(caption, iconKey, serverTag, false);
    }

    public TagElement(String caption, String iconKey, String serverTag, boolean custom) {
        mCaption = caption;
        mIconKey = iconKey;
        mServerTag = serverTag;
        mCustom = custom;
    }

    public String getCaption() {
        return mCaption;
    }

    public String getIconKey() {
        return mIconKey;
    }

    public String getServerTag() {
        return mServerTag;
    }

    public boolean isCustom() {
        return mCustom;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }
}
