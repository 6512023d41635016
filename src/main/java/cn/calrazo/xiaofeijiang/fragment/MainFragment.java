/*
 * Shows pressure, temperature and warning state for four tire slots, taking values from the stored
 * data set in Model and from bus events. Views are bound in onCreateView and released in
 * onDestroyView, but the fragment stays registered on the bus from onCreate to onDestroy. Data and
 * setting events can therefore arrive with no view, which is why those handlers check getView
 * first. The Reset menu item is shown only when a stored data set exists and no device is
 * connected. Connect and disconnect events keep it in step with that rule.
 */
package cn.calrazo.xiaofeijiang.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;

import cn.calrazo.xiaofeijiang.R;
import cn.calrazo.xiaofeijianglib.activity.XFJMainActivity;
import cn.calrazo.xiaofeijiang.model.Model;
import cn.calrazo.xiaofeijianglib.model.XFJData;
import cn.calrazo.xiaofeijianglib.service.XFJService;
import cn.calrazo.xiaofeijianglib.util.XFJBus;

import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.List;

public class MainFragment extends XFJFragment {

    @InjectView(R.id.ImageView_Temp1)
    ImageView ivTemp1;
    @InjectView(R.id.ImageView_Temp2)
    ImageView ivTemp2;
    @InjectView(R.id.ImageView_Temp3)
    ImageView ivTemp3;
    @InjectView(R.id.ImageView_Temp4)
    ImageView ivTemp4;

    @InjectViews({R.id.TextView_Press1, R.id.TextView_Press2, R.id.TextView_Press3, R.id.TextView_Press4})
    List<TextView> tvPressures;
    @InjectViews({R.id.TextView_Press1_Unit, R.id.TextView_Press2_Unit, R.id.TextView_Press3_Unit, R.id.TextView_Press4_Unit})
    List<TextView> tvPressureUnits;
    @InjectViews({R.id.TextView_Temp1, R.id.TextView_Temp2, R.id.TextView_Temp3, R.id.TextView_Temp4})
    List<TextView> tvTemps;
    @InjectViews({R.id.ImageView_Warning1, R.id.ImageView_Warning2, R.id.ImageView_Warning3, R.id.ImageView_Warning4})
    List<ImageView> ivWarnings;
    /**
     * Built in onCreateView around ivTemp1 to ivTemp4, not injected, and indexed by position
     * ordinal like the injected lists.
     */
    List<TemperatureBackground> ivTemps;
    @InjectViews({R.id.ImageView_Tire1, R.id.ImageView_Tire2, R.id.ImageView_Tire3, R.id.ImageView_Tire4})
    List<ImageView> ivTires;

    /**
     * Null until the options menu is created; the bus handlers check this before using it.
     */
    MenuItem btnReset;

