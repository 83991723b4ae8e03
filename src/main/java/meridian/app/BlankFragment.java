package meridian.app;

import android.support.v4.app.Fragment;

/**
 * Fragment with no content of its own.
 */
public final class BlankFragment extends Fragment {
}
