/*
 * Shows the user's beans in one of three lists (postponed, accepted, refused) on a single list
 * view. The user switches lists with tab buttons or horizontal swipes, and the scroll position is
 * kept across reloads. onCreate reads the account id and database handles and wires the
 * more-button, logo and pager. onStart and refresh load the three lists through
 * Utility.getMbeansList and redisplay the tab in selectedButton, and addMbeanListToListView turns
 * a list into adapter rows with pie charts. Static flags and MBeanService fields decide whether a
 * list is trimmed to numMaxVis, grown page by page or reloaded, while statoActivity lets refresh
 * rebuild an open context menu or delete dialog.
 */
package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.classes.Account;
import it.jalmerex.mbeans.classes.ExtendedSimpleAdapter;
import it.jalmerex.mbeans.classes.HorizontalPager;
import it.jalmerex.mbeans.classes.MBean;
import it.jalmerex.mbeans.classes.MBeansActivityRefresher;
import it.jalmerex.mbeans.classes.PieChart;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.pulltorefreshlistview.LoadMoreListView;
import it.jalmerex.mbeans.service.AligningService;
import it.jalmerex.mbeans.service.MBeanService;
import it.jalmerex.mbeans.service.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;


/**
 * refresh overrides the parent's hook and calls super.refresh only after the visible list has been
 * rebuilt.
 */
public class MbeansActivity extends MBeansActivityRefresher {

	/**
	 * Long date format for the header, set once in onCreate to the current date.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat(
			"dd MMMM yyyy");
	private static final SimpleDateFormat sdf2 = new SimpleDateFormat(
			"dd/MM/yyyy");

	/**
	 * Rebuilt on each tab display; restorePositionWatchingList and onCreateContextMenu read its
	 * count and rows, so a list must have been displayed before they run.
	 */
	private static ExtendedSimpleAdapter adapter;

	private static Context context;

	/**
	 * Server id of the current user, 0 when preferences hold none; compared with each bean's
	 * id_user to tell own beans from received ones.
	 */
	private static long idUserCurrentAccount;
	private static SharedPreferences settings;
	public static HelperDB hdb;
	public static SQLiteDatabase db;
	private static Account current_account;

	private static ImageView colorBar;
	/**
	 * 1 postponed, 2 accepted, 3 refused; the display switches treat any other value as postponed,
	 * while the swipe handlers match no case for it.
	 */
	public static int selectedButton;

	/**
	 * 0 idle, 1 while a row's context menu is open, 2 while a delete confirmation is pending;
	 * refresh reads it to rebuild the menu or reshow the dialog.
	 */
	private static int statoActivity;

	/**
	 * Each list is passed back into Utility.getMbeansList and trimmed in place by
	 * addMbeanListToListView and reduceItemListSelected, so its size is the number of rows
	 * currently loaded.
	 */
	public static List<MBean> mbeansListOk;
	public static List<MBean> mbeansListNo;
	public static List<MBean> mbeansListPostponed;

	/**
	 * Bean of the long-pressed row, reread from the database; the menu actions and the delete
	 * dialog act on it.
	 */
	private static MBean mbeanSelected;
	private static int id_selected_bean;
	private static int position_selected_bean;

	public static Activity thisActivity;
	private static TextView tvDate;

	/**
	 * Kept so refresh can clear and rebuild an open context menu with the same arguments.
	 */
	private static ContextMenu contextMenu;
	private static ContextMenu.ContextMenuInfo contextMenuInfo;
	private static View viewMenu;

	private static AlertDialog alertMex;

	public static ProgressBar progressBar = null;

	/**
	 * First visible row index and its pixel offset, saved before a reload and restored after it.
	 */
	public static int indexWatchinList = 0;
	public static int topWatchinList = 0;

	private static boolean calledByOnResume = false; // vale true solo quando è
														// chiamata da
														// onResume()

	public static int countMbeansListSelected; // contiene il numero di beans
												// della lista attualmente
												// visualizzata

