/*
 * A focusable GUSurfaceView that turns Android key and touch callbacks into entries on the shared
 * keyEvents and touchEvents lists. Each entry is added while holding the render thread's monitor
 * and is followed by notifyAll, which wakes the render loop to dispatch it. Pointer-down and
 * pointer-up become ACTION_DOWN and ACTION_UP carrying the acting pointer's id, and a move becomes
 * one event per pointer that has moved. Any touch switches to continuous rendering; stopRendering
 * switches back to on-demand only when both lists are empty.
 */
package com.syvara.gu;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Map;
import java.util.TreeMap;

public class WrapperSurfaceView extends GUSurfaceView {

	/**
	 * Implemented in native code; called on the render thread when back is pressed.
	 */
	public native static void androidBackBtnPressed();
    /**
     * Last queued position per pointer id, in pixels; used to filter out moves of one pixel or
     * less.
     */
    public Map<Integer, Integer> lastXforTouch = new TreeMap<Integer, Integer>();
    public Map<Integer, Integer> lastYforTouch = new TreeMap<Integer, Integer>();

	public WrapperSurfaceView(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}
	
    @Override 
    public boolean onKeyDown (int keyCode, KeyEvent event) {
    	boolean result = true;
        // The back key is never queued as a key event; it runs on the render thread instead, and
        // onKeyDown still reports it as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (theThread != null) {
                theThread.queueEvent(new Runnable() {
                    public void run() {
                        WrapperSurfaceView.androidBackBtnPressed();						
                    };
                });
            }
        }
        else {
	        keyEvent keyEvent = new keyEvent();
	        keyEvent.charCode = event.getUnicodeChar();
	        keyEvent.keyCode = keyCode;
            keyEvent.keyboardVisibilityChange = -1;

            // Only keys that produce a character, or delete, are queued and reported as handled;
            // other keys return false, leaving them unhandled by this view.
            if (keyEvent.charCode != 0 || keyCode == KeyEvent.KEYCODE_DEL) {
                // theThread must be non-null here, since its monitor guards the list.
                synchronized (theThread) {
    		        keyEvents.add(keyEvent);
                    theThread.notifyAll();
                }
            	result = true;
            }
            else {
            	result = false;
            }
		}
        return result;
    } 
	
    /**
     * Always returns true, so this view consumes every touch sequence.
     */
    @Override
	public boolean onTouchEvent(MotionEvent event) {
    	touchEvent touchEvent = new touchEvent();
        touchEvent.x = event.getX();
        touchEvent.y = event.getY();
        touchEvent.type = event.getAction();
        // getAction is compared unmasked, so these three cases match only the primary pointer's
        // actions, which use pointer index 0.
        if (touchEvent.type == MotionEvent.ACTION_DOWN || touchEvent.type == MotionEvent.ACTION_UP || touchEvent.type == MotionEvent.ACTION_CANCEL) {
            touchEvent.pointerID = event.getPointerId(0);
            lastXforTouch.put(touchEvent.pointerID, (int)touchEvent.x);
            lastYforTouch.put(touchEvent.pointerID, (int)touchEvent.y);
            synchronized (theThread) {
                touchEvents.add(touchEvent);  
                theThread.notifyAll();
            }
        }
        if (touchEvent.type == MotionEvent.ACTION_MOVE) {
        	for (int i=0; i<event.getPointerCount(); i++) {
                int thisPointerID = event.getPointerId(i);
        		// Each pointer needs an entry recorded by its down event. It is queued only if it
        		// moved more than 1 pixel on either axis: last x 100 and new x 101.0 with the same
        		// y is skipped, while 101.5 is queued.
        		if ( Math.abs(event.getX(i) - lastXforTouch.get(thisPointerID)) > 1 || Math.abs(event.getY(i) - lastYforTouch.get(thisPointerID)) > 1 ){
                	touchEvent = new touchEvent();
                    touchEvent.type = MotionEvent.ACTION_MOVE;
                    touchEvent.pointerID = thisPointerID;
                    touchEvent.x = event.getX(i);
                    touchEvent.y = event.getY(i);
                    lastXforTouch.put(touchEvent.pointerID, (int)touchEvent.x);
                    lastYforTouch.put(touchEvent.pointerID, (int)touchEvent.y);
                    synchronized (theThread) {
                        touchEvents.add(touchEvent);  
                        theThread.notifyAll();
                    }
            	}
            }
        }
        // For pointer actions the raw action also carries the pointer index, hence the mask.
        if ( (touchEvent.type & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN || (touchEvent.type & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
            touchEvent.pointerID = event.getPointerId(event.getActionIndex());
            touchEvent.x = event.getX(event.getActionIndex());
            touchEvent.y = event.getY(event.getActionIndex());
        	lastXforTouch.put(touchEvent.pointerID, (int)touchEvent.x);
        	lastYforTouch.put(touchEvent.pointerID, (int)touchEvent.y);
            // Converted so the render thread handles secondary pointers through the same down and
            // up calls as the first.
            if ((touchEvent.type & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN)
        		touchEvent.type = MotionEvent.ACTION_DOWN;
            if ((touchEvent.type & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)
        		touchEvent.type = MotionEvent.ACTION_UP;
            synchronized (theThread) {
                touchEvents.add(touchEvent);  
                theThread.notifyAll();
            }
        }
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        return true;
	}

    public void stopRendering() {
        if (keyEvents.size() == 0 && touchEvents.size() == 0) { // only fall back to on-demand rendering once no input is queued
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
    }

}
