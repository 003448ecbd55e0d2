/*
 * Decodes a GIF's first image into an ARGB Bitmap in two calls. read walks the header, the logical
 * screen, the optional global colour table and any extension blocks up to the first image
 * descriptor, where readImage records the image's position, colour table and joined LZW bytes.
 * decode then runs drawFrame, which expands those bytes with decodeLzw and places the colour
 * indices on a screen-sized pixel array. All parsing shares one cursor, pos, over data, advanced
 * by readByte and readShort. decode does nothing while imageData is still null, that is, before a
 * read has reached an image.
 */
package com.lordavia.watermark;

import android.graphics.Bitmap;

/**
 * Decodes the first frame of a GIF: header, logical screen, global and local colour tables, the
 * graphic control extension's transparent index, the first image (interlaced or not) and its
 * LZW data. The frame is drawn on the logical screen; pixels it leaves uncovered or marks
 * transparent stay transparent.
 */
public class GifDecoder {
    public static final int STATUS_OK = 0;
    private static final int STATUS_FORMAT_ERROR = 1;
    /**
     * GIF LZW codes are at most 12 bits wide, so the prefix and suffix tables have 4096 entries.
     */
    private static final int MAX_CODES = 4096;

    private byte[] data;
    private int pos;
    private int screenWidth;
    private int screenHeight;
    private int[] globalTable;
    /**
     * -1 means no transparent colour. A later graphic control extension before the image overrides
     * an earlier one.
     */
    private int transparentIndex = -1;
    private int imageX, imageY, imageWidth, imageHeight;
    private boolean interlaced;
    private int[] colorTable;
    private int minCodeSize;
    private byte[] imageData;
    private Bitmap frame;
    private boolean transparency;

    /**
     * Reads the GIF up to the first image's data. Gives STATUS_OK, or STATUS_FORMAT_ERROR when
     * the bytes are not a GIF holding an image.
     */
    public int read(byte[] bytes) {
        data = bytes;
        pos = 0;
        try {
            // Only the three-letter signature is checked, not the version. Input shorter than 6
            // bytes throws inside the try and ends as a format error.
            if (bytes == null || !new String(bytes, 0, 6, "US-ASCII").startsWith("GIF")) {
                return STATUS_FORMAT_ERROR;
            }
            pos = 6;
            screenWidth = readShort();
            screenHeight = readShort();
            int packed = readByte();
            pos += 2; // background colour index, pixel aspect ratio
            // Bit 7 of the packed byte flags a global colour table, and its low 3 bits give the
            // table's size exponent.
            if ((packed & 0x80) != 0) {
                globalTable = readColorTable(packed & 7);
            }
            while (true) {
                int block = readByte();
                // 0x2C starts an image descriptor and 0x21 an extension. Parsing stops at the
                // first image.
                if (block == 0x2C) {
                    readImage();
                    return STATUS_OK;
                } else if (block == 0x21) {
                    int label = readByte();
                    if (label == 0xF9) {
                        // The graphic control extension reads its 4 data bytes here, and
                        // skipSubBlocks below then consumes only its zero terminator. Other
                        // extensions are skipped whole.
                        readByte(); // block size, 4
                        int flags = readByte();
                        pos += 2; // delay
                        int index = readByte();
                        // Bit 0 of the flags says whether the index byte is a transparent colour.
                        transparentIndex = (flags & 1) != 0 ? index : -1;
                    }
                    skipSubBlocks();
                } else {
                    return STATUS_FORMAT_ERROR; // trailer before any image, or garbage
                }
            }
        } catch (Exception e) {
            // Reads past the end of a truncated file throw ArrayIndexOutOfBoundsException from
            // readByte, which lands here.
            return STATUS_FORMAT_ERROR;
        }
    }

    /**
     * Decodes the image read by read into the frame; corrupt data leaves the frame null.
     */
    public void decode() {
        if (imageData == null) {
            return;
        }
        try {
            frame = drawFrame();
        } catch (RuntimeException e) {
            frame = null;
        }
    }

