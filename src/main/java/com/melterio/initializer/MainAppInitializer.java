/*
 * Builds the app's service registry: one Mapper, filled with Android implementations keyed by
 * their interface or class, which the rest of the app later reads. init runs coreInit and then
 * afterPinCodeResolvedInit on the same mapper. coreInit registers logging, the test idling sync,
 * runners, device, connectivity, caches and related helpers. Only when isAuthorized is true does
 * it first call afterMdmAuthorizedInit, which registers the file system manager, encryption, pin
 * code utilities and user params storage. afterPinCodeResolvedInit reads UserParamsStorage,
 * FileSystemManager and Device back out of the mapper and builds the certificate verifier, folder
 * cache, offline storage and server command factory on top of them.
 */
package com.melterio.initializer;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.melterio.basic.AppInitializer;
import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.basic.UseCaseRunnerImpl;
import com.melterio.basic.VersionChangesHandler;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.basic.fileSystemManager.SecurityFileSystem;
import com.melterio.basic.securityUtils.MelterioEncryptionKeyStore;
import com.melterio.basic.securityUtils.MelterioEncryptionUtils;
import com.melterio.basic.securityUtils.MelterioPinCodeUtils;
import com.melterio.commandexecutor.CommandExecutor;
import com.melterio.commands.ServerCommandFactory;
import com.melterio.commands.folderFetcher.FolderInfoCache;
import com.melterio.core.AndroidBackgroundUploadHandler;
import com.melterio.core.AndroidConnectivity;
import com.melterio.core.AndroidDevice;
import com.melterio.core.AndroidMimeTypeResolver;
import com.melterio.core.AndroidResourceCache;
import com.melterio.core.AndroidResourceLoader;
import com.melterio.core.AndroidTimeAndDateUtils;
import com.melterio.core.AndroidUploadContentParamsRetrieverFactory;
import com.melterio.core.AndroidUseCaseRunnerHelper;
import com.melterio.core.AndroidVersionChangeHelper;
import com.melterio.core.AsyncEpicRunner;
import com.melterio.core.LeftLuggage;
import com.melterio.exteranlServices.ExternalServicesListener;
import com.melterio.fileSystem.FileImpl;
import com.melterio.fileSystem.JavaFileImpl;
import com.melterio.httpcommandexecuter.CertificateAndHostVerifier;
import com.melterio.httpcommandexecuter.HttpCommandExecutor;
import com.melterio.log.AndroidLogger;
import com.melterio.network.NetworkClientImpl;
import com.melterio.offline.OfflineFilesUpdater;
import com.melterio.offline.OfflineSettingsFileSystem;
import com.melterio.openIn.OpenInExternalAppResolver;
import com.melterio.openIn.OpenInFlows;
import com.melterio.pluginsInterfaces.BackgroundUploadHandler;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.Device;
import com.melterio.pluginsInterfaces.EncryptionKeyStore;
import com.melterio.pluginsInterfaces.EncryptionUtils;
import com.melterio.pluginsInterfaces.EpicRunner;
import com.melterio.pluginsInterfaces.FileInterface;
import com.melterio.pluginsInterfaces.JavaFileInterface;
import com.melterio.pluginsInterfaces.MimeTypeResolver;
import com.melterio.pluginsInterfaces.NetworkClient;
import com.melterio.pluginsInterfaces.OfflineSettings;
import com.melterio.pluginsInterfaces.OfflineStorage;
import com.melterio.pluginsInterfaces.OfflineUpdater;
import com.melterio.pluginsInterfaces.PinCodeUtils;
import com.melterio.pluginsInterfaces.ResourceCache;
import com.melterio.pluginsInterfaces.ResourceLoader;
import com.melterio.pluginsInterfaces.Server;
import com.melterio.pluginsInterfaces.ServerCertificateAndHostVerifier;
import com.melterio.pluginsInterfaces.TimeAndDateUtils;
import com.melterio.pluginsInterfaces.UploadContentParamsRetriever;
import com.melterio.pluginsInterfaces.UseCaseRunner;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.pluginsInterfaces.VersionChangeHelper;
import com.melterio.storage.AndroidFileHelper;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;
import com.melterio.storage.SharedPreferencesUserParamsStorage;
import com.melterio.testUtils.EspressoIdlingResource;
import com.melterio.testUtils.IdlingResourceTestsSync;
import com.kp.vbox.R;

import java.io.InputStream;

public class MainAppInitializer extends AppInitializer {

    /**
     * Both phases share one mapper. The second phase reads UserParamsStorage and
     * FileSystemManager, which the first phase registers only when isAuthorized is true, and
     * Device, which it always registers.
     */
    public Mapper init(Context context, boolean isAuthorized) {
        Mapper mapper = coreInit(context, isAuthorized);

        afterPinCodeResolvedInit(context, mapper);

        return mapper;
    }

