/*
 * Builds the text and icon choices for each row of a file list, plus the time and folder captions
 * shown elsewhere. Row data comes from the index-based accessors in FileBrowserPresenter. This
 * class adds the Android-specific parts: drawable lookup by file extension, localized strings,
 * bold spans, and relative times adjusted from server time to phone time. Services such as
 * TimeAndDateUtils and UserParamsStorage are fetched from the Mapper on each call rather than held
 * in fields.
 */
package com.melterio.fileBrowser;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import com.melterio.basic.ItemInfo;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.pluginsInterfaces.TimeAndDateUtils;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;
import com.kp.vbox.R;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Extends the plain presenter with everything that needs a Context. The adapter calls its
 * per-position getters while binding rows.
 */
public class FileBrowserIconsPresenter extends FileBrowserPresenter {

    /**
     * Used to read strings and resources and to resolve drawable names.
     */
    protected final Context mContext;
    private final Mapper mMapper;

    public FileBrowserIconsPresenter(Context context, Mapper theMapper) {
        super(theMapper);

        mContext = context;
        mMapper = theMapper;
    }

    @NonNull
    public static CharSequence getTimeAndContainingFolderDetails(Context context, TimeAndDateUtils timeAndDateUtils, String targetPath, Long timestampOfLastModification) {
        String containingFolderDecoded = StringUtils.decodeString(targetPath);
        String[] containingFolderSplited = containingFolderDecoded.split("/");
        String containingFolder = context.getString(R.string.root_folder_name);
        if (containingFolderSplited.length >= 2) {
            containingFolder = containingFolderSplited[containingFolderSplited.length - 2]; // last name is the name of the file/folder. We want to take the parent name.
        }

        // shorten the container folder name if needed.
        containingFolder = StringUtils.naiveEllipsize(containingFolder, 20, 7);
        String containingFolderPrefix = context.getString(R.string.in);
        String containingFolderStr = containingFolderPrefix + " " + containingFolder;

        String fileDetail;
        if (timestampOfLastModification != null) {
            String timeDescription = timeAndDateUtils.getTimeAndDateDiffDescription(timestampOfLastModification);
            fileDetail = containingFolderStr + " " + "\u2022" + " " + timeDescription;
        } else {
            fileDetail = containingFolderStr;
        }

        return getFileDetailWithBoldFolderName(containingFolder, containingFolderPrefix, fileDetail);
    }

