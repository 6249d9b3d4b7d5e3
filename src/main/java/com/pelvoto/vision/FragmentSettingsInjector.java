/*
 * Assigns the EventListAdapter that FilterDialogFragment filters through, using its
 * package-visible field.
 */
package com.pelvoto.vision;

public final class FragmentSettingsInjector {
    public static void injectEventListAdapter(FilterDialogFragment instance, EventListAdapter filterSettings) {
        instance.filterSettings = filterSettings;
    }
}
