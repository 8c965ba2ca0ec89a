/*
 * Plain holder pairing a row title with its icon bitmap, both public and set by the constructor.
 */
package sk.obvatra.zonecode;

import android.graphics.Bitmap;

public class PodnikyDetailOptionsListViewItem {

    public String title;
    public Bitmap icon;
    public PodnikyDetailOptionsListViewItem(String title, Bitmap icon){
        this.title = title;
        this.icon = icon;
    }
}
