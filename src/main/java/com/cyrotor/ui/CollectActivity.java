/*
 * Sets up the favorites screen: inflates collect_list, sets the title and turns on the action-bar
 * home button as an up arrow. No list data is loaded here.
 */
package com.cyrotor.ui;

import android.os.Bundle;

import com.comm.BaseActionBarActivity;
import com.cyrotor.R;

/**
 * 当前用户的收藏列表
 */
public class CollectActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.collect_list);

        setTitle("收藏列表");


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


    }


}
