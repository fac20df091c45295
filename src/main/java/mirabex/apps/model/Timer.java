package mirabex.apps.model;

/**
 * A schedule: time ranges "HH:mm - HH:mm" joined by "__", day tokens such as "Mon Fri ", the
 * number of chosen days when active (0 when not) and a repeat flag.
 */
public class Timer {
	private int id;
	private String nameTask;
	private String time;
	private String dates;
	private int active;
	private int repeat;

	public Timer() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNameTask() {
		return nameTask;
	}

	public void setNameTask(String nameTask) {
		this.nameTask = nameTask;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getDates() {
		return dates;
	}

	public void setDates(String dates) {
		this.dates = dates;
	}

	public int getActive() {
		return active;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public int getRepeat() {
		return repeat;
	}

	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}
}
