/*
 * Runs the app's account and list calls against a CloudServer that CloudSession starts fresh for
 * each test. Conscrypt is off, so TLS goes through the JVM's default provider, which reads the
 * trust store properties CloudSession sets. The tests check that log-in and log-out change
 * AppSettings, that a wrong password returns an error code and stores no login, and that a bound
 * module, a group and a scene come back through the manager and the service calls.
 */
package com.welrerio.wifi.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.ServerUrls;
import com.welrerio.wifi.WebService.Models.LoginResponse;
import com.welrerio.wifi.WebService.Models.SOAddGroup;
import com.welrerio.wifi.WebService.Models.SOGroupInfo;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.Models.SOSceneItem;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.activity.User.AccountManageActivity;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import app.user.AppSettings;
import standin.cloud.CloudServer;

/** Account and list jobs against the cloud stand-in, through the app's own calls. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppCloudTest {
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = CloudSession.start("127.0.0.1", 1883);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void registerLogInAndLogOut() {
        // registerAndLogIn hashes the password before both the register call and the log-in call.
        LoginResponse login = CloudSession.registerAndLogIn("ann@example.com", "secret1");
        assertEquals("ann@example.com", login.userName);
        assertTrue(AppSettings.getInstance().isLoggedIn());
        assertEquals(server.getBaseUrl(), ServerUrls.apiBaseUrl);

        // A current manager exists for the logged-in user before the log-out call runs.
        ConnectionManager.createConnectionManager(login);
        // The log-out call must emit true, and afterwards both the stored login and the logged-in
        // flag are cleared.
        assertTrue(CloudSession.value(AccountManageActivity.logoutObservable(login.userUniID)));

        assertNull(AppSettings.getInstance().getLoginResponse());
        assertFalse(AppSettings.getInstance().isLoggedIn());
    }

    @Test
    public void wrongPasswordTakesTheErrorPath() {
        // Registers with the plain password text, then logs in with a different one through logIn
        // directly, so the log-in cannot match.
        CloudSession.value(WelrerioService.registerUser2("bob@example.com", "right1", "US"));

        // logIn returns the error given to onError; 10002 is the code expected back for this case.
        assertEquals(10002, CloudSession.logIn("bob@example.com", "wrong1").getCode());
        assertNull(AppSettings.getInstance().getLoginResponse());
    }

    @Test
    public void devicesGroupsAndScenesComeBackFromTheCloud() {
        LoginResponse login = CloudSession.registerAndLogIn("cy@example.com", "secret3");
        SOModuleItem module = new SOModuleItem();
        module.macAddress = "AABBCCDDEE01";
        module.moduleID = "AK001-ZJ200";
        module.deviceType = 0x33;
        module.deviceName = "Desk lamp";
        // The bind call must emit true before the group and scene that refer to the module are
        // created.
        assertTrue(CloudSession.value(WelrerioService.bindModule(module, null, "OpenRemote")));
        SOAddGroup group = new SOAddGroup();
        group.groupName = "Study";
        // The group holds the module by its MAC.
        group.addGroupDevices = Collections.singletonList(module.macAddress);
        CloudSession.value(WelrerioService.addUserGroup2(group));
        CloudSession.value(WelrerioService.saveScene2(new SceneItem("Evening", login.userUniID)));

        ConnectionManager.createConnectionManager(login);
        ConnectionManager manager = ConnectionManager.getCurrent();
        // The manager is made after the cloud data exists; the device list it reloads arrives
        // asynchronously, so the await polls until the MAC appears.
        manager.reLoadRemoteDeciceList();
        CloudSession.await(() -> find(manager, module.macAddress) != null);
        List<SOGroupInfo> groups = CloudSession.value(WelrerioService.getUserGroupList2());
        List<SOSceneItem> scenes = CloudSession.value(WelrerioService.loadScenes());

        // The name given as deviceName at bind time comes back as the record's custom name.
        assertEquals("Desk lamp", find(manager, module.macAddress).getCustomName());
        assertEquals("Study", groups.get(0).groupName);
        assertEquals(module.macAddress, groups.get(0).userGroupDevices.get(0).macAddress);
        assertEquals("Evening", scenes.get(0).sceneName);
    }

    private static BaseDeviceInfo find(ConnectionManager manager, String mac) {
        // Matches the MAC regardless of case and returns null when no record has it yet.
        return manager.getAllDeviceModules().stream().filter(d -> mac.equalsIgnoreCase(d.getMacAddress())).findFirst().orElse(null);
    }
}
