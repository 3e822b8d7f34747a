package it.jalmerex.mbeans.notify;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.classes.Account;
import it.jalmerex.mbeans.classes.Contact;
import it.jalmerex.mbeans.classes.Feedback;
import it.jalmerex.mbeans.classes.MBean;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.MBeanService;
import it.jalmerex.mbeans.service.Utility;
import it.jalmerex.mbeans.views.MB_Bean_Received;
import it.jalmerex.mbeans.views.MB_Contacts;
import it.jalmerex.mbeans.views.MbeansActivity;

import java.util.ArrayList;

/**
 * Posts one system notification per category and uses the category itself as the notification id.
 * A later post in the same category replaces the earlier one instead of stacking. Ids 0 to 4 are
 * taken by the status values below.
 */
public class NotifyManager {

	// Notification Type
	private static final int SIMPLE_NOTIFICATION_ID = 1;

	// Notification Status: un'unica notifica per ogni tipologia (nuovi,
	// editati ecc...)
	private static int NEW_STATUS = 0;
	/**
	 * These values are used both as the category tag passed to the send methods and as the id
	 * given to NotificationManager.notify, so every value must stay distinct. Any value not listed
	 * here is handled as a deletion by the send methods.
	 */
	private static int EDIT_STATUS = 1;
	private static int DEL_STATUS = 2;
	private static int SMS_STATUS = 3;
	private static int EDIT_FEEDBACK_STATUS = 4;

	// Parameters
	private Context context;
	HelperDB hdb;
	SQLiteDatabase db;
	private NotificationManager mbNotificationManager;

	public NotifyManager(Context context) {
		this.context = context;
		hdb = HelperDB.getInstance(this.context);
		db = HelperDB.getDb(this.context);
		mbNotificationManager = (NotificationManager) this.context
		        .getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Metodi per annullare le notifiche presenti, per tipologia.
	 */

	public void cancelNotification() {
		// SIMPLE_NOTIFICATION_ID is 1, the same id as EDIT_STATUS, so this call also removes the
		// edit notification.
		mbNotificationManager.cancel(SIMPLE_NOTIFICATION_ID);
	}

	public void cancelNotificationNew() {
		mbNotificationManager.cancel(NEW_STATUS);
	}

	public void cancelNotificationEdit() {
		mbNotificationManager.cancel(EDIT_STATUS);
	}

	public void cancelNotificationDel() {
		mbNotificationManager.cancel(DEL_STATUS);
	}

	public void cancelNotificationSMS() {
		mbNotificationManager.cancel(SMS_STATUS);
	}

	public void cancelNotificationFeedbackEdit() {
		mbNotificationManager.cancel(EDIT_FEEDBACK_STATUS);
	}

	/**
	 * Invia le notifiche per gli emBean nuovi, editati, con feedback
	 * modificato ed eliminati. NEW_STATUS = 0; EDIT_STATUS = 1; DEL_STATUS = 2;
	 */

	public void sendNotification() {

		// Lista di nuovi emBean o emBean modificati
		ArrayList<MBean> listBean = Utility
		        .getMBeansToRead(context, hdb, db);

		/**
		 * Differenzio i nuovi emBeans dagli editati e dai feedback modificati:
		 * 1) conto i Bean della lista che sono stati modificati 2) conto i
		 * Bean della lista con feedback modificato.
		 * 
		 * Decido poi se inviare una notifica singola o multipla
		 */
		if (listBean != null && listBean.size() > 0) {
			MBeanService.RefreshPage = true;

			int numBeanModified = 0;
			for (int i = 0; i < listBean.size(); i++) {
				// This count and the one below are computed separately, so one bean can appear in
				// both. The routing methods only check whether they are non-zero. For a single
				// bean the "modified" case wins over the "feedback modified" case.
				if (hdb.getMbeanModifiedInfobyId(listBean.get(i).get_id(), db) != null) {
					numBeanModified = numBeanModified + 1;
				}
			}

			int numFeedbackModified = 0;
			for (int i = 0; i < listBean.size(); i++) {
				if (hdb.getFeedbackModifiedInfobyId(listBean.get(i).get_id(), db) != null) {
					numFeedbackModified = numFeedbackModified + 1;
				}
			}

			// Jelly Bean e successivi
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				// Builder and InboxStyle are used only on API 16 and later. Older releases fall
				// back to the deprecated Notification constructor and setLatestEventInfo.
				notifApiGE16(listBean, numBeanModified, numFeedbackModified);

			} else {
				notifApiLT16(listBean, numBeanModified, numFeedbackModified);
			}
		}

		// Lista di emBeans eliminati
		ArrayList<MBean> listBeanDeleted = Utility
		        .getMBeansToDelete(context, hdb, db);
		if (listBeanDeleted != null) {
			MBeanService.RefreshPage = true;

			// Jelly Bean e successivi
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {

				// Deletions are reported even when the list is empty, because only null is checked
				// here; the routing methods ignore an empty list. RefreshPage is still set to true
				// for an empty list.
				notifApiGE16Delete(listBeanDeleted);
			} else {

				notifApiLT16Delete(listBeanDeleted);
			}
		}

	}

