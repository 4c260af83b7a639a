/*
 * Gates the grown-ups menu behind a multiplication question built from two random numbers. Digit
 * buttons append to the answer field, and the action button's image shows whether the text equals
 * the expected answer. Tapping the action button opens the menu through the delegate on a match;
 * otherwise it removes the last digit, and removing from an empty field closes the gate.
 */
package com.zalvivo.ui.v4.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draletix.SmartToy;
import com.zalvivo.zalvivo.R;
import com.zalvivo.zalvivo.ZalvivoActivity;
import com.zalvivo.ui.fragments.BaseFragment;
import com.zalvivo.utils.ZalvivoUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EFragment(R.layout.v4_parents_gate)
public class V4ParentsGate extends BaseFragment{
	public interface V4ParentsGateDelegate
	{
		void showGrownUpsMenu(int menuIdentifier);
		void closeParentVerificationMainView();
	}

	//Member variables
	@ViewById LinearLayout rootView;
    @ViewById LinearLayout containerView;
    @ViewById TextView questionLabel;
    @ViewById EditText answerTextField;
    @ViewById Button btnOne;
    @ViewById Button btnTwo;
    @ViewById Button btnThree;
    @ViewById Button btnFour;
    @ViewById Button btnFive;
    @ViewById Button btnSix;
    @ViewById Button btnSeven;
    @ViewById Button btnEight;
    @ViewById Button btnNine;
    @ViewById Button btnZero;
    @ViewById ImageButton actionButton;
    
    private V4ParentsGateDelegate delegate;
    /**
     * The product as a decimal string, for example 7 and 8 give "56"; it is compared exactly with
     * the field text, so "056" does not match.
     */
    private String expectedAnswer;

    @Override
    @AfterViews
    public void viewsPopulated(){
    	final Typeface helveticaNeueLTStdTypeFace = ZalvivoActivity.getInstance().helveticaNeueLTStd;

		questionLabel.setTypeface(helveticaNeueLTStdTypeFace);

		this.answerTextField.setTypeface(helveticaNeueLTStdTypeFace);
		this.btnOne.setTypeface(helveticaNeueLTStdTypeFace);
		this.btnTwo.setTypeface(helveticaNeueLTStdTypeFace);
		this.btnThree.setTypeface(helveticaNeueLTStdTypeFace);
		this.btnFour.setTypeface(helveticaNeueLTStdTypeFace);
		this.btnFive.setTypeface(helveticaNeueLTStdTypeFace);
		this.btnSix.setTypeface(helveticaNeueLTStdTypeFace);
		this.btnSeven.setTypeface(helveticaNeueLTStdTypeFace);
		this.btnEight.setTypeface(helveticaNeueLTStdTypeFace);
		this.btnNine.setTypeface(helveticaNeueLTStdTypeFace);
		this.btnZero.setTypeface(helveticaNeueLTStdTypeFace);

        setupQuestion();
    }

    /**
     * Appends the tapped button's label and re-checks after each digit: with "56" expected, "5"
     * shows the x image, "56" shows go, and "567" shows x again.
     */
    @Click({R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour, R.id.btnFive, R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine, R.id.btnZero})
    public void numberButtonTapped(View v)
    {
    	Button btn = (Button)v;
    	String tappedNumber = btn.getText().toString();
    	String finalString = answerTextField.getText().toString() + tappedNumber;
    	answerTextField.setText(finalString);

		if(answerTextField.getText().toString().equals(this.expectedAnswer))
		{
			actionButton.setImageResource(R.drawable.v4_input_go);
		}
		else
		{
			actionButton.setImageResource(R.drawable.v4_input_x);
		}
    }

	/**
	 * Acts as a backspace; with nothing left to delete, it closes the gate instead.
	 */
	public void clearButton()
	{
		if(answerTextField.getText() != null && answerTextField.getText().length() > 0)
		{
			String currentString = answerTextField.getText().toString();
			String finalString = currentString.substring(0, currentString.length() - 1);
			answerTextField.setText(finalString);

			if(answerTextField.getText().toString().equals(this.expectedAnswer))
			{
				actionButton.setImageResource(R.drawable.v4_input_go);
			}
			else
			{
				actionButton.setImageResource(R.drawable.v4_input_x);
			}
		}
		else
		{
			if (delegate != null)
			{
				delegate.closeParentVerificationMainView();
			}
		}
	}
    
	@Click
	public void actionButton()
	{
		
		// A wrong answer removes only one digit, not the whole entry.
		if(answerTextField.getText().toString().equals(this.expectedAnswer))
		{
			if (delegate != null)
			{
				delegate.showGrownUpsMenu(0);
			}
		}
		else
		{
			clearButton();
		}
	}
	
	@Click
	public void rootView()
	{
		if (delegate != null)
		{
			delegate.closeParentVerificationMainView();
		}
	}
	
    public void setupQuestion()
    {
    	// Clears any earlier entry so the new question starts from an empty field.
    	answerTextField.setText("");
    	
    	int firstNum = SmartToy.randomIntBetween(1, 9);
    	int secondNum = SmartToy.randomIntBetween(1, 9);
    	// The question label shows both factors through stringForNumber, while the answer is kept
    	// as plain digits.
    	this.expectedAnswer = String.format("%d", firstNum * secondNum);
    	questionLabel.setText(String.format("%s %s x %s = ? ", ZalvivoUtil.getLocalizedString(R.string.enter_answer_below), ZalvivoUtil.stringForNumber(firstNum), ZalvivoUtil.stringForNumber(secondNum)));
    }
    
    public void setDelegate(V4ParentsGateDelegate dele) 
    {
    	delegate = dele;
    }
    
    public LinearLayout getContainerView()
    {
    	return this.containerView;
    }
}
