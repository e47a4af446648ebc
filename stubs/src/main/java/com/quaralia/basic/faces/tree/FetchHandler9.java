// Stand-in for the vendor framework's FetchHandler9: supplies the data of a lazy tree (LazyTreeModal9).
package com.quaralia.basic.faces.tree;

import java.io.Serializable;
import java.util.List;

public interface FetchHandler9 extends Serializable
{
    /** The objects matching a search over the whole tree. */
    List<?> fetchTotalData(String condition, boolean hasUser);

    /** The children of obj (null: of the root), at that level; ID is the level's numeric id. */
    List<?> fetchData(int level, int ID, TreeData obj);

    int fetchChildCount(int ID, TreeData obj);

    List<TreeData> changeDBListToTreeDataList(List objlist);
}
