/*
 * Builds a QR symbol for a UTF-8 string in byte mode, choosing the smallest version from 1 to 10
 * whose data capacity fits the error-correction tables. encode first draws the function patterns
 * through setModule, which marks each cell as reserved; data placement and applyMask later skip
 * reserved cells. It then packs the bits, adds Reed-Solomon codewords per block, interleaves the
 * blocks and places them in zigzag order. Finally it tries all eight masks with penaltyScore and
 * keeps the cheapest. The result is modules[y][x], with true meaning dark.
 */
package app.proof;

import java.nio.charset.StandardCharsets;

public final class QrCode {
    /**
     * Indexed as [row][column]; true is a dark module.
     */
    public final boolean[][] modules;
    public final int size;

    /**
     * Marks cells owned by function patterns, format bits or version bits, which data placement
     * and masking leave alone.
     */
    public final boolean[][] reserved;

    public QrCode(int version) {
        // For example, version 1 gives 21 modules per side and version 10 gives 57.
        this.size = version * 4 + 17;
        modules = new boolean[size][size];
        reserved = new boolean[size][size];
    }

    // Error-correction codewords per block and number of blocks; index = version
    public static final int[] eccCodewords = {0, 10, 16, 26, 18, 24, 16, 18, 22, 22, 26};
    public static final int[] eccBlocks = {0, 1, 1, 1, 2, 2, 4, 4, 4, 5, 5};

    // ── Encoding ──

    public static boolean getBit(int value, int bit) {
        return ((value >>> bit) & 1) != 0;
    }

