/*
 * Lists the BLE devices found by the bound XFJService and lets the user pair or unpair one.
 * onResume checks Bluetooth, builds the adapter, binds the service and registers on XFJBus. Once
 * the service connects it starts scanning, and bus events then refresh the list, close the
 * activity on connect, or finish a deferred connect after a disconnect. Pairing a new device while
 * another paired device is still connected stores the new address in pendingPairAddress until the
 * old device's disconnect event arrives. onPause undoes the bus registration, the scan and the
 * binding.
 */
package cn.calrazo.xiaofeijianglib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.calrazo.xiaofeijianglib.R;
import cn.calrazo.xiaofeijianglib.model.Model;
import cn.calrazo.xiaofeijianglib.service.XFJService;
import cn.calrazo.xiaofeijianglib.util.ClassExtensionUtil;
import cn.calrazo.xiaofeijianglib.util.XFJBus;

import com.squareup.otto.Subscribe;

import hk.teldato.ble.ILBLEManager;
import hk.teldato.ble.ILBLEService;

import java.util.ArrayList;
import java.util.List;

/**
 * DevicePickerActivity is pop up when user open application at first time. User can pair with sensor here.
 */
public class DevicePickerActivity extends Activity {
    private static final String TAG = "DevicePickerActivity";
    private AlertDialog alertDialog;
    private AlertDialog progressDialog;
    private ViewGroup progressDialogView;
    private XFJService service;
    private DeviceListAdapter adapter;
    private Handler handler;
    /**
     * Address to connect to once the current device reports disconnected. It is set when switching
     * the pairing away from a device that is still connected, and used once.
     */
    private String pendingPairAddress;
    /**
     * Whether onResume bound the service, so that onPause unbinds it even before it connected.
     */
    private boolean bound;

