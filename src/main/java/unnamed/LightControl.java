/*
 * Each constructed instance starts its own thread running the polling loop in run. Because the
 * fields are static, stop ends all such loops and setInterval changes each loop's next sleep.
 * Exceptions, including an interrupted sleep, are swallowed, so a loop continues until running is
 * cleared.
 */
package unnamed;

import ru.calravo.mobile.MainCanvas;
import ru.calravo.mobile.Yapp;

/**
 * Polls every interval, 100 ms unless setInterval changes it. After 60 s without input while
 * another displayable is current, it resets lastInputTime.
 */
public final class LightControl implements Runnable {
	private static int interval;

	private static boolean running = true;

	public static boolean active = true;

	public LightControl() {
		// With phoneBrand 8 no thread starts and interval keeps its previous value.
		if (AppConfig.phoneBrand != 8) {

			running = true;

			interval = 100;

			final Thread thread = new Thread(this);

			thread.start();
		}
	}

	public static int getInterval() {
		return interval;
	}

	public static void setInterval(int value) {
		interval = value;
	}

	public static void stop() {
		running = false;
	}

	public final void run() {
		long inactiveTime;

		while (running) {

			try {

				inactiveTime = System.currentTimeMillis()
						- MainCanvas.lastInputTime;

				if (inactiveTime > 60000L && MainCanvas.instance != null
						&& Yapp.display != null
						&& Yapp.display.getCurrent() != null
						&& !Yapp.display.getCurrent().equals(MainCanvas.instance)) {

					// Resetting the time restarts the 60 s count, so this fires again only after
					// another minute.
					MainCanvas.lastInputTime = System.currentTimeMillis();
				}

				Thread.sleep(interval);

			} catch (Exception e) {
			}
		}
	}
}
