/*
 * Shows a fixed list of settings rows in a ListView, and chooses each row's text, look and click
 * action by its position in titles. Threshold rows open an EditText dialog built by OnClickHelper,
 * which parses the entry as a double and hands it to a ValueGetter. Each ValueGetter, like the
 * reset and unit rows, writes to the shared Model singleton, posts SettingChanged on XFJBus and
 * calls notifyDataSetChanged so the rows redraw from the stored values. The chosen pressure unit
 * decides how the pressure rows are formatted, typed and stored. ButterKnife binds the views in
 * onCreateView and clears them in onDestroyView.
 */
package cn.calrazo.xiaofeijiang.fragment;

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
import butterknife.InjectView;

import cn.calrazo.xiaofeijiang.R;
import cn.calrazo.xiaofeijianglib.activity.DevicePickerActivity;
import cn.calrazo.xiaofeijiang.model.Model;
import cn.calrazo.xiaofeijianglib.util.XFJBus;

import java.util.Locale;

@SuppressWarnings("unused")
public class SettingFragment extends XFJFragment {
    /**
     * Fixes the row order: getCount returns this array's length, and getView switches on the same
     * positions, so adding or moving an entry needs a matching case there.
     */
    private static final int[] titles = {
            R.string.alerts,
            R.string.settings_high_pressure,
            R.string.settings_low_pressure,
            R.string.settings_high_temp,
            R.string.settings_reset,
            R.string.settings_alert_hint,
            R.string.sensor,
            R.string.pressure_unit,
    };

    /**
     * Null until ButterKnife.inject runs in onCreateView, and null again after onDestroyView.
     */
    @InjectView(R.id.ListView_Setting)ListView listSetting;

