package com.priradex;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's managed dialogs as Android keeps them: a dialog is prepared at every show, not only
 * when it is created, and removing a dialog dismisses it.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
  @Implementation
  @Override
  protected boolean showDialog(int id, Bundle args) {
    // Only a dialog that already exists is prepared here, before super shows it. A first show is
    // left to super.
    Dialog dialog = getDialogById(id);
    if (dialog != null) {
      ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
          ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
          ClassParameter.from(Bundle.class, args));
    }
    return super.showDialog(id, args);
  }

  @Implementation
  @Override
  protected void removeDialog(int id) {
    // Dismissed before super forgets the dialog, while getDialogById still finds it.
    Dialog dialog = getDialogById(id);
    if (dialog != null) {
      dialog.dismiss();
    }
    super.removeDialog(id);
  }
}
