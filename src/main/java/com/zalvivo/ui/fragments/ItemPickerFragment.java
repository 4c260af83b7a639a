package com.zalvivo.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Single-choice list dialog that reports the chosen string and its index to a listener.
 */
public class ItemPickerFragment extends DialogFragment implements DialogInterface.OnClickListener {
	
	private String[] 				_items;
	private String 					_selectedValue;
	private onSelectItemListener    _listener;
	public 	String					_title;	
	
	/**
	 * 	Create new ItemPickerFragment
	 * 	@param listener onSelectItemListener (callback)
	 * 	@param items string array of item(s)
	 * 	@return ItemPickerFragment object
	 */
	public static ItemPickerFragment newInstance(String[] items, String initValue, String title, onSelectItemListener listener) {
		ItemPickerFragment fragment = new ItemPickerFragment();
		fragment._listener = listener;
		fragment._items = items;
		fragment._title = title;
		// The initial value is only stored; the list does not preselect it.
		fragment.setSelectedValue(initValue);
        return fragment;
    }

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);        
        builder.setTitle(_title);
        builder.setItems(_items, this);//Turn cancelable to false
        builder.setCancelable(false); 
        
     // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        // A touch outside still dismisses the dialog even though back-cancel is off. No selection
        // is reported in that case.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
	
	/**
    * Get item value on selected
    */
   public String getSelectedValue() {
       return _selectedValue;
   }

   /**
    * Set item selected
    */
   public void setSelectedValue(String item) {
       this._selectedValue = item;
   }
	
	/**
     *	The method using to inform data on dialog's item was selected
     */
    public interface onSelectItemListener{
        public void didSelectItem(String value, int index);
    }
    
	@Override
	public void onClick(DialogInterface dialog, int which) {		
		// which indexes _items directly. The stored value is updated before the listener runs.
		this.setSelectedValue(this._items[which]);
		
		if (this._listener != null) {
			this._listener.didSelectItem(this.getSelectedValue(), which);
		}
		
		// Closes the dialog only after the listener has been notified.
		dialog.cancel();
	}	
}
