/*
 * Drives the UI of one open-in download for a weakly held activity: a delayed progress dialog,
 * progress updates, failure alerts, and hand-off to an ExternalAppResolver taken from the Mapper.
 * startDownloadFile registers this handler in a static map under the file href and posts the
 * dialog 500 ms later on the main looper. closeProgressDialog cancels that post, dismisses any
 * shown dialog, unregisters the href and sets mShouldCloseDialog. The dialog fragment finds its
 * handler by href and registers or unregisters itself as it starts and stops, so a dialog that
 * starts after closing is dismissed at once. closeProgressDialog uses the Handler created in
 * startDownloadFile, so startDownloadFile must run first.
 */
package com.melterio.openIn;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.core.MelterioActivity;
import com.melterio.views.ConfirmDeleteDialog;
import com.melterio.views.MelterioAlertDialog;
import com.melterio.views.CustomToast;
import com.melterio.views.NoConnectivityDialog;
import com.kp.vbox.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class OpenInFlowsUIHandler implements OpenInFlows.UIHandler {
    /**
     * Names from the href longer than this get the "file name too long" toast when a download
     * fails.
     */
    public static final int FILENAME_MAX_LENGTH = 251;
    /**
     * Held weakly so a pending download does not keep a finished activity alive.
     */
    private WeakReference<Activity> mActivityWeakReference;
    private WeakReference<OpenInProgressDialog> mOpenInProgressDialog;
    private OpenInCancelHandler mOpenInCancelHandler;
    private Mapper mMapper;
    private Handler mShowProgressDialogHandler;
    /**
     * Set only when the delayed post actually shows the dialog.
     */
    private boolean mDidShowDialog;
    /**
     * Set by closeProgressDialog and never reset, so any later dialog registration is dismissed
     * instead of kept.
     */
    private boolean mShouldCloseDialog;

    public OpenInFlowsUIHandler(Activity activity, Mapper mapper) {
        this.mActivityWeakReference = new WeakReference(activity);
        mShouldCloseDialog = false;
        mDidShowDialog = false;
        this.mMapper = mapper;
    }

    /**
     * Null when no download is registered for the href or it has already been closed.
     */
    public static OpenInFlowsUIHandler getByHref(String fileHref) {
        return sOpenInFlowsUIHandlerMap.get(fileHref);
    }

    @Override
    public void alertNoAppCanOpenThisFile(String fileHref) {

        Activity activity = mActivityWeakReference.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String fileExt = StringUtils.getFileExtension(fileHref);
        StringBuilder message = new StringBuilder();
        // For an href ending in ".pdf" the text is part 1, then " (pdf). ", then part 2.
        message.append(activity.getString(R.string.openInNoAppMessagePart1)).append(" (").append(fileExt).append("). ").append(activity.getString(R.string.openInNoAppMessagePart2));
        String messageStr = message.toString();
        String rightButtonText = activity.getString(R.string.openInNoAppCloseDialog);
        MelterioAlertDialog dialog = MelterioAlertDialog.newInstance(null, messageStr, rightButtonText, null);
        dialog.show(mActivityWeakReference.get().getFragmentManager(), dialog.getClass().getSimpleName());
    }


    @Override
    public void alertDownloadFileFailed(String fileHref) {
        this.closeProgressDialog(fileHref);
        // Only over-long names get a toast; other failures just close the dialog. The activity is
        // cast to MelterioActivity to show it.
        if (StringUtils.hrefToFileName(fileHref).length() > FILENAME_MAX_LENGTH && mActivityWeakReference.get() != null) {
            CustomToast toast = new CustomToast(this.mActivityWeakReference.get(), this.mActivityWeakReference.get().getString(R.string.fileNameTooLong), Toast.LENGTH_LONG);
            ((MelterioActivity) mActivityWeakReference.get()).showToastMessage(toast);
        }
    }

    @Override
    public boolean downloadEnd(String fileHref) {
        closeProgressDialog(fileHref);

        // True when the download ended before the dialog appeared, or the dialog is still held;
        // false only when a shown dialog has been cleared by removeOpenInProgressDialog or
        // collected.
        return (!mDidShowDialog) || (mOpenInProgressDialog != null && mOpenInProgressDialog.get() != null);

    }

    @Override
    public void startDownloadFile(final String fileHref, OpenInFlowsUIHandler.OpenInCancelHandler openInCancelHandler) {
        if (mActivityWeakReference.get() == null) {
            return;
        }
        this.mOpenInCancelHandler = openInCancelHandler;
        // Registered before the dialog is posted so the fragment's getByHref lookup finds this
        // handler.
        sOpenInFlowsUIHandlerMap.put(fileHref, this);
        // A new main-looper Handler per download; closeProgressDialog removes its pending post.
        mShowProgressDialogHandler = new Handler(Looper.getMainLooper());
        mShowProgressDialogHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A screen gone or left during the delay has no dialog to show.
                if (mActivityWeakReference.get() == null || mActivityWeakReference.get().isFinishing()) {
                    return;
                }
                OpenInProgressDialog progressDialog = OpenInProgressDialog.newInstance(fileHref);
                progressDialog.show(mActivityWeakReference.get().getFragmentManager(), OpenInProgressDialog.class.getSimpleName());
                mOpenInProgressDialog = new WeakReference<>(progressDialog);
                mDidShowDialog = true;
            }
        }, 500);
    }

    @Override
    public void updateProgress(Long maxProgress, Long progress) {
        // Nothing to update before the dialog is shown or after it has stopped.
        if (mOpenInProgressDialog == null || mOpenInProgressDialog.get() == null) {
            return;
        }
        mOpenInProgressDialog.get().onProgress(maxProgress, progress);
    }

    @Override
    public boolean canOpenWithOtherApp(File file) {
        if (mActivityWeakReference.get() == null) {
            return false;
        }
        // The resolver is looked up in the Mapper on each call rather than cached.
        OpenInFlows.ExternalAppResolver externalAppResolver = mMapper.getValueForKey(OpenInFlows.ExternalAppResolver.class);
        return externalAppResolver.canOpenWithOtherApp(mActivityWeakReference.get(), file);
    }

    @Override
    public void openAppChooser(File file) {
        if (mActivityWeakReference.get() == null) {
            return;
        }
        OpenInFlows.ExternalAppResolver externalAppResolver = mMapper.getValueForKey(OpenInFlows.ExternalAppResolver.class);
        externalAppResolver.openAppChooser(mActivityWeakReference.get(), file);
    }

    @Override
    public void openOfflineFilesDialog() {
        NoConnectivityDialog dialog = initNoConnectivityDialog();
        dialog.show(mActivityWeakReference.get().getFragmentManager(), ConfirmDeleteDialog.class.getName());
    }

    private NoConnectivityDialog initNoConnectivityDialog() {
        NoConnectivityDialog retVal = new NoConnectivityDialog();
        Bundle noConnectivityDialogArguments = new Bundle();
        noConnectivityDialogArguments.putInt("layoutId", R.layout.alert_dialog_with_header);
        noConnectivityDialogArguments.putBoolean("cacnelOnRightButton", true);
        retVal.setArguments(noConnectivityDialogArguments);

        return retVal;
    }

    public void setOpenInProgressDialog(OpenInProgressDialog openInProgressDialog) {
        // When the download has already closed, the registering dialog is dismissed rather than
        // kept.
        if (mShouldCloseDialog) {
            openInProgressDialog.dismiss();
            return;
        }
        mOpenInProgressDialog = new WeakReference(openInProgressDialog);
    }

    public void removeOpenInProgressDialog() {
        // Clearing the reference stops updateProgress from reaching a stopped dialog and makes
        // downloadEnd see no dialog.
        mOpenInProgressDialog.clear();
    }

    public void stopDownloadFile(final String fileHref) {
        this.closeProgressDialog(fileHref);
        // Closes the UI first, then asks the handler given to startDownloadFile to cancel the
        // transfer.
        this.mOpenInCancelHandler.cancelOpenIn(fileHref);
    }

    @Override
    public void closeProgressDialog(String fileHref) {
        // Removing the pending post ensures a dialog not yet shown never appears.
        mShowProgressDialogHandler.removeCallbacksAndMessages(null);
        if (mOpenInProgressDialog != null && mOpenInProgressDialog.get() != null) {
            mOpenInProgressDialog.get().dismiss();
        }
        sOpenInFlowsUIHandlerMap.remove(fileHref);
        mShouldCloseDialog = true;
    }

    /**
     * Implemented by the download side; called when the user cancels the progress dialog.
     */
    public interface OpenInCancelHandler {
        void cancelOpenIn(String fileHref);
    }

    /**
     * Maps file hrefs to their handlers so a progress dialog can find the handler of its download.
     */
    private static HashMap<String, OpenInFlowsUIHandler> sOpenInFlowsUIHandlerMap = new HashMap<>();
}
