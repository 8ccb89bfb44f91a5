package androidx.exifinterface.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for androidx.exifinterface (not served by the registries reached here). Glide reads an
 * image's orientation through it; the framework's ExifInterface does the work.
 */
public class ExifInterface extends android.media.ExifInterface {

    /**
     * Only an InputStream constructor here, unlike androidx, which also takes a file path.
     */
    public ExifInterface(InputStream inputStream) throws IOException {
        super(inputStream);
    }
}
