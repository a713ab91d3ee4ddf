package com.pridalor.nm.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.model.MediaCategoryItem;
import com.pridalor.nm.model.MediaItem;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.MediaFeedMessage;
import com.pridalor.nm.model.message.SelfieDeleteMessage;
import com.pridalor.nm.model.message.SelfieReorderMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.view.adapter.MediaGridAdapter;
import com.pridalor.nm.view.adapter.MediaGridRowAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The media feed (request type 60) as rows, each row a horizontal list of MediaGridRowAdapter
 * cells made by MediaGridAdapter. The type is a feed number ("1", "12") or a feed URL.
 */
public class MediaGridFragment extends ExtFragment implements MediaGridRowAdapter.MediaGridRowAdapterListener {

    /** One row of the feed: its medias (selfie rows end with the add tile) and its categories. */
    public static class MediaRow {
        public String title;
        public ArrayList<MediaItem> mediasArray;
        public ArrayList<MediaCategoryItem> mediaCategories;
    }

    /** Told when the share view opened by onShare has finished or failed. */
    public interface MediaGridViewListener {
        void onClosedView();
    }

    // fields read by MediaGridRowAdapter
    public ArrayList<MediaRow> filteredMediaList = new ArrayList<>();
    public int cellWidth;
    public boolean keyboardWasOpen;
    public String creditPurchaseText;
    public String creditPurchaseGotoButtonText;
    public String creditPurchaseCloseButtonText;
    public String creditPurchaseOfficeMenuValue;
    public String creditPurchaseOfficeMenuSubActionValue;
    public String postWarning;
    public ArrayList<String> dontPostApps = new ArrayList<>();
    public String mediasDefaultCountry;
    public String mediasDefaultLanguage;

    private String type;
    private TextView tvTitle;
    private RecyclerView rvRows;
    private MediaGridAdapter adapter;
    private ServiceApiHelper serviceApiHelper;

    /**
     * @param type feed number or feed URL
     * @param search search text (callers pass null)
     * @param title screen title
     * @param language feed language (callers pass null)
     */
    public static MediaGridFragment newInstance(String type, String search, String title, String language) {
        MediaGridFragment fragment = new MediaGridFragment();
        fragment.setArguments(arguments(type, search, title, language));
        return fragment;
    }

