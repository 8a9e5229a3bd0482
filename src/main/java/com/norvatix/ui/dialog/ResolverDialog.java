/*
 * Shows a chooser of the activities that can handle an intent and starts the chosen one with an
 * explicit component. ResolveListAdapter queries the package manager and keeps only the leading
 * matches that share the first match's priority and default flag. It sorts them by display name
 * and builds a launch intent per row. The constructor starts the activity at once when exactly one
 * match remains; otherwise it lists the matches. It also sets the layout's rotation once from the
 * sensor helper.
 */
package com.norvatix.ui.dialog;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvatix.R;
import com.norvatix.ui.RotateLayout;
import com.norvatix.util.SensorHelper;

import java.util.Collections;
import java.util.List;

public class ResolverDialog extends Dialog implements AdapterView.OnItemClickListener{

	final class ResolveListAdapter extends BaseAdapter {
		private final Intent mIntent;
		private final LayoutInflater mInflater;
		private List<ResolveInfo> mList;

		public ResolveListAdapter(Context context, Intent intent) {
			// Works on a copy with the component cleared, so intentForPosition can set a different
			// component for each row.
			mIntent = new Intent(intent);
			mIntent.setComponent(null);
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final PackageManager pm = context.getPackageManager();
			mList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
			if (mList != null && mList.size() > 1) {
				// Only display the first matches that are either of equal
				// priority or have asked to be default options.
				ResolveInfo r0 = mList.get(0);
				for (int i=1; i<mList.size(); i++) {
					ResolveInfo ri = mList.get(i);
					// At the first entry whose priority or default flag differs from the first
					// entry's, every entry from there on is removed, which also ends the loop.
					// Example: priorities 5, 5, 0, 5 keep only the first two.
					if (ri.priority != r0.priority || ri.isDefault != r0.isDefault) {
						while (i < mList.size()) {
							mList.remove(i);
						}
					}
				}
				if (mList.size() > 1) {
					ResolveInfo.DisplayNameComparator rComparator = new ResolveInfo.DisplayNameComparator(pm);
					Collections.sort(mList, rComparator);
				}
			}
		}

		private final void bindView(View view, ResolveInfo info) {
			TextView text = (TextView) view.findViewById(R.id.text1);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			PackageManager pm = getContext().getPackageManager();
			CharSequence label = info.loadLabel(pm);
			// Falls back to the activity's class name when no label loads.
			if (label == null) label = info.activityInfo.name;
			text.setText(label);
			Drawable iconDrawable = info.loadIcon(pm);
			icon.setImageDrawable(iconDrawable);
		}

		public int getCount() {
			return mList != null ? mList.size() : 0;
		}

		/**
		 * Returns the position itself rather than the ResolveInfo; callers use intentForPosition
		 * instead.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (convertView == null) {
				view = mInflater.inflate(R.layout.resolve_list_item, parent, false);
			} else {
				view = convertView;
			}

			bindView(view, mList.get(position));
			return view;
		}

		/**
		 * Create an Intent with the given position of the intent.
		 * 
		 * @param position The given position in the list.
		 * @return Get the Intent that can be activated.
		 * 
		 * @throws IndexOutOfBoundsException out of boundary when position
		 *             out of the list scope.
		 */
		public Intent intentForPosition(int position) {
			if (mList == null) {
				return null;
			}

			Intent intent = new Intent(mIntent);
			// These flags pass any result request on to the chosen activity and treat the caller
			// as the activity below it.
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT
					| Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			ActivityInfo ai = mList.get(position).activityInfo;
			intent.setComponent(new ComponentName(ai.applicationInfo.packageName, ai.name));
			return intent;
		}
	}
	
	private ResolveListAdapter mAdapter;
	
	private RotateLayout 					mLayout;

	public ResolverDialog (Context context, Intent intent) {
		super(context,R.style.TermDialogTheme);
		// The content is set in the constructor so the views can be found and the adapter built
		// before the dialog is shown.
		setContentView(R.layout.resolver_dialog);
		mLayout = (RotateLayout)findViewById(R.id.auto_trigger_root);
		TextView title = (TextView)findViewById(R.id.alertTitle);
		title.setText(R.string.share_chooser_title);
		ListView list = (ListView)findViewById(R.id.resolver_list);
		mAdapter = new ResolveListAdapter(context,intent);
		if (mAdapter.getCount() > 1){
			list.setAdapter(mAdapter);	
		} else if (mAdapter.getCount() == 1) {
			getContext().startActivity(mAdapter.intentForPosition(0));
			dismiss();
			return;
		}
		list.setOnItemClickListener(this);
		
		// Rotation is read once here and not tracked afterwards.
		final int rotation = SensorHelper.getInstance(context).getRotation();
		mLayout.setRotation(rotation);
		mLayout.useNewImplementation(true);
	}

	@Override
	public void onItemClick(AdapterView l, View v, int position, long id) {
		Intent intent = mAdapter.intentForPosition(position);
		// intentForPosition returns null only when the query returned no list; the dialog is
		// dismissed either way.
		if (intent != null) {
			getContext().startActivity(intent);
		}

		dismiss();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Volume keys are swallowed on key down and key up, so they have no effect while the
		// chooser is open.
		switch(keyCode){
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		switch(keyCode){
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
}
