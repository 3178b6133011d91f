/*
 * Shows one scrolling list that joins the user's audios held by the remote space service with the
 * local upload queue's pending and failed tasks. Rows come in this order: a player row (only while
 * audios exist), the audios sorted by filename, a spinner row while more pages remain, then
 * pending tasks, then failed tasks. Pages are fetched in the background by AsyncLoader and merged
 * into audios on the UI thread. Upload events from the shared UploadingQueue arrive through a
 * listener that re-snapshots the queue and refreshes the list. The constructor registers that
 * listener, and stopListening must be called to remove it.
 */
package fox.voice.data.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.emilsjolander.components.StickyListHeaders.StickyListHeadersBaseAdapter;
import com.velnotec.space.client.SpaceAPI;
import com.velnotec.space.client.SpaceAudio;
import com.velnotec.space.client.SpaceList;
import com.velnotec.space.client.UploadStatusListener;
import com.velnotec.space.client.UploadTask;
import com.velnotec.space.client.UploadingQueue;

import fox.midi.utils.ToastUtils;
import fox.voice.audiorecorder.R;
import fox.voice.utils.ImageLoader;
import fox.voice.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class SpaceItemListAdapter extends StickyListHeadersBaseAdapter {

	/**
	 * Audios asked for per request; it also sets which page number the next request asks for.
	 */
	private static final int PAGE_SIZE = 20;
	private Activity context;
	private AdapterView.OnItemClickListener itemClickListener;
	private AdapterView.OnItemLongClickListener itemLongClickListener;
	private View.OnClickListener itemContextMenuListener;
	private View playerView;
	private LinearLayout playerContainer;
	private ArrayList<SpaceAudio> audios = new ArrayList<SpaceAudio>();
	/**
	 * loadFinished hides the spinner row and stops further requests; dynamicLoading keeps at most
	 * one AsyncLoader running at a time.
	 */
	private boolean loadFinished, dynamicLoading;
	private View.OnClickListener retryListener, deleteListener;
	private ImageLoader imageLoader;
	private String accessToken;
	/**
	 * Tiny id of the selected audio, compared against each row's audio to draw the highlight.
	 */
	private String selectedFileTiny;
	private SpaceAudio selectedAudio;
	private TextView quotaBox;
	private ProgressBar progressBar;
	private boolean isUserLocked;
	private Runnable showLockedUI;
	// The queue's tasks when the list was last told of a change: the queue changes on its worker
	// thread, and a ListView whose rows change before it is notified throws.
	private ArrayList<UploadTask> pendingTasks = new ArrayList<UploadTask>(), failedTasks = new ArrayList<UploadTask>();
	/**
	 * Kept in a field so stopListening can remove the same instance that initListeners added.
	 */
	private UploadStatusListener uploadStatusListener;
	public boolean isUserLocked(){
		return isUserLocked;
	}
	
	
	/**
	 * Posts to the UI thread because callers include background callbacks and quotaBox is a view.
	 * A quota of -1 shows as unlimited; for example used 3 and quota 10 shows "(3/10)". A locked
	 * user sets isUserLocked and runs showLockedUI, and that callback cannot throw out of this
	 * method.
	 */
	private void updateQuota(final int quota, final int used, final boolean locked){
		context.runOnUiThread(new Runnable(){
			public void run(){
				if(locked){
					isUserLocked = true;
					quotaBox.setText("(user locked)");
					if(showLockedUI != null){
						try{
							showLockedUI.run();
						}catch(Exception e){
							
						}
					}
				}else{
					if(-1 == quota){
						quotaBox.setText("(" + used + "/ unlimited)");
					}else{
						quotaBox.setText("(" + used + "/" + quota + ")");
					}
				}
			}
		});
	}
	
	/**
	 * Empties the list and clears loadFinished, so the next request starts again at page 1 (0 / 20
	 * + 1).
	 */
	public void reload(){
		audios.clear();
		loadFinished = false;
		startDynamicLoading();
		notifyDataChangedInUIThread();
	}
	
	@Override
	public void notifyDataSetChanged(){
		UploadingQueue queue = UploadingQueue.getInstance();
		synchronized(queue){
			pendingTasks.clear();
			for(int i = 0; i < queue.getPendingSize(); i++) pendingTasks.add(queue.getTask(i));
			failedTasks.clear();
			for(int i = 0; i < queue.getFailedTaskSize(); i++) failedTasks.add(queue.getFailedTask(i));
		}
		super.notifyDataSetChanged();
	}
	
	/**
	 * For callers off the UI thread, since notifyDataSetChanged must run where the ListView lives.
	 */
	public void notifyDataChangedInUIThread(){
		context.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Sorts by filename so that uploaded items and later pages land in one order rather than at
	 * the end.
	 */
	private void sortAudioList(){
		Collections.sort(audios, new Comparator<SpaceAudio>(){

			@Override
			public int compare(SpaceAudio lhs, SpaceAudio rhs) {
				return lhs.getFilename().compareTo(rhs.getFilename()); 
			}
			
		});
	}
	
	/**
	 * Runs on the UI thread because it changes audios, which the list reads. An "out of quota"
	 * result only shows a toast and adds no item; any other successful result becomes a
	 * SpaceAudio, added once even if the same upload reports twice. Quota figures are read from
	 * every non-null result, and the snapshot is refreshed even when result is null.
	 */
	private void convertTaskToListItem(final UploadTask task, final JSONObject result){
		context.runOnUiThread(new Runnable(){
			public void run(){
				if(result != null){
					if("out of quota".equals(SpaceAudio.getResultCode(result))){
						ToastUtils.showToast(R.string.space_error_out_of_quota, context);
					}else{
						if(!task.failed && result != null){
							SpaceAudio uploadedItem = SpaceAudio.fromTaskResult(task, result);
							if(!audios.contains(uploadedItem)){
								audios.add(uploadedItem);
							}
							sortAudioList();
						}
					}
					try {
						updateQuota(result.getInt("quota"), result.getInt("used"), false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * The queue outlives the page, so its listener goes when the page does.
	 */
	public void stopListening(){
		UploadingQueue.getInstance().removeListener(uploadStatusListener);
	}
	
	private void initListeners(){
		uploadStatusListener = new UploadStatusListener(){

			@Override
			public void transferStarted(UploadTask task, File audio) {
				notifyDataChangedInUIThread();
			}

			@Override
			public void transfering(
					UploadTask task,
					File audio,
					long transfered_bytes,
					long total_bytes) {
				// progressBar is the bar of the last uploading row bound in getTaskView, so
				// progress shows on that row only.
				if(progressBar != null){
					// Byte counts are cut to int for the bar; the ratio stays right only while
					// totals fit in an int.
					progressBar.setMax((int) total_bytes);
					progressBar.setProgress((int) transfered_bytes);
				}
			}

			@Override
			public void transferFinished(
					UploadTask task,
					File audio,
					JSONObject result) {
				// A finished transfer moves from the upload rows to the audio rows once the
				// snapshot is refreshed.
				convertTaskToListItem(task, result);
			}

			@Override
			public void transferError(UploadTask task, File audio, Throwable ex) {
				
			}

			@Override
			public void itemAppend(UploadTask task, int pos, File audio) {
				notifyDataChangedInUIThread();
			}

			@Override
			public void allItemProcessed() {
				
			}
			
		};
		UploadingQueue.getInstance().addListener(uploadStatusListener);
		
		retryListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The tag is the index into the failed snapshot set by getTaskView; the retry
				// button is visible only on failed rows.
				int nPos = (Integer) v.getTag();
				UploadingQueue.getInstance().retryTask(nPos);
				notifyDataChangedInUIThread();
			}
			
		};
		
		deleteListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				int nPos = (Integer) v.getTag();
				UploadingQueue.getInstance().removeFailedTask(nPos);
				notifyDataChangedInUIThread();
			}
			
		};
	}
	
	/**
	 * Takes an adapter position; the player, spinner and task rows are ignored because getItem
	 * gives null or an UploadTask for them.
	 */
	public void setSelectedIndex(int pos){
		Object itemObj = getItem(pos);
		if(itemObj == null || !(itemObj instanceof SpaceAudio)){
			return;
		}
		
		selectedAudio = (SpaceAudio)itemObj;
		selectedFileTiny = selectedAudio.getTiny();
		notifyDataChangedInUIThread();
	}
	
	public SpaceAudio getSelectedObject(){
		return selectedAudio;
	}
	
	public SpaceItemListAdapter(Activity context,
			String accessToken,
			ImageLoader loader,
			View audioPlayerView, TextView quotaBox,
			AdapterView.OnItemClickListener itemClickListener,
			AdapterView.OnItemLongClickListener itemLongClickListener,
			View.OnClickListener itemContextMenuListener,
			Runnable showLockedUI){
		super(context);
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.itemLongClickListener = itemLongClickListener;
		this.itemContextMenuListener = itemContextMenuListener;
		this.playerView = audioPlayerView;
		this.imageLoader = loader;
		this.accessToken = accessToken;
		this.quotaBox = quotaBox;
		this.showLockedUI = showLockedUI;
		// Listeners come first so that retry and delete handlers exist before any row is built.
		initListeners();
		startDynamicLoading();
		// Takes the first queue snapshot so uploads already queued show at once.
		notifyDataSetChanged();
	}
	
	private class AsyncLoader extends AsyncTask<Void, Integer, SpaceList<SpaceAudio>>{

		@Override
		protected SpaceList<SpaceAudio> doInBackground(Void... params) {
			// Derives the page from the audios already held; for example 40 audios asks for page
			// 3.
			int page = audios.size() / PAGE_SIZE + 1;
			return SpaceAPI.listAudio(accessToken, page, PAGE_SIZE, 0);
		}

		@Override
		protected void onPostExecute(SpaceList<SpaceAudio> result) {
			super.onPostExecute(result);
			// Merges only new audios, since uploads may already have added the same item.
			if(result != null){
				for(SpaceAudio sa : result.getData()){
					if(!audios.contains(sa)){
						audios.add(sa);
					}
				}
				sortAudioList();
				updateQuota(result.getUserQuota(), result.getUsedQuota(), result.isUserLocked());
				// Loading stops after the last page or for a locked user, which removes the
				// spinner row.
				loadFinished = result.getPage() >= result.getPages() || result.isUserLocked();
			}else{
				// A failed request also ends loading, so the spinner does not spin forever.
				loadFinished = true;
				ToastUtils.showToast(R.string.space_error_list_from_space, context);
			}
			dynamicLoading = false;
			notifyDataChangedInUIThread();
			// getCount includes task rows, so the empty toast shows only when no audios and no
			// uploads are listed.
			if(loadFinished && getCount() == 0){
				ToastUtils.showToast(R.string.space_empty_list, context);
			}
		}
		
	}

	@Override
	public int getCount() {
		// Rows are counted in the order getView builds them; for example 3 audios, more pages
		// left, 2 pending and 1 failed gives 1 + 3 + 1 + 2 + 1 = 8.
		int nPlayerSize = audios.size() > 0 ? 1 : 0;
		int nAudioSize = audios.size();
		int nLoadingSize = loadFinished ? 0 : 1;
		int nPendingSize = pendingTasks.size();
		int nFailedSize = failedTasks.size();
		return nPlayerSize + nAudioSize + nLoadingSize + nPendingSize + nFailedSize;
	}

	/**
	 * Uses the same row layout as getCount: in that example position 0 is the player (null), 1 to
	 * 3 audios, 4 the spinner (null), 5 and 6 pending tasks, 7 the failed task at index 0.
	 */
	@Override
	public Object getItem(int position) {
		int nPlayerSize = audios.size() > 0 ? 1 : 0;
		int nAudioSize = audios.size();
		int nLoadingSize = loadFinished ? 0 : 1;
		int nPendingSize = pendingTasks.size();
		if(position < nPlayerSize){
			return null;
		}else if(position - nPlayerSize < nAudioSize){
			return audios.get(position - nPlayerSize);
		}else if(position - nPlayerSize == nAudioSize && !loadFinished){
			return null;
		}else if(position - nPlayerSize - nAudioSize - nLoadingSize < nPendingSize){
			// 识别pending
			return pendingTasks.get(position - nPlayerSize - nAudioSize - nLoadingSize);
		}else{ // 识别 Failed
			return failedTasks.get(position - nPlayerSize - nAudioSize - nLoadingSize - nPendingSize);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getHeaderView(int position, View convertView) {
		Log.d("SpaceItemListAdapter", "getHeaderView @" + position);
		View vRet = convertView;
		// A converted view is reused only when it is an inflated header layout; a null or plain
		// TextView view is inflated anew.
		if(vRet == null || vRet instanceof TextView){
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vRet = inflater.inflate(R.layout.space_list_header, null);
		}
		
		int nPlayerSize = audios.size() > 0 ? 1 : 0;
		int nAudioSize = audios.size();
		int nLoadingSize = loadFinished ? 0 : 1;
		
		if(position < nPlayerSize || 
				position - nPlayerSize < nAudioSize){ // header for audios
			TextView titleBox = (TextView) vRet.findViewById(R.id.uploading_header);
			titleBox.setText(R.string.space_list_header_space_audio);
		}else if(position - nPlayerSize == nAudioSize && !loadFinished){
			TextView titleBox = (TextView) vRet.findViewById(R.id.uploading_header);
			titleBox.setText(R.string.space_list_header_space_audio);
		}else if(position - nPlayerSize - nAudioSize - nLoadingSize < pendingTasks.size()){
			TextView titleBox = (TextView) vRet.findViewById(R.id.uploading_header);
			titleBox.setText(R.string.space_list_header_upload);
		}else{
			TextView titleBox = (TextView) vRet.findViewById(R.id.uploading_header);
			titleBox.setText(R.string.space_list_header_upload_failed);
		}
		
		return vRet;
	}

	@Override
	public long getHeaderId(int position) {
		// The player, audio and spinner rows share header 0; pending tasks get 1 and failed tasks
		// 2, so each group gets one sticky header.
		int nPlayerSize = audios.size() > 0 ? 1 : 0;
		int nAudioSize = audios.size();
		int nLoadingSize = loadFinished ? 0 : 1;
		if(position < nPlayerSize || 
				position - nPlayerSize < nAudioSize){ // header for audios
			return 0;
		}else if(position - nPlayerSize == nAudioSize && !loadFinished){
			return 0;
		}else if(position - nPlayerSize - nAudioSize - nLoadingSize < pendingTasks.size()){
			return 1l;
		}else{
			return 2l;
		}
	}
	
	/**
	 * pos is the index within the pending or failed snapshot, not the adapter position, and the
	 * retry and delete handlers read it back from the tags.
	 */
	private View getTaskView(int pos, UploadTask task, View convertView){
		View vRet = convertView;
		// Click listeners are set only when inflating, because they read their index from the tag
		// set on each bind.
		if(vRet == null || vRet.findViewById(R.id.upload_item) == null){
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vRet = inflater.inflate(R.layout.space_list_upload_item, null);
			vRet.findViewById(R.id.retryButton).setOnClickListener(retryListener);
			vRet.findViewById(R.id.deleteButton).setOnClickListener(deleteListener);
		}
		
		View vRetry = vRet.findViewById(R.id.retryButton);
		View vDelete = vRet.findViewById(R.id.deleteButton);
		vRetry.setTag(pos);
		vDelete.setTag(pos);
		vRet.setTag(pos);
		
		TextView fileNameView = (TextView) vRet.findViewById(R.id.fileNameText);
		fileNameView.setText(task.audio.getName());
		
		if(task.cover != null){
			imageLoader.displayImage(task.cover.getAbsolutePath(), (ImageView) vRet.findViewById(R.id.filePhoto));
		}
		
		// Both buttons are hidden first so that a recycled failed row does not keep them on a
		// pending row.
		vRetry.setVisibility(View.GONE);
		vDelete.setVisibility(View.GONE);
		// A row that is uploading and not failed takes over progressBar so transfer progress
		// reaches it.
		if(task.uploading && !task.failed){
			progressBar = (ProgressBar) vRet.findViewById(R.id.uploadingProgress);
			progressBar.setVisibility(View.VISIBLE);
			TextView statusView = (TextView) vRet.findViewById(R.id.statusText);
			statusView.setText(R.string.status_uploading);
		}else{
			vRet.findViewById(R.id.uploadingProgress).setVisibility(View.INVISIBLE);
			if(!task.failed){
				TextView statusView = (TextView) vRet.findViewById(R.id.statusText);
				statusView.setText(R.string.status_pending);
			}else{
				TextView statusView = (TextView) vRet.findViewById(R.id.statusText);
				statusView.setText(R.string.status_failed);
				vRetry.setVisibility(View.VISIBLE);
				vDelete.setVisibility(View.VISIBLE);
			}
		}
		
		return vRet;
	}
	
	private View getPendingTaskView(int position, View convertView){
		UploadTask task = pendingTasks.get(position);
		return getTaskView(position, task, convertView);
	}
	
	private View getFailedTaskView(int position, View convertView){
		UploadTask task = failedTasks.get(position);
		return getTaskView(position, task, convertView);
	}
	
	private View getLoadingView(View view){
		View ret = view;
		// A converted view is reused only if it is already a ProgressBar; any other row type gets
		// a new one.
		if(view == null || !(view instanceof ProgressBar)){
			ProgressBar pb = new ProgressBar(context);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			param.gravity = Gravity.CENTER;
			pb.setLayoutParams(param);
			ret = pb;
		}
		return ret;
	}
	
	private View initView(View convertView){
		View vRet = convertView;
		// The audio layout is inflated only when the converted view lacks it, so task and player
		// rows are never reused as audio rows.
		if(vRet == null || vRet.findViewById(R.id.audio_item) == null){
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vRet = inflater.inflate(R.layout.space_list_audio_item, null);
			vRet.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					int nIdx = (Integer) v.getTag();
					if(itemClickListener != null){
						// Passes a null parent and the adapter position as both position and id,
						// matching getItemId.
						itemClickListener.onItemClick(null, v, nIdx, nIdx);
					}
				}
				
			});
			vRet.setOnLongClickListener(new View.OnLongClickListener(){

				@Override
				public boolean onLongClick(View v) {
					if(itemLongClickListener != null){
						int nIdx = (Integer) v.getTag();
						return itemLongClickListener.onItemLongClick(null, v, nIdx, nIdx);
					}else{
						return false;
					}
				}
				
			});
		}
		return vRet;
	}
	
	/**
	 * position indexes audios while orig_pos is the adapter position; tags carry orig_pos so the
	 * click and menu listeners can go through getItem.
	 */
	private View getSpaceAudioView(int position, View convertView, int orig_pos){
		View vRet = initView(convertView);
		SpaceAudio audio = audios.get(position);
		TextView fileNameView = (TextView) vRet.findViewById(R.id.fileNameText);
		fileNameView.setText(audio.getFilename());
		if(audio.getCoverUrl() != null){
			vRet.findViewById(R.id.filePhoto).setVisibility(View.VISIBLE);
			imageLoader.displayImage(audio.getCoverUrl(), (ImageView) vRet.findViewById(R.id.filePhoto));
		}else{
			vRet.findViewById(R.id.filePhoto).setVisibility(View.INVISIBLE);
		}
		
		// getLength is scaled by 1000 for the formatter; for example 2.5 becomes 2500 ms.
		int nAudioMLength = (int) (audio.getLength() * 1000.0f);
		String audioLength = StringUtils.formatMSToMinuteAndSecond(nAudioMLength);
		TextView lengthBox = (TextView) vRet.findViewById(R.id.lengthText);
		lengthBox.setText(audioLength);
		
		// Average rating, or 0 with no ratings to avoid dividing by zero; a score of 9 over 2
		// ratings shows "(Votes: 4.5 of 2)".
		float fScore = audio.getRatingCount() == 0 ? 
				0 : ((float)audio.getRatingScore() / audio.getRatingCount());
		TextView scoreText = (TextView) vRet.findViewById(R.id.scoreText);
		scoreText.setText(String.format("(Votes: %.1f of %d)", fScore, audio.getRatingCount()));
		
		if(audio.getTiny().equals(selectedFileTiny)){
			// The alpha byte 0x7f makes the highlight about half transparent; other rows are set
			// transparent so recycled views lose an old highlight.
			vRet.setBackgroundColor(0x7fff7f24);
		}else{
			vRet.setBackgroundColor(Color.TRANSPARENT);
		}
		
		View vOption = vRet.findViewById(R.id.optionButton);
		vOption.setTag(orig_pos);
		vOption.setOnClickListener(itemContextMenuListener);
		
		vRet.setTag(orig_pos);
		return vRet;
	}
	
	/**
	 * position is an adapter position, so the player row offset is removed first. Removing the
	 * last audio also removes the player row. Quota is updated even when position is not an audio
	 * row.
	 */
	public void removeItem(int position, int new_quota, int new_used){
		boolean player = audios.size() > 0;
		int nOffset = player ? 1 : 0;
		if(position - nOffset < audios.size()){
			SpaceAudio audio = audios.remove(position - nOffset);
			if(audio.getTiny().equals(selectedFileTiny)){
				selectedFileTiny = null;
				selectedAudio = null;
			}
			notifyDataChangedInUIThread();
		}
		updateQuota(new_quota, new_used, false);
	}
	
	private void startDynamicLoading(){
		// Both flags are checked so the end of the list or a request in flight starts no new
		// request; dynamicLoading is cleared in onPostExecute.
		if(!loadFinished && !dynamicLoading){
			dynamicLoading = true;
			new AsyncLoader().execute();
		}
	}
	
	private View getPlayerView(){
		// The shared playerView must leave its old container before being added to a new one,
		// because a view can have only one parent.
		if(playerContainer != null){
			playerContainer.removeAllViews();
		}
		playerContainer = new LinearLayout(context);
		LinearLayout.LayoutParams param =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		playerContainer.setLayoutParams(param);
		playerContainer.addView(playerView);
		
		playerView.setLayoutParams(
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return playerContainer;
	}

	@Override
	protected View getView(int position, View convertView) {
		
		int nPlayerSize = audios.size() > 0 ? 1 : 0;
		int nAudioSize = audios.size();
		int nLoadingSize = loadFinished ? 0 : 1;
		int nPendingSize = pendingTasks.size();
		
		View vRet = null;
		
		// Each branch takes away the rows before it; a failed task's index subtracts the player,
		// audio, spinner and pending counts.
		if(position < nPlayerSize){
			vRet = getPlayerView();
		}else if(position - nPlayerSize < nAudioSize){
			// The next page is asked for once one of the last 5 audios is shown.
			if(position - nPlayerSize >= nAudioSize - 5){
				startDynamicLoading();
			}
			vRet = getSpaceAudioView(position - nPlayerSize, convertView, position);
		}else if(position - nPlayerSize == nAudioSize && !loadFinished){
			vRet = getLoadingView(convertView);
		}else if(position - nPlayerSize - nAudioSize - nLoadingSize < nPendingSize){
			vRet = getPendingTaskView(position - nPlayerSize - nAudioSize - nLoadingSize, convertView);
		}else{
			vRet = getFailedTaskView(position - nPlayerSize - nAudioSize - nPendingSize - nLoadingSize, convertView);
		}
		
		return vRet;
	}
	
}
