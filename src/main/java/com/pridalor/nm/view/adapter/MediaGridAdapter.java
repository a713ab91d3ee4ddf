package com.pridalor.nm.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.view.MediaGridFragment;

/**
 * The rows of a MediaGridFragment: each row is its title and a list of that row's cells
 * (MediaGridRowAdapter), horizontal in the grid, vertical in the media list.
 */
public class MediaGridAdapter extends RecyclerView.Adapter<MediaGridAdapter.RowViewHolder> {

    private final MediaGridFragment mediaGridFragment;
    private final int orientation;

    public MediaGridAdapter(MediaGridFragment mediaGridFragment, int orientation) {
        this.mediaGridFragment = mediaGridFragment;
        this.orientation = orientation;
    }

    @NonNull
    @Override
    public RowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_media_grid, parent, false);
        RowViewHolder holder = new RowViewHolder(view);
        holder.rvRow.setLayoutManager(new LinearLayoutManager(parent.getContext(), orientation, false));
        // a vertical row is as tall as its cells; the outer list scrolls
        holder.rvRow.setNestedScrollingEnabled(orientation == RecyclerView.HORIZONTAL);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RowViewHolder holder, int position) {
        String title = mediaGridFragment.filteredMediaList.get(position).title;
        holder.tvTitle.setText(title);
        holder.tvTitle.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
        MediaGridRowAdapter rowAdapter = new MediaGridRowAdapter(mediaGridFragment.requireActivity(), mediaGridFragment, position);
        rowAdapter.setListener(mediaGridFragment);
        holder.rvRow.setAdapter(rowAdapter);
    }

    @Override
    public int getItemCount() {
        return mediaGridFragment.filteredMediaList.size();
    }

    static class RowViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        RecyclerView rvRow;

        RowViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tv_media_grid_row_title);
            rvRow = view.findViewById(R.id.rv_media_grid_row);
        }
    }
}
