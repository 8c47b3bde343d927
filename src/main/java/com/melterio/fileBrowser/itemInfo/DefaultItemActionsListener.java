/*
 * Carries out the actions chosen in an item's action menu. It can open the details screen, start
 * the open-in flow, launch the public-link screen, or switch offline availability on or off.
 * Everything runs through the activity and the Mapper passed to the constructor, and the Mapper
 * also supplies the offline storage. Turning offline on first stores the item, then downloads the
 * file. The download callbacks record progress, failure or completion on that same stored entry.
 * Turning offline off only removes the entry, and refreshing an offline file does nothing here.
 */
package com.melterio.fileBrowser.itemInfo;

import android.content.Context;
import android.content.Intent;

import com.melterio.basic.DownloadManager;
import com.melterio.basic.EpicException;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.core.MelterioActivity;
import com.melterio.openIn.OpenInDownloadHandler;
import com.melterio.openIn.OpenInFlows;
import com.melterio.openIn.OpenInFlowsUIHandler;
import com.melterio.publicLink.NewLinkActivity;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;

import java.util.Date;

public class DefaultItemActionsListener implements ItemActionsContract.ItemActionsListener {
    private final MelterioActivity mMelterioActivity;
    private final Mapper mMapper;

    public DefaultItemActionsListener(MelterioActivity melterioActivity, Mapper mapper ) {
        this.mMelterioActivity = melterioActivity;
        mMapper = mapper;
    }

    @Override
    public void itemInfoClick( int itemPosition)
    {
        // Only the position travels to the details screen, which reads the item back from the
        // Mapper's ItemsBrowser, so the position must index that browser's current list.
        Intent fileDetailsIntent = FileDetailsActivity.buildIntent( mMelterioActivity, itemPosition );
        mMelterioActivity.startActivity(fileDetailsIntent);
    }

    @Override
    public void itemOpenInClick(String itemHref ) {
        // A new flow and new handlers are built on each click: the UI handler reports through the
        // activity, while the download handler fetches the file in the background.
        OpenInFlows openInFlows = new OpenInFlows(mMapper);
        OpenInFlowsUIHandler openInUiHandler = new OpenInFlowsUIHandler(mMelterioActivity, mMapper);
        OpenInDownloadHandler backgroundDownloadHandler = new OpenInDownloadHandler( mMelterioActivity );
        openInFlows.openInFile(itemHref, openInUiHandler, backgroundDownloadHandler);
    }

    @Override
    public void itemNewLinkClick(ItemInfo itemInfo) {
        Intent intent = new Intent(mMelterioActivity, NewLinkActivity.class);

        intent.putExtra("RESOURCE_NAME", itemInfo.name);
        intent.putExtra("RESOURCE_HREF", itemInfo.href);
        intent.putExtra("RESOURCE_IS_FOLDER", itemInfo.isFolder);

        // The link is read-only unless the item is not ReadOnly and the invite permission allows
        // ReadWrite; for example, a ReadWrite item whose invite access is ReadOnly still opens as
        // read-only.
        boolean readOnly = itemInfo.permission == ItemInfo.Permission.ReadOnly ||
            itemInfo.actionsAllowed.invitePermissions.allowedAccess != ItemInfo.Permission.ReadWrite;
        intent.putExtra("RESOURCE_READ_ONLY", readOnly);
        mMelterioActivity.startActivity(intent);
    }

    @Override
    public void itemOfflineSwitchChange(final ItemInfo itemInfo, boolean state, final Context context) {
        // The offline storage is looked up by class key in the shared Mapper, the same instance
        // the dialog uses to set its switch.
        final SharedPreferencesOfflineAccessStorage offlineAccessStorage = mMapper.getValueForKey(SharedPreferencesOfflineAccessStorage.class);
        if (state) {
            // The entry is keyed by the still-encoded href, which is also the key every callback
            // below updates; only the download request gets the decoded form.
            offlineAccessStorage.putItemInfo(itemInfo.href, itemInfo);
            String decodeFileHref = StringUtils.decodeString(itemInfo.href);
            // Built on the caller's context rather than the held activity.
            OpenInDownloadHandler backgroundDownloadHandler = new OpenInDownloadHandler( context);
            backgroundDownloadHandler.startDownloadFile(decodeFileHref, new DownloadManager.DownloadListener() {
                // Keeps the last total reported by onProgress so it can be written as the size on
                // completion; it stays 0 if no progress was reported.
                private long fileSize;
                @Override
                public void onProgress(Long total, Long readBytes) {
                    offlineAccessStorage.updateFileDownloadProgress(itemInfo.href, total, readBytes, SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.DOWNLOADING);
                    fileSize = total;
                }

                @Override
                public void onException(EpicException.EpicErrorCode errorCode, String errorData) {
                    // A failed download keeps the entry but marks it FAILED_DOWNLOAD with size -1.
                    offlineAccessStorage.updateFileStatus(itemInfo.href, SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.FAILED_DOWNLOAD, -1L);
                }

                @Override
                public void onDownloadEnd(String downloadedFilePath, Date dateModified) {
                    // Sets lastModified on the entry returned for the downloaded file path, then
                    // marks the href entry UPDATED with the remembered size.
                    offlineAccessStorage.getItemInfoForHref(downloadedFilePath).lastModified = dateModified;
                    offlineAccessStorage.updateFileStatus(itemInfo.href, SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.UPDATED, fileSize);
                }
            });
        }else{
            // Switching off removes the stored entry keyed by the encoded href.
            offlineAccessStorage.removeItemInfo(itemInfo.href);
        }
    }

    /**
     * Left empty, so the dialog's offline-update row only ends up refreshing the offline list.
     */
    @Override
    public void updateOfflineFile(ItemInfo itemInfo, Context context) {
        // do nothing
    }
}
