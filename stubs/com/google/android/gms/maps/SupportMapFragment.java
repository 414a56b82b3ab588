// Stand-in for the Maps SDK's SupportMapFragment: Google's map renderer and servers can't be had
// here (see README), so its view is blank and its one GoogleMap only keeps what the app hands it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(getActivity());
    }

    public final GoogleMap getMap() {
        return map;
    }
}
