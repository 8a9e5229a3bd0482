/*
 * Builds a grid menu of icon-and-label items, three to a row, as child views of this layout.
 * addItem, clearMenu and replaceIcon only change the item list and mark the views stale. showMenu
 * rebuilds the child views from the list when they are stale, then makes the menu visible. Each
 * item view reports its id to the single listener given to setListener when it is clicked.
 */
package com.norvatix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvatix.R;
import com.norvatix.util.Util;

import java.util.ArrayList;

public class CustomMenu extends LinearLayout {

    /**
     * A mutable entry. icon is a drawable resource id that replaceIcon may change, and id is the
     * value the click listener receives.
     */
    public static class CustomMenuItem {

        public int    icon;

        public int    id;

        public CharSequence label;

        public CustomMenuItem( int id, int icon, CharSequence label ) {
            this.id = id;
            this.icon = icon;
            this.label = label;
        }
    }

    public interface CustomMenuListener {

        public void onMenuItemClick( int id );

    }

    private final static String TAG = Util.generateTAG(CustomMenu.class);
    private static int MENU_ITEM_HEIGHT = 85;
    private static int MENU_ITEM_MIN_WIDTH = 110;

    private CustomMenuListener listener;

    private ArrayList<CustomMenuItem> items = new ArrayList<CustomMenuItem>();

    public CustomMenu( Context context, AttributeSet attrs ) {
        super(context, attrs);
    }

    private void constructMenu() {
        removeAllViews();
        // There is one row per three items, rounded up: 7 items give (6/3)+1 = 3 rows. With no
        // items, (-1)/3 truncates to 0, so one empty row is still built.
        int rowCount = ((items.size() - 1) / 3) + 1;
        LinearLayout[] layouts = new LinearLayout[rowCount];

        // indexTo is the exclusive end of the current row's slice, and rows take their slices from
        // the end of the list backwards.
        int indexTo = items.size();

        for ( int i = 0; i < layouts.length; i++ ) {
            
            LinearLayout iconsLayout = new LinearLayout( getContext() );
            iconsLayout.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f ) );
            layouts[i] = iconsLayout;
            
            // Each row takes up to three items ending at indexTo. For 7 items the slices are 4..6,
            // then 1..3, then only 0, so the short row holds the first items.
            int indexOf = Math.max(indexTo-3, 0);
            
            for (int j=indexOf; j<indexTo; j++) {
                // A separator goes only between items, never before the first item in a row.
                if (j-indexOf > 0) {
                    iconsLayout.addView( getVerticalSeparator() );
                }
                iconsLayout.addView( getItem( j ) );
            }
            
            indexTo -= 3;
            
        }
        
        // rows are filled from the end of the list, so add them in reverse order
        for (int i=(layouts.length -1); i>= 0; i--) {
            // Walking backwards puts the short row holding item 0 at the top. A horizontal
            // separator goes between rows, with none after the last row.
            addView( layouts[i] );
            if (i>0) {
                addView( getHorizontalSeparator() );
            }
        }
        
        // The flag is cleared only here, so the next showMenu skips rebuilding until the list
        // changes again.
        this.needsRebuild = false;
    }

    private View getHorizontalSeparator() {
        View separator = new View( getContext() );
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, 1 );
        separator.setLayoutParams( layoutParams );
        separator.setBackgroundResource(R.drawable.divider_horizontal_bright);
        return separator;
    }

    private View getItem( int i ) {
        final CustomMenuItem item = items.get( i );
        // The id is copied into a final local, so the click handler reports the id the item had
        // when this view was built.
        final int id = item.id;
        
        final LinearLayout layout = new LinearLayout( getContext() );
        // Weight 1 shares the row width evenly among its items, while each separator takes a fixed
        // 1 pixel.
        layout.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f ) );
        layout.setGravity( Gravity.CENTER_HORIZONTAL );
        layout.setOrientation( LinearLayout.VERTICAL );
        layout.setBackgroundResource(R.drawable.menu_selector);
        layout.setClickable(true);

        layout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // listener is read at click time, so setListener may be called before or after
                // showMenu.
                listener.onMenuItemClick( id );
            }
        } );
        
        // The icon box is 48 density-independent pixels converted to pixels, so at density 1.5 it
        // is 72 by 72.
        final float scale = getContext().getResources().getDisplayMetrics().density;
        int iconHeight = (int) (48 * scale);
        int iconWidth = (int) (48 * scale);
        
        LayoutParams layoutParams = new LinearLayout.LayoutParams(iconHeight, iconWidth);
        ImageView icon = new ImageView( getContext() );
        icon.setScaleType( ImageView.ScaleType.CENTER );
        icon.setImageResource( item.icon );
        icon.setLayoutParams( layoutParams );
        TextView text = new TextView( getContext() );
        text.setText( item.label );
        text.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ) );
        text.setGravity( Gravity.CENTER_HORIZONTAL );
        text.setTextColor( 0xFF000000 );
        layout.addView( icon );
        layout.addView( text );
        return layout;
    }

    private View getVerticalSeparator() {
        View separator = new View( getContext() );
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( 1, LayoutParams.FILL_PARENT );
        separator.setLayoutParams( layoutParams );
        separator.setBackgroundColor( 0xFF888888 );
        return separator;
    }

    
    
    public void addItem( CustomMenuItem item ) {
        // This only marks the views stale; the new item appears after the next showMenu.
        this.needsRebuild = true;
        items.add( item );
    }

    public void clearMenu() {
        this.needsRebuild = true;
        // Views that were already built stay on screen until showMenu rebuilds them.
        items.clear();
    }
    
    public void hideMenu() {
        // Hides the menu without rebuilding it; pending changes are applied by the next showMenu.
        setVisibility( View.GONE );
    }

    public void replaceIcon(int menuId, int iconId) {
        // Every item with a matching id gets the new icon. If none matches, the views are not
        // marked stale.
        for (CustomMenuItem item : items) {
            if (item.id == menuId) {
                this.needsRebuild = true;
                item.icon = iconId;
            }
        }
    }

    public void setListener( CustomMenuListener listener ) {
        this.listener = listener;
    }

    public void showMenu() {
        // The menu rebuilds only when the list changed since the last build. The flag starts true,
        // so the first call always builds.
        if (this.needsRebuild) {
            constructMenu();
        }
        setVisibility( View.VISIBLE );
    }    
    
    /**
     * Set by each method that changes items and cleared by constructMenu; it starts true.
     */
    private boolean needsRebuild = true;
    
    
}
