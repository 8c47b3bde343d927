/*
 * Holds the public-link action listener type, which declares no methods.
 */
package com.melterio.fileBrowser.publicLink;

public interface PublicLinkContract {

    interface PublicLinkActionListener {
    }
}
