/*
 * Holds one file-list row. The two-argument constructor finds the row's views and sends row clicks
 * and info-button clicks to OnItemActions with the holder's adapter position. The one-argument
 * constructor leaves every view field and the callback null.
 */
package com.melterio.fileBrowser;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kp.vbox.R;

public class FileBrowserViewHolder extends RecyclerView.ViewHolder
{
    public interface OnItemActions
    {
        void onItemClick(int position);

        void onItemInfo(int position);

        void onItemBind(int position);
    }

    public ImageView mIcon;
    public TextView mName;
    public TextView mDetails;
    public View mRowView;
    public ImageView mHasLink;
    public ImageView mIsShare;
    public LinearLayout mIsAvailableOffline;
    public ImageButton mInfo;
    /**
     * Assigned after initInfoButton registers its listener; this works because listeners read the
     * field only when a click happens.
     */
    private OnItemActions mOnItemActions;

    public FileBrowserViewHolder(View itemView)
    {
        super(itemView);
    }

    public FileBrowserViewHolder(View itemView, OnItemActions onItemActions)
    {
        super(itemView);

        mIcon = (ImageView) itemView.findViewById(R.id.fileBrowserRowIcon);
        mName = (TextView) itemView.findViewById(R.id.fileBrowserRowName);
        mDetails = (TextView) itemView.findViewById(R.id.fileBrowserRowDetails);
        mRowView = itemView.findViewById(R.id.fileBrowserRowView);
        mHasLink = (ImageView) itemView.findViewById(R.id.fileBrowserRowHasLink);
        mIsShare = (ImageView) itemView.findViewById(R.id.fileBrowserRowIsShared);

        mIsAvailableOffline = (LinearLayout) itemView.findViewById(R.id.fileBrowserAvailableOffline);

        initInfoButton(itemView);

        mOnItemActions = onItemActions;
        setOnItemClick(itemView);
    }

    private void setOnItemClick(View itemView)
    {
        itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The position is read at click time, so it tracks moves, but it can be
                // RecyclerView.NO_POSITION (-1) while a layout update is pending.
                mOnItemActions.onItemClick(getAdapterPosition());
            }
        });
    }

    private void initInfoButton(View itemView)
    {
        mInfo = (ImageButton) itemView.findViewById(R.id.fileBrowserRowInfo);
        mInfo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener is attached only to the info button, so this id check always
                // matches for clicks on it.
                if (v.getId() == R.id.fileBrowserRowInfo)
                {
                    mOnItemActions.onItemInfo(getAdapterPosition());
                }
            }
        });
    }
}
