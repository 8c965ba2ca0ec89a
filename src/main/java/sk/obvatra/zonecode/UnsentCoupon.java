/*
 * Pairs an integer id with the Date it was used, and nothing else.
 */
package sk.obvatra.zonecode;

import java.util.Date;

public class UnsentCoupon {

    int id;
    Date dateUsed;

    public UnsentCoupon(int id, Date dateUsed)
    {
        this.id = id;
        this.dateUsed = dateUsed;
    }

}