    @NonNull
    public Mapper coreInit(Context context, boolean isAuthorized) {
        // Starts from the mapper returned by the base class's initCommon, so entries added there
        // are already present before anything below is registered.
        Mapper mapper = initCommon();

        Logger.init(new AndroidLogger());

        EspressoIdlingResource idlingResourceTestsSync = new EspressoIdlingResource();

        mapper.addValueForKey(IdlingResourceTestsSync.class, idlingResourceTestsSync);

        // This runs before the rest of coreInit. When authorized, objects built later with the
        // mapper, such as AsyncEpicRunner and AndroidResourceLoader, receive a mapper that already
        // holds the file system and encryption entries.
        if (isAuthorized) {
            afterMdmAuthorizedInit(context, mapper);
        }

        EpicRunner epicRunner = new AsyncEpicRunner<>(mapper);
        mapper.addValueForKey(EpicRunner.class, epicRunner);

        UseCaseRunner useCaseRunner = new UseCaseRunnerImpl<>(new AndroidUseCaseRunnerHelper());
        mapper.addValueForKey(UseCaseRunner.class, useCaseRunner);

        Device device = new AndroidDevice(context);
        mapper.addValueForKey(Device.class, device);

        MimeTypeResolver androidMimeTypeResolver = new AndroidMimeTypeResolver();
        mapper.addValueForKey(MimeTypeResolver.class, androidMimeTypeResolver);

        Connectivity connectivity = new AndroidConnectivity(context);
        mapper.addValueForKey(Connectivity.class, connectivity);

        ResourceLoader resourceLoader = new AndroidResourceLoader(context, mapper);
        mapper.addValueForKey(ResourceLoader.class, resourceLoader);

        // Get max available VM memory, in kilobytes.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // The cache size is an eighth of the VM heap limit in kilobytes. For example, a 256 MB
        // limit gives 268435456 / 1024 = 262144 KB, and 262144 / 8 = 32768 KB.
        ResourceCache resourceCache = new AndroidResourceCache(cacheSize);
        mapper.addValueForKey(ResourceCache.class, resourceCache);

        LeftLuggage leftLuggage = new LeftLuggage();
        mapper.addValueForKey(LeftLuggage.class, leftLuggage);

        UploadContentParamsRetriever.Factory uploadContentParamsRetrieverFactory = new AndroidUploadContentParamsRetrieverFactory(context, mapper);
        mapper.addValueForKey(UploadContentParamsRetriever.Factory.class, uploadContentParamsRetrieverFactory);

        VersionChangeHelper versionChangeHelper = new AndroidVersionChangeHelper(context);
        // Only the handler is registered; the helper is reachable solely through it.
        VersionChangesHandler versionChangesHandler = new VersionChangesHandler(mapper, versionChangeHelper);
        mapper.addValueForKey(VersionChangesHandler.class, versionChangesHandler);

        BackgroundUploadHandler backgroundUploadHandler = new AndroidBackgroundUploadHandler(context);
        mapper.addValueForKey(BackgroundUploadHandler.class, backgroundUploadHandler);

        TimeAndDateUtils timeAndDateUtils = new AndroidTimeAndDateUtils(context);
        mapper.addValueForKey(TimeAndDateUtils.class, timeAndDateUtils);

        OpenInFlows.ExternalAppResolver externalAppResolver = new OpenInExternalAppResolver();
        mapper.addValueForKey(OpenInFlows.ExternalAppResolver.class, externalAppResolver);

        ExternalServicesListener externalServicesListener = new ExternalServicesListener();
        mapper.addValueForKey(ExternalServicesListener.class, externalServicesListener);

        // The instance is registered under the OfflineSettings interface, so callers look it up by
        // that key and not by its concrete class.
        OfflineSettingsFileSystem offlineSettings = new OfflineSettingsFileSystem(context);
        mapper.addValueForKey(OfflineSettings.class, offlineSettings);

        return mapper;
    }

