package com.cydedex.android.ui.view;

/**
 * This single worker thread sleeps in wait() until activate() or finish(). It then calls update()
 * and redraws once per frame until update() returns false or cancel() clears active.
 */
public class Animator extends Thread {
    private boolean running = false;
    private volatile boolean active = false;
    private GestureImageView view;
    private long lastTime = -1;
    private Animation animation;

    public Animator(GestureImageView view, String name) {
        super(name);
        this.view = view;
    }

    @Override
    public void run() {
        running = true;
        while (running) {
            while (active && (animation != null)) {

                long now = System.currentTimeMillis();

                // msec is the time since the previous frame. activate() resets lastTime, so the
                // first frame gets the time since play().
                active = animation.update(view, (now - lastTime));

                view.redraw();

                lastTime = now;
                // Waits in 32 ms slices for the view to finish drawing. An interrupt ends the
                // animation.
                while (active) {
                    try {
                        // Wait for it to draw.
                        if (view.waitForDraw(32))
                            break;
                    } catch (InterruptedException e) {
                        // Interrupted while waiting, stop the animation.
                        active = false;
                    }
                }
            }
            synchronized (this) {
                // This check runs under the same lock as activate() and finish(), so a notify sent
                // just before wait() is not missed.
                if (running && !active) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                        // Someone woke us up, maybe they have an animation
                        // available for us now... spin around and see.
                    }
                }
            }
        }
    }

    /**
     * finish the animation thread.
     */
    public synchronized void finish() {
        running = false;
        active = false;
        notifyAll();
    }

    /**
     * play the animation
     *
     * @param animation the animation to play
     */
    public void play(Animation animation) {
        // A running animation is cancelled before the new one replaces it.
        if (active) {
            cancel();
        }
        this.animation = animation;
        activate();
    }

    /**
     * 唤醒线程开始播放动画
     */
    public synchronized void activate() {
        lastTime = System.currentTimeMillis();
        active = true;
        notifyAll();
    }

    /**
     * 取消动画
     */
    public void cancel() {
        active = false;
    }
}
