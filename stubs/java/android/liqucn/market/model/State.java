// Stand-in for the maker's shared model library: the result of a comment, reply or like.
package android.liqucn.market.model;

public class State {

    /** 1 done. */
    public int mStatus;
    public String mMessage;
    /** Likes or comments counted after the operation. */
    public int mCount;
}
