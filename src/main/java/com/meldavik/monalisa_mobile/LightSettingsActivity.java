/*
 * Android settings screen that lets the user turn Bluetooth "lights" on or off, find devices whose
 * names contain "Monalisa", and connect to one of them. The switch stores the on/off choice as
 * "lightsOnInSettings" in the default SharedPreferences. While it is on, the screen registers
 * bluetoothBroadcaster and fills deviceList from bonded and discovered devices, and refreshList
 * shows that list in the ListView. Tapping an entry requests a bond and saves its MAC in both the
 * address field and the "address" preference. connectToBT then creates a BluetoothManagement that
 * reports to mHandler, and the handler updates the list flags and sends the start commands once
 * connected. Turning off, long-pressing an entry, pressing back with no device chosen, or
 * destroying the screen sends MESSAGE_TURN_OFF_WATCH.
 */
package com.meldavik.monalisa_mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LightSettingsActivity extends BaseActivity {

    /**
     * Holds this activity so the anonymous listeners, the receiver and the handler can pass it as
     * a Context.
     */
    private LightSettingsActivity activity;
    private LinearLayout areaOfBT;
    private Switch turnOnBT;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Each entry has the keys nameDevice, macDevice, pairedDevice and connectedDevice, and the two
     * flags are the strings "true" or "false". Entries are found with indexOf on a freshly built
     * map, and HashMap equality compares all four keys, so one flag that differs makes the lookup
     * return -1.
     */
    private List<Map<String, String>> deviceList = new ArrayList<Map<String, String>>();
    private ListView bluetoothList;
    private LinearLayout searchBT;
    private SharedPreferences prefs;
    /**
     * Latest set of bonded devices, overwritten by both list builders before they loop over it.
     */
    Set<BluetoothDevice> pairedDevices;
    /**
     * MAC of the chosen device, kept in step with the "address" preference. Null means nothing is
     * chosen. Handler case 5 sets it to "", which connectToBT treats as nothing to connect to.
     */
    String address = null;

    /**
     * Replaced by setupChat on each connection attempt, and stopped and nulled on a reconnect or a
     * long-press. sendMessageBT writes nothing while it is null.
     */
    private BluetoothManagement mChatService = null;

    /**
     * Written as bytes through sendMessageBT. MESSAGE_START and MESSAGE_UPDATE are sent joined
     * into one write after a connection succeeds.
     */
    protected static final String MESSAGE_UPDATE = "3 5;";
    protected static final String MESSAGE_START = "3 0 2 1 22 0;";
    protected static final String MESSAGE_RECONNECT = "3 120;";
    protected static final String MESSAGE_TURN_OFF_WATCH = "2 0 3 0;";
    private boolean emptyBuffer = true;
    private String savedLastMsg = "";
    /**
     * Set in onCreate so that the first onResume, which follows onCreate, skips connectToBT. Every
     * later resume tries to reconnect.
     */
    private boolean onCreateActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_settings);
        activity = this;
        // prefs is fetched again in almost every method and callback, so each one reads the
        // current stored values.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        deviceList = new ArrayList<Map<String, String>>();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        onCreateActivity = true;

        turnOnBT = findViewById(R.id.turnOnBT);
        areaOfBT = findViewById(R.id.areaOfBT);
        searchBT = findViewById(R.id.searchBT);

        // Restores the "on" state saved by an earlier visit: the switch is checked, the search
        // area is shown, the receiver is registered and bonded devices are listed. Discovery is
        // not started here; it starts from the switch listener or the search button.
        if (prefs.getBoolean("lightsOnInSettings", false)) {
            turnOnBT.setChecked(true);
            areaOfBT.setVisibility(View.GONE);
            turnOnBT.setText("Turn off lights");
            searchBT.setVisibility(View.VISIBLE);

            // These actions bring scan results, bond changes and adapter connection changes to
            // bluetoothBroadcaster. onDestroy unregisters it.
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            registerReceiver(bluetoothBroadcaster, filter);

            addPairedDevicesToList();
        }


        // Checking the switch turns lights mode on, and unchecking it turns the mode off and
        // forgets the chosen device. onActivityResult also calls setChecked, so a refused
        // Bluetooth prompt lands in the else branch here.
        turnOnBT.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                if (isChecked) {

                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // If the adapter is off, the system is asked to enable it. The code below
                    // still runs, and the answer comes back through onActivityResult.
                    if (!mBluetoothAdapter.isEnabled()) {
                        Intent enableAdapter = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableAdapter,
                                0);
                    }

                    searchBT.setVisibility(View.VISIBLE);
                    // commit writes synchronously. sendMessageBT reads this flag to decide whether
                    // to warn that Bluetooth has stopped.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("lightsOnInSettings", true);
                    editor.commit();
                    areaOfBT.setVisibility(View.GONE);
                    turnOnBT.setText("Turn off lights");

                    // addPairedDevicesToList clears deviceList and refills it from the current
                    // bonds, so calling it again below gives the same contents unless the bonds
                    // change in between.
                    deviceList = new ArrayList<Map<String, String>>();
                    addPairedDevicesToList();
                    refreshList();

                    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                    filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
                    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
                    filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                    filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                    registerReceiver(bluetoothBroadcaster, filter);

                    addPairedDevicesToList();
                    // Any running scan is cancelled so that startDiscovery begins a new one. Each
                    // device found arrives as ACTION_FOUND in bluetoothBroadcaster.
                    bluetoothAdapter.cancelDiscovery();
                    bluetoothAdapter.startDiscovery();
                } else {
                    // Turning off: the flag is stored as false first, so sendMessageBT does not
                    // show its Bluetooth warning. The turn-off command is then sent through any
                    // live service, and the device is forgotten in memory and in prefs.
                    searchBT.setVisibility(View.GONE);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("lightsOnInSettings", false);
                    editor.commit();
                    areaOfBT.setVisibility(View.VISIBLE);
                    turnOnBT.setText("Turn on lights");

                    sendMessageBT(MESSAGE_TURN_OFF_WATCH);
                    SharedPreferences.Editor editor2 = prefs.edit();
                    editor2.remove("address");
                    editor2.commit();
                    address = null;
                }
            }
        });

        bluetoothList = findViewById(R.id.bluetoothList);
        Button searchButton = findViewById(R.id.searchButton);
        // Rescans only when the adapter is on. Otherwise it only asks to enable Bluetooth, and the
        // user must press again.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableAdapter = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableAdapter,
                            0);
                } else {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // The list is rebuilt from bonded devices before the scan, which drops any
                    // discovered entry from an earlier scan.
                    deviceList = new ArrayList<Map<String, String>>();
                    addPairedDevicesToList();
                    bluetoothAdapter.cancelDiscovery();
                    bluetoothAdapter.startDiscovery();
                }
            }
        });

        // A tap chooses a device. A bond is requested, the MAC is saved, and a connection is made
        // at once if the device is already bonded. If it is not, the BOND_STATE_CHANGED broadcast
        // calls connectToBT when bonding ends.
        bluetoothList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                BluetoothDevice mBluetoothDevice;
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableAdapter = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableAdapter,
                            0);
                }

                // position indexes deviceList directly, because refreshList builds the adapter
                // from this same list.
                if (deviceList!=null && !deviceList.isEmpty() && deviceList.get(position)!=null) {
                    String deviceMac = deviceList.get(position).get("macDevice");
                    Log.v("MONALISA", "DEVICE MAC = " + deviceMac);

                    mBluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceMac);

                    // The address is saved right after the bond request, before bonding finishes,
                    // because connectToBT called from the bond broadcast reads it from here or
                    // from prefs.
                    pairDevice(mBluetoothDevice);
                    address = mBluetoothDevice.getAddress();
                    prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("address", address);
                    editor.commit();

                    // The device is fetched again after createBond so that its current bond state
                    // is checked.
                    mBluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceMac);

                    if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {

                        // This matches only an entry whose flags are both "false". For example, a
                        // discovered entry {"Monalisa X", "AA:BB", "false", "false"} is marked
                        // paired. An entry already marked paired gives -1 and is left as it is.
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("nameDevice", mBluetoothDevice.getName());
                        map.put("macDevice", mBluetoothDevice.getAddress());
                        map.put("pairedDevice", "false");
                        map.put("connectedDevice", "false");
                        int idDev = deviceList.indexOf(map);

                        if (idDev > -1) {
                            deviceList.get(idDev).put("pairedDevice", "true");
                        }

                        connectToBT();
                    }
                }
            }
        });

        // A long-press disconnects. The entry marked connected is reset, the turn-off command is
        // sent, the saved address is removed and the service is stopped.
        bluetoothList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                if (deviceList!=null && !deviceList.isEmpty() && deviceList.get(position)!=null) {
                    String deviceMac = deviceList.get(position).get("macDevice");
                    String deviceName = deviceList.get(position).get("nameDevice");
                    Log.v("MONALISA", "DEVICE MAC 2 = " + deviceMac);

                    for (Map<String, String> device : deviceList) {
                        Log.v("MONALISA", "DEVICES: "
                                + device.get("nameDevice")
                                + " " + device.get("macDevice")
                                + " " + device.get("pairedDevice")
                                + " " + device.get("connectedDevice")
                        );
                    }

                    // This matches only an entry with both flags "true", meaning the one marked
                    // connected, and clears its connected flag.
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("nameDevice", deviceName);
                    map.put("macDevice", deviceMac);
                    map.put("pairedDevice", "true");
                    map.put("connectedDevice", "true");
                    int idDev = deviceList.indexOf(map);

                    if (idDev > -1) {
                        deviceList.get(idDev).put("connectedDevice", "false");
                    }

                    // Sent while mChatService still exists, since the service is stopped and
                    // nulled only at the end of this method.
                    sendMessageBT(MESSAGE_TURN_OFF_WATCH);
                    prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    SharedPreferences.Editor editor2 = prefs.edit();
                    editor2.remove("address");
                    editor2.commit();
                    address = null;

                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    bluetoothAdapter.cancelDiscovery();

                    Toast.makeText(activity, "Stop connection with " + deviceList.get(position).get("nameDevice"), Toast.LENGTH_LONG).show();
                    Log.v("MONALISA", "Stop connection with " + deviceList.get(position).get("nameDevice"));

                    refreshList();

                    if (mChatService!=null) {
                        mChatService.stop();
                        mChatService = null;
                    }
                }

                // Returning true consumes the long-press, so onItemClick is not also called for
                // it.
                return true;
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (address==null && prefs.getString("address", null)==null) {
            searchBT.setVisibility(View.GONE);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("lightsOnInSettings", false);
            editor.commit();
            areaOfBT.setVisibility(View.VISIBLE);
            turnOnBT.setText("Turn on lights");

            sendMessageBT(MESSAGE_TURN_OFF_WATCH);
            SharedPreferences.Editor editor2 = prefs.edit();
            editor2.remove("address");
            editor2.commit();
            address = null;
        }
    }

    /**
     * Handles scan results, bond changes and adapter connection changes while lights mode is on.
     */
    private final BroadcastReceiver bluetoothBroadcaster = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            String action = intent.getAction();
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            Log.v("MONALISA", "BLUETOOTHM found action = " + action);

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Holds at most one new entry, because each ACTION_FOUND carries one device.
                List<Map<String, String>> deviceListTemp = new ArrayList<Map<String, String>>();
                Log.v("MONALISA", "BLUETOOTHM action found " );
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = device.getName();
                String deviceHardwareAddress = device.getAddress();

                //DODAĆ JEŚLI TO NIE JEST NA LIŚCIE TO DODAJ
                boolean existDevice = false;
                for (Map<String, String> map : deviceList) {
                    // MACs are compared case-insensitively. A device already in the list, whether
                    // bonded or found before, is not added twice.
                    if (map.get("macDevice").equalsIgnoreCase(deviceHardwareAddress)) {
                        Log.v("MONALISA", "This device already exist in list = " + map.get("nameDevice"));
                        existDevice = true;
                    }
                }

                // Only named devices whose name contains "Monalisa" are added. A new one gets both
                // flags "false", for example {"Monalisa 2", mac, "false", "false"}. Unnamed
                // devices are skipped.
                if (!existDevice && deviceName != null && (deviceName.contains("Monalisa"))) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("nameDevice", deviceName);
                    map.put("macDevice", deviceHardwareAddress);
                    map.put("pairedDevice", "false");
                    map.put("connectedDevice", "false");
                    deviceListTemp.add(map);
                }
                deviceList.addAll(deviceListTemp);
                refreshList();

                Log.v("MONALISA", "BLUETOOTHM found device = " + deviceName + " " + deviceHardwareAddress);

                // Used only to log the device's class, type and bond state.
                BluetoothDevice mBluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceHardwareAddress);
                Log.v("MONALISA", "mBluetoothDevice = " + mBluetoothDevice.getAddress() + " "
                        + mBluetoothDevice.getName() + " " + mBluetoothDevice.getBluetoothClass() + " "
                        + mBluetoothDevice.getType() + " " + mBluetoothDevice.getBondState());
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                // Only a bond that has just finished (BONDING to BONDED) starts a connection. The
                // device in the intent is not checked; connectToBT uses whichever address was
                // saved by the last tap.
                if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("firstConnection", true);
                    editor.commit();

                    connectToBT();
                } else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED){

                    Log.v("MONALISA", "BLUETOOTHM BOND_NONE with Monalisa");

                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equalsIgnoreCase(action)) {

                Log.v("MONALISA", "BLUETOOTHM ACTION_DISCOVERY_FINISHED " + deviceList.size());
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equalsIgnoreCase(action)) {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // Any adapter connection change prompts to enable Bluetooth again if the adapter
                // is off.
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableAdapter = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableAdapter,
                            0);
                }
            }
        }
    };

    /**
     * Rebuilds deviceList from bonded devices whose names contain "Monalisa", so entries that were
     * only discovered are dropped. The list is cleared and refilled rather than replaced, so it
     * stays the same object. When no bonded device matches, the saved address is removed.
     */
    private void addPairedDevicesToList() {
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        pairedDevices = bluetoothAdapter.getBondedDevices();

        if (!pairedDevices.isEmpty()) {
            List<Map<String, String>> deviceListTemp = new ArrayList<Map<String, String>>();
            for (BluetoothDevice device : pairedDevices) {
                String deviceName = device.getName();
                String deviceHardwareAddress = device.getAddress();

                Log.v("MONALISA", "BLUETOOTHM = " + deviceName + " " + deviceHardwareAddress);

                if (deviceName != null && deviceName.contains("Monalisa")) {

                    Map<String, String> map = new HashMap<String, String>();
                    map.put("nameDevice", deviceName);
                    map.put("macDevice", deviceHardwareAddress);
                    map.put("pairedDevice", "true");
                    String mac = prefs.getString("address", null);


                    // A device is marked connected when its MAC equals the field address or the
                    // saved preference, ignoring case. For example, with address null and prefs
                    // holding "AA:BB", a bonded "aa:bb" gets "true".
                    if (address == null && mac == null) {
                        map.put("connectedDevice", "false");

                    } else if (deviceHardwareAddress.equalsIgnoreCase(address) || deviceHardwareAddress.equalsIgnoreCase(mac)) {
                        map.put("connectedDevice", "true");
                    } else {
                        map.put("connectedDevice", "false");
                    }

                    deviceListTemp.add(map);
                }
            }
            deviceList.clear();
            deviceList.addAll(deviceListTemp);

            if (deviceList.isEmpty()) {
                address = null;
                SharedPreferences.Editor editor2 = prefs.edit();
                editor2.remove("address");
                editor2.commit();
            }

            refreshList();
        } else {
            deviceList.clear();
            address = null;
            SharedPreferences.Editor editor2 = prefs.edit();
            editor2.remove("address");
            editor2.commit();
        }
    }

    /**
     * Called from onRestart. When nothing is bonded, it clears deviceList and forgets the saved
     * address. Otherwise, since every bonded device adds an entry to deviceListTemp, the existing
     * deviceList is only redrawn.
     */
    private void addPairedDevicesToListAfterRestart() {
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        pairedDevices = bluetoothAdapter.getBondedDevices();

        if (!pairedDevices.isEmpty()) {
            List<Map<String, String>> deviceListTemp = new ArrayList<Map<String, String>>();
            for (BluetoothDevice device : pairedDevices) {
                String deviceName = device.getName();
                String deviceHardwareAddress = device.getAddress();

                Log.v("MONALISA", "BLUETOOTHM = " + deviceName + " " + deviceHardwareAddress);

                Map<String, String> map = new HashMap<String, String>();
                map.put("nameDevice", deviceName);
                map.put("macDevice", deviceHardwareAddress);
                map.put("pairedDevice", "true");
                String mac = prefs.getString("address", null);

                if (address == null && mac == null) {
                    map.put("connectedDevice", "false");

                } else if (deviceHardwareAddress.equalsIgnoreCase(address) || deviceHardwareAddress.equalsIgnoreCase(mac)) {
                    map.put("connectedDevice", "true");
                } else {
                    map.put("connectedDevice", "false");
                }

                deviceListTemp.add(map);
            }

            if (deviceListTemp.isEmpty() && !deviceList.isEmpty()) {
                for (Map<String, String> map : deviceList) {
                    int idDev = deviceList.indexOf(map);
                    if (idDev > -1) {
                        map.put("connectedDevice", "false");
                        map.put("pairedDevice", "false");
                    }
                }
            }

            if (deviceListTemp.isEmpty()) {
                address = null;
                SharedPreferences.Editor editor2 = prefs.edit();
                editor2.remove("address");
                editor2.commit();
            }

        refreshList();
    } else {
        deviceList.clear();
        address = null;
        SharedPreferences.Editor editor2 = prefs.edit();
        editor2.remove("address");
        editor2.commit();
        }
    }

    /**
     * The MAC comes from the field, or from prefs when the field is null. A connection starts only
     * once the device is bonded. If it is not bonded yet, pairDevice requests the bond, and the
     * bond broadcast later calls this method again.
     */
    public void connectToBT() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Any running scan is stopped before connecting.
        bluetoothAdapter.cancelDiscovery();

        String mac = null;
        if (address !=null) {
            mac = address;
        } else {
            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            mac = prefs.getString("address", null);
        }
        Log.v("MONALISA", "DEVICE MAC sendToBlue = " + address + " " + mac);

        // After handler case 5 sets address to "", mac becomes "" and prefs are not read, so
        // nothing connects until a new tap sets an address.
        if (mac!= null && !mac.isEmpty()) {

            try {
                BluetoothDevice mBluetoothDevice = bluetoothAdapter.getRemoteDevice(mac);

                pairDevice(mBluetoothDevice);
                mBluetoothDevice = bluetoothAdapter.getRemoteDevice(mac);

                if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    // An earlier service is stopped before the new one is made, so only one
                    // connection attempt is active at a time.
                    if (mChatService!=null) {
                        mChatService.stop();
                        mChatService = null;
                    }

                    setupChat();
                    connectDevice();
                }
            } catch (IllegalArgumentException e) {
                Log.e("MONALISA", "IllegalArgumentException " + e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("MONALISA", "CONFIGURATION._ 3 onResume -" + turnOnBT.isChecked() + " ");

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Prompts again whenever the screen comes back with lights mode on but the adapter off.
        if (turnOnBT.isChecked() && !mBluetoothAdapter.isEnabled()) {
            Intent enableAdapter = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableAdapter,
                    0);
        }

        int rot = getWindowManager().getDefaultDisplay().getRotation();
        setOrientation(this, rot);

        Log.v("MONALISA", "LISTA 2 onResume: " + deviceList.size());
        // Reconnects on every resume except the first one after onCreate.
        if (!onCreateActivity) {
            connectToBT();
        } else {
            onCreateActivity = false;
        }
    }

    @Override
    protected void onRestart() {
        // onRestart runs before onResume, so the list is redrawn here before onResume's reconnect
        // attempt.
        super.onRestart();
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (turnOnBT.isChecked() && !mBluetoothAdapter.isEnabled()) {
            Intent enableAdapter = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableAdapter, 0);
        }

        Log.v("MONALISA", "LISTA 2 onRestart: " + deviceList.size());

        addPairedDevicesToListAfterRestart();
        refreshList();
    }

    /**
     * Receives state and event messages from BluetoothManagement. It is created when the activity
     * is constructed on the main thread, so it runs on that thread and can update views.
     */
    final private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            switch (msg.what) {
                case 1: // state change
                    switch (msg.arg1) {
                        case BluetoothManagement.STATE_CONNECTED:
                            Log.v("MONALISA", "ConnectBT... STATE_CONNECTED");
                            // The address is read from prefs here, not from the field.
                            address = prefs.getString("address", null);
                            if (address != null) {
                                BluetoothDevice mBluetoothDevice = bluetoothAdapter.getRemoteDevice(address);

                                for (Map<String, String> device : deviceList) {
                                    Log.v("MONALISA", "DEVICES4: "
                                            + device.get("nameDevice")
                                            + " " + device.get("macDevice")
                                            + " " + device.get("pairedDevice")
                                            + " " + device.get("connectedDevice")
                                    );
                                }

                                int idDev;

                                // First looks for the entry marked paired but not connected and
                                // marks it connected. Failing that, it looks for an entry with
                                // both flags "false" and marks both "true". The name is part of
                                // the match, so a name change breaks it.
                                idDev = findIdList(
                                        mBluetoothDevice.getName(),
                                        mBluetoothDevice.getAddress(),
                                        true,
                                        false);
                                if (idDev > -1) {
                                    deviceList.get(idDev).put("connectedDevice", "true");
                                } else {
                                    idDev = findIdList(
                                            mBluetoothDevice.getName(),
                                            mBluetoothDevice.getAddress(),
                                            false,
                                            false);

                                    if (idDev > -1) {
                                        deviceList.get(idDev).put("pairedDevice", "true");
                                        deviceList.get(idDev).put("connectedDevice", "true");
                                    }
                                }

                                // The rebuild from bonds sets connectedDevice from the saved
                                // address, so a connected device that is bonded shows as connected
                                // even when neither lookup matched.
                                addPairedDevicesToList();
                                refreshList();

                                Log.v("MONALISA", "FIRST CONNECTION!");
                                Toast.makeText(getApplicationContext(), "Success connection to " + mBluetoothDevice.getName(), Toast.LENGTH_LONG).show();

                                // Both commands go out as one write once the link is up.
                                sendMessageBT(MESSAGE_START + MESSAGE_UPDATE);
                            }

                            break;
                        case BluetoothManagement.STATE_CONNECTING:
                            Log.v("MONALISA", "ConnectBT... STATE_CONNECTING");
                            break;
                        case BluetoothManagement.STATE_LISTEN:
                            Log.v("MONALISA", "ConnectBT... STATE_LISTEN");
                            break;
                        case BluetoothManagement.STATE_NONE:
                            Log.v("MONALISA", "ConnectBT... STATE_NONE");
                            break;
                    }
                    break;
                case 3: // write
                    byte[] writeBuf = (byte[]) msg.obj;
                    // construct a string from the buffer
                    String writeMessage = new String(writeBuf);
                    Log.v("MONALISA", "ConnectBT... + " + writeMessage + " " + emptyBuffer + " " + savedLastMsg);
                    // After each reported write the service is stopped; the field keeps its
                    // reference.
                    if (mChatService != null) {
                        mChatService.stop();
                    }

                    break;
                case 4: // device name
                    Log.v("MONALISA", "ConnectBT... MESSAGE_DEVICE_NAME");

                    break;
                case 5: // toast
                    Log.v("MONALISA", "ConnectBT... MESSAGE_TOAST " + msg.getData().getString("toast"));
                    // On a failure report, the entry marked connected for the current address is
                    // reset. The toast depends on whether an address was known.
                    if (address != null && !"".equalsIgnoreCase(address)) {
                        BluetoothDevice mBluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
                        Log.v("MONALISA", "DEVICES4: "
                                + mBluetoothDevice.getName()
                                + " " + mBluetoothDevice.getAddress()
                                + " " + mBluetoothDevice.getBondState()
                                + " "
                        );

                        int idDev = findIdList(
                                mBluetoothDevice.getName(),
                                mBluetoothDevice.getAddress(),
                                true,
                                true);
                        if (idDev > -1) {
                            deviceList.get(idDev).put("connectedDevice", "false");
                        }
                        Toast.makeText(
                                getApplicationContext(),
                                "Cannot connect to lights " + mBluetoothDevice.getName(),
                                Toast.LENGTH_LONG).show();

                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                "Connection was lost. Try reconnect.",
                                Toast.LENGTH_LONG).show();
                    }
                    // Set to "" rather than null, so connectToBT on the next resume skips the
                    // connection until the user picks a device again.
                    address = "";
                    SharedPreferences.Editor editor2 = prefs.edit();
                    editor2.remove("address");
                    editor2.commit();

                    addPairedDevicesToList();
                    refreshList();
                    break;
            }
        }
    };

    /**
     * Calls BluetoothDevice.createBond through reflection. Bonding runs in the background, and its
     * result arrives as ACTION_BOND_STATE_CHANGED. Any exception is logged and ignored.
     */
    public void pairDevice(BluetoothDevice device) {
        try {
            Method method = device.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e("MONALISA", "PAIRING FAIL ", e);
        }
    }

    /**
     * Builds a new adapter over the same deviceList on every call, so list positions in the click
     * listeners line up with list indexes.
     */
    private void refreshList() {
        bluetoothList = findViewById(R.id.bluetoothList);
        LightSettingsListAdapter deviceListAdapter =
                new LightSettingsListAdapter(activity, deviceList);
        bluetoothList.setAdapter(deviceListAdapter);
        bluetoothList.invalidate();
    }

    /**
     * Returns the index of the entry whose four values all equal these. For example, ("Monalisa
     * A", "AA:BB", true, false) matches only {"Monalisa A", "AA:BB", "true", "false"}. Unlike the
     * receiver, the MAC must match exactly, case included. Returns -1 when no entry matches.
     */
    private int findIdList(String name, String mac, boolean pair, boolean connect) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("nameDevice", name);
        map.put("macDevice", mac);
        map.put("pairedDevice", String.valueOf(pair));
        map.put("connectedDevice", String.valueOf(connect));
        return deviceList.indexOf(map);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The turn-off command is sent while the service still exists, then the service is
        // stopped.
        sendMessageBT(MESSAGE_TURN_OFF_WATCH);

        if (mChatService != null) {
            mChatService.stop();
        }

        mChatService = null;

        // The receiver is registered only when lights mode is on. If it never was,
        // unregisterReceiver throws IllegalArgumentException, which is caught here.
        try {
            unregisterReceiver(bluetoothBroadcaster);

        } catch (IllegalArgumentException e) {
            Log.v("MONALISA", " unregisterReceiver(bluetoothBroadcaster) IllegalArgumentException" + e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v("MONALISA", "CONFIGURATION. _ " + requestCode + " " + resultCode + " " + data);
        if (resultCode == RESULT_CANCELED) {
            turnOnBT.setChecked(false);
        } else {
            turnOnBT.setChecked(true);
        }
    }

    /**
     * The local address hides the field, so only the saved preference is used. mChatService must
     * already exist; connectToBT calls setupChat just before this.
     */
    private void connectDevice() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String address = prefs.getString("address", null);
        if (address !=null) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Get the BluetoothDevice object
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

            // Attempt to connect to the device
            mChatService.start();
            mChatService.connect(device);
        }
    }

    private void setupChat() {
        Log.d("MONALISA", "setupChat()");

        // The handler is passed in so that connection state changes and write reports reach
        // mHandler.
        mChatService = new BluetoothManagement(mHandler);
    }

    public void sendMessageBT(String message) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Only warns when lights mode is on and the adapter is off. The write below is still tried
        // whenever a service exists.
        if (prefs.getBoolean("lightsOnInSettings", false)) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!mBluetoothAdapter.isEnabled()) {
                Toast.makeText(this,"Your bluetooth stopped working. Reconnect device in settings to turn on lights.", Toast.LENGTH_LONG).show();
            }
        }

        if (mChatService != null) {
            Log.v("MONALISA", "ConnectBT sprawdzam : /" + message + "/ /" + emptyBuffer + "/ /" + savedLastMsg);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            mChatService.write(message.getBytes());
        }
    }
}
