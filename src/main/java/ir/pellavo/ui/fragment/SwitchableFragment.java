/*
 * Base fragment that, on each resume inside MainActivity, registers itself as the current fragment
 * and sets the toolbar title.
 */
package ir.pellavo.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.pellavo.ui.activity.MainActivity;

/** Fragment that registers itself with MainActivity and sets the toolbar title when resumed. */
public abstract class SwitchableFragment extends Fragment {
	
	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() instanceof MainActivity) {
			MainActivity tempMain = (MainActivity) getActivity();
			tempMain.setCurrentFragment(this);
			// getName takes precedence; getNameRes supplies the title only when getName returns
			// null.
			if (getName() == null)
				tempMain.setToolBarTitle(getNameRes());
			else
				tempMain.setToolBarTitle(getName());
		}
	}

	public abstract String getNameRes();
	
	public abstract String getName();

	/**
	 * Only delegates to Fragment, so subclasses must supply their own view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
