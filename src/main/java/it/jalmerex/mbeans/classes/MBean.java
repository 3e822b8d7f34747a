package it.jalmerex.mbeans.classes;

import java.util.List;

/**
 * Class MBean
 * The class holds all the information about a general single MBean.
 */
public class MBean {

	/**
	 * The Integer fields are null after the no-arg constructor. The full constructor always fills
	 * them, since it takes primitives.
	 */
	private Integer _id;						//ID of the MBean
	private Integer id_localContact;			//Local contact ID
	/**
	 * Primitive, so it defaults to 0 and is boxed by the getter.
	 */
	private long id_user;						//The ID of the user who created the MBean
	private String title;						//The title of the mbean
	private long time;
	private long from_Data;						//Start date of the MBean
	private long to_Data;						//End date of the MBean
	
	private String note;						//Description of the MBean
	private String location;					//Location of the MBean
	
	private List<Feedback> feedbacks;           //Array of all the mbean related feedbacks
	
	private Integer total;						//Total number of feedbacks
	private Integer totalYes;					//Total number of feedbacks with YES
	private Integer totalNo;					//Total number of feedbacks with NO
	private Integer totalSMS;					//Total number of feedbacks via SMS
	private long lastChange;					//Time of the last change made to the MBean
	
	private boolean detailContactsVisible;
	private boolean detailFeedbackVisible;
	
	private Integer calendarId;                 // Calendar in which the event has been stored
	private Integer eventId;                    // Calendar eventId associated to the MBean

	private String contactName;					//Name of local contact
	
	private boolean sent;						//Indicates whether the MBean has already been sent or not
	
	private int state;							//State in which the MBean is
	
	private String picture;

	private Feedback myFeedback;				//The feedback of the user
	private boolean notifyFeedbackChange;		//Indicates whether the changes in the feedback must be notified
	
	public Feedback getMyFeedback() {
		return myFeedback;
	}

	public void setMyFeedback(Feedback myFeedback) {
		this.myFeedback = myFeedback;
	}

	//////////////////////////////////////////////////////////////////////////////////////
	///////////////// SETTERS
	//////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Modify the MBean time
	 * @param time MBean time
	 */
	public void setTime(long time) {
		this.time = time;
	}



	/**
	 * Modify the MBean title
	 * @param title MBean title
	 */
	public void setTitle(String title) {
		this.title = title;
	}



	/**
	 * Modify the MBean start date
	 * @param from_Data  MBean start date
	 */
	public void setFromData(long from_Data) {
		this.from_Data = from_Data;
	}


	/**
	 * Modify the MBean end date
	 * @param to_Data  MBean end date
	 */
	public void setToData(long to_Data) {
		this.to_Data = to_Data;
	}


	/**
	 * Modify the MBean notes
	 * @param note  MBean notes
	 */
	public void setNote(String note) {
		this.note = note;
	}


	/**
	 * Modify the MBean location
	 * @param location  MBean location
	 */
	public void setLocation(String location) {
		this.location = location;
	}



	public void setFeedbacks(List<Feedback> feedbacks) {
		this.feedbacks = feedbacks;
	}





	public void setTotalYes(Integer totalYes) {
		this.totalYes = totalYes;
	}

	public void setTotalNo(Integer totalNo) {
		this.totalNo = totalNo;
	}


	//////////////////////////////////////////////////////////////////////////////////////
	///////////////// GETTERS
	//////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Return the MBean time
	 */
	public long getTime() {
		return time;
	}


	/**
	 * Return the MBean title
	 */
	public String getTitle() {
		return title;
	}


	/**
	 * Return the MBean start date
	 */
	public long getFromData() {
		return from_Data;
	}


	/**
	 * Return the MBean end date
	 */
	public long getToData() {
		return to_Data;
	}


	/**
	 * Return the MBean notes
	 */
	public String getNote() {
		return note;
	}


	/**
	 * Return the MBean location
	 */
	public String getLocation() {
		return location;
	}



	public List<Feedback> getFeedbacks() {
		return feedbacks;
	}




	public Integer getTotalYes() {
		return totalYes;
	}
	
	public Integer getTotalNo() {
		return totalNo;
	}

	public Integer get_id() {
		return _id;
	}

	public void set_id(Integer _id) {
		this._id = _id;
	}

	public Integer getId_localContact() {
		return id_localContact;
	}

	public void setId_localContact(Integer id_localContact) {
		this.id_localContact = id_localContact;
	}

	/**
	 * Boxes the primitive, so it never returns null.
	 */
	public Long getId_user() {
		return id_user;
	}

	/**
	 * A null argument throws when unboxed into the primitive field.
	 */
	public void setId_user(Long id_user) {
		this.id_user = id_user;
	}

	public Integer getTotal() {
		return total;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}

	public Integer getTotalSMS() {
		return totalSMS;
	}

	public void setTotalSMS(Integer totalSMS) {
		this.totalSMS = totalSMS;
	}

	public long getLastChange() {
		return lastChange;
	}

	public void setLastChange(long lastChange) {
		this.lastChange = lastChange;
	}
	
	public Integer getCalendarId() {
		return calendarId;
	}
	
	public void setCalendarId(Integer calendarId) {
		this.calendarId = calendarId;
	}
	
	public Integer getEventId() {
		return eventId;
	}
	
	public void setEventId(Integer eventId) {
		this.eventId = eventId;
	}
	
	public void setSent(boolean sent) {
		this.sent = sent;
	}
	
	/**
	 * Boxes the primitive field, so it is never null.
	 */
	public Boolean isSent() {
		return sent;
	}

	public void setNotifyFeedbackChange(boolean notify) {
		this.notifyFeedbackChange = notify;
	}

	public Boolean isNotifyFeedbackChange() {
		return notifyFeedbackChange;
	}
	
