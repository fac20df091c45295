package mirabex.apps.model;

/**
 * One row of the configs table: a value stored under a keyword.
 */
public class Config {
	private int _id;
	private int _value;
	private String _keyword;

	public Config(int id, int value, String keyword) {
		this._id = id;
		this._value = value;
		this._keyword = keyword;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int id) {
		this._id = id;
	}

	public int get_value() {
		return _value;
	}

	public void set_value(int value) {
		this._value = value;
	}

	public String get_keyword() {
		return _keyword;
	}
}
