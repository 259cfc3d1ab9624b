package org.norlara.meridianprc;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's managed dialogs in the device's order: a new dialog is created (its onCreate runs)
 * before onPrepareDialog, and onPrepareDialog runs on every showDialog. Robolectric's own
 * ShadowActivity prepares a dialog once, before its onCreate. Registered for all tests in
 * robolectric.properties.
 */
@Implements(Activity.class)
public class DialogOrderShadowActivity extends ShadowActivity {
	@RealObject private Activity activity;
	private final HashMap<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Dialog d = dialogs.get(id);
		if (d == null) {
			d = ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onCreateDialog",
					from(int.class, id), from(Bundle.class, args));
			if (d == null) return false;
			d.create();
			dialogs.put(id, d);
		}
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog", from(int.class, id),
				from(Dialog.class, d), from(Bundle.class, args));
		d.show();
		return true;
	}
}
