// Stand-in for the maker's shared model library: an app as lists, details and updates give it.
package android.liqu.market.model;

import java.io.File;
import java.util.List;

public class App implements IItem {

    private static final long serialVersionUID = 1L;

    public long mId;
    public String mName;
    public String mPackageName;
    public int mVersionCode;
    public String mVersionName;
    public String mIconUrl;
    public String mDownloadUrl;
    /** APK size in bytes; ApiResponse turns it into mSizeText. */
    public long mSize;
    public String mSizeText;
    /** Size label sent by the server. */
    public String mAppSizeText;
    /** Publish time in milliseconds. */
    public long mDate;
    public String mDownloadNumLabel;
    public boolean mIsGuanfang;
    public boolean mIsWangyou;
    /** A percentage such as "80%", or empty. */
    public String mHot;
    public String mTop_data;
    public String mSummary;
    public List<AppTag> mTags;
    /** 0 an app row, 1 a section title row showing mName. */
    public int mType;
    public String mSignatures;

    // local only
    public String mFilePath;
    public transient File mIconFile;
    public boolean isUpdate;
}