    public static boolean[][] encode(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int version = 1;
        for (; version <= 10; version++) {
            // Example: 5 bytes need 4 + 8 + 40 = 52 bits. Version 1 has 26 raw codewords minus 10
            // EC codewords, leaving 16 data codewords or 128 bits, so version 1 is chosen.
            int dataCw = rawDataCapacity(version) - eccCodewords[version] * eccBlocks[version];
            // The character count field is 8 bits below version 10 and 16 bits from version 10 on.
            int countBits = version < 10 ? 8 : 16; // Byte mode
            int bitsNeeded = 4 + countBits + bytes.length * 8;
            if (bitsNeeded <= dataCw * 8) {
                break;
            }
        }
        // Reached only when the loop ran past version 10 without breaking.
        if (version > 10) {
            throw new IllegalArgumentException("text too long for QR");
        }
        QrCode qr = new QrCode(version);
        int size = qr.size;

        // Timing patterns
        for (int i = 0; i < size; i++) {
            // Row 6 and column 6 alternate dark and light, starting dark at index 0; the finder
            // patterns drawn next overwrite the ends.
            qr.setModule(6, i, i % 2 == 0);
            qr.setModule(i, 6, i % 2 == 0);
        }
        // Finder patterns + separators
        qr.drawFinderPattern(3, 3);
        qr.drawFinderPattern(size - 4, 3);
        qr.drawFinderPattern(3, size - 4);
        // Alignment patterns (v2+)
        if (version >= 2) {
            // Coordinates run from 6 up to version*4+10, spaced by step counting back from the far
            // end. For version 2: i = 0, step = 13 / 2 * 2 = 12, giving coords = {6, 18}.
            int i = version / 7;
            int[] coords = new int[i + 2];
            int step = (version * 4 + (i + 2) * 2 + 1) / ((i + 2) * 2 - 2) * 2;
            coords[0] = 6;
            for (int p = version * 4 + 10, q = coords.length - 1; q >= 1; q--, p -= step) {
                coords[q] = p;
            }
            for (int ry = 0; ry < coords.length; ry++) {
                for (int rx = 0; rx < coords.length; rx++) {
                    // The three corners that would overlap finder patterns are skipped.
                    if ((rx == 0 && ry == 0) || (rx == 0 && ry == coords.length - 1)
                            || (rx == coords.length - 1 && ry == 0)) {
                        continue;
                    }
                    for (int dy = -2; dy <= 2; dy++) {
                        for (int dx = -2; dx <= 2; dx++) {
                            // Draws a 5x5 square with a dark centre and a dark outer ring,
                            // separated by a light ring.
                            qr.setModule(coords[rx] + dx, coords[ry] + dy,
                                    Math.max(Math.abs(dx), Math.abs(dy)) != 1);
                        }
                    }
                }
            }
        }
        // Reserve format areas (overwritten later)
        qr.drawFormatBits(0);
        // Version bits
        if (version >= 7) {
            int rem = version;
            // Computes the 12-bit BCH remainder of the version with generator 0x1F25, giving 18
            // bits in total.
            for (int i = 0; i < 12; i++) {
                rem = (rem << 1) ^ ((rem >>> 11) * 0x1F25);
            }
            int bits = version << 12 | rem;
            for (int i = 0; i < 18; i++) {
                boolean bit = ((bits >>> i) & 1) != 0;
                // The bits fill a 3-wide, 6-tall block near the bottom-left and, with x and y
                // swapped, a 6-wide, 3-tall block near the top-right.
                int a = size - 11 + i % 3, b = i / 3;
                qr.setModule(a, b, bit);
                qr.setModule(b, a, bit);
            }
        }

        // Data bits
        int dataCodewords = rawDataCapacity(version) - eccCodewords[version] * eccBlocks[version];
        int dataCapacityBits = dataCodewords * 8;
        int[] bb = new int[dataCapacityBits];
        int bi = 0;
        // Writes the mode indicator, then the length, then the bytes, each most significant bit
        // first.
        bi = appendBits(bb, bi, 0b0100, 4); // Byte mode
        bi = appendBits(bb, bi, bytes.length, version < 10 ? 8 : 16);
        for (byte b : bytes) {
            bi = appendBits(bb, bi, b & 0xFF, 8);
        }
        // Adds a terminator of up to four zero bits, shortened when capacity is nearly full.
        bi = appendBits(bb, bi, 0, Math.min(4, dataCapacityBits - bi));
        // Byte padding
        bi = (bi + 7) / 8 * 8;
        byte[] data = new byte[dataCodewords];
        int usedBytes = bi / 8;
        for (int i = 0; i < usedBytes; i++) {
            int v = 0;
            for (int j = 0; j < 8; j++) {
                v = (v << 1) | bb[i * 8 + j];
            }
            data[i] = (byte) v;
        }
        // Remaining data codewords alternate 0xEC and 0x11, starting with 0xEC.
        int pad = 0;
        for (int i = usedBytes; i < dataCodewords; i++) {
            data[i] = (byte) (pad == 0 ? 0xEC : 0x11);
            pad ^= 1;
        }

        // Reed-Solomon EC — split into blocks
        int numBlocks = eccBlocks[version];
        int eccLen = eccCodewords[version];
        int rawCw = rawDataCapacity(version);
        // rawCw / numBlocks is the length of a short block including EC, and the last rawCw %
        // numBlocks blocks carry one extra data byte. For version 9: 292 raw codewords in 5 blocks
        // give shortLen 58, then 3 short blocks of 36 data bytes and 2 long blocks of 37.
        int shortBlocks = numBlocks - rawCw % numBlocks;
        int shortLen = rawCw / numBlocks;
        // Generator polynomial
        byte[] gen = new byte[eccLen];
        // gen holds the coefficients of the product of (x - 2^i) for i below eccLen, highest
        // degree first, with the leading 1 left implicit; root doubles in GF(256) each round.
        gen[eccLen - 1] = 1;
        for (int i = 0, root = 1; i < eccLen; i++) {
            for (int j = 0; j < eccLen; j++) {
                gen[j] = (byte) gfMultiply(gen[j] & 0xFF, root);
                if (j + 1 < eccLen) {
                    gen[j] ^= gen[j + 1];
                }
            }
            root = gfMultiply(root, 2);
        }
        byte[][] rsBlocks = new byte[numBlocks][];
        int off = 0;
        for (int b = 0; b < numBlocks; b++) {
            // Data blocks are cut from data in order, short blocks first.
            int dlen = shortLen - eccLen + (b < shortBlocks ? 0 : 1);
            byte[] d = new byte[dlen];
            System.arraycopy(data, off, d, 0, dlen);
            off += dlen;
            byte[] e = new byte[eccLen];
            // Divides by gen using a shift register, so e ends as the remainder of the data times
            // x^eccLen.
            for (int i = 0; i < dlen; i++) {
                int factor = (d[i] ^ e[0]) & 0xFF;
                System.arraycopy(e, 1, e, 0, eccLen - 1);
                e[eccLen - 1] = 0;
                for (int j = 0; j < eccLen; j++) {
                    e[j] ^= (byte) gfMultiply(gen[j] & 0xFF, factor);
                }
            }
            // All blocks share the long-block length; short blocks leave one unused slot before the EC bytes
            byte[] block = new byte[shortLen + 1];
            System.arraycopy(d, 0, block, 0, dlen);
            System.arraycopy(e, 0, block, block.length - eccLen, eccLen);
            rsBlocks[b] = block;
        }
        byte[] full = new byte[rawCw];
        int fi = 0;
        // Interleaves column by column across blocks. The unused slot at index shortLen - eccLen
        // of each short block is skipped, so full receives exactly rawCw bytes.
        for (int i = 0; i < shortLen + 1; i++) {
            for (int b = 0; b < numBlocks; b++) {
                if (i == shortLen - eccLen && b < shortBlocks) {
                    continue;
                }
                full[fi++] = rsBlocks[b][i];
            }
        }
        // Place in matrix (zigzag)
        int bitIndex = 0;
        // Walks two-column strips from the right edge. Column 6 holds the vertical timing pattern,
        // so from there on the strips shift one column left.
        for (int right = size - 1; right >= 1; right -= 2) {
            if (right == 6) {
                right = 5;
            }
            for (int vert = 0; vert < size; vert++) {
                for (int j = 0; j < 2; j++) {
                    int x = right - j;
                    // Direction alternates per strip; the rightmost strip, right = size - 1, goes
                    // upward from the bottom row.
                    boolean upward = ((right + 1) & 2) == 0;
                    int y = upward ? size - 1 - vert : vert;
                    // Cells still free once all rawCw bytes are placed stay light.
                    if (!qr.reserved[y][x] && bitIndex < rawCw * 8) {
                        qr.modules[y][x] = getBit(full[bitIndex >>> 3], 7 - (bitIndex & 7));
                        bitIndex++;
                    }
                }
            }
        }
        // Mask selection
        long bestPenalty = Long.MAX_VALUE;
        int bestMask = 0;
        // applyMask is an XOR, so the second call restores the unmasked data before the next mask
        // is tried. Format bits are redrawn each time because penaltyScore counts them.
        for (int mask = 0; mask < 8; mask++) {
            qr.applyMask(mask);
            qr.drawFormatBits(mask);
            long penalty = qr.penaltyScore();
            if (penalty < bestPenalty) {
                bestPenalty = penalty;
                bestMask = mask;
            }
            qr.applyMask(mask);
        }
        qr.applyMask(bestMask);
        qr.drawFormatBits(bestMask);
        return qr.modules;
    }

