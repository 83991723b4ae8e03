/*
 * Callback for each new best fix; release passes null instead of a fix.
 */
package meridian.location;

public interface LocationListener2
{
	public void onLocationChanged(LocationEstimate addedLocation);
}
