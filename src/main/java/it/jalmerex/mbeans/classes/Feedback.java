package it.jalmerex.mbeans.classes;

/**
 * Plain data holder for one contact's feedback on an MBean.
 */
public class Feedback {

	/**
	 * The Integer fields stay null until set. id_contact is a primitive and defaults to 0.
	 */
	private Integer _id;							//Id
	private Integer id_mbean;						//Id mbean to whom it refers
	private int id_contact;							//Id contact associated to the feedback
	private Integer feedbackState;					//State of the feedback
	private boolean sent;                           //Notify if the feedback has been sent to the server or not
	private boolean needSms;						//Noifity if the feedback needs a SMS line notification or not
	private String contactName;						//Contact name associated with the feedback
	private boolean selected;						//If the contact belonging to this feedback is selected or not
	/**
	 * Stored as a long, so leading zeros and a leading '+' cannot be kept.
	 */
	private long phoneNumber;						//Notemo che è un intero
	private long id_user_dest;
	private long id_user_source;
	private long time;
	private String note;
	
	
	public Integer get_id() {
		return _id;
	}

	public void set_id(Integer _id) {
		this._id = _id;
	}
	
	public Integer getId_mbean() {
		return id_mbean;
	}

	public void setId_mbean(Integer id_mbean) {
		this.id_mbean = id_mbean;
	}

	public int getId_contact() {
		return id_contact;
	}

	public void setId_contact(int id_contact) {
		this.id_contact = id_contact;
	}

	public Integer getFeedbackState() {
		return feedbackState;
	}

	public void setFeedbackState(Integer feedbackState) {
		this.feedbackState = feedbackState;
	}
	
	public boolean isSent() {
		return sent;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public boolean isNeedSms() {
		return needSms;
	}

	public void setNeedSms(boolean needSms) {
		this.needSms = needSms;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public long getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(long phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public long getId_user_dest() {
		return id_user_dest;
	}

	public void setId_user_dest(long id_user_dest) {
		this.id_user_dest = id_user_dest;
	}

	public long getId_user_source() {
		return id_user_source;
	}

	public void setId_user_source(long id_user_source) {
		this.id_user_source = id_user_source;
	}
	
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