    @NonNull
    public static CharSequence getFileDetailWithBoldFolderName(String containingFolder, String containingFolderPrefix, String fileDetail) {
        SpannableStringBuilder fileDetailsBuilder = new SpannableStringBuilder(fileDetail);
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        int startOfContainingFolder = containingFolderPrefix.length() + 1;
        int endOfContainingFolder = startOfContainingFolder + containingFolder.length();
        fileDetailsBuilder.setSpan(boldSpan, startOfContainingFolder, endOfContainingFolder,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return fileDetailsBuilder;
    }

    public int getItemIconAtIndex(int position) {
        ItemInfo itemInfo = getItemInfo(position);
        return getItemIcon(mContext, itemInfo);
    }

    /**
     * Chooses a drawable id and never returns 0. A null item, a missing extension, a purely
     * numeric extension and an extension with no matching drawable all get the no-extension icon.
     * For folders the "Backup" scope is checked first, so a shared backup folder still gets the
     * backup icon.
     */
    public static int getItemIcon(Context context, ItemInfo itemInfo) {
        int itemIcon;
        if (itemInfo == null) {
            itemIcon = R.drawable.no_extention;

        } else if (itemInfo.isFolder) {
            if (itemInfo.scope.equals("Backup")) {
                itemIcon = R.drawable.backup_folder;
            } else if (itemInfo.isShared || itemInfo.hasLinks) {
                itemIcon = R.drawable.shared_folder;

            } else {
                itemIcon = R.drawable.folder;
            }
        } else if (itemInfo.extension == null) {
            itemIcon = R.drawable.no_extention;
        } else {
            try { // file without extension sometimes
                // A numeric "extension" such as the "2" in "archive.2" parses without throwing, so
                // it is treated as having no real extension. Non-numeric text throws and takes the
                // lookup path below.
                Integer.parseInt(itemInfo.extension);
                itemIcon = R.drawable.no_extention;
            } catch (Exception e) {
                Resources resources = context.getResources();
                // Looks for a drawable named exactly like the extension, for example "pdf".
                // getIdentifier returns 0 when no such resource exists.
                itemIcon = resources.getIdentifier(itemInfo.extension, "drawable",
                        context.getPackageName());
                // in case there is no FILE name resourse appropriate to the file extension
                if (itemIcon == 0) {
                    itemIcon = R.drawable.no_extention;
                }
            }
        }
        return itemIcon;
    }

    /**
     * The same trailing icon for every row, whatever the position.
     */
    public int getItemInfoIconAtIndex(int position) {
        return R.drawable.more;
    }

    /**
     * Folders yield null unless they are shared or have links, and the adapter then hides the
     * details view. Files always yield a non-null string.
     */
    public String getItemDetailsAtIndex(int i) {
        ItemInfo itemInfo = getItemInfo(i);
        return itemInfo.isFolder ? getFolderDetails(itemInfo) : getFileDetails(i, itemInfo);
    }

    public String getItemLastModifiedAtIndex(int i) {
        String lastModifiedString;
        ItemInfo itemInfo = getItemInfo(i);
        // Null means no date part. getFileDetails then leaves out the date and its separator.
        if (itemInfo == null || itemInfo.lastModified == null) {
            lastModifiedString = null;
        } else {
            lastModifiedString = getLastModifiedString(itemInfo);
        }
        return lastModifiedString;

    }

    public String getLastModifiedString(ItemInfo itemInfo) {
        return getLastActionDateString(itemInfo);
    }

    /**
     * Offline entries show their transfer status in place of a date. Only when no download or
     * update is in progress or has failed does the row show the relative modification time.
     */
    public String getItemLastModifiedAtIndex(SharedPreferencesOfflineAccessStorage.OfflineItemInfo item) {
        if (item.status == SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.DOWNLOADING) {
            return mContext.getResources().getString(R.string.downloading);
        } else if (item.status == SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.UPDATING) {
            return mContext.getResources().getString(R.string.updating);
        } else if (item.status == SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.FAILED_UPDATE) {
            return mContext.getResources().getString(R.string.updateFailed);
        } else if (item.status == SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.FAILED_DOWNLOAD) {
            return mContext.getResources().getString(R.string.downloadFailed);
        } else {
            return getLastModifiedString(item.itemInfo);
        }
    }

    public boolean shouldShowInfoButton(int position) {
        ItemInfo itemInfo = getItemInfo(position);
        return !itemInfo.scope.equals("SharedContainer");
    }

    public boolean shouldDisableRow(int position) {
        return false;
    }

    public String getFolderNameFromHref(String requestHref) {
        // An empty href is the root and "backups" is the backup area; each gets a localized name.
        // Any other href is turned into a name by StringUtils.
        return requestHref.equals("") ? mContext.getString(R.string.root_folder_name) : requestHref.equals("backups") ? mContext.getString((R.string.backup_folder_name)) : StringUtils.hrefToFileName(requestHref);
    }

    @NonNull
    private String getLastActionDateString(ItemInfo itemInfo) {
        long itemLastActionDateTime = getItemLastModified(itemInfo);
        // The relative description is computed from the time already shifted into the phone's
        // zone.
        TimeAndDateUtils timeAndDateUtils = mMapper.getValueForKey(TimeAndDateUtils.class);
        return timeAndDateUtils.getTimeAndDateDiffDescription(itemLastActionDateTime);
    }

    /**
     * Moves the server timestamp into phone-local terms. The result adds the phone's current
     * offset and subtracts the server offset, which is stored in hours. Example: phone at UTC+3
     * gives 10,800,000 ms, and a server offset of 2 gives 7,200,000 ms, so one hour is added. The
     * phone offset is taken for the current moment, not for the item's date.
     */
    private long getItemLastModified(ItemInfo itemInfo) {
        UserParamsStorage userParamsStorage = mMapper.getValueForKey(UserParamsStorage.class);
        Integer serverTimeZoneOffset = userParamsStorage.getServerTimeZoneOffset();
        Calendar calendar = Calendar.getInstance();
        TimeZone phoneTimeZone = calendar.getTimeZone();
        Date date = new Date();
        long now = date.getTime();
        // The offset for "now" includes daylight saving in effect today.
        int systemLocalTimeZoneOffset = phoneTimeZone.getOffset(now);
        long offsetInMilliseconds = systemLocalTimeZoneOffset - (serverTimeZoneOffset * 1000L * 60 * 60);
        return itemInfo.lastModified.getTime() + offsetInMilliseconds;
    }

    public boolean isRootFolder(String requestHref) {
        return requestHref.equals("");
    }

    @Nullable
    public String getFolderDetails(ItemInfo itemInfo) {
        // Null tells the adapter to hide the details line for ordinary folders.
        String folderDetails = null;
        if (itemInfo.hasLinks || itemInfo.isShared) {
            folderDetails = mContext.getString(R.string.sharedFolder);
        }
        return folderDetails;
    }

    @Nullable
    public String getFileDetails(int position, ItemInfo itemInfo) {
        String fileDetails;
        StringBuilder stringBuilder = new StringBuilder();
        String size = getItemSizeAtIndex(position);
        if (size != null) {
            stringBuilder.append(size);
        }
        String lastModified = getItemLastModifiedAtIndex(position);
        if (lastModified != null) {
            if (0 < stringBuilder.length())
                stringBuilder.append(" \u2022 ");
            stringBuilder.append(lastModified);
        }
        if (stringBuilder.length() == 0) {
            fileDetails = "";
        } else {
            // Shared or linked items get a trailing separator after the text.
            if (itemInfo.hasLinks || itemInfo.isShared) {
                stringBuilder.append(" \u2022 ");
            }
            fileDetails = stringBuilder.toString();
        }
        return fileDetails;
    }

    @Nullable
    public String getFileDetails(SharedPreferencesOfflineAccessStorage.OfflineItemInfo itemInfo) {
        String fileDetails;
        StringBuilder stringBuilder = new StringBuilder();
        String size = bytesToTextUnits(itemInfo.itemInfo.size);
        if (size != null) {
            stringBuilder.append(size);
        }
        String lastModified = getItemLastModifiedAtIndex(itemInfo);
        if (lastModified != null) {
            if (0 < stringBuilder.length())
                stringBuilder.append(" \u2022 ");
            stringBuilder.append(lastModified);
        }
        if (stringBuilder.length() == 0) {
            fileDetails = "";
        } else {
            if (itemInfo.itemInfo.hasLinks || itemInfo.itemInfo.isShared) {
                stringBuilder.append(" \u2022 ");
            }
            fileDetails = stringBuilder.toString();
        }
        return fileDetails;
    }

}
