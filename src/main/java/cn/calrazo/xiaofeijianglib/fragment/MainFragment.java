/*
 * Shows pressure and temperature readings for four tire positions, with warning and tire icons,
 * and keeps the action bar title and a Reset menu item in step with the device state. Readings
 * arrive in two ways. Bus events carry a payload that is drawn position by position. Full redraws
 * read the data set stored in the model. Each view list is filled in position order, so the
 * ordinal of a reading's position picks the views to change. The fragment registers with the bus
 * in onCreate and unregisters in onDestroy. Displayed pressure is converted to the user's unit,
 * while alerts are checked against the raw value.
 */
package cn.calrazo.xiaofeijianglib.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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

import cn.calrazo.xiaofeijianglib.R;
import cn.calrazo.xiaofeijianglib.activity.XFJMainActivity;
import cn.calrazo.xiaofeijianglib.model.Model;
import cn.calrazo.xiaofeijianglib.model.XFJData;
import cn.calrazo.xiaofeijianglib.service.XFJService;
import cn.calrazo.xiaofeijianglib.util.ClassExtensionUtil;
import cn.calrazo.xiaofeijianglib.util.XFJBus;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainFragment extends XFJFragment {

    private static final String TAG = "MainFragment";

    /**
     * Each list holds four views in position order 1 to 4, so the index equals
     * XFJData.position.ordinal(); the lists are built in onCreateView.
     */
    List<TextView> tvPressures;
    List<TextView> tvPressureUnits;
    List<TextView> tvTemps;
    List<ImageView> ivWarnings;
    List<ImageView> ivTires;
    /**
     * Wrappers around ivTemp1 to ivTemp4 that swap the temperature background and remember whether
     * it is in warning.
     */
    List<TemperatureBackground> ivTemps;

    ImageView ivTemp1;
    ImageView ivTemp2;
    ImageView ivTemp3;
    ImageView ivTemp4;

    /**
     * Null until onCreateOptionsMenu has run, which is why the bus handlers check it.
     */
    MenuItem btnReset;

    /**
     * Works only while hosted by XFJMainActivity; the service it returns can be null, and the
     * delayed menu check tests for that.
     */
    private XFJService getService() {
        return ((XFJMainActivity) getActivity()).getService();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clears items already in the menu before this fragment's own menu is inflated.
        menu.clear();

        getActivity().getActionBar().setTitle(
                getModel().currentStatus.get(getActivity()).toString(getActivity()));

        inflater.inflate(R.menu.xfjmain, menu);

        btnReset = menu.findItem(R.id.action_reset);
        btnReset.setVisible(false);

        // Reset is shown 50 ms later, and only when a stored data set exists, a service is bound
        // and no device is connected, so it offers to clear old readings.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                btnReset.setVisible(getModel().currentDataSet.get(getActivity()) != null && getService() != null && !getService().haveDeviceConnected());
            }
        }, 50);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_settings) {
            // If creation throws, the stack trace is printed and settings is left null.
            SettingFragment settings = null;
            try {
                settings = ClassExtensionUtil.newInstance(SettingFragment.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Adds the settings screen on top of this one and puts it on the back stack, so Back
            // returns here.
            getFragmentManager().beginTransaction()
                    .add(R.id.FragmentContainer, settings, "SettingFragment")
                    .addToBackStack("SettingFragment")
                    .commit();
        } else if (item.getItemId() == R.id.action_reset) {
            // Clearing the stored set first makes the redraw take its empty branch and show zeros.
            getModel().currentDataSet.set(getActivity(), null);
            updateWithDataSet();
            item.setVisible(false);
        } else {
            // Other items go to the superclass; the handled cases fall through and return true to
            // consume the click.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Redraws from the data set stored in the model, not an event payload; it runs when the view
     * is created, after Reset, and when a setting changes.
     */
    public void updateWithDataSet() {
        XFJData.Set dataSet = getModel().currentDataSet.get(getActivity());
        final Context context = getActivity();
        Model.PressureUnit pressureUnit = getModel().getPressureUnit(context);
        final String pressureFormat = pressureUnit.formatString();

        // Unit labels are updated for all four positions even when there is no data, so a unit
        // change always shows.
        for (TextView pressureUnitTextView : tvPressureUnits) {
            pressureUnitTextView.setText(pressureUnit.toString());
        }

        // With no stored data, pressure is formatted as 0 in the current unit's format,
        // temperatures read "0°C", and every warning and tire icon is cleared.
        if (dataSet == null) {
            ButterKnife.apply(tvPressures, TEXT, String.format(pressureFormat, 0f));
            ButterKnife.apply(tvTemps, TEXT, "0°C");
            ButterKnife.apply(ivTemps, ISWARNING, false);
            ButterKnife.apply(ivWarnings, VISIBILITY, View.INVISIBLE);
            ButterKnife.apply(ivTires, VISIBILITY, View.INVISIBLE);
        } else {
            // Only positions present in the set are redrawn; any others keep what they showed
            // before.
            for (final XFJData data : dataSet.getAllValues()) {

                final TextView tvPressure = tvPressures.get(data.position.ordinal());
                final TextView tvTemp = tvTemps.get(data.position.ordinal());
                TemperatureBackground ivTemp = ivTemps.get(data.position.ordinal());
                ImageView ivWarning = ivWarnings.get(data.position.ordinal());
                ImageView ivTire = ivTires.get(data.position.ordinal());

                // The stored pressure is in the model's default unit and is converted only for
                // display; the alert check below uses the unconverted value.
                double pressure = getModel().defaultPressureUnit().toUnit(data.pressure,
                        pressureUnit);
                tvPressure.setText(String.format(pressureFormat, pressure));
                tvTemp.setText(String.format("%.0f°C", data.temperature));

                // The comparison is strict, so a temperature exactly equal to the alert setting
                // does not warn.
                ivTemp.setIsWarning(data.temperature > getModel().alertHighTemperature.get(context));
                // A non-zero result from comparePressureAlert means the pressure is outside the
                // alert range, high or low.
                ivWarning.setVisibility(
                        getModel().comparePressureAlert(context, data.pressure) != 0 ? View.VISIBLE
                                : View.INVISIBLE);

                // The tire icon shows if either warning is active; it reads the visibility and
                // isWarning values just set above, so this step must come last.
                ivTire.setVisibility(ivWarning.getVisibility() == View.VISIBLE || ivTemp.isWarning ?
                        View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Unlike the no-argument version, this one uses only the payload, passes each reading to
     * updateWithData, and leaves the model's stored set unchanged.
     */
    public void updateWithDataSet(XFJData.Set dataSet) {
        // iterate through all values and update visual data accordingly
        for (final XFJData data : dataSet.getAllValues()) {
            updateWithData(data);
        }
    }

    /**
     * Updates one position, and how much it changes depends on the reading's type.
     */
    public void updateWithData(XFJData updatedData) {
        // A null reading is ignored.
        if (updatedData != null) {
            Log.d(TAG, "MainFragment updateWithData - updatedData: " + updatedData);

            TextView tvPressure = tvPressures.get(updatedData.position.ordinal());
            TextView tvTemp = tvTemps.get(updatedData.position.ordinal());
            TextView tvPressureUnit = tvPressureUnits.get(updatedData.position.ordinal());
            TemperatureBackground ivTemp = ivTemps.get(updatedData.position.ordinal());
            ImageView ivWarning = ivWarnings.get(updatedData.position.ordinal());
            ImageView ivTire = ivTires.get(updatedData.position.ordinal());

            final Context context = getActivity();
            Model.PressureUnit pressureUnit = getModel().getPressureUnit(context);
            final String pressureFormat = pressureUnit.formatString();

            double pressure = getModel().defaultPressureUnit().toUnit(updatedData.pressure,
                    pressureUnit);

            tvPressureUnit.setText(pressureUnit.toString());

            // A Pressure reading refreshes pressure, temperature, both warnings and the tire icon.
            if (updatedData.type.equals(XFJData.TireInfoType.Pressure)) {
                tvPressure.setText(String.format(pressureFormat, pressure));
                tvTemp.setText(String.format("%.0f°C", updatedData.temperature));
                ivTemp.setIsWarning(updatedData.temperature >
                        getModel().alertHighTemperature.get(getActivity()));
                ivWarning.setVisibility(
                        getModel().comparePressureAlert(context, updatedData.pressure) != 0
                                ? View.VISIBLE
                                : View.INVISIBLE);
                ivTire.setVisibility(ivWarning.getVisibility() == View.VISIBLE || ivTemp
                        .isWarning ? View.VISIBLE : View.INVISIBLE);
            } else if (updatedData.type.equals(XFJData.TireInfoType.Voltage)) {
                // A Voltage reading only forces the tire icon visible; the texts and warnings keep
                // their earlier values.
                ivTire.setVisibility(View.VISIBLE);
            } else {
                // Any other type updates pressure and its warning but leaves the temperature text
                // and its warning alone, so the tire icon uses the earlier temperature state.
                tvPressure.setText(String.format(pressureFormat, pressure));
                ivWarning.setVisibility(
                        getModel().comparePressureAlert(context, updatedData.pressure) != 0
                                ? View.VISIBLE
                                : View.INVISIBLE);
                ivTire.setVisibility(ivWarning.getVisibility() == View.VISIBLE || ivTemp
                        .isWarning ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    //region Otto Events
    // Events can come before the options menu exists; onCreateOptionsMenu then decides the Reset
    // item itself.
    @Subscribe
    public void onConnected(XFJBus.DeviceConnected event) {
        if (btnReset != null) {
            // A live device supplies fresh readings, so there is nothing to reset.
            btnReset.setVisible(false);
        }
    }

    @Subscribe
    public void onDisconnected(XFJBus.DeviceDisconnected event) {
        if (btnReset != null) {
            // After a disconnect, Reset appears only if readings remain stored.
            btnReset.setVisible(getModel().currentDataSet.get(getActivity()) != null);
        }
    }

    @Subscribe
    public void onDataReceived(XFJBus.DataUpdate event) {
        // The event's set is drawn directly, position by position.
        updateWithDataSet(event.dataSet);
    }

    @Subscribe
    public void onStatusUpdate(XFJBus.StatusUpdate event) {
        // The title takes the status carried by the event rather than the model's stored status.
        getActivity().getActionBar().setTitle(event.statusRes.toString(getActivity()));
    }

    @Subscribe
    public void onSettingChanged(XFJBus.SettingChanged event) {
        // A setting such as the pressure unit or an alert limit may have changed, so everything is
        // redrawn from the stored set.
        updateWithDataSet();
    }
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy keeps the subscription for the
        // fragment's whole life rather than only while its view exists.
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

        ivTemp1 = (ImageView) rootView.findViewById(R.id.ImageView_Temp1);
        ivTemp2 = (ImageView) rootView.findViewById(R.id.ImageView_Temp2);
        ivTemp3 = (ImageView) rootView.findViewById(R.id.ImageView_Temp3);
        ivTemp4 = (ImageView) rootView.findViewById(R.id.ImageView_Temp4);

        tvPressures = new ArrayList<>();
        tvPressures.add((TextView) rootView.findViewById(R.id.TextView_Press1));
        tvPressures.add((TextView) rootView.findViewById(R.id.TextView_Press2));
        tvPressures.add((TextView) rootView.findViewById(R.id.TextView_Press3));
        tvPressures.add((TextView) rootView.findViewById(R.id.TextView_Press4));

        tvPressureUnits = new ArrayList<>();
        tvPressureUnits.add((TextView) rootView.findViewById(R.id.TextView_Press1_Unit));
        tvPressureUnits.add((TextView) rootView.findViewById(R.id.TextView_Press2_Unit));
        tvPressureUnits.add((TextView) rootView.findViewById(R.id.TextView_Press3_Unit));
        tvPressureUnits.add((TextView) rootView.findViewById(R.id.TextView_Press4_Unit));

        tvTemps = new ArrayList<>();
        tvTemps.add((TextView) rootView.findViewById(R.id.TextView_Temp1));
        tvTemps.add((TextView) rootView.findViewById(R.id.TextView_Temp2));
        tvTemps.add((TextView) rootView.findViewById(R.id.TextView_Temp3));
        tvTemps.add((TextView) rootView.findViewById(R.id.TextView_Temp4));

        ivWarnings = new ArrayList<>();
        ivWarnings.add((ImageView) rootView.findViewById(R.id.ImageView_Warning1));
        ivWarnings.add((ImageView) rootView.findViewById(R.id.ImageView_Warning2));
        ivWarnings.add((ImageView) rootView.findViewById(R.id.ImageView_Warning3));
        ivWarnings.add((ImageView) rootView.findViewById(R.id.ImageView_Warning4));

        ivTires = new ArrayList<>();
        ivTires.add((ImageView) rootView.findViewById(R.id.ImageView_Tire1));
        ivTires.add((ImageView) rootView.findViewById(R.id.ImageView_Tire2));
        ivTires.add((ImageView) rootView.findViewById(R.id.ImageView_Tire3));
        ivTires.add((ImageView) rootView.findViewById(R.id.ImageView_Tire4));

        // Arrays.asList gives a fixed-size list; its order must match the other lists so that
        // indices line up.
        ivTemps = Arrays.asList(
                new TemperatureBackground(ivTemp1),
                new TemperatureBackground(ivTemp2),
                new TemperatureBackground(ivTemp3),
                new TemperatureBackground(ivTemp4)
        );

        // The first draw uses the stored data, so readings show before any event arrives.
        updateWithDataSet();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    @Override
    public void onResume() {
        // When the demo has expired, a dialog that cannot be cancelled is shown, and its only
        // button finishes the activity.
        if (Model.isExpired()) {
            // show a dialog telling the user that the demo is expired
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false)
                    .setMessage("Demo expired")
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            getActivity().finish();
                        }
                    }).show();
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
     * Setters for ButterKnife.apply, which writes the same value to every view in a list; the
     * index argument is ignored.
     */
    static final ButterKnife.Setter<TextView, String> TEXT =
            new ButterKnife.Setter<TextView, String>() {
                @Override
                public void set(TextView view, String value, int index) {
                    view.setText(value);
                }
            };

    static final ButterKnife.Setter<View, Integer> VISIBILITY =
            new ButterKnife.Setter<View, Integer>() {
                @Override
                public void set(View view, Integer value, int index) {
                    view.setVisibility(value);
                }
            };

    static final ButterKnife.Setter<TemperatureBackground, Boolean> ISWARNING =
            new ButterKnife.Setter<TemperatureBackground, Boolean>() {
                @Override
                public void set(TemperatureBackground view, Boolean value, int index) {
                    view.setIsWarning(value);
                }
            };

    /**
     * Never placed on screen itself; it holds the real ImageView, tracks its warning state and
     * changes that view's drawable.
     */
    class TemperatureBackground extends ImageView {
        ImageView base;
        boolean isWarning;

        public TemperatureBackground(ImageView base) {
            // Uses the enclosing fragment's activity as its context, so it must be built while the
            // fragment is attached, as it is in onCreateView.
            super(MainFragment.this.getActivity());
            this.base = base;
            this.isWarning = false;
        }

        /**
         * Red background when warning, black otherwise; the stored flag is read later to decide
         * whether the tire icon shows.
         */
        protected void setIsWarning(boolean warning) {
            isWarning = warning;
            base.setImageResource(isWarning ? R.drawable.red_temp_bg : R.drawable.black_temp_bg);
        }
    }
}
