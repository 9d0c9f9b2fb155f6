/*
 * Has no views, fields or lifecycle code of its own; it serves only as a type to check for and as
 * the home of the listener interface that the lists call into.
 */
package ir.pellavo.ui.fragment;

import android.support.v4.app.Fragment;

/**
 * Messages screen type. MainActivity checks for it when it picks the toolbar shadow, and the chat
 * and notification lists tell their host through its OnListUpdateListener when their rows change
 * and when their selection mode starts or ends. MainActivity now opens the notification list
 * itself for messages, so nothing shows this fragment.
 */
public class MessagesFragment extends Fragment {

    public interface OnListUpdateListener {
        void listUpdated();

        void hideTabIndicatore();

        void showTabIndicator();
    }
}
