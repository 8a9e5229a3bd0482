/*
 * Binds rows of the category list to a cursor taken from the app's category manager, showing each
 * category's icon, name and count. The base class turns the column names from _initProjection into
 * cursor indices in mFrom, and bindView reads through mFrom at the PROJECTION_* positions. refresh
 * requeries the current cursor, or, once that cursor is closed, swaps in a new one from the
 * category manager, which makes the base class look up the indices again.
 */
package com.norvatix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvatix.App;
import com.norvatix.R;
import com.norvatix.data.ImageCache;
import com.norvatix.data.category.CategoryManager;
import com.norvatix.provider.CategoriesAlias;
import com.norvatix.util.Util;

/**
 * CategoriesCursorAdapter is the class that controls the information displayed
 * in the categories list
 * 
 */
public class CategoriesCursorAdapter extends NorvatixCursorAdapter {
    
    /**
     * Positions into mFrom, not cursor column indices; they must follow the order of the array
     * from _initProjection: id, name, count.
     */
    public static final int PROJECTION_ID = 0;

    public static final int PROJECTION_NAME = 1;

    public static final int PROJECTION_COUNT = 2;

    /**
     * Number of projected columns, 3, one past the last position.
     */
    public static final int PROJECTIONS_COUNT = PROJECTION_COUNT + 1;

    private static final String TAG = Util.generateTAG(CategoriesCursorAdapter.class);

    private final ImageCache mImageCache;

    private final CategoryManager mCategoryManager;

    /**
     * The same size goes to the icon URL lookup and to the image cache, so the requested size and
     * the cached size agree.
     */
    private final int mIconSize;
    
    public CategoriesCursorAdapter(Context context, boolean autoRequery) {
        // The base constructor calls _initProjection before any field of this class is assigned,
        // so that override must not use this class's fields.
        super(context, App.getInstance().getCategoryManager().categoryCursor(), autoRequery);
        
        this.mImageCache = App.getInstance().getImageCache();
        this.mCategoryManager = App.getInstance().getCategoryManager();
        
        // Initialize our icon size, depending on whether we have high or low density
        Boolean lHighDpi = Util.isHighDensity(context); 
        
        //Set the appropriate icon size
        if (lHighDpi) {
            this.mIconSize = 72;
        } else {
            this.mIconSize = 48;
        }
    }

    @Override
    protected String[] _initProjection() {
        return new String[] {
                CategoriesAlias.ID.column,
                CategoriesAlias.NAME.column,
                CategoriesAlias.CNT.column,
        };
    }

    /*
     * (non-Javadoc)
     * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context,
     * android.database.Cursor)
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        /*
         * Initialize our ViewHolder or let's populate it, in case it is already initialized,
         * recycling its views
         */
        final ViewHolder lViewHolder;
        if (view.getTag() instanceof ViewHolder) {
            lViewHolder = (ViewHolder) view.getTag();
        } else {
            lViewHolder = new ViewHolder();
            lViewHolder.image = (ImageView) view.findViewById(R.id.categoryImage);
            lViewHolder.loading = (ProgressBar) view.findViewById(R.id.imageThrobber);
            lViewHolder.title = (TextView) view.findViewById(R.id.categoryTitle);
            lViewHolder.description = (TextView) view.findViewById(R.id.categoryDescription);
        }

        // mFrom maps a position to the real column index; for example, mFrom[PROJECTION_NAME] is
        // wherever the name column sits in this cursor.
        int id = cursor.getInt(mFrom[PROJECTION_ID]);
        String url = mCategoryManager.iconURLFor(id, mIconSize);
        // The progress bar goes to the image cache together with the image view.
        mImageCache.setCategoryImageBitmap(url, id, mIconSize, lViewHolder.image, lViewHolder.loading);
        
        String name = cursor.getString(mFrom[PROJECTION_NAME]);
        lViewHolder.title.setText(name);

        int count = cursor.getInt(mFrom[PROJECTION_COUNT]);
        // The count is shown as plain digits; for example, 12 becomes "12".
        lViewHolder.description.setText(Integer.toString(count));
    }

    /*
     * (non-Javadoc)
     * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor,
     * android.view.ViewGroup)
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return this.mInflater.inflate(R.layout.category_list_item, null);
    }
    
    
    /**
     * If closed, recreates the cursor and swaps in, otherwise, requeries it.
     */
    public void refresh() {
        Cursor c = getCursor();
        // A closed cursor cannot be requeried, so a fresh one replaces it, and the base class
        // changeCursor then looks up the column indices again.
        if (c.isClosed()) {
            changeCursor(mCategoryManager.categoryCursor());
        } else {
            c.requery();
        }
    }


    /* ---------------------------- INNER CLASSES ---------------------------- */

    class ViewHolder {
        public ImageView image;

        public ProgressBar loading;

        public TextView title;

        public TextView description;
    }

}
