/*
 * Shows a single-choice dialog of layout names with the module's current layout checked. On a tap,
 * it writes the chosen name to the database for moduleId, reports it to listener and closes. The
 * caller must set moduleId, module and listener before the dialog is shown. onDismiss then passes
 * the close on to an optional listener.
 */
package app.feed.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.your.story.feed.R;

import java.util.Arrays;

/** A small dialog of the layouts the list knows: the chosen one is stored for the module and handed to the listener. */
public class LayoutPickerFragment extends DialogFragment {
    /**
     * The order must match R.array.layout_entries. The dialog lists those entries and the tapped
     * index is read back from this array, so entry 2 stores "GRID".
     */
    public static final String[] LAYOUTS = {"LIST", "LIST_RICH", "GRID", "GRID_COMPACT", "TILE", "CARD_MAGAZINE", "CARD_MAGAZINE_X2",
            "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT"};
    public Long moduleId;
    public Module module;
    public OnLayoutChangedListener listener;
    private DialogInterface.OnDismissListener onDismissListener;

    public interface OnLayoutChangedListener {
        void onLayoutChanged(String layout);
    }

    public static LayoutPickerFragment newInstance() {
        return new LayoutPickerFragment();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A layout that is missing from LAYOUTS, or null, gives index -1, so nothing is checked.
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.layout)
                .setSingleChoiceItems(R.array.layout_entries, Arrays.asList(LAYOUTS).indexOf(module.getLayout()), (dialog, which) -> {
                    ((ApplicationContext) requireActivity().getApplicationContext()).database.updateModuleLayout(moduleId, LAYOUTS[which]);
                    listener.onLayoutChanged(LAYOUTS[which]);
                    dismiss();
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is optional; without one, only the fragment's own dismissal runs.
        if (onDismissListener != null) onDismissListener.onDismiss(dialog);
    }
}
