/*
 * Shows timers as rows with a name, a day list, a repeat icon and an active checkbox, using a list
 * supplied by the caller. Ticking or unticking the checkbox changes the Timer in that list, saves
 * it through DatabaseHandler.updateTimer, and redraws the list. updateListTimer swaps in a new
 * list.
 */
package mirabex.apps.customadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mirabex.apps.autoanswerphonecallpro.R;
import mirabex.apps.model.DatabaseHandler;
import mirabex.apps.model.Timer;

public class ItemTimingAdapter extends BaseAdapter {

	/**
	 * The caller's list itself is kept, so checkbox changes also reach the caller's Timer objects.
	 */
	private List<Timer> listTimer;
	private Context mContext;
	DatabaseHandler dbHandler;

	public ItemTimingAdapter(Context context, List<Timer> arrTime) {
		this.mContext = context;
		dbHandler = new DatabaseHandler(mContext);
		this.listTimer = arrTime;
	}

	public void updateListTimer(List<Timer> arrTime) {
		listTimer = arrTime;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return listTimer.size();
	}

	@Override
	public Object getItem(int position) {
		return listTimer.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh holder is built on each call, but it is replaced by the cached one when the row
		// is recycled.
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_timing, null);
			holder.imgRepeat = (ImageView) convertView
					.findViewById(R.id.imgRepeat);
			holder.cbActive = (CheckBox) convertView
					.findViewById(R.id.cbActive);

			holder.tvName = (TextView) convertView.findViewById(R.id.tvNameItem);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tvDateItem);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The repeat icon shows only when getRepeat() is exactly 1.
		if (listTimer.get(position).getRepeat() == 1) {
			holder.imgRepeat.setVisibility(View.VISIBLE);
		} else {
			holder.imgRepeat.setVisibility(View.GONE);
		}
		holder.tvName.setText(listTimer.get(position).getNameTask());
		holder.tvDate.setText(listTimer.get(position).getDates());
		// The previous listener, bound to an older position, is removed before the checked state
		// is set, so this rebind does not save it to the wrong timer.
		holder.cbActive.setOnCheckedChangeListener(null);
		// Any active value of 1 or more counts as on, because the listener below stores a day
		// count rather than a flag.
		if (listTimer.get(position).getActive() >= 1) {
			holder.cbActive.setChecked(true);
		} else {
			holder.cbActive.setChecked(false);
		}
		holder.cbActive
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton view,
							boolean isChecked) {
						if (isChecked) {
							String dates = listTimer.get(position).getDates();
							// Active becomes the number of weekday abbreviations found in the date
							// text: "Mon Wed Fri" gives 3. Text that names no weekday gives 0, so
							// the box shows unchecked after the redraw.
							int count = 0;
							if (dates.contains("Mon")) {
								count++;
							}
							if (dates.contains("Tue")) {
								count++;
							}
							if (dates.contains("Wed")) {
								count++;
							}
							if (dates.contains("Thu")) {
								count++;
							}
							if (dates.contains("Fri")) {
								count++;
							}
							if (dates.contains("Sat")) {
								count++;
							}
							if (dates.contains("Sun")) {
								count++;
							}
							listTimer.get(position).setActive(count);
						}else{
							listTimer.get(position).setActive(0);
						}
						// The handler is recreated from mContext if it is null before the timer is
						// saved.
						if (dbHandler == null) {
							dbHandler = new DatabaseHandler(mContext);
						}
						dbHandler.updateTimer(listTimer.get(position));
						// The redraw rebinds the rows so their checked states follow the saved
						// values.
						notifyDataSetChanged();
					}
				});
		return convertView;
	}

	/**
	 * Cached child views of one timer row, stored as the row's tag.
	 */
	static class ViewHolder {
		ImageView imgRepeat;
		CheckBox cbActive;
		TextView tvName,tvDate;
	}
}
