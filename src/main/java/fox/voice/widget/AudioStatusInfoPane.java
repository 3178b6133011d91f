package fox.voice.widget;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import fox.voice.audiorecorder.R;
import fox.voice.utils.StringUtils;

/**
 * Holds the status-area views found under one root view. The seek bar starts hidden and appears
 * only after setSeekbarVisibility.
 */
public class AudioStatusInfoPane {
    private TextView    fileNameText;
    private TextView    fileSizeText;

    private TextView    statusWatch;

    private SeekBar     seekBar;
    private TextView    audioSizeText;


    private View        mainView;

    /**
     * 初始化 MainView(傳入 res main view) 與
     * SeekBar 的 Listener
     *
     * @param v
     * @param sbListener
     */
    public AudioStatusInfoPane(View v,
                               SeekBar.OnSeekBarChangeListener sbListener){
        this.mainView = v;
        //取得 view
        this.fileNameText = (TextView) mainView.findViewById(R.id.fileNameText);
        this.statusWatch = (TextView) mainView.findViewById(R.id.statusWatch);
        this.seekBar = (SeekBar) mainView.findViewById(R.id.seekBar);
        this.audioSizeText = (TextView) mainView.findViewById(R.id.audioSizeText);
        this.fileSizeText = (TextView) mainView.findViewById(R.id.fileSizeText);

        // Hides the seek bar. The audio length text stays visible until setSeekbarVisibility
        // changes both together.
        initSeekBar(sbListener);
    }

    /**
     * 設定音訊長度文字顯示區塊顏色
     *
     * @param color
     */
    public void setAudioSizeTextColor(int color){
        this.audioSizeText.setTextColor(color);
    }

    /**
     * 初始化
     */
    public void reset(CharSequence fileName){
        //清除 目前時間
        this.statusWatch.setText("00:00:00.0");
        //清除 檔案長度
        this.fileSizeText.setText("");
        //清除 檔名
        this.fileNameText.setText(fileName);
        //清除 SeekBar
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        // Max 0 leaves the bar with no range until setAudioLength or setAudioInfo gives it a
        // length.
        this.seekBar.setMax(0);
        //清除  audioSizeText
        this.audioSizeText.setText("");
    }

    /**
     * 設定 SeekBar 是否可動
     * @param enabled
     */
    public void setSeekbarEnabled(boolean enabled){
        this.seekBar.setEnabled(enabled);
    }

    /**
     * 設定 fileNameText 的顯示內容
     * @param fileName
     */
    public void setFilename(String fileName){
        this.fileNameText.setText(fileName);
    }

    /**
     * 取得 fileNameText 的顯示內容
     * @return
     */
    public CharSequence getFilename(){
        return this.fileNameText.getText();
    }

    /**
     * 取得 seekBar 的 progress
     * @return
     */
    public int getProgress(){
        return this.seekBar.getProgress();
    }

    /**
     * 設定 SeekBar 的 setVisibility(正常為 visible)
     *
     * @param visibility
     */
    public void setSeekbarVisibility(int visibility){
        this.seekBar.setVisibility(visibility);
        // The length text belongs to the seek bar, so it is shown and hidden together with it.
        this.audioSizeText.setVisibility(visibility);
    }

    /**
     * 設定 SeekBar 的 progress
     * @param position
     */
    public void setProgress(int position){
        // Writes only when the value differs, so repeated updates with the same position leave the
        // bar untouched.
        if(position != this.seekBar.getProgress()) this.seekBar.setProgress(position);
    }

    /**
     * 設定 SeekBar 的 Max
     *
     * @param maxLength
     */
    public void setAudioLength(int maxLength){
        if(maxLength != this.seekBar.getMax()) this.seekBar.setMax(maxLength);
    }

    /**
     * 取得 SeekBar 的 Max
     * @return
     */
    public int getAudioLength(){
        return this.seekBar.getMax();
    }

    /**
     * 設定完整顯示狀態區資訊
     *
     * @param audioLength
     * @param audioFileLength
     */

    public void setAudioInfo(int audioLength,
                             long audioFileLength){
        // The current position is 0, so the watch shows the start and the progress goes back to 0.
        setAudioInfo(audioLength, audioFileLength, 0);
    }

    /**
     * 設定完整顯示狀態區資訊
     *
     * @param audioLength
     * @param audioFileLength
     * @param currentPlaying
     */
    public void setAudioInfo(long audioLength,
                             long audioFileLength,
                             long currentPlaying) {
        // All times are milliseconds, the same unit as the seek bar's max and progress. The long
        // values are cast to int, and values above Integer.MAX_VALUE wrap around.
        this.statusWatch.setText(StringUtils.formatMSToTime(currentPlaying));
        //
        //設定目前播放的位置
        if(currentPlaying != this.seekBar.getProgress()){
            this.seekBar.setProgress((int)currentPlaying);
        }
        //
        //設定長度
        if(audioLength != this.seekBar.getMax()){
            this.seekBar.setMax((int)audioLength);
        }
        // The file size is in bytes and is shown in kilobytes.
        this.fileSizeText.setText(StringUtils.formatFileSizeInKilo(audioFileLength));
        //設定音訊長度文字
        this.audioSizeText.setText(StringUtils.formatMSToTime(audioLength));
    }

    /**
     * 隱藏 seekBar 並設定其 Listener
     *
     * @param listener
     */
    private void initSeekBar(SeekBar.OnSeekBarChangeListener listener) {
        this.seekBar.setVisibility(View.GONE);
        //目前只用到 OnSeekBarChangeListener
        this.seekBar.setOnSeekBarChangeListener(listener);
    }
}