	public boolean isDetailFeedbackVisible() {
		return detailFeedbackVisible;
	}

	public void setDetailFeedbackVisible(boolean detailFeedbackVisible) {
		this.detailFeedbackVisible = detailFeedbackVisible;
	}
	
	public boolean isDetailContactsVisible() {
		return detailContactsVisible;
	}

	public void setDetailContactsVisible(boolean detailContactsVisible) {
		this.detailContactsVisible = detailContactsVisible;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}
	
	/**
	 * Constructor
	 */
	public MBean(int id, int idLocalContact, long idUser, String title, long time, long fromData, long toData, String note, String location, int total,
			int totalYes, int totalNo, int totalSMS, long lastChange, boolean detailContactVisible, boolean detailFeedbackVisible, int calendarId, int eventId, 
			boolean sent, int state, String picture,  List<Feedback> feedbacks, boolean notifyFeedbackChange) {
		// All int arguments are boxed into the Integer fields, so beans built here have no null
		// ids, counters or calendar ids.
		super();

		this._id = id;
		this.id_localContact = idLocalContact;
		this.id_user = idUser;
		this.title = title;
		this.time = time;
		this.from_Data = fromData;
		this.to_Data = toData;
		this.note = note;
		this.location = location;
		this.total = total;
		this.totalYes = totalYes;
		this.totalNo = totalNo;
		this.totalSMS = totalSMS;
		this.lastChange=lastChange;
		this.detailContactsVisible = detailContactVisible;
		this.detailFeedbackVisible = detailFeedbackVisible;
		this.calendarId = calendarId;
		this.eventId = eventId;
		this.sent = sent;
		this.state = state;
		this.picture = picture;
		this.feedbacks = feedbacks;
		this.notifyFeedbackChange = notifyFeedbackChange;
	}


	/**
	 * Standard constructor
	 */
	public MBean() {

	}
	
	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	/**
	 * Modify the MBean state
	 * @param state MBean state
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * GETTER: return the mbean state
	 * @return state MBean state
	 */
	public int getState() {
		return state;
	}


	/**
	 * Compares field by field. It ignores contactName, feedbacks, myFeedback, both visibility
	 * flags and notifyFeedbackChange.
	 */
	public boolean isUgualeMBean(MBean m){

		Boolean res = true;

		// Any exception, such as a null argument, ends the comparison with false.
		try{

			// Uses equals rather than ==, because == on Integer compares object identity outside
			// the small cached range.
			res = res&&(this._id == null ? m.get_id() == null : this._id.equals(m.get_id()));						//SE SONO UGUALI RESTITUISCE TRUE

			res = res&&(this.id_localContact == null ? m.getId_localContact() == null : this.id_localContact.equals(m.getId_localContact()));							//SE SONO UGUALI RESTITUISCE TRUE

			// getId_user boxes a primitive and never returns null, so only the else branch runs.
			if(m.getId_user()==null){

				res = false;
			}
			else
				res = res&&(this.id_user == m.getId_user());			

			// Two null titles count as equal. One null and one non-null title differ.
			if(this.title != null && m.getTitle() != null)
				res = res&&(this.title.compareTo(m.getTitle())==0);
			else{
				if(this.title == null && m.getTitle() != null || this.title != null && m.getTitle() == null){
					res = false;
				}
			}

			res = res&&(this.time == m.getTime());				//SE SONO UGUALI RESTITUISCE TRUE

			res = res&&(this.from_Data == m.getFromData());	

			res = res&&(this.to_Data == m.getToData());

			if(this.note != null && m.getNote() != null)
				res = res&&(this.note.compareTo(m.getNote())==0);
			else{
				if(this.note == null && m.getNote() != null || this.note != null && m.getNote() == null){
					res = false;
				}
			}


			if(this.location != null && m.getLocation() != null)
			res = res&&(this.location.compareTo(m.getLocation())==0);
			else{
				if(this.location == null && m.getLocation() != null || this.location != null && m.getLocation() == null){
					res = false;
				}
			}

			// A null counter, as the no-arg constructor leaves it, equals only another null.
			res = res&&(this.total == null ? m.getTotal() == null : this.total.equals(m.getTotal()));
			res = res&&(this.totalYes == null ? m.getTotalYes() == null : this.totalYes.equals(m.getTotalYes()));
			res = res&&(this.totalNo == null ? m.getTotalNo() == null : this.totalNo.equals(m.getTotalNo()));
			res = res&&(this.totalSMS == null ? m.getTotalSMS() == null : this.totalSMS.equals(m.getTotalSMS()));

			res = res&&(this.lastChange == m.getLastChange());								//SE SONO UGUALI RESTITUISCE TRUE

			res = res&&(this.calendarId == null ? m.getCalendarId() == null : this.calendarId.equals(m.getCalendarId()));							//SE SONO UGUALI RESTITUISCE TRUE
			res = res&&(this.eventId == null ? m.getEventId() == null : this.eventId.equals(m.getEventId()));							//SE SONO UGUALI RESTITUISCE TRUE
			res = res&&(this.state == m.getState());								//SE SONO UGUALI RESTITUISCE TRUE

			res = res&&(this.sent == m.isSent());								//SE SONO UGUALI RESTITUISCE TRUE


			// Two non-null pictures are compared only while res is still true, which gives the
			// same outcome as the res&& form above.
			if(this.picture != null && m.getPicture() != null){
				if(res){
					if(this.picture.compareTo(m.getPicture())!=0){
						res = false;
					}
				}
			}
			else{
				if(this.picture == null && m.getPicture() != null || this.picture != null && m.getPicture() == null){
					res = false;
				}
			}


		}catch (Exception e) {
			res = false;
		}

		return res;
	}




}
