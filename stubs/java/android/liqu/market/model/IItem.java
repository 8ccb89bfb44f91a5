// Stand-in for the maker's shared model library: marker for anything shown as a list row.
package android.liqu.market.model;

import java.io.Serializable;

public interface IItem extends Serializable {
}
