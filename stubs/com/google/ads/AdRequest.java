// Stand-in for the AdMob ads SDK's AdRequest, which no registry serves here: it keeps the
// location it is given.
package com.google.ads;

import android.location.Location;

public class AdRequest
{
	private Location location;

	public void setLocation(Location location)
	{
		this.location = location;
	}
}
