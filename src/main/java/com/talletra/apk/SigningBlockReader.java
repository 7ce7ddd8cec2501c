/*
 * Looks up one ID-value entry of an APK's signing block. It opens the file read-only, has
 * SigningBlockParser locate the block and split it into a map from id to buffer, and copies out
 * the bytes for the requested id. An I/O failure, a parse failure or an absent id each produce
 * null. The channel and file are closed in the finally block whether or not reading succeeds.
 */
package com.talletra.apk;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Map;

public final class SigningBlockReader {
    public static byte[] readBlock(File apkFile, int id) {
        Map<Integer, ByteBuffer> blocks = readBlockMap(apkFile);
        if (blocks == null)
            return null;
        ByteBuffer block = blocks.get(id);
        // The entry is copied into a new array, so callers get bytes independent of the parsed
        // buffer.
        return block == null ? null : copyBuffer(block);
    }

    private static byte[] copyBuffer(ByteBuffer block) {
        byte[] array = block.array();
        int arrayOffset = block.arrayOffset();
        int position = arrayOffset + block.position();
        // Both bounds add arrayOffset because array() exposes the whole backing array. With offset
        // 8, position 4 and limit 20, the copy covers indices 12 to 28, which is 16 bytes.
        int remaining = arrayOffset + block.limit();
        return Arrays.copyOfRange(array, position, remaining);
    }

    private static Map<Integer, ByteBuffer> readBlockMap(File apkFile) {
        RandomAccessFile randomFile = null;
        FileChannel fc = null;
        try {
            randomFile = new RandomAccessFile(apkFile, "r");
            fc = randomFile.getChannel();

            // findSigningBlock returns a pair, and only its first element, cast to ByteBuffer, is
            // parsed.
            ByteBuffer block = (ByteBuffer) SigningBlockParser.findSigningBlock(fc).getFirst();
            return SigningBlockParser.parseIdValues(block);
        } catch (IOException e) {
            return null;
        } catch (SigningBlockException e) {
            return null;
        } finally {
            // Close failures are swallowed so that they cannot replace the method's result.
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e) {
                }
            }
            if (randomFile != null) {
                try {
                    randomFile.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
