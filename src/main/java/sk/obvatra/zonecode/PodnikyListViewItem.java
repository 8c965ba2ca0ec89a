package sk.obvatra.zonecode;

/**
 * Row model of PodnikyListViewItemAdapter. The adapter reads no member of it.
 */
public class PodnikyListViewItem {
}
