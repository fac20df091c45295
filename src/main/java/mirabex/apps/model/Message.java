package mirabex.apps.model;

/**
 * A reply message. The one with is_default 1 is sent to callers in SMS mode.
 */
public class Message {
	private int _id;
	private String _title;
	private String _content;
	private int _isDefault;

	public Message() {
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int id) {
		this._id = id;
	}

	public String get_title() {
		return _title;
	}

	public void set_title(String title) {
		this._title = title;
	}

	public String get_content() {
		return _content;
	}

	public void set_content(String content) {
		this._content = content;
	}

	public int get_isDefault() {
		return _isDefault;
	}

	public void set_isDefault(int isDefault) {
		this._isDefault = isDefault;
	}
}
