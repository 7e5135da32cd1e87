package com.syvara.gu;

/**
 * Runnable carrying a surface width and height, set after construction, to surfaceChanged on the
 * shared render thread.
 */
class SizeChangeTask implements Runnable
{
    final GUSurfaceView owner;
    public int width, height;
    
    
    SizeChangeTask(GUSurfaceView o)
    {
        owner = o;
    }
    
    public void run()
    {
        GUSurfaceView.theThread.surfaceChanged(width, height);
    }
}
