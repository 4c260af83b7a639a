/*
 * Stand-in for EcoGalleryAdapterView of the EcoGallery library (a horizontal, centre-locking
 * gallery widget): here only the type a gallery is seen as by its listeners, and those listeners.
 * EcoGallery implements it.
 */
package us.feras.ecogallery;

import android.view.View;
import android.widget.Adapter;

public interface EcoGalleryAdapterView<T extends Adapter> {

	interface OnItemClickListener {
		/** x and y: where the tap was, in the gallery's own coordinates. */
		void onItemClick(EcoGalleryAdapterView<?> parent, View view, int position, long id, int x, int y);
	}

	interface OnItemReachedCenterListener {
		/** toLeft: the gallery was moved towards the left, i.e. a later item came to the centre. */
		void onItemReachedCenter(EcoGalleryAdapterView<?> parent, View view, int position, boolean toLeft);
	}
}
