// Stand-in for the hell.views UI library's Checkable (unpublished library), implemented by the project's checkable views.
package hell.views;

public interface Checkable {
    void setChecked(boolean checked);

    boolean isChecked();

    void setOnCheckedChangeListener(OnCheckedChangeListener listener);
}
