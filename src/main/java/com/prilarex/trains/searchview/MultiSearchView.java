/*
 * Extends SearchView so that instance state is saved and restored for this view alone, not for its
 * child views. The dispatch overrides use the self-only freeze and thaw, so child widgets never
 * write entries into the shared state container. The save and restore hooks wrap the parent state
 * in SavedState, which adds no fields of its own and only carries that parent state through a
 * Parcel.
 */
package com.prilarex.trains.searchview;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.SearchView;

public class MultiSearchView extends SearchView {
    public MultiSearchView(Context context) {
        this(context, null);
    }

    public MultiSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the object built by onSaveInstanceState below; a Parcelable of any other class
        // makes this cast throw.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        return new SavedState(superState);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // Self-only thaw restores this view's entry, which leaves child views to keep whatever
        // state they already have.
        dispatchThawSelfOnly(container);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    public static class SavedState extends View.BaseSavedState {
        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in, ClassLoader loader) {
            super(in);
        }

        /**
         * ParcelableCompat supplies a ClassLoader to createFromParcel, which is why the
         * two-argument constructor exists.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        });
    }
}
