/*
 * Shows a bottom sheet of actions for one file or folder. setItemInfo and setItemActionsListener
 * must run before the view is created, because onCreateView reads the item and icon presenter, and
 * taps go to the stored listeners. onCreateView fills the header and sets the offline switch from
 * storage. It builds two grids whose entries depend on permissions, allowed actions and whether
 * the screen is offline. A grid tap dismisses the sheet and routes by icon resource id. Switch
 * changes take effect only on dismiss, when the new value differs from the value the sheet opened
 * with.
 */
package com.melterio.fileBrowser.itemInfo;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.core.MelterioActivity;
import com.melterio.core.application.MelterioApplication;
import com.melterio.fileBrowser.FileBrowserIconsPresenter;
import com.melterio.fileBrowser.copy.CopyContract;
import com.melterio.fileBrowser.delete.DeleteContract;
import com.melterio.fileBrowser.rename.RenameContract;
import com.melterio.offline.AvailableOfflineActivity;
import com.melterio.offline.AvailableOfflineContract;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;
import com.melterio.testUtils.EspressoIdlingResource;
import com.melterio.testUtils.IdlingResourceTestsSync;
import com.melterio.views.BottomDialog;
import com.kp.vbox.R;

public class ItemActionsDialog extends BottomDialog implements View.OnClickListener {

    private ItemActionsContract.ItemActionsListener mItemActionsListener;
    private DeleteContract.DeleteActionListener mDeleteActionListener;
    private RenameContract.RenameActionListener mRenameActionListener;
    private CopyContract.ActionsListener mCopyMoveActionListener;
    private AvailableOfflineContract.UserActionsListener mOfflineListener;
    /**
     * Offline state read from storage when the sheet opened; onDismiss compares the switch against
     * it to decide whether anything changed.
     */
    private boolean isAvailableOffline;

    private ItemInfo mItemInfo;
    private int mItemPosition;
    private String mParentHref;
    private Switch mAvailableOfflineSwitch;
    private FileBrowserIconsPresenter mFileBrowserIconsPresenter;
    private EspressoIdlingResource mEspressoIdlingResource;

