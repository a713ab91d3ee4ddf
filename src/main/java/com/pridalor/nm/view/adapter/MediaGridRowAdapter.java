/*
 * Binds one horizontal row of a media grid: it reads the row's items and category list from the
 * owning MediaGridFragment's filteredMediaList at index rowNum. Each position becomes a regular
 * media cell, an "add selfie" tile, or a trailing "more" cell. Binding resets a recycled holder,
 * fills its thumbnail, title and post/share bar, and attaches click handlers. Clicks open images,
 * videos, PDFs, HTML previews, web pages or the share chooser. Selfie add, edit, delete and
 * re-sort events go out through the optional MediaGridRowAdapterListener. A static click
 * timestamp, shared by every instance, throttles taps across all rows.
 */
package com.pridalor.nm.view.adapter;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.MediaCategoryItem;
import com.pridalor.nm.model.MediaItem;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.util.PDFUtil;
import com.pridalor.nm.util.PermissionUtil;
import com.pridalor.nm.view.HTMLDialog;
import com.pridalor.nm.view.MediaGridFragment;
import com.pridalor.nm.view.SelfieVideoChangeReSortFragment;
import com.pridalor.nm.view.StartupActivity;
import com.pridalor.nm.view.UrlImageActivity;
import com.pridalor.nm.view.WebPageFragment;
import com.pridalor.nm.view.custom.CustomColor;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The adapter owns no data; every count, view type and bind reads
 * mediaGridFragment.filteredMediaList.get(rowNum) live, so that entry must exist and be current
 * whenever the RecyclerView asks.
 */
