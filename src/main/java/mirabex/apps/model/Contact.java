package mirabex.apps.model;

/**
 * A phone number, either from the phone's contacts (type 0) or from the stored list of the given
 * type.
 */
public class Contact {
	private String _name;
	private String _phone_number;
	private String _contact_id;
	private int _type;

	public Contact(String name, String phone, String contactId, int type) {
		this._name = name;
		this._phone_number = phone;
		this._contact_id = contactId;
		this._type = type;
	}

	public String get_name() {
		return _name;
	}

	public String get_phone_number() {
		return _phone_number;
	}

	public int get_type() {
		return _type;
	}
}
