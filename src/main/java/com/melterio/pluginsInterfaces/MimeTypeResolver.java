package com.melterio.pluginsInterfaces;

public interface MimeTypeResolver {
    /** Takes a lower-case extension without its dot; null when the type is unknown. */
    String getMimeTypeFromExtension(String extension);
}
