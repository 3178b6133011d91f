/*
 * Builds an AlertDialog whose body is a ListView of icon-and-title rows. An optional header view
 * sits above the rows; FileInfoPane builds it for either a recording file or a SpaceAudio. Items
 * are added in order with addItem, and then one of the createMenu overloads builds the dialog.
 * Each row's list id is its action id, which a tap passes to the listener after the dialog is
 * dismissed.
 */
package fox.voice.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnotec.space.client.SpaceAudio;

import fox.voice.audiorecorder.actions.ChangeAudioPhotoAction;
import fox.voice.data.AudioSetting;
import fox.voice.utils.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A dialog that lists icon + title items under its title, optionally with an info view above the
 * items. Tapping an item dismisses the dialog and reports the item's action id.
 */
public class IconContextMenu {

    public interface IconContextMenuOnClickListener {
        void onClick(int menuId);
    }

    /**
     * One row: the title is already resolved from its string resource, and the icon is a drawable
     * resource id drawn left of the text.
     */
    private static class MenuItem {
        final String title;
        final int iconRes;
        final int actionId;

        MenuItem(String title, int iconRes, int actionId) {
            this.title = title;
            this.iconRes = iconRes;
            this.actionId = actionId;
        }
    }

    private final Activity activity;
    /**
     * Rows are shown in the order the items were added.
     */
    private final List<MenuItem> items = new ArrayList<MenuItem>();
    /**
     * Must be set before any row is tapped, because every tap calls it.
     */
    private IconContextMenuOnClickListener clickListener;

    public IconContextMenu(Activity activity) {
        this.activity = activity;
    }

    public void addItem(Resources res, int titleRes, int iconRes, int actionId) {
        items.add(new MenuItem(res.getString(titleRes), iconRes, actionId));
    }

    public void setOnClickListener(IconContextMenuOnClickListener listener) {
        this.clickListener = listener;
    }

    public Dialog createMenu(String title) {
        return createMenu(title, (View) null);
    }

    public Dialog createMenu(String title, File file, AudioSetting setting,
                             ChangeAudioPhotoAction.ChangePhotoActionListener listener) {
        return createMenu(title, FileInfoPane.createView(activity, file, setting, listener));
    }

    public Dialog createMenu(String title, SpaceAudio audio, ImageLoader imageLoader) {
        return createMenu(title, FileInfoPane.createView(activity, audio, imageLoader));
    }

    /**
     * The header scrolls with the items and cannot be tapped as an item.
     */
    private Dialog createMenu(String title, View header) {
        final ListView list = new ListView(activity);
        if (header != null) {
            list.addHeaderView(header, null, false);
        }
        list.setAdapter(new MenuAdapter());

        final AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(list)
                .create();

        // The adapter's item id is the action id, and the header list adapter passes it through.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dlg.dismiss();
                // The id was stored as an int action id, so the cast back loses nothing.
                clickListener.onClick((int) id);
            }
        });
        return dlg;
    }

    private class MenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // With a header, the click position also counts the header row, so the click handler
            // reads this id instead of the position.
            return items.get(position).actionId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView vwRet = (TextView) convertView;
            // The row style is set only when the row is created, and a recycled row keeps it. Icon
            // and title are set below for every position, so a recycled row never shows the
            // previous item.
            if (vwRet == null) {
                final float density = activity.getResources().getDisplayMetrics().density;
                vwRet = new TextView(activity);
                vwRet.setTextAppearance(activity, android.R.style.TextAppearance_Large);
                vwRet.setGravity(Gravity.CENTER_VERTICAL);
                // Sizes are in dp converted to pixels: at density 2 the minimum height is 96 px
                // and the side padding is 20 px.
                vwRet.setMinHeight((int) (48 * density));
                vwRet.setCompoundDrawablePadding((int) (10 * density));
                vwRet.setPadding((int) (10 * density), (int) (4 * density), (int) (10 * density), (int) (4 * density));
            }
            final MenuItem item = items.get(position);
            // Left drawable only; the zeros leave the other sides empty.
            vwRet.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
            vwRet.setText(item.title);
            return vwRet;
        }
    }
}
