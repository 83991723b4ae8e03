package meridian.activity;

/**
 * Decides which objects a filter keeps.
 */
public interface Filter {

	/**
	 * @param object the object to check
	 * @return true if the object is accepted
	 */
	boolean accept(Object object);
}
