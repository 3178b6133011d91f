/*
 * Shows a toast from any thread by posting it to the activity's UI thread; the shorter overloads
 * default to Toast.LENGTH_LONG.
 */
package fox.midi.utils;

import android.app.Activity;
import android.widget.Toast;

public class ToastUtils {
	public static void showToast(final String txt, final Activity ctx, final int length) {
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx, txt, length).show();
			}
		});
	}
	public static void showToast(String txt, Activity ctx) {
		showToast(txt, ctx, Toast.LENGTH_LONG);
	}
	public static void showToast(final int stringRes, final Activity ctx, final int length) {
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The resource is resolved inside the posted runnable, at the moment the toast is
				// shown.
				Toast.makeText(ctx, ctx.getString(stringRes), length).show();
			}
		});
	}
	public static void showToast(int stringRes, Activity ctx) {
		showToast(stringRes, ctx, Toast.LENGTH_LONG);
	}
}
