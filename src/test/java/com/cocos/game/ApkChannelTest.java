/*
 * Tests the channel reader against ZIPs built in memory. apk() writes a small ZIP with a comment
 * and, when asked, splices a signing block holding one ID-value pair in front of its central
 * directory, then moves the directory offset in the end record to match. One test swaps that file
 * in for the installed APK and reads it through ToolsUtil. The other checks that a ZIP without a
 * block, a block under another ID, a truncated file and an absent file all give null.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cocos.game.walle.ChannelReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ApkChannelTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A ZIP with a comment and, when id is not null, a signing block holding one pair before its central directory. */
    private static byte[] apk(Integer id, String value) throws Exception {
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[]{1, 2, 3});
            zip.setComment("built for a test");
        }
        byte[] plain = zipBytes.toByteArray();
        if (id == null) {
            return plain;
        }
        byte[] text = value.getBytes(StandardCharsets.UTF_8);
        // The size counts the pair (8-byte length, 4-byte id, text), the second size and the
        // 16-byte magic, but not the leading size itself: for the 7-byte "channel" it is
        // 8+4+7+8+16 = 43, and the buffer is 51.
        long size = 8 + 4 + text.length + 8 + 16;
        ByteBuffer block = ByteBuffer.allocate((int) size + 8).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(size).putLong(4 + text.length).putInt(id).put(text).putLong(size)
                .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer zip = ByteBuffer.wrap(plain).order(ByteOrder.LITTLE_ENDIAN);
        // The end record is 22 bytes plus the comment, and its central directory offset sits 16
        // bytes into it.
        int eocd = plain.length - 22 - "built for a test".length();
        int centralDir = zip.getInt(eocd + 16);
        ByteBuffer out = ByteBuffer.allocate(plain.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        out.put(plain, 0, centralDir).put(block.array()).put(plain, centralDir, plain.length - centralDir);
        // The end record shifted by the block's length, so its offset field is rewritten there to
        // point past the block.
        out.putInt(eocd + block.capacity() + 16, centralDir + block.capacity());
        return out.array();
    }

    private File write(byte[] bytes) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void readApkCommentGivesTheChannelOfTheInstalledApk() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Under Robolectric the installed APK is the build's resource package: it is put back after.
        File installed = new File(activity.getPackageCodePath());
        byte[] resources = Files.readAllBytes(installed.toPath());
        Files.write(installed.toPath(), apk(0x71777777, "google_play 渠道"));
        try {
            assertEquals("google_play 渠道", ToolsUtil.readApkComment());
        } finally {
            Files.write(installed.toPath(), resources);
        }
    }

    @Test
    public void anythingWithoutAChannelGivesNull() throws Exception {
        // A pair under any other ID must not count as a channel.
        byte[] otherPair = apk(0x7109871a, "signature");
        byte[] channel = apk(0x71777777, "channel");
        assertNull(ChannelReader.getRaw(write(apk(null, null))));
        assertNull(ChannelReader.getRaw(write(otherPair)));
        // Half the file loses the end record, so no central directory is found.
        assertNull(ChannelReader.getRaw(write(Arrays.copyOf(channel, channel.length / 2))));
        assertNull(ChannelReader.getRaw(new File(folder.getRoot(), "missing.apk")));
    }
}
