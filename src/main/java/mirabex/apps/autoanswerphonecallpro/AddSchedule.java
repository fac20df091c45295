/*
 * Lets the user create a new timer task or edit a stored one. The task is a set of time ranges, a
 * set of weekdays, an active flag and a repeat flag. onCreate reads the request code, preloads the
 * fields from the database when editing, and then wires three dialogs: a time-range picker that
 * adds to listTime, a weekday picker that sets the day flags and rebuilds dates, and a naming
 * dialog shown by Save. The Save handler packs listTime and dates into the Timer, then inserts or
 * updates it through DatabaseHandler. The ItemTimeTask adapter shows listTime directly and deletes
 * from it in place.
 */
package mirabex.apps.autoanswerphonecallpro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mirabex.apps.model.DatabaseHandler;
import mirabex.apps.model.Timer;

/**
 * Screen state lives in fields that the anonymous listeners read and write. The day flags, dates
 * and listTime must stay in step, because Save reads only dates and listTime.
 */
public class AddSchedule extends ActionBarActivity {

	private ToggleButton toggleActive, toggleRepeat;
	private TextView tvTime, tvDay,tvMon,tvTue,tvWed,tvThur,tvFri,tvSat,tvSun;
	private CheckBox cbMonday, cbTuesday, cbWednesday, cbThursday, cbFriday, cbSaturday, cbSunday, cbAll;
	private Button btCancel, btSave;
	private ListView lvTimer;

	
	/**
	 * List time for timer
	 */
	private List<String> listTime;
	/**
	 * Backed directly by listTime, so every change to the list must be followed by
	 * notifyDataSetChanged.
	 */
	private ItemTimeTask adapter;

	/**
	 * Scratch values shared by the time dialog: they hold the defaults shown in the pickers, then
	 * the padded result on OK.
	 */
	private String timeStart;
	private String timeEnd;
	/**
	 * Space-separated three-letter day tokens such as "Mon Fri ". changeStatusOfDate rebuilds it
	 * from the flags, and the Save handler may append a token to it.
	 */
	private String dates;
	/**
	 * One flag per weekday. isAll is true only when all seven are chosen. The flags change only
	 * when the day dialog's OK is pressed or when a timer is loaded.
	 */
	private boolean isMon, isTue, isWed, isThur, isFri, isSat, isSun, isAll;
	/**
	 * Mirrors the two toggles through their change listeners.
	 */
	private boolean isActive, isRepeat;

	private Context mContext;

	private DatabaseHandler dbHandler;
	/**
	 * Holds the launching request code, where 6 means edit mode. Being static, the value is shared
	 * by every instance of this activity.
	 */
	private static int typeSchedule = 0;

