/*
 * A list dialog of template variable descriptions; choosing one inserts that variable's key at the
 * cursor of the message-format field and then has `AppointmentDefaultsHelper` draw it as a label.
 * It holds the field and its buffer directly, so it only works when created by that helper. When
 * the framework recreates it with no arguments, it closes at once.
 */
package com.velvirex.net;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.widget.EditText;

public class TemplateVariableDialog extends DialogFragment {
    private final Global global;
    private final EditText templateText;
    private final Editable editable;

    /**
     * Keeps direct references to the field and its `Editable` so that the click handler can edit
     * the live text.
     */
    TemplateVariableDialog(Global global, EditText text, Editable editable) {
        this.global = global;
        this.templateText = text;
        this.editable = editable;
    }

    /** The framework recreates the dialog through this; the text it inserted into is gone. */
    public TemplateVariableDialog() {
        this(null, null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated without a caller, it closes.
        if (global == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Template Variables");
        builder.setItems(global.GetApi().TemplateVariableDesc, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The selection end is the cursor, or the end of a selected range. `insert`
                // returns the same `Editable`, so the span is applied at that index over the key
                // just inserted.
                int index = templateText.getSelectionEnd();
                AppointmentDefaultsHelper.DisplayTemplateVariable(global, editable.insert(index, global.GetApi().TemplateVariableKeys[which]),which, index);
            }
        });
        return builder.create();
    }
}
