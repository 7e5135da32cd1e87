/*
 * Runnable that calls surfaceDestroyed on the shared render thread; GUSurfaceView.surfaceDestroyed
 * queues it.
 */
package com.syvara.gu;

class DestroyTask implements Runnable
{
    final GUSurfaceView owner;
    
    DestroyTask(GUSurfaceView o)
    {
        owner = o;
    }
    
    public void run()
    {
        GUSurfaceView.theThread.surfaceDestroyed();
    }
}
