/*
 * Shows a list of Link items one at a time in a MapView, with a caption and left/right buttons
 * that step through the list. Each step runs updateView, which sets button visibility from the
 * index, cancels any running ImageLoadTask and starts a new one for the current link's URL under a
 * spinner overlay. The list and start index arrive through the extras written by createIntent and
 * are read back in onCreate, which must wire every view before the first updateView. onReady
 * toggles the slideshow controls and the map buttons together, and onDestroy releases the map,
 * recycles the bitmap and cancels the pending load.
 */
package meridian.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.List;

import meridian.model.AppConfig;
import meridian.model.Link;
import meridian.model.MapInfo;
import meridian.model.Placemark2;
import meridian.app.IdResources;
import meridian.app.LayoutResources;
import meridian.util.ActivityTracker;
import meridian.view.LoadingOverlayView;
import meridian.view.MapCallbacks;
import meridian.view.MapView;

public class SlideshowActivity extends Activity implements MapCallbacks {
    /**
     * Position in images of the shown item; the buttons hidden at either end keep it within 0 to
     * size-1 while steps come only from them.
     */
    private int index;
    /**
     * Package-private, so other classes in this package can set it; onDestroy recycles it once if
     * it is still live.
     */
    Bitmap bitmap;
    /**
     * Raw list from the intent; each element is cast to Link in updateView.
     */
    private List images;
    ViewGroup container;
    MapView mapView;
    private RelativeLayout controls;
    private ImageButton leftButton, rightButton;
    private TextView captionView;
    /**
     * Only the latest task is kept; updateView cancels the previous one before replacing it.
     */
    ImageLoadTask loadTask;
    
    /**
     * The cast throws ClassCastException if the list is not Serializable; the two keys must match
     * those read in onCreate.
     */
    public static Intent createIntent(AppConfig config, List images, int startIndex) {
        return new Intent(config.context, SlideshowActivity.class)
            .putExtra("meridian.Images", (Serializable)images)
            .putExtra("meridian.StartIndex", startIndex);
    }
    
    /**
     * For three images, index 0 hides left and shows right, index 2 shows left and hides right,
     * and a single image hides both.
     */
    private void updateView() {
        mapView.setMap(new MapInfo());
        leftButton.setVisibility(index > 0 ? View.VISIBLE : View.GONE);
        rightButton.setVisibility(index < images.size() - 1 ? View.VISIBLE : View.GONE);
        
        // An empty list gives a null link, so the else branch hides the caption and clears any
        // overlay.
        Link link = images.size() > 0 ? (Link)images.get(index) : null;
        if (link != null) {
            captionView.setText(link.caption);
            // An empty caption hides the view instead of leaving blank space.
            captionView.setVisibility(link.caption.length() > 0 ? View.VISIBLE : View.GONE);
            
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            // An empty URL is passed to the task as a null Uri rather than parsed.
            Uri uri = link.url.length() > 0 ? Uri.parse(link.url) : null;
            loadTask = new ImageLoadTask(this);
            loadTask.execute(uri);
            
            LoadingOverlayView.show(container, LoadingOverlayView.MODE_SPINNER);
        } else {
            captionView.setVisibility(View.GONE);
            LoadingOverlayView.removeExisting(container);
        }
    }
    
    /**
     * Relies on the left button being hidden at index 0, so index never drops below zero from
     * here.
     */
    public void leftClick(View v) {
        index--;
        updateView();
    }
    
    /**
     * Relies on the right button being hidden on the last item, so index stays inside the list.
     */
    public void rightClick(View v) {
        index++;
        updateView();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (meridian.util.AppConfig.activityTracking)
            ActivityTracker.getInstance(this).onActivityCreated(this);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(LayoutResources.mr_slideshow);

        images = (List)getIntent().getSerializableExtra("meridian.Images");
        index = getIntent().getIntExtra("meridian.StartIndex", 0);
        container = (ViewGroup)findViewById(IdResources.mr_layout);
        controls = (RelativeLayout)findViewById(IdResources.mr_controls);
        mapView = (MapView)findViewById(IdResources.mr_mapView);
        leftButton = (ImageButton)findViewById(IdResources.mr_leftButton);
        rightButton = (ImageButton)findViewById(IdResources.mr_rightButton);
        captionView = (TextView)findViewById(IdResources.mr_caption);
        mapView.padding = 0;
        mapView.setMapViewListener(this);
        mapView.getMapButtonsLayout().setExtraControlsVisible(false);
        // Runs last because it touches mapView, both buttons, captionView and container.
        updateView();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (meridian.util.AppConfig.activityTracking)
            ActivityTracker.getInstance(this).onActivityDestroyed(this);
        // The bitmap and load task are cleaned up after the map so a late load cannot leave an
        // unrecycled image behind.
        mapView.release();
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        mapView.getMapButtonsLayout().setControlsVisible(false);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (meridian.util.AppConfig.activityTracking)
            ActivityTracker.getInstance(this).onActivityResumed(this);
        mapView.getMapButtonsLayout().setControlsVisible(true);
    }
    
    @Override
    public final void onScroll(float x, float y) {
    }

    @Override
    public final void onReady() {
        // Toggle the slideshow controls together with the map buttons
        int visibility = controls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        mapView.getMapButtonsLayout().setControlsVisible(visibility != View.GONE);
        controls.setVisibility(visibility);
    }

    @Override
    public final void onClose() {
    }

    @Override
    public final void onClick() {
    }

    @Override
    public final boolean accept(Placemark2 label) {
        // Every placemark is accepted; there is no filtering here.
        return true;
    }

    @Override
    public final MapInfo findPlace(String tag) {
        return null;
    }

    @Override
    public final View decorate(View view) {
        return null;
    }
}
