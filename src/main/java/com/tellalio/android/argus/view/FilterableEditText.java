/*
 * Passes the whole current text to the filter of an attached Filterable after every edit, so an
 * adapter behind it narrows as the user types. Each constructor calls init, which registers one
 * text watcher. The Filterable can be set or replaced at any time with setFilterable and is read
 * afresh on each change.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.Filterable;

/**
 * EditText that runs the text typed through a Filterable on every change.
 */
public class FilterableEditText extends AppCompatEditText {

    private Filterable mFilterable;

    public FilterableEditText(Context context) {
        super(context);
        init();
    }

    public FilterableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FilterableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Edits made before a Filterable is set are not filtered. Once one is set, the
                // next edit filters on the full text, not just the changed part.
                if (mFilterable != null) {
                    mFilterable.getFilter().filter(s.toString());
                }
            }
        });
    }

    public void setFilterable(Filterable filterable) {
        mFilterable = filterable;
    }
}
