package com.miui.zeus.gif;

import android.graphics.Bitmap;

import com.miui.zeus.utils.AppUtils;
import com.miui.zeus.utils.io.FileUtils;
import com.miui.zeus.utils.io.StreamUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a GIF (87a or 89a) once and writes every frame, composed on the logical screen, as a PNG
 * into a folder of its own under CACHE_DIR. There is one decoder per path.
 */
final class GifDecoder {
    /**
     * Evaluated when the class loads, so AppUtils.init must have run before; otherwise
     * getApplicationContext is null and loading the class fails.
     */
    static final String CACHE_DIR = new File(AppUtils.getApplicationContext().getCacheDir(), "gif").getAbsolutePath();

    /**
     * Only touched inside the synchronized obtain. Decoders are never removed, so each path keeps
     * its decoder for the life of the process.
     */
    private static final Map<String, GifDecoder> DECODERS = new HashMap<>();
    /**
     * GIF LZW codes are at most 12 bits wide, so the table never holds more than 4096 entries.
     */
    private static final int MAX_CODES = 4096;
    // Interlaced images store rows in four passes: every 8th row from 0, every 8th from 4, every
    // 4th from 2, then every 2nd from 1.
    private static final int[] PASS_START = {0, 4, 2, 1};
    private static final int[] PASS_STEP = {8, 8, 4, 2};

    private final File folder;
    /**
     * Volatile so isReady can be read without the lock. decode sets it last, so a reader that sees
     * true also sees frameCount and frameDelays.
     */
    private volatile boolean ready;
    private int frameCount;
    private int[] frameDelays;

    // The logical screen while decoding.
    private int width;
    private int height;
    private int[] screen;

    private GifDecoder(String path) {
        // The folder is named by the path's hash, so one GIF keeps one folder.
        this.folder = new File(CACHE_DIR, Integer.toHexString(String.valueOf(path).hashCode()));
    }

    /**
     * Synchronized so that concurrent callers for one path always get the same decoder.
     */
    static synchronized GifDecoder obtain(String path) {
        GifDecoder decoder = DECODERS.get(path);
        if (decoder == null) {
            decoder = new GifDecoder(path);
            DECODERS.put(path, decoder);
        }
        return decoder;
    }

    boolean isReady() {
        return ready;
    }

    int getFrameCount() {
        return frameCount;
    }

    int[] getFrameDelays() {
        return frameDelays;
    }

    File getFrameFile(int index) {
        return new File(folder, index + ".png");
    }

