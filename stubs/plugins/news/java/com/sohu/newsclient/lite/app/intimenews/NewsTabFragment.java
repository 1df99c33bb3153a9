package com.sohu.newsclient.lite.app.intimenews;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** STAND-IN for the news plugin's NewsTabFragment: shows its name and its arguments. */
public class NewsTabFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        Bundle args = getArguments();
        view.setText("NewsTabFragment " + (args == null ? "" : args.get("themeMap")));
        return view;
    }
}
