/*
 * Base for cursor adapters that turns a fixed list of column names from the subclass into cursor
 * column indices in mFrom. The indices are computed at construction and again whenever the cursor
 * changes, so subclasses read columns by position without looking up names for each row.
 */
package com.norvatix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.widget.CursorAdapter;

import com.norvatix.util.Util;

public abstract class NorvatixCursorAdapter extends CursorAdapter {

    private static final String TAG = Util.generateTAG(NorvatixCursorAdapter.class);

    protected int[] mFrom;

    private String[] mProjection;

    protected final LayoutInflater mInflater;

    public NorvatixCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        this.mInflater = LayoutInflater.from(context);

        this.mProjection = _initProjection();
        this.findColumns(this.mProjection);
    }

    private void findColumns(String[] from) {
        if (null == from) {
            throw new IllegalStateException("Projection was not specified!");
        }
        final Cursor c = this.getCursor();

        // mFrom is allocated once at the projection's length. With no cursor, every entry is -1,
        // and a column missing from the cursor makes getColumnIndexOrThrow throw.
        final int i = from.length;
        if (null == this.mFrom) {
            this.mFrom = new int[i];
        }
        if (c != null) {
            for (int j = 0; j < i; j++) {
                this.mFrom[j] = c.getColumnIndexOrThrow(from[j]);
            }
        } else {
            for (int j = 0; j < i; j++) {
                this.mFrom[j] = -1;
            }
        }
    }

    protected abstract String[] _initProjection();

    @Override
    public void changeCursor(Cursor c) {
        super.changeCursor(c);
        // The new cursor may place the columns differently, so the indices are recomputed after
        // the swap.
        this.findColumns(this.mProjection);
    }
}
