/*
 * Checks the application Robolectric creates from the manifest. At start its Mapper already holds
 * every service in the first list, and Server.Factory is still absent. initBackend then adds the
 * backend services. A second initBackend call keeps the first Server.Factory instance, and
 * OfflineStorage resolves to the very object registered as SharedPreferencesOfflineAccessStorage.
 */
package com.melterio.core.application;

import com.melterio.basic.DownloadManager;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.basic.UploadManager;
import com.melterio.basic.VersionChangesHandler;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.commands.folderFetcher.FolderInfoCache;
import com.melterio.core.LeftLuggage;
import com.melterio.exteranlServices.ExternalServicesListener;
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
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;
import com.melterio.testUtils.IdlingResourceTestsSync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class MelterioApplicationTest {

    @Test
    public void theManifestsApplicationRegistersEveryServiceAndTheBackendOnce() {
        // The cast holds only if the manifest names MelterioApplication, because
        // RuntimeEnvironment.getApplication returns the application instance Robolectric built for
        // this test.
        MelterioApplication application = (MelterioApplication) RuntimeEnvironment.getApplication();
        Mapper mapper = application.getMapper();
        Class<?>[] startServices = {ItemsBrowser.class, UploadManager.class, DownloadManager.class,
                IdlingResourceTestsSync.class, FileInterface.class, JavaFileInterface.class, FileSystemManager.class,
                EncryptionKeyStore.class, EncryptionUtils.class, PinCodeUtils.class, UserParamsStorage.class,
                OfflineUpdater.class, EpicRunner.class, UseCaseRunner.class, Device.class, MimeTypeResolver.class,
                Connectivity.class, ResourceLoader.class, ResourceCache.class, LeftLuggage.class,
                UploadContentParamsRetriever.Factory.class, VersionChangesHandler.class, BackgroundUploadHandler.class,
                TimeAndDateUtils.class, OpenInFlows.ExternalAppResolver.class, ExternalServicesListener.class,
                OfflineSettings.class};
        for (Class<?> key : startServices) {
            // The simple class name is the failure message, so a failed run names the missing key.
            assertNotNull(key.getSimpleName(), mapper.getValueForKey(key));
        }
        // Asserting the absence first proves that the later non-null value was added by
        // initBackend and was not there from startup.
        assertNull(mapper.getValueForKey(Server.Factory.class));

        application.initBackend();
        // The factory is captured after the first call so it can be compared with the one present
        // after the second call.
        Object factory = mapper.getValueForKey(Server.Factory.class);
        application.initBackend();

        // These keys are looked up only after initBackend; none of them appears in the startup
        // list above.
        Class<?>[] backendServices = {ServerCertificateAndHostVerifier.class, FolderInfoCache.class,
                NetworkClient.class, SharedPreferencesOfflineAccessStorage.class, Server.Factory.class};
        for (Class<?> key : backendServices) {
            assertNotNull(key.getSimpleName(), mapper.getValueForKey(key));
        }
        // One object sits under two keys, so code asking for either the concrete storage or the
        // OfflineStorage interface gets the same state.
        assertSame(mapper.getValueForKey(SharedPreferencesOfflineAccessStorage.class), mapper.getValueForKey(OfflineStorage.class));
        // A second initBackend must not replace the registered factory. Identity, not just
        // non-null, is what shows this.
        assertSame(factory, mapper.getValueForKey(Server.Factory.class));
    }
}
