/*
 * Feeds a bottom menu list: callers add ActionItem entries in order, and each row is inflated
 * fresh with the action's name text and its icon drawn above the text.
 */
package com.melterio.fileBrowser.itemInfo;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.kp.vbox.R;

import java.util.ArrayList;

public class MenuItemsAdapter extends BaseAdapter {

    private Context mContext;



    /**
     * The order of addAction calls sets the row positions that getView and getIconResId index by.
     */
    private ArrayList<ActionItem> mActions = new ArrayList<ActionItem>();

    public MenuItemsAdapter(Context c)
    {
        mContext = c;
    }

    /**
     * ArrayList.get throws IndexOutOfBoundsException for a position outside 0 to getCount() - 1.
     */
    public int getIconResId(int position){
        return mActions.get(position).getIconResId();
    }
    public int getCount()
    {
        return mActions.size();
    }

    public Object getItem(int position)
    {
        return null;
    }

    public long getItemId(int position)
    {
        return 0;
    }

    public void addAction(ActionItem actionItem)
    {
        mActions.add(actionItem);
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call, with no parent; convertView is not reused.
        View actionItemLayout = inflater.inflate(R.layout.bottom_menu_item, null);
        TextView action = (TextView) actionItemLayout.findViewById(R.id.bottomMenuItem);
        action.setText(mActions.get(position).mNameResId);
        // The icon goes in the top drawable slot, and 0 in the other slots means no drawable
        // there.
        action.setCompoundDrawablesWithIntrinsicBounds(0, mActions.get(position).mImgResId, 0, 0);

        return actionItemLayout;
    }

    public static class ActionItem
    {
        private int mNameResId;
        @DrawableRes
        private int mImgResId;


        /**
         * The image id comes first and the name string id second.
         */
        public ActionItem(int imgResId, int nameResId)
        {
            mImgResId = imgResId;
            mNameResId = nameResId;

        }

        public int getIconResId() {
            return mImgResId;
        }
    }
}
