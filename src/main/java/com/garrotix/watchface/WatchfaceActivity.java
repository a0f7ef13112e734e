/*
 * Digital watch face screen: hands the base activity the watchface layout and the WatchfaceView
 * found in it by id.
 */
package com.garrotix.watchface;

import com.garrotix.R;

public class WatchfaceActivity extends BaseWatchfaceActivity {

    @Override
    protected int getLayout() {
        return R.layout.watchface;
    }

    @Override
    protected WatchfaceView getWatchfaceView() {
        return (WatchfaceView) findViewById(R.id.watchface);
    }

}