	public static boolean resetCountItemInListView = true; // true = azzera il
															// conteggio della
															// visualizzazione
															// delle risorse in
															// lista

	public static boolean eseguiCountItemInListView = true; // true = quando si
															// clicca pulsante
															// aggiungi
															// risorse in fondo
															// pagina,
															// incrementa il
															// conteggio della
															// visualizzazione

	private static int numMaxVis = Utility.maxNumBeanToVisPhone; // numero di istanze volute in lista
	/**
	 * Same view as listViewPull, both found by R.id.llistViewMbeans; this reference serves
	 * position save and restore and context menu registration.
	 */
	private static ListView listView;

	/**
	 * Holds the more-button; LoadMoreDataTask clicks it from code when the list end is reached.
	 */
	private static View footerListView;

	ViewFlipper page;
	Animation animFlipInForeward;
	Animation animFlipOutForeward;

	Animation animFlipInBackward;
	Animation animFlipOutBackward;

	HorizontalPager mPager;
	private LoadMoreListView listViewPull;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mbeans);

		// A new instance starts at the top rather than at a position saved by an earlier one.
		indexWatchinList = 0;
		topWatchinList = 0;

		context = this;

		// recupero dagli SharedPreferences l'id dell'utente sul server
		String PREFS_NAME = "MyPrefsFile";
		settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		idUserCurrentAccount = settings.getLong("IdUserOnServer", 0);

		getIntent();

		hdb = HelperDB.getInstance(this);
		db = Utility.openDataBase(this);
		current_account = Utility.getCurrentAccount(this, hdb, db);

		// Page size: tablets load up to maxNumBeanToVisTablet beans per list before paging, phones
		// maxNumBeanToVisPhone.
		if (Utility.isTablet(this)) {
			numMaxVis = Utility.maxNumBeanToVisTablet;
		} else {
			numMaxVis = Utility.maxNumBeanToVisPhone;
		}

		colorBar = ((ImageView) findViewById(R.id.ivColorBar));

		// With the lists null, the first LoadListMbeans call in onStart starts from no previous
		// list.
		mbeansListOk = null;
		mbeansListNo = null;
		mbeansListPostponed = null;
		listView = ((ListView) findViewById(R.id.llistViewMbeans));
		footerListView = View.inflate(MbeansActivity.this,
				R.layout.footer_list_mbeans, null);
		Button btnMore = (Button) footerListView.findViewById(R.id.next);
		// Pages more beans into the shown list: saves position, asks Utility.getMbeansList with
		// refresh false, redisplays the tab untrimmed, then compares sizes to see whether anything
		// was added.
		btnMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				savePositionWatchingList();
				resetCountItemInListView = false; // evita che la lista
													// venga ridotta a
													// numMaxVis

				int numOld;
				int numNew;

				switch (selectedButton) {
				case 1: // bean sospesi
					numOld = mbeansListPostponed.size();
					mbeansListPostponed = Utility.getMbeansList(false, true,
							false, true, hdb, db, v.getContext(),
							mbeansListPostponed, false);
					numNew = mbeansListPostponed.size();
					postponedMbeansClick(getCurrentFocus());
					break;
				case 2: // beans confermati
					numOld = mbeansListOk.size();
					mbeansListOk = Utility.getMbeansList(true, false, false,
							true, hdb, db, v.getContext(), mbeansListOk, false);
					numNew = mbeansListOk.size();
					acceptedMbeansClick(getCurrentFocus());
					break;
				case 3: // beans non confermati
					numOld = mbeansListNo.size();
					mbeansListNo = Utility.getMbeansList(false, false, true,
							true, hdb, db, v.getContext(), mbeansListNo, false);
					numNew = mbeansListNo.size();
					refusedMbeansClick(getCurrentFocus());
					break;
				default:
					numOld = mbeansListPostponed.size();
					mbeansListPostponed = Utility.getMbeansList(false, true,
							false, true, hdb, db, v.getContext(),
							mbeansListPostponed, false);
					numNew = mbeansListPostponed.size();
					postponedMbeansClick(getCurrentFocus());
					break;
				}

				// Example with numMaxVis 20: 20 postponed beans before and 20 after means nothing
				// new, so the toast shows and paging stops; 30 after shows the footer again.
				if (numNew == numOld) {
					Toast toast = Toast.makeText(v.getContext(),
							R.string.noMoreBean, Toast.LENGTH_LONG);
					toast.show();
					eseguiCountItemInListView = false; // se non ci sono più
														// risorse la volta
														// successiva non deve
														// contare
					listViewPull.hideFooter();
					// Points the saved index at the last row so the restore scrolls to the end of
					// the list.
					indexWatchinList = adapter.getCount() - 1;
					restorePositionWatchingList();
				} else {
					listViewPull.showFooter();
					restorePositionWatchingList();
				}

			}
		});

		ImageButton imgLogo = ((ImageButton) findViewById(R.id.ImageButton1));

		// Same steps as the refreshMb menu item: trim the shown list to numMaxVis, then start a
		// forced AligningService run.
		imgLogo.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Toast toast = Toast.makeText(v.getContext(),
						R.string.update_data, Toast.LENGTH_LONG);
				toast.show();
				// faccio vedere la sola lista selezionata
				reduceItemListSelected();

				// eseguo Il servizio
				// in questo caso sarebbe forzato
				if (MBeanService.TotRefreshRequest == 0) {
					// The counter goes to 1 before the service starts, so further taps start
					// nothing until it is back to 0.
					MBeanService.TotRefreshRequest = 1;
					final Intent serviceIntent = new Intent(
							getApplicationContext(), AligningService.class);
					serviceIntent.putExtra("forced", true);
					getApplicationContext().startService(serviceIntent);
				}

			}

		});

		// Static so the static stopProgressBar can hide it.
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);

		// Used as the context passed to Utility.deleteMbean from the dialog.
		thisActivity = this;

		tvDate = (TextView) findViewById(R.id.tvDate1);
		Date d = new Date();
		tvDate.setText(sdf.format(d));

		page = (ViewFlipper) findViewById(R.id.flipper);
		// Forward and backward transitions use the same fade animations.
		animFlipInForeward = AnimationUtils.loadAnimation(this, R.anim.fadein);
		animFlipOutForeward = AnimationUtils
				.loadAnimation(this, R.anim.fadeout);

		animFlipInBackward = AnimationUtils.loadAnimation(this, R.anim.fadein);
		animFlipOutBackward = AnimationUtils
				.loadAnimation(this, R.anim.fadeout);

		mPager = (HorizontalPager) findViewById(R.id.horizontal_pager);
		mPager.setOnScreenSwitchListener(onScreenSwitchListener);
		mPager.setModalityEasy(true);

		listViewPull = (LoadMoreListView) findViewById(R.id.llistViewMbeans);
		// Reaching the list end starts LoadMoreDataTask, which clicks the more-button after a
		// short pause.
		listViewPull.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			public void onLoadMore() {

				new LoadMoreDataTask().execute();
			}
		});

	}

	// ignora il prossimo cambio di schermata dopo un cambio di orientazione
	private boolean NEGATESWITCH = false;

	/**
	 * Screen -1 counts as a right swipe, any other value as left; the first event after a rotation
	 * is dropped because onConfigurationChanged sets NEGATESWITCH.
	 */
	private final HorizontalPager.OnScreenSwitchListener onScreenSwitchListener = new HorizontalPager.OnScreenSwitchListener() {

		@Override
		public void onScreenSwitched(int screen) {
			if (!NEGATESWITCH) {
				if (screen == -1) {
					SwipeRight();
				} else {
					SwipeLeft();
				}
			} else
				NEGATESWITCH = false;

		}
	};

	/**
	 * Right swipe cycles backward: postponed to refused, accepted to postponed, refused to
	 * accepted; the flipper steps back even when no case matches.
	 */
	private void SwipeRight() {

		switch (selectedButton) {
		case 1: // da quelli sospesi a quelli rifiutati
			refusedMbeansClick(getCurrentFocus());
			break;
		case 2: // da quelli confermati a quelli sospesi
			postponedMbeansClick(getCurrentFocus());
			break;
		case 3: // da quelli rifiutati a quelli confermati
			acceptedMbeansClick(getCurrentFocus());
			break;

		}

		page.setInAnimation(animFlipInBackward);
		page.showPrevious();
	}

	/**
	 * Left swipe cycles forward: postponed to accepted, accepted to refused, refused to postponed.
	 */
	private void SwipeLeft() {

		switch (selectedButton) {
		case 1: // da quelli sospesi a quelli confermati
			acceptedMbeansClick(getCurrentFocus());
			break;
		case 2: // da quelli confermati a quelli rifiutati
			refusedMbeansClick(getCurrentFocus());
			break;
		case 3: // da quelli rifiutati a quelli sospesi
			postponedMbeansClick(getCurrentFocus());
			break;
		}

		page.setInAnimation(animFlipInForeward);
		page.showNext();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		NEGATESWITCH = true;
		// caso ruoto il device quindi non voglio sia visto come swipe
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so back opens MB_MainPage instead of finishing here;
		// the state returns to 0 so no menu or dialog is rebuilt.
		statoActivity = 0;

		Intent startPage = new Intent(context, MB_MainPage.class);

		startActivity(startPage);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reopens only when the static handle has been cleared; onStart already opened it on a
		// normal start.
		if (db == null) {
			hdb = HelperDB.getInstance(this);
			db = Utility.openDataBase(this);
		}

		// Tells refresh to skip saving the position and to reload only when
		// MBeanService.forceLoadListMbeans is set; cleared afterwards so other callers get the
		// full reload.
		calledByOnResume = true;

		refresh();
		calledByOnResume = false;

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mb_mbeans_optionsmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Code to handle item selection

		boolean handled = true; // default true if user press this menu
		switch (item.getItemId()) {

		case R.id.refreshMb:
			Toast toast = Toast.makeText(this, R.string.update_data,
					Toast.LENGTH_LONG);
			toast.show();

			// faccio vedere la sola lista selezionata
			reduceItemListSelected();

			// eseguo Il servizio
			// in questo caso sarebbe forzato
			if (MBeanService.TotRefreshRequest == 0) {
				MBeanService.TotRefreshRequest = 1;
				final Intent serviceIntent = new Intent(
						getApplicationContext(), AligningService.class);
				serviceIntent.putExtra("forced", true);
				getApplicationContext().startService(serviceIntent);
			}

			break;

		default:
			// any other case
			handled = super.onOptionsItemSelected(item);
			break;

		}
		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Kept so refresh can rebuild this menu while statoActivity is 1.
		contextMenu = menu;
		viewMenu = v;
		contextMenuInfo = menuInfo;
		statoActivity = 1;

		// il bean della riga premuta, riletto dal db
		position_selected_bean = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		// Each adapter row is the map built in addMbeanListToListView, so "id_bean" holds the
		// bean's local id.
		id_selected_bean = (Integer) ((HashMap<String, Object>) adapter
				.getItem(position_selected_bean)).get("id_bean");
		mbeanSelected = hdb.getMbeanInfobyId(id_selected_bean, db);

		menu.setHeaderTitle(mbeanSelected.getTitle());
		getMenuInflater().inflate(R.menu.mb_mbeans_menu, menu);
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		// Clears only the open-menu state; a pending delete (2) set by onContextItemSelected must
		// outlive the menu closing.
		if (statoActivity == 1)
			statoActivity = 0;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		statoActivity = 0;
		Intent i = new Intent(this, DetailMBeanActivity.class);

		// Copy opens DetailMBeanActivity with the bean to copy; delete leaves statoActivity at 2
		// until a dialog button resets it.
		switch (item.getItemId()) {
		case R.id.modifyItem:
			// come il pulsante modifica del dettaglio: per i bean altrui si
			// modifica la propria risposta
			if (mbeanSelected.getId_user() != idUserCurrentAccount) {
				i = new Intent(this, MB_Bean_Received.class);
				i.putExtra("id_mbean_notification", id_selected_bean);
				i.putExtra("modify_response", true);
			} else
				i.putExtra("id_mbean", id_selected_bean);
			startActivity(i);
			return true;
		case R.id.deleteItem:
			statoActivity = 2;
			alertMex = AskOption();
			alertMex.show();
			return true;
		case R.id.copyItem:
			i.putExtra("id_mbean_to_copy", id_selected_bean);
			startActivity(i);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the delete confirmation without showing it; beans from other users get a different
	 * message. Ok deletes through Utility.deleteMbean and then reloads.
	 */
	private AlertDialog AskOption() {
		String mex = "";

		if (mbeanSelected.getId_user() != idUserCurrentAccount)// mbeans
																// scaduti
																// ricevuti
																// dal server
			mex = getString(R.string.DeleteMexBeanScaduti);
		else
			mex = getString(R.string.DeleteMex);

		AlertDialog myQuittingDialogBox = new AlertDialog.Builder(this)
				// set message and title
				.setTitle(getString(R.string.Delete)).setMessage(mex)

				.setPositiveButton(getString(R.string.Ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								statoActivity = 0;

								Utility.deleteMbean(mbeanSelected, hdb, db,
										thisActivity, idUserCurrentAccount);

								// refresh runs only when RefreshPage is set or contact alignment
								// is unfinished, so setting it makes the deletion appear.
								MBeanService.RefreshPage = true;
								refresh();

								dialog.dismiss();
							}

						})

				.setNegativeButton(getString(R.string.Cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								statoActivity = 0;
								dialog.dismiss();
							}
						}).create();

		return myQuittingDialogBox;

	}

	/**
	 * Reloads all three lists, passing each current list back with the refresh flag; the boolean
	 * triples select accepted, postponed and refused.
	 */
	public void LoadListMbeans(boolean refresh) {
		mbeansListOk = Utility.getMbeansList(true, false, false, true, hdb, db,
				this, mbeansListOk, refresh);
		mbeansListPostponed = Utility.getMbeansList(false, true, false, true,
				hdb, db, this, mbeansListPostponed, refresh);
		mbeansListNo = Utility.getMbeansList(false, false, true, true, hdb, db,
				this, mbeansListNo, refresh);

	}

	/**
	 * The three tab handlers share one shape: render the list, record the tab, color the bar
	 * (yellow, green, red), re-enable paging and show the footer.
	 */
	public void postponedMbeansClick(View v) {
		addMbeanListToListView(mbeansListPostponed);

		selectedButton = 1;

		colorBar.setBackgroundResource(R.color.yellow_bar);

		eseguiCountItemInListView = true; // quando si riapre bottone si rilegge

		listViewPull.showFooter();
	}

	public void acceptedMbeansClick(View v) {
		addMbeanListToListView(mbeansListOk);

		selectedButton = 2;

		colorBar.setBackgroundResource(R.color.green_bar);

		eseguiCountItemInListView = true; // quando si riapre bottone si rilegge

		listViewPull.showFooter();
	}

	public void refusedMbeansClick(View v) {
		addMbeanListToListView(mbeansListNo);

		selectedButton = 3;

		colorBar.setBackgroundResource(R.color.red_bar);

		eseguiCountItemInListView = true; // quando si riapre bottone si rilegge

		listViewPull.showFooter();
	}

	public void newMBeanClick(View v) {
		Intent i = new Intent(v.getContext(), DetailMBeanActivity.class);
		i.putExtra("detail", false);

		startActivity(i);
	}

	/**
	 * Turns a bean list into adapter rows and installs a new adapter, trimming the list first
	 * unless a caller cleared resetCountItemInListView.
	 */
	private void addMbeanListToListView(List<MBean> mbeansList) {

		PieChart pieChart = new PieChart(this); // oggetto per trasformare
												// numeri in grafico a torta

		ArrayList<HashMap<String, Object>> dati = new ArrayList<HashMap<String, Object>>();

		// Example: numMaxVis 20 and 35 beans removes the last 15 from the list itself. When the
		// flag is false the list stays whole and the flag returns to true, so skipping the trim
		// lasts one call.
		if (resetCountItemInListView && mbeansList.size()>numMaxVis) {
			while (mbeansList.size() > numMaxVis) {
				mbeansList.remove(mbeansList.size() - 1);
			}
		} else {
			resetCountItemInListView = true; // ripristina il valore dopo che
												// è stato messo a false
												// per non ridurre la lista
		}
		
		countMbeansListSelected = mbeansList.size();

		int indexStopFor = mbeansList.size();

		for (int i = 0; i < indexStopFor; i++) {
			HashMap<String, Object> hmc = new HashMap<String, Object>();

			SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy, HH:mm");

			MBean mbean = mbeansList.get(i);
			Bitmap pie;

			// Slices are yes, no, SMS and the remainder: a total of 10 with 4 yes, 2 no and 1 SMS
			// gives a remainder of 3. The owner's chart gets true as the sixth argument; others
			// get isDetailFeedbackVisible.
			if (idUserCurrentAccount == mbean.getId_user())
				pie = pieChart.getChartComplete(mbean.getTotalYes(),
						mbean.getTotalNo(), mbean.getTotalSMS(),
						mbean.getTotal() - mbean.getTotalYes()
								- mbean.getTotalNo() - mbean.getTotalSMS(),
						this, true, false);
			else
				pie = pieChart.getChartComplete(mbean.getTotalYes(),
						mbean.getTotalNo(), mbean.getTotalSMS(),
						mbean.getTotal() - mbean.getTotalYes()
								- mbean.getTotalNo() - mbean.getTotalSMS(),
						this, mbean.isDetailFeedbackVisible(), false);

			Date d = new Date(mbean.getFromData());

			hmc.put("id_bean", mbean.get_id());
			hmc.put("title", mbean.getTitle());
			hmc.put("name", mbean.getContactName());
			hmc.put("date", sdf.format(d));

			Bitmap bm = null;

			// The picture is stored as Base64; when there is none or decoding gives null, the
			// nofoto2 drawable id goes in instead.
			if (mbean.getPicture() != null)
				bm = Utility.getBase64Bitmap(mbean.getPicture());
			if (bm != null) {
				hmc.put("image", bm);
			}
			else
				hmc.put("image", R.drawable.nofoto2);

			hmc.put("pie", pie);

			hmc.put("id_user", mbean.getId_user());

			dati.add(hmc);
		}

		String[] hmc_campi = { "id_bean", "name", "title", "date", "image",
				"pie", "id_user" };

		// qui conta l'ordine: ogni id corrisponde alla chiave di hmc_campi
		// nella stessa posizione, nel layout "listview_beans_item"
		int[] id_View = { R.id.tvIdBean, R.id.tvContactName, R.id.tvTitle,
				R.id.tvDate, R.id.imgContact, R.id.imgPieChart, R.id.tvUserId };
		// dati rappresenta la sorgente dati
		adapter = new ExtendedSimpleAdapter(this, dati,
				R.layout.listview_beans_item, hmc_campi, id_View,
				(ArrayList) mbeansList, idUserCurrentAccount);

		// Registered on every rebuild so long-pressing a row reaches onCreateContextMenu.
		listView.setAdapter(adapter);
		registerForContextMenu(listView);

	}

	/**
	 * Opens the feedback contacts of the tapped row's bean. For a bean from another user it first
	 * needs isDetailContactsVisible, otherwise it shows one of two toasts chosen by
	 * isDetailFeedbackVisible.
	 */
	public void imgPieChartClick(View v) {
		savePositionWatchingList();

		// Reads hidden fields by position: children 4 and 5 of the row's first child are taken as
		// bean id and user id, so reordering the item layout changes what is read here.
		LinearLayout llBean = (LinearLayout) ((LinearLayout) v.getParent()).getChildAt(0);

		TextView id_userTextView = (TextView) llBean.getChildAt(5);
		TextView id_beanTextView = (TextView) llBean.getChildAt(4);

		// An unparsable user id leaves 0, which is then compared like any other id.
		long numeroMittente = 0;
		try {
			numeroMittente = Long.parseLong(id_userTextView.getText().toString());
		} catch (NumberFormatException e) {
		}
		if (numeroMittente != idUserCurrentAccount) { // vuol dire che non sono
														// io il mittente
			int id_bean = -1;

			try {
				id_bean = Integer.parseInt(id_beanTextView.getText().toString());
			} catch (NumberFormatException e) {
			}
			// -1 remains when the bean id text is not a number, and the tap is ignored.
			if (id_bean == -1)
				return;
			MBean m = hdb.getMbeanInfobyId(id_bean, db);
			if (!m.isDetailContactsVisible()) {
				if (m.isDetailFeedbackVisible()) {
					Toast toast = Toast.makeText(v.getContext(),
							R.string.noDetailFeedbackAvailable1,
							Toast.LENGTH_LONG);
					toast.show();
				} else {
					Toast toast = Toast.makeText(v.getContext(),
							R.string.noDetailFeedbackAvailable2,
							Toast.LENGTH_LONG);
					toast.show();
				}

				return;
			}
		}

		try {
			int id_bean = Integer.parseInt(id_beanTextView.getText().toString());

			// inizio il listener del Grafico a Torta
			Intent intent = new Intent(v.getContext(), MB_Contacts.class);
			// passo al 'Contatts' l'id dell' istanze cosi posso selezionare
			// quella desiderata con sqlite

			intent.putExtra("ID", id_bean);
			MB_Contacts.mfeedbackFilter = 4; // 4=Tutti i feedback

			startActivity(intent);
		} catch (NumberFormatException e) {

		}
	}

	/**
	 * Null check lets this run before onCreate has found the bar.
	 */
	public static void stopProgressBar() {
		if (progressBar != null)
			progressBar.setVisibility(View.GONE);
	}

	/**
	 * Runs before onResume on each start: reopens the database, fully reloads all three lists,
	 * then redisplays the selected tab untrimmed, or postponed when none is set.
	 */
	@Override
	public void onStart() {
		super.onStart();

		hdb = HelperDB.getInstance(this);
		db = Utility.openDataBase(this);

		progressBar.setVisibility(View.VISIBLE);
		LoadListMbeans(true);
		progressBar.setVisibility(View.GONE);

		resetCountItemInListView = false; // evita che la lista venga ridotta a numMaxVis

		switch (selectedButton) {
		case 1: // fra quelli sospesi
			postponedMbeansClick(getCurrentFocus());
			break;
		case 2: // fra quelli confermati
			acceptedMbeansClick(getCurrentFocus());
			break;
		case 3: // fra quelli rifiutati
			refusedMbeansClick(getCurrentFocus());
			break;
		default:
			postponedMbeansClick(getCurrentFocus());
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Does nothing unless MBeanService.RefreshPage is set or contact alignment is unfinished.
	 * Otherwise: save position, load, redisplay the tab untrimmed, run the parent refresh, rebuild
	 * menu or dialog, restore position.
	 */
	@Override
	public void refresh() {

		if (MBeanService.RefreshPage || !MBeanService.finshAlignContacts) {
			resetCountItemInListView = false;
			
			if(db==null){
				db = Utility.openDataBase(this);	
			}

			View v = null;

			// From onResume the position is not saved; the values from onCreate or the last save
			// are restored instead.
			if (!calledByOnResume)
				savePositionWatchingList();

			progressBar.setVisibility(View.VISIBLE);

			if (!calledByOnResume)
				LoadListMbeans(true);
			// da onResume la lista viene riletta dal db solo se il servizio
			// ha messo a true forceLoadListMbeans
			else // for speed optimization
			{
				if (MBeanService.forceLoadListMbeans) {
					LoadListMbeans(true);
					MBeanService.forceLoadListMbeans = false;
				}
			}
			progressBar.setVisibility(View.GONE);

			switch (selectedButton) {
			case 1: // fra quelli sospesi
				v = findViewById(R.id.btnBeanInSospeso);
				postponedMbeansClick(v);
				break;
			case 2: // fra quelli confermati
				v = findViewById(R.id.btnBeanConfermati);
				acceptedMbeansClick(v);
				break;
			case 3: // fra quelli rifiutati
				v = findViewById(R.id.btnBeanRifiutati);
				refusedMbeansClick(v);
				break;
			default:
				v = findViewById(R.id.btnBeanInSospeso);
				postponedMbeansClick(v);
				break;
			}

			super.refresh();

			// Rebuilding rereads the selected bean, so the menu title follows the reloaded data.
			if (statoActivity == 1) {
				contextMenu.clear();
				onCreateContextMenu(contextMenu, viewMenu, contextMenuInfo);
			} else if (statoActivity == 2) {
				// A pending delete whose dialog is no longer showing gets a new AskOption dialog,
				// so the question is asked again.
				if (!alertMex.isShowing()) {
					alertMex = AskOption();
					alertMex.show();
				}
			}

			restorePositionWatchingList();

		}

	}

	public static void setSelectedButton(int selected) {
		selectedButton = selected;
	}

	/**
	 * Saves the first visible row and its top offset, 0 when the list has no child views yet.
	 */
	public static void savePositionWatchingList() {

		indexWatchinList = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		topWatchinList = (v == null) ? 0 : v.getTop();

	}

	/**
	 * Falls back to the top and clears the saved values when the index lies outside the adapter,
	 * e.g. index 25 after the list shrank to 20 rows.
	 */
	public static void restorePositionWatchingList() {
		if (indexWatchinList >= 0 && indexWatchinList < adapter.getCount())
			listView.setSelectionFromTop(indexWatchinList, topWatchinList);
		else {
			listView.setSelectionFromTop(0, 0);
			indexWatchinList = 0;
			topWatchinList = 0;
		}

	}

	/*
	 * START AsyncTask for "scroll to last item and load more data on the fly"
	 */
	private class LoadMoreDataTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Only a 500 ms pause runs in the background; the loading happens in onPostExecute on the
		 * UI thread through the more-button.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			if (!isCancelled()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Button btnMore = (Button) footerListView.findViewById(R.id.next);
			// After "no more beans" the flag is false, so scrolling to the end only ends the
			// loading state until a tab handler sets it true again.
			if (eseguiCountItemInListView) {
				btnMore.performClick();
			}

			listViewPull.onLoadMoreComplete();

			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			// Cancellation still ends the list's loading state.
			listViewPull.onLoadMoreComplete();
		}
	}

	/*
	 * END AsyncTask... for "scroll to last item and load more data on the fly"
	 */

	private static void reduceItemListSelected() {
		// Trims the shown list in place to numMaxVis before a forced refresh, e.g. 45 accepted
		// beans down to 20 with numMaxVis 20; any other selectedButton trims the postponed list.
		switch (selectedButton) {
		case 1: // fra quelli sospesi
			if (mbeansListPostponed.size()>numMaxVis) {
				while (mbeansListPostponed.size() > numMaxVis) {
					mbeansListPostponed.remove(mbeansListPostponed.size() - 1);
				}
			}
			break;
		case 2: // fra quelli confermati
			if (mbeansListOk.size()>numMaxVis) {
				while (mbeansListOk.size() > numMaxVis) {
					mbeansListOk.remove(mbeansListOk.size() - 1);
				}
			}
			break;
		case 3: // fra quelli rifiutati
			if (mbeansListNo.size()>numMaxVis) {
				while (mbeansListNo.size() > numMaxVis) {
					mbeansListNo.remove(mbeansListNo.size() - 1);
				}
			}
			break;
		default:
			if (mbeansListPostponed.size()>numMaxVis) {
				while (mbeansListPostponed.size() > numMaxVis) {
					mbeansListPostponed.remove(mbeansListPostponed.size() - 1);
				}
			}
		}
	}

}