    /**
     * This phase assumes UserParamsStorage, FileSystemManager and Device are already in the
     * mapper. It initialises the storage first, because the thumbprint and folder-cache stream are
     * read from it afterwards.
     */
    public void afterPinCodeResolvedInit(Context context, Mapper mapper) {
        UserParamsStorage userParamsStorage = mapper.getValueForKey(UserParamsStorage.class);

        userParamsStorage.init();

        ServerCertificateAndHostVerifier serverCertificateAndHostVerifier = new CertificateAndHostVerifier();
        // The verifier is given the device API level before the allowed thumbprint is applied.
        serverCertificateAndHostVerifier.init(Build.VERSION.SDK_INT);

        String allowedCertificateThumbprint = userParamsStorage.getAllowedThumbprint();
        serverCertificateAndHostVerifier.setAllowedCertificateThumbprint(allowedCertificateThumbprint);

        mapper.addValueForKey(ServerCertificateAndHostVerifier.class, serverCertificateAndHostVerifier);

        // The cache is registered before it is restored, so whoever fetches it from the mapper and
        // ServerCommandFactory below share the one instance that restore fills from the stored
        // stream.
        FolderInfoCache folderInfoCache = new FolderInfoCache();
        mapper.addValueForKey(FolderInfoCache.class, folderInfoCache);
        InputStream folderInfoInputStream = userParamsStorage.getFolderInfoCacheInputStream();
        folderInfoCache.restore(folderInfoInputStream);

        NetworkClient networkClient = new NetworkClientImpl();
        mapper.addValueForKey(NetworkClient.class, networkClient);

        // The executor is not put in the mapper. It is reached only through the
        // ServerCommandFactory built at the end of this method.
        CommandExecutor commandExecutor = new HttpCommandExecutor(mapper);
        FileSystemManager fsm = mapper.getValueForKey(FileSystemManager.class);

        SharedPreferencesOfflineAccessStorage sharedPreferencesOfflineStorage = new SharedPreferencesOfflineAccessStorage(context, fsm);
        sharedPreferencesOfflineStorage.init(mapper);

        mapper.addValueForKey(SharedPreferencesOfflineAccessStorage.class, sharedPreferencesOfflineStorage);
        // The same object is registered under its concrete class and under OfflineStorage, so a
        // lookup by either key returns one shared instance.
        mapper.addValueForKey(OfflineStorage.class, sharedPreferencesOfflineStorage);

        Device device = mapper.getValueForKey(Device.class);

        String appName = context.getString(R.string.app_name);
        // The app-info string is the resource app name, a slash, and the device's app version. For
        // example, a name "Box" with version "2.1" gives "Box/2.1".
        commandExecutor.setAppInfo(appName + "/" + device.getAppVersion());

        // The factory receives the configured executor and the same folderInfoCache instance that
        // was restored above.
        Server.Factory factory = new ServerCommandFactory(commandExecutor, folderInfoCache);
        mapper.addValueForKey(Server.Factory.class, factory);
    }

    /**
     * Registers the storage and security layer. The file system manager is created first, because
     * the key store, pin code utilities and user params storage are all built from it or from the
     * mapper that now holds it.
     */
    public void afterMdmAuthorizedInit(Context context, Mapper mapper) {
        FileInterface fileInterface = new FileImpl();
        mapper.addValueForKey(FileInterface.class, fileInterface);

        JavaFileInterface javaFileInterface = new JavaFileImpl();
        mapper.addValueForKey(JavaFileInterface.class, javaFileInterface);

        AndroidFileHelper androidFileHelper = new AndroidFileHelper(context);

        FileSystemManager fsm = new FileSystemManager(androidFileHelper, mapper);
        mapper.addValueForKey(FileSystemManager.class, fsm);

        EncryptionKeyStore encryptionKeyStore = new MelterioEncryptionKeyStore(mapper);
        mapper.addValueForKey(EncryptionKeyStore.class, encryptionKeyStore);

        EncryptionUtils encryptionUtils = new MelterioEncryptionUtils(encryptionKeyStore);
        mapper.addValueForKey(EncryptionUtils.class, encryptionUtils);

        // The security file system is fetched by id and cast. If that id maps to another type, the
        // cast throws ClassCastException.
        SecurityFileSystem securityFileSystem = (SecurityFileSystem) fsm.getFileSystemById(FileSystemManager.SECURITY_FILE_SYSTEM_ID);
        PinCodeUtils pinCodeUtils = new MelterioPinCodeUtils(encryptionKeyStore, securityFileSystem);
        mapper.addValueForKey(PinCodeUtils.class, pinCodeUtils);

        // The storage is only constructed here. Its init() call happens later, in
        // afterPinCodeResolvedInit.
        UserParamsStorage userParamsStorage = new SharedPreferencesUserParamsStorage(context, fsm);
        mapper.addValueForKey(UserParamsStorage.class, userParamsStorage);

        // fsm.init runs only after the key store, encryption utils, pin code utils and user params
        // storage have been constructed around fsm, and it receives the encryption utils
        // registered above.
        fsm.init(encryptionUtils);

        OfflineFilesUpdater offlineFilesUpdater = new OfflineFilesUpdater();
        // The updater is initialised with the context before it is registered, so any lookup of
        // OfflineUpdater gets an initialised instance.
        offlineFilesUpdater.init(context);

        mapper.addValueForKey(OfflineUpdater.class, offlineFilesUpdater);
    }
}
