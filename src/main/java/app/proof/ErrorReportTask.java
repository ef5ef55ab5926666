/*
 * Shows an exception on the verifier screen as the activity's error message; both modes behave
 * identically.
 */
package app.proof;

public final class ErrorReportTask implements Runnable {

    public final int mode;

    public final ProofVerifier task;
    public final Exception error;

    public ErrorReportTask(ProofVerifier task, Exception error, int mode) {
        this.mode = mode;
        this.task = task;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                // errorMessage turns the exception into display text before showError adds it to
                // the screen.
                task.showError(task.activity.errorMessage(error));
            }
            default -> {
                task.showError(task.activity.errorMessage(error));
            }
        }
    }
}
