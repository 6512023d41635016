/*
 * Provides a single Otto bus shared by the app, plus the event classes that XFJService posts on it
 * for scan, connection, data and status changes.
 */
package cn.calrazo.xiaofeijianglib.util;

import cn.calrazo.xiaofeijianglib.model.Model;
import cn.calrazo.xiaofeijianglib.model.XFJData;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class XFJBus extends Bus {
	/**
	 * Created once at class load with ThreadEnforcer.MAIN, so Otto throws if it is used off the
	 * main thread.
	 */
	private static XFJBus instance = new XFJBus(ThreadEnforcer.MAIN);
	
	public synchronized static XFJBus getInstance() {
		return instance;
	}
	
	private XFJBus(ThreadEnforcer enforcer) {
		super(enforcer);
	}
	
	public static class SettingChanged {
		
	}
	
	public static class StatusUpdate {
		public final Model.TwoStingResource statusRes;
		public StatusUpdate(Model.TwoStingResource statusRes) {
			this.statusRes = statusRes;
		}
	}
	
	public static class DeviceDisconnected {
	}
	
	public static class DeviceConnected {
	}
	
	public static class DeviceScanned {
	}
	
	/**
	 * updatedData is the new reading; dataSet is the merged set that includes it.
	 */
	public static class DataUpdate {
		public final XFJData updatedData;
		public final XFJData.Set dataSet;
		public DataUpdate(XFJData data, XFJData.Set dataSet) {
			this.updatedData = data;
			this.dataSet = dataSet;
		}
	}
	
}
