/*
 * Robolectric tests for the light settings screen, with three bonded devices on an enabled shadow
 * adapter. Each test opens the screen from Settings, switches Bluetooth on, taps or long-presses
 * the first row, lets time pass so the app's writes can finish, and then reads the bytes written
 * on the lamp's socket or checks the toasts shown.
 */
package com.meldavik.monalisa_mobile;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LightsTest {

    private static final String MAC = "00:11:22:33:44:55";
    private LightSettingsActivity lights;
    private BluetoothDevice lamp;

    /**
     * The lights: a bonded "Monalisa" device beside another bonded device and one whose name isn't
     * known; Settings, then lights.
     */
    @Before
    public void openLightSettings() throws Exception {
        // Granted before launch so the app's Bluetooth calls are not refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        lamp = adapter.getRemoteDevice(MAC);
        shadowOf(lamp).setName("Monalisa lamp");
        shadowOf(lamp).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothDevice phones = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(phones).setName("Headphones");
        shadowOf(phones).setBondState(BluetoothDevice.BOND_BONDED);
        // Gets no name, so the list filter must cope with a null device name.
        BluetoothDevice nameless = adapter.getRemoteDevice("CC:DD:EE:FF:00:11");
        shadowOf(nameless).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(lamp, phones, nameless)));

        // An empty feed keeps the main screen from loading public presentations during these
        // tests.
        Host.serveFeed(Host.feed());
        MainActivity main = (MainActivity) Host.launch();
        main.settingsButton.performClick();
        PreferenceFragment settings = (PreferenceFragment) Host.follow().getFragmentManager()
                .findFragmentById(R.id.content);
        settings.findPreference("lights").performClick(settings.getPreferenceScreen());
        lights = (LightSettingsActivity) Host.follow();
    }

    /** The socket the lights answer on; a fresh one once the last is closed. */
    private BluetoothSocket socket() throws IOException {
        // Same UUID as the one BluetoothManagement connects with, so this is the socket the app's
        // connection writes to.
        return lamp.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    private static String received(BluetoothSocket socket) throws IOException {
        // The shadow socket collects everything written to its output stream; available() gives
        // the count of bytes written so far.
        InputStream in = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        return new String(bytes);
    }

    private ListView list() {
        return lights.findViewById(R.id.bluetoothList);
    }

    private void switchOnAndTapTheLamp() {
        ((Switch) lights.findViewById(R.id.turnOnBT)).setChecked(true);
        Host.run(100);
        list().performItemClick(list().getAdapter().getView(0, null, list()), 0, 0);
        // 500 ms lets the app's background Bluetooth thread connect and write before the
        // assertions.
        Host.run(500);
    }

    @Test
    public void switchingOnListsBondedMonalisaLightsOnly() {
        ((Switch) lights.findViewById(R.id.turnOnBT)).setChecked(true);
        Host.run(100);
        // Only the lamp is listed: of the three bonded devices, it is the only one with Monalisa
        // in its name.
        assertEquals(1, list().getCount());
        TextView name = list().getAdapter().getView(0, null, list()).findViewById(R.id.nameDevice);
        assertEquals("Monalisa lamp", name.getText().toString());
    }

    @Test
    public void tapConnectsAndStartsLongPressTurnsOff() throws Exception {
        BluetoothSocket first = socket();
        switchOnAndTapTheLamp();
        assertTrue(ShadowToast.showedToast("Success connection to Monalisa lamp"));
        // Exact bytes the connect sends, in the order written.
        assertEquals("3 0 2 1 22 0;3 5;", received(first));

        // Reset before the second socket is fetched, so the bytes of the next action can be read
        // from a fresh socket.
        ShadowBluetoothDevice.reset();
        BluetoothSocket second = socket();
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getAdapter().getView(0, null, list()), 0, 0);
        Host.run(500);
        assertEquals("2 0 3 0;", received(second));
        // Turning the lights off also clears the saved address.
        assertNull(PreferenceManager.getDefaultSharedPreferences(lights).getString("address", null));
        assertTrue(ShadowToast.showedToast("Stop connection with Monalisa lamp"));
    }

    @Test
    public void switchingOffTurnsTheLightsOff() throws Exception {
        BluetoothSocket first = socket();
        switchOnAndTapTheLamp();
        assertEquals("3 0 2 1 22 0;3 5;", received(first));

        ShadowBluetoothDevice.reset();
        BluetoothSocket second = socket();
        ((Switch) lights.findViewById(R.id.turnOnBT)).setChecked(false);
        Host.run(500);
        assertEquals("2 0 3 0;", received(second));
    }

    @Test
    public void failedConnectionIsTold() throws Exception {
        // Closing the socket before the tap makes the app's connect fail.
        socket().close(); // the lights refuse the connection
        switchOnAndTapTheLamp();
        assertTrue(ShadowToast.showedToast("Cannot connect to lights Monalisa lamp"));
    }
}
