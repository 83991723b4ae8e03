/*
 * Posted by scheduleScan to run the provider's next Wi-Fi scan.
 */
package meridian.location;

final class ScanRunnable implements Runnable
{
	final ServerLocationProvider provider;

	ScanRunnable(ServerLocationProvider provider) {
		super();
		this.provider = provider;
	}

	@Override
	public final void run() {
		provider.performScan();
	}
}
