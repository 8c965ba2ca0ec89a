package sk.obvatra.zonecode;

import android.graphics.Bitmap;

/**
 * One gallery image (only used by the sample data in PodnikyGaleriaActivity).
 */
public class ImageItem {

    private Bitmap image;

    public ImageItem(Bitmap image) {
        this.image = image;
    }
}
