/*
 * Reapplies the device's current default locale to an activity's resources.
 */
package app.feed.data;

import android.app.Activity;
import android.content.res.Configuration;

import java.util.Locale;

/** Keeps the activity's resources in the device's locale after a configuration change. */
public final class LocaleUtil {
    private LocaleUtil() {
    }

    public static void apply(Activity activity) {
        Configuration configuration = activity.getResources().getConfiguration();
        // The configuration is given Locale.getDefault() and written back, so resources loaded
        // afterwards use that locale.
        configuration.setLocale(Locale.getDefault());
        activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
    }
}
