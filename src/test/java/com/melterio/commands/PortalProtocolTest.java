/*
 * Robolectric tests of the protocol layer against a StubPortal kept for the whole class. setUp
 * builds a Mapper the way the app would: proxy-backed UserParamsStorage, Device, Connectivity and
 * IdlingResourceTestsSync; a real NetworkClientImpl; a CertificateAndHostVerifier pinned to the
 * stub's thumbprint; and a ServerCommandFactory over HttpCommandExecutor and FolderInfoCache.
 * signIn creates and registers a Server and runs SignInEpic, then takes the resulting Session from
 * the mapper. Tests call Session methods and check results against the stub's files through
 * sPortal. Session paths are URL-encoded, as in My%20Files, while sPortal takes plain paths.
 */
package com.melterio.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Build;

import com.melterio.basic.EpicException;
import com.melterio.basic.EpicException.EpicErrorCode;
import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Mapper;
import com.melterio.basic.ResourceActionCursor;
import com.melterio.basic.SourceDestinationParam;
import com.melterio.basic.TaskRunningStatus;
import com.melterio.commands.folderFetcher.FolderInfoCache;
import com.melterio.epics.copy.CopyResource.CopyMoveType;
import com.melterio.epics.delete.DeleteResourceParam;
import com.melterio.epics.navigation.ValidatePassphrase.ValidType;
import com.melterio.epics.rename.RenameResourceParam;
import com.melterio.epics.resolveServer.ResolveServer;
import com.melterio.epics.resolveServer.ResolveServerEpic;
import com.melterio.epics.signIn.SignIn;
import com.melterio.epics.signIn.SignInEpic;
import com.melterio.httpcommandexecuter.CertificateAndHostVerifier;
import com.melterio.httpcommandexecuter.HttpCommandExecutor;
import com.melterio.network.NetworkClientImpl;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.Device;
import com.melterio.pluginsInterfaces.FolderFetcher;
import com.melterio.pluginsInterfaces.NetworkClient;
import com.melterio.pluginsInterfaces.Server;
import com.melterio.pluginsInterfaces.ServerCertificateAndHostVerifier;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.pluginsInterfaces.UILoginActionsHandler;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.testUtils.IdlingResourceTestsSync;
import com.melterio.testsupport.StubPortal;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The protocol layer against the stub portal: sessions made through ServerCommandFactory and
 * GenSession work on the stub's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalProtocolTest {

    @ClassRule
    public static final StubPortal sPortal = new StubPortal();

    private Mapper mMapper;
    private Map<String, Object> mStored;
    private CertificateAndHostVerifier mVerifier;

    @Before
    public void setUp() throws Exception {
        mMapper = new Mapper();
        mStored = new HashMap<>();
        mMapper.addValueForKey(UserParamsStorage.class, fake(UserParamsStorage.class, mStored));
        Map<String, Object> device = new HashMap<>();
        device.put("DeviceUniqueId", "device-1");
        mMapper.addValueForKey(Device.class, fake(Device.class, device));
        // haveInternetConnectivity answers true, so the code under test sees a network.
        mMapper.addValueForKey(Connectivity.class, fake(Connectivity.class, Collections.<String, Object>singletonMap("haveInternetConnectivity", true)));
        // An empty map makes waitingFor and resourceIsReady do nothing: they store nothing, and
        // null is a valid return for void.
        mMapper.addValueForKey(IdlingResourceTestsSync.class, fake(IdlingResourceTestsSync.class, new HashMap<String, Object>()));
        mMapper.addValueForKey(NetworkClient.class, new NetworkClientImpl());
        mVerifier = new CertificateAndHostVerifier();
        mVerifier.init(Build.VERSION.SDK_INT);
        // The stub's certificate is trusted from the start; the certificate test clears this to
        // reach the untrusted path.
        mVerifier.setAllowedCertificateThumbprint(sPortal.thumbprint());
        mMapper.addValueForKey(ServerCertificateAndHostVerifier.class, mVerifier);
        mMapper.addValueForKey(Server.Factory.class, new ServerCommandFactory(new HttpCommandExecutor(mMapper), new FolderInfoCache()));
    }

    /** A stand-in whose getters read and whose setters write the map, keyed without get/store. */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, final Map<String, Object> values) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Object methods such as equals, hashCode and toString are answered by the map, so the
            // proxy compares and prints as its map.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(values, args);
            }
            String name = method.getName();
            // storeX(value) puts the value under key X. For example, storeAllowedThumbprint writes
            // AllowedThumbprint, which the certificate test reads from mStored.
            if (name.startsWith("store")) {
                values.put(name.substring(5), args[0]);
                return null;
            }
            // getX reads key X, and any other name reads itself: getDeviceUniqueId reads
            // DeviceUniqueId, and haveInternetConnectivity reads that same name.
            Object value = values.get(name.startsWith("get") ? name.substring(3) : name);
            // Missing keys give false for boolean and 0 for int returns, because returning null
            // for a primitive would throw NullPointerException. Other return types get null.
            if (value == null && method.getReturnType() == boolean.class) {
                return false;
            }
            return value == null && method.getReturnType() == int.class ? 0 : value;
        });
    }

    private Session signIn() throws EpicException {
        Server server = mMapper.getValueForKey(Server.Factory.class).createServer("https://" + sPortal.address() + "/ignored/path");
        // SignInEpic is given only the mapper, so the Server must be registered there before it
        // runs.
        mMapper.addValueForKey(Server.class, server);
        SignIn.Request request = new SignIn.Request();
        request.userName = "alice";
        request.password = "secret";
        new SignInEpic().startRequest(request, mMapper);
        return mMapper.getValueForKey(Session.class);
    }

    /**
     * list is fetch with shouldForceSend set. Only the cache test calls fetch with false, to get
     * cached results.
     */
    private FolderInfo list(Session session, String path, Integer limit, int sortMethod, boolean ascending, String search) throws EpicException {
        return fetch(session, path, limit, sortMethod, ascending, search, true);
    }

    private FolderInfo fetch(Session session, String path, Integer limit, int sortMethod, boolean ascending, String search, boolean force) throws EpicException {
        Session.FetchFolderParams params = new Session.FetchFolderParams();
        params.path = path;
        params.startIndex = 0;
        // The limit is passed as given. With null, the four-item listing reports no more items;
        // with 2 it does.
        params.numberOfItemsToFetch = limit;
        params.shouldForceSend = force;
        params.folderType = "Personal";
        params.passphrase = "";
        params.sortMethod = sortMethod;
        params.sortAscending = ascending;
        params.searchQuery = search;
        params.mapper = mMapper;
        return session.fetchFolder(params, false);
    }

    private static List<String> names(FolderInfo folder) {
        List<String> names = new ArrayList<>();
        for (ItemInfo item : folder.items) {
            names.add(item.name);
        }
        return names;
    }

    private static FileManagerBackgroundTask await(Session session, FileManagerBackgroundTask task) throws Exception {
        // Re-reads the task by server and id every 100 ms, at most 50 times or about five seconds,
        // until it leaves RUNNING.
        for (int i = 0; i < 50; i++) {
            task = session.getBackgroundTask(task.getServer(), task.getId());
            if (task.getStatus() != TaskRunningStatus.RUNNING) {
                return task;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("task still running");
    }

    @Test
    public void untrustedCertificateGivesItsThumbprintAndIsUsedOnceAccepted() throws Exception {
        // Clearing the thumbprint makes the stub's certificate untrusted for this test only, since
        // setUp builds a new verifier each time.
        mVerifier.setAllowedCertificateThumbprint(null);
        assertFalse(mVerifier.isValidCertificate(sPortal.certificate()));
        Server server = mMapper.getValueForKey(Server.Factory.class).createServer(sPortal.address());
        try {
            server.getPublicInfo();
            fail();
        } catch (EpicException e) {
            assertEquals(EpicErrorCode.SSL_ERROR, e.getErrorCode());
            // The SSL error carries the server's thumbprint as its error data.
            assertEquals(sPortal.thumbprint(), e.getErrorData());
        }

        // handleSslError answers true, so ResolveServerEpic goes on past the certificate. The
        // thumbprint it stores is then seen in mStored under AllowedThumbprint.
        mMapper.addValueForKey(UILoginActionsHandler.class, fake(UILoginActionsHandler.class, Collections.<String, Object>singletonMap("handleSslError", true)));
        ResolveServer.Request request = new ResolveServer.Request();
        request.serverAddress = sPortal.address();
        ResolveServer.Response response = new ResolveServerEpic().startRequest(request, mMapper);
        assertEquals("Stub portal", response.serverName);
        assertFalse(response.hasWebSSO);
        assertEquals(sPortal.thumbprint(), mStored.get("AllowedThumbprint"));
    }

    @Test
    public void signInAttachesLogsInAndReadsTheUser() throws Exception {
        Server server = mMapper.getValueForKey(Server.Factory.class).createServer(sPortal.address());
        try {
            // attach with a wrong password and login with wrong credentials fail with different
            // codes: INVALID_USER_OR_PASSWORD and INVALID_CREDENTIALS.
            server.attach("alice", "wrong", "device-1", null, null, null);
            fail();
        } catch (EpicException e) {
            assertEquals(EpicErrorCode.INVALID_USER_OR_PASSWORD, e.getErrorCode());
        }
        try {
            server.login("alice", "not the secret");
            fail();
        } catch (EpicException e) {
            assertEquals(EpicErrorCode.INVALID_CREDENTIALS, e.getErrorCode());
        }

        Session session = signIn();
        // Only a store method writes to mStored, so a non-empty SharedSecret shows that sign-in
        // called storeSharedSecret.
        assertTrue(((String) mStored.get("SharedSecret")).length() > 0);
        Session.SessionInfo info = session.getSessionInfo(mMapper);
        assertEquals("users/alice", info.userRef);
        assertEquals("Alice", info.userFirstName);
        assertTrue(info.avatarRawData.length > 0);
        // The root holds exactly two items: the personal home first, then a shared container.
        assertEquals(2, info.rootFolderInfo.items.size());
        ItemInfo home = info.rootFolderInfo.items.get(0);
        assertEquals("My Files", home.name);
        assertEquals("Personal", home.scope);
        assertEquals("SharedContainer", info.rootFolderInfo.items.get(1).scope);
    }

    @Test
    public void uploadCreateListAndDownloadOnTheFolder() throws Exception {
        Session session = signIn();
        sPortal.userFile("My Files/L").mkdirs();
        final List<Long> sent = new ArrayList<>();
        byte[] content = "hello portal".getBytes(StandardCharsets.UTF_8);
        // The progress callback records each handled count, and the last count must equal the full
        // length.
        session.uploadFile(new ByteArrayInputStream(content), "b note.txt", content.length, "My Files/L/b note.txt",
                (total, handled) -> sent.add(handled));
        assertEquals("hello portal", sPortal.read("My Files/L/b note.txt"));
        assertEquals(Long.valueOf(content.length), sent.get(sent.size() - 1));

        // createNewFolder takes the encoded parent path and a plain name. A second call with the
        // same name must fail with FILE_WITH_THE_SAME_NAME_EXIST.
        session.createNewFolder("My%20Files/L", "Docs");
        assertTrue(sPortal.userFile("My Files/L/Docs").isDirectory());
        try {
            session.createNewFolder("My%20Files/L", "Docs");
            fail();
        } catch (EpicException e) {
            assertEquals(EpicErrorCode.FILE_WITH_THE_SAME_NAME_EXIST, e.getErrorCode());
        }
        session.createNewFile("My%20Files/L/empty.txt");
        sPortal.write("My Files/L/a.txt", "aaaa");

        // The folder comes back with the encoded href it was asked for, and with no limit hasMore
        // is false.
        FolderInfo folder = list(session, "My%20Files/L", null, 1, false, null);
        assertEquals("My%20Files/L", folder.href);
        assertEquals(java.util.Arrays.asList("Docs", "b note.txt", "a.txt", "empty.txt"), names(folder));
        assertFalse(folder.hasMore);
        // A limit of 2 against the four items leaves more to fetch, so hasMore is true.
        assertTrue(list(session, "My%20Files/L", 2, 0, true, null).hasMore);

        ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
        final List<Long> received = new ArrayList<>();
        // In the order just asserted, items.get(1) is b note.txt, the file uploaded above.
        session.downloadFile(folder.items.get(1).href, downloaded, (total, handled) -> received.add(handled));
        assertArrayEquals(content, downloaded.toByteArray());
        assertEquals(Long.valueOf(content.length), received.get(received.size() - 1));
    }

    @Test
    public void uploadCancelledFromItsProgressReportEndsWithTheCancellation() throws Exception {
        Session session = signIn();
        try {
            // The first progress report throws CancellationException. It must reach the caller
            // unchanged, and no file may be left on the portal.
            session.uploadFile(new ByteArrayInputStream(new byte[200000]), "big.bin", 200000, "My Files/big.bin",
                    (total, handled) -> {
                        throw new CancellationException();
                    });
            fail();
        } catch (CancellationException expected) {
            assertFalse(sPortal.userFile("My Files/big.bin").exists());
        }
    }

    @Test
    public void renameCopyMoveAndDeleteRunAsBackgroundTasks() throws Exception {
        Session session = signIn();
        sPortal.write("My Files/r.txt", "r");
        sPortal.userFile("My Files/Docs").mkdirs();

        // Each file operation returns a task, which await polls until it leaves RUNNING.
        FileManagerBackgroundTask task = await(session, session.renameResource(new RenameResourceParam("My%20Files/r.txt", "s.txt")));
        assertEquals(TaskRunningStatus.COMPLETED, task.getStatus());
        assertFalse(sPortal.userFile("My Files/r.txt").exists());

        List<SourceDestinationParam> copy = Collections.singletonList(new SourceDestinationParam("My%20Files/s.txt", "My%20Files/Docs/s.txt"));
        task = await(session, session.copyMoveResources(CopyMoveType.COPY, copy, null));
        assertEquals("s.txt", task.getCursor().getSrcResource().name);
        assertEquals("My%20Files/Docs/s.txt", task.getCursor().getDestResource().href);
        assertEquals("r", sPortal.read("My Files/Docs/s.txt"));

        // Copying the same file again meets the existing destination: the task FAILED with the
        // message Conflict and carries a cursor.
        task = await(session, session.copyMoveResources(CopyMoveType.COPY, copy, null));
        assertEquals(TaskRunningStatus.FAILED, task.getStatus());
        assertEquals("Conflict", task.getProgressMessage());
        ResourceActionCursor cursor = task.getCursor();
        // Setting a handler on that cursor and passing it back reruns the copy; with Rename it
        // completes.
        cursor.handler = "Rename";
        assertEquals(TaskRunningStatus.COMPLETED, await(session, session.copyMoveResources(CopyMoveType.COPY, copy, cursor)).getStatus());

        sPortal.write("My Files/s.txt", "moved");
        // With Override, the move replaces Docs/s.txt with the new content and removes the source.
        cursor.handler = "Override";
        task = await(session, session.copyMoveResources(CopyMoveType.MOVE, copy, cursor));
        assertEquals(TaskRunningStatus.COMPLETED, task.getStatus());
        assertFalse(sPortal.userFile("My Files/s.txt").exists());
        assertEquals("moved", sPortal.read("My Files/Docs/s.txt"));

        // DeleteResourceParam goes in the SourceDestinationParam list. Deleting the folder must
        // remove it together with its file.
        List<SourceDestinationParam> delete = Collections.<SourceDestinationParam>singletonList(new DeleteResourceParam("My%20Files/Docs", "Docs"));
        task = await(session, session.deleteResources(delete));
        assertEquals(TaskRunningStatus.COMPLETED, task.getStatus());
        assertFalse(sPortal.userFile("My Files/Docs").exists());
    }

    @Test
    public void passphraseFolderAsksForItsPassphrase() throws Exception {
        // A .passphrase file in a stub folder protects that folder with the text it holds.
        sPortal.write("My Files/Vault/.passphrase", "open sesame");
        sPortal.write("My Files/Vault/x.txt", "x");
        Session session = signIn();
        try {
            list(session, "My%20Files/Vault", null, 0, true, null);
            fail();
        } catch (EpicException e) {
            assertEquals(EpicErrorCode.PASSPHRASE_REQUIRED, e.getErrorCode());
        }
        // The passphrase is validated against the folder's uid, which is found by listing the
        // parent.
        String uid = null;
        for (ItemInfo item : list(session, "My%20Files", null, 0, true, null).items) {
            if (item.name.equals("Vault")) {
                uid = item.cloudFolderInfo.uid;
            }
        }
        assertEquals(ValidType.NOT_VALID, session.validatePassphrase("wrong", uid));
        assertEquals(ValidType.VALID, session.validatePassphrase("open sesame", uid));
        // After VALID, the same listing succeeds and shows x.txt only, without the .passphrase
        // file.
        assertEquals(Collections.singletonList("x.txt"), names(list(session, "My%20Files/Vault", null, 0, true, null)));
    }

    @Test
    public void searchFindsNestedItemsAndPublicLinksNeedAnExistingItem() throws Exception {
        sPortal.write("My Files/deep/er/needle.txt", "n");
        Session session = signIn();
        // Search text in capitals still finds needle.txt two folders down, so the match ignores
        // case and reaches subfolders. The href is the encoded full path.
        FolderInfo found = list(session, "My%20Files", null, 0, true, "NEEDLE");
        assertEquals(Collections.singletonList("needle.txt"), names(found));
        String href = found.items.get(0).href;
        assertEquals("My%20Files/deep/er/needle.txt", href);

        // A link for an existing item points back at the stub's address; one for a missing item
        // fails with FILE_NOT_FOUND.
        assertTrue(session.createPublicLink(href, false, false, null).startsWith("https://127.0.0.1:"));
        try {
            session.createPublicLink("My%20Files/missing.txt", true, false, null);
            fail();
        } catch (EpicException e) {
            assertEquals(EpicErrorCode.FILE_NOT_FOUND, e.getErrorCode());
        }
    }

    @Test
    public void aVisitedFolderComesFromTheCacheAndIsRefreshedInTheBackground() throws Exception {
        sPortal.write("My Files/Seen/one.txt", "1");
        Session session = signIn();
        final LinkedBlockingQueue<Object> changes = new LinkedBlockingQueue<>();
        final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
        // Uncaught exceptions from refresh threads are collected instead of ending the run. The
        // previous handler is put back in finally.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        mMapper.getValueForKey(Server.class).setFolderChangeListener(new Session.FolderChangeListener() {
            @Override
            public void onChangedFolderInfo(FolderInfo folder) {
                changes.add(folder);
            }

            @Override
            public void onChangedFolderException(EpicException ex) {
                changes.add(ex);
            }
        });
        try {
            // The first fetch without forcing loads and caches the folder with its one file.
            fetch(session, "My%20Files/Seen", 200, 0, true, null, false);
            sPortal.write("My Files/Seen/two.txt", "2");
            // After a second file appears, a fetch without forcing still returns the cached single
            // item, and the refresh then reports two items to the listener.
            assertEquals(1, fetch(session, "My%20Files/Seen", 200, 0, true, null, false).items.size());
            assertEquals(2, ((FolderInfo) changes.poll(20, TimeUnit.SECONDS)).items.size());

            // A later page that is already cached is refreshed from the first item, not added again.
            FolderFetcher fetcher = mMapper.getValueForKey(Server.class).getFolderFetcher();
            fetcher.fetchFolder("My%20Files/Seen", 1, 200, session.getAuthToken(), false, "Personal", "", 0, true, null, false, mMapper);
            assertEquals(2, ((FolderInfo) changes.poll(20, TimeUnit.SECONDS)).items.size());
            assertEquals(2, fetcher.fetchFolder("My%20Files/Seen", 0, 200, "", false, "Personal", "", 0, true, null, true, mMapper).items.size());

            for (File file : sPortal.userFile("My Files/Seen").listFiles()) {
                file.delete();
            }
            sPortal.userFile("My Files/Seen").delete();
            // Once the folder is gone, a fetch without forcing still answers with the two cached
            // items, and the refresh reports FETCH_FOLDER_ERROR to the listener instead.
            assertEquals(2, fetch(session, "My%20Files/Seen", 200, 0, true, null, false).items.size());
            assertEquals(EpicErrorCode.FETCH_FOLDER_ERROR, ((EpicException) changes.poll(20, TimeUnit.SECONDS)).getErrorCode());
            // The pause gives the refresh thread time to finish, so a late exception would already
            // be in crashes before the check.
            Thread.sleep(500);
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
