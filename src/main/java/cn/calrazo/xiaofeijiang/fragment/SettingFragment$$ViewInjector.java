/*
 * Binds and unbinds the settings list of a SettingFragment. inject finds the required
 * ListView_Setting view in source and stores it in listSetting, and reset sets that field back to
 * null.
 */
package cn.calrazo.xiaofeijiang.fragment;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import cn.calrazo.xiaofeijiang.R;

public class SettingFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final cn.calrazo.xiaofeijiang.fragment.SettingFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ListView_Setting, "field 'listSetting'");
    target.listSetting = (ListView) view;
  }

  public static void reset(cn.calrazo.xiaofeijiang.fragment.SettingFragment target) {
    target.listSetting = null;
  }
}
