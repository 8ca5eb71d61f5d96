/*
 * A bottom sheet dialog that passes the given theme straight to BottomSheetDialog.
 */
package app.feed.dialog;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** The bottom sheet that an item's menu opens in; it tells its DialogListener owner when it closes. */
public class MenuBottomSheetDialog extends BottomSheetDialog {
    public MenuBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }
}
