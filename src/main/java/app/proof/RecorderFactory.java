/*
 * Creates a new MediaRecorder that uses the given activity as its Context, with no further
 * configuration.
 */
package app.proof;

import android.media.MediaRecorder;

import ch.galmerio.hcproof.MainActivity;

public abstract class RecorderFactory {

    /** Creates a MediaRecorder with the activity as its context. */
    public static MediaRecorder createRecorder(MainActivity activity) {

        return new MediaRecorder(activity);

    }

}
