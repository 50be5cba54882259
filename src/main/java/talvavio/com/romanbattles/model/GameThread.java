package talvavio.com.romanbattles.model;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import talvavio.com.romanbattles.model.interfaces.RenderPanel;

/**
 * Render loop: each pass locks the surface canvas, optionally updates the panel, renders it, then
 * sleeps out the rest of a 100 ms frame.
 */
public class GameThread extends MyThread {

    /**
     * FRAME_PERIOD must stay 1000 / MAX_FPS, so 10 fps gives 100 ms.
     */
    private final int MAX_FPS = 10;
    //the maximum number of frames to be skipped
    private final int MAX_FRAME_SKIPS = 1;
    //the frame period
    private final int FRAME_PERIOD = 100;

    public SurfaceHolder surfaceHolder;
    public RenderPanel gamePanel;

    public GameThread(SurfaceHolder surfaceHolder,RenderPanel game) {
        this.surfaceHolder = surfaceHolder;
        this.gamePanel = game;
    }

    /**
     * When updatePanel is true, gamePanel.update() runs before each render. The two-argument
     * constructor only renders.
     */
    public GameThread(SurfaceHolder surfaceHolder,RenderPanel game, boolean updatePanel) {
        this(surfaceHolder, game);
        this.updatePanel = updatePanel;
    }

    private boolean updatePanel = false;

    @Override
    public void run() {

        // The thread holds its own monitor for as long as the loop runs.
        synchronized (this) {

            while (running) {
                Canvas c = null;

                try {
                    c = surfaceHolder.lockCanvas();
                    if (c != null) {
                        synchronized (surfaceHolder) {
                            long startTime = System.currentTimeMillis();
                            int framesSkipped = 0;  // number of frames being skipped

                            // Thread.interrupted() clears the flag, so an interrupt here skips
                            // update, but render in the same pass still runs.
                            if(updatePanel && !Thread.interrupted())
                                this.gamePanel.update();

                            if (!Thread.interrupted())
                                this.gamePanel.render(c);  // render state to the screen
                            // draws the canvas on the panel

                            // calculate how long did the cycle take
                            long timeDiff = System.currentTimeMillis() - startTime;
                            // calculate sleep time
                            int sleepTime = (int) (FRAME_PERIOD - timeDiff);

                            // This sleep happens before the finally block, so the frame is posted
                            // only after the sleep ends. An interrupt during the sleep is
                            // swallowed and the loop goes on.
                            if (sleepTime > 0) {
                                // if sleepTime > 0 we're OK
                                try {
                                    // send the thread to sleep for a short period
                                    Thread.sleep(sleepTime);
                                } catch (InterruptedException e) {
                                }
                            }

                            while (sleepTime < 0 && framesSkipped < MAX_FRAME_SKIPS && running) {
                                sleepTime += FRAME_PERIOD;  // add frame period to check if in next frame
                                framesSkipped++;
                            }

                        }

                    }
                } finally {
                    // in case of an exception the surface is not left in
                    // an inconsistent state
                    if (c != null) {
                        // The canvas is posted even if update or render throws.
                        surfaceHolder.unlockCanvasAndPost(c);
                    }
                } // end finally
            }
        }
    }


}
