// Stand-in for the maker's shared library: core constants.
package android.liqucn;

public class CoreConstants {

    /** Client address sent with comment and like requests; ApiRequest clears it before each one. */
    public static String POSTIP = "";
}
