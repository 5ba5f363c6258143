/*
 * Checks BarcodeAnalyzer directly, with no camera or bridge, by showing it frames that Frames
 * renders from ZXing-written codes. Each test builds an analyzer whose callback appends
 * "format:text" for a result or "error:message" for an error to the shared hits list. The test
 * then compares hits with the exact expected sequence, so any extra, missing or reordered callback
 * fails it.
 */
package com.drarira.chudai;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BarcodeAnalyzerTest {

    private final List<String> hits = new ArrayList<>();

    /**
     * The two flags go straight to the analyzer as its QR-only and barcode-only switches; zoom
     * suggestions are dropped, so only results and errors reach hits.
     */
    private BarcodeAnalyzer analyzer(boolean qrOnly, boolean barOnly) {
        return new BarcodeAnalyzer(new BarcodeAnalyzer.Callback() {
            @Override public void onResult(String text, String format) { hits.add(format + ":" + text); }
            @Override public void onError(String message) { hits.add("error:" + message); }
            @Override public void onSuggestZoom(float ratio) { }
        }, qrOnly, barOnly);
    }

    private static void show(BarcodeAnalyzer analyzer, BitMatrix code, int rotation) {
        analyzer.analyze(Frames.frame(code, rotation, false));
    }

    @Test
    public void qrOnlyAndBarOnlyNarrowWhatIsAccepted() throws Exception {
        BitMatrix qr = Frames.code("Q-1", BarcodeFormat.QR_CODE);
        BitMatrix bar = Frames.code("B-1", BarcodeFormat.CODE_128);
        BarcodeAnalyzer qrOnly = analyzer(true, false);
        show(qrOnly, bar, 0);
        show(qrOnly, qr, 0);
        BarcodeAnalyzer barOnly = analyzer(false, true);
        show(barOnly, qr, 0);
        show(barOnly, bar, 0);
        // The barcode shown to the QR-only analyzer and the QR shown to the barcode-only one add
        // nothing, leaving exactly two entries in show order.
        assertEquals(List.of("QR_CODE:Q-1", "CODE_128:B-1"), hits);
    }

    @Test
    public void aFrameTurnedByNinetyDegreesIsDecodedAfterRotation() throws Exception {
        // For 90 degrees Frames swaps width and height and draws the code turned, so this decodes
        // only if the analyzer applies the rotation from ImageInfo.
        show(analyzer(false, true), Frames.code("TURN-90", BarcodeFormat.CODE_128), 90);
        assertEquals(List.of("CODE_128:TURN-90"), hits);
    }

    @Test
    public void aSecondHitInsideTheDedupeWindowIsIgnored() throws Exception {
        BarcodeAnalyzer analyzer = analyzer(false, false);
        BitMatrix qr = Frames.code("ONCE", BarcodeFormat.QR_CODE);
        show(analyzer, qr, 0);
        // The same text is shown twice in a row to one analyzer; only the first result may reach
        // hits.
        show(analyzer, qr, 0);
        assertEquals(List.of("QR_CODE:ONCE"), hits);
    }
}
