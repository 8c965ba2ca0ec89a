package sk.obvatra.zonecode;

/**
 * Row model that holds only one text shown in the list view.
 */
public class ListViewItemEmpty
{
    //text zobrazeny v listview
    public String text;

    //konstruktor
    public ListViewItemEmpty(String text)
    {
        this.text = text;
    }
}
