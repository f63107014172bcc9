package ch.tordevia.passsecurium.ui.fragments;

import android.support.v4.app.Fragment;

/**
 * Base fragment class for all application's Fragments.
 */
public abstract class BaseFragment extends Fragment {
}
