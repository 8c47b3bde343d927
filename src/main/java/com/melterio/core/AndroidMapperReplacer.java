/*
 * Builds a fresh Mapper through MainAppInitializer and carries selected instances over from an
 * existing Mapper, so the new one runs newly initialized services while sharing those objects.
 * getReplaceMapper fixes the order: coreInit creates the mapper, replaceCore copies the first
 * group, then replaceAfterPinCodeResolvedInit runs the second initializer stage on the new mapper
 * before copying the rest. Each copy happens after the initializer stage it follows, so for any
 * key that stage also adds, the entry from the existing mapper is the later add.
 */
package com.melterio.core;

import android.content.Context;

import com.melterio.basic.Mapper;
import com.melterio.basic.UploadManager;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.commands.folderFetcher.FolderInfoCache;
import com.melterio.initializer.MainAppInitializer;
import com.melterio.pluginsInterfaces.EncryptionKeyStore;
import com.melterio.pluginsInterfaces.EncryptionUtils;
import com.melterio.pluginsInterfaces.FileInterface;
import com.melterio.pluginsInterfaces.MapperReplacer;
import com.melterio.pluginsInterfaces.PinCodeUtils;
import com.melterio.pluginsInterfaces.ResourceCache;
import com.melterio.pluginsInterfaces.Server;
import com.melterio.pluginsInterfaces.ServerCertificateAndHostVerifier;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.pluginsInterfaces.UserParamsStorage;

public class AndroidMapperReplacer implements MapperReplacer
{
	private final Context mContext;
	
	public AndroidMapperReplacer(Context context)
	{
		mContext = context;
	}
	
	@Override
	public Mapper getReplaceMapper(Mapper realMapper)
	{
		MainAppInitializer appInitializer = new MainAppInitializer();
		// The authorization flag is fixed to true here rather than taken from the existing mapper.
		boolean mdmAuthorized = true;
		Mapper newMapper = appInitializer.coreInit(mContext, mdmAuthorized);
		
		replaceCore(realMapper, newMapper);
		
		replaceAfterPinCodeResolvedInit(realMapper, appInitializer, newMapper);
				
		return newMapper;
	}

    /**
     * Copies six entries by class key from realMapper to newMapper; the objects themselves are
     * shared, not rebuilt. It runs between the two initializer stages, so these entries are
     * already in newMapper when afterPinCodeResolvedInit receives it.
     */
    public void replaceCore(Mapper realMapper, Mapper newMapper)
    {
            EncryptionKeyStore encryptionKeyStore = realMapper.getValueForKey(EncryptionKeyStore.class);
            newMapper.addValueForKey(EncryptionKeyStore.class, encryptionKeyStore);

            EncryptionUtils encryptionUtils = realMapper.getValueForKey(EncryptionUtils.class);
            newMapper.addValueForKey(EncryptionUtils.class, encryptionUtils);

            PinCodeUtils pinCodeUtils = realMapper.getValueForKey(PinCodeUtils.class);
            newMapper.addValueForKey(PinCodeUtils.class, pinCodeUtils);

            FileInterface fileImpl = realMapper.getValueForKey(FileInterface.class);
            newMapper.addValueForKey(FileInterface.class, fileImpl);

            FileSystemManager fileSystemManager = realMapper.getValueForKey(FileSystemManager.class);
            newMapper.addValueForKey(FileSystemManager.class, fileSystemManager);


            UserParamsStorage userParamsStorage = realMapper.getValueForKey(UserParamsStorage.class);
            newMapper.addValueForKey(UserParamsStorage.class, userParamsStorage);

    }

    /**
     * The initializer stage runs first, then seven entries, from the certificate verifier to the
     * upload manager, are copied from realMapper under the same keys they had there.
     */
    public void replaceAfterPinCodeResolvedInit(Mapper realMapper, MainAppInitializer appInitializer, Mapper newMapper)
    {
            appInitializer.afterPinCodeResolvedInit(mContext, newMapper);

            ServerCertificateAndHostVerifier certificateAndHostVerifier = realMapper.getValueForKey(ServerCertificateAndHostVerifier.class);
            newMapper.addValueForKey(ServerCertificateAndHostVerifier.class, certificateAndHostVerifier);

            FolderInfoCache folderInfoCache = realMapper.getValueForKey(FolderInfoCache.class);
            newMapper.addValueForKey(FolderInfoCache.class, folderInfoCache);

            Server.Factory serverFactory = realMapper.getValueForKey(Server.Factory.class);
            newMapper.addValueForKey(Server.Factory.class, serverFactory);


            Server server = realMapper.getValueForKey(Server.class);
            newMapper.addValueForKey(Server.class, server);

            Session session = realMapper.getValueForKey(Session.class);
            newMapper.addValueForKey(Session.class, session);

            ResourceCache resourceCache = realMapper.getValueForKey(ResourceCache.class);
            newMapper.addValueForKey(ResourceCache.class, resourceCache);

            UploadManager uploadManager = realMapper.getValueForKey(UploadManager.class);
            newMapper.addValueForKey(UploadManager.class, uploadManager);
    }


}
