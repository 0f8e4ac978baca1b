/* Stand-in for Material Components' MaterialAlertDialogBuilder: the framework's AlertDialog.Builder. */
package com.google.android.material.dialog;

import android.app.AlertDialog;
import android.content.Context;

public class MaterialAlertDialogBuilder extends AlertDialog.Builder {
    public MaterialAlertDialogBuilder(Context context) {
        super(context);
    }
}
