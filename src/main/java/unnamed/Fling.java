/*
 * Turns pointer drags into scrolls and, after release, runs a background thread that keeps
 * scrolling at a decaying speed. Calls go startDrag, update, then fling. The volatile generation
 * counter is bumped by startDrag, cancel and fling, and the thread stops as soon as the value it
 * captured no longer matches.
 */
package unnamed;

// Inertial scrolling: tracks drag speed and flings the view after release.
final class Fling implements Runnable {
    private final Scroller scroller;
    private final Object lock;
    private int speed;
    private volatile int generation;
    private int startGeneration;
    private int position;
    private long lastTime;
    private int velocity;
    private int distance;

    Fling(Scroller scroller, Object lock) {
        this.scroller = scroller;
        this.lock = lock;
    }

    final void startDrag(int pointerPosition) {
        ++generation;
        position = pointerPosition;
        distance = 0;
        velocity = 0;
        lastTime = System.currentTimeMillis();
    }

    final void update(int pointerPosition) {
        long now = System.currentTimeMillis();
        int dt = (int) (now - lastTime);
        if (dt > 0) {
            // Velocity is in pixels per second, averaged with the previous value; e.g. a 20-pixel
            // move over 40 ms gives 500.
            velocity = (velocity + (position - pointerPosition) * 1000 / dt) / 2;
            lastTime = now;
        }
        distance += Math.abs(position - pointerPosition);
        scroller.scrollBy(position - pointerPosition);
        position = pointerPosition;
    }

    final boolean hasMoved() {
        return distance > 6;
    }

    final void fling(boolean enabled) {
        if (!enabled || !hasMoved()) return;
        // A release after the pointer rested 100 ms or more does not fling.
        if (System.currentTimeMillis() - lastTime >= 100L) return;
        if (Math.abs(velocity) <= 300) return;

        speed = velocity > 5000 ? 5000 :
                (velocity < -5000 ? -5000 : velocity);
        startGeneration = ++generation;
        new Thread(this).start();
    }

    final void cancel() {
        ++generation;
    }

    public final void run() {
        int gen = startGeneration;
        int s = speed;
        while (true) {
            try {
                Thread.sleep(25L);
            } catch (InterruptedException e) {
                // ignored
            }
            synchronized (lock) {
                if (gen != generation) return;

                // Starting from 5000, steps run 125, 112, 101 and so on. The fling stops once the
                // speed is below 40 or scrollBy returns false.
                int step = s / 40;
                if (step == 0 || !scroller.scrollBy(step)) return;

                s = s * 9 / 10;
            }
        }
    }
}
