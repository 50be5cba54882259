/*
 * Base thread with a volatile running flag that loop-based subclasses poll, plus helpers to
 * restart it. A finished thread can't be started again, so both helpers ask the callback for a
 * fresh instance instead.
 */
package talvavio.com.romanbattles.model;

import java.util.Timer;
import java.util.TimerTask;

public class MyThread extends Thread {
    public volatile boolean running;

    public interface MyThreadCallback{
        MyThread onCreate();
    }

    public static MyThread setRunningCreateIfTerminated(MyThread thread, boolean running, MyThreadCallback callback){
        if(thread != null){
            // Only a terminated thread is replaced; a null thread is returned untouched, and the
            // flag is set on whichever thread is returned.
            if(running && thread.getState() == State.TERMINATED){
                thread = callback.onCreate();
                thread.start();
            }
            thread.running = running;
        }
        return thread;
    }

    // the thread is started after a delay of two seconds, and its one-off timer is then cancelled
    public static MyThread startOrCreate(MyThread t, final MyThreadCallback callback){
        // t must not be null, and the caller gets t back at once, before the two-second timer
        // starts it.
        if(t.getState() == Thread.State.NEW){
            final MyThread thread = t;
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    thread.start();
                    timer.cancel();
                }
            }, 2000);
        } else {
            t = callback.onCreate();
            final MyThread thread = t;
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    thread.running = true;
                    thread.start();
                    timer.cancel();
                }
            }, 2000);
        }
        return t;
    }
}
