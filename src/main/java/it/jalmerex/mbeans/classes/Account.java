/*
 * Mutable record of one user account. It holds the local and server ids, the phone number and
 * international prefix, the password and whether it is saved, and contact data. It also holds sync
 * and subscription timestamps, in-app payment data, and notification and calendar preferences.
 * Both full constructors fill the identity, contact, date and payment fields, and the second one
 * also sets the local _id. Every other field keeps its Java default (0, null, false) until its
 * setter runs, and no method validates or converts a value.
 */
package it.jalmerex.mbeans.classes;

public class Account {
	/**
	 * Local identifier. It is 0 unless the second constructor or set_id sets it, and it does not
	 * depend on id_user.
	 */
	private int _id;
	private long id_user;				//id dell'utente sul server
	private long telephoneNumber;
	private String pwd;
	private String name;		
	private String email;				
	private String prefixInt;	
	private long lastUpdate;			// data ultima sincronizzazione
	private long lastUpdateContacts;	// data ultima sincronizzazione dei contatti
	private long installationDate;		// data installazione applicazione
	private long firstSubscriptionDate;	// data primo pagamento
	private long expiredDate;			// data di scadenza abbonamento
	private String picture;
	
	/**
	 * notifySound and the three calendar slots start as null, and only their setters assign them.
	 */
	private String notifySound;
	private String calendar1;
	private String calendar2;
	private String calendar3;
	private int calDefault;
	private boolean pwdSaved;
	
	/**
	 * Set only through the constructors' last argument or through setProductId.
	 */
	private String productId;
	
	// subscription payment info
	private String orderId; // order_id
	private String purchaseToken; // purchase_token
	private String subscriptionPrice; // price
	private boolean sentInfoPaymentToServer; // whether order_id & purchase_token were sent to the server
	
	/**
	 * Leaves every field at its default, so callers must fill it through the setters.
	 */
	public Account() {
		
	}
	
	/**
	 * Leaves _id at 0 and leaves the sync timestamps, picture and preferences at their defaults.
	 * The trailing arguments come price first, then product. Passing them the other way round
	 * stores each in the other's field with no error.
	 */
	public Account(long telephoneNumber, long id_user, String pwd, String name, boolean pwdSaved, String prefixInt, String email,
			long expiredDate, long installationDate, long firstSubscriptionDate, String orderId, String purchaseToken, String price,String product) {
		this.telephoneNumber 	= telephoneNumber;
		this.pwd 				= pwd;
		this.name 				= name;
		this.pwdSaved 			= pwdSaved;
		this.prefixInt 			= prefixInt;
		this.email 				= email;
		this.expiredDate 		= expiredDate;
		this.firstSubscriptionDate = firstSubscriptionDate;
		this.installationDate 	= installationDate;
		this.orderId 			= orderId;
		this.purchaseToken 		= purchaseToken;
		this.productId			= product;
		this.subscriptionPrice 	= price;
		this.id_user			= id_user;
	}	
	
	/**
	 * Makes the same assignments as the other full constructor plus _id, so a new field must be
	 * added to both.
	 */
	public Account(int _id, long telephoneNumber, long id_user, String pwd, String name, boolean pwdSaved, String prefixInt, String email,
			long expiredDate, long installationDate, long firstSubscriptionDate, String orderId, String purchaseToken, String price,String product) {
		this._id				= _id;
		this.telephoneNumber 	= telephoneNumber;
		this.pwd 				= pwd;
		this.name 				= name;
		this.pwdSaved 			= pwdSaved;
		this.prefixInt 			= prefixInt;
		this.email 				= email;
		this.expiredDate 		= expiredDate;
		this.firstSubscriptionDate = firstSubscriptionDate;
		this.installationDate 	= installationDate;
		this.orderId 			= orderId;
		this.purchaseToken 		= purchaseToken;
		this.productId			= product;
		this.subscriptionPrice 	= price;
		this.id_user			= id_user;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setNotifySound(String sound) {
		notifySound = sound;
	}

	public void setCalendar1(String calID) {
		calendar1 = calID;
	}

	public void setCalendar2(String calID) {
		calendar2 = calID;
	}
	
	public void setCalendar3(String calID) {
		calendar3 = calID;
	}
	
	/**
	 * Stores the value as given, with no range check.
	 */
	public void setCalDefault(int contatore) {
		calDefault = contatore;
	}
	
	public String getPwd() {
		return this.pwd;
	}

	/**
	 * Returns 0 until setLastUpdate is called, because no constructor sets it.
	 */
	public long getLastUpdate() {
		return this.lastUpdate;
	}

	public String getPicture() {
		return this.picture;
	}

	public String getName() {
		return this.name;
	}
	
	public String getNotifySound() {
		return notifySound;
	}

	public String getCalendar1() {
		return calendar1;
	}

	public String getCalendar2() {
		return calendar2;
	}
	
	public String getCalendar3() {
		return calendar3;
	}
	
	public int getCalDefault() {
		return calDefault;
	}

	public int get_id() {
		return _id;
	}
	
	public void set_id(int _id) {
		this._id = _id;
	}
	
	public long getTelephoneNumber() {
		return telephoneNumber;
	}

	public void setTelephoneNumber(long telephoneNumber) {
		this.telephoneNumber = telephoneNumber;
	}

	/**
	 * Only a stored flag: nothing here clears pwd when it is false.
	 */
	public boolean isPwdSaved() {
		return pwdSaved;
	}

	public void setPwdSaved(boolean pwdSaved) {
		this.pwdSaved = pwdSaved;
	}

	public String getPrefixInt() {
		return prefixInt;
	}

	public void setPrefixInt(String prefixInt) {
		this.prefixInt = prefixInt;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public long getExpiredDate() {
		return expiredDate;
	}

	public void setExpiredDate(long expiredDate) {
		this.expiredDate = expiredDate;
	}
	
	public long getLastUpdateContacts() {
		return lastUpdateContacts;
	}
	
	public void setLastUpdateContacts(long lastUpdateContacts) {
		this.lastUpdateContacts = lastUpdateContacts;
	}

	public long getInstallationDate() {
		return installationDate;
	}

	public void setInstallationDate(long installationDate) {
		this.installationDate = installationDate;
	}

	public long getFirstSubscriptionDate() {
		return firstSubscriptionDate;
	}

	public void setFirstSubscriptionDate(long firstSubscriptionDate) {
		this.firstSubscriptionDate = firstSubscriptionDate;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public void setPurchaseToken(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	/**
	 * False on every construction path until the setter is called, because no constructor assigns
	 * it.
	 */
	public boolean isSentInfoPaymentToServer() {
		return sentInfoPaymentToServer;
	}

	public void setSentInfoPaymentToServer(boolean sentInfoPaymentToServer) {
		this.sentInfoPaymentToServer = sentInfoPaymentToServer;
	}
	/**
	 * The price is kept as the text it was given and is not parsed into a number.
	 */
	public String getSubscriptionPrice() {
		return subscriptionPrice;
	}

	public void setSubscriptionPrice(String price) {
		this.subscriptionPrice = price;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public long getId_user() {
		return id_user;
	}	
	
	public void setId_user(long id_user) {
		this.id_user = id_user;
	}

}
