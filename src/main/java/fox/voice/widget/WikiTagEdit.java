/*
 * Edits a list of tags, each shown as a removable chip in a FlowLayout. A tag comes either from
 * typed text, stored with source "typed" and no URL, or from a Wikipedia title suggestion in the
 * device language, stored with source "wiki" and an article URL. The tags list and tagViewMapping
 * are kept in step so that each tag has one chip, and a tag equal to one already held is dropped.
 * After the constructor, init must be called before anything else, because the input and cloud
 * views are only set there.
 */
package fox.voice.widget;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import fox.voice.audiorecorder.R;
import fox.voice.data.TagData;
import fox.voice.utils.HttpClientUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

public class WikiTagEdit {

    /**
     * Used for inflating chips, reaching the connectivity service and building the suggestion
     * adapter.
     */
    private Activity context;

    private FlowLayout tagCloud;
    private AutoCompleteTextView textInput;
    private View addButton;
    /**
     * Maps each tag to its chip so that removal can find the view to take out of the cloud.
     */
    private HashMap<TagData, View> tagViewMapping;

    private ArrayList<TagData> tags;
    private WikiArrayAdapter adapterData;

    public WikiTagEdit(Activity context){
        this.context = context;
        this.tags = new ArrayList<TagData>();
        this.tagViewMapping = new HashMap<TagData, View>();
    }

    /**
     * The given tags are appended to those already held; a null or empty array adds none. Chips
     * for them are built before the listeners are installed.
     */
    public void init(FlowLayout tagCloud, AutoCompleteTextView textInput, View addButton,
                     TagData tags[]){
        this.tagCloud = tagCloud;
        this.textInput = textInput;
        this.addButton = addButton;

        if(tags != null && tags.length > 0){
            this.tags.addAll(Arrays.asList(tags));
        }

        initTagCloud();
        initAutoComplete();
        initAddButton();
    }

    /**
     * Returns a new array, so changing it does not change the held tags.
     */
    public TagData[] getTags(){
        return tags.toArray(new TagData[0]);
    }

    /**
     * Adds whatever is still in the input as a typed tag. Blank text such as "   " is ignored,
     * while non-blank text is kept untrimmed.
     */
    public void onCommit(){
        if(textInput.getText() != null &&
                ! "".equals((""+ textInput.getText()).trim())) {
            addTag("" + textInput.getText(), null);
        }
    }