    /**
     * Decodes the whole stream once; a ready decoder ignores later calls.
     */
    synchronized void decode(InputStream stream) throws IOException {
        // Checked under the lock, so a caller that waited while another decoded returns without
        // decoding again.
        if (ready) {
            return;
        }
        InputStream in = new BufferedInputStream(stream);
        String signature = new String(readBytes(in, 6), "US-ASCII");
        if (!signature.equals("GIF87a") && !signature.equals("GIF89a")) {
            throw new IOException("Not a GIF file: " + signature);
        }
        // Logical screen size, little-endian. Frames are drawn onto it and written at this size.
        width = readShort(in);
        height = readShort(in);
        int packed = read(in);
        read(in); // background colour index, unused since disposal clears to transparent
        read(in); // pixel aspect ratio
        // Bit 7 flags a global table. The low 3 bits N give 2^(N+1) entries; N = 7 gives 256
        // colours.
        int[] globalTable = (packed & 0x80) != 0 ? readColorTable(in, packed & 7) : null;
        // A new int array is all 0, so the screen starts fully transparent.
        screen = new int[width * height];

        // A decode that failed earlier leaves ready false and partial frames behind. Clearing the
        // folder first keeps stale PNGs out of this run.
        FileUtils.delete(folder);
        if (!folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        List<Integer> delays = new ArrayList<>();
        // Values of the graphic control extension, which applies to the next image only.
        int delay = 0;
        int transparent = -1;
        int disposal = 0;
        // 0x3B ends the file, 0x21 starts an extension and 0x2C an image. Any other byte is an
        // error.
        while (true) {
            int block = read(in);
            if (block == 0x3B) {
                break;
            } else if (block == 0x21) {
                int label = read(in);
                byte[] data = readSubBlocks(in);
                // Graphic control: byte 0 holds disposal in bits 2-4 and the transparency flag in
                // bit 0. Bytes 1-2 hold the delay, low byte first, so {0x00, 0x0A, 0x00, 0x00}
                // gives 10, shown as 100 ms. Other extensions are read and dropped.
                if (label == 0xF9 && data.length >= 4) {
                    disposal = (data[0] >> 2) & 7;
                    delay = (data[1] & 0xFF) | (data[2] & 0xFF) << 8;
                    transparent = (data[0] & 1) != 0 ? data[3] & 0xFF : -1;
                }
            } else if (block == 0x2C) {
                // The frame's index is the number of frames already read. Its PNG is written
                // before its delay is added.
                readImage(in, globalTable, transparent, disposal, delays.size());
                // Delays are in hundredths of a second; 0 or 1 is shown as 100 ms, as browsers do.
                delays.add(delay <= 1 ? 100 : delay * 10);
                delay = 0;
                transparent = -1;
                disposal = 0;
            } else {
                throw new IOException("Unknown GIF block 0x" + Integer.toHexString(block));
            }
        }
        // The screen is only needed while decoding.
        screen = null;
        frameDelays = new int[delays.size()];
        for (int i = 0; i < frameDelays.length; i++) {
            frameDelays[i] = delays.get(i);
        }
        frameCount = frameDelays.length;
        // Set last, after frameCount and frameDelays; see the field.
        ready = true;
    }

    private void readImage(InputStream in, int[] globalTable, int transparent, int disposal, int index) throws IOException {
        int left = readShort(in);
        int top = readShort(in);
        int w = readShort(in);
        int h = readShort(in);
        int packed = read(in);
        // A local table replaces the global one for this image only.
        int[] table = (packed & 0x80) != 0 ? readColorTable(in, packed & 7) : globalTable;
        if (table == null) {
            throw new IOException("Frame " + index + " has no colour table.");
        }
        byte[] pixels = new byte[w * h];
        // Data may end before w * h pixels. Rows it never reached keep what the screen already
        // held.
        int count = readImageData(in, pixels);

        // Stored row i goes to screen row rows[i].
        int[] rows = new int[h];
        // Flag 0x40 marks interlacing. For h = 8, rows becomes 0, 4, 2, 6, 1, 3, 5, 7.
        if ((packed & 0x40) != 0) {
            int n = 0;
            for (int pass = 0; pass < 4; pass++) {
                for (int y = PASS_START[pass]; y < h; y += PASS_STEP[pass]) {
                    rows[n++] = y;
                }
            }
        } else {
            for (int y = 0; y < h; y++) {
                rows[y] = y;
            }
        }

        // Disposal 3 restores the screen as it was before this frame, so a copy is taken before
        // drawing.
        int[] saved = disposal == 3 ? screen.clone() : null;
        for (int i = 0; i < count; i++) {
            int x = left + i % w;
            int y = top + rows[i / w];
            int color = pixels[i] & 0xFF;
            // Transparent pixels leave the screen beneath them. Indexes past the table and pixels
            // outside the logical screen are skipped.
            if (color != transparent && color < table.length && x < width && y < height) {
                screen[y * width + x] = table[color];
            }
        }
        // Written before disposal, since disposal only changes what the next frame is drawn on.
        writeFrame(index);

        // Clears only this image's rectangle, clipped to the logical screen.
        if (disposal == 2) {
            // Restore to background: cleared to transparent, as browsers do.
            for (int y = top; y < Math.min(top + h, height); y++) {
                for (int x = left; x < Math.min(left + w, width); x++) {
                    screen[y * width + x] = 0;
                }
            }
        } else if (disposal == 3) {
            screen = saved;
        }
    }

    /**
     * Reads the LZW-coded image data into pixels (colour indexes in stored order) and returns how
     * many pixels it held.
     */
    private static int readImageData(InputStream in, byte[] pixels) throws IOException {
        int minCodeSize = read(in);
        // Code sizes from 1 to 8 are accepted.
        if (minCodeSize < 1 || minCodeSize > 8) {
            throw new IOException("Bad LZW code size " + minCodeSize);
        }
        byte[] data = readSubBlocks(in);
        // For minCodeSize 2: clear is 4, end is 5, the first new code is 6, and codes start 3 bits
        // wide.
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        int codeSize = minCodeSize + 1;
        int available = clear + 2;
        int previous = -1;
        // Code c stands for the string of code prefix[c] followed by suffix[c]; first[c] is its
        // first byte. Codes below clear stand for themselves.
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] first = new byte[MAX_CODES];
        // One extra slot for the byte pushed when the code is the one being defined.
        byte[] stack = new byte[MAX_CODES + 1];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
            first[i] = (byte) i;
        }
        int count = 0;
        int bits = 0;
        int bitCount = 0;
        int pos = 0;
        while (count < pixels.length) {
            // Codes are packed from the least significant bit up.
            while (bitCount < codeSize) {
                // Data ending mid-code is not an error. The pixels decoded so far are returned.
                if (pos == data.length) {
                    return count;
                }
                bits |= (data[pos++] & 0xFF) << bitCount;
                bitCount += 8;
            }
            int code = bits & ((1 << codeSize) - 1);
            bits >>>= codeSize;
            bitCount -= codeSize;

            // Clear restarts the width and the table. The next code must be a literal.
            if (code == clear) {
                codeSize = minCodeSize + 1;
                available = clear + 2;
                previous = -1;
                continue;
            }
            // The end code stops decoding even when pixels is not full.
            if (code == end) {
                break;
            }
            if (previous == -1) {
                if (code >= clear) {
                    throw new IOException("Bad LZW code " + code);
                }
                pixels[count++] = (byte) code;
                previous = code;
                continue;
            }
            // Only the code about to be defined may be used before it exists. Once the table is
            // full, that code does not exist.
            if (code > available || (code == available && available == MAX_CODES)) {
                throw new IOException("Bad LZW code " + code);
            }
            int top = 0;
            int current = code;
            if (code == available) {
                // The code being defined: the previous string followed by its own first byte.
                stack[top++] = first[previous];
                current = previous;
            }
            while (current >= clear) {
                stack[top++] = suffix[current];
                current = prefix[current];
            }
            // current is now the literal at the root, which is also the string's first byte. It is
            // pushed last, so it comes out first.
            stack[top++] = (byte) current;
            // A new code is the previous string followed by the first byte of this one. When the
            // next code needs one more bit the width grows, up to 12 bits.
            if (available < MAX_CODES) {
                prefix[available] = (short) previous;
                suffix[available] = (byte) current;
                first[available] = first[previous];
                available++;
                // With minCodeSize 2, the width grows from 3 to 4 bits when available reaches 8.
                if (available == 1 << codeSize && codeSize < 12) {
                    codeSize++;
                }
            }
            // Popping reverses the stack into stored order. Bytes beyond pixels.length are
            // dropped.
            while (top > 0 && count < pixels.length) {
                pixels[count++] = stack[--top];
            }
            previous = code;
        }
        return count;
    }

    private void writeFrame(int index) throws IOException {
        // The whole logical screen is written for each frame, not only the image's rectangle.
        Bitmap bitmap = Bitmap.createBitmap(screen, width, height, Bitmap.Config.ARGB_8888);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(getFrameFile(index));
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Cannot write frame " + index);
            }
        } finally {
            StreamUtils.closeQuietly(out);
            // Recycled even when writing fails, since the bitmap is used only here.
            bitmap.recycle();
        }
    }

    private static int[] readColorTable(InputStream in, int sizeBits) throws IOException {
        // 3 bytes per colour and 2^(sizeBits + 1) colours; sizeBits 7 reads 768 bytes. Every entry
        // is opaque.
        byte[] rgb = readBytes(in, 3 << (sizeBits + 1));
        int[] table = new int[rgb.length / 3];
        for (int i = 0; i < table.length; i++) {
            table[i] = 0xFF000000 | (rgb[i * 3] & 0xFF) << 16 | (rgb[i * 3 + 1] & 0xFF) << 8 | (rgb[i * 3 + 2] & 0xFF);
        }
        return table;
    }

    private static byte[] readSubBlocks(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each sub-block is a length byte and that many bytes. Length 0 ends the run, and the
        // parts are joined.
        for (int size = read(in); size > 0; size = read(in)) {
            out.write(readBytes(in, size));
        }
        return out.toByteArray();
    }

    private static byte[] readBytes(InputStream in, int n) throws IOException {
        byte[] bytes = new byte[n];
        // InputStream.read may return fewer bytes than asked, so it loops until n bytes are read.
        for (int off = 0; off < n; ) {
            int read = in.read(bytes, off, n - off);
            if (read < 0) {
                throw new EOFException("The GIF data ends early.");
            }
            off += read;
        }
        return bytes;
    }

    private static int readShort(InputStream in) throws IOException {
        // Java evaluates left to right, so the first byte read is the low one.
        return read(in) | read(in) << 8;
    }

    private static int read(InputStream in) throws IOException {
        // End of data becomes an EOFException, so callers only ever see 0 to 255.
        int b = in.read();
        if (b < 0) {
            throw new EOFException("The GIF data ends early.");
        }
        return b;
    }
}
