/*
 * Holds the title text of one settings list row.
 */
package sk.obvatra.zonecode;

public class NastaveniaListViewItem {
	public String title;
	public NastaveniaListViewItem(String title){
		this.title = title;
	}
}
