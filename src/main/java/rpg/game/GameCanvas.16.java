package rpg.game;

import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends FullCanvas implements Runnable {
    static int menuMode2;
    static int animCounter2;
    static int[] expTable;
    static int fadeProgress;
    static int colTotal;
    static int bonusCounter;
    static int dropCounter;
    static int hitCounter;
    static String[][] dialogLines;
    private static String[] strings;
    private static byte[] data;
    private int bufferSize = 64;
    private long runLimit = 2048L;
    private static long elapsedMs;
    private static MIDlet midlet;
    private Image splashImage;
    private byte formatVersion = 2;
    private final byte[] keyBuffer = new byte[256];
    private int frameCount;
    private int cleanupStep;
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int frame;
    private long decodeTime;
    private int hashPendingLength;
    private byte[] dataBytes;
    private int[] dataInts;
    private static int dataIndex = 0;
    private static long expectedDigest3 = 1788025160;
    private static long expectedDigest11 = 521513640;
    private static long expectedDigest17 = -1357924649;

    /**
     * Builds a w*h ARGB buffer of black pixels that all share alpha a, which should be 0-255. For
     * example, w=2, h=1, a=128 gives two pixels of 0x80000000.
     */
    static int[] createAlphaFill(int w, int h, int a) {
        int[] argb = new int[w * h];
        for (int i = 0; i < w * h; i++) {
            argb[i] = a << 24 | 0x000000;
        }
        return argb;
    }

    /**
     * Builds a w*h ARGB buffer that all shares alpha a. The OR keeps the 0x50 alpha bits of the
     * constant, so the result alpha is a|0x50, not a alone.
     */
    static int[] createTintFill(int w, int h, int a) {
        int[] argb = new int[w * h];
        for (int i = 0; i < w * h; i++) {
            argb[i] = a << 24 | 0x50ff0000;
        }
        return argb;
    }

    static void drawTitleBanner(Graphics g) {
        String text = "";
        // Only menu modes 0 and 1 draw anything. Any other mode leaves the screen untouched.
        if (menuMode2 == 0 || menuMode2 == 1) {
            if (menuMode2 == 1) {
                // The stage number is shown relative to its map, five stages per map, offset by 2.
                // For example, mapIndex=2 and stageId=9 gives "2 - 2".
                text = new StringBuffer().append("封印神殿 ").append(ResourceLoader.mapIndex).append(" - ").append(ResourceLoader.stageId - 5 * (ResourceLoader.mapIndex - 1) - 2).toString();
            } else {
                // Map 1 indexes the dialog row directly by stageId. Other maps subtract 60, so
                // stageId must be at least 60 there.
                text = ResourceLoader.mapIndex == 1 ? dialogLines[4][ResourceLoader.stageId] : dialogLines[4][ResourceLoader.stageId - 60];
            }
            g.setClip(0, 0, 240, 320);
            // While fadeProgress is below 25 the stage title banner is shown. After that only the
            // turn counter is drawn.
            if (fadeProgress < 25) {
                g.setColor(16777215);
                g.fillRoundRect(60, 8, 120, 25, 10, 10);
                g.setColor(3684560);
                g.fillRoundRect(60 + 3, 8 + 3, 114, 19, 10, 10);
                g.setColor(0);
                g.drawRoundRect(60, 8, 120, 25, 10, 10);
                g.drawRoundRect(60 + 3, 8 + 3, 114, 19, 10, 10);
                drawShadowText(g, text, 120, 12, 16777215, 17);
            } else {
                g.drawImage(ResourceLoader.goldImage, 180, 1, 20);
                g.setColor(0);
                // The count is drawn twice, one pixel apart, in black then yellow, which gives it
                // a drop shadow.
                g.drawString(new StringBuffer().append("").append(ResourceLoader.gameTurn).toString(), 180 + 14, 2, 20);
                g.setColor(16773120);
                g.drawString(new StringBuffer().append("").append(ResourceLoader.gameTurn).toString(), 180 + 14, 3, 20);
            }
        }
    }

    /**
     * Arms a screen shake. colTotal and bonusCounter are the x and y step sizes, and dropCounter
     * and hitCounter are how many frames each axis still shakes.
     */
    static void setShake(int colTotal2, int bonusCounter2, int dropCounter2, int hitCounter2) {
        colTotal = colTotal2;
        bonusCounter = bonusCounter2;
        dropCounter = dropCounter2;
        hitCounter = hitCounter2;
    }

    /**
     * Each frame moves the view by the step and then negates the step, so the view jitters back
     * and forth. With an even count it ends where it started.
     */
    static void updateShake() {
        if (hitCounter > 0) {
            ResourceLoader.viewY += bonusCounter;
            bonusCounter = -bonusCounter;
            hitCounter--;
        }
        if (dropCounter > 0) {
            ResourceLoader.viewX += colTotal;
            colTotal = -colTotal;
            dropCounter--;
        }
    }

    // RC4 key schedule
    private void initRc4(byte[] bArr) {
        for (int i = 0; i < 256; i++) {
            keyBuffer[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // The key byte is used cyclically, so any key length from 1 to 256 is accepted. An
            // empty key throws on the modulo.
            j = ((j + keyBuffer[i]) + bArr[i % bArr.length]) & 255;
            byte b = keyBuffer[i];
            keyBuffer[i] = keyBuffer[j];
            keyBuffer[j] = b;
        }
        // Resets the stream position so the keystream starts fresh for this key.
        frameCount = 0;
        cleanupStep = 0;
    }

    /**
     * Hashes the bytes from last to first, starting from 147 and multiplying by 147. This is the
     * value the expectedDigest fields are compared against.
     */
    private static final int hashString(String s) {
        byte[] chars = s.getBytes();
        int hash = 147;
        try {
            int length = chars.length;
            while (length > 0) {
                length--;
                hash = (hash * 147) ^ chars[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    /**
     * Returns 0 until incrementReadyLevel has run at least once.
     */
    public static long currentTimeGated() {
        if (dataIndex < 1) {
            return 0L;
        }
        return System.currentTimeMillis();
    }

    /**
     * Returns null until the ready level is at least 1. Without a class, the path is made absolute
     * so it resolves from the jar root.
     */
    public static InputStream getResourceStream(Class cls, String path) {
        if (dataIndex < 1) {
            return null;
        }
        if (cls != null) {
            return cls.getResourceAsStream(path);
        }
        if (!path.startsWith("/")) {
            path = new StringBuffer().append("/").append(path).toString();
        }
        return "".getClass().getResourceAsStream(path);
    }

    private String decodeName(String str) {
        char[] cArr = new char[str.length()];
        str.getChars(0, str.length(), cArr, 0);
        int i = 0;
        for (int i2 = 0; i2 < cArr.length; i2++) {
            // Each char is decremented and then XORed with its position.
            cArr[i2] = (char) ((cArr[i2] - 1) ^ i);
            i++;
        }
        return new String(cArr);
    }

    // RC4 keystream applied to len bytes
    private void rc4Crypt(byte[] input, int offset, byte[] output, int i, int len) {
        // The state is kept in locals and written back at the end. This lets successive calls
        // continue one keystream.
        int iFrameCount = frameCount;
        int iCleanupStep = cleanupStep;
        for (int start = 0; start < len; start++) {
            iFrameCount = (iFrameCount + 1) & 255;
            iCleanupStep = (iCleanupStep + keyBuffer[iFrameCount]) & 255;
            byte tmp = keyBuffer[iFrameCount];
            keyBuffer[iFrameCount] = keyBuffer[iCleanupStep];
            keyBuffer[iCleanupStep] = tmp;
            output[i + start] = (byte) (input[offset + start]
                    ^ keyBuffer[(keyBuffer[iFrameCount] + keyBuffer[iCleanupStep]) & 255]);
        }
        frameCount = iFrameCount;
        cleanupStep = iCleanupStep;
    }

    /**
     * Loads the standard SHA-1 initial state into hashA-hashD and frame. decodeTime counts the
     * bits hashed so far.
     */
    private final void resetSha1() {
        hashA = 1732584193;
        hashB = -271733879;
        hashC = -1732584194;
        hashD = 271733878;
        frame = 0;
        decodeTime = 0L;
        hashPendingLength = 0;
        frame = -1009589776;
        // Fresh buffers are needed because finishSha1 nulls them. Hashing again without this reset
        // throws.
        dataBytes = new byte[64];
        dataInts = new int[80];
    }

    private static void writeInt(byte[] block, int i, int value) {
        block[i] = (byte) (value >>> 24);
        block[i + 1] = (byte) (value >>> 16);
        block[i + 2] = (byte) (value >>> 8);
        block[i + 3] = (byte) value;
    }

    // SHA-1 compression of one 64-byte block
    private void processSha1Block(byte[] block, int i) {
        int[] w = dataInts;
        for (int t = 0; t < 16; t++) {
            w[t] = (block[i] << 24)
                    | ((block[i + 1] & 255) << 16)
                    | ((block[i + 2] & 255) << 8)
                    | (block[i + 3] & 255);
            i += 4;
        }
        // Message schedule: each word is the XOR of four earlier words, rotated left by 1.
        for (int t = 16; t < 80; t++) {
            int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            w[t] = (x << 1) | (x >>> 31);
        }
        int a = hashA;
        int b = hashB;
        int c = hashC;
        int d = hashD;
        int e = frame;
        int t = 0;
        for (; t < 20; t++) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | ((~b) & d)) + e + w[t] + 1518500249;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        for (; t < 40; t++) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[t] + 1859775393;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        for (; t < 60; t++) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + w[t] - 1894007588;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        for (; t < 80; t++) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[t] - 899497514;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        hashA += a;
        hashB += b;
        hashC += c;
        hashD += d;
        frame += e;
        // Adds one 64-byte block's worth of bits to the length count.
        decodeTime += 512L;
    }

    private final void finishSha1(byte[] digest, int off) {
        byte[] block = dataBytes;
        if (block != null) {
            int pending = hashPendingLength;
            // Total message length in bits. For example, 3 blocks plus 5 pending bytes gives
            // 1536+40=1576.
            long bits = decodeTime + (pending << 3);
            block[pending++] = (byte) 128;
            // More than 56 bytes leaves no room for the 8-byte length, so an extra padding block
            // is hashed first.
            if (pending > 56) {
                while (pending < 64) {
                    block[pending++] = 0;
                }
                processSha1Block(block, 0);
                pending = 0;
            }
            while (pending < 56) {
                block[pending++] = 0;
            }
            writeInt(block, 56, (int) (bits >> 32));
            writeInt(block, 60, (int) bits);
            processSha1Block(block, 0);
            // After this point the digest is fixed. A second call only rewrites the same 20 bytes.
            dataBytes = null;
            dataInts = null;
        }
        writeInt(digest, off, hashA);
        writeInt(digest, off + 4, hashB);
        writeInt(digest, off + 8, hashC);
        writeInt(digest, off + 12, hashD);
        writeInt(digest, off + 16, frame);
    }

    private final byte[] digest() {
        byte[] out = new byte[20];
        finishSha1(out, 0);
        return out;
    }

    private final void updateSha1(byte[] input, int offset, int len) {
        int fill;
        // First tops up the partly filled block. If len cannot fill it, the bytes are appended
        // below instead.
        if (hashPendingLength > 0) {
            fill = 64 - hashPendingLength;
            if (len >= fill) {
                System.arraycopy(input, offset, dataBytes, hashPendingLength, fill);
                processSha1Block(dataBytes, 0);
                hashPendingLength = 0;
                offset += fill;
                len -= fill;
            }
        }
        // Whole blocks are hashed straight from the input without copying.
        while (len >= 64) {
            processSha1Block(input, offset);
            offset += 64;
            len -= 64;
        }
        System.arraycopy(input, offset, dataBytes, hashPendingLength, len);
        hashPendingLength += len;
    }

    public static Displayable getCurrentDisplayable() {
        if (Display.getDisplay(midlet).getCurrent() == null) {
            return null;
        }
        if (dataIndex < 1) {
            return null;
        }
        return Display.getDisplay(midlet).getCurrent();
    }

    private void incrementReadyLevel() {
        dataIndex++;
    }

    private static int readInt(byte[] block, int offset) {
        return ((block[offset] & 255) << 24)
                | ((block[offset + 1] & 255) << 16)
                | ((block[offset + 2] & 255) << 8)
                | (block[offset + 3] & 255);
    }

    // Decrypts and checks the payload: RC4 keyed by SHA-1 of header and password, SHA-1 trailer
    private byte[] decryptPayload(byte[] password, byte[] encrypted) {
        int length = encrypted.length;
        // Layout: a version byte, 7 header bytes, then the RC4 body. The body's last 20 bytes are
        // a SHA-1 trailer. The 36-byte minimum is 8 header + 8 length/sentinel + 20 trailer.
        if (length < 36 || encrypted[0] != formatVersion) {
            throw new IllegalArgumentException();
        }
        resetSha1();
        updateSha1(encrypted, 1, 7);
        updateSha1(password, 0, password.length);
        // The RC4 key is SHA-1 over the 7 header bytes after the version, plus the password.
        initRc4(digest());
        byte[] plain = new byte[length - 8];
        rc4Crypt(encrypted, 8, plain, 0, length - 8);
        resetSha1();
        updateSha1(encrypted, 0, 8);
        // The check covers the full 8-byte header and the plaintext minus its trailer. For
        // example, length 100 gives a 92-byte plaintext, 72 bytes hashed, and a trailer at 72..91.
        updateSha1(plain, 0, length - 28);
        byte[] check = digest();
        for (int i = 0; i < 20; i++) {
            if (check[i] != plain[length - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }
        // The plaintext opens with the content length and a -1 sentinel. Any other sentinel
        // rejects the data.
        int contentLength = readInt(plain, 0);
        int sentinel = readInt(plain, 4);
        byte[] output = new byte[contentLength];
        if (sentinel != -1) {
            throw new IllegalArgumentException();
        }
        // Copies length-36 bytes. A stored content length smaller than that throws here.
        System.arraycopy(plain, 8, output, 0, length - 36);
        return output;
    }

    private byte[] decryptKeyData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeName("17b6a=?@").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeName(":hb4>2d@").getBytes(), 0, key, 8, 8);
            // Any failure, including a bad format, digest or sentinel, yields null.
            return decryptPayload(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    private void loadResources() {
        try {
            data = decryptKeyData();
            int offset = 0;
            for (int index = 0; index < strings.length; index++) {
                // Each string holds a 4-byte big-endian int from the decrypted data, stored as
                // decimal text.
                strings[index] = new StringBuffer().append("").append(((data[offset] & 255) << 24) | ((data[offset + 1] & 255) << 16) | ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255)).toString();
                offset += 4;
            }
            // The image bytes start at offset 80 of the decrypted data.
            splashImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            // Both a null image and any exception end the MIDlet, so the canvas never runs without
            // its resources.
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws the string in black at four one-pixel offsets and then in white on top, which gives an
     * outlined look.
     */
    private static final void DrawEffect(Graphics g, String str, int xTwo, int yThree) {
        g.setColor(0);
        g.drawString(str, xTwo, yThree - 1, 20);
        g.drawString(str, xTwo - 1, yThree, 20);
        g.drawString(str, xTwo + 1, yThree, 20);
        g.drawString(str, xTwo, yThree + 1, 20);
        g.setColor(16777215);
        g.drawString(str, xTwo, yThree, 20);
    }

    public void initGame() throws Exception {
        ((GameMIDlet) midlet).initialize();
        ((GameMIDlet) midlet).resume();
    }

    private void onIdle() {
    }

    public GameCanvas(MIDlet midlet2) {
        // Resets the offset subtracted in the digest checks before the resources load.
        elapsedMs = 0L;
        midlet = midlet2;
        loadResources();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void startThread() {
        new Thread(this).start();
    }

    // Returns true when the stored digest does not match
    public static boolean verifyDigest11() {
        // The check holds only if loadResources filled strings[11] and elapsedMs is still 0.
        return expectedDigest11 != hashString(strings[11]) - elapsedMs;
    }

    // Returns true when the stored digest does not match
    public static boolean verifyDigest3() {
        return expectedDigest3 != hashString(strings[3]) - elapsedMs;
    }

    // Returns true when the stored digest does not match
    public static boolean verifyDigest17() {
        return expectedDigest17 != hashString(strings[17]) - elapsedMs;
    }
}
