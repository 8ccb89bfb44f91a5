// Stand-in for the maker's shared model library: marker row type of the ignored-updates list.
package android.liqu.market.model;

public class UpdateIgnore implements IItem {

    private static final long serialVersionUID = 1L;
}
