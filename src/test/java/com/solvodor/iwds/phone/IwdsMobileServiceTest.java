/*
 * Exercises IwdsMobileService in Robolectric through its AIDL interface: each test creates the
 * service with bind() and then talks only to the interface it returns. Bonding a well-formed
 * address lists it and leads to a connection that comes up later, so tests poll isConnected()
 * through awaitConnected(). Bonds are expected to survive a destroyed service, and a removal
 * broadcast for one particular package is expected to clear them all.
 */
package com.solvodor.iwds.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Binder;

import com.solvodor.iwds.Await;
import com.solvodor.iwds.IIwdsMobileService;
import com.solvodor.iwds.RemoteBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class IwdsMobileServiceTest {
    private static final String WATCH = "00:11:22:AA:BB:CC";

    /**
     * Holds the service from the latest bind(); each call replaces it, so a test that binds twice
     * reaches only the newer instance through it.
     */
    private ServiceController<IwdsMobileService> controller;

    /** Binds the service as another process would: every call goes through the Proxy. */
    private IIwdsMobileService bind() {
        controller = Robolectric.buildService(IwdsMobileService.class).create();
        Binder binder = (Binder) controller.get().onBind(new Intent());
        return IIwdsMobileService.Stub.asInterface(RemoteBinder.of(binder));
    }

    private static void awaitConnected(IIwdsMobileService service) {
        Await.until("the RFCOMM connection", () -> {
            try {
                return service.isConnected();
            } catch (Exception e) {
                // A failing remote call ends the wait as a test failure instead of being read as
                // not yet connected.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void bondsConnectsAndUnbondsThroughTheProxy() throws Exception {
        IIwdsMobileService service = bind();

        assertTrue(service.bondAddress(WATCH));
        assertEquals(Collections.singletonList(WATCH), service.getBondedAddresses());
        // The connection is expected to come up after bondAddress() has returned, so it is polled
        // rather than asserted at once.
        awaitConnected(service);

        assertTrue(service.unbond());
        assertTrue(service.getBondedAddresses().isEmpty());
        assertFalse(service.isConnected());
        // A second unbond() with no bond left must report false rather than succeed again.
        assertFalse("nothing left to unbond", service.unbond());
    }

    @Test
    public void refusesAMalformedAddress() throws Exception {
        IIwdsMobileService service = bind();

        // Only six colon-separated pairs pass: five pairs, dashes and null are all refused, and
        // none may leave a bond or a connection behind.
        assertFalse(service.bondAddress("00:11:22:AA:BB"));
        assertFalse(service.bondAddress("00-11-22-AA-BB-CC"));
        assertFalse(service.bondAddress(null));
        assertTrue(service.getBondedAddresses().isEmpty());
        assertFalse(service.isConnected());
    }

    @Test
    public void bondedAddressesOutliveTheService() throws Exception {
        assertTrue(bind().bondAddress(WATCH));
        // Destroys only this first instance; the second bind() creates a fresh one that must still
        // list the bond and reconnect on its own.
        controller.destroy();

        IIwdsMobileService restored = bind();
        assertEquals(Collections.singletonList(WATCH), restored.getBondedAddresses());
        awaitConnected(restored);
        assertTrue(restored.unbond());
    }

    @Test
    public void removingTheWatchManagerUnbondsEveryLink() throws Exception {
        IIwdsMobileService service = bind();
        assertTrue(service.bondAddress(WATCH));
        assertTrue(service.bondAddress("00:11:22:AA:BB:DD"));

        // Removing any other package leaves both bonds in place; only the removal of
        // com.solvodor.watchmanager clears them and drops the connection.
        removePackage("com.other.app");
        assertEquals(2, service.getBondedAddresses().size());

        removePackage("com.solvodor.watchmanager");
        assertTrue(service.getBondedAddresses().isEmpty());
        assertFalse(service.isConnected());
    }

    private static void removePackage(String packageName) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + packageName)));
        // The condition is always true; the call only stands between the broadcast and the
        // assertions that expect its receiver to have run.
        Await.until("the broadcast", () -> true);
    }
}
