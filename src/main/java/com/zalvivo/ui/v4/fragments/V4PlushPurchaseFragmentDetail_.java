/*
 * Subclass of V4PlushPurchaseFragmentDetail that supplies its layout, binds its view fields and
 * wires its click handlers. onCreate registers the fragment with its own OnViewChangedNotifier,
 * and onCreateView inflates the detail layout when the parent returns no view. onViewCreated then
 * fires the notifier, so onViewChanged looks up each field by id, attaches listeners that call the
 * parent's handler methods, and finally calls viewsPopulated. findViewById searches only the
 * stored content view, which onDestroyView clears. builder returns instances with arguments
 * attached.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvivo.zalvivo.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("NewApi")
public final class V4PlushPurchaseFragmentDetail_ extends V4PlushPurchaseFragmentDetail
implements HasViews, OnViewChangedListener {

    /**
     * Root view returned by onCreateView. It is non-null only between onCreateView and
     * onDestroyView, which limits when findViewById, and so onViewChanged, can find anything.
     */
    private View contentView_;

    /**
     * One notifier per instance, so the listener registered during this fragment's onCreate is
     * notified only for this fragment's views.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener in init_ adds to whichever notifier is current. This
        // fragment's notifier is therefore installed first, init_ and the parent's onCreate run,
        // and the previous notifier is restored afterwards so later registrations go back to it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before the view exists and after it is destroyed. In that case the lookups
        // in onViewChanged yield null fields, and the null checks there skip those listeners.
        return (contentView_ == null)? null : contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent gets the first chance to supply a view. Only when it returns null is the
        // detail layout inflated, with attachToRoot false because the fragment manager adds the
        // view to container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);

        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.v4_plush_purchase_fragment_detail, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so that lookups made during teardown return null instead of views
        // from the discarded hierarchy.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the parent's onViewCreated, when the hierarchy is complete. This is the point
        // where onViewChanged, and therefore viewsPopulated, executes.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Builder whose build method creates this subclass, so a fragment made through it gets the
     * binding and listener wiring below.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field gets whatever view the layout holds for its id, or null when the id is
        // absent. A cast throws ClassCastException if the layout uses an incompatible widget type
        // for that id.
        shippingStateTextField = (EditText) hasViews.findViewById(R.id.shippingStateTextField);
        detailView = (LinearLayout) hasViews.findViewById(R.id.detailView);
        addressTextField = (EditText) hasViews.findViewById(R.id.addressTextField);
        shippingFirstNameTextField = (EditText) hasViews.findViewById(R.id.shippingFirstNameTextField);
        creditCardSecurityDateView = (LinearLayout) hasViews.findViewById(R.id.creditCardSecurityDateView);
        shippingLabel = (TextView) hasViews.findViewById(R.id.shippingLabel);
        lastNameTextField = (EditText) hasViews.findViewById(R.id.lastNameTextField);
        yearTextField = (EditText) hasViews.findViewById(R.id.yearTextField);
        checkboxLabel = (TextView) hasViews.findViewById(R.id.checkboxLabel);
        creditCardView = (RelativeLayout) hasViews.findViewById(R.id.creditCardView);
        countryTextField = (EditText) hasViews.findViewById(R.id.countryTextField);
        billingLabel = (TextView) hasViews.findViewById(R.id.billingLabel);
        cityTextField = (EditText) hasViews.findViewById(R.id.cityTextField);
        emailLabel = (TextView) hasViews.findViewById(R.id.emailLabel);
        infoPriceLabel = (TextView) hasViews.findViewById(R.id.infoPriceLabel);
        infoLabel = (TextView) hasViews.findViewById(R.id.infoLabel);
        cvvLabel = (TextView) hasViews.findViewById(R.id.cvvLabel);
        emailTextField = (EditText) hasViews.findViewById(R.id.emailTextField);
        orLabel = (TextView) hasViews.findViewById(R.id.orLabel);
        paypalButton = (Button) hasViews.findViewById(R.id.paypalButton);
        creditCardSecurityView = (LinearLayout) hasViews.findViewById(R.id.creditCardSecurityView);
        colorButton = (Button) hasViews.findViewById(R.id.colorButton);
        toyImageView = (ImageView) hasViews.findViewById(R.id.toyImageView);
        shippingExtendedView = (LinearLayout) hasViews.findViewById(R.id.shippingExtendedView);
        creditCardTextField = (EditText) hasViews.findViewById(R.id.creditCardTextField);
        actionButton = (ImageButton) hasViews.findViewById(R.id.actionButton);
        shippingCountryTextField = (EditText) hasViews.findViewById(R.id.shippingCountryTextField);
        expiryLabel = (TextView) hasViews.findViewById(R.id.expiryLabel);
        checkboxImage = (ImageView) hasViews.findViewById(R.id.checkboxImage);
        placeOrderLabel = (TextView) hasViews.findViewById(R.id.placeOrderLabel);
        shippingCityTextField = (EditText) hasViews.findViewById(R.id.shippingCityTextField);
        placeOrderButton = (Button) hasViews.findViewById(R.id.placeOrderButton);
        shippingAddressTextField = (EditText) hasViews.findViewById(R.id.shippingAddressTextField);
        scanCardView = (LinearLayout) hasViews.findViewById(R.id.scanCardView);
        cvvTextField = (EditText) hasViews.findViewById(R.id.cvvTextField);
        shippingLastNameTextField = (EditText) hasViews.findViewById(R.id.shippingLastNameTextField);
        monthDayTextField = (EditText) hasViews.findViewById(R.id.monthDayTextField);
        creditCardSecurityLabel = (TextView) hasViews.findViewById(R.id.creditCardSecurityLabel);
        scrollView = (ScrollView) hasViews.findViewById(R.id.scrollView);
        fullScreenView = (LinearLayout) hasViews.findViewById(R.id.fullScreenView);
        checkboxButton = (Button) hasViews.findViewById(R.id.checkboxButton);
        shippingZipTextField = (EditText) hasViews.findViewById(R.id.shippingZipTextField);
        scanButton = (Button) hasViews.findViewById(R.id.scanButton);
        infoProgressView = (ProgressBar) hasViews.findViewById(R.id.infoProgressView);
        bottomSectionView = (LinearLayout) hasViews.findViewById(R.id.bottomSectionView);
        sslLabel = (TextView) hasViews.findViewById(R.id.sslLabel);
        zipTextField = (EditText) hasViews.findViewById(R.id.zipTextField);
        firstNameTextField = (EditText) hasViews.findViewById(R.id.firstNameTextField);
        stateTextField = (EditText) hasViews.findViewById(R.id.stateTextField);
        infoDateLabel = (TextView) hasViews.findViewById(R.id.infoDateLabel);

        // From here on each listener is attached only when its view exists, so a layout that omits
        // a view just loses that handler instead of crashing.
        if (actionButton != null) {
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionButton();
                }
            });
        }
        // Billing country can be chosen by tapping either the text field or the separate country
        // button; both call billingCountryClicked.
        if (countryTextField != null) {
            countryTextField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    billingCountryClicked();
                }
            });
        }
        {
            // The country button has no field of its own; it is looked up locally only to attach
            // its listener.
            View view = hasViews.findViewById(R.id.countryButton);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        billingCountryClicked();
                    }
                });
            }
        }
        if (checkboxButton != null) {
            checkboxButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkboxButton();
                }
            });
        }
        // Color, close, place order and PayPal buttons each map one to one onto the parent method
        // of the same name.
        if (colorButton != null) {
            colorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    colorButton();
                }
            });
        }
        {
            // Close is looked up locally like the country button and calls the parent's
            // closeButton.
            View view = hasViews.findViewById(R.id.closeButton);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeButton();
                    }
                });
            }
        }
        if (placeOrderButton != null) {
            placeOrderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    placeOrderButton();
                }
            });
        }
        if (paypalButton != null) {
            paypalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    paypalButton();
                }
            });
        }
        // Five views reach creditCardSecurityDateView: this container, the month and year text
        // fields, and the month and year buttons. Each passes along the view that was tapped.
        if (creditCardSecurityDateView != null) {
            creditCardSecurityDateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    creditCardSecurityDateView(view);
                }
            });
        }
        // The date text fields get click listeners, so tapping them runs the same handler as the
        // date buttons.
        if (monthDayTextField != null) {
            monthDayTextField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    creditCardSecurityDateView(view);
                }
            });
        }
        if (yearTextField != null) {
            yearTextField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    creditCardSecurityDateView(view);
                }
            });
        }
        {
            View view = hasViews.findViewById(R.id.monthDayButton);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        creditCardSecurityDateView(view);
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.yearButton);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        creditCardSecurityDateView(view);
                    }
                });
            }
        }
        if (scanButton != null) {
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    scanButton();
                }
            });
        }
        // Shipping country follows the billing pattern: the text field and a separate shipping
        // country button both call shippingCountryClicked.
        if (shippingCountryTextField != null) {
            shippingCountryTextField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shippingCountryClicked();
                }
            });
        }
        {
            View view = hasViews.findViewById(R.id.shippingCountryButton);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shippingCountryClicked();
                    }
                });
            }
        }
        // viewsPopulated runs last, after every field is bound and every listener attached, so it
        // sees the complete set of fields the layout provides.
        viewsPopulated();

    }

    /**
     * Builder that collects arguments into args and hands them to each fragment it builds.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, V4PlushPurchaseFragmentDetail> {

        @Override
        public V4PlushPurchaseFragmentDetail build() {
            // The subclass is built rather than the parent, because only the subclass inflates the
            // layout and binds the views; the args bundle becomes the fragment's arguments.
            V4PlushPurchaseFragmentDetail_ fragment_ = new V4PlushPurchaseFragmentDetail_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
