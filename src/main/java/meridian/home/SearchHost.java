package meridian.home;

/**
 * Host of a {@link SearchFragment}.
 */
public interface SearchHost
{
}
