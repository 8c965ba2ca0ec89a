package com.google.maps.android.clustering.algo;

import com.google.maps.android.clustering.ClusterItem;

/**
 * The app's clustering algorithm: maps-utils' distance-based clustering (items within a fixed
 * screen distance of each other form one cluster).
 */
public class CustomNonHierarchicalDistanceBasedAlgorithm<T extends ClusterItem> extends NonHierarchicalDistanceBasedAlgorithm<T> {

    public CustomNonHierarchicalDistanceBasedAlgorithm() {
        super();
    }
}
