package com.cocos.game.walle;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads the channel text that channel-packaging tools store in the APK Signing Block, the block
 * right before the ZIP central directory, as the ID-value pair with ID 0x71777777.
 */
public final class ChannelReader {
    private static final int CHANNEL_ID = 0x71777777;
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_SIZE = 22;
    private static final int MAX_COMMENT_SIZE = 0xffff;
    private static final String BLOCK_MAGIC = "APK Sig Block 42";

    private ChannelReader() {
    }

    /**
     * Returns the channel text, or null when the file can't be read, isn't a ZIP, has no signing
     * block or has no channel pair. It never throws.
     */
    public static String getRaw(File apkFile) {
        try (RandomAccessFile apk = new RandomAccessFile(apkFile, "r")) {
            long centralDirOffset = findCentralDirOffset(apk);
            // The block ends with its size (8 bytes) and the magic (16 bytes).
            if (centralDirOffset < 24) {
                return null;
            }
            ByteBuffer footer = read(apk, centralDirOffset - 24, 24);
            long blockSize = footer.getLong();
            byte[] magic = new byte[16];
            footer.get(magic);
            if (!BLOCK_MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))) {
                return null;
            }
            // The size counts what follows its first copy: the pairs, the second size and the magic.
            long blockStart = centralDirOffset - blockSize - 8;
            if (blockSize < 24 || blockStart < 0 || blockSize > Integer.MAX_VALUE - 8) {
                return null;
            }
            ByteBuffer block = read(apk, blockStart, (int) (blockSize + 8));
            if (block.getLong() != blockSize) {
                return null;
            }
            block.limit(block.capacity() - 24);
            while (block.remaining() >= 12) {
                long length = block.getLong();
                if (length < 4 || length > block.remaining()) {
                    return null;
                }
                int id = block.getInt();
                byte[] value = new byte[(int) length - 4];
                block.get(value);
                if (id == CHANNEL_ID) {
                    return new String(value, StandardCharsets.UTF_8);
                }
            }
            return null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Finds the end-of-central-directory record from the end of the file, allowing for a ZIP
     * comment, and returns the central directory's offset from it, or -1 when there is none.
     */
    private static long findCentralDirOffset(RandomAccessFile apk) throws IOException {
        long fileSize = apk.length();
        if (fileSize < EOCD_SIZE) {
            return -1;
        }
        int tailSize = (int) Math.min(fileSize, EOCD_SIZE + MAX_COMMENT_SIZE);
        ByteBuffer tail = read(apk, fileSize - tailSize, tailSize);
        for (int commentSize = 0; commentSize <= tailSize - EOCD_SIZE; commentSize++) {
            int eocd = tailSize - EOCD_SIZE - commentSize;
            if (tail.getInt(eocd) == EOCD_SIGNATURE && (tail.getShort(eocd + 20) & 0xffff) == commentSize) {
                return tail.getInt(eocd + 16) & 0xffffffffL;
            }
        }
        return -1;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int size) throws IOException {
        byte[] bytes = new byte[size];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
