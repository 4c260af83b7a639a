/*
 * Supplies the help fragment's content view and binds its widgets and click handlers before
 * handing control back to V4Help. onCreate makes this fragment's own notifier the current one
 * while init_ registers the fragment as a listener, then restores the previous notifier. After the
 * view exists, onViewCreated fires that notifier, which runs onViewChanged: it looks up each
 * widget through findViewById, attaches click listeners that forward to V4Help methods, and ends
 * with viewsPopulated. contentView_ is set in onCreateView and cleared in onDestroyView, so
 * lookups outside that span yield null.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvivo.zalvivo.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("NewApi")
public final class V4Help_
  extends V4Help
  implements HasViews, OnViewChangedListener
{
  /**
   * Root of the fragment's hierarchy; null before onCreateView and after onDestroyView, which is
   * what makes findViewById return null at those times.
   */
  private View contentView_;
  /**
   * Owned by this fragment; only listeners registered while it is the current notifier are called
   * when notifyViewChanged runs in onViewCreated.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The swap brackets init_ so that the registration inside it lands on this fragment's notifier
    // instead of whichever one was current, and restoring afterwards leaves other objects'
    // notifier untouched.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }
  
  @Override
  public View findViewById(int id)
  {
    // With no content view there is nothing to search, and returning null lets the null checks in
    // onViewChanged skip every widget.
    if (this.contentView_ == null) {
      return null;
    }
    return this.contentView_.findViewById(id);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The parent class gets the first chance to supply a view; only when it returns null is
    // v4_help inflated, with attachToRoot false because the fragment framework attaches the
    // returned view to the container itself.
    this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (this.contentView_ == null) {
      this.contentView_ = inflater.inflate(R.layout.v4_help, container, false);
    }
    return this.contentView_;
  }
  
  @Override
  public void onDestroyView()
  {
    // Cleared before super.onDestroyView so findViewById stops returning views from the hierarchy
    // being torn down.
    this.contentView_ = null;
    super.onDestroyView();
  }
  
  private void init_(Bundle savedInstanceState)
  {
    // Registers with the current notifier, which onCreate has set to this fragment's own for the
    // duration of this call.
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // Runs after super.onViewCreated, by which point contentView_ is set, so the lookups in
    // onViewChanged can find the widgets.
    this.onViewChangedNotifier_.notifyViewChanged(this);
  }
  
  /**
   * Fluent builder: arguments set on it are attached to the new V4Help_ by build, before the
   * fragment is added anywhere.
   */
  public static FragmentBuilder_ builder()
  {
    return new FragmentBuilder_();
  }
  
  @Override
  public void onViewChanged(HasViews hasViews)
  {
    // Any lookup returns null when the id is absent from the layout; the casts assume each id
    // names a widget of the cast type, otherwise a ClassCastException is thrown here.
    this.text2L2 = ((TextView)hasViews.findViewById(R.id.text2L2));
    this.text2L1 = ((TextView)hasViews.findViewById(R.id.text2L1));
    this.panel3 = ((LinearLayout)hasViews.findViewById(R.id.panel3));
    this.arrow3 = ((ImageButton)hasViews.findViewById(R.id.arrow3));
    this.connectWithPlush = ((Button)hasViews.findViewById(R.id.connectWithPlush));
    this.text2Answer = ((TextView)hasViews.findViewById(R.id.text2Answer));
    this.panel2 = ((LinearLayout)hasViews.findViewById(R.id.panel2));
    this.text2L7 = ((TextView)hasViews.findViewById(R.id.text2L7));
    this.text4L2 = ((TextView)hasViews.findViewById(R.id.text4L2));
    this.arrow4 = ((ImageButton)hasViews.findViewById(R.id.arrow4));
    this.text1 = ((TextView)hasViews.findViewById(R.id.text1));
    this.text3L2 = ((TextView)hasViews.findViewById(R.id.text3L2));
    this.text1L1 = ((TextView)hasViews.findViewById(R.id.text1L1));
    this.text4L1 = ((TextView)hasViews.findViewById(R.id.text4L1));
    this.text4Answer = ((TextView)hasViews.findViewById(R.id.text4Answer));
    this.text3L1 = ((TextView)hasViews.findViewById(R.id.text3L1));
    this.contactSupport = ((Button)hasViews.findViewById(R.id.contactSupport));
    this.panel1 = ((LinearLayout)hasViews.findViewById(R.id.panel1));
    this.messagebutton = ((ImageButton)hasViews.findViewById(R.id.messagebutton));
    this.text2L3 = ((TextView)hasViews.findViewById(R.id.text2L3));
    this.arrow1 = ((ImageButton)hasViews.findViewById(R.id.arrow1));
    this.panel4 = ((LinearLayout)hasViews.findViewById(R.id.panel4));
    this.text3L3 = ((TextView)hasViews.findViewById(R.id.text3L3));
    this.text1L2 = ((TextView)hasViews.findViewById(R.id.text1L2));
    this.arrow2 = ((ImageButton)hasViews.findViewById(R.id.arrow2));
    this.text3Answer = ((TextView)hasViews.findViewById(R.id.text3Answer));
    this.text2L4 = ((TextView)hasViews.findViewById(R.id.text2L4));
    this.text3 = ((TextView)hasViews.findViewById(R.id.text3));
    this.text2 = ((TextView)hasViews.findViewById(R.id.text2));
    this.text2L5 = ((TextView)hasViews.findViewById(R.id.text2L5));
    this.text4 = ((TextView)hasViews.findViewById(R.id.text4));
    this.text1Answer = ((TextView)hasViews.findViewById(R.id.text1Answer));
    this.text2L6 = ((TextView)hasViews.findViewById(R.id.text2L6));
    // A listener is attached only to widgets that were found, so a layout lacking one of these ids
    // simply loses that action.
    if (this.connectWithPlush != null) {
      this.connectWithPlush.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          V4Help_.this.connectWithPlush();
        }
      });
    }
    // The four question labels and the four arrows below all share handleTouch, which receives the
    // clicked view to tell them apart.
    if (this.text1 != null) {
      this.text1.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          V4Help_.this.handleTouch(view);
        }
      });
    }
    if (this.text2 != null) {
      this.text2.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          V4Help_.this.handleTouch(view);
        }
      });
    }
    if (this.text3 != null) {
      this.text3.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          V4Help_.this.handleTouch(view);
        }
      });
    }
    if (this.text4 != null) {
      this.text4.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          V4Help_.this.handleTouch(view);
        }
      });
    }
    if (this.arrow1 != null) {
      this.arrow1.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          V4Help_.this.handleTouch(view);
        }
      });
    }
    if (this.arrow2 != null) {
      this.arrow2.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          V4Help_.this.handleTouch(view);
        }
      });
    }
    if (this.arrow3 != null) {
      this.arrow3.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          V4Help_.this.handleTouch(view);
        }
      });
    }
    if (this.arrow4 != null) {
      this.arrow4.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          V4Help_.this.handleTouch(view);
        }
      });
    }
    // This line of the fourth answer gets its own handler, also receiving the clicked view.
    if (this.text4L2 != null) {
      this.text4L2.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          V4Help_.this.text4L2(view);
        }
      });
    }
    if (this.contactSupport != null) {
      this.contactSupport.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          V4Help_.this.handleContactSupportClick();
        }
      });
    }
    // The message button is a second entry point to the same handler as the contact-support
    // button.
    if (this.messagebutton != null) {
      this.messagebutton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          V4Help_.this.handleContactSupportClick();
        }
      });
    }
    // Called last so every field and listener above is in place when V4Help sets up its views.
    viewsPopulated();
  }
  
  /**
   * build creates the concrete V4Help_ and attaches the accumulated arguments, which must happen
   * before the fragment is attached to an activity.
   */
  public static class FragmentBuilder_
    extends FragmentBuilder<FragmentBuilder_, V4Help>
  {
    @Override
    public V4Help build()
    {
      V4Help_ fragment = new V4Help_();
      fragment.setArguments(this.args);
      return fragment;
    }
  }
}