    Activity mParentActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        MelterioApplication melterioApplication = (MelterioApplication)activity.getApplicationContext();
        // The test idling resource is fetched from the application's Mapper and cast to the
        // Espresso type. It is marked busy here and released in onResume, so UI tests wait until
        // the sheet is showing.
        mEspressoIdlingResource = (EspressoIdlingResource)melterioApplication.getMapper().getValueForKey(IdlingResourceTestsSync.class);
        mEspressoIdlingResource.waitingFor(getClass().toString());
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View contentView = getContentView();
        ((ImageView)contentView.findViewById( R.id.headerIcon)).setImageResource(mFileBrowserIconsPresenter.getItemIcon(getContext(), mItemInfo));
        ((TextView) contentView.findViewById( R.id.headerName)).setText(mItemInfo.name);
        contentView.findViewById( R.id.headerInfo ).setOnClickListener(this);
        // The update row is wired here but stays hidden unless the check below shows it.
        contentView.findViewById(R.id.offline_update_layout).setOnClickListener(this);
        mAvailableOfflineSwitch = (Switch) contentView.findViewById(R.id.offline_switch);
        initSwitchStatus();
        // Hides the offline row for folders and for files over 20*1024*1024 = 20,971,520 bytes;
        // for example, a 25,000,000-byte file cannot be made available offline.
        if (mItemInfo.isFolder  || (mItemInfo.size) > (20*1024*1024))
        {
            ((LinearLayout)getContentView().findViewById( R.id.offline_available_layout )).setVisibility(View.GONE);
        }
        // The update row appears only on the offline-files screen and only while the network is
        // available.
        if (getActivity() instanceof AvailableOfflineActivity && ((MelterioActivity)getActivity()).isNetworkAvailable()) {
            contentView.findViewById(R.id.offline_update_layout).setVisibility(View.VISIBLE);
        }
        setFileActionsOnClickListeners(contentView);
        setCollaborationActionsOnClickListeners(contentView);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mEspressoIdlingResource.resourceIsReady(getClass().toString());
    }

    /**
     * The switch is only ever set on here; an item not in storage leaves it in its layout state
     * and isAvailableOffline false.
     */
    private void initSwitchStatus() {
        SharedPreferencesOfflineAccessStorage offlineAccessStorage = (( MelterioActivity )getActivity()).getMapper().getValueForKey(SharedPreferencesOfflineAccessStorage.class);
        if (offlineAccessStorage.hasHref(mItemInfo.href)) {
            mAvailableOfflineSwitch.setChecked(true);
            isAvailableOffline = true;
        }
    }

    private void setFileActionsOnClickListeners( View contentView )
    {
        MenuItemsAdapter.ActionItem openItem = getActionOpenItem();
        MenuItemsAdapter.ActionItem move = new MenuItemsAdapter.ActionItem(R.drawable.move_icon, R.string.move);
        MenuItemsAdapter.ActionItem copy = new MenuItemsAdapter.ActionItem(R.drawable.copy, R.string.copy);
        MenuItemsAdapter.ActionItem rename = new MenuItemsAdapter.ActionItem(R.drawable.rename, R.string.rename);
        MenuItemsAdapter.ActionItem delete = new MenuItemsAdapter.ActionItem(R.drawable.delete_copy, R.string.delete);

        // Counts as offline on the offline-files screen even with network, or anywhere without
        // network; offline hides move, copy, rename and delete.
        boolean offline = (getActivity() instanceof AvailableOfflineActivity) || !( (MelterioActivity)getActivity()).isNetworkAvailable() ;
        final GridView fileActionsView = ( GridView )contentView.findViewById( R.id.actionsLayout);
        final MenuItemsAdapter fileActionsAdapter = new MenuItemsAdapter(getContext());
        if (shouldAddOpenItem()) {
            fileActionsAdapter.addAction(openItem);
        }
        // Move needs ReadWrite permission and the move flag; rename below is gated on the same
        // move flag.
        if (mItemInfo.permission.equals(ItemInfo.Permission.ReadWrite) && mItemInfo.actionsAllowed.move && !offline)
        {
            fileActionsAdapter.addAction( move);
        }

        if (!offline)
        {
            fileActionsAdapter.addAction( copy);
        }
        if ( mItemInfo.permission.equals(ItemInfo.Permission.ReadWrite) && mItemInfo.actionsAllowed.move && !offline)
        {
            fileActionsAdapter.addAction(rename);
        }
        if (mItemInfo.permission.equals(ItemInfo.Permission.ReadWrite) && mItemInfo.actionsAllowed.delete && !offline)
        {
            fileActionsAdapter.addAction( delete);
        }

        // The grid's positions depend on which actions were added, so the click is routed by the
        // tapped entry's icon resource id rather than by position.
        fileActionsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                dismiss();
                handleActionItemClick(position, fileActionsAdapter);
            }
        });

        fileActionsView.setAdapter(fileActionsAdapter);
    }

    /**
     * Icon ids not matched here are ignored. Together with getActionOpenItem and
     * shouldAddOpenItem, this is the protected hook a subclass can override to change the first
     * action.
     */
    protected void handleActionItemClick(int position, MenuItemsAdapter fileActionsAdapter)
    {
        switch ( fileActionsAdapter.getIconResId( position ) )
        {
            case R.drawable.open_in:
                mItemActionsListener.itemOpenInClick(mItemInfo.href);
                break;

            case R.drawable.move_icon:
                mCopyMoveActionListener.itemMoveClick( mItemInfo );
                break;

            case R.drawable.copy:
                mCopyMoveActionListener.itemCopyClick( mItemInfo );
                break;

            case R.drawable.rename:
                mRenameActionListener.itemRenameClick( mItemInfo );
                break;

            case R.drawable.delete_copy:
                mDeleteActionListener.onItemDeleteClick( mItemInfo.href, mItemInfo.name);
                break;

            default:
                break;
        }
    }

    @NonNull
    protected MenuItemsAdapter.ActionItem getActionOpenItem() {
        return new MenuItemsAdapter.ActionItem(R.drawable.open_in, R.string.openIn);
    }

    /**
     * Open-in is offered for files only.
     */
    protected boolean shouldAddOpenItem() {
        return !mItemInfo.isFolder;
    }

    private void setCollaborationActionsOnClickListeners( View contentView )
    {
         final MenuItemsAdapter.ActionItem newLink = new MenuItemsAdapter.ActionItem(R.drawable.new_link,R.string.newLink);

        final GridView collaborationActionsView = ( GridView )contentView.findViewById( R.id.collaborationLayout);
        final MenuItemsAdapter collaborationAdapter = new MenuItemsAdapter(getContext());
        // A new public link needs the createPublicLink flag, network, and a screen other than the
        // offline-files one.
        if ( mItemInfo.actionsAllowed.createPublicLink && !(getActivity() instanceof AvailableOfflineActivity) && ((MelterioActivity)getActivity()).isNetworkAvailable())
        {
            collaborationAdapter.addAction( newLink);
        }


        collaborationActionsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                dismiss();
                switch ( collaborationAdapter.getIconResId( position ) )
                {
                    case R.drawable.new_link:
                        mItemActionsListener.itemNewLinkClick( mItemInfo );
                        break;

                    default:
                        break;
                }
            }
        });

        collaborationActionsView.setAdapter( collaborationAdapter );
    }

    /**
     * Stores every listener the sheet calls. Only onDismiss checks the offline listener for null;
     * the update-row tap calls it directly.
     */
    public void setItemActionsListener(ItemActionsContract.ItemActionsListener listener, RenameContract.RenameActionListener renameActionListener,
                                       DeleteContract.DeleteActionListener deleteActionListener, CopyContract.ActionsListener copyActionListener,
                                       AvailableOfflineContract.UserActionsListener userActionsListener )
    {
        mItemActionsListener = listener;
        mDeleteActionListener =  deleteActionListener;
        mCopyMoveActionListener = copyActionListener;
        mRenameActionListener = renameActionListener;
        mOfflineListener = userActionsListener;
    }

    public void setItemInfo(ItemsBrowser itemsBrowser, ItemInfo itemInfo, int position, FileBrowserIconsPresenter fileBrowserIconsPresenter) {
        mItemInfo = itemInfo;
        mItemPosition = position;
        // Records the browser's current href as the parent of the item.
        mParentHref = itemsBrowser.getHref();
        mFileBrowserIconsPresenter = fileBrowserIconsPresenter;
    }

    @Override
    public void onClick(View v)
    {
        // The header opens the details screen by position. The update row asks for an offline
        // refresh and then reloads the offline list. Both rows then close the sheet.
        switch ( v.getId() )
        {
            case R.id.headerInfo:
                mItemActionsListener.itemInfoClick(mItemPosition);
                dismiss();
                break;
            case R.id.offline_update_layout:
                mItemActionsListener.updateOfflineFile( mItemInfo, getContext() );
                mOfflineListener.refreshOfflineList();
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Example: the sheet opened with the item not offline (false), and the user turned the
        // switch on. Checked is true, which differs from false, so the listener gets state true
        // and stores and downloads the file. Turning the switch on and back off sends nothing.
        if (hasOfflineStatusChanged())
        {
            mItemActionsListener.itemOfflineSwitchChange( mItemInfo, !isAvailableOffline, getContext() );
            if( null != mOfflineListener )
            {
                mOfflineListener.refreshOfflineList();
            }
        }
        super.onDismiss(dialog);
    }

    private boolean hasOfflineStatusChanged() {
        // True when the switch no longer matches the state read when the sheet opened.
        return mAvailableOfflineSwitch.isChecked() != isAvailableOffline;
    }
}
