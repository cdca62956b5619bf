/*
 * Tests LocaleInfo serialization through SafeParcelableUtils and through a Parcel, including
 * non-ASCII and null fields. It also tests delivery over a Link: an RFCOMM link is bonded to a
 * fixed address, and a peer thread on the shadow socket echoes back everything written. Each
 * LocaleInfo sent then comes back only to the transaction model started with the same uuid. Random
 * uuid suffixes make the channel names unique on every run.
 */
package com.solvodor.iwds.datatransactor.elf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Parcel;

import com.solvodor.iwds.Await;
import com.solvodor.iwds.DeviceDescriptor;
import com.solvodor.iwds.uniconnect.link.Adapter;
import com.solvodor.iwds.uniconnect.link.AdapterManager;
import com.solvodor.iwds.uniconnect.link.Link;
import com.solvodor.iwds.utils.serializable.SafeParcelableUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class LocaleInfoTest {
    private static final String WATCH = "00:11:22:AA:BB:CC";

    private static LocaleInfo locale(String language, String country) {
        LocaleInfo info = new LocaleInfo();
        info.Language = language;
        info.Country = country;
        return info;
    }

    /**
     * Despite the name, this compares by value: toString and both fields.
     */
    private static void assertSame(LocaleInfo expected, LocaleInfo actual) {
        assertEquals(expected.toString(), actual.toString());
        assertEquals(expected.Language, actual.Language);
        assertEquals(expected.Country, actual.Country);
    }

    @Test
    public void travelsThroughSafeParcelAndParcel() {
        for (LocaleInfo info : new LocaleInfo[] { locale("zh", "CN"), locale("日本語", ""),
                locale(null, "DE"), locale("en", null) }) {
            byte[] bytes = SafeParcelableUtils.marshall(info);
            assertSame(info, SafeParcelableUtils.unmarshall(bytes, LocaleInfo.CREATOR));

            Parcel parcel = Parcel.obtain();
            info.writeToParcel(parcel, 0);
            // Rewinds to the start so the read sees what was just written.
            parcel.setDataPosition(0);
            assertSame(info, LocaleInfo.CREATOR.createFromParcel(parcel));
            parcel.recycle();
        }
        // With both fields null the object still round-trips, and Country comes back null.
        assertNull(SafeParcelableUtils.unmarshall(SafeParcelableUtils.marshall(locale(null, null)),
                LocaleInfo.CREATOR).Country);
    }

    @Test
    public void theModelOfTheSameUuidGetsItFromTheLink() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Adapter adapter = AdapterManager.getInstance(context)
                .getAdapter(Adapter.TAG_ANDROID_BT_DATA_CHANNEL);
        Link link = adapter.createLink(new DeviceDescriptor(null, adapter.getLinkTag(), 2, 1));

        final List<LocaleInfo> onLocale = new ArrayList<LocaleInfo>();
        final List<LocaleInfo> onOther = new ArrayList<LocaleInfo>();
        LocaleInfoTransactionModel model = new LocaleInfoTransactionModel(context, onLocale::add,
                "locale-" + UUID.randomUUID());
        LocaleInfoTransactionModel other = new LocaleInfoTransactionModel(context, onOther::add,
                "other-" + UUID.randomUUID());
        model.start();
        other.start();
        assertFalse("no link is connected yet", model.send(locale("fr", "FR")));

        assertTrue(link.bondAddress(WATCH));
        // The echo peer is attached only after the link reports state 1.
        Await.until("the link", () -> link.getState() == 1);
        echoEverythingBack(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(WATCH)
                .createRfcommSocketToServiceRecord(UUID.randomUUID()));

        // The frame goes out on the socket, comes back through the echo, and the link's reader
        // hands it to onDataArrived by uuid.
        assertTrue(model.send(locale("zh", "TW")));
        Await.until("the locale", () -> onLocale.size() == 1);
        assertSame(locale("zh", "TW"), onLocale.get(0));

        assertTrue(other.send(locale("ko", "KR")));
        Await.until("the other", () -> onOther.size() == 1);
        // The other model's frame reaches only onOther, and onLocale stays at one.
        assertEquals(1, onLocale.size());

        model.stop();
        // send still succeeds because the link is up. Waiting for the other model's second frame
        // gives this echoed frame time to be dropped for the stopped model.
        assertTrue(model.send(locale("en", "GB")));
        assertTrue(other.send(locale("it", "IT")));
        Await.until("the other again", () -> onOther.size() == 2);
        assertEquals("a stopped model receives nothing", 1, onLocale.size());
        // Unbonding ends the link's reconnect loop.
        link.unbond();
    }

    /** The peer: what the link sends over the socket comes back to it. */
    private static void echoEverythingBack(BluetoothSocket socket) {
        // The sink yields what the link writes, and the feeder supplies what the link reads.
        ShadowBluetoothSocket air = shadowOf(socket);
        final InputStream sent = air.getOutputStreamSink();
        final OutputStream received = air.getInputStreamFeeder();
        Thread peer = new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                // Copies until end of stream or an error, either of which ends the daemon thread.
                for (int n; (n = sent.read(buffer)) > 0;) {
                    received.write(buffer, 0, n);
                    received.flush();
                }
            } catch (Exception ignored) {
            }
        });
        peer.setDaemon(true);
        peer.start();
    }
}
