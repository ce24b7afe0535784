// Stand-in for the maker's cat.lib utility library (not served by any registry): calls onTimer
// every interval on a background daemon thread, until stop().
package cat.lib.timers;

public class TimerEx {
    private Thread thread = null;

    public void start(final Timezable timezable, final int intervalMs) {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Thread.sleep(intervalMs);
                        timezable.onTimer(TimerEx.this);
                    }
                } catch (InterruptedException e) {
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        if (thread != null) {
            thread.interrupt();
        }
    }
}
