/*
 * Base fragment that turns on an options menu for each subclass and gets the Model through
 * ClassExtensionUtil, returning null if that lookup throws.
 */
package cn.calrazo.xiaofeijianglib.fragment;

import android.support.v4.app.Fragment;

import cn.calrazo.xiaofeijianglib.model.Model;
import cn.calrazo.xiaofeijianglib.util.ClassExtensionUtil;

public class XFJFragment extends Fragment {

    public XFJFragment() {
        setRetainInstance(false);
        setHasOptionsMenu(true);
    }

    public Model getModel() {
        Model model = null;
        try {
            model = ClassExtensionUtil.getInstance(Model.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }
}
