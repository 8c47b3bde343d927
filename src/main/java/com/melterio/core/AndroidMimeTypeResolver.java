/*
 * Looks up a MIME type for a file extension in Android's MimeTypeMap, which returns null when the
 * extension is unknown.
 */
package com.melterio.core;

import android.webkit.MimeTypeMap;

import com.melterio.pluginsInterfaces.MimeTypeResolver;

public class AndroidMimeTypeResolver implements MimeTypeResolver {

    @Override
    public String getMimeTypeFromExtension(String extension) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
