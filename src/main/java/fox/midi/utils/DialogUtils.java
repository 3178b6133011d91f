/*
 * Builds and shows Android alert dialogs for an error, a message, a confirmation and a choice from
 * a list. Each one routes its dismissing button and a back or outside cancel to the same
 * caller-supplied callback, so the caller hears of the dialog closing whichever way it happens;
 * every callback may be null.
 */
package fox.midi.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;

public class DialogUtils {
	/**
	 * A button press passes the neutral button's which, a negative DialogInterface constant, while
	 * a cancel passes 0, so the listener can tell the two apart.
	 */
	public static void showErrorDialog(Context ctx, CharSequence title, CharSequence msg, CharSequence buttonText, final DialogInterface.OnClickListener closeListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setNeutralButton(buttonText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (closeListener != null)
					closeListener.onClick(dialog, which);
			}
		});
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (closeListener != null)
					closeListener.onClick(dialog, 0);
			}
		});
        builder.show();
	}
	public static void showErrorDialog(Context ctx, CharSequence title, CharSequence msg, CharSequence buttonText) {
		showErrorDialog(ctx, title, msg, buttonText, null);
	}
	/**
	 * Android calls these click and cancel listeners on the UI thread, so closeRunnable runs there
	 * directly.
	 */
	public static void showMessageDialog(Activity ctx, String title, String msg, String buttonText, final Runnable closeRunnable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setMessage(msg);
        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (closeRunnable != null) {
					closeRunnable.run();
				}
			}
		};
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (closeRunnable != null) {
					closeRunnable.run();
				}
			}
		});
        builder.setPositiveButton(buttonText, OkClick);
        builder.show();
	}
	/**
	 * Confirming runs confirmRunnable and then closeRunnable, both through runOnUiThread; Cancel
	 * and a back or outside cancel run only closeRunnable, so closeRunnable fires on every way
	 * out.
	 */
	public static void showConfirmationDialog(final Activity ctx, String title, String msg, String buttonText, final Runnable confirmRunnable, final Runnable closeRunnable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setMessage(msg);
        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (confirmRunnable != null) {
					// Posted from the UI thread, runOnUiThread runs the action at once, so the
					// confirm action finishes before closeRunnable starts.
					ctx.runOnUiThread(confirmRunnable);
				}
				if (closeRunnable != null) {
					ctx.runOnUiThread(closeRunnable);
				}
			}
		};
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (closeRunnable != null) {
					ctx.runOnUiThread(closeRunnable);
				}
			}
		});
        builder.setPositiveButton(buttonText, OkClick);
        // android.R.string.cancel is the platform's own Cancel label, so the app needs no string
        // resource for it.
        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (closeRunnable != null) {
					ctx.runOnUiThread(closeRunnable);
				}
			}
		});
        builder.show();
	}
	/**
	 * Tapping an item calls click with the item's position as which; that dismisses the dialog
	 * without cancelling it, so closeRunnable runs only for the Cancel button or a cancel.
	 */
	public static void showListItemDialog(Activity ctx, String title, ListAdapter la, DialogInterface.OnClickListener click, final Runnable closeRunnable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setAdapter(la, click);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (closeRunnable != null) {
					closeRunnable.run();
				}
			}
		});
        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (closeRunnable != null) {
					closeRunnable.run();
				}
			}
		});
        AlertDialog dialog = builder.create();
        dialog.show();
	}
}
