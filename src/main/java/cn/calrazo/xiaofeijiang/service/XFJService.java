/*
 * Bluetooth LE service, built on ILBLEService, that stays in the foreground and turns tire sensor
 * notifications into status notifications. onDeviceScanned collects devices whose name matches the
 * target list. Once services are discovered, it stores the address as the paired device and
 * enables notifications on the data characteristic. Each characteristic change is parsed, merged
 * into the model's data set, posted on XFJBus and checked for warnings. The result is saved in
 * Model.currentStatus and shown in a custom notification under one fixed ID, with sound, vibration
 * and wake-up when alerting. isTerminated tracks whether the stop receiver is registered, so
 * onDestroy and the stop broadcast unregister it only once.
 */
package cn.calrazo.xiaofeijiang.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import cn.calrazo.xiaofeijiang.R;
import cn.calrazo.xiaofeijianglib.XFJApplication;
import cn.calrazo.xiaofeijianglib.activity.XFJMainActivity;
import cn.calrazo.xiaofeijianglib.model.Model;
import cn.calrazo.xiaofeijianglib.model.XFJData;
import cn.calrazo.xiaofeijianglib.util.XFJBus;

import hk.teldato.ble.ILBLEDevice;
import hk.teldato.ble.ILBLEDeviceCharacteristic;
import hk.teldato.ble.ILBLEService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class XFJService extends ILBLEService
{

    private static final String TAG = "XFJService";

    /**
     * The GATT service and characteristic whose notifications carry the 3-byte frames that
     * XFJData.parse reads.
     */
    private static final String SERVICE_ADDRESS = "0000FFF0-0000-1000-8000-00805f9b34fb";
    private static final String NOTIFY_DATA_ADDRESS = "0000FFF4-0000-1000-8000-00805f9b34fb";

    /**
     * onDeviceScanned keeps only devices whose advertised name equals one of these exactly.
     */
    private static final String[] targetedDevices = new String[]
    { "SPY-TPMS" };

    private static final String BROADCAST_STOP_NOTIFICATION = "BROADCAST_STOP_NOTIFICATION";
    /**
     * Shared by startForeground and every notify call, so each status update replaces the
     * foreground notification instead of adding one.
     */
    private static final int serviceForegroundNotificationID = 1;

    /**
     * Set in onServiceDiscovered and cleared on disconnect; haveDeviceConnected reads it.
     */
    private String device; // connected device's address

    private List<String> scanList = new ArrayList<String>(); // scanned devices

    /**
     * Starts true because the receiver is only registered in startForeground; unregistering a
     * receiver that is not registered throws, which this flag prevents.
     */
    private boolean isTerminated = true;

    @Override
    protected void onBluetoothStateChange(boolean enabled)
    {
    }
    
    
    
    /**
     * Turns off the auto-reconnect that connectDevice turned on, then disconnects. The address
     * saved in Model.pairedDevice is left in place, so reconnectPairedDeviceIfNeeded still uses it
     * on the next startForeground.
     */
    public void unpair(String address)
    {
        Log.d(TAG, "XFJService unpair - mBLEManager.getILBLEDevice(ad): " + mBLEManager.getILBLEDevice(address));
    	ILBLEDevice device = mBLEManager.getILBLEDevice(address);
        if (device != null)
        {
        	device.setShouldAutoReconnect(false);
		}
		disconnectDevice(address);
    }

    /**
     * Uses the address that onServiceDiscovered saved; does nothing when none is saved or the
     * manager is not available yet.
     */
    private void reconnectPairedDeviceIfNeeded()
    {
        String pairedDevice = Model.getInstance().pairedDevice.get(this);
        if (pairedDevice != null && mBLEManager != null)
        {
            mBLEManager.reconnect(pairedDevice);
        }
    }

    private final BroadcastReceiver notificationCallback = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	
        	Log.d(TAG, "onReceive - intent.getAction(): " + intent.getAction());
        	
            // The close action only takes effect while the app is in the background. isTerminated
            // is set before unregistering so the later onDestroy does not unregister the receiver
            // a second time.
            if (intent.getAction().equals(BROADCAST_STOP_NOTIFICATION) && XFJApplication.isIsAppBackground())
            {
                isTerminated = true;
                Model.getInstance().isSettingShown.set(context, false);
                unregisterReceiver(notificationCallback);

                stopForeground(true);
                stopSelf();
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the notification from the saved status without sound or vibration.
        updateStatus(Model.getInstance().currentStatus.get(this), false);
    }

    private void updateTitle(XFJBus.DataUpdate dataUpdate)
    {
        Model.TwoStingResource resource = getTitleForDataUpdate(dataUpdate);
        // Sound, vibration and wake-up happen only when a warning was found, not for the default
        // status.
        updateStatus(resource, !resource.isDefaultStatus());
    }

    /**
     * Priority: a warning for the tire in this update wins. Otherwise the first warning found
     * while iterating the merged set is used, in HashMap order. Otherwise the default status is
     * returned. For example, a normal FrontLeft update while RearRight is low still yields the
     * RearRight warning.
     */
    private Model.TwoStingResource getTitleForDataUpdate(XFJBus.DataUpdate update)
    {
        Model.TwoStingResource noWarning = Model.TwoStingResource.defaultStatus();
        Model.TwoStingResource result = noWarning;
        if (update == null || update.dataSet == null)
        {
            return result;
        }

        result = getWarningForData(update.updatedData);

        if (result == null)
        {
            for (XFJData data : update.dataSet.getAllValues())
            {
                result = getWarningForData(data);
                if (result != null)
                {
                    break;
                }
            }
        }

        if (result == null)
        {
            result = noWarning;
        }
        return result;
    }

    /**
     * Picks one of four position strings for res1, then the first matching check for res2. Any
     * Voltage-type reading counts as low voltage, whatever its value. Next come temperature above
     * alertHighTemperature, then pressure above or below the alert range by the sign of
     * comparePressureAlert. Null means no warning. For example, 80 degrees with a threshold of 70
     * reports high temperature even if pressure is also out of range.
     */
    private Model.TwoStingResource getWarningForData(XFJData data)
    {
        if (data == null)
        {
            return null;
        }

        Model.TwoStingResource result = new Model.TwoStingResource();

        if (data.position.equals(XFJData.TirePosition.FrontLeft))
        {
            result.res1 = R.string.A;
        }
        else
            if (data.position.equals(XFJData.TirePosition.FrontRight))
            {
                result.res1 = R.string.B;
            }
            else
                if (data.position.equals(XFJData.TirePosition.RearLeft))
                {
                    result.res1 = R.string.C;
                }
                else
                {
                    result.res1 = R.string.D;
                }

        if (data.type.equals(XFJData.TireInfoType.Voltage))
        {
            result.res2 = R.string.tire_low_v;
        }
        else
            if (data.temperature > Model.getInstance().alertHighTemperature.get(this).intValue())
            {
                result.res2 = R.string.tire_high_temp;
            }
            else
                if (Model.getInstance().comparePressureAlert(this, data.pressure) > 0)
                {
                    result.res2 = R.string.tire_high_pressure;
                }
                else
                    if (Model.getInstance().comparePressureAlert(this, data.pressure) < 0)
                    {
                        result.res2 = R.string.tire_low_pressure;
                    }
                    else
                    {
                        result = null;
                    }
        return result;
    }

    @Override
    protected void onDeviceScanned(String address, int rssi, byte[] scanRecord)
    {
        super.onDeviceScanned(address, rssi, scanRecord);
        String deviceName = getDeviceName(address);
        // getDeviceName returns "" for unknown addresses, which never matches a target name. Each
        // address is posted only once until startScan clears the list.
        if (!scanList.contains(address) && deviceName != null && Arrays.asList(targetedDevices).contains(deviceName))
        {
            scanList.add(address);
            XFJBus.getInstance().post(new XFJBus.DeviceScanned());
        }
    }

    @Override
    protected void onConnectionStateChange(String address, int newState, int status)
    {
        super.onConnectionStateChange(address, newState, status);
        // Every disconnect clears the connected address and alerts the user, because the
        // one-argument updateStatus always alerts.
        if (newState == BluetoothProfile.STATE_DISCONNECTED)
        {
            device = null;
            XFJBus.getInstance().post(new XFJBus.DeviceDisconnected());
            updateStatus(new Model.TwoStingResource(R.string.sensor_disconnected));
        }
    }

    /**
     * Service discovery, not the raw connection, counts as connected here. It saves the address as
     * paired, posts the event and shows the app name status, then enables notifications so frames
     * start reaching onCharacteristicChange.
     */
    @Override
    protected void onServiceDiscovered(String address, int status)
    {
        super.onServiceDiscovered(address, status);
        device = address;

        Model.getInstance().pairedDevice.set(this, device);

        XFJBus.getInstance().post(new XFJBus.DeviceConnected());
        updateStatus(new Model.TwoStingResource(R.string.app_name));

        // notify changes indication
        mBLEManager.notifyCharacteristic(address, SERVICE_ADDRESS, NOTIFY_DATA_ADDRESS, true);

    }

    @Override
    protected void onCharacteristicChange(String address, ILBLEDeviceCharacteristic characteristic)
    {
        super.onCharacteristicChange(address, characteristic);
        Log.d(TAG, "XFJService onCharacteristicChange - address: " + address);
        
        byte[] bytes = characteristic.value;
        XFJData data = XFJData.parse(bytes);
        // Frames rejected by parse (too short or with an out-of-range header) are dropped without
        // any bus post or status change.
        if (data == null)
        {
            return;
        }
        // The model merges the new reading into the stored set. The DataUpdate carries both, so
        // getTitleForDataUpdate can check the new reading first.
        XFJData.Set dataSet = Model.getInstance().mergeWithCurrentDataSet(this, data);
        Log.d(TAG, "XFJService onCharacteristicChange - dataSet: " + dataSet);
        
        XFJBus.DataUpdate dataUpdate = new XFJBus.DataUpdate(data, dataSet);
        XFJBus.getInstance().post(dataUpdate);

        updateTitle(dataUpdate);
    }

    @Override
    public boolean connectDevice(String address)
    {
        // Auto-reconnect is enabled only when the base connect reports success.
        boolean result = super.connectDevice(address);
        if (result)
        {
        	mBLEManager.getILBLEDevice(address).setShouldAutoReconnect(true);
        }
        return result;
    }

    public String getDeviceName(String address)
    {
        ILBLEDevice device = mBLEManager.getILBLEDevice(address);
        if (device == null)
        {
            return "";
        }
        return device.getName();
    }

    public boolean haveDeviceConnected()
    {
        return device != null;
    }

    /**
     * Get scanned devices
     * 
     * @return a list of devices MAC(String)
     */
    public List<String> getScannedDevices()
    {
        // The saved paired address is put first when this scan has not seen it, so it can still be
        // chosen. For example, paired X plus scanned [Y] gives [X, Y], and scanned [Y, X] stays
        // [Y, X].
        List<String> result = new ArrayList<String>();
        String pairedAddress = Model.getInstance().pairedDevice.get(this);
        if (pairedAddress != null && !scanList.contains(pairedAddress))
        {
            result.add(pairedAddress);
        }
        result.addAll(scanList);
        return result;
    }

    @Override
    public void startScan()
    {
        // Clearing lets devices seen in an earlier scan be posted again.
        scanList.clear();
        super.startScan();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Enters the foreground as soon as the service is created, which also registers the stop
        // receiver and starts reconnecting.
        startForeground();
    }

    /**
     * Releases the stop receiver when the service ends by another way than the stop broadcast.
     */
    @Override
    public void onDestroy()
    {
        if (!isTerminated)
        {
            isTerminated = true;
            unregisterReceiver(notificationCallback);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d(TAG, "XFJService onBind - : ");
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.d(TAG, "XFJService onUnbind - : ");
        return super.onUnbind(intent);
    }

    public void startForeground()
    {
        // Set before registering so onDestroy knows the receiver needs unregistering.
        isTerminated = false;

        // register intent filter for notification callback
        IntentFilter intentFilter = new IntentFilter(BROADCAST_STOP_NOTIFICATION);
        registerReceiver(notificationCallback, intentFilter);

        // An empty notification is enough to enter the foreground; updateStatus below replaces it
        // through the same ID.
        Notification notification = new NotificationCompat.Builder(this).build();

        startForeground(serviceForegroundNotificationID, notification);

        updateStatus(new Model.TwoStingResource(R.string.sensor_disconnected), false);

        // reconnect paired device if needed
        reconnectPairedDeviceIfNeeded();
    }

    public void updateStatus(Model.TwoStingResource status)
    {
        // Always alerts; callers that must stay quiet use the two-argument form.
        updateStatus(status, true);
    }

    public void updateStatus(Model.TwoStingResource status, boolean alert)
    {
        // save status
        Model.getInstance().currentStatus.set(this, status);
        notifyWithStringResources(status, alert);
    }

    private void notifyWithStringResources(Model.TwoStingResource status, boolean alertUser)
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(serviceForegroundNotificationID,
                getNotification(status.toString(this), alertUser));

        // Sends the same status to in-app listeners, in addition to the notification.
        XFJBus.getInstance().post(new XFJBus.StatusUpdate(status));
    }

    private Notification getNotification(String status, boolean alertUser)
    {
    	Log.d(TAG, "XFJService getNotification - msg: " + status);

        // call the activity
        Intent notifyIntent = new Intent(this, XFJMainActivity.class);
        // Tapping the notification opens the main activity in a new task and clears any existing
        // one.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent each time the
        // notification is rebuilt.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // remote view
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notif_samicoremote);

        // setup the builder
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this);
        nb.setContent(rv);
        nb.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        nb.setSmallIcon(R.drawable.ic_launcher);
        nb.setContentIntent(resultPendingIntent);

        Calendar now = Calendar.getInstance();

        rv.setViewVisibility(R.id.notif_close, View.INVISIBLE);

        // A click on notif_close sends the stop broadcast that notificationCallback handles.
        PendingIntent intentCloseSensor = PendingIntent.getBroadcast(this, 0, new Intent(BROADCAST_STOP_NOTIFICATION),
                0);
        rv.setOnClickPendingIntent(R.id.notif_close, intentCloseSensor);

        rv.setTextViewText(R.id.notif_title, getString(R.string.app_name));
        // Content is the build time followed by the status, e.g. "09:05 - " plus the status text.
        rv.setTextViewText(R.id.notif_content, String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))
                + " - " + status);

        if (alertUser)
        {
            nb.setTicker(getString(R.string.app_name) + " - " + status);
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            nb.setSound(notificationSound);
            // Waits 50 ms, vibrates 50 ms, waits 50 ms, vibrates 50 ms.
            nb.setVibrate(new long[]
            { 50, 50, 50, 50 });

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            boolean screenOn = powerManager.isScreenOn();

            // With the screen off, the full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen
            // on and the partial lock keeps the CPU running. Both are acquired with a 10000 ms
            // timeout, so they release themselves.
            if (!screenOn)
            {
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "MyLock");
                wakeLock.acquire(10000);
                
                PowerManager.WakeLock wakeLock1 = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
                wakeLock1.acquire(10000);
            }
        }

        return nb.build();
    }

}
