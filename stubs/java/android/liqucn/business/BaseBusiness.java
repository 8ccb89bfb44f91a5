// Stand-in for the maker's shared library: base of the business (data-loading) objects.
package android.liqucn.business;

public abstract class BaseBusiness {

    protected BusinessListener mListener;

    public BaseBusiness() {
    }

    public void setBusinessListener(BusinessListener listener) {
        mListener = listener;
    }
}
