/*
 * Maps a button's kind to a RecordingSession action: kind 1 finishes the recording, while kind 0
 * and every other kind stop it.
 */
package app.proof;

import android.view.View;

/** Click listeners for RecordingSession buttons. */
public final class ButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final RecordingSession owner;

    public ButtonClickListener(RecordingSession owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0 -> owner.stopRecording();
            case 1 -> owner.finishRecording();
            default -> owner.stopRecording();
        }
    }
}
