/*
 * Item action sheet for a single search result. It wires rename, delete and copy flows for the
 * item whose position arrives in its arguments, and it replaces the usual open action with a jump
 * to the item's parent folder in the file browser. The item is read from the shared ItemsBrowser,
 * which SearchPresenter points at the search results before calling showItemInfo, so the position
 * must index that list. A successful delete asks the host SearchActivity to rerun the search.
 */
package com.melterio.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melterio.background.BackgroundTaskMonitor;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.core.MelterioActivity;
import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.fileBrowser.FileBrowserIconsPresenter;
import com.melterio.fileBrowser.copy.CopyContract;
import com.melterio.fileBrowser.copy.CopyUIFlows;
import com.melterio.fileBrowser.copy.CopyViewFragmentProxy;
import com.melterio.fileBrowser.copy.CopyViewHandler;
import com.melterio.fileBrowser.copy.DefaultCopyViewFragmentProxy;
import com.melterio.fileBrowser.delete.DefaultDeleteViewFragmentProxy;
import com.melterio.fileBrowser.delete.DeleteContract;
import com.melterio.fileBrowser.delete.DeleteUIFlow;
import com.melterio.fileBrowser.delete.DeleteViewFragmentProxy;
import com.melterio.fileBrowser.delete.DeleteViewHandler;
import com.melterio.fileBrowser.itemInfo.DefaultItemActionsListener;
import com.melterio.fileBrowser.itemInfo.ItemActionsDialog;
import com.melterio.fileBrowser.itemInfo.MenuItemsAdapter;
import com.melterio.fileBrowser.rename.DefaultRenameViewHandler;
import com.melterio.fileBrowser.rename.RenameContract;
import com.melterio.fileBrowser.rename.RenameUIFlow;
import com.kp.vbox.R;

public class SearchItemActionDialog extends ItemActionsDialog {
	private ItemsBrowser mItemsBrowser;
	private MelterioActivity mMelterioActivity;
	private int mItemPosition;
	/**
	 * Argument key for the index of the chosen item within the ItemsBrowser's current folder.
	 */
	public static final String ITEM_POSITION = "itemPosition";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host must be a MelterioActivity. The delete success listener below also casts it to
		// SearchActivity.
		mMelterioActivity = (MelterioActivity) getActivity();
		// The Mapper acts as a lookup from class to shared instance and is passed on to every flow
		// built below.
		Mapper mapper = mMelterioActivity.getMapper();
		mItemsBrowser = mapper.getValueForKey(ItemsBrowser.class);

		// getInt returns 0 when the key is missing, which would silently select the first result.
		mItemPosition = getArguments().getInt(ITEM_POSITION);
		ItemInfo itemInfo = mItemsBrowser.getItemAtIndex(mItemPosition);

		DefaultItemActionsListener itemActionsListener = new DefaultItemActionsListener(mMelterioActivity, mapper);

		DefaultRenameViewHandler renameViewHandler = new DefaultRenameViewHandler(mMelterioActivity, mapper, null);
		RenameContract.RenameActionListener renameActionListener = new RenameUIFlow(mapper, renameViewHandler, new BackgroundTaskMonitor());
		// The handler and the flow need each other, so the listener is attached only after both
		// exist.
		renameViewHandler.setRenameActionListener(renameActionListener);

		DeleteViewFragmentProxy deleteViewFragmentProxy = new DefaultDeleteViewFragmentProxy(mMelterioActivity);
		// After a delete, the host reruns the search so the removed item disappears from the
		// results.
		deleteViewFragmentProxy.setOnSuccessListener(new DeleteViewFragmentProxy.OnSuccessListener() {

			@Override
			public void onSuccess() {
				((SearchActivity) mMelterioActivity).refreshResults();
			}
		});
		DeleteViewHandler deleteViewHandler = new DeleteViewHandler(deleteViewFragmentProxy);
		DeleteContract.DeleteActionListener deleteActionListener = new DeleteUIFlow(mapper, deleteViewHandler, new BackgroundTaskMonitor());

		// The proxy receives its listener last because the flow is built around the handler that
		// wraps this same proxy.
		deleteViewFragmentProxy.setActionListener(deleteActionListener);

		CopyViewFragmentProxy copyViewFragmentProxy = new DefaultCopyViewFragmentProxy(mMelterioActivity);
		CopyViewHandler copyViewHandler = new CopyViewHandler(copyViewFragmentProxy, mItemsBrowser);
		CopyContract.ActionsListener copyActionListener = new CopyUIFlows(mapper, copyViewHandler, new BackgroundTaskMonitor());

		setItemActionsListener(itemActionsListener, renameActionListener, deleteActionListener, copyActionListener, null);
		// The item and its listeners are handed to the base dialog before its view is created.
		setItemInfo(mItemsBrowser, itemInfo, mItemPosition,
				new FileBrowserIconsPresenter(mMelterioActivity.getApplicationContext(), mapper));

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void handleActionItemClick(int position, MenuItemsAdapter fileActionsAdapter) {
		// The open action is recognised by its icon, so this check and getActionOpenItem must use
		// the same drawable.
		if (R.drawable.parent_folder == fileActionsAdapter.getIconResId(position)) {
			// The item is read before the reset, because the reset changes the browser's folder
			// and the position would then no longer point at the search result.
			ItemInfo itemInfo = mItemsBrowser.getItemAtIndex(mItemPosition);
			resetItemBrowserToDefaults();
			Intent intent = new Intent(mMelterioActivity, FileBrowserActivity.class);
			// With CLEAR_TOP, an existing FileBrowserActivity in the task is brought forward, and
			// the activities above it are closed.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			String parentPath = StringUtils.getParentPath(itemInfo.href);
			intent.putExtra("startHref", parentPath);
			mMelterioActivity.startActivity(intent);
			// Closes the search screen that hosts this dialog, so navigation continues in the file
			// browser.
			mMelterioActivity.finish();
		} else {
			super.handleActionItemClick(position, fileActionsAdapter);
		}
	}

	@Override
	protected @NonNull
	MenuItemsAdapter.ActionItem getActionOpenItem() {
		// Replaces the base open action with "open parent folder", which handleActionItemClick
		// intercepts by this icon.
		return new MenuItemsAdapter.ActionItem(R.drawable.parent_folder, R.string.openParentFolder);
	}

	@Override
	protected boolean shouldAddOpenItem() {
		return true;
	}

	/**
	 * Passes null to changeFolder, which detaches the shared browser from the search results that
	 * the presenter loaded into it.
	 */
	private void resetItemBrowserToDefaults() {
		mItemsBrowser.changeFolder(null);
	}
}
