/*
 * Turns values like "@string/title" into the app's resource text and passes any other value
 * through unchanged.
 */
package app.feed.common;

import android.content.Context;

/** Resolves a name that may be a string resource ("@string/x") to its text. */
public final class StringResolver {
    private StringResolver() {
    }

    public static String resolve(Context context, String name) {
        if (name != null && name.startsWith("@string/")) {
            // substring(8) drops the eight-character "@string/" prefix, so "@string/title" looks
            // up the resource named title in this package.
            int id = context.getResources().getIdentifier(name.substring(8), "string", context.getPackageName());
            // An unknown name gives id 0 and falls through to return the original text; null also
            // comes back as null.
            if (id != 0) return context.getString(id);
        }
        return name;
    }
}
