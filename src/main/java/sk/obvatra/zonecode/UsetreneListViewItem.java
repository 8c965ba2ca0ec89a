/*
 * Holds one venture row: name, saved amount, image, venture id and the Guid used to build its logo
 * URL.
 */
package sk.obvatra.zonecode;

import android.graphics.Bitmap;

public class UsetreneListViewItem {
    public String title;
    public double sum;
    public String Guid;
    public int id;
    public Bitmap image;

    public UsetreneListViewItem(String title, double sum, Bitmap image, int id, String Guid) {
        this.title = title;
        this.sum = sum;
        this.image = image;
        this.id = id;
        this.Guid = Guid;
    }
}
