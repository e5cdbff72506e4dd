// Stand-in for the hell.views UI library's ExtendedViewFlipper (unpublished library): a ViewFlipper that can switch without animation.
package hell.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

public class ExtendedViewFlipper extends ViewFlipper {
    public ExtendedViewFlipper(Context context) {
        super(context);
    }

    public ExtendedViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisplayedChild(int whichChild, boolean animate) {
        if (animate) {
            setDisplayedChild(whichChild);
            return;
        }
        Animation in = getInAnimation();
        Animation out = getOutAnimation();
        setInAnimation(null);
        setOutAnimation(null);
        setDisplayedChild(whichChild);
        setInAnimation(in);
        setOutAnimation(out);
    }
}
