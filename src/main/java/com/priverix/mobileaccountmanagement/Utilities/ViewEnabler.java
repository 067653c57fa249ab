/*
 * Recursively sets the enabled state of a ViewGroup and all its descendants, skipping any views
 * listed as exceptions.
 */
package com.priverix.mobileaccountmanagement.Utilities;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewEnabler {
    /**
     * Enables/Disables all views from a given view group
     *
     * @param view               - The view to enable/disable all children views
     * @param isEnabledForAction - If true enables all the children views, otherwise disables
     *                           all children views
     * @param views              - A list of views to be excluded from the enabling/disabling action
     *                           i.e. the action will ignore these views
     */
    public static void enableViews(ViewGroup view, boolean isEnabledForAction, List<View> views) {
        // The root group is always changed, even if it appears in the exclusion list.
        view.setEnabled(isEnabledForAction);
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            // An excluded child is skipped along with its whole subtree, so an excluded layout
            // keeps its children's current states. A null list excludes nothing.
            if (views != null && views.contains(child))
                continue;
            if (child instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) child;
                // Nested groups recurse, and each sets its own state at the top of that call.
                enableViews(group, isEnabledForAction, views);
            } else {
                child.setEnabled(isEnabledForAction);
            }
        }
    }
}
