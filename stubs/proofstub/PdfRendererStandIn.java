/*
 * Stand-in for the PDF renderer behind android.graphics.pdf.PdfRenderer, whose pdfium side
 * Robolectric does not carry (opening a document there fails inside libcore). A Robolectric
 * shadow: it counts the file's pages and reads each page's /MediaBox from the PDF's text, and it
 * renders a page as a blank white sheet of that size, without the page's content. A test turns
 * it on with @Config(shadows = {PdfRendererStandIn.class, PdfRendererStandIn.PageStandIn.class}).
 */
package proofstub;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.class)
public class PdfRendererStandIn {
    private static final Pattern PAGE = Pattern.compile(
            "/Type\\s*/Page(?!s)[^>]*?/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)");
    private final List<int[]> sizes = new ArrayList<>();
    @RealObject private PdfRenderer real;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        String text;
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        for (Matcher m = PAGE.matcher(text); m.find(); ) {
            double x0 = Double.parseDouble(m.group(1)), y0 = Double.parseDouble(m.group(2));
            sizes.add(new int[]{(int) Math.round(Double.parseDouble(m.group(3)) - x0), (int) Math.round(Double.parseDouble(m.group(4)) - y0)});
        }
        if (!text.startsWith("%PDF") || sizes.isEmpty()) throw new IOException("file not in PDF format or corrupted");
    }

    @Implementation
    protected int getPageCount() {
        return sizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) throws ReflectiveOperationException {
        if (index < 0 || index >= sizes.size()) throw new IllegalArgumentException("Invalid page index");
        Constructor<PdfRenderer.Page> make = PdfRenderer.Page.class.getDeclaredConstructor(PdfRenderer.class, int.class);
        make.setAccessible(true);
        PdfRenderer.Page page = make.newInstance(real, index);
        ((PageStandIn) Shadow.extract(page)).size = sizes.get(index);
        return page;
    }

    @Implementation
    protected void close() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class PageStandIn {
        private int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
        }
    }
}
