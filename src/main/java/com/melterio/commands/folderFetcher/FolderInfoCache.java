/*
 * Maps cache keys to FolderInfo in a ConcurrentHashMap and saves or loads that map with Java
 * object serialization. store keeps only keys that split on "/" into fewer than three parts.
 * Entries over the item limit are saved as copies trimmed to their first 50 items and marked
 * hasMore, while the in-memory entry keeps every item. restore swaps in the map read from the
 * stream in one step, and put and get work on whichever map is current.
 */
package com.melterio.commands.folderFetcher;

import com.melterio.basic.FolderInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FolderInfoCache implements Serializable
{
    /**
     * Applies only to saved entries; the in-memory map has no size or item limit.
     */
    private static final int CACHE_LIMIT = 50;

    /**
     * Not final because restore replaces the whole map.
     */
    private ConcurrentHashMap<String, FolderInfo> mCache = new ConcurrentHashMap<>();

    public FolderInfo get(String href)
    {
        return mCache.get(href);
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so a null href or folderInfo throws
     * NullPointerException.
     */
    public void put(String href, FolderInfo folderInfo)
    {
        mCache.put(href, folderInfo);
    }
    
    /**
     * Does nothing for a null stream. The stream is closed after a successful write, and an
     * IOException is printed and swallowed.
     */
    public void store(OutputStream outputStream)
    {
        if(outputStream != null)
        {
            try
            {
                ObjectOutputStream cacheWriter = new ObjectOutputStream(outputStream);

                //We don't persist sub folders
                ConcurrentHashMap<String, FolderInfo> cacheToSave = new ConcurrentHashMap<String, FolderInfo>();
                for (Map.Entry<String, FolderInfo> entry : mCache.entrySet())
                {
                    // Example: "/Docs#sortMethod=0,sortOrder=true" splits into two parts and is
                    // saved, while "/Docs/Sub#..." gives three parts and is skipped.
                    String[] hrefParts = entry.getKey().split("/");
                    if (hrefParts.length < 3)
                    {
                        FolderInfo folderInfo = entry.getValue();
                        if(folderInfo.items != null && folderInfo.items.size() > CACHE_LIMIT)
                        {
                            //We shall store only 50 items in the first level, in a copy: the
                            //cached entry keeps all of its items
                            FolderInfo firstItems = new FolderInfo();
                            firstItems.hasMore = true;
                            firstItems.permission = folderInfo.permission;
                            firstItems.name = folderInfo.name;
                            firstItems.href = folderInfo.href;
                            firstItems.versionId = folderInfo.versionId;
                            firstItems.lastSentTimeStamp = folderInfo.lastSentTimeStamp;
                            firstItems.actionsAllowed = folderInfo.actionsAllowed;
                            // A new list, so the saved copy does not share its item list with the
                            // cached entry.
                            firstItems.items = new ArrayList<>(folderInfo.items.subList(0, CACHE_LIMIT));
                            folderInfo = firstItems;
                        }
                        cacheToSave.put(entry.getKey(), folderInfo);
                    }
                }

                // Every FolderInfo and item must be serializable; otherwise the write fails with
                // an IOException caught below.
                cacheWriter.writeObject(cacheToSave);
                outputStream.flush();
                outputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the map only when the stream holds a ConcurrentHashMap. The cast does not check the
     * entry types, and on any read error the current map is kept.
     */
    public void restore(InputStream inputStream)
    {
        if(inputStream != null)
        {
            try
            {
                ObjectInputStream cacheReader = new ObjectInputStream(inputStream);
                Object storedCache = cacheReader.readObject();
                if (storedCache instanceof ConcurrentHashMap)
                {
                    mCache = (ConcurrentHashMap<String, FolderInfo>) storedCache;
                }
                inputStream.close();

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
        }
    }
}
