/*
 * Animates a ring of twelve dots on the display thread. start schedules a task that hands the
 * listener the next frame every 100 ms until stop or dispose clears the running flag. Frames are
 * drawn on first use and cached until dispose.
 */
package com.ibm.rtc.meetings.ui;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * A "waiting" animation: a circle of dots, one of them lit, turning every 100 ms. Each frame goes
 * to the listener on the display thread.
 */
public class IndeterminateProgressIndicator {

	private static final int FRAMES = 12;
	private static final int SIZE = 32;

	private final ProgressImageListener listener;
	private final Display display;
	private final Image[] frames = new Image[FRAMES];
	private boolean running;
	private int frame;

	public IndeterminateProgressIndicator(ProgressImageListener listener, Display display) {
		this.listener = listener;
		this.display = display;
	}

	public void start() {
		running = true;
		display.asyncExec(new Runnable() {
			public void run() {
				if (!running || display.isDisposed()) {
					return;
				}
				listener.updateProgressImage(frame(frame));
				frame = (frame + 1) % FRAMES;
				// Reschedules itself; after stop the next run returns without rescheduling, which
				// ends the loop.
				display.timerExec(100, this);
			}
		});
	}

	public void stop() {
		running = false;
	}

	public void dispose() {
		running = false;
		for (int i = 0; i < FRAMES; i++) {
			if (frames[i] != null) {
				frames[i].dispose();
				frames[i] = null;
			}
		}
	}

	private Image frame(int n) {
		if (frames[n] == null) {
			Image image = new Image(display, SIZE, SIZE);
			GC gc = new GC(image);
			gc.setBackground(display.getSystemColor(org.eclipse.swt.SWT.COLOR_WHITE));
			gc.fillRectangle(0, 0, SIZE, SIZE);
			for (int i = 0; i < FRAMES; i++) {
				double a = 2 * Math.PI * i / FRAMES;
				// Dots sit on a radius of 11 around the centre at 16, shifted by 2 to centre the
				// 5-pixel oval: dot 0 is at 25,14 and dot 3 at 14,25.
				int x = SIZE / 2 + (int) Math.round(Math.cos(a) * 11) - 2;
				int y = SIZE / 2 + (int) Math.round(Math.sin(a) * 11) - 2;
				gc.setBackground(display.getSystemColor(i == n ? org.eclipse.swt.SWT.COLOR_DARK_GRAY : org.eclipse.swt.SWT.COLOR_GRAY));
				gc.fillOval(x, y, 5, 5);
			}
			gc.dispose();
			frames[n] = image;
		}
		return frames[n];
	}
}
