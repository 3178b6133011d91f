/*
 * Shows long-running work as a horizontal progress dialog that the user cannot dismiss. setContext
 * must be called before showDialog. Every call posts its work to the activity's UI thread, so
 * callers may report from worker threads. progress and hideDialog act on the dialog made by the
 * latest showDialog.
 */
package fox.voice.widget;

import android.app.Activity;
import android.app.ProgressDialog;

import fox.voice.audiorecorder.R;
import fox.voice.device.HeavyLoadProgressListener;

/**
 * An HeavyLoadProgressListener that uses a ProgressDialog for UI-feedback
 */
public class LoadingProgressDialog implements HeavyLoadProgressListener {

    private ProgressDialog progressDialog;
    private Activity context;

    public LoadingProgressDialog() {
    }

    public Activity getContext() {
        return context;
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    /**
     * max sets the bar's upper bound; for example, a later progress value of max/2 fills half the
     * bar.
     */
    public void showDialog(Object sender, final CharSequence msg, final int max) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(LoadingProgressDialog.this.context);
                progressDialog.setTitle(R.string.dialog_title_converting);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(msg);
                progressDialog.setMax(max);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
    }

    public void progress(Object sender, final CharSequence msg, final int value) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(msg);
                progressDialog.setProgress(value);
            }
        });
    }

    public void hideDialog(Object sender) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any failure while dismissing, such as no dialog having been shown yet, is
                // swallowed, so ending the work never throws here.
                try {
                    progressDialog.dismiss();
                }catch (Exception e){
                }
            }
        });
    }
}
