// Stand-in for the maker's shared model library: several operation results.
package android.liqu.market.model;

import android.liqucn.market.model.State;

import java.util.List;

public class States {

    public List<State> mStates;
}