    private Bitmap drawFrame() {
        // A zero screen size falls back to the image's far edge. For example, x 10 and width 100
        // give a width of 110.
        int width = screenWidth > 0 ? screenWidth : imageX + imageWidth;
        int height = screenHeight > 0 ? screenHeight : imageY + imageHeight;
        byte[] indices = decodeLzw(imageWidth * imageHeight);
        int[] pixels = new int[width * height];
        // Pixels outside the image stay 0, which is fully transparent in ARGB. So an image that
        // does not cover the canvas already makes the frame transparent.
        transparency = imageX > 0 || imageY > 0 || imageX + imageWidth < width
                || imageY + imageHeight < height;
        for (int row = 0; row < imageHeight; row++) {
            int y = imageY + (interlaced ? interlacedLine(row) : row);
            if (y >= height) {
                continue;
            }
            // Columns past the canvas's right edge are clipped, and rows past the bottom edge are
            // skipped above.
            for (int col = 0; col < imageWidth && imageX + col < width; col++) {
                int index = indices[row * imageWidth + col] & 0xFF;
                // An index outside the table counts as transparent. With no table at all, the
                // empty array makes every pixel transparent.
                if (index == transparentIndex || index >= colorTable.length) {
                    transparency = true;
                } else {
                    pixels[y * width + imageX + col] = colorTable[index];
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * The first frame, or null before decode.
     */
    public Bitmap getFrame() {
        return frame;
    }

    /**
     * Whether the decoded frame holds transparent pixels.
     */
    public boolean hasTransparency() {
        return transparency;
    }

    private void readImage() {
        imageX = readShort();
        imageY = readShort();
        imageWidth = readShort();
        imageHeight = readShort();
        int packed = readByte();
        interlaced = (packed & 0x40) != 0;
        // Bit 7 flags a local table, which takes precedence over the global one.
        colorTable = (packed & 0x80) != 0 ? readColorTable(packed & 7) : globalTable;
        if (colorTable == null) {
            colorTable = new int[0];
        }
        minCodeSize = readByte();
        // Joins the data sub-blocks.
        int start = pos;
        int length = 0;
        // The first pass only sums the sub-block sizes up to the zero-size terminator, so the
        // array can be sized exactly. pos is then rewound for the copy pass.
        for (int size = readByte(); size > 0; size = readByte()) {
            length += size;
            pos += size;
        }
        imageData = new byte[length];
        int offset = 0;
        pos = start;
        for (int size = readByte(); size > 0; size = readByte()) {
            System.arraycopy(data, pos, imageData, offset, size);
            offset += size;
            pos += size;
        }
    }

    /**
     * The row of the image that the n-th stored row of an interlaced image goes to.
     */
    private int interlacedLine(int n) {
        // Pass 1 holds rows 0, 8, 16 and so on, pass 2 rows 4, 12 and so on, pass 3 rows 2, 6 and
        // so on, and the rest are the odd rows. For a height of 10 the passes hold 2, 1 and 2
        // rows, and stored rows 5 to 9 map to 1, 3, 5, 7 and 9.
        int pass1 = (imageHeight + 7) / 8;
        int pass2 = (imageHeight + 3) / 8;
        int pass3 = (imageHeight + 1) / 4;
        if (n < pass1) {
            return n * 8;
        } else if (n < pass1 + pass2) {
            return 4 + (n - pass1) * 8;
        } else if (n < pass1 + pass2 + pass3) {
            return 2 + (n - pass1 - pass2) * 4;
        }
        return 1 + (n - pass1 - pass2 - pass3) * 2;
    }

    /**
     * Variable-length-code LZW; pixels after the end code or missing data stay 0.
     */
    private byte[] decodeLzw(int pixelCount) {
        byte[] pixels = new byte[pixelCount];
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];
        // For example, minCodeSize 8 gives clear 256 and end 257. The first free code is then 258,
        // and codes start 9 bits wide.
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        for (int code = 0; code < clear; code++) {
            suffix[code] = (byte) code;
        }
        int codeSize = minCodeSize + 1;
        int available = clear + 2;
        int oldCode = -1;
        int first = 0;
        int bits = 0;
        int datum = 0;
        int in = 0;
        int top = 0;
        int p = 0;
        while (p < pixelCount) {
            if (top == 0) {
                // Codes are packed least significant bit first. Bytes are appended above the bits
                // still held until a whole code is available.
                while (bits < codeSize && in < imageData.length) {
                    datum |= (imageData[in++] & 0xFF) << bits;
                    bits += 8;
                }
                if (bits < codeSize) {
                    // Running out of data ends decoding early, and the remaining pixels stay index
                    // 0.
                    break;
                }
                int code = datum & ((1 << codeSize) - 1);
                datum >>>= codeSize;
                bits -= codeSize;
                if (code == clear) {
                    codeSize = minCodeSize + 1;
                    available = clear + 2;
                    oldCode = -1;
                    continue;
                }
                // A code equal to available is allowed: it is the entry that is about to be
                // defined.
                if (code == end || code > available) {
                    break;
                }
                // The first code after a clear is a root and is output directly, without adding a
                // table entry.
                if (oldCode == -1) {
                    stack[top++] = suffix[code];
                    oldCode = code;
                    first = code;
                    continue;
                }
                int current = code;
                // The not-yet-defined entry is the previous string plus that string's own first
                // byte.
                if (code == available) {
                    stack[top++] = (byte) first;
                    code = oldCode;
                }
                // Following the prefix chain pushes the string's bytes in reverse until a root
                // code is reached.
                while (code > clear) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xFF;
                stack[top++] = (byte) first;
                // Each new entry is the previous string plus the current string's first byte. Once
                // 4096 entries exist, the table stops growing.
                if (available < MAX_CODES) {
                    prefix[available] = (short) oldCode;
                    suffix[available] = (byte) first;
                    available++;
                    // The code width grows when the next free code needs one more bit. For
                    // example, available reaching 512 moves from 9 to 10 bits, capped at 12.
                    if (available == 1 << codeSize && codeSize < 12) {
                        codeSize++;
                    }
                }
                // current is used because the prefix walk has overwritten code.
                oldCode = current;
            }
            // One byte is popped per pixel, which restores the string's order.
            pixels[p++] = stack[--top];
        }
        return pixels;
    }

    private int[] readColorTable(int sizeBits) {
        // There are 2^(sizeBits+1) entries; for example, 7 gives 256 RGB triples, each made
        // opaque.
        int[] table = new int[2 << sizeBits];
        for (int i = 0; i < table.length; i++) {
            table[i] = 0xFF000000 | (readByte() << 16) | (readByte() << 8) | readByte();
        }
        return table;
    }

    private void skipSubBlocks() {
        for (int size = readByte(); size > 0; size = readByte()) {
            pos += size;
        }
    }

    private int readByte() {
        return data[pos++] & 0xFF;
    }

    private int readShort() {
        // GIF stores 16-bit values little-endian.
        return readByte() | (readByte() << 8);
    }
}
