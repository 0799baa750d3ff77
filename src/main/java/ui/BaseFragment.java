package ui;

import android.support.v4.app.Fragment;

/**
 * Base of the pages the media viewer's pager adapter hands out.
 */
public class BaseFragment extends Fragment {
}
