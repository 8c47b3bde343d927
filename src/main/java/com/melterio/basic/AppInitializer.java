package com.melterio.basic;

/**
 * Creates the Mapper with the managers shared by every screen: the folder being browsed, uploads
 * and downloads.
 */
public class AppInitializer {

    public Mapper initCommon() {
        Mapper mapper = new Mapper();
        mapper.addValueForKey(ItemsBrowser.class, new ItemsBrowser());
        mapper.addValueForKey(UploadManager.class, new UploadManager(mapper));
        mapper.addValueForKey(DownloadManager.class, new DownloadManager(mapper));
        return mapper;
    }
}
