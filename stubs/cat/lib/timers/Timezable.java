// Stand-in for the maker's cat.lib utility library (not served by any registry).
package cat.lib.timers;

public interface Timezable {
    public void onTimer(TimerEx sender);
}
