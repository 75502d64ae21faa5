/*
 * Shows a downloaded promotional image as a tile pinned to the bottom-right corner of the root
 * container and slides it in and out with a spring. ShowPromoTile creates the ImageView on the UI
 * thread once, then starts DownloadImageTask. The task's result sizes and places the tile through
 * remeasure, which waits for a laid-out size before calling animate. HidePromoTile slides the tile
 * below the container's bottom edge. The atomic isShowingTile flag refuses overlapping show
 * requests and lets a hide that arrives mid-download discard the image; taps are debounced and
 * forwarded to Unity as a message.
 */
package com.renratia.crosspromo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.facebook.rebound.SpringSystem;
import com.miui.zeus.utils.io.StreamUtils;
import com.renratia.Logging;
import com.renratia.utils.TileAnimationSpring;
import com.renratia.utils.UnityMessenger;
import com.renratia.utils.ViewUtil;
import com.renratia.view.Tile;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PromoTile extends Tile {
	static private final String TAG = PromoTile.class.getSimpleName(); 
	/**
	 * Minimum gap in milliseconds between two taps that both reach Unity.
	 */
	private static final int CLICK_THRESHOLD = 1000;
	boolean clickable = true;
	/**
	 * Handed to TileAnimationSpring; it is true below KitKat.
	 */
	private Boolean legacyFrameLayout = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
	private TileAnimationSpring springListener;
	/**
	 * Starts at construction time, so taps within the first second after this object is built are
	 * ignored as well.
	 */
	private long lastClick = System.currentTimeMillis();
	private AtomicBoolean isLoadingImage = new AtomicBoolean(false);
	/**
	 * Set when a show is accepted, and cleared by HidePromoTile or when a download yields no
	 * bitmap; while it is set, further show calls are refused.
	 */
	private AtomicBoolean isShowingTile = new AtomicBoolean(false);
	
	public PromoTile(Activity activity) {
		this.activity = UnityPlayer.currentActivity;
		init();
	}
	
	private void init() {
	}

	public void ShowPromoTile(final String url) {
		Logging.log(TAG, "PromoTile.ShowPromoTile(): ShowPromoTile called with url: " + (url != null? url : "null") + ".");
		logState(TAG);
		// A show is accepted only when none is in progress and the tile is not already visible;
		// the flag is set here, before the UI-thread work, so a second call that arrives in
		// between is refused.
		if(!isShowingTile.get() && !tileIsVisible()) {
			Logging.log(TAG, "isShowingTile sets to true...");
			isShowingTile.set(true);
			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Logging.log(TAG, "PromoTile run...");
					logState(TAG);
					// The ImageView is created once and reused; it stays fully transparent until
					// remeasure makes it opaque.
					if(tile == null) {
						Logging.log(TAG, "PromoTile.ShowPromoTile(): Adding new tile to root view.");
						tile = new ImageView(activity);
						tile.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						tile.setScaleType(ImageView.ScaleType.CENTER);
						tile.setBackgroundColor(Color.TRANSPARENT);
						tile.setAlpha(0f);
						tile.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								long clickTime = System.currentTimeMillis();
								// Example: with lastClick at 5000, a tap at 5600 gives 600 < 1000
								// and is ignored; a tap at 6200 sends OnPromoTap and moves
								// lastClick to 6200.
								if(clickTime - lastClick < CLICK_THRESHOLD) {
									Logging.log(TAG, "Click on promo icon to close to previous one. Ignoring this...");
								} else {
									Logging.log(TAG, String.format("Promo icon clicked. clickTime: %s, threshold: %s, lastClick: %s", clickTime, CLICK_THRESHOLD, lastClick));
									lastClick = clickTime;
									UnityMessenger.sendMessage("TocaGrowTool", "OnPromoTap", "OK");
								}
							}
						});
						getRootContainer().addView(tile);
					} else {
						Logging.log(TAG, "PromoTile.ShowPromoTile(): Tile already existed. Running with old one.");
					}
					// Every accepted show starts a new download, even when the tile is reused.
					new DownloadImageTask(tile).execute(url);
				}
			});
		} else {
			Logging.log(TAG, "ShowPromoTile wont show tile. isShowingTile = " + isShowingTile + ", tileIsVisible: " + tileIsVisible());
		}
	}
	
	public void HidePromoTile() {
		logState(TAG);
		// Clearing the flag before anything else also makes a download still in flight drop its
		// bitmap in onPostExecute.
		isShowingTile.set(false);
		if(activityIsAlive && tileIsVisible()) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Moves from the tile's current top to the container's height, which is just
					// below its bottom edge.
					animate((int) tile.getY(), ViewUtil.getViewDimension(getRootContainer()).y);
				}
			});
		}
	}
	
	/**
	 * Drives one spring whose direction follows the Y values: sliding in (startY > endY) runs from
	 * 1 to 0, and sliding out runs from 0 to 1. The spring system, the spring and the listener are
	 * made on first use and then reused, with the listener given new Y bounds each time.
	 */
	private void animate(final int startY, final int endY) {
		Logging.log(TAG,"Preparing to animate Promotile from "+startY+" to "+endY);
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					if(springSystem == null) {
						springSystem = SpringSystem.create();
					}
					if(spring == null) {
						spring = springSystem.createSpring(); 
					}
					if(springListener == null) {
						springListener = new TileAnimationSpring(tile, startY, endY, legacyFrameLayout);
					} else {
						springListener.setStartAndEndY(startY, endY);
					}
					
					// The tile jumps to startY before the spring moves, so each animation begins
					// there.
					tile.setY(startY);
					spring.setCurrentValue(startY > endY ? 1 : 0);
					spring.addListener(springListener);
					spring.setEndValue(startY > endY ? 0 : 1);
				} catch (Exception e) {
					Logging.logErrorWithException(TAG, "Exception while animating. " + e.getMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Sizes the tile to the bitmap, parks it in the bottom-right corner and makes it visible, then
	 * defers the slide-in to the first pre-draw pass in which the tile has a real size.
	 */
	private void remeasure(int bitmapWidth, int bitmapHeight) {
		Logging.log(TAG, "remeasure("+bitmapWidth+", "+bitmapHeight+")");
		
		if(tile != null) {
			final Point screenDimensions = ViewUtil.getViewDimension(getRootContainer());
			tile.getLayoutParams().height = bitmapHeight;
			tile.getLayoutParams().width = bitmapWidth;
			final AtomicInteger count = new AtomicInteger(0); 
			Logging.log(TAG, String.format("In remeasure. Window x: %s, y: %s. Tile x: %s, y: %s, w: %s, h: %s. bitmapW: %s, bitmapH: %s", 
												screenDimensions.x, 
												screenDimensions.y, 
												tile.getX(), 
												tile.getY(), 
												tile.getWidth(), 
												tile.getHeight(),
												bitmapWidth,
												bitmapHeight));
			tile.setVisibility(View.VISIBLE);
			tile.setAlpha(1f);
			// Example: a 1080x1920 container and a 200x150 bitmap place the tile at x 880, y 1770.
			tile.setX(screenDimensions.x - bitmapWidth);
			tile.setY(screenDimensions.y - bitmapHeight);
			tile.bringToFront();
			
			// And wait until layout is done
			tile.getViewTreeObserver().addOnPreDrawListener(
				    new ViewTreeObserver.OnPreDrawListener() {
				    @Override
				    public boolean onPreDraw() {
				    	// count is shared across passes; after 1000 passes without a size the
				    	// listener removes itself and no animation runs, and returning true lets
				    	// each frame draw.
				    	if(tile.getWidth() <= 0 || tile.getHeight() <= 0) {
				    		Logging.log(TAG, "onPreDraw #"+count.get()+". Still no height on tile.");
				    		// Give up after too many passes without a size
				    		if(count.incrementAndGet() > 1000) {
						        tile.getViewTreeObserver().removeOnPreDrawListener(this);
				    			return true;
				    		}
				    		// Keep listening until a pass has the size
				    		return true;
				    	}
					    tile.getViewTreeObserver().removeOnPreDrawListener(this);
				    	Logging.log(TAG, String.format("In preDraw. Window x: %s, y: %s. Tile x: %s, y: %s, w: %s, h: %s", 
				    											screenDimensions.x, 
				    											screenDimensions.y, 
				    											tile.getX(), 
				    											tile.getY(), 
				    											tile.getWidth(), 
				    											tile.getHeight()));
				        // Slides from just below the container's bottom to flush with it; with a
				        // container 1920 high and a tile 150 high, this calls animate(1920, 1770).
				        int startY = screenDimensions.y;
				    	int endY = screenDimensions.y - tile.getHeight();
				    	
				    	Logging.log(TAG, "Calling animate("+startY+", "+endY+")");
				        animate(startY, endY);
				    	return true;
				    }
				});
		}
	}
	
	/**
	 * Fetches and decodes the image off the UI thread, then applies it on the UI thread only if
	 * the show is still wanted.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	     ImageView imageView;
	     /**
	      * Holds any exception from the background fetch so that onPostExecute can log it on the
	      * UI thread.
	      */
	     Throwable t;
	     
	     public DownloadImageTask(ImageView view) {
	         this.imageView = view;
	     }

	     protected Bitmap doInBackground(String... urls) {
	    	 isLoadingImage.set(true);
	    	 Logging.log(TAG, "Loading image in background.");
	         String urldisplay = urls[0];
	         Bitmap bm = null;
	         InputStream in = null;
	         try {
	        	 in = new URL(urldisplay).openStream();
	             bm = BitmapFactory.decodeStream(in);
	             Logging.log(TAG, "PromoTile.DownloadImageTask.doInBackground. Bitmap decoded.");
	         } catch (Exception e) {
	             t = e;
	         } finally {
	             // The stream is closed whether decoding worked or threw; in stays null if opening
	             // the URL failed.
	             StreamUtils.closeQuietly(in);
	         }
	         return bm;
	     }

	     protected void onPostExecute(Bitmap result) {
	    	// A hide during the download leaves the flag false, so the bitmap is discarded and the
	    	// tile is left as it was.
	    	if(!isShowingTile.get()) {
	    		isShowingTile.set(false);
	    		isLoadingImage.set(false);
	    	} else {
	    		isLoadingImage.set(false);
		    	if (t != null) {
		    		Logging.logErrorWithException(TAG, "Exception while loading bitmap.", t);
		    	} else if (result == null) {
		    		Logging.log(TAG, "Could not decode bitmap.");
		    	} else {
		    		imageView.setImageBitmap(result);
		    		Logging.log(TAG, String.format("PromoTile.DownloadImageTask.onPostExecute(): Height: %s, Width: %s, ByteCount: %s, Density: %s",
														result.getHeight(),
														result.getWidth(),
														result.getByteCount(),
														result.getDensity()
		    								));
		    		remeasure(result.getWidth(), result.getHeight());
		    	}
		    	if (result == null) {
		    		// Nothing is shown, so the tile neither counts as showing nor as visible.
		    		isShowingTile.set(false);
		    		imageView.setVisibility(View.GONE);
		    	}
	    	}
	     }
	 }
}