    /**
     * Assumes the host activity is an XFJMainActivity; any other host fails at the cast.
     */
    private XFJService getService() {
        return ((XFJMainActivity) getActivity()).getService();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        Activity activity = getActivity();
        // The action bar title comes from the stored status, so it is right even before any
        // StatusUpdate event arrives.
        activity.getActionBar().setTitle(Model.getInstance().currentStatus.get(activity).toString(activity));

        inflater.inflate(R.menu.xfjmain, menu);
        btnReset = menu.findItem(R.id.action_reset);
        // Hidden at first; the posted task below shows it 50 ms later, on the thread that created
        // the menu, only if a stored data set exists and no device is connected.
        btnReset.setVisible(false);
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                btnReset.setVisible(Model.getInstance().currentDataSet.get(getActivity()) != null
                        && !getService().haveDeviceConnected());
            }
        }, 50);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret =  true;

        if (item.getItemId() == R.id.action_settings) {
            // Adds SettingFragment over this one in the same container and puts it on the back
            // stack, so Back returns here.
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.FragmentContainer, new SettingFragment(), "SettingFragment")
                    .addToBackStack("SettingFragment")
                    .commit();
        } else if (item.getItemId() == R.id.action_reset) {
            // Clears the stored set, then redraws, which takes the null branch of
            // updateWithDataSet and shows zeroes in every slot.
            Model.getInstance().currentDataSet.set(getActivity(), null);
            updateWithDataSet();
            item.setVisible(false);
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Redraws all four slots from the stored set. The unit labels are set first for every slot
     * whatever the data. With no stored set, each pressure shows 0.0 in the current unit's format,
     * each temperature shows 0°C, and the temperature backgrounds, warning icons and tire icons
     * are reset.
     */
    public void updateWithDataSet() {
        XFJData.Set dataSet = Model.getInstance().currentDataSet.get(getActivity());
        Activity activity = getActivity();
        Model.PressureUnit pressureUnit = Model.getInstance().getPressureUnit(activity);
        String pressureStringFmt = pressureUnit.formatString();
        for (TextView tvPressureUnit : tvPressureUnits) {
            tvPressureUnit.setText(pressureUnit.toString());
        }

        if (dataSet == null) {
            ButterKnife.apply(tvPressures, TEXT, String.format(pressureStringFmt, 0.0f));
            ButterKnife.apply(tvTemps, TEXT, "0°C");
            ButterKnife.apply(ivTemps, ISWARNING, false);
            ButterKnife.apply(ivWarnings, VISIBILITY, View.INVISIBLE);
            ButterKnife.apply(ivTires, VISIBILITY, View.INVISIBLE);
        } else {
            // Only positions present in the set are redrawn; any slot missing from the set keeps
            // whatever it showed before.
            for (XFJData data : dataSet.getAllValues()) {
                TextView tvPressure = tvPressures.get(data.position.ordinal());
                TextView tvTemp = tvTemps.get(data.position.ordinal());
                TemperatureBackground ivTemp = ivTemps.get(data.position.ordinal());
                ImageView ivWarning = ivWarnings.get(data.position.ordinal());
                ImageView ivTire = ivTires.get(data.position.ordinal());
                // Pressures are kept in the default unit and converted here to the user's chosen
                // unit just for display; alerts below still compare the raw value.
                double modifiedPressure = Model.getInstance().defaultPressureUnit().toUnit(data.pressure, pressureUnit);

                tvPressure.setText(String.format(pressureStringFmt, modifiedPressure));
                tvTemp.setText(String.format("%.0f°C", data.temperature));
                // Strictly greater: a temperature equal to the alert threshold does not turn the
                // background red.
                ivTemp.setIsWarning(data.temperature > Model.getInstance().alertHighTemperature.get(activity));

                ivWarning.setVisibility(Model.getInstance().comparePressureAlert(activity, data.pressure) != 0 ? View.VISIBLE : View.INVISIBLE);
                // Must come after the two lines above, since it reads the warning icon's new
                // visibility and the new isWarning flag. The tire icon shows if either warning is
                // on.
                ivTire.setVisibility((ivWarning.getVisibility() == View.VISIBLE || ivTemp.isWarning) ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Applies each entry through updateWithData; dataSet must not be null, since getAllValues is
     * called on it without a check.
     */
    public void updateWithDataSet(XFJData.Set dataSet) {
        for (XFJData data : dataSet.getAllValues()) {
            updateWithData(data);
        }
    }

    /**
     * Updates one slot, chosen by position ordinal, according to the data type. Pressure data sets
     * pressure, temperature, both warnings and the tire icon. Voltage data only forces the tire
     * icon visible. Any other type sets pressure and the pressure warning but leaves temperature
     * alone, so the tire icon reuses the slot's previous isWarning. A null argument does nothing.
     */
    public void updateWithData(final XFJData updatedData) {
        if (updatedData != null) {
            Log.d(TAG, "MainFragment updateWithData - updatedData: " + updatedData);
            TextView tvPressure = tvPressures.get(updatedData.position.ordinal());
            TextView tvTemp = tvTemps.get(updatedData.position.ordinal());
            TextView tvPressureUnit = tvPressureUnits.get(updatedData.position.ordinal());
            TemperatureBackground ivTemp = ivTemps.get(updatedData.position.ordinal());
            ImageView ivWarning = ivWarnings.get(updatedData.position.ordinal());
            ImageView ivTire = ivTires.get(updatedData.position.ordinal());
            Activity activity = getActivity();
            Model.PressureUnit pressureUnit = Model.getInstance().getPressureUnit(activity);
            String pressureStringFmt = pressureUnit.formatString();
            double modifiedPressure = Model.getInstance().defaultPressureUnit().toUnit(updatedData.pressure, pressureUnit);

            tvPressureUnit.setText(pressureUnit.toString());

            if (updatedData.type.equals(XFJData.TireInfoType.Pressure)) {
                tvPressure.setText(String.format(pressureStringFmt, modifiedPressure));
                tvTemp.setText(String.format("%.0f°C", updatedData.temperature));
                ivTemp.setIsWarning(updatedData.temperature > Model.getInstance().alertHighTemperature.get(getActivity()));

                ivWarning.setVisibility(Model.getInstance().comparePressureAlert(activity, updatedData.pressure) != 0 ? View.VISIBLE : View.INVISIBLE);
                ivTire.setVisibility((ivWarning.getVisibility() == View.VISIBLE || ivTemp.isWarning) ? View.VISIBLE : View.INVISIBLE);
            } else if (updatedData.type.equals(XFJData.TireInfoType.Voltage)) {
                ivTire.setVisibility(View.VISIBLE);
            } else {
                tvPressure.setText(String.format(pressureStringFmt, modifiedPressure));

                ivWarning.setVisibility(Model.getInstance().comparePressureAlert(activity, updatedData.pressure) != 0 ? View.VISIBLE : View.INVISIBLE);
                // ivTemp.isWarning here is the value left by the last Pressure update or redraw,
                // not one computed from this data.
                ivTire.setVisibility((ivWarning.getVisibility() == View.VISIBLE || ivTemp.isWarning) ? View.VISIBLE : View.INVISIBLE);
            }
        }

    }

    /**
     * Events can come before the options menu exists; onCreateOptionsMenu then decides the Reset
     * item itself.
     */
    @Subscribe
    public void onConnected(XFJBus.DeviceConnected deviceConnected) {
        if (btnReset != null) {
            // Reset stays hidden while a device is connected.
            btnReset.setVisible(false);
        }
    }

    @Subscribe
    public void onDisconnected(XFJBus.DeviceDisconnected deviceDisconnected) {
        if (btnReset != null) {
            // Same condition as in onCreateOptionsMenu, with no device connected now taken as
            // given.
            btnReset.setVisible(Model.getInstance().currentDataSet.get(getActivity()) != null);
        }
    }

    /**
     * Events can also come while there is no view; onCreateView then draws the stored set.
     */
    @Subscribe
    public void onDataReceived(XFJBus.DataUpdate dataUpdate) {
        if (getView() != null) {
            updateWithDataSet(dataUpdate.dataSet);
        }
    }

    @Subscribe
    public void onStatusUpdate(XFJBus.StatusUpdate statusUpdate) {
        getActivity().getActionBar().setTitle(statusUpdate.statusRes.toString(getActivity()));
    }

    @Subscribe
    public void onSettingChanged(XFJBus.SettingChanged setting) {
        // Redraws from the stored set so that a new pressure unit or alert threshold read from
        // Model takes effect at once.
        if (getView() != null) {
            updateWithDataSet();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the whole fragment lifetime, not only while a view exists; onDestroy
        // unregisters it.
        XFJBus.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        XFJBus.getInstance().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // Must run before ivTemps is built, since the wrappers take ivTemp1 to ivTemp4.
        ButterKnife.inject(this, rootView);

        // Order 1 to 4 matches the ordinal indexing used in the update methods.
        ivTemps = Arrays.asList(new TemperatureBackground(ivTemp1), new TemperatureBackground(ivTemp2),
                new TemperatureBackground(ivTemp3), new TemperatureBackground(ivTemp4));

        // Draws the stored set, so data that arrived while there was no view is shown now.
        updateWithDataSet();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Nulls the injected fields; ivTemps still holds the old wrappers until the next
        // onCreateView replaces them.
        ButterKnife.reset(this);
    }

    @Override
    public void onResume() {
        // When expired, a dialog that cannot be cancelled is shown; its only button finishes the
        // activity.
        if (Model.isExpired()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            builder
                    .setMessage("Demo expired")
                    .setNeutralButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    getActivity().finish();
                                }
                            })
                    .show();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Keeps one slot's temperature warning flag and sets its base image to match. The wrapper view
     * is not added to any layout here; only base is shown.
     */
    class TemperatureBackground extends ImageView {

        ImageView base;

        boolean isWarning;

        public TemperatureBackground(ImageView base) {
            // Calls getActivity, so it may be built only while the fragment is attached, as in
            // onCreateView.
            super(getActivity());
            this.base = base;
            this.isWarning = false;
        }

        private void setIsWarning(boolean isWarning) {
            this.isWarning = isWarning;
            // Red background for a warning, black otherwise; isWarning is read back when deciding
            // the tire icon.
            base.setImageResource(isWarning ? R.drawable.red_temp_bg : R.drawable.black_temp_bg);
        }
    }

    /**
     * Gives each view in the list the same text; the index is not used.
     */
    static final ButterKnife.Setter<TextView, String> TEXT = new ButterKnife.Setter<TextView, String>() {
        @Override
        public void set(TextView view, String value, int index) {
            view.setText(value);
        }
    };

    /**
     * Used to clear the temperature warning on all four wrappers at once.
     */
    static final ButterKnife.Setter<TemperatureBackground, Boolean> ISWARNING = new ButterKnife.Setter<TemperatureBackground, Boolean>() {
        @Override
        public void set(TemperatureBackground view, Boolean value, int index) {
            view.setIsWarning(value);
        }
    };

    /**
     * Gives each view in the list the same visibility value, such as View.INVISIBLE.
     */
    static final ButterKnife.Setter<View, Integer> VISIBILITY = new ButterKnife.Setter<View, Integer>() {
        @Override
        public void set(View view, Integer value, int index) {
            view.setVisibility(value);
        }
    };

    private static final String TAG = "MainFragment";
}
