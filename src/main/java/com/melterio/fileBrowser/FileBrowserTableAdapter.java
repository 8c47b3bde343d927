/*
 * Shows the presenter's items as fixed-height RecyclerView rows, followed by one empty footer row.
 * Positions below getNumOfItems() are regular rows filled from FileBrowserIconsPresenter. The
 * position just past them is the footer, an empty LinearLayout with no action handler. View types
 * are the ordinals of the private enum, and onCreateViewHolder and onBindViewHolder branch on them
 * in the same way as getItemViewType.
 */
package com.melterio.fileBrowser;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.kp.vbox.R;

public class FileBrowserTableAdapter extends RecyclerView.Adapter<FileBrowserViewHolder> {

    private enum ViewType {VIEW_TYPE_REGULAR, VIEW_TYPE_FOTTER}

    private final FileBrowserIconsPresenter mPresenter;
    private final FileBrowserViewHolder.OnItemActions mOnItemActions;
    /**
     * Applied to both regular and footer rows.
     */
    private final int mRowHeight;

    public FileBrowserTableAdapter(FileBrowserIconsPresenter presenter, FileBrowserViewHolder.OnItemActions onItemActions, int rowHeight) {
        this.mPresenter = presenter;
        this.mOnItemActions = onItemActions;
        this.mRowHeight = rowHeight;
    }

    @Override
    public FileBrowserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FileBrowserViewHolder fileBrowserViewHolder;
        View itemLayoutView;
        // The footer is an empty layout that only takes up space at the end of the list.
        if (viewType == ViewType.VIEW_TYPE_FOTTER.ordinal()) {
            itemLayoutView = new LinearLayout(parent.getContext());
        } else {
            // Inflating with no parent drops the layout params from the XML root. They are set
            // explicitly below, which fixes the width and height.
            itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_browser_row, null);
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mRowHeight);
        itemLayoutView.setLayoutParams(layoutParams);
        itemLayoutView.setClickable(true);
        if (viewType == ViewType.VIEW_TYPE_FOTTER.ordinal()) {
            fileBrowserViewHolder = new FileBrowserViewHolder(itemLayoutView);
        } else {
            // Only regular rows receive the action callback, so footer taps go nowhere.
            fileBrowserViewHolder = new FileBrowserViewHolder(itemLayoutView, mOnItemActions);
        }
        return fileBrowserViewHolder;
    }

    @Override
    public void onBindViewHolder(FileBrowserViewHolder fileBrowserViewHolder, int position) {
        int viewType = getItemViewType(position);
        // The footer holds no item data, so none of the presenter getters run for it.
        if (viewType != ViewType.VIEW_TYPE_FOTTER.ordinal()) {
            fileBrowserViewHolder.mIcon.setImageResource(mPresenter.getItemIconAtIndex(position));
            fileBrowserViewHolder.mName.setText(mPresenter.getItemNameAtIndex(position));
            String details = mPresenter.getItemDetailsAtIndex(position);
            // A null details value hides the line entirely, whereas "" keeps an empty visible
            // line.
            if (details == null) {
                fileBrowserViewHolder.mDetails.setVisibility(View.GONE);
            } else {
                fileBrowserViewHolder.mDetails.setVisibility(View.VISIBLE);
                fileBrowserViewHolder.mDetails.setText(details);
            }
            if (mPresenter.shouldShowInfoButton(position)) {
                fileBrowserViewHolder.mInfo.setVisibility(View.VISIBLE);
            } else {
                fileBrowserViewHolder.mInfo.setVisibility(View.GONE);
            }
            fileBrowserViewHolder.mHasLink.setVisibility(mPresenter.shouldShowHasLinks(position) ? View.VISIBLE : View.GONE);
            fileBrowserViewHolder.mIsShare.setVisibility(mPresenter.shouldShowIsShared(position) ? View.VISIBLE : View.GONE);

            fileBrowserViewHolder.mIsAvailableOffline.setVisibility(mPresenter.shouldShowIsAvailableOffline(position) ? View.VISIBLE : View.GONE);

            // The presenter currently reports no disabled rows. The disabled branch dims the row
            // to 20% opacity and turns off its click state.
            if (!mPresenter.shouldDisableRow(position)) {
                fileBrowserViewHolder.itemView.setEnabled(true);
                fileBrowserViewHolder.mRowView.setAlpha(1);
            } else {
                fileBrowserViewHolder.itemView.setEnabled(false);
                fileBrowserViewHolder.mRowView.setAlpha(0.2f);
            }
            // The callback fires after each regular row is fully bound.
            mOnItemActions.onItemBind(position);
        }
    }

    @Override
    public int getItemCount() {
        return mPresenter.getNumOfItems() + 1; // add one for extra view to show footer action
    }


    @Override
    public int getItemViewType(int position) {
        // Every position at or past the item count is the footer, which is the last position given
        // the +1 in getItemCount().
        if (position >= mPresenter.getNumOfItems()) {
            return ViewType.VIEW_TYPE_FOTTER.ordinal();
        } else {
            return ViewType.VIEW_TYPE_REGULAR.ordinal();
        }
    }

}
