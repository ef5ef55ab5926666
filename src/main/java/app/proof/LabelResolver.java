/*
 * Wraps one context object that is used in two ways. localize casts it to an Android Context, and
 * postUpdate casts it to a SealController, so each method works only on an instance built with the
 * matching type.
 */
package app.proof;

import android.content.Context;

public final class LabelResolver {
    public final Object context;

    public LabelResolver(Object context) {
        this.context = context;
    }


    /** Maps a report key to its localized label. */
    public String localize(String key) {
        // Linear search of FIELD_KEYS. An unknown key is returned unchanged; for example, "foo"
        // stays "foo".
        for (int i = 0; i < ProofReport.FIELD_KEYS.length; i++) {
            if (ProofReport.FIELD_KEYS[i].equals(key)) {
                return ((Context) context).getString(ProofUtils.certLabelIds[i]);
            }
        }
        return key;
    }

    public void postUpdate(SealProgress p) {
        SealController c = (SealController) context;
        // Copies the progress values at call time and hands them to a ProgressUpdateTask posted on
        // the activity's mainHandler.
        c.activity.mainHandler.post(new ProgressUpdateTask(c, p.phase, p.total, p.index, p.fileName, p.totalBytes, p.bytesDone, p.startTime));
    }
}
