// Stand-in for the hell.views UI library's OnCheckedChangeListener (unpublished library).
package hell.views;

public interface OnCheckedChangeListener {
    void onCheckedChange(Checkable checkable, boolean checked);
}
