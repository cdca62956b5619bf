/*
 * Bonds to one Bluetooth address and keeps a daemon thread reconnecting to it every
 * RETRY_INTERVAL_MS until unbonded. Each attempt picks RFCOMM or BLE from the adapter's link tag.
 * A frame is a writeUTF channel uuid, a four-byte length and the payload, and the reader loop
 * hands each one to ProviderTransactionModel.onDataArrived. The static connectedLinks list holds
 * the links now in state 1, so sendAll can broadcast to them. address, state, connection, output
 * and ble are guarded by the instance lock, while writes serialize on the output stream object
 * itself.
 */
package com.solvodor.iwds.uniconnect.link;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.solvodor.iwds.DeviceDescriptor;
import com.solvodor.iwds.datatransactor.ProviderTransactionModel;
import com.solvodor.iwds.uniconnect.link.bledriver.BleConnection;
import com.solvodor.iwds.utils.IwdsLog;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Keeps the connection to one bonded address in the background, over RFCOMM on the classic
 * channel, or over the bledriver on the BLE channel (as central on the phone, devClass 2, else as
 * peripheral). While connected it carries frames: each names its channel uuid, and what arrives
 * goes to the ProviderTransactionModel of that uuid. State 1 is connected, 0 is not.
 */
public class Link {
    private static final UUID RFCOMM_SERVICE_UUID =
            UUID.fromString("6a3a0c9e-2f0b-4c8e-9d7a-5b1e2c3d4f50");
    private static final long RETRY_INTERVAL_MS = 3000;
    /** A BLE write is kept within half of the peer's receive buffer. */
    private static final int BLE_SLICE_SIZE = 80;

    /**
     * setConnected adds to this list and closeConnection removes from it. Every access
     * synchronizes on the list itself.
     */
    private static final List<Link> connectedLinks = new ArrayList<Link>();

    private final Adapter adapter;
    private final DeviceDescriptor localDescriptor;

    /**
     * Null when unbonded. The reconnect loop exits once this no longer equals the address it was
     * started with.
     */
    private String address;
    private int state = 0;
    /**
     * connection and output are set together by setConnected and cleared together by
     * closeConnection. A null output makes send return false.
     */
    private Closeable connection;
    private OutputStream output;
    /**
     * Created lazily on the first BLE open and reused across reconnects. unbond disconnects it
     * only when no connection was open.
     */
    private BleConnection ble;

    Link(Adapter adapter, DeviceDescriptor localDescriptor) {
        this.adapter = adapter;
        this.localDescriptor = localDescriptor;
    }

