package sk.obvatra.zonecode;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter that shows the entries (labels) and hands back the entry values by position,
 * like a ListPreference. Both arrays are set after construction and must have the same length.
 */
public class KeyValueArrayAdapter extends ArrayAdapter<String> {

    private String[] entries;
    private String[] entryValues;

    public KeyValueArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public void setEntries(String[] entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    public void setEntryValues(String[] entryValues) {
        this.entryValues = entryValues;
    }

    // label shown at the position
    public String getEntry(int position) {
        return entries[position];
    }

    // value (key) behind the label at the position
    public String getEntryValue(int position) {
        return entryValues[position];
    }

    @Override
    public int getCount() {
        return entries == null ? 0 : entries.length;
    }

    @Override
    public String getItem(int position) {
        // an entry that failed to parse stays null; it is drawn as an empty row
        String entry = entries[position];
        return entry == null ? "" : entry;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
