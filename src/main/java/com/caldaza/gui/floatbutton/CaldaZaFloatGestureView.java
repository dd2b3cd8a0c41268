/*
 * Shows a draggable square button in its own window above other content, reports its position and
 * touches to an EventListener, and can snap it to the nearer left or right screen edge. The
 * constructor reads density and screen size, inflates the layout and adds it to the WindowManager
 * at the top-left corner. Each touch goes to a GestureDetector, which reports single taps as
 * clicks, and to down, move and up handlers. On down the handler saves where the finger grabbed
 * the button, and on move it uses that offset to reposition the window. The x and y of the
 * window's LayoutParams are the only position state. After dismiss() sets rootView to null, only
 * getX, getY and dismiss can still be called.
 */
package com.caldaza.gui.floatbutton;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;

import com.caldaza.R;
import com.caldaza.utils.DeviceUtils;

@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class CaldaZaFloatGestureView {
	Activity activity;
	View rootView;
	View floatArea;
	// The finger's offset inside the button at ACTION_DOWN, subtracted during a drag so the button
	// does not jump under the finger.
	float deltaX, deltaY;
	EventListener listener;

	// Size in dp; at density 2.0, buttonSize becomes 100 pixels.
	final static int BUTTON_SIZE = 50;
	int buttonSize;
	float density;
	int screenWidth, screenHeight;
	
	GestureDetector gestureDetector;
	GestureListener mGestureListener = new GestureListener();
	
	long timeTouchDown;
	long timeTouchUp;
	static final int ANIMAION_TIME_MOVE_TO_EDGE = 200;
	
	public CaldaZaFloatGestureView(Activity a) {
		activity = a;
		density = DeviceUtils.getDensity(a);
		screenWidth = DeviceUtils.getScreenWidthInPixels(a);
		screenHeight = DeviceUtils.getScreenHeightInPixels(a);
		
		buttonSize = (int) (BUTTON_SIZE * density);
		gestureDetector = new GestureDetector(a, new GestureListener());
		
		// initView must run first because attachView adds the rootView it inflates.
		initView();
		attachView();
	}

	public void initView() {
		rootView = LayoutInflater.from(activity).inflate(R.layout.float_area, null);
		
		floatArea = rootView.findViewById(R.id.layout_float);

		// The size is set before the view is attached, so the first layout already uses it.
		floatArea.getLayoutParams().width = buttonSize;
		floatArea.getLayoutParams().height = buttonSize;
		floatArea.setOnTouchListener(mOnTouchListener);
	}

	public void attachView() {
		WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		// TYPE_PHONE puts the button above other windows and needs the system alert window
		// permission; FLAG_NOT_FOCUSABLE sends key input to the windows below.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSPARENT);
		// With LEFT|TOP gravity, x and y are offsets from the screen's top-left corner, which the
		// clamping and edge arithmetic below rely on.
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.x = 0;
		params.y = 0;
		windowManager.addView(rootView, params);
		
		// When called from the constructor no listener can be set yet, so this report only happens
		// when attachView is called again later.
		if (listener != null) {
			listener.onMove(params.x, params.y);
		}
	}

	public void setEventListener(EventListener listener) {
		this.listener = listener;
	}

	// Returns dp; getSizeInPixels returns the scaled pixel size.
	public int getSize() {
		return BUTTON_SIZE;
	}

	public int getSizeInPixels() {
		return buttonSize;
	}

	public int getX() {
		if (rootView == null) {
			return 0;
		}

		WindowManager.LayoutParams params = (WindowManager.LayoutParams) rootView.getLayoutParams();
		return params.x;
	}

	public int getY() {
		if (rootView == null) {
			return 0;
		}

		WindowManager.LayoutParams params = (WindowManager.LayoutParams) rootView.getLayoutParams();
		return params.y;
	}

	public void moveTo(int x, int y) {
		moveTo(x, y, false);
	}

	// Sets the position without clamping. The listener gets onMove and then onTouchUp(null), so
	// onTouchUp implementations must accept a null event.
	public void moveTo(int x, int y, boolean isAnimated) {
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) rootView.getLayoutParams();
		params.x = x;
		params.y = y;

		WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.updateViewLayout(rootView, params);

		if (listener != null) {
			listener.onMove(params.x, params.y);
			listener.onTouchUp(null);
		}
	}

	// Goes to the left edge when the distance to it is no more than the distance to the right
	// edge; y is unchanged. On a 1080-pixel screen with a 150-pixel button at x = 400, right =
	// 530, so x becomes 0; at x = 600, right = 330, so x becomes 930.
	public void moveToEdge(boolean isAnimated) {
		if (isAnimated) {
			// The animation only serves as a frame clock: the transform is left alone, and the
			// movement comes from updating the window params.
			Animation animation = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					super.applyTransformation(interpolatedTime, t);
					WindowManager.LayoutParams params = (WindowManager.LayoutParams) rootView.getLayoutParams();
					
					// Each frame reads the x written by the previous frame, so it moves a fraction
					// t of the remaining distance and picks the side again. From x = 400, t = 0.5
					// gives 200, and then t = 0.8 gives 40.
					float left = params.x;
					float right = screenWidth - buttonSize - left;
					
					if (left <= right) {
						params.x = (int) (left - (left * interpolatedTime));
					} else {
						params.x = (int) (left - ((left - (screenWidth - buttonSize)) * interpolatedTime));
					}
					
					WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
					windowManager.updateViewLayout(rootView, params);

					if (listener != null) {
						listener.onMove(params.x, params.y);
					}
				}
			};
			
			animation.setDuration(ANIMAION_TIME_MOVE_TO_EDGE);
			// The overshoot interpolator briefly pushes t above 1, so the computed x passes the
			// edge before settling.
			animation.setInterpolator(new OvershootInterpolator(0.5f));
			floatArea.startAnimation(animation);
		} else {
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) rootView.getLayoutParams();
			float left = params.x;
			float right = screenWidth - buttonSize - left;
			if (left <= right) {
				params.x = 0;
			} else {
				params.x = screenWidth - buttonSize;
			}
			
			WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			windowManager.updateViewLayout(rootView, params);
			
			if (listener != null) {
				listener.onMove(params.x, params.y);
			}
		}
	}
	
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every event goes to the gesture detector first so taps are recognised. Masking
			// removes the pointer-index bits from the action, and returning true keeps the rest of
			// the gesture coming here.
			gestureDetector.onTouchEvent(event);
			
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				timeTouchDown = System.currentTimeMillis();
				onTouchDown(event);
				break;
			case MotionEvent.ACTION_UP:
				onTouchUp(event);
				break;
			case MotionEvent.ACTION_MOVE:
				onTouchMove(event);
				break;
			}
			return true;
		}
	};
	
	private void onTouchDown(MotionEvent event) {
		// getX and getY are relative to the touched view, so they give the grab offset.
		deltaX = event.getX();
		deltaY = event.getY();
		
		if (listener != null) {
			listener.onTouchDown(event);
		}
	}
	
	// The raw screen point minus the grab offset gives the new top-left, kept within [0, screen -
	// buttonSize]. With width 1080, button 150, rawX 1100 and deltaX 40, left = 1060, which is
	// clamped to 930.
	private void onTouchMove(MotionEvent event) {
		float left = event.getRawX() - deltaX;
		float top = event.getRawY() - deltaY;
		left = Math.max(0, Math.min(screenWidth - buttonSize, left));
		top = Math.max(0, Math.min(screenHeight - buttonSize, top));
		
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) rootView.getLayoutParams();
		params.x = (int) left;
		params.y = (int) top;

		rootView.setLayoutParams(params);
		WindowManager windowManager = activity.getWindowManager();
		windowManager.updateViewLayout(rootView, params);
		
		if (listener != null) {
			listener.onTouchMove(event);
			listener.onMove(params.x, params.y);
		}
	}
	
	private void onTouchUp(MotionEvent event) {
		if (listener != null) {
			listener.onTouchUp(event);
		}
	}
	
	// onDown returns true so the detector keeps tracking the gesture. A single tap is confirmed
	// only after the double-tap timeout, so onClick arrives shortly after the finger lifts and not
	// at all for a double tap.
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Here is for onClick
			if (listener != null) {
				listener.onClick(e);
			}
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			
		}
	}
	
	// show and hide only change visibility; the window stays attached.
	public void show() {
		rootView.setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		rootView.setVisibility(View.GONE);
	}
	
	// Exceptions are swallowed, so a second call, where rootView is already null, does nothing.
	public void dismiss() {
		try {
			rootView.setVisibility(View.GONE);
			WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeView(rootView);
			rootView = null;
		} catch (Exception e) {}
	}
	
	// Package-private, so only classes in this package can implement it.
	interface EventListener {
		void onMove(int x, int y);
		void onClick(MotionEvent e);
		void onTouchDown(MotionEvent e);
		void onTouchMove(MotionEvent e);
		void onTouchUp(MotionEvent e);
	}
}