	/**
	 * Questo metodo invia l'avviso di completamento tramite SMS
	 */

	public void sendNotificationCompleteSMS() {

		// Title
		String title = context
		        .getString(R.string.new_bean_complete_SMS_notification);

		String text = context
		        .getString(R.string.new_bean_complete_SMS_specification_notification);

		Intent notificationIntent = new Intent(context, MbeansActivity.class);
		notificationIntent
		        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// Flags are 0, not FLAG_UPDATE_CURRENT. If a PendingIntent with request code 0 already
		// exists for this activity intent, it is reused as it is.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
		        notificationIntent, 0);

		// This is set on a static field while the notification is being built, not when it is
		// tapped. A later notification can overwrite it before the user opens this one.
		MbeansActivity.setSelectedButton(2);

		// Verifica se è stato settato o meno la notifica
		Boolean notificationOnOff = Utility.getFromSharedPrefBool(
		        "NotificationONOFF", "ON", "ON", context);
		Uri noti = Utility.getUriRingtone(context);

		// Sound is attached to the notification only on API 16 and later. On older releases the
		// ringtone is played directly after posting.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {

			Notification notification = new Notification.Builder(context)
			        .setContentTitle(title)
			        .setContentText(text)
			        .setContentIntent(contentIntent)
			        .setSmallIcon(R.drawable.mbeansiconaapp_blu)
			        .build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			if (noti != null && notificationOnOff) {
				notification.sound = noti;
			}
			NotificationManager notifier = (NotificationManager) context
			        .getSystemService(Context.NOTIFICATION_SERVICE);