    private static final String TAG = "SettingFragment";

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes items added earlier by the activity or other fragments, so only this fragment's
        // menu shows.
        menu.clear();
        getActivity().getActionBar().setTitle(R.string.settings);
        inflater.inflate(R.menu.xfjsetting, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_back) {
            // Pops this fragment off the back stack at once, and returning true consumes the tap.
            getFragmentManager().popBackStackImmediate();
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setting, container, false);
        // Must run before setAdapter, because listSetting stays null until injection.
        ButterKnife.inject(this, v);
        listSetting.setAdapter(new SettingAdapter());
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    private class SettingAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return titles.length;
        }

        /**
         * Rows hold no data object and no distinct id, because getView reads every value from
         * Model by position.
         */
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
            // For example, position 5 gives type 1 (header) and position 3 gives type 0 (setting).
            return position == 0 || position == 5 ? 1 : 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The hosting activity; the click listeners and dialogs below capture it for reading
            // and writing Model.
            final Context context = getActivity();
            final ViewHolder holder;
            // A recycled row already carries the ViewHolder stored in its tag below, so only a
            // freshly inflated row builds a new one.
            if (convertView != null)
                holder = (ViewHolder)convertView.getTag();
            else {
                convertView = View.inflate(context, R.layout.cell_setting, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            // The title is resolved by position. The pressure cases append the unit, so the row
            // can read, for example, "... (Bar)".
            String title = getString(titles[position]);
            // Read once per row from the stored setting. It supplies the format string and
            // keyboard type for rows 1 and 2 and the label for row 7.
            Model.PressureUnit unit = Model.getInstance().getPressureUnit(context);
            switch (position) {
                case 0:{
                    holder.title.setTextColor(Color.DKGRAY);
                    holder.value.setText("");
                    convertView.setBackgroundColor(Color.LTGRAY);
                } break;
                case 1:{
                    // Formatted in the current unit, for example 2.0 with Bar's "%.1f" or 29 with
                    // Psi's "%.0f". The dot is kept in every locale, since the editor parses it.
                    String value = String.format(Locale.US, unit.formatString(), Model.getInstance().alertHighPressure.get(context));
                    // The unit suffix goes only on the shown title; the dialog title below uses
                    // the plain string.
                    title += " (" + unit + ")";
                    holder.value.setText(value);
                    holder.value.setTextColor(Color.DKGRAY);
                    // Each tap opens a dialog prefilled with this formatted value. Psi's input
                    // type gives a whole-number keyboard and Bar's allows decimals, and the parsed
                    // number reaches the ValueGetter in the current unit.
                    convertView.setOnClickListener(OnClickHelper.getAlertViewSetter(context,
                            getString(titles[position]), value, unit.inputType(),
                            new ValueGetter() {
                                @Override
                                public void get(double value) {
                                    // Stored in the current unit; PressureProperty converts it
                                    // into the slot of every unit.
                                    Model.getInstance().alertHighPressure.set(context, value);
                                    XFJBus.getInstance().post(new XFJBus.SettingChanged());
                                    // Redraws the rows so they show the rounded value that was
                                    // actually stored.
                                    notifyDataSetChanged();
                                }
                            })
                    );
                }
                    break;
                case 2: {
                    // Same flow as row 1, but it reads and writes the low threshold.
                    String value = String.format(Locale.US, unit.formatString(), Model.getInstance().alertLowPressure.get(context));
                    title += " (" + unit + ")";
                    holder.value.setText(value);
                    holder.value.setTextColor(Color.DKGRAY);
                    convertView.setOnClickListener(OnClickHelper.getAlertViewSetter(context,
                            getString(titles[position]), value, unit.inputType(),
                            new ValueGetter() {
                                @Override
                                public void get(double value) {
                                    Model.getInstance().alertLowPressure.set(context, value);
                                    XFJBus.getInstance().post(new XFJBus.SettingChanged());
                                    notifyDataSetChanged();
                                }
                            })
                    );
                } break;
                case 3: {
                    // Temperature is an integer formatted with "%d" and gets no unit suffix.
                    String value = String.format(Locale.US, "%d", Model.getInstance().alertHighTemperature.get(context));
                    holder.value.setText(value);
                    holder.value.setTextColor(Color.DKGRAY);
                    // TYPE_CLASS_NUMBER offers no decimal key, although the one-digit decimal
                    // filter is still attached.
                    convertView.setOnClickListener(OnClickHelper.getAlertViewSetter(context,
                            getString(titles[position]), value, InputType.TYPE_CLASS_NUMBER,
                            new ValueGetter() {
                                @Override
                                public void get(double value) {
                                    // The cast drops any fraction toward zero, so a parsed 68.9 is
                                    // stored as 68.
                                    Model.getInstance().alertHighTemperature.set(context, (int)value);
                                    XFJBus.getInstance().post(new XFJBus.SettingChanged());
                                    notifyDataSetChanged();
                                }
                            })
                    );
                } break;
                case 4: {
                    // This row shows no value; a tap resets the temperature and both pressure
                    // thresholds in one step.
                    holder.value.setText("");
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Model.getInstance().setAlertDefaultValue(context);
                            XFJBus.getInstance().post(new XFJBus.SettingChanged());
                            notifyDataSetChanged();
                        }
                    });
                } break;
                case 5: {
                    holder.title.setTextColor(Color.DKGRAY);
                    holder.value.setText("");
                    convertView.setBackgroundColor(Color.LTGRAY);
                } break;
                case 6: {
                    // This row shows no value; a tap opens the device picker activity.
                    holder.value.setText("");
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(context, DevicePickerActivity.class));
                        }
                    });
                } break;
                case 7: {
                    // Shows the current unit's name, "Bar" or "Psi".
                    holder.value.setText(unit.toString());
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(titles[position]);
                            // Choices are listed as Bar then Psi, the declaration order of
                            // PressureUnit, so the stored ordinal marks the checked item and which
                            // maps back through values()[which].
                            builder.setSingleChoiceItems(
                                    new String[] { Model.PressureUnit.Bar.toString(), Model.PressureUnit.Psi.toString() },
                                    Model.getInstance().pressureUnit.get(context),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Model.PressureUnit oldUnit = Model.getInstance().getPressureUnit(context);
                                            Model.PressureUnit newUnit = Model.PressureUnit.values()[which];
                                            // Choosing the unit already set writes nothing and
                                            // posts no event; the dialog is dismissed either way.
                                            if (oldUnit != newUnit) {
                                                // Storing the new ordinal changes getPressureUnit,
                                                // so the pressure rows then read their values from
                                                // the other unit's slot in alertPressure.
                                                Model.getInstance().pressureUnit.set(context, which);
                                                XFJBus.getInstance().post(new XFJBus.SettingChanged());
                                                notifyDataSetChanged();
                                            }
                                            dialog.dismiss();
                                        }
                                    }
                            );
                            builder.show();
                        }
                    });
                } break;
            }

            // Set after the switch so the pressure rows get their unit suffix.
            holder.title.setText(title);
            return convertView;
        }
    }

    private static class OnClickHelper {
        /**
         * Returns a listener that builds a new dialog on each tap, prefilled with the value
         * captured when getView ran.
         */
        private static View.OnClickListener getAlertViewSetter(
                final Context context, final String title, final String value,
                final int inputType, final SettingFragment.ValueGetter getter) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    final EditText editText = new EditText(context);
                    editText.setText(value);
                    editText.setInputType(inputType);
                    // Every row gets at most one digit after the dot, which matches Bar's "%.1f"
                    // format.
                    editText.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(1) });
                    builder.setView(editText);
                    builder.setTitle(title);
                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Empty or unparseable text changes nothing.
                                    double value = 0;
                                    try {
                                        // Empty text, or text such as "." or "-", makes
                                        // Double.valueOf throw NumberFormatException; the catch
                                        // logs it and returns before the getter runs.
                                        value = Double.valueOf(editText.getText().toString());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    getter.get(value);
                                }
                            }
                    );
                    builder.setNegativeButton(R.string.cancel, null);
                    AlertDialog dialog = builder.create();
                    // Asks for the soft keyboard as soon as the dialog appears; it is set on the
                    // window before show.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.show();
                }
            };
        }

        private static View.OnClickListener getAlertViewSetter(
                final Context context, final String title, final String value,
                final SettingFragment.ValueGetter getter) {

            // Same as the overload above, with a decimal number keyboard.
            return getAlertViewSetter(context, title, value, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, getter);
        }
    }

    /**
     * Rejects any edit that would leave more than digitsAfterDot characters after the first dot.
     */
    @SuppressWarnings("unused")
    public static class DecimalDigitsInputFilter implements InputFilter {

        int digitsAfterDot;

        public DecimalDigitsInputFilter(int digitsAfterDot){
            this.digitsAfterDot = digitsAfterDot;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // Builds the text the edit would produce: dest before dstart, then the inserted
            // source, then dest after dend.
            String formatedSource = source.subSequence(start, end).toString();
            String prefixString = dest.subSequence(0, dstart).toString();
            String suffixString = dest.subSequence(dend, dest.length()).toString();

            String newString = prefixString + formatedSource + suffixString;
            // Split on a literal dot. For example, "2.0" with "5" typed at the end gives "2.05"
            // and parts ["2", "05"]. "05" is longer than 1, so "" rejects the edit. Returning null
            // keeps the input as typed.
            String []array = newString.split("\\.");

            if(array.length > 1) if(array[1].length() > digitsAfterDot) return "";
            return null;
        }

    }

    /**
     * Receives the number parsed from the dialog; each row supplies its own store and refresh.
     */
    private interface ValueGetter {
        void get(double value);
    }

    /**
     * Kept in each row view's tag; the constructor binds both text views through ButterKnife.
     */
    static class ViewHolder {
        @InjectView(R.id.TextView_Title)
        TextView title;
        @InjectView(R.id.TextView_Value)
        TextView value;

        private ViewHolder(View v) {
            ButterKnife.inject(this, v);
        }
    }
}