    @Subscribe
    public void onDeviceScanned(XFJBus.DeviceScanned e) {
        // The overridden notifyDataSetChanged re-reads the service's scan list, so each scan event
        // shows the latest devices.
        adapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onDeviceConnected(XFJBus.DeviceConnected e) {
        // Device connected, close this activity.
        finish();
    }

    @Subscribe
    public void onDeviceDisconnected(XFJBus.DeviceDisconnected e) {
        // Disconnect state.
        adapter.notifyDataSetChanged();
        // This completes the switch started by a pair click: the old device has now dropped, so
        // the new one is connected. Clearing the field keeps later disconnects from reconnecting
        // it again.
        if (pendingPairAddress != null) {
            service.connectDevice(pendingPairAddress, true);
            pendingPairAddress = null;
        }
    }

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "DevicePickerActivity onServiceConnected - : ");
            // The binder is expected to be an ILBLEServiceBinder whose service is an XFJService.
            // Scanning begins only here because the service is not reachable before this point.
            // The refresh swaps the adapter's list, which may still be empty, for the service's
            // list.
            service = (XFJService) ((ILBLEService.ILBLEServiceBinder) iBinder).getService();
            service.startScan();
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "DevicePickerActivity onServiceDisconnected - : ");
            service = null;
        }
    };

    protected void onResume() {
        super.onResume();
        // With Bluetooth off, only the alert is shown: no adapter is built and nothing is bound.
        // The bus registration below still runs.
        if (!ILBLEManager.isBtEnabled(this))
            showBluetoothEnableAlert();
        else {
            if (ILBLEManager.isLeSupported(this)) {
                ListView deviceList = (ListView) findViewById(R.id.DeviceList);
                adapter = new DeviceListAdapter();
                deviceList.setAdapter(adapter);
                handler = new Handler();
                // bindService's result is kept so that onPause unbinds exactly when a binding was
                // requested.
                bound = bindService(ClassExtensionUtil.createIntent(getApplicationContext(), XFJService.class), conn, BIND_AUTO_CREATE);
            }
        }
        XFJBus.getInstance().register(this);
    }

    protected void onPause() {
        super.onPause();
        XFJBus.getInstance().unregister(this);
        // Scanning stops only if the service connected, because service is set only in
        // onServiceConnected. The binding is released whenever onResume made one.
        if (service != null) {
            service.stopScan();
        }
        if (bound) {
            unbindService(conn);
            bound = false;
        }
    }

    private void showBluetoothEnableAlert() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setCancelable(false);
        ab.setMessage(R.string.bluetooth_not_enabled);
        ab.setPositiveButton(getString(R.string.setting), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The picker closes and the user is sent to the system Bluetooth settings screen.
                DevicePickerActivity.this.finish();
                Intent intentBluetooth = new Intent();
                intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intentBluetooth);
            }
        });
        ab.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        ab.create().show();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_picker);
        getActionBar().setTitle(getString(R.string.sensor));

        // The alert only offers cancel, which finishes the activity. onResume repeats the LE
        // check, so nothing is bound on such a device.
        if (!ILBLEManager.isLeSupported(this)) {
            // Handle device that does not support BLE.
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setCancelable(false);
            ab.setMessage("BLE not supported");
            ab.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            ab.create().show();
        }
    }

    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed before the superclass call.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        super.onDestroy();
    }

    class DeviceListAdapter extends BaseAdapter {
        /**
         * The list starts empty, so getCount returns 0 until the service supplies its list.
         */
        List<String> scannedDevices = new ArrayList<String>();

        DeviceListAdapter() {
            if (service != null) {
                // The service is only non-null here if it is still set from an earlier connection.
                // Otherwise the list is filled later by notifyDataSetChanged.
                scannedDevices = service.getScannedDevices();
            }
        }

        /**
         * Every refresh, whether from a bus event, a click or the service connecting, takes the
         * service's current list first. While the service is null, the previous list is kept.
         */
        public void notifyDataSetChanged() {
            if (service != null) {
                scannedDevices = service.getScannedDevices();
            }
            super.notifyDataSetChanged();
        }

        public int getCount() {
            return scannedDevices.size();
        }

        public Object getItem(int i) {
            return scannedDevices.get(i);
        }

        public long getItemId(int i) {
            // All rows report id 0. The adapter does not claim stable ids, so the list does not
            // rely on these values.
            return 0;
        }

        public View getView(int i, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // New rows are inflated once, and their child views are cached in a ViewHolder tag.
            // Recycled rows reuse that holder instead of searching the view tree again.
            if (convertView == null) {
                convertView = LayoutInflater.from(DevicePickerActivity.this).inflate(R.layout.cell_devicelist, null);
                vh = new ViewHolder();
                vh.address = (TextView) convertView.findViewById(R.id.Text_DeviceInfo);
                vh.state = (TextView) convertView.findViewById(R.id.Text_DeviceState);
                vh.pair = (Button) convertView.findViewById(R.id.Button_Pair);
                vh.close = (Button) convertView.findViewById(R.id.Button_Close);
                convertView.setTag(vh);
            } else vh = (ViewHolder) convertView.getTag();

            // Show state
            final String address = (String) getItem(i);
            String name = service.getDeviceName(address);
            boolean isPaired = false;

            // A row counts as paired only when its address equals the address stored in the Model.
            // With no stored address, every row is unpaired.
            String pairedAddress = getModel().pairedDevice.get(DevicePickerActivity.this);
            if (pairedAddress != null) {
                isPaired = pairedAddress.equals(address);
            }
            final boolean deviceIsPaired = isPaired;

            vh.address.setText(name + "\n(" + address + ")");
            // Shows connected only when this row is the paired one and the service reports a
            // connected device. For example, if A is paired and connected, row A reads connected
            // and row B reads disconnected.
            vh.state.setText(isPaired && service.haveDeviceConnected() ? R.string.connected : R.string.disconnected);
            vh.pair.setEnabled(true);
            vh.pair.setText(isPaired ? R.string.unpair : R.string.pair);
            final ViewHolder holder = vh;
            // The listener is replaced on every bind, so a recycled row acts on its current
            // address and paired state.
            vh.pair.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button stays disabled after a tap to block repeat taps. It is re-enabled
                    // only when the row is rebound.
                    holder.pair.setEnabled(false);
                    service.stopScan();
                    if (!deviceIsPaired) {
                        // Connect device

                        final Runnable mShowCancelButtonRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog.isShowing()) {
                                    Button cancelBtn = (Button) progressDialogView.findViewById(R.id.Button_ConnectionCancel);
                                    cancelBtn.setVisibility(View.VISIBLE);
                                    cancelBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            progressDialog.cancel();
                                        }
                                    });
                                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            service.disconnectDevice(address);
                                            DeviceListAdapter.this.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        };

                        // Back presses and outside touches cannot close this dialog, so only the
                        // delayed cancel button can cancel it. Any dismissal removes the pending
                        // runnable, so it never runs against a closed dialog.
                        progressDialog = new AlertDialog.Builder(DevicePickerActivity.this).create();
                        progressDialogView = (ViewGroup) LayoutInflater.from(DevicePickerActivity.this).inflate(R.layout.dialog_connect_device, null);
                        progressDialog.setView(progressDialogView);
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                handler.removeCallbacks(mShowCancelButtonRunnable);
                            }
                        });
                        progressDialog.show();
                        handler.postDelayed(mShowCancelButtonRunnable, 5000);

                        String paired = Model.getInstance().pairedDevice.get(DevicePickerActivity.this);
                        if (paired != null) {
                            // need first unpair, then connect.
                            getModel().pairedDevice.set(DevicePickerActivity.this, null);
                            // Example: A is paired and connected, and the user taps B. The stored
                            // pairing is cleared, pendingPairAddress becomes B and A is unpaired;
                            // onDeviceDisconnected later connects B. If A is paired but not
                            // connected, B is connected at once.
                            boolean needPendingConnection = service.haveDeviceConnected();
                            pendingPairAddress = needPendingConnection ? address : null;
                            service.unpair(paired);
                            if (!needPendingConnection) {
                                service.connectDevice(address, true);
                            }
                        } else service.connectDevice(address, true);
                    } else {
                        // Disconnect and unpair device
                        Model.getInstance().pairedDevice.set(DevicePickerActivity.this, null);
                        service.unpair(address);
                        DeviceListAdapter.this.notifyDataSetChanged();
                    }
                }
            });

            // The close button is hidden, but its listener is still attached on every bind.
            vh.close.setVisibility(View.GONE);
            vh.close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (service != null) {
                        service.disconnectDevice(address);
                    }
                }
            });

            return convertView;
        }
    }

    private static class ViewHolder {
        private TextView address;
        private TextView state;
        private Button pair;
        private Button close;
    }

    /**
     * Get model
     *
     * @return Model.
     */
    public Model getModel() {
        // getModel returns null if the reflective lookup throws. The exception is only printed.
        Model model = null;
        try {
            model = ClassExtensionUtil.getInstance(Model.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }
}
