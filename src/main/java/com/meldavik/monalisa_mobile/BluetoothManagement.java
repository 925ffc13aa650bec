package com.meldavik.monalisa_mobile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Serial (RFCOMM) connection to the lights. The socket work runs in order on one background
 * thread, so a stop() right after a write lets that write go out first. A write on a stopped
 * service connects to the last device again before it writes. The handler gets what 1 (state in
 * arg1), 3 (written bytes in obj), 4 (device name) and 5 (failure text under "toast").
 */
class BluetoothManagement {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    static final int STATE_NONE = 0;
    static final int STATE_LISTEN = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    private final Handler handler;
    // One thread at most, ending when idle.
    private final ExecutorService worker = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private OutputStream outputStream;

    BluetoothManagement(Handler handler) {
        this.handler = handler;
    }

    void start() {
        worker.execute(new Runnable() {
            public void run() {
                close();
                setState(STATE_LISTEN);
            }
        });
    }

    void connect(final BluetoothDevice bluetoothDevice) {
        device = bluetoothDevice;
        worker.execute(new Runnable() {
            public void run() {
                open(true);
            }
        });
    }

    void write(final byte[] out) {
        worker.execute(new Runnable() {
            public void run() {
                if (outputStream == null && device != null) {
                    open(false);
                }
                if (outputStream == null) {
                    return;
                }
                try {
                    outputStream.write(out);
                    outputStream.flush();
                    handler.obtainMessage(3, out.length, -1, out).sendToTarget();
                } catch (IOException e) {
                    Log.e("MONALISA", "BluetoothManagement write", e);
                    close();
                    fail("Device connection was lost");
                }
            }
        });
    }

    void stop() {
        worker.execute(new Runnable() {
            public void run() {
                close();
                setState(STATE_NONE);
            }
        });
    }

    /**
     * Connects to the device; report is false when a write reconnects on its own.
     */
    private void open(boolean report) {
        close();
        if (report) {
            setState(STATE_CONNECTING);
        }
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            Log.e("MONALISA", "BluetoothManagement connect", e);
            close();
            fail("Unable to connect device");
            return;
        }
        if (report) {
            Message msg = handler.obtainMessage(4);
            Bundle bundle = new Bundle();
            bundle.putString("device_name", device.getName());
            msg.setData(bundle);
            handler.sendMessage(msg);
            setState(STATE_CONNECTED);
        }
    }

    private void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e("MONALISA", "BluetoothManagement close", e);
            }
        }
        socket = null;
        outputStream = null;
    }

    private void fail(String text) {
        Message msg = handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", text);
        msg.setData(bundle);
        handler.sendMessage(msg);
        setState(STATE_NONE);
    }

    private void setState(int state) {
        handler.obtainMessage(1, state, -1).sendToTarget();
    }
}