    /**
     * Multiplies in GF(256) with the reducing polynomial 0x11D, scanning b from its high bit; both
     * inputs must be below 256. For example, gfMultiply(0x80, 2) gives 0x100, which reduces to
     * 0x1D.
     */
    public static int gfMultiply(int a, int b) {
        int r = 0;
        for (int i = 7; i >= 0; i--) {
            int r2 = (r << 1) ^ ((r >>> 7) * 0x11D);
            r = r2 ^ (((b >>> i) & 1) * a);
        }
        return r;
    }

    /**
     * Writes count bits of value, most significant first, and returns the next position. A count
     * of 0 writes nothing, and bb must have room for the bits.
     */
    public static int appendBits(int[] bb, int pos, int value, int count) {
        for (int i = count - 1; i >= 0; i--, pos++) {
            bb[pos] = (value >>> i) & 1;
        }
        return pos;
    }

    /**
     * x is the column and y the row; every module drawn here becomes reserved.
     */
    public final void setModule(int x, int y, boolean dark) {
        modules[y][x] = dark;
        reserved[y][x] = true;
    }

    /**
     * Adds 3 for each run of 5 equal modules in a row or column, plus 1 per extra module, and 3
     * for each 2x2 block of one colour. The balance term is 10 times ceil(abs(20*dark - 10*total)
     * / total). For a 21x21 symbol with 200 dark modules: abs(4000 - 4410) = 410, ceil(410 / 441)
     * = 1, which adds 10.
     */
    private long penaltyScore() {
        long result = 0;
        for (int y = 0; y < size; y++) {
            // runs in rows and columns, 2x2 blocks
            int runX = 1, runY = 1;
            for (int x = 0; x < size; x++) {
                if (x > 0) {
                    if (modules[y][x] == modules[y][x - 1]) {
                        if (++runX == 5) {
                            result += 3;
                        } else if (runX > 5) {
                            result++;
                        }
                    } else {
                        runX = 1;
                    }
                    // Reading modules[x][y] walks column y, so one loop scores rows and columns
                    // together.
                    if (modules[x][y] == modules[x - 1][y]) {
                        if (++runY == 5) {
                            result += 3;
                        } else if (runY > 5) {
                            result++;
                        }
                    } else {
                        runY = 1;
                    }
                }
                if (x > 0 && y > 0) {
                    boolean c = modules[y][x];
                    if (c == modules[y - 1][x] && c == modules[y][x - 1] && c == modules[y - 1][x - 1]) {
                        result += 3;
                    }
                }
            }
        }
        int dark = 0;
        for (boolean[] row : modules) {
            for (boolean cell : row) {
                if (cell) {
                    dark++;
                }
            }
        }
        int total = size * size;
        int k = (int) ((Math.abs(dark * 20 - total * 10) + total - 1) / total);
        return result + 10L * k;
    }