    /**
     * False for a string that is not a Bluetooth address, or when the link is bonded already.
     */
    public boolean bondAddress(final String address) {
        // Claiming the address under the lock makes a concurrent or repeated call return false
        // until unbond clears it, instead of starting another reconnect thread.
        synchronized (this) {
            if (!BluetoothAdapter.checkBluetoothAddress(address) || this.address != null)
                return false;
            this.address = address;
        }
        adapter.storeBondedAddress(address, true);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                keepConnected(address);
            }
        }, "Link " + address);
        // As a daemon thread, the reconnect loop does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    public synchronized boolean isBonded() {
        return address != null;
    }

    public void unbond() {
        String bonded;
        // Clearing the address first lets the reconnect loop and any setConnected in progress see
        // the link as unbonded.
        synchronized (this) {
            bonded = address;
            address = null;
        }
        if (bonded != null)
            adapter.storeBondedAddress(bonded, false);
        if (!closeConnection()) {
            // A BLE connection still in progress is given up as well.
            BleConnection pending;
            synchronized (this) {
                pending = ble;
            }
            if (pending != null)
                pending.disconnect();
        }
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Sends one frame on every connected link; returns on how many it left.
     */
    public static int sendAll(String uuid, byte[] data) {
        // Copying under the list lock lets each send run without holding it. A send can block on
        // I/O or call closeConnection, which locks the list.
        List<Link> links;
        synchronized (connectedLinks) {
            links = new ArrayList<Link>(connectedLinks);
        }
        int sent = 0;
        for (Link link : links) {
            if (link.send(uuid, data))
                sent++;
        }
        return sent;
    }

    boolean send(String uuid, byte[] data) {
        // writeUTF writes a two-byte length and the modified UTF-8 bytes, then a four-byte
        // big-endian length follows, then the data. For uuid "ab" and 3 data bytes the frame is
        // 2+2+2... no: 2+2+4+3 = 11 bytes.
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(frame);
            out.writeUTF(uuid);
            out.writeInt(data.length);
            out.write(data);

            OutputStream current;
            synchronized (this) {
                current = output;
            }
            if (current == null)
                return false;
            // Locking on the stream keeps frames from concurrent senders from interleaving. On
            // BLE, each frame is one write call that is split into slices.
            synchronized (current) {
                current.write(frame.toByteArray());
                current.flush();
            }
            return true;
        } catch (IOException e) {
            IwdsLog.w(this, "Send failed: " + e.getMessage());
            // A failed write drops the connection and removes this link from connectedLinks, so
            // sendAll skips it until it reconnects.
            closeConnection();
            return false;
        }
    }

    private synchronized boolean isBondedTo(String address) {
        return address.equals(this.address);
    }

    /**
     * Runs on the bond thread. It opens a connection, reads frames until an IOException, closes,
     * waits, and repeats while the address is still bonded.
     */
    private void keepConnected(String address) {
        while (isBondedTo(address)) {
            try {
                DataInputStream in = new DataInputStream(open(address));
                while (true) {
                    String uuid = in.readUTF();
                    byte[] data = new byte[in.readInt()];
                    // readFully blocks until exactly that many payload bytes have arrived, so a
                    // frame split across BLE slices or socket reads is reassembled.
                    in.readFully(data);
                    ProviderTransactionModel.onDataArrived(uuid, data);
                }
            } catch (IOException e) {
                IwdsLog.w(this, "Link to " + address + " is down: " + e.getMessage());
            }
            // Runs after every failure, including a failed open, so state returns to 0 and the
            // link leaves connectedLinks before the retry.
            closeConnection();
            if (isBondedTo(address)) {
                try {
                    // An interrupt only ends the wait early, and the loop re-checks the bonding.
                    Thread.sleep(RETRY_INTERVAL_MS);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Connects and returns the stream of what arrives.
     */
    private InputStream open(String address) throws IOException {
        // The transport is chosen on every attempt: BLE when the adapter's tag is
        // TAG_BLE_DATA_CHANNEL, RFCOMM otherwise.
        if (Adapter.TAG_BLE_DATA_CHANNEL.equals(adapter.getLinkTag()))
            return openBle(address);

        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(RFCOMM_SERVICE_UUID);
        // Blocks until connected. A failure throws IOException, which the reconnect loop catches
        // and retries.
        socket.connect();
        setConnected(address, socket, socket.getOutputStream());
        return socket.getInputStream();
    }

    private InputStream openBle(String address) throws IOException {
        final BleConnection ble;
        synchronized (this) {
            // The role is fixed when the BleConnection is created: central when the local devClass
            // is 2, peripheral otherwise.
            if (this.ble == null)
                this.ble = new BleConnection(adapter.getContext(), localDescriptor.devClass == 2);
            ble = this.ble;
        }
        ble.setTargetName(address);
        if (!ble.connect())
            throw new IOException("BLE connection failed");

        setConnected(address, new Closeable() {
            @Override
            public void close() {
                ble.disconnect();
            }
        }, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Splits a write into slices of at most BLE_SLICE_SIZE. A 200-byte frame goes out
                // as 80, 80 and 40 bytes.
                for (int start = off; start < off + len; start += BLE_SLICE_SIZE) {
                    int count = Math.min(BLE_SLICE_SIZE, off + len - start);
                    byte[] slice = new byte[count];
                    System.arraycopy(b, start, slice, 0, count);
                    if (!ble.write(slice, count))
                        throw new IOException("BLE write failed");
                }
            }
        });

        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                // A negative count means end of stream. The byte is masked to 0..255 so a 0xFF
                // byte is not taken for -1.
                return read(b, 0, 1) < 0 ? -1 : (b[0] & 0xff);
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Reads into a temporary buffer, then copies count bytes to off. ble.read's count
                // is returned unchanged.
                byte[] buf = new byte[len];
                int count = ble.read(buf, len);
                if (count > 0)
                    System.arraycopy(buf, 0, b, off, count);
                return count;
            }
        };
    }

    private void setConnected(String address, Closeable connection, OutputStream output)
            throws IOException {
        // The connection is installed only if the address is still bonded. Otherwise the
        // just-opened connection is closed and the attempt throws.
        synchronized (this) {
            if (isBondedTo(address)) {
                this.connection = connection;
                this.output = output;
                state = 1;
            }
        }
        if (getState() != 1) {
            connection.close();
            throw new IOException("Unbonded while connecting");
        }
        // The link joins the list only after output is set, so sendAll finds an output unless the
        // link has since been closed.
        synchronized (connectedLinks) {
            connectedLinks.add(this);
        }
    }

    /**
     * Returns whether a connection was open.
     */
    private boolean closeConnection() {
        Closeable current;
        // Fields are cleared under the lock and the close happens outside it, so a slow close does
        // not block getState or send.
        synchronized (this) {
            current = connection;
            connection = null;
            output = null;
            state = 0;
        }
        synchronized (connectedLinks) {
            connectedLinks.remove(this);
        }
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
            }
        }
        return current != null;
    }
}
