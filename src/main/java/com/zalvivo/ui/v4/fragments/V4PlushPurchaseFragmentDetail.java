/*
 * Runs a plush toy checkout screen that takes card or PayPal payment, billing and shipping
 * details, and shows a live shipping quote. On start it builds a cached country list, fetches
 * product ids on a background executor, and then shrinks the main view so only the top part shows
 * until a payment button expands it. Choosing a color or a country, or ticking the checkbox,
 * schedules a shipping quote request; that request retries every five seconds until the products
 * are loaded and no other request is in flight. Placing an order validates the input, shows a
 * blocking view, and then sends the order to the server, either with a Stripe card token or
 * through a PayPal redirect opened in V4PlushWebView. Both paths end by replacing this fragment
 * with the order-complete fragment through _delegate.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.draletix.SmartToy;
import com.draletix.android.SmartToyApplication;
import com.draletix.http.SmartToyServer;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.zalvivo.managers.V4ZalvivoScreensManger;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.BaseFragment;
import com.zalvivo.ui.fragments.DatePickerFragment;
import com.zalvivo.ui.fragments.ItemPickerFragment;
import com.zalvivo.utils.ZalvivoUtil;

import io.card.payment.CreditCard;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background threads and the main thread share the fields below without locking. Work hops between
 * them through SmartToyApplication.runOnExecutor, scheduleOnExecutor and runOnMainThread.
 */