    static Bundle arguments(String type, String search, String title, String language) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("search", search);
        bundle.putString("title", title);
        bundle.putString("language", language);
        return bundle;
    }

    /** MediaListFragment shows the rows one under the other, each cell the full width. */
    protected boolean isList() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_media_grid, container, false);
        StartupActivity.setFontForContainer((ViewGroup) parentView);

        Bundle args = requireArguments();
        type = args.getString("type", "");
        tvTitle = parentView.findViewById(R.id.tv_media_grid_title);
        tvTitle.setText(args.getString("title"));

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // the grid shows two cells and a part of the third, so the row visibly scrolls
        cellWidth = isList() ? screenWidth : screenWidth * 2 / 5;

        rvRows = parentView.findViewById(R.id.rv_media_grid_rows);
        rvRows.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new MediaGridAdapter(this, isList() ? RecyclerView.VERTICAL : RecyclerView.HORIZONTAL);
        rvRows.setAdapter(adapter);

        sendMessage(type, args.getString("search"), null, args.getString("language"), true, false);
        return parentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (serviceApiHelper != null) {
            serviceApiHelper.stopCall();
        }
    }

    public String getType() {
        return type;
    }

    /**
     * Loads feed `type` (a number or a URL) into this screen. The feed request carries only the
     * feed; search, country and language are not part of it. newFeed: another feed than the one
     * shown (the "more" tile), so its title is shown and the list starts at the top.
     */
    public void sendMessage(String type, String search, String country, String language, boolean showProgress, boolean newFeed) {
        this.type = type;
        JSONObject msg = type.matches("[0-9]*") ? MediaFeedMessage.create(type, null) : MediaFeedMessage.create(null, type);
        enqueue(new RequestObject(msg, 60), showProgress, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject result) {
                onFeed(result);
                if (newFeed) {
                    tvTitle.setText(result.optString("Title"));
                    rvRows.scrollToPosition(0);
                }
            }
        });
    }

    private void enqueue(RequestObject request, boolean showProgress, ServiceApiHelper.CallBack<JSONObject> cb) {
        if (serviceApiHelper != null) {
            serviceApiHelper.stopCall();
        }
        serviceApiHelper = ServiceApiHelper.getInstance(getActivity());
        serviceApiHelper.enqueue(request, showProgress, cb);
    }

    private void onFeed(JSONObject feed) {
        creditPurchaseText = text(feed, "CreditPurchaseText");
        creditPurchaseGotoButtonText = text(feed, "CreditPurchaseGotoButtonText");
        creditPurchaseCloseButtonText = text(feed, "CreditPurchaseCloseButtonText");
        creditPurchaseOfficeMenuValue = text(feed, "CreditPurchaseOfficeMenuValue");
        creditPurchaseOfficeMenuSubActionValue = text(feed, "CreditPurchaseOfficeMenuSubActionValue");
        postWarning = text(feed, "PostWarning");
        mediasDefaultCountry = text(feed, "MediasDefaultCountry");
        mediasDefaultLanguage = text(feed, "MediasDefaultLanguage");
        Gson gson = new Gson();
        dontPostApps = new ArrayList<>();
        JSONArray apps = feed.optJSONArray("DontPostApps");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            dontPostApps.add(apps.optString(i));
        }
        ArrayList<MediaRow> rows = new ArrayList<>();
        JSONArray jsonRows = feed.optJSONArray("Rows");
        for (int i = 0; jsonRows != null && i < jsonRows.length(); i++) {
            JSONObject jsonRow = jsonRows.optJSONObject(i);
            MediaRow row = new MediaRow();
            row.title = text(jsonRow, "Title");
            row.mediasArray = gson.fromJson(jsonRow.optJSONArray("Medias") != null ? jsonRow.optJSONArray("Medias").toString() : "[]",
                    new TypeToken<ArrayList<MediaItem>>(){}.getType());
            row.mediaCategories = gson.fromJson(jsonRow.optJSONArray("Categories") != null ? jsonRow.optJSONArray("Categories").toString() : "[]",
                    new TypeToken<ArrayList<MediaCategoryItem>>(){}.getType());
            rows.add(row);
        }
        filteredMediaList = rows;
        adapter.notifyDataSetChanged();
    }

    // a missing key or JSON null gives null
    private static String text(JSONObject object, String key) {
        return object.isNull(key) ? null : object.optString(key);
    }

    /** Share button: the send view of StartupActivity for this template (and selfie video). */
    public void onShare(String templateId, String selfieMediaId) {
        ((StartupActivity) requireActivity()).onShare(templateId, mediasDefaultLanguage, selfieMediaId, null, false, null, true, true, this::onClosedView);
    }

    /** MediaGridViewListener: the share view is gone; the grid under it is unchanged. */
    public void onClosedView() {
    }

    /** YouTube video; the player is the WebView embed, errorMethod is what it falls back to. */
    public void startVideo(String videoId, boolean continuousLoop, Types.YouTubePlayerType player, Types.YouTubePlayerType errorMethod) {
        Intent intent = new Intent(getActivity(), VideoViewActivity.class);
        intent.putExtra("YOUTUBE_VIDEO_ID", videoId);
        intent.putExtra("YOUTUBE_CONTINUOUS_LOOP", continuousLoop);
        intent.putExtra("YOUTUBE_ERROR_METHOD", errorMethod.getString());
        startActivityForResult(intent, 1);
    }

    /** id is a Vimeo video id, or already a URL or embed markup. */
    public void startVimeoVideo(String id) {
        startEmbedVideo(id, "https://player.vimeo.com/video/" + id + "?player_id=0");
    }

    /** id is a Youku video id, or already a URL or embed markup. */
    public void startYoukuVideo(String id) {
        startEmbedVideo(id, "https://player.youku.com/embed/" + id);
    }

    private void startEmbedVideo(String id, String embedUrl) {
        Intent intent = new Intent(getActivity(), VimeoVideoPlayerActivity.class);
        intent.putExtra("HTML", id.contains("<") || id.contains("://") ? id
                : "<iframe src=\"" + embedUrl + "\" frameborder=\"0\" allowfullscreen></iframe>");
        startActivity(intent);
    }

    // region MediaGridRowAdapterListener: the server holds the selfie videos, so every change reloads the feed
    @Override
    public void onSelfieAdded(String selfieMediaId, int rowNum, int column) {
        sendMessage(type, "", mediasDefaultCountry, mediasDefaultLanguage, false, false);
    }

    @Override
    public void onSelfieEdited(String selfieMediaId, int rowNum, int column) {
        sendMessage(type, "", mediasDefaultCountry, mediasDefaultLanguage, false, false);
    }

    @Override
    public void onSelfieDeleted(String selfieMediaId, int rowNum, int column) {
        enqueue(new RequestObject(SelfieDeleteMessage.create(selfieMediaId), 61), true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject result) {
                sendMessage(type, "", mediasDefaultCountry, mediasDefaultLanguage, false, false);
            }
        });
    }

    @Override
    public void onSelfieReSorted(ArrayList<MediaItem> newSelfieArray, int rowNum) {
        JSONArray ids = new JSONArray();
        for (MediaItem item : newSelfieArray) {
            if (item.selfieMediaId != null) {
                ids.put(item.selfieMediaId);
            }
        }
        enqueue(new RequestObject(SelfieReorderMessage.create(ids), 62), true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject result) {
                sendMessage(type, "", mediasDefaultCountry, mediasDefaultLanguage, false, false);
            }
        });
    }
    // endregion
}
