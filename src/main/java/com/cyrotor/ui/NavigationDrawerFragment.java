/*
 * Builds the drawer as a single-choice list of the menu names from DrawerMenuManager. A click
 * closes the drawer and posts the clicked position on the shared bus as a NavItemSelectedEvent.
 * The hosting activity must call setUp with the drawer's container id and its DrawerLayout so that
 * clicks can close the drawer. Injection happens in onCreate so the bus exists before any click.
 */
package com.cyrotor.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.comm.util.ArrayUtils;
import com.cyrotor.DrawerMenuManager;
import com.cyrotor.Injector;
import com.cyrotor.events.NavItemSelectedEvent;
import com.squareup.otto.Bus;

import javax.inject.Inject;

/**
 * The drawer's menu (DrawerMenuManager); a picked item is posted on the bus as a
 * NavItemSelectedEvent and the drawer closes.
 */
public class NavigationDrawerFragment extends Fragment {

    @Inject
    protected Bus bus;

    private DrawerLayout drawerLayout;
    private View fragmentContainerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Injector.inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView drawerListView = new ListView(getActivity());
        drawerListView.setBackgroundColor(0xFFFFFFFF);
        drawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // map keeps the menu order, so the list position posted on a click is also the index into
        // getMenuItems.
        drawerListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1,
                ArrayUtils.map(DrawerMenuManager.getMenuItems(), new ArrayUtils.Processor<DrawerMenuManager.MenuItem, String>() {
                    @Override
                    public String process(DrawerMenuManager.MenuItem src) {
                        return src.name;
                    }
                })));
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setUp may not have been called yet; clicks are still posted, but no drawer is
                // closed.
                if (drawerLayout != null) {
                    drawerLayout.closeDrawer(fragmentContainerView);
                }
                bus.post(new NavItemSelectedEvent(position));
            }
        });
        return drawerListView;
    }

    /**
     * Must run after the activity's layout exists, because fragmentId is looked up in the
     * activity; the view found there is what closeDrawer closes.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        this.fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
    }
}
