/*
 * Shows the current account's phone number and service expiry date, and sells a one-year extension
 * of that expiry through Google Play in-app billing. onCreate builds the billing helper, and its
 * setup callback loads the product for sale. That step first consumes any copy of the product the
 * account still owns, through the inventory and consume listeners. A purchase returns either
 * through the purchase listener built in doPurchase or through onActivityResult with request code
 * 1001. Either path checks the SKU and the developer payload, pushes the expiry forward one year,
 * saves the account and consumes the purchase again. The views, the helper and the click guard are
 * static fields that every callback shares.
 */
package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.classes.Account;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.Utility;
import it.jalmerex.mbeans.util.IabHelper;
import it.jalmerex.mbeans.util.IabResult;
import it.jalmerex.mbeans.util.Inventory;
import it.jalmerex.mbeans.util.Purchase;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MB_PaymentInfo extends Activity {
	
	public static final String PREFS_NAME = "MyPrefsFile";
	
	/**
	 * Loaded in onCreate from Utility.getCurrentAccount. The purchase paths change it in place and
	 * then save it with hdb.updateAccount.
	 */
	private static Account account;
	
	/**
	 * All view fields are static and are assigned again on each onCreate. The anonymous listeners
	 * reach the views through these fields, not through the activity instance.
	 */
	private static TextView scadenza;
	
	private static TextView numTel;
	private static View layoutAcquistoServizio;
	private static View layoutNoProduct;
	private static View btnAcquista;
	private static TextView costoServ;
	
	private static View layoutLogout;
	private static View btnLogout;
	
	private static View avvisoPromozione; 
	private static TextView tvPromozione;
	
	private static ImageView img;
	private static ProgressBar pb;
	
	/**
	 * Opened in onCreate and passed to Utility and HelperDB calls. Public and static, so other
	 * code can reach them.
	 */
	public static HelperDB hdb;
	public static SQLiteDatabase db;
	
	private Context context;
	/**
	 * Formats the expiry date as day/month/year, both on load and after a purchase.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	
	/*
	 * **************************************************************************************
	 * 					VARIABILI DI CLASSE PER IN-APP BILLING
	 * **************************************************************************************
	 */
	private static String key_part1 = "dEe1BoDkOr9qB+Ymv4G7RxkpjktCQDpI7IzFyWnoVZ7MtlERnzXAZXDQaSFOwIDAQAB";
	private static String key_part2 = "gegcDkUXv3HkNmr5a4+wY7CXm4jcB+vkRFjUif3UTgm4FXusdnNUFQyggP1ULpsKOG3";
	private static String key_part3 = "Y8BFAj6zR5MC7iKSbSIvGv57QUtOb0ES1OKi2VRI54xW7WJgMYMLOeVJEaCVre2KZ";
	private static String key_part4 = "1APu+WQPfFO9LtSOxU71P2q5C+tp3y6v+lcV6egmI9v6rJHJ3gXTv2vLg/p1apPxDMPE";
	private static String key_part5 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAobg6kUXb0FMYB5ZtOELSertH";
	private static String key_part6 = "yuJjD3gJITp4LJ6z/yJ6hmM69HOzOFAzsoyuXtMm/JtJ1AWF7AD+vUBuCG64UeKkWm/h";
	/**
	 * Made in onCreate, set to null in onDestroy. Every callback checks it for null before calling
	 * flagEndAsync, because a callback can arrive after the activity is destroyed.
	 */
	private static IabHelper mHelper;
	/**
	 * Guards against a double tap. Only a value of 0 lets the buy button start a purchase. Each
	 * terminal path of the billing flow sets it back to 0 and enables the button again.
	 */
	private static int countClick;
	
	// Reassembles the billing public key from its trimmed fragments
	private static String getKey() {
		// The fragments are joined in the order 5, 3, 4, 6, 2, 1. Part 5 loses its last 3
		// characters, part 4 its first 2 and last 1, part 6 its first 3, and part 2 its last 2;
		// parts 3 and 1 go in whole. Editing any fragment changes the key.
		String key = key_part5.substring(0, key_part5.length() - 3);
		key += key_part3;
		key += key_part4.substring(2, key_part4.length() - 1);
		key += key_part6.substring(3, key_part6.length());
		key += key_part2.substring(0, key_part2.length() - 2);
		key += key_part1;
		return key;
	}
	
	// Checks the purchase data against the signature produced by Google Play with the billing key
	private static boolean verifyPurchaseSignature(String signedData, String signature) {
		// A null input or an empty signature fails at once, without touching the key.
		if (signedData == null || signature == null || signature.length() == 0) return false;
		try {
			// The joined key is read as Base64 of an X.509 SubjectPublicKeyInfo. A malformed key
			// throws, the catch below turns that into false, and every purchase on the
			// onActivityResult path is then rejected.
			byte[] keyBytes = Base64.decode(getKey(), Base64.DEFAULT);
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			// Verifies RSA with SHA-1 over the bytes of the purchase JSON, taken with the
			// platform's default charset.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e) {
			// Any decoding or crypto exception counts as an invalid signature.
			return false;
		}
	}
	
//	Callback per finalizzare acquisto di un singolo prodotto consumabile (subs)
	private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener2;
		
  //	Listener per i prodotti in vendita (subs)
	private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener;
		
//	Callback per finalizzare il consumo di un prodotto consumabile (prendere tutti gli acquisti fatti e che non sono stati consumati, cioè ancora attivi e farli "consumare")
	private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener;

	/**
	 * Wires the screen and starts billing setup. The purchase and consume listeners are assigned
	 * at the end of this method. They are in place before any callback can run, because setup
	 * completes asynchronously.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mb_payment_info);
		
		// A fresh screen starts with the buy button unlocked.
		countClick = 0;
		
		context = getApplicationContext();
		
		hdb = HelperDB.getInstance(this);
		db = HelperDB.getDb(this);
		
		account = Utility.getCurrentAccount(this, hdb, db);
		
		// Mapping oggetti layout
		numTel = (TextView) findViewById(R.id.tvNumTelefono);
		scadenza = (TextView) findViewById(R.id.tvDataScadenzaServizio);
		
		layoutAcquistoServizio = findViewById(R.id.llAcquistaServizio);
		layoutNoProduct = findViewById(R.id.llNoProduct);
		
		layoutLogout = findViewById(R.id.llLogout);
		btnLogout = findViewById(R.id.btnLogout);
		
		btnAcquista = findViewById(R.id.btnAcquista);
		costoServ = (TextView) findViewById(R.id.tvPrezzoServizio);
		
		avvisoPromozione = findViewById(R.id.llMexPromozioneAcquisto);
		tvPromozione = (TextView) findViewById(R.id.tvPromozione);
		
		img = (ImageView) findViewById(R.id.ivInfoPayment);
		pb = (ProgressBar) findViewById(R.id.pbInfoPayment);
		
		mHelper = null;
		
		// Example: a stored number 39123 is shown as +39123.
		numTel.setText(new StringBuilder().append('+').append(account.getTelephoneNumber()).toString());
		
		Date d = new Date(account.getExpiredDate());
		scadenza.setText(sdf.format(d));
		
		layoutAcquistoServizio.setVisibility(View.GONE);
		layoutNoProduct.setVisibility(View.GONE);
		img.setVisibility(View.VISIBLE);
		pb.setVisibility(View.VISIBLE);
		
		// Shows the spinner with both product layouts hidden before setup, so nothing can be
		// bought until the product is loaded.
		mHelper = new IabHelper(this, getKey());
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// A failed setup is only logged, and the product is still loaded. The later
				// inventory query then reports failure, and its listener hides the spinner.
				if (!result.isSuccess()) {
					Log.d("TAG", "Problem setting up In-app Billing: " + result);
				}
				
				getSubscriptionProductForSale();
			}
		});
		
		btnAcquista.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The first tap disables the button and raises the counter. Later taps do nothing
				// until a billing callback resets both.
				if (countClick == 0) {
					countClick++;
					v.setEnabled(false);
					
					try {
						doPurchase();
					}
					catch(Exception e) {
						Toast.makeText(context, getString(R.string.mexProblemiConProdottiDisponibili4), Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		
        Date now = new Date();
//      Permetti il logout solo se l'account è scaduto (e solo su tablet)
		if (now.getTime() > account.getExpiredDate() && Utility.isTablet(MB_PaymentInfo.this)) {
			// The logout row appears only when the account has expired and the device is a tablet.
			layoutLogout.setVisibility(View.VISIBLE);
		}
		else {
			layoutLogout.setVisibility(View.GONE);
		}
		
		btnLogout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Logs out before opening the login screen.
				Utility.logOut(v.getContext());
				
				Intent intent = new Intent(context, LoginActivity.class);
				startActivity(intent);
			}
			
		});
			
			ImageButton btnBack = (ImageButton) findViewById(R.id.ivBack);
			
			btnBack.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Date now = new Date();
						// Ignored while a billing operation is in progress, so the screen cannot
						// close mid-purchase.
						if (mHelper != null && mHelper.isAsyncInProgress()) return;
							
							// An account still in date just closes this screen. An expired one is
							// sent to the home screen instead, so it cannot go back into the app.
							if (now.getTime() <= account.getExpiredDate()) {
								finish();
							}
							else {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_MAIN);
								intent.addCategory(Intent.CATEGORY_HOME);
								startActivity(intent);
							}
					}
			});
			
			
			ImageButton btnIconApp = (ImageButton) findViewById(R.id.ibIconApp);
			
			btnIconApp.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Date now = new Date();
						// Same rule as the back arrow: ignored during billing, closes the screen
						// if the account is in date, otherwise opens the home screen.
						if (mHelper != null && mHelper.isAsyncInProgress()) return;
							
							if (now.getTime() <= account.getExpiredDate()) {
								finish();
							}
							else {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_MAIN);
								intent.addCategory(Intent.CATEGORY_HOME);
								startActivity(intent);
							}
					}
			});
			
			// Step per eliminare da google play i prodotti in vendita consumabili e non
			// Listener dopo il consumo del prodotto consumabile
			mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
				public void onConsumeFinished(Purchase purchase, IabResult result) {
					// A failed consume hides the buy layout and shows the no-product layout,
					// because the product cannot be bought again while it is still owned.
					if (!result.isSuccess()) {
						layoutAcquistoServizio.setVisibility(View.GONE);
						layoutNoProduct.setVisibility(View.VISIBLE);
						
						Toast.makeText(context, getString(R.string.problem_with_payment), Toast.LENGTH_LONG).show();
					}
					
				      // Update the UI
					img.setVisibility(View.GONE);
					// Whether or not the consume worked, the spinner goes away and the buy button
					// is unlocked.
					pb.setVisibility(View.GONE);
					
					countClick = 0;
					btnAcquista.setEnabled(true);
					
					if (mHelper != null) mHelper.flagEndAsync();
				}
			};
			
//		  Listener dopo l'inventario dei prodotti 
			mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			
		          // Called after checkAndConsumeProduct queries the owned purchases for the
		          // product's SKU.
		          public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		              // Is it a failure?
		              if (result.isFailure()) {
		            	  // On a failed query the spinner goes away and the button is unlocked.
		            	  // Nothing is consumed.
		            	  img.setVisibility(View.GONE);
		  				  pb.setVisibility(View.GONE);
		  				
		  				  countClick = 0;
		  				  btnAcquista.setEnabled(true);
		  				  
		  				if (mHelper != null) mHelper.flagEndAsync();
		                  return;
		              }
		              
		              // Is there an unconsumed purchase of the product?
		              boolean hasProduct = inventory.hasPurchase(Utility.productForSale.getName());
		              
		              // An owned copy is consumed first, and the consume listener then finishes
		              // the cleanup.
		              if (hasProduct) {
		            	  mHelper.consumeAsync(inventory.getPurchase(Utility.productForSale.getName()), mConsumeFinishedListener);
		              }
		              else {
		            	  // Nothing is owned, so the product is already buyable and only the
		            	  // cleanup is needed.
		            	  img.setVisibility(View.GONE);
		  				  pb.setVisibility(View.GONE);
		  				
		  				  countClick = 0;
		  				  btnAcquista.setEnabled(true);
		  				  
		  				if (mHelper != null) mHelper.flagEndAsync();
		              }
		          }
		      };
		}
	
	  /**
	   * Same rule as the back arrow in onCreate, applied to the system back key.
	   */
	  @Override
	  public void onBackPressed() {
		  Date now = new Date();
		  
		  if (mHelper != null && mHelper.isAsyncInProgress()) return;
		   
		  if (now.getTime() <= account.getExpiredDate()) {
			  super.onBackPressed();
		  }
		  else {
			  Intent intent = new Intent();
			  intent.setAction(Intent.ACTION_MAIN);
			  intent.addCategory(Intent.CATEGORY_HOME);
			  startActivity(intent);
		  }
	  }
	  
	  @SuppressWarnings("deprecation")
	@Override
	  protected void onDestroy() {
		  super.onDestroy();
		  
		  // The helper is disposed only when no operation is in progress. The field is set to null
		  // either way, so late callbacks skip their helper calls.
		  if (mHelper != null && !mHelper.isAsyncInProgress()) mHelper.dispose();
		  mHelper = null;
	  }
	  
	  /**
	   * Loads the product through Utility.getSubscriptionProduct and branches on the int it
	   * returns. Only 0 shows the buy layout and starts the owned-product check.
	   */
	  private void getSubscriptionProductForSale() {
			int result = Utility.getSubscriptionProduct(account, context, hdb, db);
				
			if (result == 0) {
				layoutAcquistoServizio.setVisibility(View.VISIBLE);
				
				// Double.compare is 0 only when the full price and the discounted price are equal.
				if (Double.compare(Utility.productForSale.getFullPrice(), Utility.productForSale.getDiscountPrice()) != 0) {
					// A first subscription date of 0 means the account has never subscribed, so
					// only such accounts see the promotion.
					if (account.getFirstSubscriptionDate() == 0) {
						avvisoPromozione.setVisibility(View.VISIBLE);
						
						// The promo text takes the product's validity in months and then its full
						// price. Example: full 10.0 and discounted 5.0 give the text "5.0"
						// followed by the costoServizio string and an asterisk.
						String promo = String.format(getString(R.string.mexInfoPayment5), Utility.productForSale.getValidityMonths());
						promo += String.format(getString(R.string.mexInfoPayment5_1), String.valueOf(Utility.productForSale.getFullPrice()));
						
						tvPromozione.setText(promo);
						costoServ.setText(new StringBuilder().append(Utility.productForSale.getDiscountPrice()).append(getString(R.string.costoServizio)).append("*").toString());
					}
					else {
						avvisoPromozione.setVisibility(View.GONE);
						costoServ.setText(new StringBuilder().append(Utility.productForSale.getDiscountPrice()).append(getString(R.string.costoServizio)).toString());
					}
				}
				else {
					avvisoPromozione.setVisibility(View.GONE);
					costoServ.setText(new StringBuilder().append(Utility.productForSale.getDiscountPrice()).append(getString(R.string.costoServizio)).toString());
				}
				
				try {
					// Check se ci sono prodotti attivi e non fatti consumare...per consumarli --> a quel punto il prodotto è disponibile per
					// l'acquisto e ne posso acquistare solo uno alla volta
					
					img.setVisibility(View.VISIBLE);
					pb.setVisibility(View.VISIBLE);
					
					// Clears any copy of the product that is still owned, so the next purchase is
					// not refused as already owned.
					checkAndConsumeProduct();
				}
				catch(Exception e) {
					Toast.makeText(context, getString(R.string.mexProblemiConProdottiDisponibili4), Toast.LENGTH_LONG).show();
					
					img.setVisibility(View.GONE);
					pb.setVisibility(View.GONE);
					
					layoutNoProduct.setVisibility(View.VISIBLE);
					layoutAcquistoServizio.setVisibility(View.GONE);
				}
			}
			else if (result == -11) {
				// This result shows the no-connection toast and the no-product layout.
				img.setVisibility(View.GONE);
				pb.setVisibility(View.GONE);
				Toast.makeText(context, R.string.errorNoConnection, Toast.LENGTH_LONG).show();
				layoutNoProduct.setVisibility(View.VISIBLE);
			}
			else if (result == -20) {
				// This result shows the no-product layout without a toast.
				img.setVisibility(View.GONE);
				pb.setVisibility(View.GONE);
				
				layoutNoProduct.setVisibility(View.VISIBLE);
			}
			else {
				// Any other nonzero result shows a generic payment toast. Neither product layout
				// is shown.
				img.setVisibility(View.GONE);
				pb.setVisibility(View.GONE);
				Toast.makeText(context, getString(R.string.problem_with_payment), Toast.LENGTH_LONG).show();
			}
		}
	  
	 /**
	  * The developer payload is the phone number followed by the product name, for example 123 and
	  * abc give 123abc. Both success paths check that same string before the account is changed.
	  */
	 private void doPurchase() {
		 mPurchaseFinishedListener2 = new IabHelper.OnIabPurchaseFinishedListener() {
			 	public void onIabPurchaseFinished(IabResult result, Purchase info) {
				 	// Each listed failure code shows its own toast and unlocks the button. Any
				 	// other failure code is not matched, so the button stays disabled.
				 	if (result.isFailure()) {
				 		// handle error here
				 		if (result.getResponse() == 1) {
				 			Toast.makeText(context, getString(R.string.mexProblemiConProdottiDisponibili2), Toast.LENGTH_LONG).show();
				 			btnAcquista.setEnabled(true);
				 			
				 			countClick = 0;
				 			if (mHelper != null) mHelper.flagEndAsync();
				 		}
				 		else if (result.getResponse() == 3) {
				 			Toast.makeText(context, getString(R.string.mexProblemiConProdottiDisponibili6), Toast.LENGTH_LONG).show();
				 			btnAcquista.setEnabled(true);
				 			
				 			countClick = 0;
				 			if (mHelper != null) mHelper.flagEndAsync();
				 		}
				 		else if (result.getResponse() == 4) {
				 			Toast.makeText(context, getString(R.string.mexProblemiConProdottiDisponibili3), Toast.LENGTH_LONG).show();
				 			btnAcquista.setEnabled(true);
				 			
				 			countClick = 0;
				 			if (mHelper != null) mHelper.flagEndAsync();
				 		}
				 		else if (result.getResponse() == 5) {
				 			Toast.makeText(context, getString(R.string.mexProblemiConProdottiDisponibili7), Toast.LENGTH_LONG).show();
				 			btnAcquista.setEnabled(true);
				 			
				 			countClick = 0;
				 			if (mHelper != null) mHelper.flagEndAsync();
				 		}
				 		else if (result.getResponse() == 6) {
				 			Toast.makeText(context, getString(R.string.mexProblemiConProdottiDisponibili4), Toast.LENGTH_LONG).show();
				 			btnAcquista.setEnabled(true);
				 			
				 			countClick = 0;
				 			if (mHelper != null) mHelper.flagEndAsync();
				 		}
				 		else if (result.getResponse() == 7) {
				 			// The product is already owned, so it is consumed. The inventory or
				 			// consume listener then unlocks the button.
				 			Toast.makeText(context, getString(R.string.mexProblemiConProdottiDisponibili4), Toast.LENGTH_LONG).show();
				 			
				 			try {
				 				checkAndConsumeProduct();
				 			}
				 			catch(Exception e) {
				 				btnAcquista.setEnabled(true);
				 				countClick = 0;
				 			}
				 		}
				 	}
				 	else if (info.getSku().equals(Utility.productForSale.getName())) {
				 		// A matching SKU with a different payload is ignored, and the account is
				 		// not changed.
				 		if (info.getDeveloperPayload().equals(new StringBuilder().append(account.getTelephoneNumber()).append(Utility.productForSale.getName()).toString())) {
				 			// Per aggiungere il prezzo del servizio attivato --> qui visto che una volta acquistato e consumato il prodotto, tenere conto di come è strutturato
				 			// il pagamento
				 			account.setSubscriptionPrice(String.valueOf(Utility.productForSale.getDiscountPrice()));
				 			
				 			Date now = new Date();
				 			
				 			// The first subscription date is set only once, which ends the
				 			// first-time promotion on later loads.
				 			if (account.getFirstSubscriptionDate() == 0) {
				 				account.setFirstSubscriptionDate(now.getTime());
				 			}
				 			
				 			account.setOrderId(info.getOrderId());
				 			account.setPurchaseToken(info.getToken());
				 			account.setProductId(info.getSku());
		 			
				 			// The new expiry is one year after whichever is later, now or the
				 			// current expiry. Example: 10 days left gives one year plus those 10
				 			// days. An already expired account gets one year from now.
				 			Date expiredDate = new Date(account.getExpiredDate());
				 			if (now.getTime() > expiredDate.getTime()) {
				 				expiredDate.setTime(now.getTime());
				 				expiredDate.setYear(expiredDate.getYear() + 1);
				 			}
				 			else {
				 				expiredDate.setYear(expiredDate.getYear() + 1);
				 			}
		 			
				 			account.setExpiredDate(expiredDate.getTime());
		 			
				 			// The account is marked as not yet synced and the global flag is
				 			// raised, so the payment can be sent to the server after the local
				 			// save.
				 			account.setSentInfoPaymentToServer(false);
				 			Utility.updateInfoPaymentAccount = true;
		 			
				 			hdb.updateAccount(account, db);
		 			
				 			Date d = new Date(account.getExpiredDate());
				 			scadenza.setText(sdf.format(d));
		 			
				 			// Ends the purchase operation before the inventory query starts.
				 			if (mHelper != null) mHelper.flagEndAsync();
		 			
				 			// Consumes the just-bought product, so the next year's extension can
				 			// be bought again.
				 			try {
				 				img.setVisibility(View.VISIBLE);
				 				pb.setVisibility(View.VISIBLE);
				 				checkAndConsumeProduct();
				 			}
				 			catch(Exception e) {
				 				btnAcquista.setEnabled(true);
				 				countClick = 0;
				 			}
				 		}
				 		else {
				 			// The payload did not match, so the flow only ends and the button is
				 			// unlocked.
				 			btnAcquista.setEnabled(true);
				 			countClick = 0;
				 			if (mHelper != null) mHelper.flagEndAsync();
				 		}
				 	}
				 	else {
				 		// A different SKU is ignored in the same way.
				 		btnAcquista.setEnabled(true);
				 		countClick = 0;
				 		if (mHelper != null) mHelper.flagEndAsync();
				 	}
			 	}
		 };
	  
		 // launch the purchase UI flow.
		 // We will be notified of completion via mPurchaseFinishedListener2
		 mHelper.launchPurchaseFlow(this, Utility.productForSale.getName(), 1001, mPurchaseFinishedListener2, new StringBuilder().append(account.getTelephoneNumber()).append(Utility.productForSale.getName()).toString());
	  }
	  
  //	Callback per verificare se l'acquisto è andato a buon fine oppure no (posso usare anche onIabPurchaseFinished)
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		  // Handles the Play purchase screen's result for request code 1001, the code doPurchase
		  // passes to launchPurchaseFlow.
		  super.onActivityResult(requestCode, resultCode, data);
		  if (requestCode == 1001) {
			  if (resultCode == RESULT_OK) {
				  // A missing RESPONSE_CODE extra reads as 0, which is handled as success.
				  int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
				  if (responseCode == 1) {
					  // Azioni annullate dall'utente
					  Toast.makeText(context, getString(R.string.mexProblemiConProdottiDisponibili2), Toast.LENGTH_LONG).show();
					  btnAcquista.setEnabled(true);
		 			
					  countClick = 0;
					  if (mHelper != null) mHelper.flagEndAsync();
				  }
				  else if (responseCode == 3) {
					  // Azioni annullate perchè non gestibili da parte di google play (API non supportata...)
					  Toast.makeText(context, getString(R.string.mexProblemiConProdottiDisponibili6), Toast.LENGTH_LONG).show();
					  btnAcquista.setEnabled(true);
		 			
					  countClick = 0;
					  if (mHelper != null) mHelper.flagEndAsync();
				  }
				  else if (responseCode == 4) {
					  // Azioni annullate perchè il prodotto non è più disponibile in vendita
					  Toast.makeText(context, getString(R.string.mexProblemiConProdottiDisponibili3), Toast.LENGTH_LONG).show();
					  btnAcquista.setEnabled(true);
		 			
					  countClick = 0;
					  if (mHelper != null) mHelper.flagEndAsync();
				  }
				  else if (responseCode == 5) {
					  // Problemi nella creazione del developer payload
					  Toast.makeText(context, getString(R.string.mexProblemiConProdottiDisponibili7), Toast.LENGTH_LONG).show();
					  btnAcquista.setEnabled(true);
		 			
					  countClick = 0;
					  if (mHelper != null) mHelper.flagEndAsync();
				  }
				  else if (responseCode == 6) {
					  // Errore generico provocato da Google Play
					  Toast.makeText(context, getString(R.string.mexProblemiConProdottiDisponibili4), Toast.LENGTH_LONG).show();
					  btnAcquista.setEnabled(true);
		 			
					  countClick = 0;
					  if (mHelper != null) mHelper.flagEndAsync();
				  }
				  else if (responseCode == 7) {
					  // Il prodotto è già posseduto dall'account e non è stato consumato
					  // -> consumarlo
					  Toast.makeText(context, getString(R.string.mexProblemiConProdottiDisponibili4), Toast.LENGTH_LONG).show();
					  
					  try {
						  checkAndConsumeProduct();
					  }
					  catch(Exception e) {
						  btnAcquista.setEnabled(true);
						  countClick = 0;
					  }
				  }
				  else if (responseCode == 0) {
					  // Azioni andate a buon fine
					  String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
					  // A null purchase JSON, a missing or empty signature, or a failed
					  // verification takes the else branch below, and the account is not changed.
					  String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
					  if (purchaseData != null && verifyPurchaseSignature(purchaseData, dataSignature)) {
						  try {
							  // Each field is read with getString, so a missing key throws
							  // JSONException and lands in the catch below.
							  JSONObject jo = new JSONObject(purchaseData);
							  String sku = jo.getString("productId");
							  String developerPayload = jo.getString("developerPayload");
							  String orderId = jo.getString("orderId");
							  String purchaseToken = jo.getString("purchaseToken");
							  
//				 Verifica che sia avvenuto tutto correttamente... se sì, aggiornare data scadenza in memoria e database
							  if (sku.equals(Utility.productForSale.getName())) {
								  // Same payload check, account update and one-year extension as
								  // the purchase listener, here using the fields read from the
								  // verified JSON.
								  if (developerPayload.equals(new StringBuilder().append(account.getTelephoneNumber()).append(Utility.productForSale.getName()).toString())) {
						 			// Per aggiungere il prezzo del servizio attivato --> qui visto che una volta acquistato e consumato il prodotto, tenere conto di come è strutturato
									// il pagamento
									account.setSubscriptionPrice(String.valueOf(Utility.productForSale.getDiscountPrice()));

						 			Date now = new Date();
						 			if (account.getFirstSubscriptionDate() == 0) {
						 				account.setFirstSubscriptionDate(now.getTime());
						 			}
						 			
									account.setOrderId(orderId);
									account.setPurchaseToken(purchaseToken);
									account.setProductId(sku);
							 			
									// Worked the same way as in the purchase listener: one year
									// past the later of now and the current expiry.
									Date expiredDate = new Date(account.getExpiredDate());
									if (now.getTime() > expiredDate.getTime()) {
										expiredDate.setTime(now.getTime());
										expiredDate.setYear(expiredDate.getYear() + 1);
									}
									else {
										expiredDate.setYear(expiredDate.getYear() + 1);
									}
						 			
							 		account.setExpiredDate(expiredDate.getTime());
							 		
									account.setSentInfoPaymentToServer(false);
									Utility.updateInfoPaymentAccount = true;
						 			
									hdb.updateAccount(account, db);
						 			
						 			Date d = new Date(account.getExpiredDate());
							 		scadenza.setText(sdf.format(d));
						 			
						 			// Ends the operation, then consumes the product so it can be
						 			// bought again.
						 			if (mHelper != null) mHelper.flagEndAsync();
						 			
						 			try {
						 				checkAndConsumeProduct();
						 			}
						 			catch(Exception e) {
						 				btnAcquista.setEnabled(true);
						 				countClick = 0;
						 			}
						 		}
						 		else {
						 			btnAcquista.setEnabled(true);
						 			countClick = 0;
						 			if (mHelper != null) mHelper.flagEndAsync();
						 		}
					 		}
					 		else {
					 			btnAcquista.setEnabled(true);
					 			countClick = 0;
					 			if (mHelper != null) mHelper.flagEndAsync();
					 		}
						  } catch (JSONException e) {
							  // A malformed purchase JSON only unlocks the button. Nothing is
							  // saved.
							  e.printStackTrace();
							  btnAcquista.setEnabled(true);
							  countClick = 0;
							  if (mHelper != null) mHelper.flagEndAsync();
						  }
					  }
					  else {
						  // Failed verification or missing data only ends the operation.
						  btnAcquista.setEnabled(true);
						  countClick = 0;
						  if (mHelper != null) mHelper.flagEndAsync();
					  }
				  }
				  else {
					  // Any other response code also ends the operation and unlocks the button.
					  btnAcquista.setEnabled(true);
					  countClick = 0;
					  if (mHelper != null) mHelper.flagEndAsync();
				  }
			  }
			  else if (resultCode == RESULT_CANCELED) {
				  // Azioni cancellate...
				  btnAcquista.setEnabled(true);
				  // The user closed the purchase screen, so the button is unlocked.
				  countClick = 0;
				  if (mHelper != null) mHelper.flagEndAsync();
			  }
			  else {
				  // Situazione imprevedibile
				  btnAcquista.setEnabled(true);
				  countClick = 0;
				  if (mHelper != null) mHelper.flagEndAsync();
			  }
		  }
		  else {
			  // Results for other request codes unlock the button but leave the helper's operation
			  // state alone.
			  btnAcquista.setEnabled(true);
			  countClick = 0;
		  }
	  }

	  /**
	   * Queries the helper's inventory for the product's SKU only. All follow-up, consuming and
	   * unlocking, happens in mGotInventoryListener.
	   */
	  private void checkAndConsumeProduct() {
		  List<String> skulist = new ArrayList<String>();
	    
		  skulist.add(Utility.productForSale.getName());
		  // Needs mHelper to be set and the listener assigned in onCreate. A null helper throws
		  // here, and callers catch that.
		  mHelper.queryInventoryAsync(true, skulist, mGotInventoryListener);
	  }
}
