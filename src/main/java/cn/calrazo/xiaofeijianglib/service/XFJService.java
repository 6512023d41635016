/*
 * Runs as a foreground Bluetooth LE service that finds sensors whose advertised name is in
 * targetedDevices, connects to them, and turns each notified value into a tire warning shown in
 * its notification. Each characteristic change is parsed into XFJData and merged into the model's
 * data set. It is then posted on XFJBus as a DataUpdate and reduced to a status by updateTitle,
 * updateStatus and notifyWithStringResources. onCreate must run startForeground first: it
 * registers the stop receiver, shows the notification and reconnects the address that
 * onServiceDiscovered saved as paired.
 */
package cn.calrazo.xiaofeijianglib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import cn.calrazo.xiaofeijianglib.R;
import cn.calrazo.xiaofeijianglib.XFJApplication;
import cn.calrazo.xiaofeijianglib.activity.XFJMainActivity;
import cn.calrazo.xiaofeijianglib.model.Model;
import cn.calrazo.xiaofeijianglib.model.XFJData;
import cn.calrazo.xiaofeijianglib.util.ClassExtensionUtil;
import cn.calrazo.xiaofeijianglib.util.XFJBus;

import hk.teldato.ble.ILBLEDevice;
import hk.teldato.ble.ILBLEDeviceCharacteristic;
import hk.teldato.ble.ILBLEService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class XFJService extends ILBLEService {
	protected static final String TAG = "XFJService";
	/**
	 * Every notify call reuses the foreground notification's ID, so each status replaces the one
	 * shown instead of adding another.
	 */
	protected static final int serviceForegroundNotificationID = 1;
	
	/**
	 * onDeviceScanned keeps only devices whose advertised name equals one of these entries
	 * exactly.
	 */
	protected static final String[] targetedDevices = {
		"SPY-TPMS",
	};
	
	
	/**
	 * onServiceDiscovered enables notifications on this service and characteristic; their values
	 * arrive in onCharacteristicChange.
	 */
	protected static final String 	SERVICE_ADDRESS = "0000FFF0-0000-1000-8000-00805f9b34fb";
	protected static final String 	NOTIFY_DATA_ADDRESS = "0000FFF4-0000-1000-8000-00805f9b34fb";
	
	/**
	 * Holds addresses of matching devices seen since the last startScan, each one once.
	 */
	protected List<String> 	scanList = new ArrayList<String>();
	/**
	 * Set in onServiceDiscovered and cleared on any disconnect; haveDeviceConnected reads only
	 * this field.
	 */
	protected String 		device;		// connected device
	
	
	/**
	 * False only while notificationCallback is registered, so onDestroy and the receiver never
	 * both unregister it.
	 */
	private boolean isTerminated = true;
	
	
	
	
	@Override
	protected void onBluetoothStateChange(boolean isOn) {
	}
	
	/**
	 * Turns off the auto-reconnect flag that connectDevice turns on, then disconnects; the paired
	 * address saved in the model is left as it is.
	 */
	public void unpair(String ad) {
		Log.d(TAG, "XFJService unpair - mBLEManager.getILBLEDevice(ad): " + mBLEManager.getILBLEDevice(ad));
		ILBLEDevice d = mBLEManager.getILBLEDevice(ad);
		if (d != null) {
			d.setShouldAutoReconnect(false);
		}
		disconnectDevice(ad);
	}
	
	
	/**
	 * Uses the address saved by onServiceDiscovered; does nothing when none is saved or the
	 * manager is null.
	 */
	private void reconnectPairedDeviceIfNeeded() {
		String pairedDevice = getModel().pairedDevice.get(this);
		if (pairedDevice != null) {
			if (mBLEManager != null) {
				mBLEManager.reconnect(pairedDevice);
			}
		}
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// updates text according to language selected.
		updateStatus(getModel().currentStatus.get(this), false);
	}
	

	/**
	 * Alerts only for a real warning; the default no-warning status is shown silently.
	 */
	public void updateTitle(XFJBus.DataUpdate dataUpdate) {
		Model.TwoStingResource status = getTitleForDataUpdate(dataUpdate);
		updateStatus(status, !status.isDefaultStatus());
	}
	
	/**
	 * The reading that just arrived is checked first; if it is normal, the first warning in the
	 * whole set wins. For example, a normal front-left update while the set holds a low rear
	 * reading yields that rear warning.
	 */
	private Model.TwoStingResource getTitleForDataUpdate(XFJBus.DataUpdate dataUpdate) {
		Model.TwoStingResource noWarningString = Model.TwoStingResource.defaultStatus();
		if (dataUpdate == null || dataUpdate.dataSet == null) {
			return noWarningString;
		}
		
		Model.TwoStingResource warning;
		warning = getWarningForData(dataUpdate.updatedData);
		if (warning == null) {
			for (XFJData data : dataUpdate.dataSet.getAllValues()) {
				warning = getWarningForData(data);
				if (warning != null) {
					break;
				}
			}
		}
		return warning == null ? noWarningString : warning;
	}
	
	
	/**
	 * Returns null for a null or normal reading; otherwise res1 names the position and res2 the
	 * problem.
	 */
	private Model.TwoStingResource getWarningForData(XFJData data) {
		Model.TwoStingResource warning = null;
		if (data != null) {
			warning = new Model.TwoStingResource();
			if (data.position.equals(XFJData.TirePosition.FrontLeft)) {
				warning.res1 = R.string.A;
			}
			else if (data.position.equals(XFJData.TirePosition.FrontRight)) {
				warning.res1 = R.string.B;
			}
			else if (data.position.equals(XFJData.TirePosition.RearLeft)) {
				warning.res1 = R.string.C;
			}
			else {
				// Any position other than the three above maps to D.
				warning.res1 = R.string.D;
			}
			
			
			// A Voltage reading is always a warning; no threshold is checked.
			if (data.type.equals(XFJData.TireInfoType.Voltage)) {
				warning.res2 = R.string.tire_low_v;
			}
			else {
				// High temperature is tested before pressure, so a reading that is both hot and
				// low reports only high temperature.
				if (data.temperature > getModel().alertHighTemperature.get(this)) {
					warning.res2 = R.string.tire_high_temp;
				}
				else 
				if (getModel().comparePressureAlert(this, data.pressure) > 0) {
					warning.res2 = R.string.tire_high_pressure;
				}
				else 
				if (getModel().comparePressureAlert(this, data.pressure) < 0) {
					warning.res2 = R.string.tire_low_pressure;
				}
				else {
					// Zero from the comparison means no warning, so null lets the caller keep
					// searching.
					warning = null;
				}
			}
		}
		return warning;
	}
	
	
	
	
	
	@Override
	protected void onDeviceScanned(String address, int rssi, byte[] scanRecord) {
		super.onDeviceScanned(address, rssi, scanRecord);
		String name = getDeviceName(address);
		// getDeviceName returns an empty string for unknown addresses, so they fail the name test.
		if (!scanList.contains(address) && name != null && Arrays.asList(targetedDevices).contains(name)) {
			scanList.add(address);
			// Subscribers can read the updated list through getScannedDevices.
			XFJBus.getInstance().post(new XFJBus.DeviceScanned());
		}
	}
	
	@Override
	protected void onConnectionStateChange(String address, int newState, int status) {
		super.onConnectionStateChange(address, newState, status);
		if (newState == BluetoothGatt.STATE_DISCONNECTED) {
			device = null;
			XFJBus.getInstance().post(new XFJBus.DeviceDisconnected());
			// The one-argument updateStatus alerts, so a disconnect rings and vibrates.
			updateStatus(new Model.TwoStingResource(R.string.sensor_disconnected));
		}
	}
	
	@Override
	protected void onServiceDiscovered(String address, int status) {
		super.onServiceDiscovered(address, status);
		
		device = address;
		// Saving the address as paired is what lets reconnectPairedDeviceIfNeeded reconnect it on
		// the next start.
		getModel().pairedDevice.set(this, device);
		XFJBus.getInstance().post(new XFJBus.DeviceConnected());
		updateStatus(new Model.TwoStingResource(R.string.app_name));
		// Notifications are enabled last, after connection state and status are published.
		mBLEManager.notifyCharacteristic(address, SERVICE_ADDRESS, NOTIFY_DATA_ADDRESS, true);
	}
	
	
	@Override
	public void onCharacteristicChange(String address, ILBLEDeviceCharacteristic characteristic) {
		super.onCharacteristicChange(address, characteristic);
		Log.d(TAG, "XFJService onCharacteristicChange - address: " + address);
			byte[] value = characteristic.value;
			
			XFJData currentData = XFJData.parse(value);
			// Values that XFJData.parse cannot read are dropped without any event.
			if (currentData == null) {
				return;
			}
			XFJData.Set dataSet = getModel().mergeWithCurrentDataSet(this, currentData);
			Log.d(TAG, "XFJService onCharacteristicChange - dataSet: " + dataSet);
			XFJBus.DataUpdate dataUpdate = new XFJBus.DataUpdate(currentData, dataSet);
			XFJBus.getInstance().post(dataUpdate);
			updateTitle(dataUpdate);
	}
	
	
	@Override
	public boolean connectDevice(String address) {
		boolean haveConnected = super.connectDevice(address);
		// Auto-reconnect is enabled only when the base connect reports success.
		if (haveConnected) {
			mBLEManager.getILBLEDevice(address).setShouldAutoReconnect(true);
		}
		return haveConnected;
	}
	
	
	
	
	public String getDeviceName(String ad) {
		ILBLEDevice device = mBLEManager.getILBLEDevice(ad);
		return device == null? "" : device.getName();
	}
	
	public boolean haveDeviceConnected() {
		return device != null;
	}
	
	
	
	/**
	 * Puts the paired address first even if this scan did not see it. With pair X and scans [Y,
	 * Z], the result is [X, Y, Z]; with scans [X, Y], it is [X, Y].
	 */
	public List<String> getScannedDevices() {
		List<String> deviceList = new ArrayList<String>();
		String pairedDevice = getModel().pairedDevice.get(this);
		if (pairedDevice != null && !scanList.contains(pairedDevice)) {
			deviceList.add(pairedDevice);
		}
		deviceList.addAll(scanList);
		return deviceList;
	}
	
	
	@Override
	public void startScan() {
		// Clearing first makes the list reflect only the new scan.
		scanList.clear();
		super.startScan();
	}
	
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		startForeground();
	}
	
	/**
	 * Releases the stop receiver when the service ends by another way than the stop broadcast.
	 */
	@Override
	public void onDestroy() {
		// isTerminated is set before unregistering, matching the receiver's stop path.
		if (!isTerminated) {
			isTerminated = true;
			unregisterReceiver(notificationCallback);
		}
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "XFJService onBind - : ");
		return super.onBind(intent);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "XFJService onUnbind - : ");
		return super.onUnbind(intent);
	}
	
	/**
	 * The empty placeholder notification satisfies startForeground and is replaced right away
	 * under the same ID by the silent disconnected status.
	 */
	public void startForeground() {
		isTerminated = false;
		IntentFilter filter = new IntentFilter(BROADCAST_STOP_NOTIFICATION);
		registerReceiver(notificationCallback, filter);
	
		startForeground(serviceForegroundNotificationID, 
				new NotificationCompat.Builder(this).build());
		
		updateStatus(new Model.TwoStingResource(R.string.sensor_disconnected), false);
		reconnectPairedDeviceIfNeeded();
	}
	
	
	
	
	/**
	 * Always alerts.
	 */
	public void updateStatus(Model.TwoStingResource statusRes) {
		updateStatus(statusRes, true);
	}
	
	public void updateStatus(Model.TwoStingResource statusRes, boolean needAlert) {
		// The model keeps the status so onConfigurationChanged can render it again.
		getModel().currentStatus.set(this, statusRes);
		notifyWithStringResources(statusRes, needAlert);
	}
	
	
	private void notifyWithStringResources(Model.TwoStingResource res, boolean needAlert) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(serviceForegroundNotificationID, getNotification(res.toString(this), needAlert));

		// Bus subscribers get the same status that the notification shows.
		XFJBus.getInstance().post(new XFJBus.StatusUpdate(res));
	}
	
	/**
	 * Action of the close button's broadcast and of notificationCallback's filter.
	 */
	private static final String BROADCAST_STOP_NOTIFICATION = "BROADCAST_STOP_NOTIFICATION";
	
	/**
	 * Tapping opens XFJMainActivity in a fresh task. The text is the time and the message: at 9:05
	 * it reads "09:05 - msg".
	 */
	private Notification getNotification(String msg, 
			boolean needAlert) {
		Log.d(TAG, "XFJService getNotification - msg: " + msg);
		Intent notificationIntent = new Intent(this, XFJMainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
				Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
		PendingIntent contentIntent = PendingIntent
				.getActivity(this, 0, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notif_samicoremote);
		
		NotificationCompat.Builder nb = new NotificationCompat.Builder(this);
		nb.setContent(rv);
		nb.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
		nb.setSmallIcon(R.drawable.ic_launcher);
		nb.setContentIntent(contentIntent);
		
		Calendar time = Calendar.getInstance();
		rv.setViewVisibility(R.id.notif_close, View.INVISIBLE);
		// Clicking this view broadcasts BROADCAST_STOP_NOTIFICATION to notificationCallback.
		rv.setOnClickPendingIntent(R.id.notif_close, PendingIntent.getBroadcast(this, 0, new Intent(BROADCAST_STOP_NOTIFICATION), 0));
		rv.setTextViewText(R.id.notif_title, getString(R.string.app_name));
		rv.setTextViewText(R.id.notif_content, String.format("%02d:%02d", 
				time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE))+" - " + msg);
		
		
		 if (needAlert) {
			 nb.setTicker(getString(R.string.app_name) + " - " + msg);
			 nb.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			 // Android reads this as off/on durations in milliseconds: wait 50, buzz 50, wait 50,
			 // buzz 50.
			 nb.setVibrate(new long[] {50, 50, 50, 50});
			 
			 //Wake the screen
			 PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			 boolean isScreenOn = pm.isScreenOn();
			 if(!isScreenOn)
			 {
				// Each lock is acquired with a 10000 ms timeout, so it releases itself.
				pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock").acquire(10000); 
				pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock").acquire(10000);
			 }
		 }
		 
		 return nb.build();
	}
	
	

	
	
	/**
	 * Stops the service only when the app is in the background; otherwise the broadcast is
	 * ignored. isTerminated is set first so the resulting onDestroy does not unregister again.
	 */
	private final BroadcastReceiver notificationCallback = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.d(TAG, "onReceive - intent.getAction(): " + intent.getAction());
        	if (intent.getAction().equals(BROADCAST_STOP_NOTIFICATION) && XFJApplication.isIsAppBackground()) {
    			isTerminated = true;
    			getModel().isSettingShown.set(context, false);
    			unregisterReceiver(notificationCallback);
                stopForeground(true);
    			stopSelf();
    		}
        }
    };
	
	
	
	/**
	 * With no arguments, ClassExtensionUtil.getInstance gets an empty array and calls a
	 * no-argument static getInstance of Model or its extension class; on failure this prints the
	 * trace and returns null.
	 */
	public Model getModel() {
		Model model = null;
		try {
			model = ClassExtensionUtil.getInstance(Model.class);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}
	
	
}
