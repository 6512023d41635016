/*
 * Base fragment that enables options-menu callbacks and turns off instance retention.
 */
package cn.calrazo.xiaofeijiang.fragment;

import android.support.v4.app.Fragment;

public class XFJFragment extends Fragment {
    public XFJFragment() {
        super();
        setRetainInstance(false);
        setHasOptionsMenu(true);
    }
}
