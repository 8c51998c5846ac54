/**
 * Worker task that sleeps the given number of seconds, then reports those seconds to Main; an
 * interrupt skips the report.
 */
public class CountDownTimer implements Runnable {


    private int seconds;
    private Main main;

    public CountDownTimer(Main main, int seconds) {
        this.seconds = seconds;
        this.main = main;
    }



    @Override
    public void run() {

        try {
            Thread.sleep(seconds*1000);
            main.timerCountDownFinished(seconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