public class MediaGridRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * View type for normal media cells and for the "more" cells that follow the real items.
     */
    private static final int MEDIA_REGULAR = 0;
    /**
     * View type for items whose isContent flag is false; they are drawn as the add/edit selfie
     * tile.
     */
    private static final int MEDIA_ADD_SELFIE = 1;
    /**
     * Elapsed-realtime of the last accepted tap; being static, one 2000 ms window is shared by
     * both holder types in every row adapter.
     */
    private static long mLastClickTime = 0;

    private final FragmentActivity activity;
    private final MediaGridFragment mediaGridFragment;
    /**
     * Index of this row in mediaGridFragment.filteredMediaList; also passed back in selfie
     * callbacks so the receiver knows which row changed.
     */
    final int rowNum;
    /**
     * Optional receiver of selfie events; while null, the onSelfie* forwarders do nothing.
     */
    private MediaGridRowAdapterListener listener;

    MediaGridRowAdapter(FragmentActivity activity, MediaGridFragment mediaGridFragment, int rowNum){
        this.activity = activity;
        this.mediaGridFragment = mediaGridFragment;
        this.rowNum = rowNum;
    }

    /**
     * Inflates the selfie tile layout for MEDIA_ADD_SELFIE and the regular media layout for every
     * other type, then applies StartupActivity's font and image-alpha settings to the new view
     * tree.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;

        if(viewType == MEDIA_ADD_SELFIE){
            View viewSelfieAdd = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_media_selfie_add_grid_item, parent, false);
            // font
            StartupActivity.setFontForContainer((ViewGroup) viewSelfieAdd);
            StartupActivity.setAlphaToImages((ViewGroup) viewSelfieAdd);
            viewHolder = new MediasSelfieAddViewHolder(viewSelfieAdd);
        } else {
            View viewMedia = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_media_grid_item, parent, false);
            // font
            StartupActivity.setFontForContainer((ViewGroup) viewMedia);
            StartupActivity.setAlphaToImages((ViewGroup) viewMedia);
            viewHolder =  new MediasViewHolder(viewMedia);
        }

        return viewHolder;
    }

    /**
     * Regular holders are fully reset first, because RecyclerView reuses them and any view left
     * from an earlier item would otherwise show. Positions at or past mediasArray.size() are
     * "more" cells, the rest are real items. Selfie tiles get a square size and their own click
     * handlers.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if(holder instanceof MediasViewHolder){
            // feed media info into views
            final MediasViewHolder mediasViewHolder = (MediasViewHolder) holder;

            // fadeOut runs with duration 0, so the thumbnail area goes transparent right away and
            // a recycled image stays hidden until the new one finishes loading and fadeIn raises
            // alpha over 400 ms.
            fadeOut(mediasViewHolder.rlThumbParent);

            StartupActivity.setAlphaToImages((ViewGroup) mediasViewHolder.parent);
            // Cell width comes from the fragment so all cells in the grid line up; the height
            // wraps the content.
            Lib.setLayoutSize(mediasViewHolder.parent, mediaGridFragment.cellWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Same white fill with a 1 dp stroke as the selfie tile's border, built fresh for each
            // bind.
            GradientDrawable border = new GradientDrawable();
            border.setColor(Color.WHITE); //white background
            border.setStroke(Lib.convertDpToPixel(activity,1), Color.parseColor("#BBBBBB"));

            mediasViewHolder.rlParent.setBackground(border);

            // Placeholder height is half the cell width, e.g. cellWidth 300 px gives 150 px, so an
            // empty cell keeps its shape while the image loads.
            int thumbHeight = mediaGridFragment.cellWidth / 2;
            Lib.setLayoutHeight(mediasViewHolder.rlThumbParent, thumbHeight);
            // Cleared so that a "more" cell never keeps the item of the cell this holder showed
            // before.
            mediasViewHolder.mediaItem = null;

            // reset views
            mediasViewHolder.rlThumbParent.setMinimumHeight(thumbHeight);
            mediasViewHolder.rlThumbParent.setBackgroundColor(Color.WHITE);
            mediasViewHolder.ivThumb.setImageResource(0);
            mediasViewHolder.tvTitle.setText("");
            // The play overlay, PDF progress area and delete icon start hidden; only the matching
            // media types turn them back on below.
            mediasViewHolder.rlPlayParent.setVisibility(View.GONE);
            mediasViewHolder.llProgressPDFParent.setVisibility(View.GONE);

            mediasViewHolder.ivSelfieDelete.setVisibility(View.GONE);

            mediasViewHolder.rlPost.setVisibility(View.GONE);
            mediasViewHolder.rlShare.setVisibility(View.GONE);
            mediasViewHolder.tvShare.setText(LocStringUtil.getString(activity, R.string.MEDIA_GRID_SHARE_LBL_TAG));
            mediasViewHolder.tvPost.setText(LocStringUtil.getString(activity, R.string.MEDIA_GRID_POST_LBL_TAG));

            mediasViewHolder.tvShare.setTextColor(Branding.mediaGridPostShareLblColor);
            mediasViewHolder.tvPost.setTextColor(Branding.mediaGridPostShareLblColor);

            // Share and post icons are both tinted with CustomColor's dark variant of
            // Branding.appDefaultColorDark.
            ImageViewCompat.setImageTintList(mediasViewHolder.ivShare,
                    ColorStateList.valueOf(
                            CustomColor.make(Branding.appDefaultColorDark).getDarkColor()));
            ImageViewCompat.setImageTintList(mediasViewHolder.ivPost,
                    ColorStateList.valueOf(
                            CustomColor.make(Branding.appDefaultColorDark).getDarkColor()));

            mediasViewHolder.tvTitle.setTextColor(Branding.mediaGridMediaTitleColor);

            // getItemCount adds one slot for each category with moreId > 0, so any position past
            // the real items is one of those slots.
            if( position >= mediaGridFragment.filteredMediaList.get(rowNum).mediasArray.size()){
                // it's a "more" item
                Lib.loadImage(mediasViewHolder.ivThumb,
                        Branding.backgroundImgBaseUrl
                                + "/mediagrid_more.png");
                fadeIn(mediasViewHolder.rlThumbParent);

                // set moreId
                ArrayList<MediaCategoryItem> mediaCategories = mediaGridFragment.filteredMediaList.get(rowNum).mediaCategories;
                if(mediaCategories!=null && mediaCategories.size()>=2){
                    mediasViewHolder.moreId = mediaCategories.get(1).moreId;
                } else {
                    // no more category, use the fragment's type as id
                    try{
                        // Without a second category the fragment's type string is used; a
                        // non-numeric type falls back to 0.
                        mediasViewHolder.moreId = Integer.parseInt(mediaGridFragment.getType());
                    } catch (NumberFormatException ex){
                        mediasViewHolder.moreId = 0;
                    }
                }

                // set media type
                if(mediasViewHolder.mediaItem==null){
                    // A synthetic item whose type "M" routes the cell's tap to the sendMessage
                    // branch of the click handler.
                    mediasViewHolder.mediaItem = new MediaItem();
                }
                mediasViewHolder.mediaItem.mediaType = "M";
            } else {
                // a regular item
                mediasViewHolder.mediaItem = mediaGridFragment.filteredMediaList.get(rowNum).mediasArray.get(position);

                // visibility of post/share bar
                mediasViewHolder.llPostShareParent.setVisibility(View.INVISIBLE);
                if(mediasViewHolder.mediaItem.hideShareAndPost){
                    mediasViewHolder.llPostShareParent.setVisibility(View.GONE);
                }

                String mediaType = mediasViewHolder.mediaItem.mediaType;
                String title = null;
                String imageUrl = null;
                // -1 means no local drawable; "P" and "T" items without a thumbnail set it to a
                // bundled icon.
                int preloadImage = -1;

                // Any type other than I, V, F, P, T and S leaves imageUrl and preloadImage unset,
                // so the cell shows the dark placeholder, and title stays null, so the title row
                // is hidden.
                switch (mediaType){
                    case "I":
                        if(mediasViewHolder.mediaItem.thumbnailUrl != null && mediasViewHolder.mediaItem.thumbnailUrl.length() > 0){
                            imageUrl = mediasViewHolder.mediaItem.thumbnailUrl;
                        }
                        title =  mediasViewHolder.mediaItem.title;
                        break;
                    case "V":
                    // "F" is handled like "V" for the thumbnail, play overlay and duration label.
                    case "F":
                        if(mediasViewHolder.mediaItem.thumbnailUrl != null && mediasViewHolder.mediaItem.thumbnailUrl.length() > 0){
                            imageUrl = mediasViewHolder.mediaItem.thumbnailUrl;
                        } else {
                            // When the id itself names a .jpg or .png file it is used as the
                            // image; otherwise the id is taken as a YouTube video id and the
                            // standard maxresdefault thumbnail address is built from it.
                            if( mediasViewHolder.mediaItem.id != null && !mediasViewHolder.mediaItem.id.isEmpty()
                                    && ( mediasViewHolder.mediaItem.id.contains(".jpg") || mediasViewHolder.mediaItem.id.contains(".png")) ){
                                // non-youtube video: id is the image itself
                                imageUrl = mediasViewHolder.mediaItem.id;
                            } else {
                                imageUrl =  "http://img.youtube.com/vi/" + mediasViewHolder.mediaItem.id + "/maxresdefault.jpg";
                            }
                        }
                        title =  mediasViewHolder.mediaItem.title;
                        mediasViewHolder.rlPlayParent.setVisibility(View.VISIBLE);

                        // Get hours, minutes and seconds of the entire time, set [media_time] to [2:11 my title]
                        int hours = (int)(Double.parseDouble(mediasViewHolder.mediaItem.lengthInSec)/3600);
                        int minutes = (int)((Double.parseDouble(mediasViewHolder.mediaItem.lengthInSec)/60) - hours*60);
                        int seconds =  (int)(Double.parseDouble(mediasViewHolder.mediaItem.lengthInSec) - minutes*60  - hours*3600 );
                        String time;
                        // Only seconds are zero-padded: 3725.5 s gives hours 1, minutes 2, seconds
                        // (int)5.5 = 5, shown as "1:2:05".
                        if ( hours > 0){
                            time = hours + ":" + minutes + ":" + String.format(Locale.US, "%02d", seconds);
                        } else {
                            time= minutes + ":" + String.format(Locale.US, "%02d", seconds);
                        }
                        // The duration replaces the plain title assigned above, so the label reads
                        // like "2:11 my title".
                        title =  time + " " + mediasViewHolder.mediaItem.title;
                        break;
                    case "P":
                        if( mediasViewHolder.mediaItem.thumbnailUrl != null && mediasViewHolder.mediaItem.thumbnailUrl.length() > 0){
                            imageUrl = mediasViewHolder.mediaItem.thumbnailUrl;
                        } else {
                            preloadImage = R.drawable.pdf_icon;
                        }
                        title =  mediasViewHolder.mediaItem.title;
                        break;
                    case "T":
                        if(mediasViewHolder.mediaItem.thumbnailUrl != null && mediasViewHolder.mediaItem.thumbnailUrl.length() > 0){
                            imageUrl = mediasViewHolder.mediaItem.thumbnailUrl;
                        } else {
                            preloadImage = R.drawable.text_email_icon;
                        }
                        title =  mediasViewHolder.mediaItem.title;
                        break;
                    // Selfie videos take only an explicit thumbnail, show the play overlay and may
                    // offer a delete icon.
                    case "S":
                        if( mediasViewHolder.mediaItem.thumbnailUrl != null && mediasViewHolder.mediaItem.thumbnailUrl.length() > 0){
                            imageUrl = mediasViewHolder.mediaItem.thumbnailUrl;
                        }

                        mediasViewHolder.rlPlayParent.setVisibility(View.VISIBLE);

                        // region setup delete button for selfie
                        if ( mediasViewHolder.mediaItem.deleteImageUrl != null && mediasViewHolder.mediaItem.corporate!= 1 ){
                            // can delete media item
                            mediasViewHolder.ivSelfieDelete.setVisibility(View.VISIBLE);
                            Lib.loadImage(mediasViewHolder.ivSelfieDelete, mediasViewHolder.mediaItem.deleteImageUrl);
                            // Tapping the icon asks for confirmation; "yes" cancels the dialog and
                            // reports the selfieMediaId with this row and the bind-time position,
                            // and "no" only cancels.
                            mediasViewHolder.ivSelfieDelete.setOnClickListener(new OnOneClickListener() {
                                @Override
                                public void onOneClick(View view) {
                                    Lib.ShowAlertDialog(activity, "",
                                            LocStringUtil.getString(activity, R.string.SURE_DELETE_SELFIE_LBL_TAG),
                                            LocStringUtil.getString(activity, R.string.YES_LBL_TAG),
                                            LocStringUtil.getString(activity, R.string.NO_LBL_TAG),
                                            new OnOneClickListener() {
                                                @Override
                                                public void onOneClick(View view) {
                                                    // The dialog callbacks here all read the owning
                                                    // Dialog from the clicked button's tag.
                                                    Dialog dialog = (Dialog)view.getTag();
                                                    dialog.cancel();
                                                    onSelfieDeleted(mediasViewHolder.mediaItem.selfieMediaId, rowNum, position);
                                                }
                                            },new OnOneClickListener() {
                                                @Override
                                                public void onOneClick(View view) {
                                                    Dialog dialog = (Dialog)view.getTag();
                                                    dialog.cancel();
                                                }
                                            });
                                }
                            });
                        }
                        // endregion

                        // Get hours, minutes and seconds of the entire time, set [media_time] to [2:11 my title]
                        int hoursL = (int)(Double.parseDouble(mediasViewHolder.mediaItem.lengthInSec)/3600);
                        int minutesL = (int)((Double.parseDouble(mediasViewHolder.mediaItem.lengthInSec)/60) - hoursL*60);
                        int secondsL =  (int)(Double.parseDouble(mediasViewHolder.mediaItem.lengthInSec) - minutesL*60  - hoursL*3600 );
                        String timeL;
                        if ( hoursL > 0){
                            timeL = hoursL + ":" + minutesL + ":" + String.format(Locale.US, "%02d", secondsL);
                        } else {
                            timeL= minutesL + ":" + String.format(Locale.US, "%02d", secondsL);
                        }
                        title =  timeL + " " + mediasViewHolder.mediaItem.title;
                        break;
                }

                // reset thumb parent's height to wrap its content
                Lib.setLayoutHeight(mediasViewHolder.rlThumbParent, ViewGroup.LayoutParams.WRAP_CONTENT);


                if( imageUrl!=null ){
                    mediasViewHolder.rlThumbParent.setVisibility(View.VISIBLE);
                    mediasViewHolder.ivThumb.setVisibility(View.VISIBLE);
                    // Picasso loads asynchronously and calls back on success or failure; both
                    // paths end in fadeIn so the area never stays transparent.
                    Picasso.get().load(imageUrl).into(mediasViewHolder.ivThumb, new Callback() {

                        @Override
                        public void onSuccess() {
                            // Dropping the minimum height lets a short image shrink the area below
                            // the placeholder height.
                            mediasViewHolder.rlThumbParent.setMinimumHeight(0);
                            fadeIn(mediasViewHolder.rlThumbParent);
                        }

                        @Override
                        public void onError(final Exception e) {
                            try {
                                Lib.setLayoutHeight(mediasViewHolder.rlThumbParent, thumbHeight);
                                // On failure the area keeps the placeholder height, turns to a
                                // dark tone derived from R.color.blackNight, and hides the image
                                // view.
                                mediasViewHolder.rlThumbParent.setBackgroundColor(CustomColor.make(ContextCompat.getColor(activity, R.color.blackNight)).getDarkColor());
                                mediasViewHolder.ivThumb.setVisibility(View.GONE);
                            } catch (Exception ex){
                                ex.printStackTrace();
                            }
                            fadeIn(mediasViewHolder.rlThumbParent);
                        }
                    });


                } else if (preloadImage != -1){
                    mediasViewHolder.rlThumbParent.setVisibility(View.VISIBLE);
                    mediasViewHolder.ivThumb.setVisibility(View.VISIBLE);
                    // Bundled drawables go through the same Picasso callback so the fade-in and
                    // failure handling match the remote case.
                    Picasso.get().load(preloadImage).into(mediasViewHolder.ivThumb, new Callback() {

                        @Override
                        public void onSuccess() {
                            fadeIn(mediasViewHolder.rlThumbParent);
                        }

                        @Override
                        public void onError(final Exception e) {
                            try {
                                Lib.setLayoutHeight(mediasViewHolder.rlThumbParent, thumbHeight);
                                mediasViewHolder.rlThumbParent.setBackgroundColor(CustomColor.make(ContextCompat.getColor(activity, R.color.blackNight)).getDarkColor());
                                mediasViewHolder.ivThumb.setVisibility(View.GONE);
                            } catch (Exception ex){
                                ex.printStackTrace();
                            }
                            fadeIn(mediasViewHolder.rlThumbParent);
                        }
                    });




                } else {
                    // With neither a remote image nor a drawable, the dark placeholder block is
                    // shown at thumbHeight.
                    mediasViewHolder.rlThumbParent.setVisibility(View.VISIBLE);
                    mediasViewHolder.ivThumb.setVisibility(View.GONE);
                    try {
                        Lib.setLayoutHeight(mediasViewHolder.rlThumbParent, thumbHeight);
                        mediasViewHolder.rlThumbParent.setBackgroundColor(CustomColor.make(ContextCompat.getColor(activity, R.color.blackNight)).getDarkColor());
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                    fadeIn(mediasViewHolder.rlThumbParent);
                }

                // A title made only of spaces counts as empty and hides the title row.
                if (title != null && !title.trim().isEmpty()){
                    mediasViewHolder.tvTitle.setText(title);
                    mediasViewHolder.rlTitle.setVisibility(View.VISIBLE);
                } else {
                    mediasViewHolder.rlTitle.setVisibility(View.GONE);
                }

                // region setup for post and share
                if(mediasViewHolder.mediaItem.getPostDisabled()==1
                        && mediasViewHolder.mediaItem.getShareDisabled()==1){
                    mediasViewHolder.rlPost.setVisibility(View.GONE);
                    mediasViewHolder.rlShare.setVisibility(View.GONE);
                    mediasViewHolder.llPostShareParent.setVisibility(View.INVISIBLE);
                    // As above, INVISIBLE keeps the bar's height unless hideShareAndPost asks for
                    // GONE.
                    if(mediasViewHolder.mediaItem.hideShareAndPost){
                        mediasViewHolder.llPostShareParent.setVisibility(View.GONE);
                    }
                } else {
                    mediasViewHolder.llPostShareParent.setVisibility(View.VISIBLE);
                    if( mediasViewHolder.mediaItem.getPostDisabled()==1
                            || mediasViewHolder.mediaItem.getShareDisabled()==1 ){
                        if(mediasViewHolder.mediaItem.getPostDisabled()==1){
                            // show share only
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    2);
                            mediasViewHolder.rlShare.setLayoutParams(layoutParams);
                            mediasViewHolder.rlShare.setVisibility(View.VISIBLE);
                            mediasViewHolder.rlPost.setVisibility(View.GONE);
                        } else {
                            // show post only
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    2);
                            mediasViewHolder.rlPost.setLayoutParams(layoutParams);
                            mediasViewHolder.rlPost.setVisibility(View.VISIBLE);
                            mediasViewHolder.rlShare.setVisibility(View.GONE);
                        }
                    } else {
                        mediasViewHolder.rlShare.setVisibility(View.VISIBLE);
                        mediasViewHolder.rlPost.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                1);
                        mediasViewHolder.rlShare.setLayoutParams(layoutParams);
                        mediasViewHolder.rlPost.setLayoutParams(layoutParams);

                    }
                }
                mediasViewHolder.rlShare.setOnClickListener(new OnOneClickListener() {
                    @Override
                    public void onOneClick(View view) {
                        // show share dialog
                        mediaGridFragment.onShare(mediasViewHolder.mediaItem.templateId, mediasViewHolder.mediaItem.selfieMediaId);
                    }
                });
                mediasViewHolder.rlPost.setOnClickListener(new OnOneClickListener() {
                    @Override
                    public void onOneClick(View view) {
                        // show message if any
                        mediaGridFragment.keyboardWasOpen = false;
                        if ( mediaGridFragment.creditPurchaseOfficeMenuValue!=null) {
                            onShowCreditPurchaseDialog(mediaGridFragment.creditPurchaseText, mediaGridFragment.creditPurchaseGotoButtonText,
                                    mediaGridFragment.creditPurchaseCloseButtonText, mediaGridFragment.creditPurchaseOfficeMenuValue,
                                    mediaGridFragment.creditPurchaseOfficeMenuSubActionValue, activity);
                        } else if  (mediaGridFragment.creditPurchaseText != null) {
                            onShowCreditPurchaseDialog(mediaGridFragment.creditPurchaseText, mediaGridFragment.creditPurchaseCloseButtonText, activity);
                        }else if  (mediaGridFragment.postWarning != null) {
                            onShowWarningDialog(mediasViewHolder, mediaGridFragment.postWarning, activity);
                        } else {
                            onPostContinue(mediasViewHolder);
                        }
                    }
                });
                // endregion
            }
                // Set on both real and "more" cells. Taps within 2000 ms of the last accepted tap
                // in any row are ignored, e.g. a tap at 10000 ms then one at 11500 ms drops the
                // second.
                mediasViewHolder.itemView.setOnClickListener(view -> {
                    try {
                        // Preventing multiple clicks, using threshold of 2 second
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 2000){
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();

                        mediaGridFragment.keyboardWasOpen = false;
                        // region previewUrl
                        if (mediasViewHolder.mediaItem.previewUrl != null && !mediasViewHolder.mediaItem.previewUrl.isEmpty()){
                            try {
                                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(mediasViewHolder.mediaItem.previewUrl));
                                this.activity.startActivity(in);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                                Lib.ShowAlertDialog(this.activity, "",
                                        LocStringUtil.getString(activity, R.string.NO_BROWSER_LBL),
                                        LocStringUtil.getString(activity, R.string.OK_LBL_TAG), null);
                            }
                            return;
                        }
                        // endregion
                        switch (mediasViewHolder.mediaItem.mediaType){
                            case "M":   // link to other media feed (i.e: "more" media item)
                                // The "more" cell asks the fragment to load the feed for moreId,
                                // using the fragment's default country and language.
                                mediaGridFragment.sendMessage(String.valueOf(mediasViewHolder.moreId), "", mediaGridFragment.mediasDefaultCountry, mediaGridFragment.mediasDefaultLanguage, true, true);
                                break;
                            case "I":   // image
                                Intent intent = new Intent(activity, UrlImageActivity.class);
                                // The full image opened is the item's id, not its thumbnailUrl.
                                intent.putExtra("ImageUrl", mediasViewHolder.mediaItem.id);
                                activity.startActivity(intent);
                                break;
                            case "V":   // video
                                // videoType "Y" and a null videoType both start the YouTube player
                                // path; "V" and "K" go to startVimeoVideo and startYoukuVideo, and
                                // any other value does nothing.
                                if(mediasViewHolder.mediaItem.videoType!=null){
                                    switch (mediasViewHolder.mediaItem.videoType){
                                        case "Y":
                                            mediaGridFragment.startVideo(mediasViewHolder.mediaItem.id, Globals.continuousLoop, Types.YouTubePlayerType.YOUTUBE_PLAYER_API, Types.YouTubePlayerType.YOUTUBE_PLAYER_INT_HTML);
                                            break;
                                        case "V":
                                            mediaGridFragment.startVimeoVideo(mediasViewHolder.mediaItem.id);
                                            break;
                                        case "K":
                                            mediaGridFragment.startYoukuVideo(mediasViewHolder.mediaItem.id);
                                            break;
                                    }
                                } else {
                                    mediaGridFragment.startVideo(mediasViewHolder.mediaItem.id, Globals.continuousLoop, Types.YouTubePlayerType.YOUTUBE_PLAYER_API, Types.YouTubePlayerType.YOUTUBE_PLAYER_INT_HTML);
                                }
                                break;
                            case "P":   // pdf
                                // region ask permission and follow pdf process
                                if(!Lib.isSDCardPresent()){
                                    onShowDialogForMissingExternalStorage();
                                    return;
                                }
                                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    // When write permission is missing, PermissionUtil requests
                                    // it; the download starts only if the granted list contains
                                    // WRITE_EXTERNAL_STORAGE, and a denial does nothing.
                                    PermissionUtil.get(activity, new PermissionUtil.PermissionUtilListener() {
                                        @Override
                                        public void onPermissionsGranted(String[] grantedPermissions) {
                                            if(grantedPermissions!=null){
                                                for(String grantedPermission: grantedPermissions){
                                                    if(grantedPermission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                                                        // start process: pdf
                                                        onClickPDFContinue(mediasViewHolder);
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onPermissionsDenied(String[] deniedPermissions) {
                                        }
                                    }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                } else {
                                    // start process: pdf
                                    onClickPDFContinue(mediasViewHolder);
                                }
                                // endregion
                                break;
                            case "T":
                                // show as HTML
                                showHTMLPreview(mediasViewHolder.mediaItem.templateId);
                                break;
                            // Selfie video page: the corporate URL is used when corporate == 1 and
                            // it is set; otherwise selfieVideoUrl; with neither, the URL stays "".
                            case "S":
                                // selfie video: support default video url and corporate video url
                                String selfieVideoUrl = "";
                                if(mediasViewHolder.mediaItem.corporate==1 && mediasViewHolder.mediaItem.getSelfieVideoCorporateUrl()!=null){
                                    selfieVideoUrl = mediasViewHolder.mediaItem.getSelfieVideoCorporateUrl();
                                } else if (mediasViewHolder.mediaItem.getSelfieVideoUrl()!=null) {
                                    selfieVideoUrl = mediasViewHolder.mediaItem.getSelfieVideoUrl();
                                }

                                Bundle selfieBundle = new Bundle();
                                selfieBundle.putString("webScreenLoadUrl", selfieVideoUrl);
                                if ( mediasViewHolder.mediaItem.selfieVideoUrlOptions!=null
                                        && mediasViewHolder.mediaItem.selfieVideoUrlOptions.equals("NOBACKBUTTON") ){
                                    selfieBundle.putBoolean("webViewDisableBack", false);
                                }
                                selfieBundle.putBoolean("webViewCanGoBack", false);
                                WebPageFragment selfieWebPageFragment = new WebPageFragment();
                                selfieWebPageFragment.setDisplayBottomMenu(true);
                                selfieWebPageFragment.setArguments(selfieBundle);
                                // Add, edit and delete events from the web page are forwarded with
                                // this row and the position captured at bind time as the column.
                                selfieWebPageFragment.setSelfieMediaListener(new WebPageFragment.SelfieMediaListener() {
                                    @Override
                                    public void onAddSelfie(String selfieMediaId) {
                                        onSelfieAdded(selfieMediaId, rowNum, position);
                                    }

                                    @Override
                                    public void onEditSelfie(String selfieMediaId) {
                                        onSelfieEdited(selfieMediaId, rowNum, position);
                                    }

                                    @Override
                                    public void onDeleteSelfie(String selfieMediaId) {
                                        onSelfieDeleted(selfieMediaId, rowNum, position);
                                    }
                                });
                                // The true flag is passed to FragmentUtil.add alongside the
                                // fragment, as in the other fragment launches here.
                                FragmentUtil.add(activity, selfieWebPageFragment,true);
                        }
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }

                });
        } else if(holder instanceof MediasSelfieAddViewHolder){
            final MediasSelfieAddViewHolder mediasSelfieAddViewHolder = (MediasSelfieAddViewHolder) holder;
            // getItemViewType only returns MEDIA_ADD_SELFIE for a position holding a real item, so
            // this get stays in range.
            MediaItem mediaItem = mediaGridFragment.filteredMediaList.get(rowNum).mediasArray.get(position);
            // The selfie tile is a square of cellWidth on each side, unlike regular cells whose
            // height wraps.
            Lib.setLayoutSize(mediasSelfieAddViewHolder.parent, mediaGridFragment.cellWidth, mediaGridFragment.cellWidth);
            Lib.setLayoutSize(mediasSelfieAddViewHolder.rlSelfieParent, mediaGridFragment.cellWidth, mediaGridFragment.cellWidth);

            GradientDrawable border = new GradientDrawable();
            border.setColor(Color.WHITE); //white background
            border.setStroke(Lib.convertDpToPixel(activity,1), Color.parseColor("#BBBBBB")); //gray border
            mediasSelfieAddViewHolder.rlSelfieParent.setBackground(border);

            // The edit icon starts hidden and is shown when the row's item list is non-empty; the
            // add and edit icons load only when their addresses are set.
            mediasSelfieAddViewHolder.ivSelfieEdit.setVisibility(View.GONE);
            if (mediaItem.plusImageUrl != null){
                Lib.loadImage(mediasSelfieAddViewHolder.ivSelfieAdd, mediaItem.plusImageUrl);
            }
            if (mediaItem.editImageUrl != null){
                Lib.loadImage(mediasSelfieAddViewHolder.ivSelfieEdit, mediaItem.editImageUrl);
            }
            ArrayList<MediaItem> selfieMediasItem = mediaGridFragment.filteredMediaList.get(rowNum).mediasArray;
            if(selfieMediasItem!=null && selfieMediasItem.size()>0){
                mediasSelfieAddViewHolder.ivSelfieEdit.setVisibility(View.VISIBLE);
            }
            // edit button
            mediasSelfieAddViewHolder.ivSelfieEdit.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View view) {
                    if(selfieMediasItem!=null
                            && selfieMediasItem.size()>0){
                        SelfieVideoChangeReSortFragment fragment = SelfieVideoChangeReSortFragment.newInstance(mediaGridFragment.filteredMediaList.get(rowNum).mediasArray);
                        fragment.setListener(newSelfieArray -> {
                            // change re-sort order
                            onSelfieReSorted(newSelfieArray, rowNum);
                        });
                        FragmentUtil.add(activity, fragment,true);
                    }
                }
            });

            //region select plus icon to add more selfie
            mediasSelfieAddViewHolder.itemView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {

                    // Preventing multiple clicks, using threshold of 2 second
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 2000){
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    mediaGridFragment.keyboardWasOpen = false;

                    Bundle selfieBundle = new Bundle();
                    if ( mediaItem.selfieVideoUrlOptions!=null
                            && mediaItem.selfieVideoUrlOptions.equals("NOBACKBUTTON") ){
                        selfieBundle.putBoolean("webViewDisableBack", false);
                    }
                    selfieBundle.putString("webScreenLoadUrl", mediaItem.selfieVideoNewUrl);
                    selfieBundle.putBoolean("webViewCanGoBack", false);
                    WebPageFragment selfieWebPageFragment = new WebPageFragment();
                    selfieWebPageFragment.setDisplayBottomMenu(true);
                    selfieWebPageFragment.setArguments(selfieBundle);
                    selfieWebPageFragment.setSelfieMediaListener(new WebPageFragment.SelfieMediaListener() {
                        @Override
                        public void onAddSelfie(String selfieMediaId) {
                            onSelfieAdded(selfieMediaId, rowNum, position);
                        }

                        @Override
                        public void onEditSelfie(String selfieMediaId) {
                            onSelfieEdited(selfieMediaId, rowNum, position);
                        }

                        @Override
                        public void onDeleteSelfie(String selfieMediaId) {
                            onSelfieDeleted(selfieMediaId, rowNum, position);
                        }
                    });
                    FragmentUtil.add(activity, selfieWebPageFragment,true);
                }
            });
            //endregion
        }
    }


    /**
     * Number of real items plus one per category whose moreId is positive, e.g. 5 items and
     * categories with moreIds 0 and 12 give 6; mediaCategories must be non-null here, while a null
     * mediasArray counts as 0.
     */
    @Override
    public int getItemCount() {
        int count = mediaGridFragment.filteredMediaList.get(rowNum).mediasArray != null ? mediaGridFragment.filteredMediaList.get(rowNum).mediasArray.size() : 0; // number of media items
        ArrayList<MediaCategoryItem> mediaCategories = mediaGridFragment.filteredMediaList.get(rowNum).mediaCategories;
        for(MediaCategoryItem category: mediaCategories){
            if(category.moreId > 0){
                ++count; // if category has a "more", add one more count for the "more"
            }
        }

        return count;
    }

    /**
     *  item view type: MEDIA_REGULAR = 0; MEDIA_ADD_SELFIE = 1;
     */
    @Override
    public int getItemViewType(int position) {
        // Positions past the end of mediasArray (the "more" slots) and null items are treated as
        // regular cells.
        MediaItem mediaItem = position < mediaGridFragment.filteredMediaList.get(rowNum).mediasArray.size() ? mediaGridFragment.filteredMediaList.get(rowNum).mediasArray.get(position) : null;
        // non-content items are the "add selfie" tile
        if(mediaItem!=null && !mediaItem.isContent){
            return MEDIA_ADD_SELFIE;
        }
        return MEDIA_REGULAR;
    }

    /**
     * Holds every view of a regular cell plus the per-bind state: the bound item, the "more" feed
     * id, and the PDF download flag and spinner.
     */
    static class MediasViewHolder extends RecyclerView.ViewHolder {
        View parent;
        RelativeLayout rlParent;
        LinearLayout llPostShareParent;
        RelativeLayout rlPost;
        LinearLayout llPostChild;
        TextView tvPost;
        ImageView ivPost;
        RelativeLayout rlShare;
        LinearLayout llShareChild;
        TextView tvShare;
        ImageView ivShare;
        RelativeLayout rlThumbParent;
        ImageView ivThumb;
        RelativeLayout rlPlayParent;
        ImageView ivSelfieDelete;
        LinearLayout llProgressPDFParent;
        TextView tvTitle;
        ImageView ivProgressPDF;
        TextView tvProgressPDF;
        RelativeLayout rlTitle;

        /**
         * Either the row's item at this position or the synthetic type "M" item of a "more" cell;
         * read by the click, post and PDF handlers.
         */
        MediaItem mediaItem;
        /**
         * Feed id sent by a "more" cell's tap; meaningful only when mediaItem's type is "M".
         */
        int moreId;

        // animation for downloading PDF
        boolean isDownloading = false;
        /**
         * Infinite rotation of the PDF progress icon; null when no download animation runs.
         */
        ObjectAnimator audioPdfLoadingA;

        MediasViewHolder(final View parent) {
            super(parent);
            this.parent = parent;
            rlParent = parent.findViewById(R.id.rl_media_parent);
            llPostShareParent = parent.findViewById(R.id.ll_post_share_parent);
            rlPost = parent.findViewById(R.id.rl_post);
            llPostChild  = parent.findViewById(R.id.ll_post_child);
            tvPost = parent.findViewById(R.id.tv_post);
            ivPost  = parent.findViewById(R.id.iv_post);
            rlShare = parent.findViewById(R.id.rl_share);
            llShareChild  = parent.findViewById(R.id.ll_share_child);
            tvShare = parent.findViewById(R.id.tv_share);
            ivShare  = parent.findViewById(R.id.iv_share);
            rlThumbParent = parent.findViewById(R.id.rl_media_thumbnail_parent);
            ivThumb = parent.findViewById(R.id.iv_media_thumbnail);
            rlPlayParent = parent.findViewById(R.id.rl_media_play_parent);
            ivSelfieDelete = parent.findViewById(R.id.iv_delete);
            llProgressPDFParent = parent.findViewById(R.id.ll_progress_pdf_parent);
            tvTitle = parent.findViewById(R.id.tv_media_title);
            ivProgressPDF = parent.findViewById(R.id.iv_progress_pdf);
            tvProgressPDF = parent.findViewById(R.id.tv_progress_pdf);
            rlTitle = parent.findViewById(R.id.rl_title);
        }
    }

    /**
     * Views of the add/edit selfie tile; it keeps no item state because its handlers capture the
     * item at bind time.
     */
    static class MediasSelfieAddViewHolder extends RecyclerView.ViewHolder {
        View parent;
        RelativeLayout rlParent;
        ImageView ivSelfieAdd;
        ImageView ivSelfieEdit;
        RelativeLayout rlSelfieParent;

        MediasSelfieAddViewHolder(final View parent) {
            super(parent);
            this.parent = parent;
            rlParent = parent.findViewById(R.id.rl_media_parent);
            ivSelfieAdd = parent.findViewById(R.id.iv_add);
            ivSelfieEdit = parent.findViewById(R.id.iv_edit);
            rlSelfieParent = parent.findViewById(R.id.rl_selfie);
        }
    }

    /**
     * The four selfie forwarders below pass events on only when a listener is set; column is the
     * adapter position from the bind that created the handler.
     */
    final void onSelfieAdded(String selfieMediaId, int rowNum, int column){
        if(listener!=null){
            listener.onSelfieAdded(selfieMediaId, rowNum, column);
        }
    }

    final void onSelfieEdited(String selfieMediaId, int rowNum, int column){
        if(listener!=null){
            listener.onSelfieEdited(selfieMediaId, rowNum, column);
        }
    }

    final void onSelfieDeleted(String selfieMediaId, int rowNum, int column){
        if(listener!=null){
            listener.onSelfieDeleted(selfieMediaId, rowNum, column);
        }
    }

    public void onSelfieReSorted(ArrayList<MediaItem> newSelfieArray, int rowNum) {
        if(listener!=null){
            listener.onSelfieReSorted(newSelfieArray, rowNum);
        }
    }

    public void setListener(MediaGridRowAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by whoever holds the row adapter, to react when a selfie in row rowNum is added,
     * edited, deleted at a column, or when the row's selfies get a new order.
     */
    public interface MediaGridRowAdapterListener {
        void onSelfieAdded(String selfieMediaId, int rowNum, int column);
        void onSelfieEdited(String selfieMediaId, int rowNum, int column);
        void onSelfieDeleted(String selfieMediaId, int rowNum, int column);
        void onSelfieReSorted(ArrayList<MediaItem> newSelfieArray, int rowNum);
    }

    /**
     * Skips the dialog and posts at once when the global do-not-show flag is set. Otherwise
     * "continue" stores the flag when the checkbox is ticked, then posts, then closes the dialog;
     * "cancel" only closes.
     */
    private void onShowWarningDialog(MediasViewHolder mediasViewHolder, String message, Context context){

        if(!Globals.creditPurchaseTextDoNotShowDialogB){
            Lib.ShowAlertDialogWithCheckbox(null, context, message,
                    LocStringUtil.getString(context, R.string.DIALOG_DO_NOT_SHOW_AGAIN),
                    LocStringUtil.getString(context, R.string.CONTINUE_LBL_TAG),
                    LocStringUtil.getString(context, R.string.CANCEL_LBL2_TAG), null,
                    view -> {
                        Dialog dialog = (Dialog)view.getTag();
                        CheckBox checkBox = dialog.findViewById(R.id.generalDialogMsgCB);
                        if (checkBox.isChecked()){
                            Globals.setCreditPurchaseTextDoNotShowDialog(context, true);
                        }

                        // continue
                        onPostContinue(mediasViewHolder);

                        dialog.cancel();
                    },
                    view -> {
                        Dialog dialog = (Dialog)view.getTag();
                        dialog.cancel();
                    }, null);
        } else {
            // continue
            onPostContinue(mediasViewHolder);
        }
    }

    /**
     * Go-to button: FragmentUtil.remove first takes the grid off the screen (changes run at once).
     * Then a non-null officeMenuSubActionValue is opened as a URI by ACTION_VIEW. Otherwise a
     * WebPageFragment loads the page named by officeMenuValue.
     */
    private void onShowCreditPurchaseDialog(String creditPurchaseText, String buttonText, String closeButtonText, String officeMenuValue,
                                            String officeMenuSubActionValue, Context context){
        // The go-to button closes the dialog and calls FragmentUtil.remove before opening the
        // target; a URI that no activity can open is only logged.
        Lib.ShowAlertDialog(context, null, creditPurchaseText, buttonText, closeButtonText,
                view -> {
                    Dialog dialog = (Dialog)view.getTag();
                    dialog.cancel();
                    FragmentUtil.remove(activity);

                    // goTo
                    if (officeMenuSubActionValue !=null){
                        try {
                            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(officeMenuSubActionValue));
                            activity.startActivity(in);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("webViewPageName", officeMenuValue);
                        WebPageFragment webPageFragment = new WebPageFragment();
                        webPageFragment.setArguments(bundle);
                        FragmentUtil.add(activity, webPageFragment,true);
                    }
                },
                view -> {
                    Dialog dialog = (Dialog)view.getTag();
                    dialog.cancel();
                });
    }

    /**
     * Credit dialog with a single button, which closes it and calls FragmentUtil.remove.
     */
    private void onShowCreditPurchaseDialog(String creditPurchaseText, String closeButtonText, Context context){
        Lib.ShowAlertDialog(context, null, creditPurchaseText, closeButtonText,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dialog dialog = (Dialog)view.getTag();
                        dialog.cancel();
                        FragmentUtil.remove(activity);
                    }
                });
    }

    /**
     * Builds a plain-text ACTION_SEND intent from the item; nothing happens when both postText and
     * postUrl are null. Any exception is printed and the post is dropped.
     */
    private void onPostContinue(MediasViewHolder mediasViewHolder){
        try{
            Intent txtIntent = new Intent();
            txtIntent .setAction(Intent.ACTION_SEND);
            txtIntent .setType("text/plain");

            if( mediasViewHolder.mediaItem.postText == null && mediasViewHolder.mediaItem.postUrl == null){
                return;
            }

            // Subject and title both carry postText or "". The body is postMessage, a newline,
            // then postUrl, e.g. message "Hi" and URL "u" give "Hi\nu"; without postUrl the body
            // stays "".
            String title = "";
            String body = "";
            if( mediasViewHolder.mediaItem.postText != null ){
                title = mediasViewHolder.mediaItem.postText;
            }
            if( mediasViewHolder.mediaItem.postUrl != null ){
                if( mediasViewHolder.mediaItem.postMessage != null && !mediasViewHolder.mediaItem.postMessage.isEmpty()){
                    body = mediasViewHolder.mediaItem.postMessage + "\n";
                }
                body+=mediasViewHolder.mediaItem.postUrl;
            }

            // Instagram fields are read but not used here
            String instagramGraphicFileName = null;
            if( mediasViewHolder.mediaItem.postInstagramGraphicFile != null ){
                instagramGraphicFileName = mediasViewHolder.mediaItem.postInstagramGraphicFile;
            }

            String instagramVideoFileName = null;
            if( mediasViewHolder.mediaItem.postInstagramVideoFile != null ){
                instagramVideoFileName = mediasViewHolder.mediaItem.postInstagramVideoFile;
            }
            if( mediasViewHolder.mediaItem.postInstagramNotAllowedMsg != null ){
                // do nothing
            }
            txtIntent .putExtra(android.content.Intent.EXTRA_TEXT, body);
            txtIntent .putExtra(android.content.Intent.EXTRA_SUBJECT, title);
            txtIntent .putExtra(android.content.Intent.EXTRA_TITLE, title);
            // Without a postMessage the chooser opens directly; with one, the message is first put
            // on the clipboard and shown in a dialog whose OK button opens the chooser.
            if ( mediasViewHolder.mediaItem.postMessage == null
                    || mediasViewHolder.mediaItem.postMessage.isEmpty()){
                // Apps listed in the fragment's dontPostApps are kept out of the chooser.
                Intent chooser = customChooserIntent(activity, txtIntent, mediaGridFragment.dontPostApps, LocStringUtil.getString(activity, R.string.CHOOSE_APP_TO_SHARE_MSG));
                activity.startActivity(chooser);
            } else {
                // copy the message to the clipboard so the user can paste it into the chosen app
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", mediasViewHolder.mediaItem.postMessage);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }
                // SEND_TO_CHAT_DIALOG_MSG is a format string that receives
                // SEND_TO_SELECTED_APP_MSG; the message itself is appended after a blank line.
                String dialogMsg = String.format(LocStringUtil.getString(activity, R.string.SEND_TO_CHAT_DIALOG_MSG),
                        LocStringUtil.getString(activity, R.string.SEND_TO_SELECTED_APP_MSG)) + "\n\n"+ mediasViewHolder.mediaItem.postMessage;
                Lib.ShowAlertDialog(activity, null, dialogMsg, LocStringUtil.getString(activity, R.string.OK_LBL_TAG), new OnOneClickListener() {
                    @Override
                    public void onOneClick(View view) {
                        Intent chooser = customChooserIntent(activity, txtIntent, mediaGridFragment.dontPostApps, LocStringUtil.getString(activity, R.string.CHOOSE_APP_TO_SHARE_MSG));
                        activity.startActivity(chooser);

                        Dialog dialog = (Dialog)view.getTag();
                        dialog.cancel();
                    }
                });
            }
        } catch ( Exception ex){
            ex.printStackTrace();
        }
    }

    //region PDF viewing process
    final void onClickPDFContinue(MediasViewHolder mediasViewHolder){
        if( mediasViewHolder.mediaItem.postAwsS3FileName != null
                && !mediasViewHolder.mediaItem.postAwsS3FileName.isEmpty()){
            // download pdf
            if(!mediasViewHolder.isDownloading){
                mediasViewHolder.isDownloading = true;
                // start download animation
                startDownloadAnim(mediasViewHolder);
                // PDFUtil reports through three callbacks; success and error both stop the spinner
                // and clear isDownloading, so a later tap can start again.
                PDFUtil.downloadWithTransferUtility(activity, mediasViewHolder.mediaItem.postAwsS3FileName, new PDFUtil.PDFUtilListener(){

                    @Override
                    public void onPDFDownloaded(Uri uri) {
                        try{
                            stopDownloadAnim(mediasViewHolder);
                            mediasViewHolder.isDownloading = false;
                            // The viewer opens only while the fragment is still attached, so a
                            // download finishing after the user left the grid shows nothing.
                            if(activity!=null
                                    && mediaGridFragment!=null
                                    && mediaGridFragment.isAdded()){
                                PDFUtil.showPdfViaIntent(activity, uri);
                            }
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onProgress(int progress) {
                        try{
                            mediasViewHolder.tvProgressPDF.setVisibility(View.VISIBLE);
                            // "%s%%" prints the number and a literal percent sign, e.g. progress
                            // 42 becomes "42%".
                            String text = String.format(Locale.US, "%s%%", progress);
                            mediasViewHolder.tvProgressPDF.setText(text);
                        } catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        try{
                            stopDownloadAnim(mediasViewHolder);
                            Lib.ShowSimpleAlertDialog(activity, "",
                                    LocStringUtil.getString(activity, R.string.PDF_NOT_AVAILABLE),
                                    LocStringUtil.getString(activity, R.string.OK_LBL_TAG));
                            mediasViewHolder.isDownloading = false;
                        } catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                });
            }
        } else {
            // pdf not available
            onShowDialogForPDFNotAvailable();
        }
    }

    /**
     * Shows the progress area at "0%" with a shadowed label and spins the icon 0 to 360 degrees
     * every 4000 ms at constant speed (90 degrees a second), restarting forever until
     * stopDownloadAnim cancels it.
     */
    private void startDownloadAnim(MediasViewHolder mediasViewHolder){
        try{
            Picasso.get().load(R.drawable.audio_pdf_loading).into(mediasViewHolder.ivProgressPDF);

            mediasViewHolder.llProgressPDFParent.setVisibility(View.VISIBLE);
            mediasViewHolder.tvProgressPDF.setText("0%");
            mediasViewHolder.tvProgressPDF.setShadowLayer(1,1.5f,1.3f,Color.BLACK);

            mediasViewHolder.audioPdfLoadingA = ObjectAnimator.ofFloat(mediasViewHolder.ivProgressPDF,"rotation",0f, 360f);
            mediasViewHolder.audioPdfLoadingA.setInterpolator(new LinearInterpolator());
            mediasViewHolder.audioPdfLoadingA.setDuration(4000);
            mediasViewHolder.audioPdfLoadingA.setRepeatCount(ValueAnimator.INFINITE);
            mediasViewHolder.audioPdfLoadingA.setRepeatMode(ValueAnimator.RESTART);
            mediasViewHolder.audioPdfLoadingA.start();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Cancels and forgets the spinner so the next download starts a fresh animator, then hides the
     * progress area; safe to call when no animator exists.
     */
    private void stopDownloadAnim(MediasViewHolder mediasViewHolder){
        try{
            if(mediasViewHolder.audioPdfLoadingA!=null){
                mediasViewHolder.audioPdfLoadingA.cancel();
                mediasViewHolder.audioPdfLoadingA = null;
            }
            mediasViewHolder.llProgressPDFParent.setVisibility(View.GONE);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    //endregion

    // dialog to show when PDF is not available
    private void onShowDialogForPDFNotAvailable() {
        // These two dialogs take their context from the fragment rather than the activity field.
        Lib.ShowAlertDialog(mediaGridFragment.getContext(), "",
                LocStringUtil.getString(mediaGridFragment.getContext(), R.string.PDF_NOT_AVAILABLE),
                LocStringUtil.getString(mediaGridFragment.getContext(), R.string.OK_LBL_TAG), null);
    }

    // dialog to warn user that external storage is needed
    private void onShowDialogForMissingExternalStorage() {
        Lib.ShowAlertDialog(mediaGridFragment.getContext(), "",
                LocStringUtil.getString(mediaGridFragment.getContext(), R.string.PDF_NO_EXTERNAL_STORAGE),
                LocStringUtil.getString(mediaGridFragment.getContext(), R.string.OK_LBL_TAG), null);
    }

    //region don't allow some apps to receive the post
    private Intent customChooserIntent(Context context, Intent sendIntent, ArrayList<String> forbiddenPackageNames,
                                       String chooserTitle){

        // On API 24 and later the system chooser is kept and matching apps are excluded from it;
        // earlier versions build the list of targets by hand in customChooserIntentLegacy.
        Intent chooserIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            chooserIntent = Intent.createChooser(sendIntent, chooserTitle);
            List<ComponentName> removedComponents = new ArrayList<>();
            // With no app able to handle the send intent there is nothing to exclude, so the plain
            // chooser is returned.
            List<ResolveInfo> resolveInfosList = context.getPackageManager().queryIntentActivities(sendIntent, 0);
            if ( resolveInfosList.isEmpty() ) return chooserIntent;

            // loop for each of ResolveInfo from resolveInfosList
            for (ResolveInfo resolveInfo : resolveInfosList) {

                // if the package name contains a forbidden name, exclude its component
                for(String packageName : forbiddenPackageNames) {

                    // Matching is by substring, e.g. a forbidden entry "foo" excludes
                    // "com.foo.app"; the break stops one activity from being added twice when
                    // several entries match it.
                    if (!resolveInfo.activityInfo.packageName.contains(packageName)) continue;

                    ComponentName componentName = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                    removedComponents.add(componentName);
                    break;
                }
            }

            chooserIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, removedComponents.toArray(new Parcelable[]{}));

            return chooserIntent;
        } else {
            return customChooserIntentLegacy(context, sendIntent, forbiddenPackageNames, chooserTitle);
        }
    }

    /**
     * Makes one explicit copy of sendIntent per allowed activity, sorted by label. Forbidden
     * packages are matched exactly here, unlike the substring test above.
     */
    private Intent customChooserIntentLegacy(Context context, Intent sendIntent, List<String> forbiddenPackageNames,
                                             String chooserTitle){

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        List<HashMap<String, String>> intentMetaInfo = new ArrayList<HashMap<String, String>>();
        // The query intent carries only the action and MIME type, so activities are found by what
        // they accept, not by the extras.
        Intent dummyIntent = new Intent(sendIntent.getAction());
        dummyIntent.setType(sendIntent.getType());

        // query dummy intent
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(dummyIntent, 0);
        // No matching activity, or none left after filtering, falls back to a plain chooser over
        // sendIntent.
        if ( activities.isEmpty() ) return Intent.createChooser(sendIntent, chooserTitle);
        for (ResolveInfo resolveInfo : activities) {

            // filter package names
            if (resolveInfo.activityInfo == null || forbiddenPackageNames.contains(resolveInfo.activityInfo.packageName)) continue;

            // create HashMap with  resolveInfo infos
            HashMap<String, String> infos = new HashMap<String, String>();
            infos.put("packageName", resolveInfo.activityInfo.packageName);
            infos.put("className", resolveInfo.activityInfo.name);
            String simpleName = String.valueOf(resolveInfo.activityInfo.loadLabel(packageManager));
            infos.put("simpleName", simpleName);
            intentMetaInfo.add(infos);
        }

        if ( intentMetaInfo.isEmpty() ) return Intent.createChooser(sendIntent, chooserTitle);

        // sort by label
        Collections.sort(intentMetaInfo, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> map, HashMap<String, String> map2) {
                return map.get("simpleName").compareTo(map2.get("simpleName"));
            }
        });

        // create intent list
        for (HashMap<String, String> metaInfo : intentMetaInfo) {
            // clone keeps the text, subject and title extras; setClassName pins each copy to one
            // activity.
            Intent targetedShareIntent = (Intent) sendIntent.clone();
            targetedShareIntent.setPackage(metaInfo.get("packageName"));
            targetedShareIntent.setClassName(metaInfo.get("packageName"), metaInfo.get("className"));
            targetedShareIntents.add(targetedShareIntent);
        }

        // The chooser needs one main intent, so the last copy is taken out as the main target and
        // the rest go in EXTRA_INITIAL_INTENTS; e.g. labels A, B, C make C the target and A, B the
        // extras.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), chooserTitle);

        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        return chooserIntent;
    }
    //endregion

    private void showHTMLPreview( String templateId ) {
        // Shown through the grid fragment's child fragment manager under the tag "HTMLDialog";
        // setRetainInstance keeps the dialog fragment across configuration changes.
        HTMLDialog htmlDialog = HTMLDialog.newInstance( templateId );
        htmlDialog.setRetainInstance(true);
        htmlDialog.show(this.mediaGridFragment.getChildFragmentManager(), "HTMLDialog");
    }

    /*******UTILITY METHODS FOR ANIMATING VIEW ALPHA************/
    private void fadeOut(View view){
        try{
            // With duration 0 the view is set to alpha 0 as soon as the animator runs, hiding
            // stale content during a rebind.
            ObjectAnimator animatorFadeOut = ObjectAnimator.ofFloat(view, View.ALPHA, 0f);
            animateTogether(0, animatorFadeOut);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void fadeIn(View view){
        try{
            // Raises alpha to fully opaque over 400 ms from wherever fadeOut left it.
            ObjectAnimator animatorFadeIn = ObjectAnimator.ofFloat(view, View.ALPHA, 1f);
            animateTogether(400, animatorFadeIn);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * setDuration on the set applies one duration to every animator passed in, overriding any
     * duration they carried.
     */
    private void animateTogether(int duration, ObjectAnimator... animators){
        try{
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animators);
            animatorSet.setDuration(duration); // ms
            animatorSet.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