    /**
     * Counts the modules not used by function patterns, in bits, then divides by 8, dropping the
     * leftover bits. For version 7: 1744 - 140 - 36 = 1568 bits, or 196 codewords. For version 2:
     * 359 bits give 44 codewords.
     */
    public static int rawDataCapacity(int version) {
        int result = (16 * version + 128) * version + 64;
        if (version >= 2) {
            int i = version / 7 + 2;
            result -= (25 * i - 10) * i - 55;
            if (version >= 7) {
                result -= 36;
            }
        }
        return result / 8;
    }

    public final void drawFinderPattern(int cx, int cy) {
        for (int dy = -4; dy <= 4; dy++) {
            for (int dx = -4; dx <= 4; dx++) {
                // This is the Chebyshev distance from the centre: 0 and 1 form the dark 3x3 core,
                // 3 is the dark ring, and 2 and 4 are the light ring and separator.
                int rx = Math.max(Math.abs(dx), Math.abs(dy));
                int xx = cx + dx, yy = cy + dy;
                if (xx >= 0 && xx < size && yy >= 0 && yy < size) {
                    setModule(xx, yy, rx != 2 && rx != 4);
                }
            }
        }
    }
    /**
     * Only unreserved cells flip, so function patterns and format bits are untouched; applying the
     * same mask twice cancels out.
     */
    public final void applyMask(int mask) {
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                if (reserved[y][x]) {
                    continue;
                }
                boolean invert = switch (mask) {
                    case 0 -> (x + y) % 2 == 0;
                    case 1 -> y % 2 == 0;
                    case 2 -> x % 3 == 0;
                    case 3 -> (x + y) % 3 == 0;
                    case 4 -> (x / 3 + y / 2) % 2 == 0;
                    case 5 -> (x * y) % 2 + (x * y) % 3 == 0;
                    case 6 -> ((x * y) % 2 + (x * y) % 3) % 2 == 0;
                    default -> ((x + y) % 2 + (x * y) % 3) % 2 == 0;
                };
                modules[y][x] ^= invert;
            }
        }
    }

    public final void drawFormatBits(int mask) {
        int data = mask;
        // Computes the 10-bit BCH remainder with generator 0x537 over the 3-bit mask, leaving the
        // two level bits above it at zero, then XORs 0x5412 into the 15 bits.
        for (int i = 0; i < 10; i++) {
            int r2 = (data << 1) ^ ((data >>> 9) * 0x537);
            data = r2;
        }
        int bits = (mask << 10 | data) ^ 0x5412;
        // Bits 0..5 at x=8, y=0..5
        for (int i = 0; i <= 5; i++) {
            setModule(8, i, getBit(bits, i));
        }
        // Skips y = 6 because that row carries the timing pattern.
        setModule(8, 7, getBit(bits, 6));
        setModule(8, 8, getBit(bits, 7));
        setModule(7, 8, getBit(bits, 8));
        // x runs from 5 down to 0, skipping column 6 for the same reason.
        for (int i = 9; i < 15; i++) {
            setModule(14 - i, 8, getBit(bits, i));
        }
        // Second copy: bits 0..7 top-right, bits 8..14 bottom-left, then the dark module at (8, size-8)
        for (int i = 0; i < 8; i++) {
            setModule(size - 1 - i, 8, getBit(bits, i));
        }
        for (int i = 8; i < 15; i++) {
            setModule(8, size - 15 + i, getBit(bits, i));
        }
        setModule(8, size - 8, true);
    }
}
