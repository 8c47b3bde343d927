/*
 * Chooses how to read an upload source from its path string. The string is parsed as a Uri and its
 * scheme picks the retriever: no scheme means a path on the cloud file system, content means a
 * content provider, and file means a path on the flat file system; any other scheme yields null.
 * Each retriever reports a size, a name and an input stream. The content and no-scheme retrievers
 * do their lookups in their constructors, so creating them already queries the provider or opens
 * the cloud file.
 */
package com.melterio.core;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.melterio.basic.EpicException;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.basic.fileSystemManager.CloudFileSystem;
import com.melterio.basic.fileSystemManager.FileSystem;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.pluginsInterfaces.UploadContentParamsRetriever;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AndroidUploadContentParamsRetrieverFactory implements UploadContentParamsRetriever.Factory
{
	private final Context mContext;
	private final Mapper mMapper;
	
	public AndroidUploadContentParamsRetrieverFactory(Context context, Mapper mapper)
	{
		mContext = context;
		mMapper = mapper;
	}
	
	@Override
	public UploadContentParamsRetriever createNewInstance(String contentPath)
	{
		Uri contentUri = Uri.parse(contentPath);
		String uriScheme = contentUri.getScheme();
		
		if (null == uriScheme)
		{
			return new NoSchemeUploadContentParamsRetriever(contentUri, mMapper);
		}
		else if (uriScheme.equals(ContentResolver.SCHEME_CONTENT))
		{
			return new ContentUploadContentParamsRetriever(mContext, contentUri);
		}
		else if (uriScheme.equals(ContentResolver.SCHEME_FILE))
		{
			return new FileUploadContentParamsRetriever(contentUri, mMapper);
		}
		
		return null;
	}

	/**
	 * Takes the name and size from the content provider's query when it offers them, falling back
	 * to the URI string and to a stream's available count.
	 */
	private static class ContentUploadContentParamsRetriever implements UploadContentParamsRetriever
	{

		private final Context mContext;
		private final Uri mContentUri;
		private String mContentName;
		private long mContentSize;
		
		public ContentUploadContentParamsRetriever(Context context, Uri contentUri)
		{
			mContext = context;
			mContentUri = contentUri;
			
			// initializing size and name
			Cursor returnCursor = context.getContentResolver().query(contentUri, null, null, null, null);
			// -1 marks the size as unknown until getContentSize falls back to the stream. The size
			// stays -1 and the name stays null when the query returns no cursor, no row or no such
			// column.
			mContentSize = -1;
			if (null != returnCursor)
			{
				int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
				if (returnCursor.moveToFirst())
				{
					if (nameIndex >= 0)
						mContentName = returnCursor.getString(nameIndex);
					if (sizeIndex >= 0)
						mContentSize = returnCursor.getLong(sizeIndex);
				}
				returnCursor.close();
			}
		}

		@Override
		public long getContentSize()
		{
			// Resolved once, from the available byte count of a newly opened stream, which is then
			// closed. It is 0 when no stream opens or the read fails.
			if (-1 == mContentSize)
			{
				try
				{
					InputStream contentInputStream = getContentInputStream();
					// available() counts the bytes readable without blocking, and that count is
					// stored as the size.
					mContentSize = null != contentInputStream ? contentInputStream.available() : 0;
					if (null != contentInputStream)
						contentInputStream.close();
				}
				catch (IOException e)
				{
					Logger.log(Log.INFO, "UploadContentParamsRetriever", "Failed to get content input stream available" + e.toString());
					mContentSize = 0;
				}
			}
			
			return mContentSize;
		}

		@Override
		public String getContentName()
		{
			if (null == mContentName)
			{
				// Falls back to a name derived from the full URI string, then keeps it for later
				// calls.
				mContentName = StringUtils.hrefToFileName(mContentUri.toString());
			}
			
			return  mContentName;
		}

		@Override
		public InputStream getContentInputStream()
		{
			// Every call opens a new stream that the caller must close; null is returned when the
			// provider cannot open the URI.
			InputStream contentInputStream = null;
			try
			{
				contentInputStream = mContext.getContentResolver().openInputStream(mContentUri);
			}
			catch (FileNotFoundException e)
			{
				Logger.log(Log.INFO, "UploadContentParamsRetriever", "Failed to get content input stream " + e.toString());
			}
			return contentInputStream;
		}
		
	}
	
	/**
	 * Resolves the URI's path through the flat file system. Size and name come from that file each
	 * time they are asked for, and each stream call opens a new stream, or returns null when the
	 * file system throws.
	 */
	private static class FileUploadContentParamsRetriever implements UploadContentParamsRetriever
	{

		private FileSystem mFlatFileSystem;
		private final File mLocalFile;
		
		public FileUploadContentParamsRetriever(Uri contentUri, Mapper mapper)
		{
			FileSystemManager fileSystemManager = mapper.getValueForKey(FileSystemManager.class);
			mFlatFileSystem = fileSystemManager.getFileSystemById(FileSystemManager.FLAT_FILE_SYSTEM_ID);
			mLocalFile = mFlatFileSystem.newFile(contentUri.getPath());
		}
		
		@Override
		public long getContentSize()
		{
			return mLocalFile.length();
		}

		@Override
		public String getContentName()
		{
			return mLocalFile.getName();
		}

		@Override
		public InputStream getContentInputStream()
		{
			InputStream contentInputStream = null;
			try
			{
				contentInputStream = mFlatFileSystem.getFileInputStream(mLocalFile.getPath());
			}
			catch (EpicException e)
			{
				Logger.log(Log.INFO, "UploadContentParamsRetriever", "Failed to get content input stream " + e.getCause().toString());
			}
			return contentInputStream;
		}
		
	}
	
	/**
	 * Opens the stream and reads the metadata once, in the constructor. If opening the stream
	 * throws, the metadata is never read, so the size is 0 and the name null; if only the metadata
	 * read throws, the open stream is still kept.
	 */
	private static class NoSchemeUploadContentParamsRetriever implements UploadContentParamsRetriever
	{

		private final String mContentName;
		private final long mContentSize;

		private InputStream mContentInputStream;

		public NoSchemeUploadContentParamsRetriever(Uri contentUri, Mapper mapper)
		{
			FileSystemManager fileSystemManager = mapper.getValueForKey(FileSystemManager.class);
			// The cloud file system must be a CloudFileSystem, or the cast throws.
			CloudFileSystem fileSystem = (CloudFileSystem)fileSystemManager.getFileSystemById(FileSystemManager.CLOUD_FILE_SYSTEM_ID);
			ItemInfo metaData = null;
			String filePath = contentUri.toString();
			try
			{
				mContentInputStream = fileSystem.getFileInputStream(filePath);  
				metaData = fileSystem.getFileMetaData(filePath);
			}
			catch (EpicException e)  
			{
				Logger.log(Log.INFO, "UploadContentParamsRetriever", "Failed to get content input stream " + e.toString());
			}
			
			mContentSize = null != metaData ? metaData.size : 0;
			mContentName = null != metaData ? metaData.name : null;
		}
		
		@Override
		public long getContentSize()
		{
			return mContentSize;
		}

		@Override
		public String getContentName()
		{
			return mContentName;
		}

		@Override
		public InputStream getContentInputStream()
		{
			// Returns the same stream object on every call, so whatever one caller reads is gone
			// for the next.
			return mContentInputStream;
		}
		
	}
}
