/*
 * Extra check on a request; the request is dropped when this returns false.
 */
package meridian.location;

public interface RequestCondition
{
	public boolean isSatisfied();

}
