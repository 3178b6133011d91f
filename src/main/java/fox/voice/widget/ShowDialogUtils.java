/*
 * Static helpers for two dialogs. The first is a file-corrupted confirmation that passes its
 * callbacks on to DialogUtils. The second is a Space license dialog with tappable links. In the
 * license dialog every way of closing runs closeRunnable, and only the OK button also runs
 * confirmRunnable.
 */
package fox.voice.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import fox.midi.utils.DialogUtils;
import fox.voice.audiorecorder.R;

import java.io.File;

/**
 *  顯示 Dialog 的工具
 */
public class ShowDialogUtils {

    public static void showFileCorruptedDialog(Activity act, File file,
                                               Runnable onOK, Runnable onCancel){
        // The message is the corrupted-file text followed by a colon, a line break and the bare
        // file name, for example "...:\nrec01.wav".
        DialogUtils.showConfirmationDialog(act,
                act.getString(R.string.dialog_title_file_corruptd),
                act.getString(R.string.dialog_desc_file_corrupted) + ":\n" + file.getName(),
                act.getString(android.R.string.ok), onOK, onCancel);

    }
    /**
     * 顯示 space 授權訊息
     * @param confirmRunnable
     * @param closeRunnable
     */
    public static void showSpaceLicenseDialog(final Activity ctx, final Runnable confirmRunnable, final Runnable closeRunnable){
        final LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent. Its two text views then get LinkMovementMethod so that the
        // links in their text can be tapped.
        final View mainView = inflater.inflate(R.layout.space_license_dialog, null);

        ((TextView) mainView.findViewById(R.id.antipiracyText)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) mainView.findViewById(R.id.privacyText)).setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.space_list_header_space_audio);
        builder.setView(mainView);

        // Click handlers run on the UI thread, where runOnUiThread executes a runnable at once, so
        // confirmRunnable finishes before closeRunnable starts.
        final DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if(confirmRunnable != null) {
                    ctx.runOnUiThread(confirmRunnable);
                }
                if(closeRunnable != null){
                    ctx.runOnUiThread(closeRunnable);
                }
            }
        };

        // Pressing back or touching outside cancels the dialog, and only closeRunnable runs.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if(closeRunnable != null){
                    ctx.runOnUiThread(closeRunnable);
                }
            }
        });
        builder.setPositiveButton(android.R.string.ok, OkClick);
        // Cancel sits in the neutral slot and, like cancelling, runs only closeRunnable.
        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(closeRunnable != null){
                    ctx.runOnUiThread(closeRunnable);
                }
            }
        });

        builder.show();
    }
}
