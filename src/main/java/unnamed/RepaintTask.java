/*
 * Waits two seconds, then, holding the canvas lock, clears pending state and repaints only if the
 * canvas generation still equals the one captured at creation.
 */
package unnamed;

final class RepaintTask implements Runnable {
    private final GameCanvas canvas;
    private final int generation;

    RepaintTask(GameCanvas canvas, int generation) {
        this.canvas = canvas;
        this.generation = generation;
    }

    public final void run() {
        try {
            Thread.sleep(2000L);
        } catch (InterruptedException ignored) {
        }

        synchronized (this.canvas) {
            if (GameCanvas.getGeneration(this.canvas) == this.generation) {
                GameCanvas.clearPending(this.canvas);
                this.canvas.repaint();
            }
        }
    }
}
