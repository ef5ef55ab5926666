/*
 * Enumerates named icon kinds as plain constants with no fields or behavior.
 */
package app.proof;

public enum Icon {
    CAMERA, VIDEO, GALLERY, PROOFS, SHIELD, SETTINGS, SHARE, LINK, EXTERNAL,
    BACK, CHECK, CLOCK, CHAIN, KEY, FILE, GLOBE, WIFI_OFF, ALERT, CARD,
    PLUS, CHEVRON, LOGO, MIC, AUDIO, FOLDER, FILES, PDF, DOC, SHEET, SLIDES,
    ARCHIVE, CODE, DOWNLOAD, QR, CERT, USER, BADGE, LAYERS, COPY, PLAY,
    STOP, TRASH, UPLOAD, TAG, CLOSE, REFRESH, SEAL
}
