package meridian.location;

// A request that stays active after it has been satisfied.
final class PersistentRequest extends LocationRequest
{
	/**
	 * Same object as the inherited helper field.
	 */
	final LocationHelper outerHelper;
	
	public PersistentRequest(LocationHelper helper, long maxAgeMs, long timeoutMs) {
		super(helper, maxAgeMs, timeoutMs);
		this.outerHelper = helper;
	}
	
	/**
	 * Keeps the request listed after it is satisfied. It is removed only by expiry or release().
	 */
	@Override
	public final boolean isPersistent() {return true;}
}
