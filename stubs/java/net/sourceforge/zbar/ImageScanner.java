/*
 * Stand-in for ZBar's ImageScanner (ZBar is a native library no registry serves): scanImage hands the
 * Image's grey (Y800) bytes to ZXing, which does the decoding, and reports what it finds as ZBar
 * would: ZBar's symbol types and enable rules, rows scanned when X_DENSITY is set and columns when
 * Y_DENSITY is set, and 0 when nothing is found.
 */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageScanner {

    // Symbologies ZBar enables by default: all but UPC-A (reported as EAN-13) and the ISBNs.
    // ISBN-10/13 are not told apart from EAN-13 here.
    private static final int[] DEFAULT_ENABLED = {
        Symbol.EAN8, Symbol.UPCE, Symbol.EAN13, Symbol.I25, Symbol.DATABAR, Symbol.DATABAR_EXP,
        Symbol.CODABAR, Symbol.CODE39, Symbol.PDF417, Symbol.QRCODE, Symbol.CODE93, Symbol.CODE128
    };

    private static final int[] ALL_TYPES = {
        Symbol.EAN8, Symbol.UPCE, Symbol.ISBN10, Symbol.UPCA, Symbol.EAN13, Symbol.ISBN13, Symbol.I25,
        Symbol.DATABAR, Symbol.DATABAR_EXP, Symbol.CODABAR, Symbol.CODE39, Symbol.PDF417,
        Symbol.QRCODE, Symbol.CODE93, Symbol.CODE128
    };

    private final Set<Integer> enabled = new HashSet<Integer>();
    private int xDensity = 1;
    private int yDensity = 1;
    private final MultiFormatReader reader = new MultiFormatReader();
    private boolean hintsStale = true;
    private SymbolSet results = new SymbolSet(Collections.<Symbol>emptyList());

    public ImageScanner() {
        for (int type : DEFAULT_ENABLED) {
            enabled.add(type);
        }
    }

    /** Symbol 0 (NONE) applies ENABLE to every symbology; the densities apply to the scanner. */
    public void setConfig(int symbol, int config, int value) {
        if (config == Config.X_DENSITY) {
            xDensity = value;
        } else if (config == Config.Y_DENSITY) {
            yDensity = value;
        } else if (config == Config.ENABLE) {
            int[] types = symbol == Symbol.NONE ? ALL_TYPES : new int[] { symbol };
            for (int type : types) {
                if (value != 0) {
                    enabled.add(type);
                } else {
                    enabled.remove(type);
                }
            }
            hintsStale = true;
        }
    }

    /** Returns the number of symbols found (0 or 1 here), or -1 for an image it cannot read. */
    public int scanImage(Image image) {
        byte[] data = image.getData();
        int width = image.getWidth();
        int height = image.getHeight();
        if (!"Y800".equals(image.getFormat()) && !"GREY".equals(image.getFormat())) {
            return -1;
        }
        if (data == null || width <= 0 || height <= 0 || data.length < width * height) {
            return -1;
        }
        if (hintsStale) {
            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats());
            reader.setHints(hints);
            hintsStale = false;
        }
        List<Symbol> found = new ArrayList<Symbol>();
        Symbol symbol = null;
        if (xDensity > 0) {
            symbol = decode(data, width, height);
        }
        if (symbol == null && yDensity > 0) {
            // Columns are scanned as the rows of the image turned a quarter.
            byte[] turned = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    turned[x * height + (height - 1 - y)] = data[y * width + x];
                }
            }
            symbol = decode(turned, height, width);
        }
        if (symbol != null) {
            found.add(symbol);
        }
        results = new SymbolSet(found);
        return found.size();
    }

    public SymbolSet getResults() {
        return results;
    }

    private Symbol decode(byte[] luminance, int width, int height) {
        Result result;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height,
                    0, 0, width, height, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return null;
        } finally {
            reader.reset();
        }
        return toSymbol(result.getBarcodeFormat(), result.getText());
    }

    private Set<BarcodeFormat> possibleFormats() {
        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        if (enabled.contains(Symbol.EAN13) || enabled.contains(Symbol.UPCA)) {
            formats.add(BarcodeFormat.EAN_13);
            formats.add(BarcodeFormat.UPC_A);
        }
        for (int type : enabled) {
            BarcodeFormat format = zxingFormat(type);
            if (format != null) {
                formats.add(format);
            }
        }
        return formats;
    }

    private static BarcodeFormat zxingFormat(int type) {
        switch (type) {
        case Symbol.EAN8: return BarcodeFormat.EAN_8;
        case Symbol.UPCE: return BarcodeFormat.UPC_E;
        case Symbol.I25: return BarcodeFormat.ITF;
        case Symbol.DATABAR: return BarcodeFormat.RSS_14;
        case Symbol.DATABAR_EXP: return BarcodeFormat.RSS_EXPANDED;
        case Symbol.CODABAR: return BarcodeFormat.CODABAR;
        case Symbol.CODE39: return BarcodeFormat.CODE_39;
        case Symbol.PDF417: return BarcodeFormat.PDF_417;
        case Symbol.QRCODE: return BarcodeFormat.QR_CODE;
        case Symbol.CODE93: return BarcodeFormat.CODE_93;
        case Symbol.CODE128: return BarcodeFormat.CODE_128;
        default: return null;
        }
    }

    /**
     * ZXing's result as ZBar reports it. An EAN-13 starting with 0 is a UPC-A: ZBar gives its 12 digits
     * as UPCA when UPCA is enabled, and otherwise all 13 as EAN13 (when EAN13 is enabled).
     */
    private Symbol toSymbol(BarcodeFormat format, String text) {
        if (format == BarcodeFormat.UPC_A || format == BarcodeFormat.EAN_13) {
            String ean13 = format == BarcodeFormat.UPC_A ? "0" + text : text;
            if (ean13.charAt(0) == '0' && enabled.contains(Symbol.UPCA)) {
                return new Symbol(Symbol.UPCA, ean13.substring(1));
            }
            return enabled.contains(Symbol.EAN13) ? new Symbol(Symbol.EAN13, ean13) : null;
        }
        for (int type : enabled) {
            if (zxingFormat(type) == format) {
                return new Symbol(type, text);
            }
        }
        return null;
    }
}
