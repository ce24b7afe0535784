// Stand-in for the maker's cat.lib utility library (not served by any registry): calls onTimer
// every interval on a background daemon thread.
package cat.lib.timers;

public class TimerEx {

    public void start(final Timezable timezable, final int intervalMs) {
        Thread thread = new Thread(new Runnable() {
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
}
