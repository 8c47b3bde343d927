/*
 * Shows offline file rows in a RecyclerView. The presenter's view models come in through
 * setOfflineViewModelList and are bound by position, and each holder sends taps to an OnItemClick,
 * telling the info button apart from the rest of the row.
 */
package com.melterio.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kp.vbox.R;

import java.util.List;

/**
 * Rows of the offline files list, in the file browser's row layout with the offline badge shown.
 * Clicks report the adapter position.
 */
public class OfflineFilesAdapter extends RecyclerView.Adapter<OfflineFilesAdapter.OfflineViewHolder> {

    /**
     * Receives adapter positions, which can be RecyclerView.NO_POSITION (-1) while the data is
     * changing.
     */
    public interface OnItemClick {
        void onItemClick(int position);

        void onItemInfoClick(int position);
    }

    private final Context mContext;
    private final OnItemClick mOnItemClick;
    /**
     * Null until the first set; getItemCount then reports 0, so nothing is bound.
     */
    private List<OfflineViewModel> mOfflineViewModelList;

    public OfflineFilesAdapter(Context context, OnItemClick onItemClick) {
        mContext = context;
        mOnItemClick = onItemClick;
    }

    @Override
    public OfflineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the layout's own root params are dropped; the lines below
        // set full width and the fixed row height.
        final View rowView = LayoutInflater.from(mContext).inflate(R.layout.file_browser_row, null);
        // getDimension gives pixels as a float, and the cast truncates it, so 72.6 becomes 72.
        int height = (int) (mContext.getResources().getDimension(R.dimen.file_browser_row_height));
        rowView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        rowView.setClickable(true);
        return new OfflineViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(OfflineViewHolder holder, int position) {
        final OfflineViewModel offlineViewModel = mOfflineViewModelList.get(position);
        holder.mFileIcon.setImageResource(offlineViewModel.iconResourceId);
        holder.mFileName.setText(offlineViewModel.itemName);
        holder.mFileDetails.setText(offlineViewModel.itemDetails);
        holder.mFileInfo.setImageResource(offlineViewModel.itemInfoResourceId);
        // findViewById gives null when the layout has no badge view; when the view is there, every
        // row in this list shows it.
        if (holder.mAvailableOffline != null) {
            holder.mAvailableOffline.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return (mOfflineViewModelList == null) ? 0 : mOfflineViewModelList.size();
    }

    /**
     * Only replaces the list; the caller notifies the adapter.
     */
    public void setOfflineViewModelList(List<OfflineViewModel> offlineViewModelList) {
        mOfflineViewModelList = offlineViewModelList;
    }

    public class OfflineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView mFileIcon;
        public TextView mFileName;
        public TextView mFileDetails;
        public ImageButton mFileInfo;
        public View mAvailableOffline;

        public OfflineViewHolder(View itemView) {
            super(itemView);
            mFileIcon = (ImageView) itemView.findViewById(R.id.fileBrowserRowIcon);
            mFileName = (TextView) itemView.findViewById(R.id.fileBrowserRowName);
            mFileDetails = (TextView) itemView.findViewById(R.id.fileBrowserRowDetails);
            mFileInfo = (ImageButton) itemView.findViewById(R.id.fileBrowserRowInfo);
            mAvailableOffline = itemView.findViewById(R.id.fileBrowserAvailableOffline);
            // The info button and the row both use this holder's onClick, which tells them apart
            // by view id.
            mFileInfo.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A tap anywhere on the row other than the info button counts as an item click.
            if (R.id.fileBrowserRowInfo == v.getId()) {
                mOnItemClick.onItemInfoClick(getAdapterPosition());
            } else {
                mOnItemClick.onItemClick(getAdapterPosition());
            }
        }
    }
}
