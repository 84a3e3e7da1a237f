/*
 * Declares callbacks for changes to a selected state and an enabled state.
 */
package app.lifecycle;

public interface ToggleListener {
    void onSelectedChanged(boolean selected);
    void onEnabledChanged(boolean enabled);
}
