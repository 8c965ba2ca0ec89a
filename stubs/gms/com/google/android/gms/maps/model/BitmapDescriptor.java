// Stand-in for Google Play Services maps, a map renderer that is not rebuilt here.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The image, for tests. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
