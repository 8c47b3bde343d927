package com.melterio.fileBrowser.publicLink;

import com.melterio.basic.ItemInfo;

public interface PublicLinkContract {

    interface PublicLinkActionListener {
        void createPublicLink(ItemInfo itemInfo);
    }
}
