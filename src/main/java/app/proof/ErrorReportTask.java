/*
 * Shows an exception on the verifier screen as the activity's error message; both modes behave
 * identically.
 */
package app.proof;

public final class ErrorReportTask implements Runnable {

    public final int mode;

    public final ProofVerifier screen;
    public final Exception error;

    public ErrorReportTask(ProofVerifier screen, Exception error, int mode) {
        this.mode = mode;
        this.screen = screen;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                // errorMessage turns the exception into display text before showError adds it to
                // the screen.
                screen.showError(screen.activity.errorMessage(error));
            }
            default -> {
                screen.showError(screen.activity.errorMessage(error));
            }
        }
    }
}