    /**
     *  初始化 AutoCompleteTextView
     */
    private void initAutoComplete(){
        adapterData = new WikiArrayAdapter(context);
        textInput.setAdapter(adapterData);
        //輸入兩個字後開始建議
        textInput.setThreshold(2);
        // Picking a suggestion makes a wiki tag whose URL points at the article in the device
        // language; for example, "Jazz" with English gives en.wikipedia.org/wiki/Jazz.
        textInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                String wikiText = adapterData.getItem(position);

                String lang = Locale.getDefault().getLanguage().toLowerCase();
                // The title is percent-encoded, so spaces, "?", "#" and non-ASCII letters stay in
                // the page name.
                String wikiUrl = "http://" + lang + ".wikipedia.org/wiki/" + Uri.encode(wikiText);
                addTag(wikiText, wikiUrl);
            }
        });
    }

    /**
     * 當按下 addButton
     *
     */
    private void initAddButton(){
        // Uses the same blank check as onCommit, so an empty or whitespace-only field adds
        // nothing.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(textInput.getText() != null &&
                        ! "".equals((""+ textInput.getText()).trim())) {
                    addTag(""+ textInput.getText(), null);
                }
            }
        });
    }

    /**
     * 目前 Tag Clouds
     */
    private void initTagCloud(){
        //目前 Tag Cloud 結果
        for(TagData tag : tags){
            addTagView(tag);
        }
    }

    /**
     * 加入 Tag View
     *
     * @param tag
     */
    private void addTagView(TagData tag){
        final View vwTag = LayoutInflater.from(context).inflate(R.layout.file_tag, null);
        ((TextView) vwTag.findViewById(R.id.tag_text)).setText(tag.getText());
        vwTag.findViewById(R.id.tag_icon).setVisibility(tag.isWiki()? View.VISIBLE : View.GONE);
        ImageView ivRemove = (ImageView) vwTag.findViewById(R.id.tag_remove);
        // The chip's TagData is stored on the remove icon so the click handler knows which tag to
        // drop.
        ivRemove.setTag(tag);
        //當刪除時
        ivRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeTag((TagData) view.getTag());
                tagCloud.removeView(tagViewMapping.get(view.getTag()));
            }
        });

        tagViewMapping.put(tag, vwTag);
        tagCloud.addView(vwTag);
    }

    private void addTag(String text, String url){

        // A null url marks a typed tag and any other url a wiki tag. If an equal tag is already
        // listed nothing is added, but the input is still cleared.
        final TagData tag = TagData.create(text, url, (url == null)? "typed" : "wiki");
        if(!tags.contains(tag)){
            tags.add(tag);
            addTagView(tag);
        }

        //清除輸入內容
        textInput.setText("");
    }

    private void removeTag(TagData tag){
        tags.remove(tag);
        // The tag leaves the list even when it has no mapped chip.
        final View tagView = tagViewMapping.get(tag);
        if(tagView != null){
            tagCloud.removeView(tagView);
        }
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // True only when an active network exists and is connected or connecting; otherwise no
        // suggestions are fetched.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Keeps its own suggestion list in m_WikiData. getCount, getItem and getView read from that
     * list instead of the base adapter's storage.
     */
    private class WikiArrayAdapter extends ArrayAdapter<String>{

        private ArrayList<String> m_WikiData = new ArrayList<String>();

        public WikiArrayAdapter(Context context) {
            super(context, android.R.layout.simple_dropdown_item_1line);
        }

        @Override
        public int getCount() {
            return m_WikiData.size();
        }

        @Override
        public String getItem(int index) {
            return m_WikiData.get(index);
        }

        @Override
        public Filter getFilter() {
            // A new Filter is built on each call. performFiltering runs off the UI thread, so the
            // blocking HTTP request does not stall the UI.
            Filter myFilter = new Filter(){
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    final FilterResults filterResults = new FilterResults();
                    // 限制網路連結才執行
                    if(isOnline() &&
                            constraint != null
                            && ! "".equals(constraint)){
                        try{
                            String lang = Locale.getDefault().getLanguage().toLowerCase();
                            // For example, typing "ja" with English as the default language
                            // requests en.wikipedia.org/w/api.php?action=opensearch&search=ja.
                            String url = "http://" + lang + ".wikipedia.org/w/api.php?action=opensearch&search=" +
                                    URLEncoder.encode("" + constraint, "UTF-8");
                            String strData = HttpClientUtils.doGet(url);
                            if(strData != null && ! "".equals(strData)) {
                                JSONArray jsData = new JSONArray(strData);
                                // The opensearch reply is an array whose second element lists the
                                // matching titles; that list becomes the results.
                                if(jsData.length() > 1){
                                    JSONArray jsList = jsData.getJSONArray(1);
                                    ArrayList<String> alList = new ArrayList<String>();
                                    for(int i = 0;i < jsList.length();i++){
                                        alList.add(jsList.getString(i));
                                    }

                                    filterResults.count = jsList.length();
                                    filterResults.values = alList;
                                }
                            }
                        }catch (Exception e){
                            // Any network or JSON failure leaves the results empty, so no new
                            // suggestions appear.
                            e.printStackTrace();
                        }
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Non-empty results replace the list. Empty results keep the previous list but
                    // mark the data invalid.
                    if (results != null && results.count > 0){
                        m_WikiData = (ArrayList) results.values;
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
            return myFilter;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView)convertView;
            // A recycled view only gets new text. A new one is styled once as large white text on
            // black, with the wiki icon at its left.
            if (view == null) {
                view = new TextView(context);
                view.setTextColor(context.getResources().getColor(android.R.color.white));
                view.setGravity(Gravity.CENTER_VERTICAL);

                view.setTextAppearance(context, android.R.style.TextAppearance_Large);
                view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wiki_icon, 0,0,0);

                view.setBackgroundColor(context.getResources().getColor(android.R.color.black));
                view.setPadding(5, 2, 5, 2);
            }
            view.setText(m_WikiData.get(position));
            return view;
        }
    }
}
