/*
 * Binds MainFragment's per-tire view fields to the views of an inflated layout and later releases
 * them. inject fills four single ImageView fields and five four-element lists (pressure, pressure
 * unit, temperature, warning icon, tire icon) from the given source. reset sets the same nine
 * fields back to null. MainFragment reaches this class through ButterKnife.inject in onCreateView
 * and ButterKnife.reset in onDestroyView, so inject must run before any field is read.
 */
package cn.calrazo.xiaofeijiang.fragment;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.calrazo.xiaofeijiang.R;

public class MainFragment$$ViewInjector
{
  /**
   * Each lookup goes through findRequiredView, so a layout without one of these ids fails here
   * with a message naming the field, not later with a null view. The order of the ids in every
   * list is fixed as 1, 2, 3, 4, because MainFragment picks a slot by the tire position's ordinal;
   * swapping two ids would draw one tire's data in another tire's slot.
   */
  public static void inject(ButterKnife.Finder finder, MainFragment target, Object source)
  {
    target.ivTemp1 = ((ImageView)finder.findRequiredView(source, R.id.ImageView_Temp1, "field 'ivTemp1'"));
    target.ivTemp2 = ((ImageView)finder.findRequiredView(source, R.id.ImageView_Temp2, "field 'ivTemp2'"));
    target.ivTemp3 = ((ImageView)finder.findRequiredView(source, R.id.ImageView_Temp3, "field 'ivTemp3'"));
    target.ivTemp4 = ((ImageView)finder.findRequiredView(source, R.id.ImageView_Temp4, "field 'ivTemp4'"));
    target.tvPressures = ButterKnife.Finder.listOf(new TextView[] { (TextView)finder.findRequiredView(source, R.id.TextView_Press1, "tvPressures"), (TextView)finder.findRequiredView(source, R.id.TextView_Press2, "tvPressures"), (TextView)finder.findRequiredView(source, R.id.TextView_Press3, "tvPressures"), (TextView)finder.findRequiredView(source, R.id.TextView_Press4, "tvPressures") });
    target.tvPressureUnits = ButterKnife.Finder.listOf(new TextView[] { (TextView)finder.findRequiredView(source, R.id.TextView_Press1_Unit, "tvPressureUnits"), (TextView)finder.findRequiredView(source, R.id.TextView_Press2_Unit, "tvPressureUnits"), (TextView)finder.findRequiredView(source, R.id.TextView_Press3_Unit, "tvPressureUnits"), (TextView)finder.findRequiredView(source, R.id.TextView_Press4_Unit, "tvPressureUnits") });
    target.tvTemps = ButterKnife.Finder.listOf(new TextView[] { (TextView)finder.findRequiredView(source, R.id.TextView_Temp1, "tvTemps"), (TextView)finder.findRequiredView(source, R.id.TextView_Temp2, "tvTemps"), (TextView)finder.findRequiredView(source, R.id.TextView_Temp3, "tvTemps"), (TextView)finder.findRequiredView(source, R.id.TextView_Temp4, "tvTemps") });
    target.ivWarnings = ButterKnife.Finder.listOf(new ImageView[] { (ImageView)finder.findRequiredView(source, R.id.ImageView_Warning1, "ivWarnings"), (ImageView)finder.findRequiredView(source, R.id.ImageView_Warning2, "ivWarnings"), (ImageView)finder.findRequiredView(source, R.id.ImageView_Warning3, "ivWarnings"), (ImageView)finder.findRequiredView(source, R.id.ImageView_Warning4, "ivWarnings") });
    target.ivTires = ButterKnife.Finder.listOf(new ImageView[] { (ImageView)finder.findRequiredView(source, R.id.ImageView_Tire1, "ivTires"), (ImageView)finder.findRequiredView(source, R.id.ImageView_Tire2, "ivTires"), (ImageView)finder.findRequiredView(source, R.id.ImageView_Tire3, "ivTires"), (ImageView)finder.findRequiredView(source, R.id.ImageView_Tire4, "ivTires") });
  }

  /**
   * Clears every field that inject set, so the fragment holds no views after onDestroyView.
   * ivTemps is not injected here and is not cleared.
   */
  public static void reset(MainFragment target)
  {
    target.ivTemp1 = null;
    target.ivTemp2 = null;
    target.ivTemp3 = null;
    target.ivTemp4 = null;
    target.tvPressures = null;
    target.tvPressureUnits = null;
    target.tvTemps = null;
    target.ivWarnings = null;
    target.ivTires = null;
  }
}
