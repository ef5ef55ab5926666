/*
 * Renders the module matrix from QrCode.encode into pixels and decodes them with ZXing's
 * QRCodeReader. Texts from two characters up to a long link with query string must come back
 * unchanged, and a 400-character text must be refused with IllegalArgumentException.
 */
package app.proof;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import org.junit.Test;

/** The QR link of a proof must scan back to the link, in every version the encoder picks. */
public class QrCodeTest {

    /**
     * Each module becomes a 4 x 4 pixel block inside a border 4 modules wide; a 21-module matrix
     * gives (21+8)*4 = 116 pixels a side. m is indexed [row][column], and true means dark.
     */
    private static String scan(boolean[][] m) throws Exception {
        int scale = 4, quiet = 4, n = m.length, side = (n + 2 * quiet) * scale;
        int[] px = new int[side * side];
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Maps a pixel back to its module, so x 20 gives 20/4-4 = 1; negative or too large
                // values are border and stay white.
                int mx = x / scale - quiet, my = y / scale - quiet;
                boolean dark = mx >= 0 && my >= 0 && mx < n && my < n && m[my][mx];
                px[y * side + x] = dark ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        LuminanceSource src = new RGBLuminanceSource(side, side, px);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(src))).getText();
    }

    @Test
    public void encodedLinksScanBack() throws Exception {
        String hash = "2c26b46b68ffc68ff99b453c1d30413413422d706483bfa0f98a5e886266e7ae";
        for (String text : new String[]{"hi", "https://proof.example/v/" + hash,
                "https://proof.example/c/" + hash + "?lang=de&full=1&x=" + hash.substring(0, 40)}) {
            assertEquals(text, scan(QrCode.encode(text)));
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void textPastVersionTenIsRefused() {
        // 400 NUL chars replaced by 'a' give a 400-character text.
        QrCode.encode(new String(new char[400]).replace('\0', 'a'));
    }
}
