/*
 * Shows the stored SMS reply messages as a list in which a radio button picks the default message,
 * and lets each row be edited or deleted. The constructor and updateListMessage load every message
 * from DatabaseHandler and find the default index. getView binds the rows and attaches listeners
 * that write changes to the database, patch the in-memory list and mSelectedPosition, then redraw
 * the list and call back into MainActivity. The hosting Activity must be a MainActivity, because
 * it is cast to call updateSmsSub and setRowDisplay. A config row keyed CFG_KW_DELETE_MSG_CHECK
 * decides whether deletes ask for confirmation.
 */
package mirabex.apps.customadapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import mirabex.apps.autoanswerphonecallpro.DialogAddSms;
import mirabex.apps.autoanswerphonecallpro.MainActivity;
import mirabex.apps.autoanswerphonecallpro.R;
import mirabex.apps.model.Config;
import mirabex.apps.model.DatabaseHandler;
import mirabex.apps.model.Message;

public class ItemSmsAdapter extends BaseAdapter {
	private List<Message> listMsg;
	private Activity mActivity;
	private Context mContext;
	/**
	 * Radio button of the row most recently bound or clicked; the click handler unchecks it before
	 * moving the default.
	 */
	private RadioButton mSelectedRB;
	/**
	 * Index in listMsg of the default message, or -1 when none is marked; getView checks a row's
	 * radio only when its position equals this value.
	 */
	private int mSelectedPosition = -1;
	/**
	 * Last state of the checkbox in the delete confirmation dialog; it is read when Yes is
	 * pressed.
	 */
	private boolean mIsCheck = false;
	private DatabaseHandler dbHandler;

	/**
	 * The application context serves the database and the inflater, while the Activity is kept for
	 * dialogs, startActivityForResult and MainActivity callbacks.
	 */
	public ItemSmsAdapter(Activity activity) {
		mActivity = activity;
		mContext = activity.getApplicationContext();
		dbHandler = new DatabaseHandler(mContext);
		listMsg = dbHandler.getAllMessage();
		getMessageDefault();
	}

	// An is_default value of 1 marks the default message
	private void getMessageDefault() {
		// The value is reset first so that a list with no default yields -1. If several rows are
		// marked, the last one wins: flags 0,1,1 give index 2.
		mSelectedPosition = -1;
		int size = listMsg.size();
		for (int i = 0; i < size; i++) {
			if (listMsg.get(i).get_isDefault() == 1) {
				mSelectedPosition = i;
			}
		}
	}

	/**
	 * Reloads every message from the database, recomputes the default index and redraws. It then
	 * passes that index, which may be -1, to MainActivity.setRowDisplay.
	 */
	public void updateListMessage() {
		listMsg = dbHandler.getAllMessage();
		getMessageDefault();
		notifyDataSetChanged();
		((MainActivity) mActivity).setRowDisplay(mSelectedPosition);
	}

	@Override
	public int getCount() {
		return listMsg.size();
	}

	@Override
	public Object getItem(int position) {
		return listMsg.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are list positions, not database ids, so they shift after a delete.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		// Only new rows are inflated and have their views cached in a ViewHolder tag. Recycled
		// rows reuse the cached views, so every state below must be set again on each bind.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_answer_by_sms, null);
			viewHolder = new ViewHolder();
			viewHolder.rad_sms_default = (RadioButton) convertView
					.findViewById(R.id.bt_item_sms);
			viewHolder.tv_content = (TextView) convertView
					.findViewById(R.id.tv_item_sms_content);
			viewHolder.tv_content.setTypeface(null, Typeface.BOLD);
			viewHolder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_item_sms_title);
			viewHolder.tv_title.setTypeface(null, Typeface.BOLD);
			viewHolder.bt_delete = (ImageButton) convertView
					.findViewById(R.id.bt_item_sms_delete);
			viewHolder.ll_item_sms = (LinearLayout) convertView
					.findViewById(R.id.ll_item_sms);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// mSelectedRB is pointed at this row's button on every bind, so after a redraw it refers
		// to the last bound row.
		mSelectedRB = viewHolder.rad_sms_default;
		viewHolder.rad_sms_default.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the row that is already the default returns early, so no database write
				// happens.
				if (mSelectedPosition == position || mSelectedRB == null) {
					return;
				}
				mSelectedRB.setChecked(false);

