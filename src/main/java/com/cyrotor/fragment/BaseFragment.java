/*
 * An empty support-library Fragment subclass that adds no members or behavior.
 */
package com.cyrotor.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment{

}
