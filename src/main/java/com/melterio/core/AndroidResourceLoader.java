/*
 * Loads a resource path as a bitmap from the cloud file system, passing the screen's width and
 * height in pixels to BitmapUtils.
 */
package com.melterio.core;

import android.content.Context;

import com.melterio.basic.Mapper;
import com.melterio.basic.fileSystemManager.FileSystem;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.pluginsInterfaces.ResourceLoader;
import com.melterio.views.BitmapUtils;

public class AndroidResourceLoader implements ResourceLoader
{
	private final Context mContext;
	private final Mapper mMapper;
	
	public AndroidResourceLoader(Context context, Mapper mapper)
	{
		mContext = context;
		mMapper = mapper;
	}
	
	@Override
	public Object load(String resourcePath)
	{
		// Display size and the file system are looked up on every call rather than kept, so each
		// load uses the current metrics and Mapper entry.
		int width  = mContext.getResources().getDisplayMetrics().widthPixels;
		
		int height = mContext.getResources().getDisplayMetrics().heightPixels;
		
		FileSystemManager fileSystemManager = mMapper.getValueForKey(FileSystemManager.class);

		FileSystem fileSystem = fileSystemManager.getFileSystemById(FileSystemManager.CLOUD_FILE_SYSTEM_ID);
			
		return BitmapUtils.getBitmap(fileSystem, resourcePath,width,height );
	}

	
}
