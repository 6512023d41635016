/*
 * Shows the settings screen as a list of eight fixed rows, with the row order set by the titles
 * array. SettingAdapter builds each row from its position. There are two grey header rows, three
 * alert thresholds edited through a text dialog, a reset row, a row that opens the device picker,
 * and a pressure unit chooser. Threshold rows go through OnClickHelper, which builds an EditText
 * dialog, parses the entry to a double and hands it to a ValueGetter. The getter checks the range,
 * stores the value in Model, posts SettingChanged on XFJBus and redraws the list, or calls
 * showAlert when the value is out of range.
 */
package cn.calrazo.xiaofeijianglib.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.calrazo.xiaofeijianglib.R;
import cn.calrazo.xiaofeijianglib.activity.DevicePickerActivity;
import cn.calrazo.xiaofeijianglib.model.Model;
import cn.calrazo.xiaofeijianglib.util.XFJBus;

import java.util.Locale;

public class SettingFragment extends XFJFragment {
    private static final String TAG = SettingFragment.class.getSimpleName();
    /**
     * Index in this array is the row position: getCount uses its length, getView's switch uses
     * positions 0 to 7, and getItemViewType treats 0 and 5 as headers, so reordering entries means
     * changing all three.
     */
    private static final int titles[] = {
            R.string.alerts,
            R.string.settings_high_pressure,
            R.string.settings_low_pressure,
            R.string.settings_high_temp,
            R.string.settings_reset,
            R.string.settings_alert_hint,
            R.string.sensor,
            R.string.pressure_unit
    };
    /**
     * Set in onCreateView; it holds the adapter that draws every row.
     */
    ListView listSetting;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items added by the activity or other fragments, so only the
        // xfjsetting items show while this screen is active.
        menu.clear();
        getActivity().getActionBar().setTitle(R.string.settings);
        inflater.inflate(R.menu.xfjsetting, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        if (item.getItemId() == R.id.action_back) {
            // The back action pops this fragment from the back stack at once, returning to the
            // previous screen.
            getFragmentManager().popBackStackImmediate();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        listSetting = (ListView) rootView.findViewById(R.id.ListView_Setting);
        listSetting.setAdapter(new SettingAdapter());
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    /**
     * Fills the validate_alert format with four arguments: the quantity name, the minimum, the
     * maximum and the unit. Pressure uses the current unit's format string and bounds; temperature
     * uses TEMP_LOW_C and TEMP_HIGH_C with "%.0f", so the bounds show with no decimals.
     */
    public void showAlert(boolean isTemp) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (!isTemp) {
            Model.PressureUnit pressureUnit = getModel().getPressureUnit(getActivity());
            builder.setMessage(String.format(getString(R.string.validate_alert),
                            getString(R.string.pressure),
                            String.format(pressureUnit.formatString(), pressureUnit.getMin()),
                            String.format(pressureUnit.formatString(), pressureUnit.getMax()),
                            pressureUnit.toString()
                    )
            );
        } else {
            builder.setMessage(String.format(getString(R.string.validate_alert),
                            getString(R.string.temperature),
                            String.format("%.0f", Model.TEMP_LOW_C),
                            String.format("%.0f", Model.TEMP_HIGH_C), "°C"
                    )
            );
        }
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Rows carry no data items, so getItem and getItemId return placeholders, and everything a row
     * shows or does is worked out from its position in getView.
     */
    private class SettingAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Header rows (0 and 5) and setting rows are recycled apart, so a row never keeps the
         * other kind's background, colours or click listener.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 marks the two header rows and type 0 every other row, which matches the count
            // of 2 above.
            return position == 0 || position == 5 ? 1 : 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Context context = getActivity();
            ViewHolder vh;
            // A recycled row comes from another row of its kind (getItemViewType). Colours and
            // listeners set by an earlier case stay on the view until a case overwrites them.
            if (convertView != null) {
                vh = (ViewHolder) convertView.getTag();
            } else {
                convertView = View.inflate(context, R.layout.cell_setting, null);
                vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            }

            // Read from titles on every call, so the unit suffix that cases 1 and 2 append never
            // builds up across redraws.
            String title = getString(titles[position]);
            // The unit is read once per row for display; the getters read it again when the dialog
            // is confirmed, so they check against the unit in force at that moment.
            Model.PressureUnit pressureUnit = Model.getInstance().getPressureUnit(context);

            switch (position) {
                case 0: {//alerts
                    vh.title.setTextColor(Color.DKGRAY);
                    vh.value.setText("");
                    convertView.setBackgroundColor(Color.LTGRAY);
                }
                break;
                case 1: {//high pressure alert
                    // The dot is kept in every locale, since the editor parses it.
                    final String value = String.format(Locale.US, pressureUnit.formatString(), Model.getInstance().alertHighPressure.get(context));
                    // Appends the unit's toString in parentheses. The dialog title below calls
                    // getString again, so it has no suffix.
                    title += " (" + pressureUnit + ")";
                    vh.value.setText(value);
                    vh.value.setTextColor(Color.DKGRAY);

                    // The listener captures the formatted value at bind time, so the dialog opens
                    // pre-filled with what the row showed; notifyDataSetChanged rebinds it after
                    // each change.
                    convertView.setOnClickListener(OnClickHelper.getAlertViewSetter(context,
                            getString(titles[position]),
                            value,
                            pressureUnit.inputType(),
                            new ValueGetter() {
                                @Override
                                public void get(double value) {
                                    // Both bounds are inclusive. NaN fails both comparisons, so
                                    // empty or bad input lands in the else branch.
                                    if (value >= Model.getInstance().getPressureUnit(context).getMin() &&
                                            value <= Model.getInstance().getPressureUnit(context).getMax()) {
                                        Model.getInstance().alertHighPressure.set(context, value);
                                        XFJBus.getInstance().post(new XFJBus.SettingChanged());
                                        // Redraws every row so the stored value is shown and a
                                        // fresh listener with the new value is bound.
                                        notifyDataSetChanged();
                                    } else {
                                        showAlert(false);
                                    }
                                }
                            }));
                }
                break;
                case 2: {//low pressure alert
                    // Same flow as the high pressure row, writing alertLowPressure instead.
                    final String value = String.format(Locale.US, pressureUnit.formatString(), Model.getInstance().alertLowPressure.get(context));
                    title += " (" + pressureUnit + ")";
                    vh.value.setText(value);
                    vh.value.setTextColor(Color.DKGRAY);

                    convertView.setOnClickListener(OnClickHelper.getAlertViewSetter(context,
                            getString(titles[position]),
                            value,
                            pressureUnit.inputType(),
                            new ValueGetter() {
                                @Override
                                public void get(double value) {
                                    if (value >= Model.getInstance().getPressureUnit(context).getMin() &&
                                            value <= Model.getInstance().getPressureUnit(context).getMax()) {
                                        Model.getInstance().alertLowPressure.set(context, value);
                                        XFJBus.getInstance().post(new XFJBus.SettingChanged());
                                        notifyDataSetChanged();
                                    } else {
                                        showAlert(false);
                                    }
                                }
                            }));
                }
                break;
                case 3: {//temperature alert
                    // The temperature is stored as an int and shown with "%d". The editor gets
                    // TYPE_CLASS_NUMBER without the decimal flag.
                    final String value = String.format(Locale.US, "%d", Model.getInstance().alertHighTemperature.get(context));
                    vh.value.setText(value);
                    vh.value.setTextColor(Color.DKGRAY);

                    convertView.setOnClickListener(OnClickHelper.getAlertViewSetter(context,
                            getString(titles[position]),
                            value,
                            InputType.TYPE_CLASS_NUMBER,
                            new ValueGetter() {
                                @Override
                                public void get(double value) {
                                    if (value >= Model.TEMP_LOW_C && value <= Model.TEMP_HIGH_C) {
                                        // The cast truncates toward zero, so an accepted 85.7
                                        // would be stored as 85.
                                        Model.getInstance().alertHighTemperature.set(context, (int) value);
                                        XFJBus.getInstance().post(new XFJBus.SettingChanged());
                                        notifyDataSetChanged();
                                    } else {
                                        showAlert(true);
                                    }
                                }
                            }
                    ));
                }
                break;
                case 4: {//reset alert
                    vh.value.setText("");
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Model resets the alert values, then the event and redraw let
                            // listeners and rows pick up the new values.
                            Model.getInstance().setAlertDefaultValue(context);
                            XFJBus.getInstance().post(new XFJBus.SettingChanged());
                            notifyDataSetChanged();
                        }
                    });
                }
                break;
                case 5: {//alert hint
                    vh.title.setTextColor(Color.DKGRAY);
                    vh.value.setText("");
                    convertView.setBackgroundColor(Color.LTGRAY);
                }
                break;
                case 6: {//sensor
                    vh.value.setText("");
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the device picker on top of the current activity.
                            startActivity(new Intent(context, DevicePickerActivity.class));
                        }
                    });
                }
                break;
                case 7: {//pressure unit
                    vh.value.setText(pressureUnit.toString());
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder ab = new AlertDialog.Builder(context);
                            // titles holds resource ids, so this uses the int overload of
                            // setTitle.
                            ab.setTitle(titles[position]);
                            // The stored unit index preselects the radio item, so the stored value
                            // is also an index into this two-item array.
                            ab.setSingleChoiceItems(
                                    new String[]{Model.PressureUnit.Bar.toString(), Model.PressureUnit.Psi.toString()}, Model.getInstance().pressureUnit.get(context),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Model.PressureUnit oldUnit = Model.getInstance().getPressureUnit(context);
                                            // which indexes both the shown array and
                                            // PressureUnit.values(), so the two must list the
                                            // units in the same order; for example, tapping the
                                            // second item gives values()[1].
                                            Model.PressureUnit newUnit = Model.PressureUnit.values()[which];
                                            // Choosing the unit already in use only closes the
                                            // dialog, with no store, event or redraw.
                                            if (oldUnit != newUnit) {
                                                // The index which is stored, not the enum;
                                                // getPressureUnit later reads it back.
                                                Model.getInstance().pressureUnit.set(context, which);

                                                XFJBus.getInstance().post(new XFJBus.SettingChanged());
                                                notifyDataSetChanged();
                                            }
                                            // Dismissing on every tap makes one tap both select
                                            // and close.
                                            dialog.dismiss();
                                        }
                                    });
                            ab.show();
                        }
                    });
                }
                break;
            }
            // Set after the switch because cases 1 and 2 change title before it is shown.
            vh.title.setText(title);

            return convertView;
        }

    }

    /**
     * Rejects an edit when the text it would produce has more than digitsAfterDot digits after
     * the dot. With 1 allowed, typing "4" after "12.3" gives "12.34": the fraction "34" has length
     * 2, 2 - 1 = 1 > 0, so "" is returned and the edit is dropped.
     */
    public static class DecimalDigitsInputFilter implements InputFilter {
        int digitsAfterDot;

        public DecimalDigitsInputFilter(int digitsAfterDot) {
            this.digitsAfterDot = digitsAfterDot;
        }

        // Rejects the edit if the resulting text has more fraction digits than allowed
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {
            // Rebuilds the text as it would be after the edit: dest before dstart, then the
            // inserted source range, then dest after dend.
            String sourceString = source.subSequence(start, end).toString();
            String prefixString = dest.subSequence(0, dstart).toString();
            String suffixString = dest.subSequence(dend, dest.length()).toString();
            String newString = prefixString + sourceString + suffixString;
            // Only the part after the first dot is checked. A trailing dot such as "12." splits to
            // just ["12"], because split drops trailing empty strings, so it is allowed.
            String[] splitStr = newString.split("\\.");
            if (splitStr.length > 1) {
                String fraction = splitStr[1];
                int diff = fraction.length() - digitsAfterDot;
                if (diff > 0) {
                    return "";
                }
            }
            // By the InputFilter contract, null keeps the edit as typed.
            return null;
        }
    }

    /**
     * Receives the number parsed from the dialog; each row supplies its own range check, store and
     * refresh.
     */
    private interface ValueGetter {
        void get(double value);
    }

    private static class OnClickHelper {
        /**
         * Each click builds a new dialog and EditText, so nothing from an earlier dialog carries
         * over.
         */
        private static View.OnClickListener getAlertViewSetter(final Context context, final String title, final String value, final int inputType, final ValueGetter getter) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder ab = new AlertDialog.Builder(context);
                    final EditText editText = new EditText(context);
                    editText.setText(value);
                    editText.setInputType(inputType);
                    // One digit after the dot is allowed in every dialog, whatever inputType the
                    // row passed.
                    editText.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(1)});
                    ab.setView(editText);
                    ab.setTitle(title);
                    ab.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Empty or unparseable input is passed on as NaN, which the getter's
                            // range check refuses.
                            double value = Double.NaN;
                            try {
                                value = Double.valueOf(editText.getText().toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            getter.get(value);
                        }
                    });
                    // A null listener makes Cancel only dismiss, so the getter is never called.
                    ab.setNegativeButton(R.string.cancel, null);
                    AlertDialog alertDialog = ab.create();
                    // Asks for the soft keyboard to be shown as soon as the dialog opens, so the
                    // field can be typed in at once.
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    alertDialog.show();
                }
            };
        }

        /**
         * Uses decimal number input for callers that don't pass an inputType.
         */
        private static View.OnClickListener getAlertViewSetter(Context context, String title, String value, ValueGetter getter) {
            return getAlertViewSetter(context, title, value, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, getter);
        }
    }

    /**
     * Holds the two TextViews of a cell_setting row. It is stored as the row's tag so a recycled
     * row skips findViewById.
     */
    static class ViewHolder {
        TextView title;
        TextView value;

        private ViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.TextView_Title);
            value = (TextView) view.findViewById(R.id.TextView_Value);
        }
    }

}
