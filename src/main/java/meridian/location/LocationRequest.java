/*
 * One caller's requirements, namely maximum fix age, an accuracy limit of 200 and an expiry time,
 * plus the best fix it has seen. ProviderListener checks these on each update to expire or satisfy
 * the request.
 */
package meridian.location;

class LocationRequest
{	
	final LocationHelper helper;
	public String requesterName;
	RequestCondition condition;
	long expiryTime;
	long maxAgeMs;
	int maxAccuracy;
	
	LocationEstimate lastFix;
	
	public LocationRequest(LocationHelper helper, long maxAgeMs, long timeoutMs) {
		this.helper = helper;
		
		this.requesterName = "";
		this.condition = null;
		this.maxAccuracy = 200;
		this.maxAgeMs = maxAgeMs;
		
		// A timeout of -1 means the request never expires by time.
		if (timeoutMs == -1) {
			this.expiryTime = -1;
		} else {
			this.expiryTime = System.currentTimeMillis() + timeoutMs;
		}
	}
	
	public void updateFix(LocationEstimate newFix) {
		boolean keepLatest = true;
		// Takes newFix when either fix is null or when compareQuality ranks newFix at least as
		// well, so a null newFix clears lastFix.
		if (this.lastFix == null || newFix == null || this.lastFix.compareQuality(newFix) >= 0) keepLatest = true;
		else keepLatest = false;
		
		if (keepLatest) this.lastFix = newFix;
	}
	
	public boolean isPersistent(){ return false; }
}
