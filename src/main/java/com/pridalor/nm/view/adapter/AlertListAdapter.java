/*
 * Binds alert rows in a RecyclerView from a list the adapter owns, which setList replaces in one
 * step. Each bind either fills a normal alert row (unread dot, title, text, relative age, expiry
 * label, banner) or, for an item flagged moreAlertsItem, shows only the localized more-alerts
 * label with no click handling. One edit-mode flag shared by all rows shifts the content 36dp
 * right to expose a checkbox image. In that mode a tap toggles the item's checked state through
 * setCheck; otherwise taps and long presses go to the listener with a Gesture value.
 * enableEditMode and checkAll change flags on the items and then rebind every row.
 */
package com.pridalor.nm.view.adapter;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.AlertItem;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.util.LocStringUtil;
import com.pridalor.nm.view.StartupActivity;
import com.pridalor.nm.view.custom.CustomColor;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class AlertListAdapter extends RecyclerView.Adapter<AlertListAdapter.ViewHolderAlert> {
    private FragmentActivity activity;
    private AlertListAdapterListener listener;
    /**
     * The adapter owns this list and setList copies into it, so later adds or removes on a
     * caller's list do not change the rows. The AlertItem objects are shared, though, and their
     * checked flags are changed here.
     */
    private ArrayList<AlertItem> list = new ArrayList<>();
    /**
     * Read on every bind and on every tap; it decides the margins, the checkbox visibility and
     * whether a tap toggles a check or selects the alert.
     */
    private boolean isEditMode;
    /**
     * Month-first and day-first patterns with no year; getExpiredString picks one on each call by
     * Lib.isLanguageEN, so 5 March gives 3/5 or 5/3.
     */
    private SimpleDateFormat expireFormatUSA;
    private SimpleDateFormat expireFormatNonUSA;
    /**
     * Cached screen size in pixels; both being 0 means not yet read, and getAlertRowBannerSize
     * fills them on its first call.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    public AlertListAdapter(FragmentActivity activity, AlertListAdapterListener listener) {
        this.activity = activity;
        this.listener = listener;
        expireFormatUSA = new SimpleDateFormat("M/d", Lib.getLocale());
        expireFormatNonUSA = new SimpleDateFormat("d/M", Lib.getLocale());
    }

    @NonNull
    @Override
    public AlertListAdapter.ViewHolderAlert onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches rows itself; font and
        // image alpha are applied once here, and alpha again on each bind.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_alert, parent, false);
        StartupActivity.setFontForContainer((ViewGroup)view);
        StartupActivity.setAlphaToImages((ViewGroup)view);

        return new AlertListAdapter.ViewHolderAlert(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolderAlert holder, int position) {
        // Any exception in the bind is printed and swallowed, so a failure leaves the row with
        // whatever was set before it plus whatever the recycled holder already carried.
        try {
            AlertItem alertItem = list.get(position);

            StartupActivity.setAlphaToImages((ViewGroup)holder.mainView);

            // The arrow tint is reset from the branding dark color on every bind, before
            // setColorToImage runs on it.
            ImageViewCompat.setImageTintList(holder.ivRow, ColorStateList.valueOf(Branding.appDefaultColorDark));
            StartupActivity.setColorToImage(holder.ivRow);

            if (!alertItem.moreAlertsItem) {
                holder.moreTV.setVisibility(View.GONE);
                // set data
                if (alertItem.getStatus() == Types.AlertStatusType.UNREAD) {
                    // INVISIBLE rather than GONE keeps the dot's space in the layout for read
                    // rows.
                    holder.iconStatusIV.setVisibility(View.VISIBLE);
                } else {
                    holder.iconStatusIV.setVisibility(View.INVISIBLE);
                }
                StartupActivity.setColorToImage(holder.iconStatusIV);

                holder.titleTV.setText(alertItem.title);
                holder.descTV.setText(alertItem.text);

                // set date
                if (alertItem.isPinToTopInApp()) {
                    // Pinned alerts show no age; the text is cleared as well, so a recycled row
                    // shows none.
                    holder.dateTV.setText("");
                    holder.dateTV.setVisibility(View.INVISIBLE);
                } else {
                    // PrettyTime formats the create date relative to the current time; a new
                    // instance is made on each bind.
                    PrettyTime timeAgo = new PrettyTime();
                    holder.dateTV.setText(timeAgo.format(alertItem.getCreateDate()));
                    holder.dateTV.setVisibility(View.VISIBLE);
                }

                // set expire date
                Calendar oneHourFromNow = (Calendar) Calendar.getInstance().clone();
                oneHourFromNow.add(Calendar.HOUR, 1);

                // For an expiry already in the past, getExpiredString returns an empty string, so
                // the label is blank but still gets the red color.
                if (alertItem.getExpireDate() != null) {
                    String expireStr = getExpiredString(alertItem.getExpireDate());
                    holder.expireTV.setText(expireStr);

                    // The text color is the light variant that CustomColor derives from darkRed;
                    // the else branch only clears the text and keeps whatever color the view
                    // already has.
                    CustomColor darkRedColor = CustomColor.make(ContextCompat.getColor(activity,R.color.darkRed));
                    holder.expireTV.setTextColor(darkRedColor.getLightColor());
                } else {
                    holder.expireTV.setText("");
                }

                // Edit mode pushes both the row content and the banner 36dp right so the checkbox
                // image at the left edge is not covered; outside edit mode both margins go back to
                // 0.
                RelativeLayout.LayoutParams rowNonEditModeRLParams = (RelativeLayout.LayoutParams) holder.alertListRowNonEditModeRL.getLayoutParams();

                if (isEditMode) {
                    // show checkbox layers
                    holder.alertListRowEditModeIV.setVisibility(View.VISIBLE);
                    ImageViewCompat.setImageTintList(holder.alertListRowEditModeIV, ColorStateList.valueOf(Branding.appDefaultColorDark));
                    StartupActivity.setColorToImage(holder.alertListRowEditModeIV);

                    // The checked state lives on the AlertItem, so it survives recycling and is
                    // redrawn from the item on each bind.
                    if (alertItem.isChecked()) {
                        holder.alertListRowEditModeIV.setImageResource(R.drawable.ic_active_checkmark);
                    } else {
                        holder.alertListRowEditModeIV.setImageResource(R.drawable.ic_non_selected);
                    }

                    rowNonEditModeRLParams.leftMargin = Lib.convertDpToPixel(activity, 36);
                } else {
                    // hide checkbox layers
                    rowNonEditModeRLParams.leftMargin = 0;
                    holder.alertListRowEditModeIV.setVisibility(View.INVISIBLE);
                }

                // The params are set again so the changed margin takes effect in the next layout
                // pass.
                holder.alertListRowNonEditModeRL.setLayoutParams(rowNonEditModeRLParams);

                RelativeLayout.LayoutParams bannerParams = (RelativeLayout.LayoutParams) holder.bannerIV.getLayoutParams();

                if (isEditMode) {
                    bannerParams.leftMargin = Lib.convertDpToPixel(activity, 36);
                } else {
                    bannerParams.leftMargin = 0;
                }

                holder.bannerIV.setLayoutParams(bannerParams);
                // set banner
                if (alertItem.bannerFilename != null) {
                    String hex = String.format("#%02x%02x%02x", alertItem.getBannerRowColor().get(0), alertItem.getBannerRowColor().get(1), alertItem.getBannerRowColor().get(2));
                    holder.mainView.setBackgroundColor(Color.parseColor(hex));

                    // The view is sized from getAlertRowBannerSize, while Picasso decodes the
                    // image at a fixed 67 by 100 pixels before putting it into that view.
                    List<Integer> bannerSize = getAlertRowBannerSize(alertItem);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.bannerIV.getLayoutParams();
                    params.width = bannerSize.get(0);
                    params.height = bannerSize.get(1);
                    holder.bannerIV.setLayoutParams(params);
                    int width = 67;
                    int height = 100;
                    Picasso.get().load(alertItem.bannerFilename).resize(width,height).into(holder.bannerIV);
                } else {
                    // Without a banner the background returns to white and the banner view shrinks
                    // to 0 by 0, undoing whatever a recycled banner row had set.
                    holder.mainView.setBackgroundColor(Color.WHITE);
                    holder.bannerIV.setImageBitmap(null);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.bannerIV.getLayoutParams();
                    params.width = 0;
                    params.height = 0;
                    holder.bannerIV.setLayoutParams(params);
                }

                // listener
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isEditMode) { // Multi select
                            setCheck(alertItem, position);
                        } else { // Single select
                            if (listener != null) {
                                listener.onAlertSelected(list.get(position), position, Gesture.SINGLE_CLICK);
                            }
                        }
                    }
                });

                // A long press reports only outside edit mode, and it returns true in both modes
                // so the event is consumed and no click follows.
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!isEditMode) { // Single select
                            if (listener != null) {
                                listener.onAlertSelected(list.get(position), position, Gesture.LONG_CLICK);
                            }
                        }

                        return true;
                    }
                });
            } else {
                holder.moreTV.setVisibility(View.VISIBLE);
                // A recycled holder may still carry the listeners of a previous alert
                holder.itemView.setOnClickListener(null);
                holder.itemView.setOnLongClickListener(null);
            }

            // Set on every row; only its visibility differs between alert rows and the more-alerts
            // row.
            holder.moreTV.setText(LocStringUtil.getString(activity, R.string.ALERT_DISPLAY_MORE_ALERTS_LBL_TAG));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    /**
     * Flips the item's checked flag, stores the item back at the same index and rebinds only that
     * row, which redraws its checkbox image.
     */
    private void setCheck(AlertItem item, int position) {
        if (item.isChecked()) {
            item.setChecked(false);
        } else {
            item.setChecked(true);
        }

        list.set(position, item);
        notifyItemChanged(position);
    }

    /**
     * Leaving edit mode clears every item's checked flag, so entering it again starts with nothing
     * selected; a full rebind applies the new margins and checkbox visibility to all rows.
     */
    public void enableEditMode(boolean isEdit) {
        isEditMode = isEdit;

        if (!isEditMode) {
            for (AlertItem item : list) {
                item.setChecked(false);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Checks every item only while in edit mode; outside edit mode the call only rebinds all rows.
     */
    public void checkAll() {
        if (isEditMode) {
            for (AlertItem item : list) {
                item.setChecked(true);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Replaces the contents rather than the list reference, so the field is never null in this
     * code and the adapter keeps its own list.
     */
    public void setList(ArrayList<AlertItem> newList) {
        list.clear();
        list.addAll(newList);

        notifyDataSetChanged();
    }

    //helper
    private String getExpiredString(Calendar expireDate) {
        Calendar todayDate = Calendar.getInstance();

        if (expireDate.getTime().before(todayDate.getTime())) {
            return "";
        }

        SimpleDateFormat dateFormat;
        if (Lib.isLanguageEN()) {
            dateFormat = expireFormatUSA;
        } else {
            dateFormat = expireFormatNonUSA;
        }

        return LocStringUtil.getString(activity, R.string.EXPIRE_SHORT_LBL_TAG) + " " + dateFormat.format(expireDate.getTime());
    }

    // helper
    private List<Integer> getAlertRowBannerSize(AlertItem alertItem) {
        int bannerWidth;
        int bannerHeight;

        if (screenHeight == 0 && screenWidth == 0) {
            Display display = activity.getWindowManager().getDefaultDisplay();

            screenWidth = Lib.getWidth(display);
            screenHeight = Lib.getHeight(display);
        }

        bannerWidth = screenWidth;
        bannerHeight = alertItem.bannerHeight * screenWidth / alertItem.bannerWidth;

        if (bannerHeight > (screenHeight * 0.2f)) {
            bannerHeight = (int) (screenHeight * 0.2f);
            bannerWidth = alertItem.bannerWidth * bannerHeight / alertItem.bannerHeight;
        }
        return new ArrayList<Integer>(Arrays.asList(bannerWidth, bannerHeight));
    }

    // View holder
    static class ViewHolderAlert extends RecyclerView.ViewHolder {
        ImageView ivRow;

        // Customize layout
        ImageView iconStatusIV;
        TextView titleTV;
        TextView descTV;
        TextView dateTV;
        TextView expireTV;
        TextView moreTV;
        ImageView alertListRowEditModeIV;
        RelativeLayout alertListRowNonEditModeRL;
        ImageView bannerIV;
        View mainView;

        ViewHolderAlert(@NonNull View itemView) {
            super(itemView);

            ivRow = itemView.findViewById(R.id.ic_small_arrow_iv);
            iconStatusIV = itemView.findViewById(R.id.alertListIconStatusIV);
            titleTV = itemView.findViewById(R.id.alertListTitleTV);
            descTV = itemView.findViewById(R.id.alertListDescTV);
            dateTV = itemView.findViewById(R.id.alertListDateTV);
            expireTV = itemView.findViewById(R.id.alertListExpireTV);
            moreTV = itemView.findViewById(R.id.alertListMoreTV);
            alertListRowEditModeIV = itemView.findViewById(R.id.alertListRowEditModeIV);
            alertListRowNonEditModeRL = itemView.findViewById(R.id.alertListRowNonEditModeRL);
            bannerIV = itemView.findViewById(R.id.alertListBannerIV);

            mainView = itemView;
        }
    }

    // Listener
    public interface AlertListAdapterListener {
        /**
         * Receives the tapped item, its adapter position and whether the gesture was a tap or a
         * long press; never called while in edit mode.
         */
        void onAlertSelected(AlertItem alertItem, int position, Gesture gesture);
    }

    public enum Gesture {
        SINGLE_CLICK,
        LONG_CLICK
    }

}
