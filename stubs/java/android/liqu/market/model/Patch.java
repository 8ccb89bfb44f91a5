// Stand-in for the maker's shared model library: an incremental update (op=increment_update).
package android.liqu.market.model;

public class Patch {

    public String mPackageName;
    /** Version code the patch leads to. */
    public int mVersionCode;
    public String mDownUrl;
    /** Patch bytes. */
    public long mSize;
    /** Bytes of the new APK. */
    public long mNewSize;
    public String mSizeText;
    public String mNewSizeText;
    /** MD5 of the new APK. */
    public String mMd5;
}
