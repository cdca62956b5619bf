/*
 * Robolectric tests of IwdsMobileApplication start-up. With the Bluetooth feature enabled,
 * onCreate gives a phone device descriptor (devClass 2) shared with IwdsInitializer. It then
 * starts each service proxy, starts IwdsMobileService, and starts and binds the watch manager
 * service. When a watch manager binding drops, it is replaced with a new connection. Without the
 * feature, nothing is started or bound.
 */
package com.solvodor.iwds.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;

import com.solvodor.iwds.IwdsInitializer;
import com.solvodor.iwds.ServiceProxy;
import com.solvodor.iwds.cloud.CloudServiceProxy;
import com.solvodor.iwds.contactssync.PhoneBookServiceProxy;
import com.solvodor.iwds.remotebroadcast.RemoteBroadcastProxy;
import com.solvodor.iwds.remoteconfig.RemoteConfigProxy;
import com.solvodor.iwds.remotewakelock.RemoteWakeLockProxy;
import com.solvodor.iwds.smartlocation.LocationServiceProxy;
import com.solvodor.iwds.smartlocation.search.SearchServiceProxy;
import com.solvodor.iwds.smartspeech.SpeechServiceProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IwdsMobileApplicationTest {

    @Test
    public void startsThePhoneFromTheManifest() {
        IwdsMobileApplication app = (IwdsMobileApplication) RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // Robolectric already ran onCreate without the feature, so onCreate is called again after
        // enabling it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        app.onCreate();

        assertEquals(2, app.getLocalDeviceDescriptor().devClass);
        assertSame(app.getLocalDeviceDescriptor(),
                IwdsInitializer.getInstance().getLocalDeviceDescriptor());
        for (ServiceProxy proxy : new ServiceProxy[] { LocationServiceProxy.getInstance(),
                SearchServiceProxy.getInstance(), CloudServiceProxy.getInstance(),
                SpeechServiceProxy.getInstance(), PhoneBookServiceProxy.getInstance(),
                RemoteBroadcastProxy.getInstance(app), RemoteWakeLockProxy.getInstance(app),
                RemoteConfigProxy.getInstance(app) }) {
            assertTrue(proxy.getClass().getSimpleName(), proxy.isStarted());
        }

        // The first started service is IwdsMobileService, and the next one is the watch manager,
        // which is started as well as bound.
        Intent started = shadowApp.getNextStartedService();
        assertEquals(IwdsMobileService.class.getName(), started.getComponent().getClassName());

        ComponentName watchManager = new ComponentName("com.solvodor.watchmanager",
                "com.solvodor.watchmanager.WatchManagerService");
        List<ServiceConnection> bound = shadowApp.getBoundServiceConnections();
        assertEquals(1, bound.size());
        assertEquals(watchManager, shadowApp.getNextStartedService().getComponent());

        // The watch manager drops: the app lets that binding go and binds with a new connection.
        ServiceConnection first = bound.get(0);
        // onServiceDisconnected is invoked by hand to act as the remote side going away.
        first.onServiceDisconnected(watchManager);
        List<ServiceConnection> again = shadowApp.getBoundServiceConnections();
        assertEquals(1, again.size());
        // The identity check shows a new ServiceConnection object, not the old one bound again.
        assertTrue(again.get(0) != first);
    }

    @Test
    public void withoutBluetoothOnlyWarns() {
        // Robolectric's device has no Bluetooth feature unless a test gives it one.
        IwdsMobileApplication app = (IwdsMobileApplication) RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);

        // The automatic onCreate ran without Bluetooth: there is no descriptor, no started service
        // and no binding.
        assertNull(app.getLocalDeviceDescriptor());
        assertNull(shadowApp.getNextStartedService());
        assertTrue(shadowApp.getBoundServiceConnections().isEmpty());
    }
}
