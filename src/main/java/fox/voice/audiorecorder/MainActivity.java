/*
 * Runs the recorder's main screen: a ViewPager of PageFragment pages kept in step with action bar
 * tabs, an ad banner, and toasts driven by the shared upload queue. onCreate first resolves a
 * writable storage folder and the probed audio settings; if either is missing it sets failedToOpen
 * and the activity closes, otherwise it builds the pager, tabs and ad and restores the saved page.
 * Swipes and tab taps both lead to syncActivePage, which records lastPageIndex, moves the pager,
 * switches the active fragment and aligns the selected tab. onResume rereads the space preference
 * to add or remove the third tab and reloads the adapter.
 */
package fox.voice.audiorecorder;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.velnotec.space.client.UploadStatusListener;
import com.velnotec.space.client.UploadTask;
import com.velnotec.space.client.UploadingQueue;

import fox.midi.utils.DialogUtils;
import fox.midi.utils.ToastUtils;
import fox.voice.audiorecorder.callback.ActivityCallback;
import fox.voice.audiorecorder.page.MainPagerAdapter;
import fox.voice.audiorecorder.page.PageFragment;
import fox.voice.audiorecorder.settings.SettingsActivity;
import fox.voice.data.AudioSetting;
import fox.voice.utils.Constants;
import fox.voice.utils.FileUtils;
import fox.voice.utils.TrackerUtils;
import fox.voice.widget.ShowDialogUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class MainActivity extends SherlockFragmentActivity
    implements ViewPager.OnPageChangeListener, ActionBar.TabListener
{
    /**
     * Session started in onCreate, handed to TrackerUtils and to each page that becomes active,
     * stopped in onDestroy.
     */
    private GoogleAnalyticsTracker mTracker;
    private AdView mAdView;
    /**
     * Built in initActionBar but not added there; it enters the bar at index 2 only when the space
     * preference is on and the agreement file exists or the license dialog runnable runs.
     */
    private ActionBar.Tab spaceTab;
    /**
     * The page that last got setActive(true); it receives key events first.
     */
    private PageFragment activePage;
    private ViewPager pager;
    private MainPagerAdapter adapter;
    /**
     * Page index the screen is considered to be on; saved under "pageIndex" and used to undo a
     * page change when the active page's isPageUndetachable() returns false.
     */
    private int lastPageIndex;

    /**
     * Set when storage or audio probing fails; initAdapter and onResume check it and skip their
     * setup.
     */
    private boolean failedToOpen = false;
    private boolean spaceSupported = false;
    /**
     * Read by the delayed ad runnable so no ad is requested after onDestroy.
     */
    private boolean activityDestroyed = false;
    // Removed at destroy: the queue outlives this activity.
    private UploadStatusListener uploadStatusListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // A null folder from prepareWritableFolder means storage can't be used, and the error
        // dialog is shown instead of the normal setup.
        String path = FileUtils.getStoragePath(this);
        Constants.STORAGE_FOLDER_FILE = FileUtils.prepareWritableFolder(path);

        if (Constants.STORAGE_FOLDER_FILE == null) {
            String strMsg = "" + getString(R.string.storage_error_dialog_desc);
            // The storage path is formatted into the description's placeholder.
            strMsg = String.format(strMsg, path);
            DialogUtils.showErrorDialog(this,
                    getString(R.string.storage_error_dialog_title),
                    strMsg,
                    getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Pressing OK opens settings so another storage location can be
                            // chosen, and this activity closes.
                            openStoragePreferenceAndClose();
                        }
                    });

            // The activity stays open until the dialog is answered; the flag keeps onResume from
            // touching the missing pager and adapter.
            failedToOpen = true;
        } else {

            mTracker = GoogleAnalyticsTracker.getInstance();
            mTracker.startNewSession(getString(R.string.ga_api_key), 20, this); // 20 => 20 sec
            TrackerUtils.setTracker(mTracker);

            // The global path is set before the upload queue is pointed at it.
            Constants.STORAGE_FULL_PATH = Constants.STORAGE_FOLDER_FILE.getAbsolutePath();
            UploadingQueue.setQueueStorage(Constants.STORAGE_FULL_PATH);
            AudioSetting.loadProbing(this);

            // An empty SUPPORTED_SETTINGS after loadProbing is fatal; onResume's length check then
            // returns early until finish takes effect.
            if (AudioSetting.SUPPORTED_SETTINGS.length == 0) {
                AudioSetting.clearProbingCache(this);
                failedToOpen = true;
                finish();
            } else {
                pager = (ViewPager) findViewById(R.id.pager);
                // Order matters: syncActivePage needs pager, adapter and mTracker to be non-null,
                // otherwise it only logs an error and does nothing.
                initAdapter();
                initActionBar();

                initAd();

                int pagePos = 0;
                if (savedInstanceState != null) {
                    // Same key that onSaveInstanceState writes; defaults to the first page.
                    pagePos = savedInstanceState.getInt("pageIndex", 0);
                }

                syncActivePage(pagePos);

                // Registered last, so it exists only when setup succeeded; onDestroy removes it.
                initUploadingQueueStatusListener();
            }
        }
    }

    private void openStoragePreferenceAndClose() {
        showSettingActivity();
        finish();
    }

    /**
     * Reuses an existing adapter. When pager is null or failedToOpen is set, the activity finishes
     * instead.
     */
    private void initAdapter() {
        if (pager != null && !failedToOpen) {
            if (adapter == null) {
                adapter = new MainPagerAdapter(getSupportFragmentManager());
            }
            pager.removeAllViews();
            pager.setOnPageChangeListener(this);
            pager.setAdapter(adapter);
        } else {
            finish();
        }
    }

    public boolean isFailedToOpen() {
        return failedToOpen;
    }

    private void initUploadingQueueStatusListener() {
        // Only error, append and empty-queue events produce toasts; start, progress and finish are
        // ignored. The file name is appended directly after the resource text.
        uploadStatusListener = new UploadStatusListener() {
            @Override
            public void transferStarted(UploadTask uploadTask, File file) {

            }

            @Override
            public void transfering(UploadTask uploadTask, File file, long transferredBytes, long totalBytes) {

            }

            @Override
            public void transferFinished(UploadTask uploadTask, File file, JSONObject jsonObject) {

            }

            @Override
            public void transferError(UploadTask uploadTask, File file, Throwable throwable) {
                ToastUtils.showToast(getString(R.string.space_toast_upload_failed) + file.getName(), MainActivity.this);
            }

            @Override
            public void itemAppend(UploadTask uploadTask, int pos, File file) {
                ToastUtils.showToast(getString(R.string.space_toast_add_to_queue) + file.getName(), MainActivity.this, Toast.LENGTH_SHORT);
            }

            @Override
            public void allItemProcessed() {
                ToastUtils.showToast(R.string.space_toast_empty_queue, MainActivity.this, Toast.LENGTH_SHORT);
            }
        };
        UploadingQueue.getInstance().addListener(uploadStatusListener);
    }

    private void initActionBar()
    {
        ActionBar bar = getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Tabs go in at fixed positions 0 and 1 without being selected; syncActivePage does the
        // selecting. Tab positions are passed to syncActivePage as pager indices, so they must
        // match the adapter's page order.
        bar.addTab(bar.newTab()
            .setText(R.string.recorder_page)
            .setTabListener(this), 0, false);
        bar.addTab(bar.newTab()
            .setText(R.string.file_list_page)
            .setTabListener(this), 1, false);
        
        spaceTab = bar.newTab().setText(R.string.velnotec_space).setTabListener(this);
    }

    private void initAd() {
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        mAdView = (AdView) findViewById(R.id.adView);
        // The ad request is delayed 1000 ms on the pager's queue. The activityDestroyed check
        // skips it if the activity was destroyed in the meantime. The banner becomes visible only
        // when the load is requested.
        pager.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activityDestroyed) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mAdView.loadAd(adRequest);
                    mAdView.setVisibility(View.VISIBLE);
                }
            }
        }, 1000);
    }

    private void syncActivePage(int pos)
    {
        if (pager == null) {
            TrackerUtils.trackError("null in syncActivePage", "pager");
        } else if (mTracker == null) {
            TrackerUtils.trackError("null in syncActivePage", "mTracker");
        } else if (adapter == null) {
            TrackerUtils.trackError("null in syncActivePage", "adapter");
        } else {

            // Recorded before the pager moves, so the onPageSelected callback that setCurrentItem
            // can fire re-enters with the same index.
            lastPageIndex  = pos;
            // Example: tab tap to 1 while the pager shows 0 sets lastPageIndex to 1, and
            // setCurrentItem(1) fires onPageSelected(1). The nested syncActivePage(1) finds the
            // current item already 1 and doesn't move the pager again.
            if (activePage == null || pos != pager.getCurrentItem()) {
                pager.setCurrentItem(pos, true);
            }


            // page
            PageFragment newActivePage = (PageFragment) adapter.getItem(pager.getCurrentItem());
            // Only on a real change: the old page is deactivated, then the new one is activated,
            // given the tracker and logged as a page view by its simple class name.
            if (newActivePage != activePage) {
                if (activePage != null) {
                    activePage.setActive(false);
                }
                activePage = newActivePage;
                if (activePage != null) {
                    activePage.setActive(true);
                    activePage.setTracker(mTracker);
                    TrackerUtils.trackPageView(activePage.getClass().getSimpleName());
                }
            }


            //bar
            ActionBar bar = getSupportActionBar();
            if (bar == null) {
                TrackerUtils.trackError("null in syncActivePage", "bar");
            } else {
                // A pos with no tab, such as 2 while the space tab is absent, leaves the tab
                // selection alone. selectTab runs only on a difference, so the onTabSelected it
                // triggers finds the tab already selected.
                if (pos <= bar.getTabCount() - 1) {
                    if (bar.getSelectedNavigationIndex() != pos)
                        bar.selectTab(bar.getTabAt(pos));
                }
            }
        }
    }

    private void showSpaceLicenseDialog() {
        // The runnable adds the space tab at index 2, sets SPACE_ENABLED and creates an empty
        // space.agreement file. onResume checks that file so later resumes add the tab without the
        // dialog.
        ShowDialogUtils.showSpaceLicenseDialog(this, new Runnable() {
            @Override
            public void run() {
                ActionBar bar = getSupportActionBar();
                Constants.SPACE_ENABLED = true;
                bar.addTab(spaceTab, 2, false);
                File fCheck = new File(getFilesDir(), "space.agreement");
                try {
                    fCheck.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Same failure conditions as onCreate; returning here avoids using an adapter that was
        // never built.
        if (AudioSetting.SUPPORTED_SETTINGS.length == 0 || isFailedToOpen())
            return;

        if (adapter == null) {
            initAdapter();
        }

        // space tab
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        spaceSupported = sp.getBoolean("setting_space_support", false);
        // The adapter is rebuilt from the preference on every resume, since settings may have
        // changed it.
        adapter.reload(spaceSupported);

        if (!spaceSupported) {
            // With space off, a last index of 2 pointed at the removed space page, so the sync
            // falls back to page 1.
            if (2 == lastPageIndex)
                lastPageIndex = 1;
        }

        ActionBar bar = getSupportActionBar();
        // A tab count of 3 means spaceTab is present and 2 means it is absent; other counts change
        // nothing.
        if (!spaceSupported && 3 == bar.getTabCount()) {

            TrackerUtils.trackEvent("Space", "Disable Space", getApplicationInfo().name);
            
            bar.removeTab(spaceTab);
            Constants.SPACE_ENABLED = false;
        } else if (spaceSupported && 2 == bar.getTabCount()) {

            TrackerUtils.trackEvent("Space", "Enable Space", getApplicationInfo().name);

            // The agreement file stands for an earlier acceptance; without it the tab is added
            // only by the dialog's runnable.
            File fCheck = new File(getFilesDir(), "space.agreement");
            if (fCheck.exists()) {
                bar.addTab(spaceTab, 2, false);
                Constants.SPACE_ENABLED = true;
            } else {
                showSpaceLicenseDialog();
            }
        }


        try {
            // Re-aligns pager, active page and tab after the adapter reload and any tab change
            // above.
            syncActivePage(lastPageIndex);
        } catch (Exception e) {
        }

        // A pending result held by ActivityCallback is processed only when result data is present.
        if (ActivityCallback.getResultData() != null) {
            ActivityCallback.processPendingResult();
        }

        if (mAdView != null) {
            mAdView.resume();
        }

        UploadingQueue.getInstance().checkAndStart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The active page sees each key first; returning true consumes the key.
        boolean intercepted = activePage.onKeyDown(keyCode, event); 
        return intercepted ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {

        // The ad pauses before super.onPause, mirroring its resume after super.onResume.
        if (mAdView != null) {
            mAdView.pause();
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        // Set first so a still-pending ad runnable sees it.
        activityDestroyed = true;
        
        super.onDestroy();
        if (mTracker != null)
            mTracker.stopSession();

        if (mAdView != null) {
            mAdView.destroy();
        }

        // Null when setup stopped before the listener was built.
        if (uploadStatusListener != null) {
            UploadingQueue.getInstance().removeListener(uploadStatusListener);
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int pos) {
        // If the active page's isPageUndetachable() returns false, the swipe is undone by syncing
        // back to lastPageIndex.
        if (activePage == null || activePage.isPageUndetachable()) {
            syncActivePage(pos);
        } else {
            syncActivePage(lastPageIndex);
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (activePage == null || activePage.isPageUndetachable()) {
            syncActivePage(tab.getPosition());
        } else {
            // On the tab path the undo runs 100 ms later on a new Handler instead of inside the
            // tab callback.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    syncActivePage(lastPageIndex);
                }
            }, 100);

        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Read back by onCreate when the activity is recreated.
        outState.putInt("pageIndex", lastPageIndex);
    }
    
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem mi;
        // Item id 0 with order 99; onOptionsItemSelected recognises it by title, not by id.
        mi = menu.add(0, 0, 99, R.string.setting_menu_label);
        mi.setIcon(R.drawable.settings).setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        return super.onCreateOptionsMenu(menu);
    }

    private void showSettingActivity() {
        Intent i = new Intent(this, SettingsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(i);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Matches by comparing the title text with the label resource.
        if (item.getTitle().equals(getString(R.string.setting_menu_label))) {
            showSettingActivity();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
}