	/**
	 * Stays null when adding until Save creates it. When editing it is the stored timer, so
	 * updateTimer keeps its identity.
	 */
	private Timer newTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_schedule);

		mContext = getApplicationContext();
		findViews();

		dbHandler = new DatabaseHandler(mContext);
	
		
		
		listTime = new ArrayList<String>();

		// Any code other than 6, including the default 5 when no extra is given, is treated as
		// adding a new task.
		typeSchedule = getIntent().getIntExtra("requestCode", 5);
		
		// request code 6 means an existing timer is being edited
		if (typeSchedule == 6) {
			
			
			int idTimer = getIntent().getIntExtra("TIMER_ID", -1);
			
			if (idTimer != -1) {
				// The stored timer's values are copied into the screen fields below; the screen
				// does not read them from the object again.
				newTask = dbHandler.getTimer(idTimer);
				getSupportActionBar().setTitle(newTask.getNameTask());
				
				

				// Reverses the "__" join done on save. For example, "08:00 - 09:00__10:00 - 11:00"
				// gives two list entries.
				String[] time = newTask.getTime().split("__");

				for (String t : time) {
					listTime.add(t);
				}

				// On save, the active value is the number of chosen days, or 0 when inactive. Any
				// positive value therefore means active.
				isActive = newTask.getActive() >= 1;
				isRepeat = newTask.getRepeat() >= 1;

				String date = newTask.getDates();

				// dates is matched by substring, so the token order and the trailing spaces do not
				// matter.
				if (date.contains("Mon")) {
					isMon = true;
				}
				if (date.contains("Tue")) {
					isTue = true;
				}
				if (date.contains("Wed")) {
					isWed = true;
				}
				if (date.contains("Thu")) {
					isThur = true;
				}
				if (date.contains("Fri")) {
					isFri = true;
				}
				if (date.contains("Sat")) {
					isSat = true;
				}
				if (date.contains("Sun")) {
					isSun = true;
				}
				
				
				// Keeps the All box consistent when a stored task covers every weekday.
				if (isMon && isTue && isWed && isThur && isFri && isSat && isSun) {
					isAll = true;
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(AddSchedule.this);
				builder.setTitle("Error !").setMessage("Somethings in task not correct. Please remove this task and create a new task to replace.")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AddSchedule.this.finish();
					}
				});
				
				Dialog dialog = builder.create();
				dialog.show();
			}
			

		}
		
		// Must run after the flags are loaded and before Save can be pressed. It is the first
		// place dates gets a value, and the Save handler calls methods on it.
		changeStatusOfDate();
		

		if (isActive) {
			toggleActive.setChecked(true);
		} else {
			toggleActive.setChecked(false);
		}
		if (isRepeat) {
			toggleRepeat.setChecked(true);
		} else {
			toggleRepeat.setChecked(false);
		}

		adapter = new ItemTimeTask();
		// The sort must happen before the list is shown. The time dialog also relies on the last
		// entry being the latest range.
		Collections.sort(listTime);
		lvTimer.setAdapter(adapter);

		tvTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				
				// The dialog holds two pickers, one for the range start and one for the end. The
				// watchers below reach the system NumberPicker text fields through framework
				// resource ids.
				View timePickerView = View.inflate(getApplicationContext(), R.layout.time_picker, null);
				TimePicker timePickerStart = (TimePicker) timePickerView.findViewById(R.id.timePickerStart);
				
				View hourStart = timePickerStart.findViewById(Resources.getSystem().getIdentifier("hour", "id", "android"));
				EditText inputHStart = (EditText) hourStart.findViewById(Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"));
				// Pushes each edit of the typed hour straight into the picker, so OK reads the
				// typed value and not an earlier one. The three watchers below do the same for the
				// other fields. A field emptied to type anew leaves the picker as it was.
				inputHStart.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						if (s.length() > 0) {
							timePickerStart.setCurrentHour(Integer.valueOf(s.toString()));
						}
					}
				});
				
				View minuteStart = timePickerStart.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
				EditText inputMStart = (EditText) minuteStart.findViewById(Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"));
				inputMStart.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						if (s.length() > 0) {
							timePickerStart.setCurrentMinute(Integer.valueOf(s.toString()));
						}
					}
				});
				
				
				
				
				final TimePicker timePickerEnd = (TimePicker) timePickerView.findViewById(R.id.timePickerEnd);
				
				View hourEnd = timePickerEnd.findViewById(Resources.getSystem().getIdentifier("hour", "id", "android"));
				EditText inputHEnd = (EditText) hourEnd.findViewById(Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"));
				inputHEnd.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						if (s.length() > 0) {
							timePickerEnd.setCurrentHour(Integer.valueOf(s.toString()));
						}
					}
				});
				
				View minuteEnd = timePickerEnd.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
				EditText inputMEnd = (EditText) minuteEnd.findViewById(Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"));
				inputMEnd.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						if (s.length() > 0) {
							timePickerEnd.setCurrentMinute(Integer.valueOf(s.toString()));
						}
					}
				});
				
				
				// 24-hour display matches the "HH:mm" strings that the list stores.
				timePickerStart.setIs24HourView(true);
				timePickerEnd.setIs24HourView(true);
				
				
				Calendar calendar = Calendar.getInstance();
				
				// The new range starts at the current time when the list is empty. Otherwise it
				// starts where the latest range ends: after "08:00 - 09:30", the start shows
				// 09:30.
				if (listTime.isEmpty()) {
					timeStart = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.valueOf(calendar.get(Calendar.MINUTE));
				}  else {
					String[] tim = listTime.get(listTime.size() - 1).split(" - ");
					timeStart = tim[1];
				}
				
			
				// The end defaults to the current time. Both strings are parsed with "HH:mm" only
				// to read the hour and minute back through Calendar.
				timeEnd = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.valueOf(calendar.get(Calendar.MINUTE));
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				Date mDateStart = null, mDateEnd = null;
				try {
					mDateStart = sdf.parse(timeStart);
					mDateEnd = sdf.parse(timeEnd);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				calendar.setTime(mDateStart);
				timePickerStart.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
				timePickerStart.setCurrentMinute(calendar.get(Calendar.MINUTE));
				
				calendar.setTime(mDateEnd);
				timePickerEnd.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
				timePickerEnd.setCurrentMinute(calendar.get(Calendar.MINUTE));
				
				// Moving the start hour past the end hour drags the end hour along. For example, a
				// start of 14 with an end of 12 sets the end to 14. Minutes are not adjusted here,
				// which is why OK checks them again.
				timePickerStart.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
					
					@Override
					public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
						int currentHourEnd = timePickerEnd.getCurrentHour();
						if (currentHourEnd < hourOfDay) {
							timePickerEnd.setCurrentHour(hourOfDay);
						}
					}
				});
				
				AlertDialog.Builder builder = new AlertDialog.Builder(AddSchedule.this);
				builder.setView(timePickerView)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An end hour earlier than the start hour is rejected, and nothing is
						// added.
						if (timePickerStart.getCurrentHour() > timePickerEnd.getCurrentHour()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(AddSchedule.this);
							builder.setMessage("The end time must be greater than or equal to the start time");
							Dialog dialog2 = builder.create();
							dialog2.setCanceledOnTouchOutside(true);
							dialog2.show();
						} else {
							
							// With equal hours, the minutes decide: 10:30 to 10:15 is rejected,
							// while 10:15 to 10:15 is accepted.
							if (timePickerStart.getCurrentHour() == timePickerEnd.getCurrentHour() && timePickerStart.getCurrentMinute() > timePickerEnd.getCurrentMinute()) {
								AlertDialog.Builder builder = new AlertDialog.Builder(AddSchedule.this);
								builder.setMessage("The end time must be greater than or equal to the start time");
								Dialog dialog2 = builder.create();
								dialog2.setCanceledOnTouchOutside(true);
								dialog2.show();
							} else {
								// Zero-padding keeps every entry in the same "HH:mm" form. For
								// example, 9 and 5 give "09:05", so the contains check, the
								// sorting and the compare on Save all work on fixed-width strings.
								String h = "", m = "";
								if (timePickerStart.getCurrentHour() <10) {
									h = "0"+timePickerStart.getCurrentHour();
								} else {
									h = ""+timePickerStart.getCurrentHour();
								}
								if (timePickerStart.getCurrentMinute() <10) {
									m = "0" +timePickerStart.getCurrentMinute();
								} else {
									m = ""+timePickerStart.getCurrentMinute();
								}
								
								
								timeStart = h + ":" + m ;
								
								if (timePickerEnd.getCurrentHour() <10) {
									h = "0"+timePickerEnd.getCurrentHour();
								} else {
									h = ""+timePickerEnd.getCurrentHour();
								}
								if (timePickerEnd.getCurrentMinute() <10) {
									m = "0"+timePickerEnd.getCurrentMinute();
								} else {
									m = ""+timePickerEnd.getCurrentMinute();
								}
								
								
								
								timeEnd = h + ":" + m;

								// Only an exact duplicate range is refused. Overlapping ranges are
								// still added.
								if (listTime.contains(timeStart +" - "+timeEnd)) {
									AlertDialog.Builder builder = new AlertDialog.Builder(AddSchedule.this);
									builder.setMessage("This time points has existed !");
									Dialog dialog2 = builder.create();
									dialog2.setCanceledOnTouchOutside(true);
									dialog2.show();
								} else {
									listTime.add(timeStart + " - " + timeEnd);
								}
								// Re-sorting keeps the list chronological after each add, and this
								// is the order used by the defaults and on Save.
								Collections.sort(listTime);
								adapter.notifyDataSetChanged();
							}
						}
						
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				Dialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		});

		tvDay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(	AddSchedule.this);

				// The checkbox views are rebuilt on every open and seeded from the flags. Cancel
				// therefore leaves the committed flags unchanged.
				View checkBoxView = View.inflate(getApplicationContext(), R.layout.layout_checkbox_schedule, null);
				cbMonday = (CheckBox) checkBoxView.findViewById(R.id.cbActive);
				cbTuesday = (CheckBox) checkBoxView.findViewById(R.id.checkBox2);
				cbWednesday = (CheckBox) checkBoxView.findViewById(R.id.checkBox3);
				cbThursday = (CheckBox) checkBoxView.findViewById(R.id.checkBox4);
				cbFriday = (CheckBox) checkBoxView.findViewById(R.id.checkBox5);
				cbSaturday = (CheckBox) checkBoxView.findViewById(R.id.checkBox6);
				cbSunday = (CheckBox) checkBoxView.findViewById(R.id.checkBox7);
				cbAll = (CheckBox) checkBoxView.findViewById(R.id.checkBox8);
				
				cbMonday.setChecked(isMon);
				cbTuesday.setChecked(isTue);
				cbWednesday.setChecked(isWed);
				cbThursday.setChecked(isThur);
				cbFriday.setChecked(isFri);
				cbSaturday.setChecked(isSat);
				cbSunday.setChecked(isSun);
				cbAll.setChecked(isAll);
				

				// Unchecking any single day unchecks All. Checking all seven by hand does not tick
				// the box, but the OK handler still derives isAll from the seven boxes.
				cbMonday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								if (!isChecked) {
									cbAll.setChecked(false);
								}
							}
						});

				cbTuesday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								if (!isChecked) {
									cbAll.setChecked(false);
								}
							}
						});

				cbWednesday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								if (!isChecked) {
									cbAll.setChecked(false);
								}
							}
						});

				cbThursday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								if (!isChecked) {
									cbAll.setChecked(false);
								}
							}
						});

				cbFriday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								if (!isChecked) {
									cbAll.setChecked(false);
								}
							}
						});

				cbSaturday	.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								if (!isChecked) {
									cbAll.setChecked(false);
								}
							}
						});

				cbSunday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
								if (!isChecked) {
									cbAll.setChecked(false);
								}
							}
						});

				cbAll.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The box's new state is copied to all seven day boxes; the committed
						// flag changes only on OK.
						boolean isAll = cbAll.isChecked();
						cbMonday.setChecked(isAll);
						cbTuesday.setChecked(isAll);
						cbWednesday.setChecked(isAll);
						cbThursday.setChecked(isAll);
						cbFriday.setChecked(isAll);
						cbSaturday	.setChecked(isAll);
						cbSunday.setChecked(isAll);
					}
				});
				builder.setView(checkBoxView);
				builder.setTitle("Day")
						.setCancelable(true)
						.setPositiveButton("Ok",new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,	int id) {
										// Commits the dialog to the flags. When All is ticked
										// every day is set; otherwise the days are read one by one
										// and isAll is recomputed.
										if (cbAll.isChecked()) {
											isAll = true;
											isMon = true;
											isTue = true;
											isWed = true;
											isThur = true;
											isFri = true;
											isSat = true;
											isSun = true;
										} else {
											isMon = cbMonday.isChecked();
											isTue = cbTuesday.isChecked();
											isWed = cbWednesday.isChecked();
											isThur = cbThursday.isChecked();
											isFri = cbFriday.isChecked();
											isSat = cbSaturday.isChecked();
											isSun = cbSunday.isChecked();
											isAll = false;
											
											if (isMon && isTue && isWed && isThur && isFri && isSat && isSun) {
												isAll = true;
											}
										}
										// Rebuilds dates and recolours the weekday labels from the
										// committed flags.
										changeStatusOfDate();
									}
								}).
						
						setNegativeButton("Cancel",new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,	int which) {
									}
								});
				Dialog aDialog = builder.create();
				aDialog.setCanceledOnTouchOutside(true);
				aDialog.show();
			}
		});

		toggleActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
						isActive = isChecked;
					}
				});
		toggleRepeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				isRepeat = isChecked;
			}
		});

		btSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (newTask == null) {
					newTask = new Timer();
				}

				// A task needs at least one time range. This check also ensures the join below has
				// a trailing separator to strip.
				if (listTime == null || listTime.size() < 1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(AddSchedule.this);
					builder.setMessage("Please set up time for task");
					Dialog dialog = builder.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
					return;
				}
				int countActive = 0;
				// With no day chosen, the task is forced active and non-repeating, and gets one
				// day. A single day is appended to dates: today if the last range has not ended
				// yet, otherwise tomorrow.
				if (dates.equalsIgnoreCase("")) {
					isActive = true;
					isRepeat = false;
					Calendar cld  = Calendar.getInstance();
					// zero-padded so it compares correctly with the stored "HH:mm" times
					String tme = String.format(Locale.US, "%02d:%02d", cld.get(Calendar.HOUR_OF_DAY), cld.get(Calendar.MINUTE));
					// This is the end of the latest range, because the list is sorted. Both
					// strings are zero-padded, so string comparison is time comparison. For
					// example, on a Tuesday at 18:00 with a last end of 17:30, compare is negative
					// and "Wed " is added. A last end of 19:00 adds "Tue ", and an equal time also
					// moves to the next day.
					String timeTask = listTime.get(listTime.size() - 1).split(" - ")[1];
					int compare = timeTask.compareToIgnoreCase(tme);
					
					// no day chosen: use today, or the next day if the last time has already passed
					switch (cld.get(Calendar.DAY_OF_WEEK)) {
					case Calendar.SUNDAY:
						if (compare <= 0) {
							dates += "Mon ";
						} else {
							dates += "Sun ";
						}
						
						break;
					case Calendar.MONDAY:
						if (compare <= 0) {
							dates += "Tue ";
						} else {
							dates += "Mon ";
						}
						
						break;
					case Calendar.TUESDAY:
						if (compare <= 0) {
							dates += "Wed ";
						} else {
							dates += "Tue ";
						}
						
						break;
					case Calendar.WEDNESDAY:
						if (compare <= 0) {
							dates += "Thu ";
						} else {
							dates += "Wed ";
						}
						
						break;
					case Calendar.THURSDAY:
						if (compare <= 0) {
							dates += "Fri ";
						} else {
							dates += "Thu ";
						}
						
						break;
					case Calendar.FRIDAY:
						if (compare <= 0) {
							dates += "Sat ";
						} else {
							dates += "Fri ";
						}
						
						break;
					case Calendar.SATURDAY:
						if (compare <= 0) {
							dates += "Sun ";
						} else {
							dates += "Sat ";
						}
						
						break;
					default:
						break;
					}
					
				}
				
				
				// Counts the chosen days. For example, "Mon Wed Fri " counts 3, and that count is
				// stored as the active value.
				if (dates.contains("Mon")) {
					countActive++;
				}
				if (dates.contains("Tue")) {
					countActive++;
				}
				if (dates.contains("Wed")) {
					countActive++;
				}
				if (dates.contains("Thu")) {
					countActive++;
				}
				if (dates.contains("Fri")) {
					countActive++;
				}
				if (dates.contains("Sat")) {
					countActive++;
				}
				if (dates.contains("Sun")) {
					countActive++;
				}

				newTask.setDates(dates);
				// Stores the day count when active and 0 when inactive. The load step above treats
				// any value of 1 or more as active.
				newTask.setActive(isActive ? countActive : 0);
				newTask.setRepeat(isRepeat ? 1 : 0);
				// Joins the ranges with "__" and then drops the final two characters, so no
				// separator trails. For example, two entries become "08:00 - 09:00__10:00 -
				// 11:00".
				String time = "";
				 for (String s: listTime) {
					 time += s +"__";
				 }
				
				 newTask.setTime(time.substring(0, time.length() - 2));
				 
				 AlertDialog.Builder builderConfirm = new AlertDialog.Builder(AddSchedule.this);
				 final EditText name = new EditText(mContext);
				 name.setTextColor(getResources().getColor(R.color.main_color));
				 // In edit mode the stored name is offered for editing; a new task starts with a
				 // default name.
				 if (typeSchedule == 6) {
					 name.setText(newTask.getNameTask());
				 } else {
					 name.setText("Task "); 
				 }
				 builderConfirm.setTitle("Name for task");
				 
				 // Only "Done" writes to the database. It chooses update or insert by the request
				 // code, returns RESULT_OK, and closes the screen. Cancelling leaves newTask
				 // filled in but unsaved, and pressing Save again refills it.
				 builderConfirm.setView(name).setPositiveButton("Done", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						newTask.setNameTask(name.getText().toString());
						
						if (dbHandler == null) {
							dbHandler = new DatabaseHandler(mContext);
						}
						if (typeSchedule == 6) {
							dbHandler.updateTimer(newTask);
						} else {
							dbHandler.insertTimer(newTask);
						}
						
						setResult(RESULT_OK);
						AddSchedule.this.finish();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				Dialog dialogConfirm = builderConfirm.create();
				dialogConfirm.show();
				 
			}

		});

		// Leaves without writing anything, and reports RESULT_CANCELED to the caller.
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddSchedule.this.setResult(RESULT_CANCELED);
				AddSchedule.this.finish();
			}
		});
	}

	/**
	 * Must run right after setContentView and before any listener or changeStatusOfDate touches
	 * these views.
	 */
	private void findViews() {
		toggleActive = (ToggleButton) findViewById(R.id.toggleActivitySchedule);
		toggleRepeat = (ToggleButton) findViewById(R.id.toggleRepeatTiming);
		tvTime = (TextView) findViewById(R.id.tvTimeNewTask);
		tvDay = (TextView) findViewById(R.id.tvDate);
		lvTimer = (ListView) findViewById(R.id.lvTimer);
		btCancel = (Button) findViewById(R.id.bt_cancel_schedule);
		btSave = (Button) findViewById(R.id.bt_save_schedule);
		
		tvMon = (TextView) findViewById(R.id.tvMonday);
		tvTue = (TextView) findViewById(R.id.tvTue);
		tvWed = (TextView) findViewById(R.id.tvWed);
		tvThur = (TextView) findViewById(R.id.tvThur);
		tvFri = (TextView) findViewById(R.id.tvFri);
		tvSat = (TextView) findViewById(R.id.tvSat);
		tvSun = (TextView) findViewById(R.id.tvSun);
	}
	
	/**
	 * Rebuilds dates in fixed Monday-to-Sunday order, and colours each label white when chosen or
	 * dim when not. For example, isMon and isFri give "Mon Fri ".
	 */
	private void changeStatusOfDate() {
		dates ="";
		if (isMon) {
			dates +="Mon ";
			tvMon.setTextColor(getResources().getColor(android.R.color.white));
		} else {
			tvMon.setTextColor(getResources().getColor(R.color.black_subsub));
		}
		
		if (isTue ) {
			dates +="Tue ";
			tvTue.setTextColor(getResources().getColor(android.R.color.white));
		} else {
			tvTue.setTextColor(getResources().getColor(R.color.black_subsub));
		}
		
		if (isWed ) {
			dates +="Wed ";
			tvWed.setTextColor(getResources().getColor(android.R.color.white));
		} else {
			tvWed.setTextColor(getResources().getColor(R.color.black_subsub));
		}
		
		if (isThur ) {
			dates +="Thu ";
			tvThur.setTextColor(getResources().getColor(android.R.color.white));
		} else {
			tvThur.setTextColor(getResources().getColor(R.color.black_subsub));
		}
		
		if (isFri ) {
			dates +="Fri ";
			tvFri.setTextColor(getResources().getColor(android.R.color.white));
		} else {
			tvFri.setTextColor(getResources().getColor(R.color.black_subsub));
		}
		
		if (isSat ) {
			dates +="Sat ";
			tvSat.setTextColor(getResources().getColor(android.R.color.white));
		} else {
			tvSat.setTextColor(getResources().getColor(R.color.black_subsub));
		}
		
		if (isSun) {
			dates +="Sun ";
			tvSun.setTextColor(getResources().getColor(android.R.color.white));
		} else {
			tvSun.setTextColor(getResources().getColor(R.color.black_subsub));
		}
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_schedule, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings item is consumed here without any action.
		if (item.getItemId() == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Each row shows one range from listTime, with a delete button that removes it in place.
	 */
	public class ItemTimeTask extends BaseAdapter {

		@Override
		public int getCount() {
			return listTime.size();
		}

		@Override
		public Object getItem(int position) {
			return listTime.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int  position, View convertView, ViewGroup parent) {

			final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The new holder is used only when a fresh row is inflated; a recycled row brings back
			// its own holder through the tag.
			ViewHolderTask viewHolder = new ViewHolderTask();
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_time_task, null);
								
				viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tvTimeTask);
				viewHolder.imgBtDel = (ImageButton) convertView.findViewById(R.id.bt_delete_time_task);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderTask) convertView.getTag();
			}

			viewHolder.tvTime.setText(listTime.get(position));
			
			// The listener is replaced on every bind, so the captured position always matches the
			// row now shown. After a removal, notifyDataSetChanged rebinds the later rows to their
			// new positions.
			viewHolder.imgBtDel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listTime.remove(position);
					adapter.notifyDataSetChanged();
				}
			});

			return convertView;
		}

	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolderTask {
		ImageButton imgBtDel;
		TextView tvTime;
	}

}
