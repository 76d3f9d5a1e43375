/*
 * Feeds a ListView with Template rows, each showing an app name, package name, icon and status
 * glyph. getView recycles row views through a ViewHolder kept as the view tag, then asks
 * PackageManager about the template's package. When the package cannot be found, the row falls
 * back to the stored app name, stored package name and a block icon. Status 0 draws red text and a
 * faded icon, and any other status draws green text and a full icon. Only status 1 gets bold text
 * and the check glyph; every other value shows the add glyph.
 */
package com.belrorio.notificationreader.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorio.notificationreader.R;
import com.belrorio.notificationreader.dao.TemplateDAO;
import com.belrorio.notificationreader.model.Template;
import com.belrorio.notificationreader.util.Constants;

import java.util.List;

public class ListTemplatesAdapter extends BaseAdapter {

	/**
	 * LOG
	 */
	public static final String TAG = "ListTemplatesAdapter";

	/**
	 * VARS
	 */
	private Context mContext;

	private LayoutInflater mInflater;

	/**
	 * Held by reference; setItems swaps the list, and the ListView only redraws after
	 * notifyDataSetChanged.
	 */
	private List<Template> mItems;

	private TemplateDAO mTemplateDao;

	/**
	 * ICONS
	 */
	Resources res;

	PackageManager pm;

	/**
	 * Resource ids resolved once in the constructor so getView does not look them up for each row.
	 */
	int icon_add;
	int icon_check;
	
	public ListTemplatesAdapter(Context context, List<Template> items, TemplateDAO templateDao) {

		setItems(items);

		mInflater = LayoutInflater.from(context);

		mContext = context;

		mTemplateDao = templateDao;

		res = mContext.getResources();

		pm = mContext.getPackageManager();

		// Fully qualified "package:type/name" form, which is why the type and package arguments
		// are null.
		icon_add = res.getIdentifier("com.belrorio.notificationreader:mipmap/ic_add_circle_black_18dp", null, null);
		icon_check = res.getIdentifier("com.belrorio.notificationreader:mipmap/ic_check_black_18dp", null, null);

	}
	
	@Override
	public int getCount() {
		// A null list and an empty list both report zero rows.
		if (getItems() != null && !getItems().isEmpty()) {
			return getItems().size();
		}
		return 0;
	}

	@Override
	public Template getItem(int position) {
		if (getItems() != null && !getItems().isEmpty()) {
			// No bounds check, so position must be below the list size.
			return getItems().get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		if (getItems() != null && !getItems().isEmpty()) {
			return getItems().get(position).get_id();
		}
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		try {

			ViewHolder holder;

			// A null convertView means a new row must be inflated and given a holder; otherwise
			// the holder from the tag is reused and findViewById is skipped.
			if (convertView == null) {

				// Parent is passed for layout params, but attachToRoot is false because the
				// ListView adds the row itself.
				convertView = mInflater.inflate(R.layout.list_item_template, parent, false);

				holder = new ViewHolder();

				holder.name = convertView.findViewById(R.id.name);
				holder.packageName = convertView.findViewById(R.id.packageName);
				holder.icon = convertView.findViewById(R.id.icon);
				holder.status = convertView.findViewById(R.id.status);

				convertView.setTag(holder);

			} else holder = (ViewHolder) convertView.getTag();

			final Template item = getItem(position);

			if (item != null) {

				ApplicationInfo appInfo = null;

				res.getString(R.string.unavailable);

				// getApplicationInfo throws when the package is not installed; the empty catch
				// leaves appInfo null, which selects the fallback branch below.
				try {
					appInfo = pm.getApplicationInfo(item.getPackage_name(), 0);
					pm.getApplicationLabel(appInfo);
				} catch (Exception e) {
				}

				if (appInfo == null) {
					holder.name.setText(item.getApp_name());
					holder.name.setTextColor(getNameTextColor(item.getStatus(), mContext));
					holder.name.setTypeface(item.getStatus() == 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
					holder.packageName.setText(item.getPackage_name());
					holder.icon.setImageResource(res.getIdentifier("ic_block_black_48dp", "mipmap", mContext.getPackageName()));
				} else {
					holder.name.setText(item.getApp_name());
					holder.name.setTextColor(getNameTextColor(item.getStatus(), mContext));
					holder.name.setTypeface(item.getStatus() == 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
					holder.packageName.setText(appInfo.packageName);

					try {
						holder.icon.setImageDrawable(pm.getApplicationIcon(appInfo.packageName));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Alpha, colors and glyph are set on every call because a recycled row still
				// carries the previous item's look.
				holder.icon.setAlpha(item.getStatus() == 0 ? Constants.ALPHA_DISABLED : Constants.ALPHA_ENABLED);

				holder.packageName.setTextColor(getPackageNameTextColor(item.getStatus(), mContext));

				// Status
				holder.status.setImageResource(item.getStatus() == 1 ? icon_check : icon_add);

			}

		} catch (Exception e) {
			// Any failure is only logged, and whatever convertView holds at that point is
			// returned.
			e.printStackTrace();
		}

		return convertView;
	}

	public List<Template> getItems() {

		return mItems;
	}

	public void setItems(List<Template> items) {

		mItems = items;
	}
	
	class ViewHolder {

		private TextView name;
		private TextView packageName;
		private ImageView icon;
		private ImageView status;

	}

	/**
	 * Status 0 maps to red_700 and any other status to green_700; if the lookup throws, fully
	 * transparent 0 is returned.
	 */
	public int getNameTextColor(int status, Context context) {

		int color = 0x00000000;
		
		try {
			
			switch (status) {
			case 0:

				color = res.getColor(R.color.red_700);

				break;

			default:

				color = res.getColor(R.color.green_700);

				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return color;
	}

	/**
	 * Same mapping as getNameTextColor with the lighter 500 shades: red_500 for status 0,
	 * green_500 otherwise.
	 */
	public int getPackageNameTextColor(int status, Context context) {

		int color = 0x00000000;

		try {

			switch (status) {
				case 0:

					color = res.getColor(R.color.red_500);

					break;

				default:

					color = res.getColor(R.color.green_500);

					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return color;
	}
}
