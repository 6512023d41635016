/*
 * Main screen that hosts MainFragment and binds XFJService between onResume and onPause. It
 * registers on XFJBus for its whole lifetime, from onCreate to onDestroy. When the Model holds no
 * paired device, it prompts the user to open DevicePickerActivity. When Model.isUsingDataGenerator
 * is set, the data generator runs only while the activity is in the foreground.
 */
package cn.calrazo.xiaofeijianglib.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

import butterknife.ButterKnife;

import cn.calrazo.xiaofeijianglib.R;
import cn.calrazo.xiaofeijianglib.fragment.MainFragment;
import cn.calrazo.xiaofeijianglib.model.Model;
import cn.calrazo.xiaofeijianglib.model.XFJData;
import cn.calrazo.xiaofeijianglib.service.XFJService;
import cn.calrazo.xiaofeijianglib.util.ClassExtensionUtil;
import cn.calrazo.xiaofeijianglib.util.XFJBus;

import hk.teldato.ble.ILBLEService;

public class XFJMainActivity extends FragmentActivity {

    private static String KEY_SETTING_VISIBILITY = "xfjmainactivity.setting.visibility";

    XFJService service;
    XFJServiceConnection serviceConnection;

    /**
     * Returns null until the binding first connects, and again after onServiceDisconnected reports
     * the service lost.
     */
    public XFJService getService() {
        return service;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XFJBus.getInstance().register(this);
        setContentView(R.layout.activity_xfjmain);
        getActionBar().setDisplayShowTitleEnabled(true);
        ButterKnife.inject(this);
        serviceConnection = new XFJServiceConnection();
        // The application context is stored on Model before the first getModel call below.
        Model.applicationContext = getApplicationContext();

        // With no stored pairing, a dialog explains this, and its OK button opens the device
        // picker on top of this screen.
        if (getModel().pairedDevice.get(this) == null) {
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setTitle(getString(R.string.no_pairdevice_title));
            ab.setMessage(getString(R.string.no_pairdevice_msg));
            ab.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    startActivity(new Intent(XFJMainActivity.this, DevicePickerActivity.class));

                }
            });
            ab.show();
        }

        // The fragment is looked up by tag so that a recreated activity reuses the restored
        // MainFragment instead of adding a second one.
        MainFragment mainFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag("MainFragment");
        if (mainFragment == null) {
            try {
                mainFragment = ClassExtensionUtil.newInstance(MainFragment.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            getSupportFragmentManager().beginTransaction().add(R.id.FragmentContainer, mainFragment, "MainFragment").commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        XFJBus.getInstance().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the bindService call in onResume. The generator is stopped here to mirror its
        // start there.
        unbindService(serviceConnection);
        if (Model.isUsingDataGenerator) {
            XFJData.Generator.getInstance().stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds on each resume. The connection callback then sets service for getService.
        bindService(ClassExtensionUtil.createIntent(getApplicationContext(), XFJService.class), serviceConnection, BIND_AUTO_CREATE);
        if (Model.isUsingDataGenerator) {
            XFJData.Generator.getInstance().start(this);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private class XFJServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            service = (XFJService) ((ILBLEService.ILBLEServiceBinder) iBinder).getService();

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;

        }

    }

    /**
     * Get model
     *
     * @return Model.
     */
    public Model getModel() {
        // Returns null if the reflective lookup throws, after printing the exception.
        Model model = null;
        try {
            model = ClassExtensionUtil.getInstance(Model.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }
}
