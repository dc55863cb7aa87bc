/*
 * Shows a Presentation dialog on the secondary display named "SmallScreen-jpeg" and keeps the
 * back-screen service in step with its visibility. At construction the display is found by polling
 * DisplayManager for a short time. While the dialog is started, a display listener watches for
 * that display being added again. When it is added and a show was requested, the dialog is
 * re-shown on the new Display. show and dismiss also tell the shared BackScreenManager singleton
 * to turn the back screen on or off, and record the request in isShowRequested.
 */
package com.pelnelio.backscreen;

import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

/**
 * 小屏的展示类库，继承自Dialog。显示图像：<br/> // 提供SurfaceView作为屏幕显示 SmallScreenView
 * mContentView = new SmallScreenView(this);
 * backscreen.setContentView(mContentView); backscreen.show(); 
 * mContentView.setImage(0, 0, width, height, bm);
 */
public class BackScreen extends Presentation implements DisplayManager.DisplayListener {
	private static final String TAG = BackScreen.class.getSimpleName();
	/**
	 * Returned by getDisplay() and replaced in onDisplayAdded. It is set after the super
	 * constructor runs, because the Display chosen there is only reachable through
	 * super.getDisplay().
	 */
	private Display mDisplay = null;
	private final DisplayManager mDisplayManager;
	/**
	 * Records the caller's last show or dismiss, so onDisplayAdded only re-shows when the caller
	 * still wants the dialog visible.
	 */
	private boolean isShowRequested = false;
	private BackScreenManager mManager = BackScreenManager.getIntance();

	public BackScreen(Context outerContext) {
		this(outerContext, 0);
	}

	public BackScreen(Context outerContext, int theme) {
		super(outerContext, getDisplay(outerContext), theme, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

		mDisplayManager = (DisplayManager) getContext().getSystemService(
				Context.DISPLAY_SERVICE);
		mDisplay = super.getDisplay();

		this.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});

	}

	@Override
	public Display getDisplay() {
		return mDisplay;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A null handler makes display callbacks arrive on the looper of the thread that runs
		// onStart. Registering here and unregistering in onStop means a display is only tracked
		// while the dialog is started.
		mDisplayManager.registerDisplayListener(this, null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mDisplayManager.unregisterDisplayListener(this);
	}

	@Override
	public void show() {
		// The flag is set before super.show() so a display added during or after showing triggers
		// a re-show. The service is notified after the window is shown, and its status code is
		// ignored.
		isShowRequested = true;
		super.show();
		mManager.showBackScreen(true);
	}

	@Override
	public void dismiss() {
		// Clearing the flag first stops onDisplayAdded from bringing the dialog back after
		// dismissal.
		isShowRequested = false;
		super.dismiss();
		mManager.showBackScreen(false);
	}

	// 查找小屏对应的 Display，未找到时重试
	private static Display getDisplay(Context outerContext) {
		// The loop tests "retries-- > 0" at 10, 9, … 0, so it makes up to 11 attempts with a 100
		// ms sleep after each miss. That blocks the caller for about 1.1 s before it returns null.
		int retries = 10;
		do {
			final DisplayManager dm = (DisplayManager) outerContext
					.getSystemService(Context.DISPLAY_SERVICE);
			final Display[] displays = dm.getDisplays();
			if (displays != null) {
				for (Display display : displays) {
					if ("SmallScreen-jpeg".equals(display.getName())) {
						Log.d(TAG, "found backscreen:" + display.toString());
						return display;
					}
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (retries-- > 0);
		return null;
	}

	@Override
	public void onDisplayAdded(int displayId) {
		final Display display = mDisplayManager.getDisplay(displayId);
		if (display != null) {
			if ("SmallScreen-jpeg".equals(display.getName())) {
				this.mDisplay = display;
				if (isShowRequested){
					// This calls super.show() rather than show(), so the back-screen service is
					// not notified a second time.
					super.show();
				}
			}
		}
	}

	@Override
	public void onDisplayChanged(int displayId) {
	}

	@Override
	public void onDisplayRemoved(int displayId) {
	}

}