@SuppressLint("NewApi")
@EFragment(R.layout.v4_plush_purchase_fragment_detail)
public class V4PlushPurchaseFragmentDetail extends BaseFragment 
					                    implements Animation.AnimationListener, ItemPickerFragment.onSelectItemListener, DatePickerDialog.OnDateSetListener, V4PlushWebView.V4PlushWebViewDelegate 
{
	/**
	 * Receives closePlushFlow and replaceFragment calls, so setDelegate must be called before the
	 * close button or a successful checkout is reached.
	 */
	private V4ZalvivoScreensManger _delegate;
	
	/**
	 * Maps a country's display name, as shown in the country fields, to its locale country code.
	 * The code sent to the server is found by looking up the field's exact text, so a name missing
	 * from this map gives null.
	 */
	private HashMap<String, String> _codeForCountryDictionary=null;
	/**
	 * Country display names in picker order, with the US entry first when it exists and the rest
	 * sorted without regard to case.
	 */
	private String[] _sortedCountryNamesArray=null;
	/**
	 * Maps a color key such as "Pink" to a server product id. It stays null until the background
	 * fetch assigns it, and validateAllInput and updateShippingInfoInBackground both wait on that.
	 */
	private HashMap<String, String> _salesProducts=null;
	/**
	 * Fetched from the server on the first Stripe checkout and reused after that.
	 */
	private String _stripeKey=null;
	/**
	 * Relative path that V4PlushWebView watches for. It is set just before the PayPal order
	 * request.
	 */
	private String _paypalConfirmationUrl;

	/**
	 * Localised display text of the chosen color, as shown on colorButton.
	 */
	private String 	_selectedColor;
	/**
	 * Key into _salesProducts; it must match the text after " - " in a server product name.
	 */
	private String 	_selectedProductKey;	//for e.g. Orange, Pink...
	
	/**
	 * Records which control opened the shared ItemPickerFragment, so didSelectItem knows which
	 * field the answer belongs to. It is cleared after each selection.
	 */
	private Object 	_selectedPicker;

	/**
	 * Current overlay while an order is being placed; null when no overlay is showing.
	 */
	private V4PlushBlockingView _blockingView;
	/**
	 * Chooses the checkout path in placeOrderButton and whether validateAllInput checks the card.
	 */
	private boolean _isPaypalSelected;
	/**
	 * Guard for updateShippingInfoInBackground so only one quote request runs at a time. It is
	 * read and written from several threads.
	 */
	private boolean _isShippinInfoCallInprogress;
	/**
	 * Layout height saved by setupFirstScreenView and restored by actionButton and paypalButton.
	 */
	private int _fullScreenViewActualHeight;

	/**
	 * Digits-only card number, captured by validateAllInput and then read by
	 * checkoutThroughStripe.
	 */
	private String _cardNumber;
	/**
	 * One-based month and four-digit year. onDateSet is the only method here that assigns them, so
	 * until then both hold 0.
	 */
	private int _expiryMonth, _expiryYear;
	
	@ViewById LinearLayout fullScreenView;
	@ViewById TextView sslLabel;
	@ViewById Button scanButton, paypalButton;
	@ViewById TextView orLabel;
	@ViewById ImageButton actionButton;
	
	//detailed view controls
	@ViewById ScrollView scrollView;
	@ViewById LinearLayout detailView;
	
	//top view controls
	@ViewById RelativeLayout creditCardView;
	@ViewById LinearLayout creditCardSecurityView, scanCardView;
	@ViewById TextView creditCardSecurityLabel;
	@ViewById Button colorButton;
	@ViewById EditText creditCardTextField, cvvTextField, yearTextField;
	@ViewById TextView cvvLabel, expiryLabel;
	@ViewById ImageView toyImageView;
	@ViewById LinearLayout creditCardSecurityDateView;
	@ViewById EditText monthDayTextField;
	
	//billing view controls
	@ViewById TextView billingLabel;
	@ViewById EditText firstNameTextField, lastNameTextField, addressTextField, cityTextField, stateTextField, countryTextField, zipTextField;
	@ViewById Button checkboxButton;
	@ViewById ImageView checkboxImage;
	@ViewById TextView checkboxLabel;
	
	//shipping view controls
	@ViewById LinearLayout shippingExtendedView;
	@ViewById TextView shippingLabel;
	@ViewById EditText shippingFirstNameTextField, shippingLastNameTextField, shippingAddressTextField, shippingCityTextField, shippingStateTextField, shippingCountryTextField, shippingZipTextField;

	@ViewById TextView emailLabel;
	@ViewById EditText emailTextField;
	
	//bottom view controls
	@ViewById LinearLayout bottomSectionView;
	@ViewById TextView infoLabel, infoPriceLabel, infoDateLabel;
	@ViewById TextView placeOrderLabel;
	@ViewById Button placeOrderButton;
	@ViewById ProgressBar infoProgressView;
	
	/**
	 * Order matters here: fonts and default values are set first, the country map is built on the
	 * UI thread so the pickers and lookups can use it, and the product fetch starts in the
	 * background. The layout shrink is posted 100 ms later so the scroll view has a chance to be
	 * measured before its height is read.
	 */
	@Override
	@SuppressLint("NewApi")
	@AfterViews
    public void viewsPopulated() {
       	super.viewsPopulated();
       	
       	updateLocalisedStrings();
       	
		//get a list of countries
       	getListOfAllCountries();
       	
		//fetch sales products in background
       	getSalesProductsInBackground();
       	
		//setup first screen view
       	new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				setupFirstScreenView();
			}
		}, 100);
    }

	/**
	 * Applies one typeface and the localised labels and hints to every field. It also sets the
	 * defaults that later code reads: both country fields show the localised US name, the expiry
	 * shows a month and year, and the color is Orange. The quote labels start with "-" until a
	 * quote arrives.
	 */
	private void updateLocalisedStrings() 
	{
		Typeface fontFace = ZalvivoActivity.getInstance().helveticaNeueLTStd;
		scanButton.setTypeface(fontFace);
		sslLabel.setTypeface(fontFace);
		orLabel.setTypeface(fontFace);
		creditCardSecurityLabel.setTypeface(fontFace);
		cvvLabel.setTypeface(fontFace);
		expiryLabel.setTypeface(fontFace);
		monthDayTextField.setTypeface(fontFace);
		billingLabel.setTypeface(fontFace);
		firstNameTextField.setTypeface(fontFace);
		lastNameTextField.setTypeface(fontFace);
		addressTextField.setTypeface(fontFace);
		cityTextField.setTypeface(fontFace);
		stateTextField.setTypeface(fontFace);
		countryTextField.setTypeface(fontFace);
		zipTextField.setTypeface(fontFace);
		checkboxLabel.setTypeface(fontFace);
		
		shippingFirstNameTextField.setTypeface(fontFace);
		shippingLastNameTextField.setTypeface(fontFace);
		shippingAddressTextField.setTypeface(fontFace);
		shippingCityTextField.setTypeface(fontFace);
		shippingStateTextField.setTypeface(fontFace);
		shippingCountryTextField.setTypeface(fontFace);
		shippingZipTextField.setTypeface(fontFace);
		
		emailLabel.setTypeface(fontFace);		
		emailTextField.setTypeface(fontFace);
		infoLabel.setTypeface(fontFace);
		infoPriceLabel.setTypeface(fontFace);
		infoDateLabel.setTypeface(fontFace);
		placeOrderLabel.setTypeface(fontFace);
		shippingLabel.setTypeface(fontFace);
		placeOrderButton.setTypeface(fontFace);
		
		//set localised texts
		scanButton.setText(ZalvivoUtil.getLocalizedString(R.string.scan_card));
		sslLabel.setText(ZalvivoUtil.getLocalizedString(R.string.secure_ssl));
		orLabel.setText(ZalvivoUtil.getLocalizedString(R.string.or));
		creditCardSecurityLabel.setText(ZalvivoUtil.getLocalizedString(R.string.credit_card_security));
		cvvLabel.setText(ZalvivoUtil.getLocalizedString(R.string.cvv_code));
		expiryLabel.setText(ZalvivoUtil.getLocalizedString(R.string.expiry_date));
		billingLabel.setText(ZalvivoUtil.getLocalizedString(R.string.billing_address));
		firstNameTextField.setHint(ZalvivoUtil.getLocalizedString(R.string.first_name_field_hint));
		lastNameTextField.setHint(ZalvivoUtil.getLocalizedString(R.string.last_name));
		addressTextField.setHint(ZalvivoUtil.getLocalizedString(R.string.address));
		cityTextField.setHint(ZalvivoUtil.getLocalizedString(R.string.city));
		stateTextField.setHint(ZalvivoUtil.getLocalizedString(R.string.state));
		zipTextField.setHint(ZalvivoUtil.getLocalizedString(R.string.zip)+"/"+ZalvivoUtil.getLocalizedString(R.string.postal_code));
		checkboxLabel.setText(ZalvivoUtil.getLocalizedString(R.string.same_as_billing));
		
		shippingFirstNameTextField.setHint(ZalvivoUtil.getLocalizedString(R.string.first_name_field_hint));
		shippingLastNameTextField.setHint(ZalvivoUtil.getLocalizedString(R.string.last_name));
		shippingAddressTextField.setHint(ZalvivoUtil.getLocalizedString(R.string.address));
		shippingCityTextField.setHint(ZalvivoUtil.getLocalizedString(R.string.city));
		shippingStateTextField.setHint(ZalvivoUtil.getLocalizedString(R.string.state));
		shippingZipTextField.setHint(ZalvivoUtil.getLocalizedString(R.string.zip)+"/"+ZalvivoUtil.getLocalizedString(R.string.postal_code));
		
		emailLabel.setText(ZalvivoUtil.getLocalizedString(R.string.email_digital));
		emailTextField.setHint(ZalvivoUtil.getLocalizedString(R.string.email_address_hint));
		infoLabel.setText(ZalvivoUtil.getLocalizedString(R.string.shipping_info));
		infoPriceLabel.setText(ZalvivoUtil.getLocalizedString(R.string.domestic_shipping)+": -");
		infoDateLabel.setText(ZalvivoUtil.getLocalizedString(R.string.estimated_delivery)+": -");
		placeOrderLabel.setText(ZalvivoUtil.getLocalizedString(R.string.total)+": -");
		shippingLabel.setText(ZalvivoUtil.getLocalizedString(R.string.shipping_address));
		placeOrderButton.setText(ZalvivoUtil.getLocalizedString(R.string.place_order));

		countryTextField.setText(ZalvivoUtil.getLocalizedString(R.string.us_country));
		shippingCountryTextField.setText(ZalvivoUtil.getLocalizedString(R.string.us_country));
		
		//set default values
		monthDayTextField.setText("Jan");
		yearTextField.setText("2015");
		
		String htmlString="<u>"+ZalvivoUtil.getLocalizedString(R.string.color_orange)+"</u>";
		colorButton.setText(Html.fromHtml(htmlString));
		// The display text and the product key are set together so the first quote request asks
		// for the Orange product.
		_selectedColor = ZalvivoUtil.getLocalizedString(R.string.color_orange);
		_selectedProductKey = "Orange";
	}
	
	/**
	 * Shrinks fullScreenView to the visible height so only its top part shows, and hides the
	 * detail, shipping and progress views. The original height is kept so the payment buttons can
	 * expand the view again.
	 */
	private void setupFirstScreenView()
	{
		//get visible height of the scroll view
		Rect rect= new Rect();
		scrollView.getHitRect(rect);
		int scrollHeight = rect.height();
		
		// A height of 0 or less means the scroll view has not been laid out yet, so the full
		// display height is used instead.
		if (scrollHeight<=0)
		{
			Display display = ZalvivoActivity.getInstance().getWindowManager().getDefaultDisplay();
  
			//make new point to contain the display's width and height
			Point point = new Point();

			//fill in the point with the screen's width and height
			display.getSize(point);
			scrollHeight = point.y;
		}
		
		//save actual height of full screen view and change it now to hide free area
		ViewGroup.LayoutParams parameters  = fullScreenView.getLayoutParams();
		// This must be saved before it is overwritten on the next line. Otherwise the expand step
		// in actionButton and paypalButton would restore the shrunk height.
		_fullScreenViewActualHeight = parameters.height; //save it
		parameters.height = scrollHeight; 	//set it
    	// Copying into fresh LinearLayout params and setting them is what makes the view take the
    	// new height.
    	LinearLayout.LayoutParams hideAmountParams = new LinearLayout.LayoutParams(parameters);
    	//show only necessary part then setup layout
    	fullScreenView.setLayoutParams(hideAmountParams);
    	
		detailView.setVisibility(View.GONE);
		shippingExtendedView.setVisibility(View.GONE);
		infoProgressView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Must be called before closeButton or a finished checkout, because both call into this
	 * delegate.
	 */
	public void setDelegate(V4ZalvivoScreensManger dele) 
	{
		_delegate=dele;
	}
	
	///////////////////////////
	
	@SuppressWarnings("deprecation")
	@Click public void actionButton()
	{
		// Marks the order as a card payment, restores the height saved by setupFirstScreenView,
		// hides the bottom section and shows the detail form with the card fields. If
		// setupFirstScreenView has not run yet, the saved height is still 0.
		_isPaypalSelected=false;	//this is credit card payment
		
		//expand view to full-screen now
		ViewGroup.LayoutParams parameters  = fullScreenView.getLayoutParams();
		parameters.height = _fullScreenViewActualHeight; 	//restore it
		LinearLayout.LayoutParams hideAmountParams     = new LinearLayout.LayoutParams(parameters);
		
    	//show only necessary part then setup layout
    	fullScreenView.setLayoutParams(hideAmountParams);
    	bottomSectionView.setVisibility(View.GONE);
    	detailView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Same expansion as actionButton, but it marks the order as PayPal and hides the card number,
	 * scan and security views, since validateAllInput skips the card check for this path.
	 */
	@Click public void paypalButton()
	{
		_isPaypalSelected=true;		//this is paypal payment
		
		//expand view to full-screen now
		ViewGroup.LayoutParams parameters  = fullScreenView.getLayoutParams();
		parameters.height = _fullScreenViewActualHeight; 	//restore it
		LinearLayout.LayoutParams hideAmountParams     = new LinearLayout.LayoutParams(parameters);

    	//show only necessary part then setup layout
    	fullScreenView.setLayoutParams(hideAmountParams);
    	bottomSectionView.setVisibility(View.GONE);
    	detailView.setVisibility(View.VISIBLE);
		
    	//hide credit card specific views.
    	creditCardSecurityView.setVisibility(View.GONE);
    	creditCardView.setVisibility(View.INVISIBLE);
    	scanCardView.setVisibility(View.INVISIBLE);
	}
		
	/**
	 * Starts a card scan through the activity. The result comes back through cardDotIOResult.
	 */
	@Click public void scanButton() 
	{
		ZalvivoActivity.getInstance().cardDotIOScan(this);
	}
	
	/**
	 * The checkbox tag holds the state: "0" means shipping is the same as billing and the shipping
	 * form is hidden, and "1" means a separate shipping address. The first branch switches to "1",
	 * shows the form and asks for a new quote three seconds later, unless a quote request is
	 * already in flight.
	 */
	@Click public void checkboxButton()
	{
		if (checkboxImage.getTag().equals("0"))
		{
			//shipping info now differs from billing. Show shipping view.
			checkboxImage.setTag("1");
			checkboxImage.setImageResource(R.drawable.v4_checkbox_off);
			shippingExtendedView.setVisibility(View.VISIBLE);
			
			//Query shipping fee and info
			if (_isShippinInfoCallInprogress==false)
			{
				//schedule URL call 3 seconds later
				SmartToyApplication.getInstance().scheduleOnExecutor(new Runnable() {
					@Override
					public void run()	{
						updateShippingInfoInBackground();
					}	}, 3.0);
			}
		}
		else
		{
			//shipping info now same as billing. Hide shipping view.
			checkboxImage.setTag("0");
			checkboxImage.setImageResource(R.drawable.v4_checkbox_on);
			shippingExtendedView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Nothing is sent unless validateAllInput passes; that call also fills _cardNumber. The
	 * blocking view goes up before the async checkout starts, and each checkout path takes it down
	 * again.
	 */
	@Click public void placeOrderButton()
	{
		if (validateAllInput()==true)
		{
			showBlockingView(true);
			
			if (_isPaypalSelected==true)
				checkoutThroughPaypal();
			else
				checkoutThroughStripe();
		}
	}
	
	/**
	 * The item order here (orange, pink, green) is what gives didSelectItem its indexes 0, 1 and
	 * 2.
	 */
	@Click public void colorButton() 
	{
		_selectedPicker=colorButton;
		String[] items = new String[] { ZalvivoUtil.getLocalizedString(R.string.color_orange), ZalvivoUtil.getLocalizedString(R.string.color_pink), ZalvivoUtil.getLocalizedString(R.string.color_green) };
		ItemPickerFragment newFragment = ItemPickerFragment.newInstance(items, colorButton.getText().toString(), ZalvivoUtil.getLocalizedString(R.string.select_color),  this);
		newFragment.show(getFragmentManager(), "color_item_picker");	
	}
	
	/**
	 * All five date controls open the same picker. The chosen date comes back through onDateSet.
	 */
	@Click({R.id.monthDayTextField, R.id.yearTextField, R.id.monthDayLineView, R.id.yearLineView, R.id.creditCardSecurityDateView})
	public void creditCardSecurityDateView(View sender) 
	{
		final DatePickerFragment newFragment = DatePickerFragment.newInstance("", this, false);
		newFragment.show(getFragmentManager(), "credit_card_date_picker");			
	}
	
	/**
	 * Rebuilds the country list only if it is still null, since getListOfAllCountries caches it.
	 * The current field text is passed so the picker can show it as selected.
	 */
	@Click ({R.id.countryTextField, R.id.countryLineView})	//1st Country
	public void billingCountryClicked() 
	{
		//update countries list
		getListOfAllCountries();
		
		_selectedPicker=countryTextField;
		ItemPickerFragment newFragment = ItemPickerFragment.newInstance(_sortedCountryNamesArray, countryTextField.getText().toString(), ZalvivoUtil.getLocalizedString(R.string.select_country),  this);
		newFragment.show(getFragmentManager(), "billing_country_item_picker");			
	}
	
	/**
	 * Same as billingCountryClicked, but it records shippingCountryTextField, so the answer lands
	 * in the shipping field.
	 */
	@Click ({R.id.shippingCountryTextField, R.id.shippingCountryLineView}) //2nd country
	public void shippingCountryClicked() 
	{
		//update countries list
		getListOfAllCountries();
		
		_selectedPicker=shippingCountryTextField;
		ItemPickerFragment newFragment = ItemPickerFragment.newInstance(_sortedCountryNamesArray, shippingCountryTextField.getText().toString(), ZalvivoUtil.getLocalizedString(R.string.select_country), this);
		newFragment.show(getFragmentManager(), "shipping_country_item_picker");			
	}
	
	/**
	 * Hands the whole flow back to the delegate set through setDelegate.
	 */
	@Click public void closeButton()
	{
		_delegate.closePlushFlow(this);
	}
	
	@Override
	public void onAnimationStart(Animation animation) { }
	@Override
	public void onAnimationEnd(Animation animation)	{	}
	@Override
	public void onAnimationRepeat(Animation animation) { }
	
	/**
	 * Fills the card fields from a scan result. The CVV is written only when the scan returned
	 * one, and the expiry only when the scan reports it valid. Only the text fields change here;
	 * _expiryMonth and _expiryYear keep their values.
	 */
	public void cardDotIOResult(CreditCard card) 
	{
		creditCardTextField.setText(card.getFormattedCardNumber());
		if(card.cvv != null)
			cvvTextField.setText(card.cvv);
		
		if(card.isExpiryValid()) 
		{
			// This writes the full month name, for example "March" for month 3, while onDateSet
			// writes the short form "Mar".
			monthDayTextField.setText(getMonthNameFromNumber(card.expiryMonth));  //month name
			yearTextField.setText(""+card.expiryYear);    						  //e.g 2015
		}
	}
	
	/**
	 * Converts a one-based month to its full name in the default locale. For example, 3 reads
	 * index 2 and returns "March". A value of 0 or below throws ArrayIndexOutOfBoundsException.
	 */
	public String getMonthNameFromNumber(int newSelectedNumber)
	{
	    String monthName;
	    DateFormatSymbols symbols = new DateFormatSymbols();
	    String[] monthNames = symbols.getMonths();
	    monthName = monthNames[newSelectedNumber-1];
	    return monthName;
	}
	
	/**
	 * Returns true when the selected date is at or after the current moment. Otherwise it shows a
	 * toast and returns false.
	 */
	private boolean isDateInFuture(Date selected)
	{
		//make sure selected date is in future.
		Date today = new Date();
		// The comparison includes the time of day. onDateSet builds its date before this method
		// takes the current time, so picking today's date compares as slightly earlier and is
		// rejected.
		if (selected.compareTo(today)< 0) 
		{
			//selected date is not in future. Show an error.
			Toast.makeText(ZalvivoActivity.getInstance(), ZalvivoUtil.getLocalizedString(R.string.pick_future_date), Toast.LENGTH_SHORT).show();
			return false;
		}
		else
		{
			//selected date is in future.
			return true;
		}
	}
	
	/**
	 * Uses _selectedPicker to decide which control the choice is for. A color choice updates the
	 * label, the toy image and the product key; a country choice updates the matching field. In
	 * each case a new shipping quote is scheduled one second later if none is in flight.
	 */
	@Override
	public void didSelectItem(String itemName, int itemIndex) 
	{
		if (_selectedPicker==colorButton)
		{
			_selectedColor=itemName;
			String htmlString="<u>"+itemName+"</u>";
			colorButton.setText(Html.fromHtml(htmlString));
			
			//set toy image based on selected color
			switch (itemIndex)
			{
			// Index 1 is pink and index 2 is green, following the array built in colorButton.
			// Green maps to the key "Lime", which has to match the server's product name suffix
			// rather than the displayed color.
			case 1:
				toyImageView.setImageResource(R.drawable.v4_small_pink_toy);
				_selectedProductKey = "Pink";
				break;
			case 2:
				toyImageView.setImageResource(R.drawable.v4_small_green_toy);
				_selectedProductKey = "Lime";
				break;
			default:
				toyImageView.setImageResource(R.drawable.v4_small_orange_toy);
				_selectedProductKey = "Orange";
				break;
			}
			
			//Query shipping fee and info
			if (_isShippinInfoCallInprogress==false)
			{
				//schedule URL call 1 second later
				SmartToyApplication.getInstance().scheduleOnExecutor(new Runnable() {
					@Override
					public void run()	{
						updateShippingInfoInBackground();
					}	}, 1.00);
			}
		}
		else if (_selectedPicker==countryTextField)
		{
			countryTextField.setText(itemName);
			
			//Query shipping fee and info
			if (_isShippinInfoCallInprogress==false)
			{
				//schedule URL call 1 second later
				SmartToyApplication.getInstance().scheduleOnExecutor(new Runnable() {
					@Override
					public void run()	{
						updateShippingInfoInBackground();
					}	}, 1.00);
			}
		}
		else if (_selectedPicker==shippingCountryTextField)
		{
			shippingCountryTextField.setText(itemName);
			
			//Query shipping fee and info
			if (_isShippinInfoCallInprogress==false)
			{
				//schedule URL call 1 second later
				SmartToyApplication.getInstance().scheduleOnExecutor(new Runnable() {
					@Override
					public void run()	{
						updateShippingInfoInBackground();
					}	}, 1.00);
			}
		}
		
		// Clearing the picker means a later callback that matches no control changes nothing.
		_selectedPicker = null;
	}

	/**
	 * DatePicker months are zero-based, and Calendar.set takes them the same way. The formatted
	 * "MM" makes the cached month one-based: month index 2 formats as "03" and is stored as 3. The
	 * day is used only for the future-date check.
	 */
	@Override
    public void onDateSet(DatePicker view, int year, int month, int day) 
	{
        final Calendar c = Calendar.getInstance();
        c.set(year, month, day);
        Date selected = c.getTime();

        if (isDateInFuture(selected)==true)
        {
            //put values
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM");
	        monthDayTextField.setText(dateFormat.format(selected));
	        dateFormat = new SimpleDateFormat("yyyy");
	        String tempStr = dateFormat.format(selected);
	        yearTextField.setText(tempStr);

	        //cache expiry year and month
	        dateFormat = new SimpleDateFormat("MM");
	        _expiryMonth = new Integer(dateFormat.format(selected));
	        _expiryYear = new Integer(tempStr);
        }
    }
	
	///////////////////////////////////////////
	//Countries' related functions
	public String[] getListOfAllCountries() 
	{
		// Builds the country map and list once and then returns the cached array on every call.
		// Locales with an empty country name are skipped. A name that was already seen is dropped,
		// so the first locale's code wins for that name.
		if (_codeForCountryDictionary==null)
		{
			//create a dictionary to hold country names and their codes
			_codeForCountryDictionary = new HashMap<String, String>();
			
			String theCountry;
			String theCountryCode;
			
			ArrayList<String> countries = new ArrayList<String>();	//unique country names
			ArrayList<String> codes = new ArrayList<String>();		//country codes, in the same order as names
			
			int selectedCountryIndex=-1;
	        Locale[] loc = Locale.getAvailableLocales();	//get Locales
	        String systemUSCountryCode = Locale.US.getCountry();
	        
	        for(int i = 0; i < loc.length; i++)
	        {
	        	theCountry = loc[i].getDisplayCountry();
	        	theCountryCode = loc[i].getCountry();
	        	if(theCountry.trim().length()>0 && countries.contains(theCountry)==false)
	        	{
	        		//adding country
	        		if (theCountryCode.equals(systemUSCountryCode))
	                    selectedCountryIndex=countries.size();
	        		countries.add(theCountry);
	        		codes.add(theCountryCode);
	                _codeForCountryDictionary.put(theCountry, theCountryCode);
	        	}
	        }
	        
	        //sort and rearrange
	        if (selectedCountryIndex>=0) //as US(selectedCountryIndex) was already added, just move it to top of our array
	        {
	        	// With US at index 0 of the final list, a list of names like "Zambia", "United
	        	// States" and "Albania" ends up as "United States", "Albania", "Zambia".
	        	String selectedCountryStr = countries.get(selectedCountryIndex);
	        	countries.remove(selectedCountryIndex);
	        	Collections.sort(countries, String.CASE_INSENSITIVE_ORDER);	//ascending sort
	        	countries.add(0, selectedCountryStr); 						//add US back at index 0
	        }
	        else
	        {
	        	Collections.sort(countries, String.CASE_INSENSITIVE_ORDER);	//ascending sort
	        }

	        //convert array-list to string-array
	        _sortedCountryNamesArray = new String[countries.size()]; 
	        _sortedCountryNamesArray = countries.toArray(_sortedCountryNamesArray);        
			///////////////////////////////////////
	    }
		
		return _sortedCountryNamesArray;
	}
	
	///////////////////////////////////////////
	//Shipping info functions
	public void getSalesProductsInBackground()
	{
		//run in background for synchronous call
		SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
			@Override
			public void run()	{
				// Runs on the executor because the server call is synchronous. The map is assigned
				// before it is filled, so other threads see a non-null map right away. When the
				// loop finishes, the first shipping quote is scheduled three seconds later.
				JSONArray allObjects = SmartToyServer.getSalesProducts();
				
				//extract products details
				_salesProducts = new HashMap<String, String>(3);
				// Only products for this device class are kept. For example, on a phone the prefix
				// is "Zalvivo Small", so "Zalvivo Small - Pink" is kept and "Zalvivo Jumbo - Pink" is
				// skipped.
				String type = SmartToy.isTablet()?"Jumbo":"Small";
				String prefix = "Zalvivo "+type;
				for (int i=0; i<allObjects.length(); i++ )
				{
					try {
						JSONObject obj = allObjects.getJSONObject(i);
						String productId = obj.optString("id");
						String productName = obj.optString("name");
						//e.g. productName = "Zalvivo Small - Pink"
						if (productName.startsWith(prefix))
						{
					        // "Zalvivo Small - Pink" splits into ["Zalvivo Small", "Pink"], and
					        // "Pink" becomes the key. A matching name without " - " throws on
					        // result[1]; the catch below skips it.
					        String[] result = productName.split(" - ");
					        String key = result[1];	//2nd part
							_salesProducts.put(key, productId);
						}
					} catch (Exception e){
						// A failure on one product is printed and skipped, so the rest of the list
						// is still read.
						e.printStackTrace();
					}
				}
				
				//Query shipping fee and info (after we have sales products)
				SmartToyApplication.getInstance().scheduleOnExecutor(new Runnable() {
					@Override
					public void run()	{
						updateShippingInfoInBackground();
					}	}, 3.00);
	    	}
    	});
	}
	
	/**
	 * Requests a quote for the selected product and the relevant country. If another request is
	 * running or the products are not loaded yet, it reschedules itself five seconds later
	 * instead, so every call eventually leads to one request.
	 */
	public void updateShippingInfoInBackground()
	{
		if (_isShippinInfoCallInprogress==false && _salesProducts!=null)
		{
		    //show a progress bar
			_isShippinInfoCallInprogress=true;
			SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
				@Override
				public void run()	{
					infoProgressView.setVisibility(View.VISIBLE);
				}	});

			//run in background for synchronous call
			SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
				@Override
				public void run()	{
					String country; 
					// With tag "0" the billing country is used; otherwise the separate shipping
					// country is.
					if (checkboxImage.getTag().equals("0"))
						country = countryTextField.getText().toString();
					else
						country = shippingCountryTextField.getText().toString();
					
					// The code is looked up by the field's exact display text, using the map built
					// in getListOfAllCountries.
					String countryCode = _codeForCountryDictionary.get(country);
					final JSONObject resposeDict = SmartToyServer.calculateSalesOrder(_salesProducts.get(_selectedProductKey), countryCode);
					
					// The response supplies the "shipping", "estimatedDelivery" and "total"
					// values, and the price fields are shown with a "$" prefix.
					if (resposeDict!=null)
					{
						//call succefful. update UI on main thread
						SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
							@Override
							public void run()	{
								infoPriceLabel.setText(ZalvivoUtil.getLocalizedString(R.string.domestic_shipping)+": $"+resposeDict.optString("shipping"));
								infoDateLabel.setText(ZalvivoUtil.getLocalizedString(R.string.estimated_delivery)+": "+resposeDict.optString("estimatedDelivery"));
								placeOrderLabel.setText(ZalvivoUtil.getLocalizedString(R.string.total)+": $"+resposeDict.optString("total"));
							}
					    	});
					}
					else
					{
						//call failed. Wait for 5 seconds and try again
						SmartToyApplication.getInstance().scheduleOnExecutor(new Runnable() {
							@Override
							public void run()	{
								updateShippingInfoInBackground();
							}	}, 5.0);
					}
					
					//dismiss progess bar
					_isShippinInfoCallInprogress=false;
					SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
						@Override
						public void run()	{
							infoProgressView.setVisibility(View.INVISIBLE);
						}	});
		    	}
	    	});
		}
		else
		{
			//Try after some time, sales products might not be ready yet
			SmartToyApplication.getInstance().scheduleOnExecutor(new Runnable() {
				@Override
				public void run()	{
					updateShippingInfoInBackground();
				}	}, 5.0);
		}
	}
	
	///////////////////////////////////////////
	//checkout order's functions
	private String getFullShippingAddress()
	{
		// Builds the four-line address shown on the order-complete screen: name, street, "city,
		// state zip", and country. It takes the billing fields when the tag is "0" and the
		// shipping fields otherwise.
		String address;
		if (checkboxImage.getTag().equals("0"))
		{
			address = 	firstNameTextField.getText().toString()+" "+lastNameTextField.getText().toString()+"\n"+
						addressTextField.getText().toString()+"\n"+
						cityTextField.getText().toString()+", "+stateTextField.getText().toString()+" "+zipTextField.getText().toString()+"\n"+
						countryTextField.getText().toString();
		}
		else
		{
			address = 	shippingFirstNameTextField.getText().toString()+" "+shippingLastNameTextField.getText().toString()+"\n"+
						shippingAddressTextField.getText().toString()+"\n"+
						shippingCityTextField.getText().toString()+", "+shippingStateTextField.getText().toString()+" "+shippingZipTextField.getText().toString()+"\n"+
						shippingCountryTextField.getText().toString();
		}
		
		return address;
	}
	
	/**
	 * This is a three-stage chain. The Stripe key is fetched on the executor if it is not cached,
	 * the card is tokenised from the main thread, and the order is posted on the executor with the
	 * token id. Every outcome takes the blocking view down, either on the executor after the order
	 * call or in onError.
	 */
	private void checkoutThroughStripe()
	{
		final V4PlushPurchaseFragmentDetail detail = this;
		
		//run in background for synchronous call
		SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
			@Override
			public void run()	{
				//get stripkey
				if (_stripeKey==null)
					_stripeKey = SmartToyServer.getStripePublicKey();
	
				SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
					@Override
					public void run()	{
						//get card details
						Card card = new Card (_cardNumber, _expiryMonth, _expiryYear, cvvTextField.getText().toString());

						//generate stripe token
						new Stripe().createToken(card, _stripeKey, new TokenCallback() {

							@Override
							public void onSuccess(Token token) {
								Log.e("PlushPurchase", "stripe success");
								
								//run in background for synchronous call
								SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
									@Override
									public void run()	{
							    		// Tag "0" means shipping is the same as billing, so each
							    		// shipping argument below falls back to its billing field.
							    		boolean isShippingSame = checkboxImage.getTag().equals("0");
							    		final JSONObject responseDict = SmartToyServer.checkoutSalesOrder(	_salesProducts.get(_selectedProductKey),
																											emailTextField.getText().toString(),
																											firstNameTextField.getText().toString(),
																											lastNameTextField.getText().toString(),
																											addressTextField.getText().toString(),
																											cityTextField.getText().toString(),
																											_codeForCountryDictionary.get(countryTextField.getText().toString()),
																											stateTextField.getText().toString(),
																											zipTextField.getText().toString(),
																											isShippingSame?firstNameTextField.getText().toString():shippingFirstNameTextField.getText().toString(),
																											isShippingSame?lastNameTextField.getText().toString():shippingLastNameTextField.getText().toString(),
																											isShippingSame?addressTextField.getText().toString():shippingAddressTextField.getText().toString(),
																											isShippingSame?cityTextField.getText().toString():shippingCityTextField.getText().toString(),
																											isShippingSame?_codeForCountryDictionary.get(countryTextField.getText().toString()):_codeForCountryDictionary.get(shippingCountryTextField.getText().toString()),
																											isShippingSame?stateTextField.getText().toString():shippingStateTextField.getText().toString(),
																											isShippingSame?zipTextField.getText().toString():shippingZipTextField.getText().toString(),
																											"Stripe",
																											token.getId(),
																											"www.plushshop.example"
																										);
							    		
										//dismiss blocking view
							    		showBlockingView(false);
							    		
							    		//handle result
										if (responseDict!=null)
										{
											//handle success/failure response
											JSONObject errorJson = responseDict.optJSONObject("error");
											// A response that contains an "error" object is shown
											// as an alert with that error's message. Any other
											// non-null response counts as success.
											if (errorJson!=null)
											{
												//show error
												ZalvivoUtil.showAlert(ZalvivoUtil.getLocalizedString(R.string.ERROR), errorJson.optString("message"), null, ZalvivoUtil.getLocalizedString(R.string.ok_button), null);
											}
											else
											{
												//show next controller
											    V4PlushOrderCompleteFragment fragment = new V4PlushOrderCompleteFragment_();
											    // The total passed on is the label text itself,
											    // including its localised prefix and "$".
											    fragment.setValues(_delegate, emailTextField.getText().toString(), getFullShippingAddress(), placeOrderLabel.getText().toString());
												_delegate.replaceFragment(detail, fragment, "V4PlushOrderCompleteFragment", true);
											}
										}
										else
										{
											//show error
											ZalvivoUtil.showAlert(ZalvivoUtil.getLocalizedString(R.string.ERROR), ZalvivoUtil.getLocalizedString(R.string.connection_problem_msg), null, ZalvivoUtil.getLocalizedString(R.string.ok_button), null);
										}
								    	}
							    	});
							}
							
							@Override
							public void onError(Exception ex) { 
								//dismiss blocking view
								showBlockingView(false);

								// A tokenisation failure never reaches the server, and the Stripe
								// error message is shown to the user as is.
								Log.e("PlushPurchase", "stripe error = "+ex.getLocalizedMessage());
								//show error
								ZalvivoUtil.showAlert(ZalvivoUtil.getLocalizedString(R.string.ERROR), ex.getLocalizedMessage(), null, ZalvivoUtil.getLocalizedString(R.string.ok_button), null);
							}
						});
				    	}
			    	});
		    	}
	    	});
	}
	
	/**
	 * Posts the order with payment type "Paypal" and an empty token, passing the confirmation
	 * path. It then opens the returned "redirectURL" in V4PlushWebView, which reports back through
	 * webviewDoneWithUrl.
	 */
	private void checkoutThroughPaypal()
	{
		final V4PlushPurchaseFragmentDetail detail = this;
		
		//run in background for synchronous call
		SmartToyApplication.getInstance().runOnExecutor(new Runnable() {
			@Override
			public void run()	{
	    		boolean isShippingSame = checkboxImage.getTag().equals("0");
	    		// The same path goes to the server and to the web view, so both sides agree on
	    		// which URL ends the PayPal flow.
	    		_paypalConfirmationUrl = "orders/mobileconfirmation";
	    		final JSONObject responseDict = SmartToyServer.checkoutSalesOrder(	_salesProducts.get(_selectedProductKey),
																						emailTextField.getText().toString(),
																						firstNameTextField.getText().toString(),
																						lastNameTextField.getText().toString(),
																						addressTextField.getText().toString(),
																						cityTextField.getText().toString(),
																						_codeForCountryDictionary.get(countryTextField.getText().toString()),
																						stateTextField.getText().toString(),
																						zipTextField.getText().toString(),
																						isShippingSame?firstNameTextField.getText().toString():shippingFirstNameTextField.getText().toString(),
																						isShippingSame?lastNameTextField.getText().toString():shippingLastNameTextField.getText().toString(),
																						isShippingSame?addressTextField.getText().toString():shippingAddressTextField.getText().toString(),
																						isShippingSame?cityTextField.getText().toString():shippingCityTextField.getText().toString(),
																						isShippingSame?_codeForCountryDictionary.get(countryTextField.getText().toString()):_codeForCountryDictionary.get(shippingCountryTextField.getText().toString()),
																						isShippingSame?stateTextField.getText().toString():shippingStateTextField.getText().toString(),
																						isShippingSame?zipTextField.getText().toString():shippingZipTextField.getText().toString(),
																						"Paypal",
																						"",
																						_paypalConfirmationUrl
																					);
	    		
				//dismiss blocking view
	    		showBlockingView(false);
	    		
	    		// The blocking view is removed before the web view opens. From here on, completion
	    		// depends on webviewDoneWithUrl.
	    		if (responseDict!=null)
	    		{
	    			//handle success
	    			final String redirectUrl = responseDict.optString("redirectURL");
					
					SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
						@Override
						public void run()	{
							//open web-view now
							V4PlushWebView.createView(detail, redirectUrl, _paypalConfirmationUrl);
				    	}
			    	});
	    		}
	    		else
	    		{
	    			//show error
					ZalvivoUtil.showAlert(ZalvivoUtil.getLocalizedString(R.string.ERROR), ZalvivoUtil.getLocalizedString(R.string.connection_problem_msg), null, ZalvivoUtil.getLocalizedString(R.string.ok_button), null);
	    		}
	    	}
    	});
	}
	
	///////////////////////////////////////////////////
	//utilities
	private boolean isValidEntry(String entry)
	{
		// A field counts as filled only if something remains after trimming, so "  " fails.
		if (entry.trim().length()>0)
			return true;
		else
			return false;
	}
	
	/**
	 * Checks run in a fixed order, and the first failure shows a toast and returns false. The
	 * order is: products loaded, then the card details unless PayPal is selected, then five
	 * billing fields, then either the email (tag "0") or five shipping fields (tag "1"). For card
	 * payments this method also stores the cleaned card number that checkoutThroughStripe uses.
	 */
	private boolean validateAllInput()
	{
		//check product details are downloaded
		if (_salesProducts==null || _selectedProductKey==null)
		{
			//show error
			ZalvivoUtil.showToast(ZalvivoUtil.getLocalizedString(R.string.connection_problem_msg), Toast.LENGTH_LONG);		
			return false;
		}

		//check card number
		if (_isPaypalSelected==false)
		{
			_cardNumber = creditCardTextField.getText().toString().replace("-", "");
			_cardNumber = _cardNumber.replace(" ", "");
			// The card is built from _expiryMonth and _expiryYear, not from the expiry text
			// fields.
			Card card = new Card (_cardNumber, _expiryMonth, _expiryYear, cvvTextField.getText().toString());
			if (card.validateCard()==false)
			{
				// The checks go from number to expiry to CVC, and the first one that fails picks
				// the message. The last branch covers a card that fails as a whole while each
				// single check passes.
				if (card.validateNumber()==false)
					ZalvivoUtil.showToast(ZalvivoUtil.getLocalizedString(R.string.invalid_card_number), Toast.LENGTH_LONG);
				else if (card.validateExpiryDate()==false)
					ZalvivoUtil.showToast(ZalvivoUtil.getLocalizedString(R.string.invalid_exipry_date), Toast.LENGTH_LONG);
				else if (card.validateCVC()==false)
					ZalvivoUtil.showToast(ZalvivoUtil.getLocalizedString(R.string.invalid_exipry_date), Toast.LENGTH_LONG);
				else
					ZalvivoUtil.showToast(ZalvivoUtil.getLocalizedString(R.string.invalid_card_details), Toast.LENGTH_LONG);
				
				return false;
			}
		}

		//check billing info
		if (isValidEntry(firstNameTextField.getText().toString()) 	== false 	||
			isValidEntry(lastNameTextField.getText().toString()) 	== false 	||
			isValidEntry(cityTextField.getText().toString()) 		== false 	||
			isValidEntry(stateTextField.getText().toString()) 		== false 	||
			isValidEntry(zipTextField.getText().toString()) 		== false 	)
		{
			//show error
			ZalvivoUtil.showToast(ZalvivoUtil.getLocalizedString(R.string.invalid_billing_info), Toast.LENGTH_LONG);
			return false;
		}
		
		//check shipping info
		if (checkboxImage.getTag().equals("0"))
		{
			if (ZalvivoUtil.validateEmail(emailTextField.getText().toString()) == false)
			{
				//show error, failed validation of email.
				ZalvivoUtil.showToast(ZalvivoUtil.getLocalizedString(R.string.invalid_email_msg), Toast.LENGTH_LONG);
				return false;
			}
		}
		else
		{
			if (isValidEntry(shippingFirstNameTextField.getText().toString()) 	== false 	||
				isValidEntry(shippingLastNameTextField.getText().toString()) 	== false 	||
				isValidEntry(shippingCityTextField.getText().toString()) 		== false 	||
				isValidEntry(shippingStateTextField.getText().toString()) 		== false 	||
				isValidEntry(shippingZipTextField.getText().toString()) 		== false 	)
			{
				//show error
				ZalvivoUtil.showToast(ZalvivoUtil.getLocalizedString(R.string.invalid_shipping_info), Toast.LENGTH_LONG);
				return false;
			}
		}
				
		//all input validated.
		return true;
	}
	
	///////////////////////////////////////////////////
	//Blocking view functions
	public void showBlockingView(final boolean flag)
	{
		//run on main thread in case called from a background thread
		SmartToyApplication.getInstance().runOnMainThread(new Runnable() {
			// Posting to the main thread lets the executor threads call this method too. Showing
			// creates a new overlay, and hiding removes it and clears the field, so a second hide
			// does nothing.
			@Override
			public void run()	{
				if (flag)	{
			    	//add the blocking view
					_blockingView = V4PlushBlockingView.createView();
			    	_blockingView.isGeneric = false;
				} else	{
					//remove the blocking view
					if (_blockingView != null)	{
						_blockingView.removeFromParent();
						_blockingView = null;
					}
				}
	    	}});
	}
	
	///////////////////////////////////////////////////////
	//V4PlushWebView callback
	@Override
	public void webviewDoneWithUrl(String extractedUrl) 
	{
		// A null URL means the PayPal flow ended without reaching the confirmation path, and the
		// user gets a cancel alert. For any other URL only its non-null value is checked before
		// moving on to the order-complete screen, just as a successful Stripe order does.
		if (extractedUrl==null)
		{
			//show error
			ZalvivoUtil.showAlert(ZalvivoUtil.getLocalizedString(R.string.ERROR), ZalvivoUtil.getLocalizedString(R.string.operation_cancel), null, ZalvivoUtil.getLocalizedString(R.string.ok_button), null);
			return;
		}
		else
		{
			//show next controller
			V4PlushOrderCompleteFragment fragment = new V4PlushOrderCompleteFragment_();
		    // The shipping address and the total are read from the form and labels as they are
		    // now, on the main thread that delivers this callback.
		    fragment.setValues(_delegate, emailTextField.getText().toString(), getFullShippingAddress(), placeOrderLabel.getText().toString());
			_delegate.replaceFragment(this, fragment, "V4PlushOrderCompleteFragment", true);
		}
	}
}
