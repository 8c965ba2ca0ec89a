/*
 * Plain holder for one coupon: ids, title, subtitle, Guid and a progress count against a max, all
 * set once by the constructor.
 */
package sk.obvatra.zonecode;

public class CouponsItem
{
	int id;
	int ventureId;
	String title;
	String subtitle;
	String Guid;
	int max;
	int progress;
	
	public CouponsItem(int id, 
					   int ventureId, 
					   String title,
					   String subtitle,
					   String Guid,
					   int max,
					   int progress)
	{
		this.id = id;
		this.ventureId = ventureId;
		this.title = title;
		this.subtitle = subtitle;	
		this.Guid = Guid;
		this.max = max;
		this.progress = progress;
	}
}
