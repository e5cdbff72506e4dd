// Stand-in for the hell.layouts UI library's CheckablesGroup (unpublished library): keeps one of its Checkable descendants checked.
package hell.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import hell.views.Checkable;
import hell.views.OnCheckedChangeListener;

public class CheckablesGroup extends LinearLayout {
    private OnItemCheckedChangeListener mOnItemCheckedChangeListener;
    private boolean mProtectFromCheckedChange;

    private final OnCheckedChangeListener mChildListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChange(Checkable checkable, boolean checked) {
            if (mProtectFromCheckedChange) {
                return;
            }
            if (checked) {
                mProtectFromCheckedChange = true;
                for (Checkable other : getCheckables()) {
                    if (other != checkable && other.isChecked()) {
                        other.setChecked(false);
                    }
                }
                mProtectFromCheckedChange = false;
            } else if (getCheckedId() == -1) {
                // The only checked item stays checked when it is tapped again.
                mProtectFromCheckedChange = true;
                checkable.setChecked(true);
                mProtectFromCheckedChange = false;
                return;
            }
            if (mOnItemCheckedChangeListener != null) {
                mOnItemCheckedChangeListener.onCheckedChanged(CheckablesGroup.this,
                        checked ? ((View) checkable).getId() : getCheckedId());
            }
        }
    };

    public CheckablesGroup(Context context) {
        super(context);
    }

    public CheckablesGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        List<Checkable> added = new ArrayList<>();
        collect(child, added);
        for (Checkable checkable : added) {
            checkable.setOnCheckedChangeListener(mChildListener);
            if (checkable.isChecked()) {
                mChildListener.onCheckedChange(checkable, true);
            }
        }
    }

    public void setOnItemCheckedChangeListener(OnItemCheckedChangeListener listener) {
        mOnItemCheckedChangeListener = listener;
    }

    /** The id of the checked descendant, or -1 when none is checked. */
    public int getCheckedId() {
        for (Checkable checkable : getCheckables()) {
            if (checkable.isChecked()) {
                return ((View) checkable).getId();
            }
        }
        return -1;
    }

    public int getCheckableCount() {
        return getCheckables().size();
    }

    public Checkable getCheckableAt(int index) {
        return getCheckables().get(index);
    }

    /** The Checkable descendants in layout order. */
    public List<Checkable> getCheckables() {
        List<Checkable> checkables = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            collect(getChildAt(i), checkables);
        }
        return checkables;
    }

    private static void collect(View view, List<Checkable> out) {
        if (view instanceof Checkable) {
            out.add((Checkable) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    public interface OnItemCheckedChangeListener {
        void onCheckedChanged(CheckablesGroup group, int checkedId);
    }
}
