// Stand-in for the maker's shared library: callbacks of a business (data-loading) object.
package android.liqucn.business;

public interface BusinessListener {

    void onStartLoad(String dialogMessage);

    void onLoadFinish(String message);

    void onError(String message, int errorCode, String dialogMessage);

    void onDataLoaded(String message);
}
