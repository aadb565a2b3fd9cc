package galrolor.renlalor.renlalor.imageloader;

import android.content.Context;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Disk cache of downloaded images: each URL maps to a file named after the MD5 of the URL in the
 * app's cache dir, which the system may empty when storage runs low.
 */
public class FileCache {

    /**
     * The app's private cache dir. Every file of this cache lives directly in it.
     */
    private File cacheDir;

    public FileCache(Context context) {
        cacheDir = context.getCacheDir();
    }

    /**
     * The file may not exist yet; ImageLoader writes the image there once downloaded.
     */
    public File getFile(String url) {
        return new File(cacheDir, fileName(url));
    }

    /**
     * Always 32 lowercase hex characters, so any URL gives a valid file name. Two URLs share a
     * file only if their hashes collide. url must not be null.
     */
    private String fileName(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(url.getBytes(Charset.forName("UTF-8")));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                // The mask keeps bytes above 127 from printing as negative. Each byte gives
                // exactly two digits, so 0x0a becomes "0a".
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Not expected on Android; the hash code is still stable for a given URL.
            return String.valueOf(url.hashCode());
        }
    }
}
