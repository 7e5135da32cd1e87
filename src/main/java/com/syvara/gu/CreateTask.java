/*
 * Runnable that hands its view to attachSurface on the shared render thread when run.
 */
package com.syvara.gu;

class CreateTask implements Runnable
{
    final GUSurfaceView owner;
    public GUSurfaceView view;
    
    CreateTask(GUSurfaceView o)
    {
        owner = o;
    }
    
    public void run()
    {
        GUSurfaceView.theThread.attachSurface(view);
    }
}
