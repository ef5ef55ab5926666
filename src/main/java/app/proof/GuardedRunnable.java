/*
 * Wraps a UI action so it is dropped once it is stale.
 */
package app.proof;

/** Runs the action only while the screen is still on the same request and has a result container. */
public final class GuardedRunnable implements Runnable {
    public final int generation;
    public final ProofVerifier screen;
    public final Runnable action;

    /**
     * @param screen the verifier screen
     * @param generation the request counter value the action belongs to
     * @param action the work to run
     */
    public GuardedRunnable(ProofVerifier screen, int generation, Runnable action) {
        this.screen = screen;
        this.generation = generation;
        this.action = action;
    }

    @Override
    public void run() {
        // requestCounter is compared with the value captured at creation; if a newer request has
        // moved it on, or the result container is gone, the action is skipped silently, e.g.
        // created at 4 and run at 5 does nothing.
        if (generation == screen.requestCounter && screen.resultContainer != null) action.run();
    }
}
