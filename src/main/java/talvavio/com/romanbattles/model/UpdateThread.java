/*
 * Runs the battle panel's state updates on a background thread at no more than about ten ticks per
 * second.
 */
package talvavio.com.romanbattles.model;

import talvavio.com.romanbattles.BattlePanel;

/**
 * Calls the panel update every 100 ms while the thread is running.
 */
public class UpdateThread extends MyThread {
    public BattlePanel panel;

    public UpdateThread(BattlePanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        // Holds its own monitor for the whole loop, so other code synchronizing on this thread
        // blocks until running turns false. An interrupt is only logged, and the loop continues.
        synchronized (this) {

            while (running) {
                try {
                    panel.update();
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
