/*
 * Marker item for one venture branch on a clustered Google map. It holds a fixed position, the
 * venture name, ids and Guid, a url set later, and a flag telling whether the marker's logo has
 * been loaded. markLogoLoaded and logoRemoved flip that flag, and isLogoLoaded reads it.
 */
package sk.obvatra.zonecode;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class VentureItem implements ClusterItem {
	    public LatLng position;
	    public String Name;
	    public int VentureId;
	    public String Guid;
	    public String url;
	    public int BranchId;
	    
	    public boolean logoLoaded;

	    /**
	     * url stays null until setUrl is called.
	     */
	    public VentureItem(double Latitude, double Longitude, String Name, int VentureId, String Guid, int BranchId) {
	        position = new LatLng(Latitude, Longitude);
	        this.Name = Name;
	        this.VentureId = VentureId;
	        this.Guid = Guid;
	        this.BranchId = BranchId;
	        logoLoaded = false;
	    }
	    
	    public void markLogoLoaded() {
	    	logoLoaded = true;
	    }
	    
	    public boolean isLogoLoaded() {
	    	return logoLoaded;
	    }
	    
	    public void logoRemoved() {
	    	logoLoaded = false;
	    }

	    @Override
	    public LatLng getPosition() {
	        return position;
	    }
	    
	    public void setUrl(String url) {
	    	this.url = url;
	    }
	}
