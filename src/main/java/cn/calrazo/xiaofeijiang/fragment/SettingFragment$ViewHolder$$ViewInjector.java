/*
 * Binds and unbinds the two text views of a settings row holder. inject finds the required title
 * and value views in source and assigns them, and reset sets both fields back to null.
 */
package cn.calrazo.xiaofeijiang.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.calrazo.xiaofeijiang.R;

public class SettingFragment$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final cn.calrazo.xiaofeijiang.fragment.SettingFragment.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.TextView_Title, "field 'title'");
    target.title = (TextView) view;
    view = finder.findRequiredView(source, R.id.TextView_Value, "field 'value'");
    target.value = (TextView) view;
  }

  public static void reset(cn.calrazo.xiaofeijiang.fragment.SettingFragment.ViewHolder target) {
    target.title = null;
    target.value = null;
  }
}
