/*
 * Robolectric shadows registered for this app so two platform calls behave as on a device. Each
 * shadow gets its real Activity or ContextImpl injected. DialogActivity hands showDialog(int,
 * Bundle) back to the real Activity code through a reflector. OldSdkContext keeps the
 * implicit-intent check only for apps targeting API 21 or higher.
 */
package de.zalsalin.android.tacho;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Where Robolectric's platform differs from a device for this app (robolectric.properties names
 * these shadows): dialogs are made with onCreateDialog(int, Bundle) as Android does, and an app
 * that targets an SDK before 21 may bind a service by an implicit intent.
 */
public class Platform {
	@Implements(Activity.class)
	public static class DialogActivity extends ShadowActivity {
		/**
		 * Robolectric fills this with the activity the shadow belongs to.
		 */
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// Calls the real Activity method directly, past this shadow, so the activity's own
			// onCreateDialog(int, Bundle) path builds the dialog.
			return Reflector.reflector(Real.class, activity).showDialog(id, args);
		}

		@ForType(Activity.class)
		interface Real {
			/**
			 * Direct marks the call as going to the real implementation, not back through the
			 * shadow, which would loop.
			 */
			@org.robolectric.util.reflector.Direct
			boolean showDialog(int id, Bundle args);
		}
	}

	@Implements(className = "android.app.ContextImpl")
	public static class OldSdkContext extends ShadowContextImpl {
		@RealObject
		private Context context;

		@Implementation
		@Override
		protected void validateServiceIntent(Intent intent) {
			// Below LOLLIPOP the check is skipped, so an implicit service intent binds without an
			// exception.
			if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
				super.validateServiceIntent(intent);
		}
	}
}
