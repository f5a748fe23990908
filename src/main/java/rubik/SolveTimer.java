package rubik;

/**
 * The solve timer, in tenths of a second. While it runs it shows the whole seconds in the title
 * bar.
 */
public final class SolveTimer implements Runnable {

    private static SolveTimer instance = null;

    private Thread thread = null;
    private long startTime;
    private int elapsed = 0;


    private SolveTimer() {}


    /** One stopped timer at zero. */
    public static void reset() {
        if (instance != null) {
            // Reading the old timer's elapsed time clears its thread, so its run loop sees it is
            // no longer current and returns.
            instance.getElapsed();
        }
        instance = new SolveTimer();
    }


    public static SolveTimer getInstance() { return instance; }


    /** Counts on from the given tenths. */
    public synchronized void start(final int tenths) {
        elapsed = tenths;
        // Backdating the start resumes the count; for example, 25 tenths puts the start 2500 ms in
        // the past.
        startTime = System.currentTimeMillis() - tenths * 100L;
        thread = new Thread(this);
        thread.start();
    }


    /** The tenths so far; the timer stops. */
    public synchronized int getElapsed() {
        if (thread != null) {
            elapsed = (int) ((System.currentTimeMillis() - startTime) / 100L);
            thread = null;
        }
        return elapsed;
    }


    public final void run() {
        int shown = -1;
        while (true) {
            int seconds;
            synchronized (this) {
                // getElapsed clears thread and start replaces it, so an old thread ends here
                // either way.
                if (thread != Thread.currentThread()) {
                    return;
                }
                seconds = (int) ((System.currentTimeMillis() - startTime) / 1000L);
            }
            if (seconds != shown) {
                shown = seconds;
                MainScreen.showTime(seconds);
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {}
        }
    }
}
