/*
 * Builds the read-only information view for one audio item, in one of two forms. A local recording
 * shows its picture, name, format icon, recording settings and stored tags; a remote SpaceAudio
 * item shows its cover, name and settings but no tags. Each public factory hands off to a private
 * controller class. The local-file controller is created fresh on every call, because the click
 * listeners it installs keep reading its fields after createView has returned. Changing or
 * clearing the local picture updates the view in place and reports the new photo, or null, to the
 * caller's listener.
 */
package fox.voice.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnotec.space.client.SpaceAudio;

import fox.voice.audiorecorder.R;
import fox.voice.audiorecorder.actions.ChangeAudioPhotoAction;
import fox.voice.data.AudioPhotoDAO;
import fox.voice.data.AudioSetting;
import fox.voice.data.FileMetaInfo;
import fox.voice.data.MetadataDAO;
import fox.voice.data.TagData;
import fox.voice.utils.ImageLoader;

import java.io.File;

public class FileInfoPane {

    /**
     * Local-file entry point. The listener may be null; picture changes are then still shown but
     * reported to no one.
     */
    public static View createView(Activity act,
                                  File file,
                                  AudioSetting audioSetting,
                                  ChangeAudioPhotoAction.ChangePhotoActionListener listener){
        //本機檔案
        return new FileItemInfoCtrller().createView(act, file, audioSetting, listener);

    }

    /**
     * Remote entry point. If the item has a cover URL, imageLoader is given it to place into the
     * picture view.
     */
    public static View createView(Context context, SpaceAudio audio, ImageLoader imageLoader){
        //採用 Space
        return new SpaceFileInfoCtrller().createView(context, audio, imageLoader);
    }

    private static class SpaceFileInfoCtrller{
        /**
         * 建立 Space 音訊資訊的 view
         * @param context
         * @param audio
         * @param imageLoader
         * @return
         */
        public View createView(Context context, SpaceAudio audio, ImageLoader imageLoader){
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the caller decides where the returned view is
            // attached.
            final View vwRet = inflater.inflate(R.layout.space_file_info, null);

            // With no cover URL the picture view keeps whatever the layout defines.
            if(audio.getCoverUrl() != null) {
                imageLoader.displayImage(audio.getCoverUrl(), (ImageView) vwRet.findViewById(R.id.audioPicture));
            }
            fillAudioInfo(vwRet, audio);

            //去除 tag 相關訊息
            hideTags(vwRet);

            return vwRet;
        }

        /**
         * The format icon here is always the MP3 one, and the settings text comes straight from
         * the SpaceAudio item.
         */
        private void fillAudioInfo(View vwRet, SpaceAudio audio){
            ((TextView) vwRet.findViewById(R.id.fileNameText)).setText(audio.getFilename());
            //目前採用 Mp3
            ((ImageView) vwRet.findViewById(R.id.fileFormat)).setImageResource(R.drawable.format_mp3);
            ((TextView) vwRet.findViewById(R.id.audioTypeTex)).setText(audio.getAudioSetting());
        }