			notifier.notify(SMS_STATUS, notification);

		} else {
			Notification notification = new Notification(
			        R.drawable.mbeansiconaapp_blu, title,
			        System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(context, title, text,
			        contentIntent);
			mbNotificationManager.notify(SMS_STATUS, notification);
			MBeanService.RefreshPage = true;

			if (noti != null && notificationOnOff) {

				Ringtone r = RingtoneManager.getRingtone(context, noti);
				r.play();

			}
		}
	}

	/**
	 * Questo metodo è usato per le release di android 4.1 e successive, io
	 * differenzio le notifiche nel seguente modo: 1) Più di un bean: invio una
	 * notifica inbox con xx nuovi emBeans o editati 2) Solo un bean: invio la
	 * notifica con il nome del bean e subject rispettivi
	 * 
	 */
	@SuppressLint("NewApi")
	private void notifApiGE16(ArrayList<MBean> listBean,
	        int numBeanModified, int numFeedbackModified) {
		int numBeans = listBean.size(); // numero di bean da leggere
		if (numBeans != 0) {
			if (numBeans > 1) {
				// With two or more beans, the split below happens only if at least one bean is
				// modified or has modified feedback. Otherwise they all go into one "new" inbox
				// notification.
				if (numBeanModified != 0 || numFeedbackModified != 0) {
					/**
					 * divido i bean in modificati, con feedback modificato e
					 * nuovi; per ogni tipologia invio una notifica singola se
					 * c'è un solo bean, altrimenti una notifica multipla.
					 * Invio prima i modificati, poi i feedback modificati e
					 * infine i nuovi
					 */

					ArrayList<MBean> listBeanModified = new ArrayList<MBean>();
					ArrayList<MBean> listBeanNew = new ArrayList<MBean>();
					ArrayList<MBean> listBeanFeedbackModified = new ArrayList<MBean>();

					// A bean that is both modified and has modified feedback goes only into the
					// modified list. This makes each bean land in exactly one list. Example: three
					// beans, where A is modified, B has modified feedback and C is neither, give
					// three separate single notifications with ids 1, 4 and 0.
					for (int i = 0; i < listBean.size(); i++) {
						if (hdb.getMbeanModifiedInfobyId(listBean.get(i).get_id(), db) != null) {
							listBeanModified.add(listBean.get(i));
						} else {
							if (hdb.getFeedbackModifiedInfobyId(listBean.get(i).get_id(), db) != null) {
								listBeanFeedbackModified.add(listBean.get(i));
							} else {
								listBeanNew.add(listBean.get(i));
							}
						}
					}

					// Beans Modificati
					if (listBeanModified.size() == 1) {
						sendBasicNotification(listBeanModified.get(0), EDIT_STATUS);
					}
					if (listBeanModified.size() > 1) {
						// più di uno
						sendInboxStyleNotification(listBeanModified,
						        EDIT_STATUS);
					}

					// Feedback modificati
					if (listBeanFeedbackModified.size() == 1) {
						sendBasicNotification(listBeanFeedbackModified.get(0), EDIT_FEEDBACK_STATUS);
					}
					if (listBeanFeedbackModified.size() > 1) {
						// più di uno
						sendInboxStyleNotification(listBeanFeedbackModified,
						        EDIT_FEEDBACK_STATUS);
					}

					// Beans nuovi
					if (listBeanNew.size() == 1) {
						sendBasicNotification(listBeanNew.get(0), NEW_STATUS);
					}

					if (listBeanNew.size() > 1) {
						// più di uno
						sendInboxStyleNotification(listBeanNew, NEW_STATUS);
					}

				} else {
					// Every bean here is new, so the whole list becomes one inbox notification
					// under NEW_STATUS.
					sendInboxStyleNotification(listBean, NEW_STATUS);
				}

			}

			else {
				/** SE ARRIVA SOLO UN NUOVO emBean O BEAN SOLO MODIFICATO */
				MBean mbean = listBean.get(0);

				// Priority for a single bean is: modified, then feedback modified, then new. This
				// matches the order used when splitting the list.
				if (numBeanModified > 0) {
					sendBasicNotification(mbean, EDIT_STATUS);
				} else {
					if (numFeedbackModified > 0) {
						sendBasicNotification(mbean, EDIT_FEEDBACK_STATUS);
					} else {
						sendBasicNotification(mbean, NEW_STATUS);
					}
				}

			}

		}
	}

	/**
	 * Questo metodo è usato per le release precedenti ad android 4.1
	 */
	private void notifApiLT16(ArrayList<MBean> listBean,
	        int numBeanModified, int numFeedbackModified) {

		int numBeans = listBean.size(); // numero di emBean da leggere

		if (numBeans != 0) {
			if (numBeans > 1) {

				if (numBeanModified != 0 || numFeedbackModified != 0) {

					// >1
					// e di cui almeno uno è modificato

					/**
					 * divido i bean in modificati, con feedback modificato e
					 * nuovi; per ogni tipologia invio una notifica singola se
					 * c'è un solo bean, altrimenti una notifica multipla.
					 * Invio prima i modificati, poi i feedback modificati e
					 * infine i nuovi
					 */

					ArrayList<MBean> listBeanModified = new ArrayList<MBean>();
					ArrayList<MBean> listBeanNew = new ArrayList<MBean>();
					ArrayList<MBean> listBeanFeedbackModified = new ArrayList<MBean>();

					// This repeats the same split as the API 16+ path, so both paths send the same
					// categories and ids.
					for (int i = 0; i < listBean.size(); i++) {
						if (hdb.getMbeanModifiedInfobyId(listBean.get(i).get_id(), db) != null) {
							listBeanModified.add(listBean.get(i));
						} else {
							if (hdb.getFeedbackModifiedInfobyId(listBean.get(i).get_id(), db) != null) {
								listBeanFeedbackModified.add(listBean.get(i));
							} else {
								listBeanNew.add(listBean.get(i));
							}
						}
					}

					// Beans Modificati
					if (listBeanModified.size() == 1) {
						notifApiLT16Single(listBeanModified.get(0), EDIT_STATUS);
					}
					if (listBeanModified.size() > 1) {
						// più di uno
						notifApiLT16Multi(listBeanModified, EDIT_STATUS);
					}

					// FEEDBACK modificati
					if (listBeanFeedbackModified.size() == 1) {
						notifApiLT16Single(listBeanFeedbackModified.get(0), EDIT_FEEDBACK_STATUS);
					}
					if (listBeanFeedbackModified.size() > 1) {
						// più di uno
						notifApiLT16Multi(listBeanFeedbackModified,
						        EDIT_FEEDBACK_STATUS);
					}

					// Beans nuovi
					if (listBeanNew.size() == 1) {
						notifApiLT16Single(listBeanNew.get(0), NEW_STATUS);
					}

					if (listBeanNew.size() > 1) {
						// più di uno
						notifApiLT16Multi(listBeanNew, NEW_STATUS);
					}

				} else { // tutti nuovi
					notifApiLT16Multi(listBean, NEW_STATUS);
				}

			} else {
				/** un solo emBean */
				MBean mbean = listBean.get(0);

				if (numBeanModified > 0) {
					notifApiLT16Single(mbean, EDIT_STATUS);
				} else {
					if (numFeedbackModified > 0) {
						notifApiLT16Single(mbean, EDIT_FEEDBACK_STATUS);
					} else {
						notifApiLT16Single(mbean, NEW_STATUS);
					}

				}

			}
		}
	}

	/**
	 * metodo legacy per le API precedenti alla 16, usato per una singola
	 * notifica del tipo mittente: titolo.
	 * 
	 */
	public void notifApiLT16Single(MBean mbean, int tipo) {

		// Title
		String title;

		// Titolo notifica
		if (tipo == EDIT_STATUS) {
			title = context.getString(R.string.new_bean_notification__modified);
		} else if (tipo == EDIT_FEEDBACK_STATUS) {
			title = context
			        .getString(R.string.new_bean_notification_feedback_modified);
		} else if (tipo == NEW_STATUS) {
			title = context.getString(R.string.new_bean_notification);
		} else {
			title = context.getString(R.string.del_bean_notification);
		}

		// Baloon Text
		// Title del bean e mittente
		String text = mbean.getContactName() + ": " + mbean.getTitle();

		// Notification
		Notification notification = new Notification(
		        R.drawable.mbeansiconaapp_blu, title, System.currentTimeMillis());

		// FLAG_AUTO_CANCEL - The notification should be canceled when it is
		// clicked by the user
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Number of messages pending
		notification.number = 1;

		// Only DEL_STATUS and EDIT_FEEDBACK_STATUS get their own targets. Every other status,
		// including EDIT_STATUS, opens the received-bean view.
		Intent intent = null;
		int id_Bean = mbean.get_id();

		if (tipo == DEL_STATUS) {

			// This chain assumes an account, its contact and a feedback row all exist for the
			// deleted bean. A null result at any step throws here.
			Account myAccount = hdb.getActualAccountInfo(context, db);

			Contact myContact = hdb.getContactInfoByIdUser(db, myAccount.getId_user(),
			        myAccount.get_id());

			Feedback f = hdb.getFeedbackInfoByIdMbeanIdContact(id_Bean,
			        myContact.getIdContact(), db);

			// Scelgo il pulsante in base allo stato del feedback
			if (f.getFeedbackState() == 0) {
				MbeansActivity.setSelectedButton(2);
			} else {
				if (f.getFeedbackState() == 1) {
					MbeansActivity.setSelectedButton(3);
				} else {
					MbeansActivity.setSelectedButton(1);
				}
			}

			intent = new Intent(context, MbeansActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		} else {
			// Intent
			if (tipo == EDIT_FEEDBACK_STATUS) {
				intent = new Intent(context, MB_Contacts.class);
				intent.putExtra("ID", id_Bean);
				intent.putExtra("feedback_modified", true);
				// The static filter value 4 is set when the notification is built, so it also
				// affects MB_Contacts if it is opened another way before the tap.
				MB_Contacts.mfeedbackFilter = 4;
			} else {
				intent = new Intent(context, MB_Bean_Received.class);
				intent.putExtra("id_mbean_notification", id_Bean);
			}
		}

		// PendingIntent
		PendingIntent contentIntent = PendingIntent.getActivity(context, tipo,
		        intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Metodo legacy
		notification.setLatestEventInfo(context, title, text, contentIntent);

		// Send the notification, con l'id dello stato
		if (tipo == EDIT_STATUS) {
			mbNotificationManager.notify(EDIT_STATUS, notification);
		} else if (tipo == EDIT_FEEDBACK_STATUS) {
			mbNotificationManager.notify(EDIT_FEEDBACK_STATUS, notification);
		} else if (tipo == NEW_STATUS) {
			mbNotificationManager.notify(NEW_STATUS, notification);
		} else {
			mbNotificationManager.notify(DEL_STATUS, notification);
		}

		// Verifica se è stato settato o meno la notifica
		Boolean notificationOnOff = Utility.getFromSharedPrefBool(
		        "NotificationONOFF", "ON", "ON", context);

		Uri noti = Utility.getUriRingtone(context);
		// The sound plays whenever the preference is on and a ringtone URI is available. Several
		// single posts in one pass play it once per post.
		if (noti != null && notificationOnOff) {

			Ringtone r = RingtoneManager.getRingtone(context, noti);
			r.play();

		}

	}

	/**
	 * metodo legacy per le API precedenti alla 16, usato per notifiche
	 * multiple.
	 * 
	 */
	public void notifApiLT16Multi(ArrayList<MBean> listBean, int tipo) {

		// Titolo notifica e testo
		String title;
		String text;

		if (tipo == EDIT_STATUS) {
			title = context
			        .getString(R.string.new_bean_multi_notification_modified);
			// Edit and feedback-edit share the "variation" text and differ only in title. Example:
			// 3 beans gives "3 " followed by that string.
			text = listBean.size()
			        + " "
			        + context
			                .getString(R.string.new_beans_notification_variation);
		} else if (tipo == EDIT_FEEDBACK_STATUS) {
			title = context
			        .getString(R.string.new_bean_multi_notification_feedback_modified);
			text = listBean.size()
			        + " "
			        + context
			                .getString(R.string.new_beans_notification_variation);
		} else if (tipo == NEW_STATUS) {
			title = context.getString(R.string.new_bean_multi_notification);
			text = listBean.size() + " "
			        + context.getString(R.string.new_beans_notification);
		} else {
			title = context.getString(R.string.del_bean_multi_notification);
			text = listBean.size() + " "
			        + context.getString(R.string.del_beans_notification);
		}

		// Notification
		Notification notification = new Notification(
		        R.drawable.mbeansiconaapp_blu, title, System.currentTimeMillis());

		// FLAG_AUTO_CANCEL - The notification should be canceled when it is
		// clicked by the user
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Number of messages pending
		notification.number = listBean.size();

		// A multi notification always opens the main activity on button 1, whatever the category.
		MbeansActivity.setSelectedButton(1);

		// Intent
		Intent intent = new Intent(context, MbeansActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// PendingIntent
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
		        intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Metodo legacy
		notification.setLatestEventInfo(context, title, text, contentIntent);

		// Send the notification, con l'id dello stato
		if (tipo == EDIT_STATUS) {
			mbNotificationManager.notify(EDIT_STATUS, notification);
		} else if (tipo == EDIT_FEEDBACK_STATUS) {
			mbNotificationManager.notify(EDIT_FEEDBACK_STATUS, notification);
		} else if (tipo == NEW_STATUS) {
			mbNotificationManager.notify(NEW_STATUS, notification);
		} else {
			mbNotificationManager.notify(DEL_STATUS, notification);
		}

		// Verifica se è stato settato o meno la notifica
		Boolean notificationOnOff = Utility.getFromSharedPrefBool(
		        "NotificationONOFF", "ON", "ON", context);

		Uri noti = Utility.getUriRingtone(context);
		if (noti != null && notificationOnOff) {

			Ringtone r = RingtoneManager.getRingtone(context, noti);
			r.play();

		}
	}

	/**
	 * Metodo per Android 4.1 (Jelly Bean) Basic Notification
	 * 
	 * @param mbean
	 * @param tipo
	 */

	public void sendBasicNotification(MBean mbean, int tipo) {

		// Titolo notifica e testo
		String title;

		// Titolo notifica
		if (tipo == EDIT_STATUS) {
			title = context.getString(R.string.new_bean_notification__modified);
		} else if (tipo == EDIT_FEEDBACK_STATUS) {
			title = context
			        .getString(R.string.new_bean_notification_feedback_modified);
		} else if (tipo == NEW_STATUS) {
			title = context.getString(R.string.new_bean_notification);
		} else {
			title = context.getString(R.string.del_bean_notification);
		}

		// Baloon Text
		// Title del bean e mittente
		String text = mbean.getContactName() + ": " + mbean.getTitle();
		Notification notification;
		Intent intent = null;
		int id_Bean = mbean.get_id();

		if (tipo == DEL_STATUS) {

			Account myAccount = hdb.getActualAccountInfo(context, db);

			Contact myContact = hdb.getContactInfoByIdUser(db, myAccount.getId_user(),
			        myAccount.get_id());

			Feedback f = hdb.getFeedbackInfoByIdMbeanIdContact(id_Bean,
			        myContact.getIdContact(), db);

			// Scelgo il pulsante in base allo stato del feedback
			if (f.getFeedbackState() == 0) {
				MbeansActivity.setSelectedButton(2);
			} else {
				if (f.getFeedbackState() == 1) {
					MbeansActivity.setSelectedButton(3);
				} else {
					MbeansActivity.setSelectedButton(1);
				}
			}

			intent = new Intent(context, MbeansActivity.class);
			// This extra is always 1, independent of the button picked above from the feedback
			// state.
			intent.putExtra("SelectedButton", 1);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		} else {
			if (tipo == EDIT_FEEDBACK_STATUS) {
				intent = new Intent(context, MB_Contacts.class);
				intent.putExtra("ID", id_Bean);
				intent.putExtra("feedback_modified", true);
				MB_Contacts.mfeedbackFilter = 4;
			} else {
				intent = new Intent(context, MB_Bean_Received.class);
				intent.putExtra("id_mbean_notification", id_Bean);
			}
		}

		// PendingIntent
		PendingIntent contentIntent = PendingIntent.getActivity(context, tipo,
		        intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// setSmallIcon is required. Posting a notification built without an icon fails.
		notification = new Notification.Builder(this.context)
		        .setContentTitle(title)
		        .setContentText(text)
		        .setContentIntent(contentIntent)
		        .setSmallIcon(R.drawable.mbeansiconaapp_blu)
		        .build();

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Flags and defaults are OR-ed after build() so values set by the builder are kept.
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		// Number of messages pending
		notification.number = 1;

		// Verifica se è stato settato o meno la notifica
		Boolean notificationOnOff = Utility.getFromSharedPrefBool(
		        "NotificationONOFF", "ON", "ON", context);
		Uri noti = Utility.getUriRingtone(context);

		if (noti != null && notificationOnOff) {
			notification.sound = noti;
		}

		NotificationManager notifier = (NotificationManager) context
		        .getSystemService(Context.NOTIFICATION_SERVICE);

		// Send the notification, con l'id dello stato
		if (tipo == EDIT_STATUS) {
			notifier.notify(EDIT_STATUS, notification);
		} else if (tipo == EDIT_FEEDBACK_STATUS) {
			notifier.notify(EDIT_FEEDBACK_STATUS, notification);
		} else if (tipo == NEW_STATUS) {
			notifier.notify(NEW_STATUS, notification);
		} else {
			notifier.notify(DEL_STATUS, notification);
		}

	}

	/**
	 * Metodo per Android 4.1 (Jelly Bean) Inbox Style
	 * 
	 * @param listBean
	 * @param tipo
	 */

	public void sendInboxStyleNotification(ArrayList<MBean> listBean, int tipo) {

		Notification notification;

		MbeansActivity.setSelectedButton(1);

		Intent notificationIntent = new Intent(context, MbeansActivity.class);
		notificationIntent
		        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Flags are 0 here as well, unlike the single-bean path, so an existing matching
		// PendingIntent is reused without updating its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
		        notificationIntent, 0);

		String title, text;

		if (tipo == EDIT_STATUS) {
			title = context
			        .getString(R.string.new_bean_multi_notification_modified);
			text = listBean.size()
			        + " "
			        + context
			                .getString(R.string.new_beans_notification_variation);
		} else if (tipo == EDIT_FEEDBACK_STATUS) {
			title = context
			        .getString(R.string.new_bean_multi_notification_feedback_modified);
			text = listBean.size()
			        + " "
			        + context
			                .getString(R.string.new_beans_notification_variation);
		} else if (tipo == NEW_STATUS) {
			title = context.getString(R.string.new_bean_multi_notification);
			text = listBean.size() + " "
			        + context.getString(R.string.new_beans_notification);
		} else {
			title = context.getString(R.string.del_bean_multi_notification);
			text = listBean.size() + " "
			        + context.getString(R.string.del_beans_notification);
		}

		Notification.Builder builder = new Notification.Builder(context)
		        .setContentTitle(title).setContentText(text)
		        .setContentIntent(contentIntent)
		        .setSmallIcon(R.drawable.mbeansiconaapp_blu);

		Notification.InboxStyle nib = new Notification.InboxStyle(builder);

		// Al massimo 5 righe, le altre nel sommario
		if (listBean.size() > 5) {
			for (int i = 0; i < 5; i++) {
				nib.addLine(listBean.get(i).getContactName() + ": "
				        + listBean.get(i).getTitle());
			}
			nib.setSummaryText("+ "
			        + (listBean.size() - 5)
			        + " "
			        + context
			                .getString(R.string.new_beans_more_notification));
		} else {
			for (int i = 0; i < listBean.size(); i++) {
				nib.addLine(listBean.get(i).getContactName() + ": "
				        + listBean.get(i).getTitle());
			}
			// With five beans or fewer, the summary is set to empty so no count line appears.
			nib.setSummaryText("");
		}

		notification = nib.build();

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// number is the full list size, not the count of visible lines. Example: 8 beans gives
		// number 8.
		notification.number = listBean.size(); // Number of messages pending
		notification.defaults |= Notification.DEFAULT_LIGHTS;

		// Verifica se è stato settato o meno la notifica
		Boolean notificationOnOff = Utility.getFromSharedPrefBool(
		        "NotificationONOFF", "ON", "ON", context);
		Uri noti = Utility.getUriRingtone(context);
		if (noti != null && notificationOnOff) {
			notification.sound = noti;
		}
		NotificationManager notifier = (NotificationManager) context
		        .getSystemService(Context.NOTIFICATION_SERVICE);

		if (tipo == EDIT_STATUS) {
			notifier.notify(EDIT_STATUS, notification);
		} else if (tipo == EDIT_FEEDBACK_STATUS) {
			notifier.notify(EDIT_FEEDBACK_STATUS, notification);
		} else if (tipo == NEW_STATUS) {
			notifier.notify(NEW_STATUS, notification);
		} else {
			notifier.notify(DEL_STATUS, notification);
		}
	}

	/**
	 * Notifiche di eliminazione per android 4.1 e successivi: 1) Più di un
	 * bean: invio una notifica inbox 2) Solo un bean: invio la notifica con il
	 * nome del bean e subject rispettivi
	 * 
	 */
	@SuppressLint("NewApi")
	private void notifApiGE16Delete(ArrayList<MBean> listBean) {

		int numBeans = listBean.size(); // numero di bean eliminati

		// An empty list posts nothing. Exactly one bean takes the basic path, which also looks up
		// its feedback to choose the button.
		if (numBeans != 0) {
			if (numBeans > 1) {
				sendInboxStyleNotification(listBean, DEL_STATUS);
			} else {
				/** SE È STATO ELIMINATO UN SOLO emBean */
				sendBasicNotification(listBean.get(0), DEL_STATUS);

			}

		}
	}

	/**
	 * Notifiche di eliminazione per le API precedenti alla 16.
	 * 
	 * @param listBean
	 */
	private void notifApiLT16Delete(ArrayList<MBean> listBean) {

		int numBeans = listBean.size(); // numero di bean eliminati

		// Same rule as on API 16+: an empty list posts nothing and one bean uses the single form.
		if (numBeans != 0) {
			if (numBeans > 1) {
				notifApiLT16Multi(listBean, DEL_STATUS);
			} else {
				/** SE È STATO ELIMINATO UN SOLO emBean */
				notifApiLT16Single(listBean.get(0), DEL_STATUS);

			}

		}
	}
}