				// The old default, if any, is cleared in the database before the new one is set.
				// As a result, at most one stored row is marked at a time.
				if (mSelectedPosition >= 0) {
					listMsg.get(mSelectedPosition).set_isDefault(0);
					dbHandler.updateMessage(listMsg.get(mSelectedPosition));
				}

				mSelectedPosition = position;
				mSelectedRB = (RadioButton) v;

				listMsg.get(position).set_isDefault(1);
				dbHandler.updateMessage(listMsg.get(position));

				// The redraw rebinds every row so the checked states follow the new
				// mSelectedPosition, and then MainActivity is told through updateSmsSub.
				ItemSmsAdapter.this.notifyDataSetChanged();
				((MainActivity) mActivity).updateSmsSub();
			}
		});
		// The checked state is set from mSelectedPosition on every bind, because a recycled button
		// keeps the state of the row it showed before.
		if (mSelectedPosition != position) {
			mSelectedRB.setChecked(false);
		} else {
			mSelectedRB.setChecked(true);
			if (mSelectedRB != null
					&& viewHolder.rad_sms_default != mSelectedRB) {
				mSelectedRB = viewHolder.rad_sms_default;
			}
		}

		// Intent to DialogAddSms
		viewHolder.ll_item_sms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens DialogAddSms with request code 1 and this message's id, title, content and
				// flag. The result goes to the Activity's onActivityResult, not to this adapter.
				Intent it = new Intent(mContext, DialogAddSms.class);
				it.putExtra("requestCode", 1);
				it.putExtra("id", listMsg.get(position).get_id());
				it.putExtra("title", listMsg.get(position).get_title());
				it.putExtra("content", listMsg.get(position).get_content());
				it.putExtra("is_default",
						listMsg.get(position).get_isDefault());
				mActivity.startActivityForResult(it, 1);
			}
		});

		viewHolder.tv_title.setText(listMsg.get(position).get_title());
		viewHolder.tv_content.setText(listMsg.get(position).get_content());

		viewHolder.bt_delete.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// The CFG_KW_DELETE_MSG_CHECK config holds 1 when deletes skip confirmation and 0
			// otherwise. A missing row is inserted with 0 and takes the generated id when
			// insertConfig returns a positive one.
			Config cfgDel = dbHandler.getConfigByKeyWord(dbHandler
					.CFG_KW_DELETE_MSG_CHECK);
			if (cfgDel == null) {
				cfgDel = new Config(-1, 0,
						dbHandler.CFG_KW_DELETE_MSG_CHECK);
				long id = dbHandler.insertConfig(cfgDel);
				if (id > 0) {
					cfgDel.set_id((int) id);
				}
			}
			// A message whose title equals VALUE_TITLE_SMS_DEFAULT is never deleted; only an
			// information dialog appears.
			if (listMsg.get(position).get_title()
					.compareTo(DatabaseHandler.VALUE_TITLE_SMS_DEFAULT) == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						mActivity);
				builder.setTitle("Action Deny!");
				builder.setMessage(
						"Can not delete the default messaging app !")
						.setCancelable(false)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int id) {
									}
								});
				Dialog aDialog = builder.create();
				aDialog.show();
			}

			else {
				// A config value of 1 deletes at once without asking, unless this is the only
				// message left.
				if (cfgDel.get_value() == 1) {
					if (listMsg.size() == 1) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mActivity);
						builder.setTitle("Action Deny!");
						builder.setMessage(
								"You must be at least 1 messages default in this section !")
								.setCancelable(false)
								.setPositiveButton(
										"Ok",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
											}
										});
						Dialog aDialog = builder.create();
						aDialog.show();
					} else {
						// The database row is removed first. The list entry stays until the
						// default has been handed on, so position still indexes the deleted
						// message.
						dbHandler
								.deleteMessage(listMsg.get(position));

						// If the deleted row was the default, the flag moves to the next row when
						// index 0 is deleted, and to the previous row otherwise. This assumes
						// mSelectedPosition equals position here. Example: with three rows and the
						// default at 0, the flag moves to row 1, which becomes row 0 after the
						// removal.
						if (listMsg.get(position).get_isDefault() == 1) {

							if (position == 0) {
								mSelectedPosition = mSelectedPosition + 1;
							} else {
								mSelectedPosition = mSelectedPosition - 1;
							}
							listMsg.get(mSelectedPosition).set_isDefault(1);
							dbHandler.updateMessage(listMsg
									.get(mSelectedPosition));
						}

						// Removing the entry shifts later indices down by one, so the default
						// index is found again by a rescan.
						listMsg.remove(position);

						int size = listMsg.size();
						for (int i = 0; i < size; i++) {
							if (listMsg.get(i).get_isDefault() == 1) {
								mSelectedPosition = i;
							}
						}

						ItemSmsAdapter.this.notifyDataSetChanged();
						((MainActivity) mActivity)
								.updateSmsSub();

					}
				} else {
					// A config value of 0 asks first and offers a checkbox that turns confirmation
					// off for later deletes.
					View checkBoxView = View.inflate(mContext,
							R.layout.layout_radio_button, null);
					CheckBox checkBox = (CheckBox) checkBoxView
							.findViewById(R.id.checkBox);
					mIsCheck = false;
					checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							// mIsCheck is adapter-wide; each new dialog starts it unticked.
							mIsCheck = isChecked;
						}
					});
					// With one message left the delete is refused, and the checkbox is hidden
					// because it would have no effect.
					if (listMsg.size() == 1) {
						checkBoxView.setVisibility(View.GONE);
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mActivity);
						builder.setTitle("Action Deny!");
						builder.setMessage(
								"You must be at least 1 messages default in this section !")
								.setView(checkBoxView)
								.setCancelable(false)
								.setPositiveButton(
										"Ok",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
											}
										});
						Dialog aDialog = builder.create();
						aDialog.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mActivity);
						builder.setTitle("Warning!");
						builder.setMessage(
								"The message will be deleted after this action !")
								.setView(checkBoxView)
								.setCancelable(true)
								.setPositiveButton(
										"Yes",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// Runs the same steps as the direct delete above,
												// but only when Yes is pressed.
												dbHandler
														.deleteMessage(listMsg
																.get(position));

												if (listMsg
														.get(position)
														.get_isDefault() == 1) {
													if (position == 0) {
														mSelectedPosition = mSelectedPosition + 1;
													} else {
														mSelectedPosition = mSelectedPosition - 1;
													}
													listMsg.get(
															mSelectedPosition)
															.set_isDefault(1);
													dbHandler
															.updateMessage(listMsg
																	.get(mSelectedPosition));
												}

												listMsg.remove(position);

												int size = listMsg.size();
												for (int i = 0; i < size; i++) {
													if (listMsg.get(i)
															.get_isDefault() == 1) {
														mSelectedPosition = i;
													}
												}

												ItemSmsAdapter.this
														.notifyDataSetChanged();
												// A ticked checkbox stores 1 in the config, so later
												// deletes take the no-confirmation branch. A notice
												// then points to the settings tab for undoing this.
												if (mIsCheck) {
													Config cfgUpdate = dbHandler
															.getConfigByKeyWord(dbHandler.CFG_KW_DELETE_MSG_CHECK);
													cfgUpdate
															.set_value(1);
													dbHandler
															.updateConfig(cfgUpdate);

													AlertDialog.Builder builder = new AlertDialog.Builder(
															mActivity);
													builder.setTitle("Notice!");
													builder.setMessage(
															"To restore setting go to tab setting !")
															.setCancelable(true)
															.setPositiveButton(
																	"Ok",
																	new DialogInterface.OnClickListener() {
																		public void onClick(
																				DialogInterface dialog,
																				int id) {
																		}
																	});
													Dialog aDialog = builder
															.create();
													aDialog.show();
												}
												((MainActivity) mActivity)
														.updateSmsSub();

											}
										})
								.setNegativeButton(
										"No",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// No cancels the dialog and leaves the data
												// unchanged.
												dialog.cancel();
											}
										});
						Dialog aDialog = builder.create();
						aDialog.show();
					}

				}
			}

		}
	});

	                return convertView;
}

/**
 * Cached child views of one row, stored as the row view's tag.
 */
static class ViewHolder {
	ImageButton bt_delete;
	RadioButton rad_sms_default;
	TextView tv_title, tv_content;
	LinearLayout ll_item_sms;
}
}
