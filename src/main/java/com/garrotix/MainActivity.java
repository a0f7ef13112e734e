/*
 * Hosts the watch UI: a GridViewPager taken from whichever round or square layout was inflated, a
 * text line of page dots positioned from the window insets, and a long-press dismiss overlay. The
 * Play services client is connected in onResume and disconnected in onPause. Once connected, it
 * registers the activity for data and message events and asks for connected nodes; it then sends a
 * /message_info request with no payload to the first node, or tells every page holder that sync
 * stopped when there is none. Matching replies are stored and fanned out to all page fragments,
 * and every message also reaches the selected page.
 */
package com.garrotix;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.support.wearable.view.DismissOverlayView;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class MainActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        DataApi.DataListener,
        MessageApi.MessageListener
{
    /**
     * Built in onCreate, connected on each resume and disconnected on each pause; handed to pages
     * when they are selected and when sync starts.
     */
    private GoogleApiClient apiClient;
    private GridViewPager pager;
    /**
     * The fragment that last got onPageSelected. It stays null until the layout inflates, which is
     * why onMessageReceived checks it.
     */
    private PageFragment currentPage;

    private DismissOverlayView dismissOverlay;
    private GestureDetector gestureDetector;

    Timer refreshTimer;

    /**
     * Node ids from the latest connected-nodes result. It is cleared before each refill, and only
     * index 0 is ever used as a target.
     */
    List<String> connectedNodes = new ArrayList<>();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MainActivity", "onCreate()");

        setContentView(R.layout.main_layout);

        AppConstants.setContext(this);

        final View contentView = findViewById(R.id.main_layout);
        contentView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {

                int xdiff;
                int ydiff;

                // getRealSize throws NoSuchMethodError where the platform lacks it. Both sides
                // then fall back to 320, which makes the difference below zero and picks the plain
                // round dimension.
                try {
                    Point size = new Point();
                    getWindowManager().getDefaultDisplay().getRealSize(size);
                    xdiff = size.x;
                    ydiff = size.y;
                } catch (NoSuchMethodError exception) {
                    Log.i("error", "it can't work");
                    xdiff = 320;
                    ydiff = 320;
                }

                int indicatorsY = 0;

                boolean isRound = insets.isRound();
                if (isRound) {
                    // On a round screen with unequal sides, e.g. 320x290, this gives 30 and
                    // selects the chin dimension; 320x320 gives 0 and selects the plain round one.
                    int pxBigger = Math.abs(xdiff - ydiff);

                    if (pxBigger == 0) {
                        indicatorsY = (int) (ydiff - getResources().getDimension(R.dimen.page_indicator_height_round));;
                    } else {
                        indicatorsY = (int) (ydiff - getResources().getDimension(R.dimen.page_indicator_height_round_chin));;
                    }
                } else { //square
                    // The indicator's top margin is the screen height minus the shape's indicator
                    // height; e.g. a height of 280 and a dimension of 30px give a margin of 250.
                    indicatorsY = (int) (ydiff - getResources().getDimension(R.dimen.page_indicator_height_square));
                }

                // Full width and wrapped height, so only the top margin decides where the dots
                // sit.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0,indicatorsY,0,0);

                // pageIndicators is first looked up here and then reused by onPageSelected to show
                // the dot text.
                pageIndicators = (TextView) contentView.findViewById(R.id.page_indicators);
                pageIndicators.setLayoutParams(params);

                return insets;
            }
        });

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated() {
                Log.d("MainActivity", "onLayoutInflated()");

                // The square pager id resolves only in the square layout. When it is null the
                // round layout was inflated, so the round pager is used and AppConstants.initRound
                // is called.
                pager = (GridViewPager) findViewById(R.id.pager_square);
                if (pager == null) {
                    pager = (GridViewPager) findViewById(R.id.pager_round);

                    AppConstants.initRound();
                }

                pager.setAdapter(new WatchPagerAdapter(getFragmentManager()));


                pager.setOnPageChangeListener(new GridViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int row, int col) {
                        Log.d("MainActivity", "onPageSelected - row:" + row + ", col:" + col);

                        // Rebuilds indicatorText with the new column marked before copying it into
                        // the view.
                        updateIndicators(col);
                        pageIndicators.setText(indicatorText.toString());

                        // The old page is unselected before being replaced, so at most one
                        // fragment is in the selected state.
                        if (currentPage != null) {
                            currentPage.onPageUnselected();
                        }

                        currentPage = (PageFragment) ((WatchPagerAdapter) pager.getAdapter()).getPage(row, col);

                        currentPage.onPageSelected(apiClient);
                    }

                    @Override
                    public void onPageScrolled(int i, int i1, float v, float v1) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {
                    }
                });

                // The extra defaults to 0, so column 0 needs no jump; DeviceReceiver sends 1.
                final int intExtra = getIntent().getIntExtra("PAGE", 0);
                if (intExtra != 0) {
                    // Posting defers the jump until after this callback returns, so it follows the
                    // direct selection of page (0,0) below.
                    pager.post(new Runnable() {
                        @Override
                        public final void run() {
                            final GridViewPager gridViewPager = pager;
                            boolean animText = false;
                            gridViewPager.populatePending = false;
                            // Moves to row 0, column intExtra, and passes the negation of
                            // firstLayout as the smooth-scroll flag.
                            gridViewPager.setCurrentItem(0, intExtra, !gridViewPager.firstLayout, animText);
                        }
                    });
                }

                pager.setVisibility(View.VISIBLE);

                // Page (0,0) is selected directly so it gets the client without waiting for a
                // page-change callback.
                currentPage = (PageFragment) ((WatchPagerAdapter) pager.getAdapter()).getPage(0,0);
                currentPage.onPageSelected(apiClient);
            }
        });

        dismissOverlay = (DismissOverlayView) findViewById(R.id.dismiss_overlay);
        // The detector is fed from both dispatchTouchEvent and onTouchEvent; long press is what
        // opens the dismiss overlay.
        gestureDetector = new GestureDetector(this, new OverlayGestureListener());
        gestureDetector.setIsLongpressEnabled(true);

        // The client is only built here; connect happens in onResume.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }


    private TextView pageIndicators;
    /**
     * Shared buffer that updateIndicators clears and refills on each page change.
     */
    StringBuilder indicatorText = new StringBuilder();

    /**
     * Writes a leading space, then six dots, with the large dot at the selected index. For
     * example, index 2 gives " • • ● • • • ", and an index of 6 or more leaves every dot small.
     */
    final void updateIndicators(int selectedPageIndex) {
        final int size = 6;

        indicatorText.delete(0, indicatorText.length());
        indicatorText.append(" ");
        for (int i=0; i<size; i++) {
            String selectedIndicator = "\u25cf ";
            String notSelectedIndicator = "\u2022 ";

            indicatorText.append( (i==selectedPageIndex ? selectedIndicator : notSelectedIndicator) );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MainActivity", "onResume()");

        // Clears the overlay flag on each resume, so a returning activity starts with no overlay
        // recorded.
        OverlayState.overlayVisible = false;

        apiClient.connect();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("MainActivity", "onTouchEvent");
        gestureDetector.onTouchEvent(event);

        return super.onTouchEvent(event);
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.d("MainActivity", "onPause()");

        // Listeners are removed while the client is still available, before disconnecting it.
        Wearable.DataApi.removeListener(apiClient, this);
        Wearable.MessageApi.removeListener(apiClient, this);
        apiClient.disconnect();

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("MainActivity", "onConnected()");

        // Registering here, not in onCreate, ties the listeners to a live connection; onPause
        // removes them again.
        Wearable.DataApi.addListener(apiClient, this);
        Wearable.MessageApi.addListener(apiClient, this);

        sendInfoMessage2();
    }

    private void sendInfoMessage2() {
        Log.d("MainActivity", "sendInfoMessage()");

        Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Result result) {
                // The raw ResultCallback delivers a plain Result, so it is cast to the
                // connected-nodes result type.
                NodeApi.GetConnectedNodesResult r = (NodeApi.GetConnectedNodesResult) result;
                Log.d("MainActivity", "onGetConnectedNodesResult()");

                connectedNodes.clear();
                for (Node node : r.getNodes()) {
                    connectedNodes.add(node.getId());
                }

                // With no nodes, the shared peerConnected flag is cleared and every page holder is
                // told sync stopped.
                if (connectedNodes.size() == 0) {
                    AppConstants.peerConnected = false;
                    WatchPagerAdapter watchPagerAdapter = (WatchPagerAdapter) pager.getAdapter();
                    for (WatchPagerAdapter.PageHolder pageHolder : watchPagerAdapter.getHolders()) {
                        pageHolder.fragment.onSyncStopped();
                    }

                } else {
                        Log.d("MainActivity", "sendInfoMessage() to node:" + connectedNodes.get(0));
                        // Only the first node is asked for info, with null data; its reply comes
                        // back through onMessageReceived on the same path.
                        Wearable.MessageApi.sendMessage(apiClient,
                                connectedNodes.get(0),
                                "/message_info",
                                null);
                }
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("MainActivity", "onConnectionSuspended");

    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        Log.d("MainActivity", "onDataChanged");

    }
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.d("MainActivity", "onMessageReceived: " + messageEvent.getPath());

        // The payload is decoded with the platform default charset, and both the path and the
        // content check must pass before the info is stored and broadcast.
        if (messageEvent.getPath().equals("/message_info") && AppConstants.isInfoMessage(new String(messageEvent.getData()))) {
            AppConstants.storeInfo(this);

            WatchPagerAdapter watchPagerAdapter = (WatchPagerAdapter) pager.getAdapter();
            for (WatchPagerAdapter.PageHolder pageHolder : watchPagerAdapter.getHolders()) {
                pageHolder.fragment.onInfoReceived();
            }
        }

        // Every message, including the info replies handled above, is also forwarded to the
        // selected page.
        if (currentPage != null) {
            currentPage.onMessage(messageEvent);
        }
    }

    // Play services wearable no longer has NodeApi.NodeListener, so nothing calls these two.
    public void onPeerConnected(Node node) {
        Log.d("MainActivity", "onPeerConnected: " + node.getId());
        startSync();
    }

    public void onPeerDisconnected(Node node) {
        Log.d("MainActivity", "onPeerDisconnected: " + node.getId());
        stopSync();
    }


    private void startSync() {
        // The shared flag makes this idempotent: only a false-to-true change notifies the holders
        // and re-sends the info request.
        if (AppConstants.peerConnected == false) {
            AppConstants.peerConnected = true;
            WatchPagerAdapter watchPagerAdapter = (WatchPagerAdapter) pager.getAdapter();

            for (WatchPagerAdapter.PageHolder pageHolder : watchPagerAdapter.getHolders()) {
                pageHolder.fragment.onSyncStarted(apiClient);
            }

            sendInfoMessage2();
        }
    }

    private void stopSync() {
        // Mirrors startSync: holders are told sync stopped only when the flag goes from true to
        // false.
        if (AppConstants.peerConnected) {
            AppConstants.peerConnected = false;
            WatchPagerAdapter watchPagerAdapter = (WatchPagerAdapter) pager.getAdapter();

            for (WatchPagerAdapter.PageHolder pageHolder : watchPagerAdapter.getHolders()) {
                pageHolder.fragment.onSyncStopped();
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("MainActivity", "onConnectionFailed: " + connectionResult.getErrorCode());

    }

    /**
     * A long press shows the dismiss overlay with a 200 ms fade-in and sets the shared overlay
     * flag.
     */
    private final class OverlayGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent ev) {
            OverlayState.overlayVisible = true;

            // show the dismiss overlay with a fade-in
            DismissOverlayView overlay = MainActivity.this.dismissOverlay;
            // Alpha is zeroed before the view becomes visible so the fade starts from fully
            // transparent.
            overlay.setAlpha(0.0F);
            overlay.introText.setVisibility(View.GONE);
            overlay.exitButton.setVisibility(View.VISIBLE);
            overlay.setVisibility(View.VISIBLE);
            overlay.animate().alpha(1.0F).setDuration(200L).start();

            final View button = MainActivity.this.dismissOverlay.findViewById(R.id.dismiss_overlay_button);
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    AppConstants.onOverlayDismissed();
                    // Returning false leaves the touch unconsumed, so the button still gets its
                    // normal handling after onOverlayDismissed.
                    return false;
                }
            });

            dismissOverlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();

                // A touch outside the button's left, right, top or bottom edge only clears the
                // overlay flag. A touch inside those bounds calls onOverlayDismissed, like
                // touching the button itself.
                if (x < button.getLeft()) {
                    OverlayState.overlayVisible = false;
                    return false;
                }
                if (x > button.getRight()) {
                    OverlayState.overlayVisible = false;
                    return false;
                }
                if (y < button.getTop()) {
                    OverlayState.overlayVisible = false;
                    return false;
                }
                if (y > button.getBottom()) {
                    OverlayState.overlayVisible = false;
                    return false;
            }

                AppConstants.onOverlayDismissed();
                return false;
                }
            });
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The gesture detector sees each event first. If it reports the event handled, normal
        // dispatch to child views is skipped.
        return gestureDetector.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

}
