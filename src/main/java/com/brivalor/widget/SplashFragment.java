/*
 * Inflates the layout whose resource id is passed in the "ViewId" argument, and returns no view
 * when arguments are missing or the id is 0.
 */
package com.brivalor.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SplashFragment extends Fragment {

    public interface OnSplashFinishedListener {
    }
    private OnSplashFinishedListener mOnSplashFinishedListener;

    @Override public View
    onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A null view leaves this fragment without any UI.
        View rootView = null;
        Bundle args = getArguments();

        if(args != null){
            int viewId = args.getInt("ViewId");
            if(viewId != 0){
                rootView = inflater.inflate(viewId, container, false);
            }
        }

        return rootView;
    }



    @Override public void onDestroyView() {
        // Drops the listener reference together with the view.
        mOnSplashFinishedListener = null;
        super.onDestroyView();
    }




}
