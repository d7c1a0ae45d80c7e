/*
 * An abstract RecyclerView layout manager base with no members.
 */
package jp.garbetia.halnablue.csveditor;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CSVLayoutManager extends RecyclerView.LayoutManager {
}
