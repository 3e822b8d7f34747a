/*
 * Serializable holder for one contact or group. It carries a local contact id, an account id, a
 * server user id, display data and list flags. Both full constructors set the same fields and
 * start hide at false, and the second one also sets idContact. isUguale compares a chosen subset
 * of fields, and getTelphoneNumber formats the stored number for display.
 */
package it.jalmerex.mbeans.classes;

import java.io.Serializable;

public class Contact implements Serializable {
	private int idContact;
	private int idAccount;
	private long idUser;
	
	private boolean selected; 		//indica se il contatto è stato selezionato nella lista

	private String name;
	
	private String picture;
	private String email;
	private boolean blocked;
	private boolean isGroup;	
	/**
	 * Reference to another Contact. It is serialised along with this one because Contact is
	 * Serializable.
	 */
	private Contact group;
	
	private String prefixInt;
	
	
	/**
	 * Only stored here, set from the constructors' last argument or its setter.
	 */
	private boolean 	downloadPicture;
	private boolean hide;
	
	private long telephone; // number phone without prefixInt
	
	private boolean isMostUsed;
	
	public Contact() {
	}
	
	/**
	 * Leaves idContact at 0 and leaves prefixInt, selected and isMostUsed at their defaults.
	 */
	public Contact(int idAccount, long idUser, long tel, String name, String picture, String email, boolean blocked, boolean isGroup, Contact group, boolean down) {	
		this.idAccount 			= idAccount;
		this.idUser				= idUser;
		this.name 				= name;
		this.picture 			= picture;
		this.email 				= email;
		this.blocked 			= blocked;
		this.isGroup 			= isGroup;
		this.group 				= group;	
		this.downloadPicture	= down;
		this.hide				= false;
		this.telephone			= tel;
	}
	
	public Contact(int id_contact, int idAccount, long idUser, long tel, String name, String picture, String email, boolean blocked, boolean isGroup, Contact group, boolean down) {	
		this.idContact			= id_contact;
		this.idAccount 			= idAccount;
		this.idUser				= idUser;
		this.name 				= name;
		this.picture 			= picture;
		this.email 				= email;
		this.blocked 			= blocked;
		this.isGroup 			= isGroup;
		this.group 				= group;	
		this.downloadPicture	= down;
		this.hide				= false;
		this.telephone			= tel;
	}
	
	
	public void setIdContact(int idContact) {
		this.idContact = idContact;
	}
	
	public void setIdAccount (int idAccount) {
		this.idAccount = idAccount;
	}
	
	public void setIdUser (long idUser) {
		this.idUser = idUser;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public void setEmail(String email) {
		this.email = email;
	}
	
	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	/**
	 * Sets only the isGroup flag. The group contact reference is changed by setGroupContact.
	 */
	public void setGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}

	public int getIdContact() {
		return this.idContact;
	}

	public String getName() {
		return this.name;
	}

	public String getPicture() {
		return this.picture;
	}

	public String getEmail() {
		return this.email;
	}

	public boolean isBlocked() {
		return this.blocked;
	}
	
	public boolean isGroup() {
		return this.isGroup;
	}
	
	public int getIdAccount() {
		return idAccount;
	}
	
	public long getIdUser() {
		return idUser;
	}
	
	/**
	 * Returns Object's default class-and-hash text, not the name.
	 */
	public String toString() {
		return super.toString();
	}

	public Contact getGroupContact() {
		return this.group;
	}
	
	public void setGroupContact(Contact g) {
		this.group = g;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	/**
	 * Puts '+' in front of the stored number, so 123 gives "+123". prefixInt is not used.
	 */
	public String getTelphoneNumber() {
		return "+" + this.telephone;
	}
	
	/**
	 * Compares idContact, idAccount, idUser, picture, name, blocked and isGroup. Email, telephone,
	 * prefixInt, group and the list flags are ignored. Once result turns false it stays false. Two
	 * strings match when both are null or compareTo gives 0, and one null fails the match. A null
	 * c throws NullPointerException.
	 */
	public boolean isUguale(Contact c) {
		boolean result = true;
		
		if (result && this.idContact == c.idContact)
			result = true;
		else result = false;
		
		if (result && this.idAccount == c.idAccount)
			result = true;
		else result = false;
		
		if (result && this.idUser == c.idUser)
			result = true;
		else result = false;
		
		// When both pictures are null, result is left unchanged, so two contacts without pictures
		// can still match.
		if (this.picture!=null && c.picture!=null) {
			if (result && this.picture.compareTo(c.picture)==0)
				result = true;
			else result = false;
		}else
		if ((this.picture==null && c.picture!=null) || (this.picture!=null && c.picture==null))
			result = false;		
		
		if (this.name!=null && c.name!=null) {
			if (result && this.name.compareTo(c.name)==0)
				result = true;
			else result = false;
		}else
		if ((this.name==null && c.name!=null) || (this.name!=null && c.name==null))
			result = false;
		
		if (result && this.blocked==c.blocked)
			result = true;
		else result = false;
		
		if (result && this.isGroup==c.isGroup)
			result = true;
		else result = false;
		
		return result;
	}

	public String getPrefixInt() {
		return prefixInt;
	}

	public void setPrefixInt(String prefixInt) {
		this.prefixInt = prefixInt;
	}

	public boolean isDownloadPicture() {
		return downloadPicture;
	}

	public void setDownloadPicture(boolean downloadPicture) {
		this.downloadPicture = downloadPicture;
	}
	
	public boolean isHide() {
		return hide;
	}

	public void setHide(boolean hide) {
		this.hide = hide;
	}

	public long getTelephone() {
		return telephone;
	}
	
	
	
	public void setTelephone(long telephone) {
		this.telephone = telephone;
	}

	public boolean isMostUsed() {
		return isMostUsed;
	}

	public void setMostUsed(boolean isMost) {
		this.isMostUsed = isMost;
	}
}
