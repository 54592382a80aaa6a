package unnamed;

/**
 * Drives the frames of one scene: while that scene is shown it repaints it, then waits out the
 * rest of the frame. A frame starts with its repaint, or where the scene's paint calls reset().
 */
final class GameThread
implements Runnable {
    private static final long FRAME = 50L;
    private final GameCanvas scene;
    private Thread thread;
    private long frameStart;

    GameThread(GameCanvas scene) {
        this.scene = scene;
        // The newest GameThread becomes MainDisplay.loader.
        MainDisplay.loader = this;
        this.start();
    }

    void start() {
        // Calling start again while the thread runs does nothing; a thread that has ended is
        // replaced.
        if (this.thread == null || !this.thread.isAlive()) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    void reset() {
        this.frameStart = System.currentTimeMillis();
    }

    public void run() {
        while (true) {
            // While its scene is not shown, the thread just polls every 50 ms.
            long wait = FRAME;
            if (GameCanvas.scenes != null && GameCanvas.scenes[GameCanvas.shown] == this.scene) {
                this.reset();
                GameCanvas.current.repaint();
                GameCanvas.current.serviceRepaints();
                // This is what is left of the frame: a 35 ms paint leaves 15 ms. A frame slower
                // than 50 ms still sleeps 1 ms.
                wait = this.frameStart + FRAME - System.currentTimeMillis();
            }
            try {
                Thread.sleep(wait > 0L ? wait : 1L);
            }
            catch (InterruptedException e) {
                // Interrupting the thread ends it.
                return;
            }
        }
    }
}
