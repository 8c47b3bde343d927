/*
 * RecyclerView adapter for search results. It inflates one file-browser row for each
 * SearchViewModel and reports taps back by adapter position through OnItemClick, telling the info
 * button apart from the rest of the row. A new list is swapped in with setSearchViewModelList,
 * which does not notify the RecyclerView itself, so the caller has to trigger a refresh after
 * setting it.
 */
package com.melterio.search;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melterio.core.MelterioActivity;
import com.kp.vbox.R;

import java.util.List;

public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.SearchViewHolder> {

    /**
     * onItemInfoClick fires for the row's info button, and onItemClick fires for a tap anywhere
     * else on the row.
     */
    public interface OnItemClick {
        void onItemClick(int position);
        void onItemInfoClick(int position);
    }

    private final OnItemClick mOnItemClick;
    private MelterioActivity mActivity;
    /**
     * Null until a list is set. getItemCount treats null as an empty list.
     */
    private List<SearchViewModel> mSearchViewModelList;

    public SearchResultsAdapter(OnItemClick onItemClick) {
        mOnItemClick = onItemClick;
    }

    public SearchResultsAdapter(OnItemClick onItemClick, MelterioActivity activity) {
        mOnItemClick = onItemClick;
        mActivity = activity;
    }
    
    @Override
    public SearchResultsAdapter.SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating without a parent drops the layout's own root parameters, so width and height
        // are set explicitly just below.
        final View searchResultView = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_browser_row, null);
        // getDimension returns pixels as a float, and the cast truncates any fraction.
        int height = (int) (parent.getResources().getDimension(R.dimen.file_browser_row_height));
        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                height);
        searchResultView.setLayoutParams(params);
        searchResultView.setClickable(true);
        return new SearchViewHolder(searchResultView);
    }

    @Override
    public void onBindViewHolder(SearchViewHolder holder, int position) {
        // Each bind copies all four display fields, so recycled rows never show another item's
        // data.
        final SearchViewModel searchViewModel = mSearchViewModelList.get(position);
        holder.mFileIcon.setImageResource(searchViewModel.iconResourceId);
        holder.mFileName.setText(searchViewModel.itemName);
        holder.mFileDetails.setText(searchViewModel.itemDetails);
        holder.mFileInfo.setImageResource(searchViewModel.itemInfoResourceId);
    }

    @Override
    public int getItemCount() {
        return (mSearchViewModelList == null) ? 0 : mSearchViewModelList.size();
    }

    public void setSearchViewModelList(List<SearchViewModel> searchViewModelList) {
        mSearchViewModelList = searchViewModelList;
    }

    /**
     * One click listener serves both the row and its info button.
     */
    public class SearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public ImageView mFileIcon;
        public TextView mFileName;
        public TextView mFileDetails;
        public ImageButton mFileInfo;

        public SearchViewHolder(View itemView) {
            super(itemView);
            mFileIcon = (ImageView) itemView.findViewById(R.id.fileBrowserRowIcon);
            mFileName = (TextView) itemView.findViewById(R.id.fileBrowserRowName);
            mFileDetails = (TextView) itemView.findViewById(R.id.fileBrowserRowDetails);
            mFileInfo = (ImageButton) itemView.findViewById(R.id.fileBrowserRowInfo);
            mFileInfo.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The info button is recognised by its view id. A click from any other view is treated
            // as a tap on the row.
            if (R.id.fileBrowserRowInfo == v.getId()) {
                mOnItemClick.onItemInfoClick(getAdapterPosition());
            } else {
                mOnItemClick.onItemClick(getAdapterPosition());
            }
        }
    }

}
