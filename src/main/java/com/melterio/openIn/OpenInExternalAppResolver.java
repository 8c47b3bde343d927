/*
 * Builds an ACTION_VIEW intent for a local file, exposed as a content URI through a FileProvider
 * with a fixed authority and typed by a MIME type guessed from its extension. It then either
 * checks whether any installed activity can handle that intent or launches it. Both public methods
 * store the passed context in a field first, because buildIntent reads that field. If the URI
 * cannot be built, the check returns false and the launch silently does nothing.
 */
package com.melterio.openIn;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.melterio.basic.StringUtils;

import java.io.File;
import java.util.List;

/**
 * class for opening a file in other application.
 */
public class OpenInExternalAppResolver implements OpenInFlows.ExternalAppResolver {

    private Context mContext;

    @Override
    public boolean canOpenWithOtherApp(Context context, File file) {
        // Stored before buildIntent runs, since buildIntent takes its context from this field.
        mContext = context;

        Intent intent;
        try {
            intent = buildIntent(file);
        } catch (Exception e) {
            return false;
        }
        List<ResolveInfo> activities = mContext.getPackageManager().queryIntentActivities(intent, 0);
        // True when at least one activity resolves the intent.
        return activities.size() > 0;
    }

    @Override
    public void openAppChooser(Context context, File file) {
        mContext = context;

        Intent intent;
        try {
            intent = buildIntent(file);
        } catch (Exception e) {
            return;
        }
        mContext.startActivity(intent);
    }

    @NonNull
    private Intent buildIntent(File file) throws Exception {
        Uri path = null;
        try {
            path = FileProvider.getUriForFile(mContext, "com.kp.vbox.fileProvider", file);
        } catch (Exception e) {
            // Any FileProvider failure, such as a file outside the provider's configured paths,
            // becomes a plain Exception that both callers catch.
            throw new Exception();
        }

        String pathStr = path.toString();
        String fileExt = StringUtils.getFileExtension(pathStr);

        MimeTypeMap myMime = MimeTypeMap.getSingleton();

        // The extension is lowercased for the lookup, so "PDF" and "pdf" match the same type; an
        // unknown extension gives a null type.
        String mimeType = myMime.getMimeTypeFromExtension(fileExt.toLowerCase());
        Intent newIntent = new Intent();
        newIntent.setAction(android.content.Intent.ACTION_VIEW);
        newIntent.setDataAndType(path, mimeType);
        // NEW_TASK allows starting from a non-activity context, and the grant flags give the
        // receiving app access to the content URI.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        newIntent.putExtra(Intent.EXTRA_STREAM, path);
        return newIntent;
    }

}
