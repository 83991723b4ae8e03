/*
 * Posted by LookupTask after each lookup to start the next one, which keeps the 5-second polling
 * loop going.
 */
package meridian.location;

final class StartLookupRunnable implements Runnable
{
	final ServerLocationProvider provider;

	StartLookupRunnable(ServerLocationProvider provider) {
		super();
		this.provider = provider;
	}

	@Override
	public final void run() {
		provider.startLookup();
	}
}
