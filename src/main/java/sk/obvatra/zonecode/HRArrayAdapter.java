package sk.obvatra.zonecode;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * ArrayAdapter for the city suggestions of AutoCompleteTextViews.
 */
public class HRArrayAdapter<T> extends ArrayAdapter<T> {

    public HRArrayAdapter(Context context, int textViewResourceId, T[] objects) {
        super(context, textViewResourceId, objects);
    }
}