        /**
         * Both the cloud and its label are hidden because this view shows no tags for remote
         * items.
         */
        private void hideTags(View vwRet){
            //隱藏 Tag 區塊
            vwRet.findViewById(R.id.tagCloud).setVisibility(View.GONE);
            //隱藏文字顯示(Tag：)
            vwRet.findViewById(R.id.tagLabel).setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the file, picture views, activity and listener so that the picture click handlers,
     * which run later, act on the same item.
     */
    private static class FileItemInfoCtrller{
        private File file;
        private ImageView audioPicture;
        private TextView audioPictureHint;
        private Activity activity;
        private View root;
        private ChangeAudioPhotoAction.ChangePhotoActionListener listener;


        /**
         * Sets every field the click handlers read, so it must run before any of them fires. The
         * steps run in order: picture, then info, then tags.
         */
        public View createView(Activity act, File file, AudioSetting audioSetting, ChangeAudioPhotoAction.ChangePhotoActionListener listener){
            this.activity = act;
            this.file = file;
            this.listener = listener;

            final LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            root = inflater.inflate(R.layout.file_item_info, null);

            audioPicture = (ImageView) root.findViewById(R.id.audioPicture);
            audioPictureHint = (TextView) root.findViewById(R.id.audioPictureHint);

            //填入 音訊 的 圖片
            fillAudioImage(root, file);

            //填入 音訊 的 內容資訊
            fillAudioInfo(root, file, audioSetting);

            //填入 Tags 資訊
            fillTags(act, root, file);

            return root;
        }

        /**
         * Receives the photo file, not the recording. Null restores the default picture and shows
         * the hint text; otherwise the photo is decoded from its path and the hint is hidden.
         */
        private void audioPicChanged(File audioFile){
            if(audioFile == null){
                audioPicture.setImageResource(R.drawable.default_photo);
                audioPictureHint.setVisibility(View.VISIBLE);
            }else {
                audioPicture.setImageBitmap(BitmapFactory.decodeFile(audioFile.getAbsolutePath()));
                audioPictureHint.setVisibility(View.GONE);
            }
        }

        /**
         * Starts the photo-change flow for this recording; the outcome arrives later through the
         * callback below.
         */
        private void doChangeAudioPic(){
            final ChangeAudioPhotoAction cmd = new ChangeAudioPhotoAction();
            cmd.setActivity(activity);
            cmd.setListener(new ChangeAudioPhotoAction.ChangePhotoActionListener() {
                @Override
                public void photoUpdated(File audioFile, File photo) {
                    // Refreshes the local view first, then passes the same recording and photo on
                    // to the caller.
                    audioPicChanged(photo);
                    if(listener != null){
                        listener.photoUpdated(audioFile, photo);
                    }
                }

                // A cancelled change leaves the picture as it was and tells the caller nothing.
                @Override
                public void cancelled(File audioFile) {
                }
            });
            cmd.change(file);
        }
        /**
         * 填入 音訊 的 圖片
         *
         * @param vwRet
         * @param audioFile
         */
        private void fillAudioImage(View vwRet,
                                    File audioFile){
            //處理照片
            int nWidth = audioPicture.getWidth() < 1 ? 128 : audioPicture.getWidth();
            int nHeight = audioPicture.getHeight() < 1 ? 128 : audioPicture.getHeight();
            // Before layout the picture view reports zero size, so the image is requested at 128
            // by 128. For example, a just-inflated view gives getWidth() 0 and thus nWidth 128. A
            // null bitmap means no stored picture, so the default picture and its hint are shown.
            Bitmap bmImage = AudioPhotoDAO.loadAudioImage(audioFile, nWidth, nHeight);
            if (bmImage != null) {
                audioPicture.setImageBitmap(bmImage);
                audioPictureHint.setVisibility(View.GONE);
            } else {
                audioPicture.setImageResource(R.drawable.default_photo);
                audioPictureHint.setVisibility(View.VISIBLE);
            }

            audioPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doChangeAudioPic();
                }
            });

            // Clearing deletes the stored picture of this recording at once, with no confirmation.
            // It then shows the default picture and reports a null photo.
            vwRet.findViewById(R.id.clear_audio_pic).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AudioPhotoDAO.deleteAudioImage(file);
                    audioPicChanged(null);
                    if(listener != null){
                        listener.photoUpdated(file, null);
                    }
                }
            });
        }

        /**
         * 填入 音訊 的 內容資訊
         *
         * @param vwRet
         * @param audioFile
         * @param audioSetting
         */
        private void fillAudioInfo(View vwRet,
                                   File audioFile,
                                   AudioSetting audioSetting){
            ((TextView) vwRet.findViewById(R.id.fileNameText)).setText(audioFile.getName());

            // Only the Wav type gets the wave icon; any other type, including a null one, shows
            // the MP3 icon.
            if(AudioSetting.FileType.Wav.equals(audioSetting.fileType)) {
                ((ImageView) vwRet.findViewById(R.id.fileFormat)).setImageResource(R.drawable.format_wave);
            }else{
                ((ImageView) vwRet.findViewById(R.id.fileFormat)).setImageResource(R.drawable.format_mp3);
            }

            ((TextView) vwRet.findViewById(R.id.audioTypeTex)).setText(audioSetting.toString());
        }

        /**
         * 填入 Tags 資訊
         *
         * @param context
         * @param vwRet
         * @param audioFile
         */
        private void fillTags(Context context, View vwRet, File audioFile){
            final MetadataDAO metaDAO = new MetadataDAO(context);
            // Metadata is looked up by absolute path; if none is found, the tag cloud stays empty.
            final FileMetaInfo fmi = metaDAO.findMetaInfo(audioFile.getAbsolutePath());

            if(fmi != null){
                // Loads the tags into fmi by its id before they are read back through getTags.
                metaDAO.fillTags(fmi, fmi.getId());
                final FlowLayout tagCloud = (FlowLayout) vwRet.findViewById(R.id.tagCloud);
                for(TagData tag : fmi.getTags()){
                    addTagView(context, tagCloud, tag);
                }
            }
        }

        private void addTagView(Context context, FlowLayout tagCloud, TagData tag){
            final View vwTag = LayoutInflater.from(context).inflate(R.layout.file_tag, null);
            ((TextView) vwTag.findViewById(R.id.tag_text)).setText(tag.getText());
            // Wiki tags show the wiki icon. Remove buttons are hidden because this view cannot
            // edit tags.
            vwTag.findViewById(R.id.tag_icon).setVisibility(tag.isWiki()? View.VISIBLE : View.GONE);
            vwTag.findViewById(R.id.tag_remove).setVisibility(View.GONE);

            tagCloud.addView(vwTag);
        }
    }
}
