// Stand-in for Google Play Services maps, a map renderer that is not rebuilt here.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Shows a plain view; getMap() gives this fragment's one in-memory map. */
public class MapFragment extends Fragment {

    /** The application context, for BitmapDescriptorFactory.fromResource. */
    public static Context context;

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity().getApplicationContext();
        return new View(getActivity());
    }

    public GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap(this);
        }
        return map;
    }
}
