// Test-side stand-in for the market server: the bytes it serves (APKs, patches, PNGs).
package com.cydedex.android.server;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Blobs {

    private static final int[] COLORS = {
        0x3F7FBF, 0x4CAF50, 0xE57373, 0xFFB300, 0x7E57C2, 0x26A69A, 0x8D6E63, 0xEC407A
    };

    private Blobs() {
    }

    /**
     * A minimal real APK that aapt builds: a binary AndroidManifest.xml and a stored 16 KB asset that
     * is the same for every version of a package, so a bsdiff patch stays far smaller than the APK.
     */
    static byte[] apk(String pkg, int versionCode, String versionName, String label) throws IOException {
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        File assets = new File(dir, "assets");
        File code = new File(assets, "code.bin");
        File out = new File(dir, "out.apk");
        try {
            byte[] bytes = new byte[16 * 1024];
            new Random(pkg.hashCode()).nextBytes(bytes);
            assets.mkdir();
            Files.write(code.toPath(), bytes);
            Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                    + " package=\"" + pkg + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\""
                    + versionName + "\"><application android:label=\"" + label + "\"/></manifest>\n")
                    .getBytes(StandardCharsets.UTF_8));
            Process aapt = new ProcessBuilder("/usr/bin/aapt", "package", "-M", manifest.getPath(), "-I",
                    "/usr/share/android-framework-res/framework-res.apk", "-A", assets.getPath(), "-0", "bin",
                    "-F", out.getPath()).inheritIO().start();
            if (aapt.waitFor() != 0) {
                throw new IOException("aapt failed for " + pkg);
            }
            return Files.readAllBytes(out.toPath());
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            manifest.delete();
            code.delete();
            assets.delete();
            out.delete();
            dir.delete();
        }
    }

    /** A bsdiff patch (jbsdiff format) turning oldApk into newApk. */
    static byte[] patch(byte[] oldApk, byte[] newApk) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Diff.diff(oldApk, newApk, out);
        return out.toByteArray();
    }

    static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A solid PNG whose colour follows the name. */
    static byte[] png(String name, int width, int height) throws IOException {
        int rgb = COLORS[(name.hashCode() & 0x7fffffff) % COLORS.length];
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0; y < height; y++) {
            int row = y * (1 + width * 3);
            for (int x = 0; x < width; x++) {
                raw[row + 1 + x * 3] = (byte) (rgb >> 16);
                raw[row + 2 + x * 3] = (byte) (rgb >> 8);
                raw[row + 3 + x * 3] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();

        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[] {8, 2, 0, 0, 0});

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
