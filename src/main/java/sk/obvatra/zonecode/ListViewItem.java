/*
 * Holds the fields of one list entry and rebuilds them as a JSON object, with the venture's Guid,
 * Id and Name nested under a "Venture" key.
 */
package sk.obvatra.zonecode;

import org.json.JSONException;
import org.json.JSONObject;

public class ListViewItem
{
    //data polozky v listu
    public String Body,
            Date,
            Guid,
            Name,
            VentureGuid,
            VentureName;
    public int Id,
            VentureId;
    public boolean Readed;

    //konstruktor
    public ListViewItem(String Body, String Date, String Guid, int Id, String Name, boolean Readed, String VentureGuid, int VentureId, String VentureName)
    {
        this.Body = Body;
        this.Date = Date;
        this.Guid = Guid;
        this.Id = Id;
        this.Name = Name;
        this.Readed = Readed;
        this.VentureGuid = VentureGuid;
        this.VentureId = VentureId;
        this.VentureName = VentureName;
    }


    /**
     * vytvoreni json objektu podle polozek v teto tride
     *
     * @return json objekt polozky s vnorenym objektem Venture
     * */
    public JSONObject toJSON() {

        JSONObject jsonObject = new JSONObject();
        JSONObject jsonVentureObject = new JSONObject();

        try
        {
            // Each key is added only once to a fresh object, so accumulate stores a single value
            // here rather than building an array.
            jsonObject.accumulate("Body", Body);
            jsonObject.accumulate("Date", Date);
            jsonObject.accumulate("Guid", Guid);
            jsonObject.accumulate("Id", Id);
            jsonObject.accumulate("Name", Name);
            jsonObject.accumulate("Readed", Readed);

            jsonVentureObject.accumulate("Guid", VentureGuid);
            jsonVentureObject.accumulate("Id", VentureId);
            jsonVentureObject.accumulate("Name", VentureName);

            // The nested object is filled before it is attached, giving the shape {..., "Venture":
            // {"Guid", "Id", "Name"}}.
            jsonObject.accumulate("Venture", jsonVentureObject);
        }

        catch (JSONException exception)
        {
            // On a JSON error the stack trace is printed and the partly filled object is still
            // returned.
            exception.printStackTrace();
        }

        return jsonObject;
    }
}
