/*
 * Fragment that shows one image page of the preview pager. It reads its href from the arguments
 * and takes the shared PreviewFlows from the host PreviewActivity. On each resume it requests the
 * resource, and receives progress, end of download, the result or an error through the
 * GetResourceUIHandler callbacks. Progress callbacks are moved onto the UI thread, and the value
 * is saved across state restores. When the view is destroyed, the download is cancelled if the
 * fragment is detached. Otherwise only the callbacks are detached, so a later resume asks again.
 */
package com.melterio.preview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.melterio.basic.EpicException;
import com.melterio.offline.AvailableOfflineActivity;
import com.melterio.views.TouchImageView;
import com.kp.vbox.R;

/**
 * Progress updates and the end of a download come back on the activity's UI thread.
 * onRetrieveResource and handleException update views directly.
 */
public class PreviewImageFragment extends Fragment implements PreviewFlows.GetResourceUIHandler {

    private static final String FILE_HREF = "fileHref";
    private static final String PROGRESS_STATE = "progress";
    /**
     * Set only when the host is a PreviewActivity. Later lifecycle methods and callbacks use it
     * without a null check.
     */
    private PreviewActivity mPreviewActivity;
    private PreviewFlows mPreviewFlows;
    private ProgressBar mSpinner;
    private ProgressBar mProgressBar;
    private TouchImageView mImage;
    private String mFileHref;
    private Handler mShowSpinnerHandler;
    private int mProgress;

    public PreviewImageFragment() {

    }

    public static PreviewImageFragment newInstance(String _fileHref) {
        PreviewImageFragment f = new PreviewImageFragment();
        Bundle args = new Bundle();
        args.putString(FILE_HREF, _fileHref);
        f.setArguments(args);
        return f;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //'onAttach(Context)' is not available in Android API level < 23
            onAttachToContext(activity);
        }
    }

    /**
     * Shared by both onAttach overloads. The SDK check in onAttach(Activity) limits it to API
     * levels below 23.
     */
    protected void onAttachToContext(Context context) {
        if (context instanceof PreviewActivity) {
            mPreviewActivity = (PreviewActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The href comes from the arguments bundle set in newInstance. Without it, an empty href
        // is used.
        mFileHref = getArguments().getString(FILE_HREF, "");
        if (savedInstanceState != null) {
            mProgress = savedInstanceState.getInt(PROGRESS_STATE);
        } else {
            mProgress = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.preview_image, container, false);
        mImage = (TouchImageView) rootView.findViewById(R.id.previewImageView);
        mSpinner = (ProgressBar) rootView.findViewById(R.id.previewSpinner);
        mSpinner.setVisibility(mSpinner.GONE);
        // Main-looper handler used for the delayed spinner. handleUIAfterRequestEnd clears its
        // pending runnables.
        mShowSpinnerHandler = new Handler(Looper.getMainLooper());
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.previewProgressBar);
        mProgressBar.setVisibility(mProgressBar.VISIBLE);
        // Restores the progress saved in onSaveInstanceState, or 0 on a first creation.
        mProgressBar.setProgress(mProgress);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before onResume, which uses mPreviewFlows.
        mPreviewFlows = mPreviewActivity.getPreviewFlows();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests the resource on every resume. A cached or locally loadable resource is
        // delivered at once.
        mPreviewFlows.getResource(mFileHref, this);
    }

    @Override
    public void onSaveInstanceState(Bundle _outState) {
        super.onSaveInstanceState(_outState);
        _outState.putInt(PROGRESS_STATE, mProgress);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels any pending spinner runnable and hides the indicators before the view goes away.
        handleUIAfterRequestEnd(true);
        // A detached fragment will not come back, so the download is cancelled. Otherwise only the
        // listener is removed, and onResume starts a new request.
        if (isDetached()) {
            mPreviewFlows.stopGetResource(mFileHref);
            mProgressBar.setProgress(0);
        } else {
            mPreviewFlows.pauseCallbacksOfGetResource(mFileHref);
        }
    }

    @Override
    public void onProgress(final int _progress) {
        mPreviewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgress = _progress;
                mProgressBar.setProgress(mProgress);
            }
        });
    }

    @Override
    public void onDownloadResourceEnd() {
        mPreviewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(mProgressBar.GONE);
                // The spinner appears only if the loaded resource has not arrived within 500 ms of
                // the download ending. handleUIAfterRequestEnd removes this runnable when the
                // resource arrives.
                long SHOW_SPINNER_DELAY_MILLIS = 500;
                mShowSpinnerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSpinner.setVisibility(mSpinner.VISIBLE);
                    }
                }, SHOW_SPINNER_DELAY_MILLIS);
            }
        });
    }

    @Override
    public void onRetrieveResource(Object _resource) {
        // Null, the offline case, switches to the no-preview layout. Any non-null object only
        // hides the indicators, and only a Bitmap is actually displayed.
        boolean isResourceAvailable = ((_resource != null));
        handleUIAfterRequestEnd(isResourceAvailable);

        if (_resource instanceof Bitmap) {
            mImage.setImageBitmap((Bitmap) _resource);
        }
    }

    @Override
    public void handleException(EpicException.EpicErrorCode _errorCode, String _debugData) {
        // Passes true so the indicators are cleared without showing the no-preview layout. The
        // error itself is handled by the activity.
        handleUIAfterRequestEnd(true);
        mPreviewActivity.handleException(_errorCode, _debugData);
    }

    private void handleUIAfterRequestEnd(boolean _isResourceAvailable) {
        if (_isResourceAvailable) {
            mShowSpinnerHandler.removeCallbacksAndMessages(null);
            mSpinner.setVisibility(mSpinner.GONE);
            mProgressBar.setVisibility(mProgressBar.GONE);
        } else {
            // Swaps the normal preview for the no-preview layout. Its button opens
            // AvailableOfflineActivity.
            final LinearLayout noNetworkLayout = (LinearLayout) getView().findViewById(R.id.no_preview);
            noNetworkLayout.setVisibility(View.VISIBLE);
            LinearLayout previewImageLayout = (LinearLayout) getView().findViewById(R.id.normal_preview);
            previewImageLayout.setVisibility(View.GONE);
            Button openOfflineActivityButton = (Button) noNetworkLayout.findViewById(R.id.open_offline_activity_button);
            openOfflineActivityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mPreviewActivity, AvailableOfflineActivity.class);
                    startActivity(intent);
                }
            });
        }
    }
}
