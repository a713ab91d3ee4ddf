/*
 * Lets the user reorder the content items of a media list with up and down buttons and reports the
 * final order. The argument list is filtered into the selfies field. The row buttons reorder that
 * field in place, and each change rebuilds every row from it. Save passes the selfies list to the
 * listener and then calls FragmentUtil.remove, while Cancel calls only FragmentUtil.remove and
 * never tells the listener.
 */
package com.pridalor.nm.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.MediaItem;
import com.pridalor.nm.util.FragmentUtil;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Reorders the selfie videos of a media row (the add tile is left out). Save hands the new order
 * to the listener and closes the screen; Cancel only closes it.
 */
public class SelfieVideoChangeReSortFragment extends ExtFragment {

    public interface SelfieVideoChangeReSortListener {
        void onReSorted(ArrayList<MediaItem> newSelfieArray);
    }

    private SelfieVideoChangeReSortListener listener;
    /**
     * The field is final and cleared in each onCreateView, so a re-created view starts again from
     * the argument order and drops earlier swaps.
     */
    private final ArrayList<MediaItem> selfies = new ArrayList<>();
    private LinearLayout llList;

    public static SelfieVideoChangeReSortFragment newInstance(ArrayList<MediaItem> mediasArray) {
        SelfieVideoChangeReSortFragment fragment = new SelfieVideoChangeReSortFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("mediasArray", mediasArray);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setListener(SelfieVideoChangeReSortListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_selfie_video_change_re_sort, container, false);
        StartupActivity.setFontForContainer((ViewGroup) parentView);
        llList = parentView.findViewById(R.id.ll_selfie_re_sort_list);

        // a copy, so the grid's row is unchanged until the server has the new order
        selfies.clear();
        // Items whose isContent is false are dropped here and never reach the listener.
        for (MediaItem item : (ArrayList<MediaItem>) requireArguments().getSerializable("mediasArray")) {
            if (item.isContent) {
                selfies.add(item);
            }
        }

        parentView.findViewById(R.id.btn_selfie_re_sort_cancel).setOnClickListener(v -> FragmentUtil.remove(requireActivity()));
        parentView.findViewById(R.id.btn_selfie_re_sort_save).setOnClickListener(v -> {
            if (listener != null) {
                // The listener receives this fragment's own list, not a copy of it.
                listener.onReSorted(selfies);
            }
            FragmentUtil.remove(requireActivity());
        });
        showList();
        return parentView;
    }

    private void showList() {
        llList.removeAllViews();
        for (int i = 0; i < selfies.size(); i++) {
            // The button lambdas capture this index. It stays valid because showList rebuilds all
            // rows after each swap.
            final int index = i;
            MediaItem item = selfies.get(i);
            View row = LayoutInflater.from(getContext()).inflate(R.layout.row_selfie_video_change_re_sort, llList, false);
            ((TextView) row.findViewById(R.id.tv_selfie_re_sort_title)).setText(item.title);
            // Rows without a thumbnail URL keep the image from the layout.
            if (item.thumbnailUrl != null) {
                Lib.loadImage(row.findViewById(R.id.iv_selfie_re_sort_thumb), item.thumbnailUrl);
            }
            View up = row.findViewById(R.id.btn_selfie_re_sort_up);
            View down = row.findViewById(R.id.btn_selfie_re_sort_down);
            // Up is disabled on the first row and down on the last, which keeps both swaps within
            // the list's bounds.
            up.setEnabled(i > 0);
            down.setEnabled(i < selfies.size() - 1);
            up.setOnClickListener(v -> {
                // For A, B, C, tapping up on B (index 1) swaps indexes 1 and 0 to give B, A, C,
                // and the redraw gives each row its new index.
                Collections.swap(selfies, index, index - 1);
                showList();
            });
            down.setOnClickListener(v -> {
                Collections.swap(selfies, index, index + 1);
                showList();
            });
            llList.addView(row);
        }
    }
}
