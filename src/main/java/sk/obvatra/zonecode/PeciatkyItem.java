package sk.obvatra.zonecode;

/**
 * Holds one boolean flag, full, set at construction and reachable within the package.
 */
public class PeciatkyItem {

	boolean full;
	
	public PeciatkyItem(boolean full) {
		this.full = full;
	}
}
