/*
 * Shows the paired Bluetooth devices in a vertical RecyclerView, with a progress overlay that the
 * host can show or hide. getInstance stores the device list on the new fragment, and onAttach
 * takes the host activity as the selection listener. onCreateView then hands the list, listener
 * and root view to BluetoothDeviceItemViewAdapter. While the list is not clickable, a touch
 * interceptor blocks taps on its rows, and enableRecyclerView turns taps back on with a freshly
 * built adapter.
 */
package com.soldanix.tranzitbluhf.fragment;

import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.soldanix.tranzitbluhf.R;

import java.util.List;

public class BluetoothDeviceItemFragment extends Fragment {
    public static final String TAG = BluetoothDeviceItemFragment.class.getSimpleName();

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Read from the fragment arguments in onCreate; getInstance sets no arguments, so the value
     * stays at its default of 1.
     */
    private int mColumnCount = 1;
    /**
     * Set in onAttach and cleared in onDetach; each adapter gets whatever value this holds at the
     * moment it is built.
     */
    private OnListFragmentInteractionListener mListener;

    private RecyclerView mRecyclerView;
    private RelativeLayout mProgressBarContainer;
    private ProgressBar mProgressBar;
    private View mParentView;
    private List<BluetoothDevice> mPairedDevices;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public BluetoothDeviceItemFragment() {
    }

    /**
     * The list is stored on the instance rather than in arguments, so a fragment recreated through
     * the empty constructor has a null list until setPairedDevices is called again.
     */
    public static BluetoothDeviceItemFragment getInstance(List<BluetoothDevice> pairedDevices) {
        BluetoothDeviceItemFragment bluetoothDeviceItemFragment = new BluetoothDeviceItemFragment();
        bluetoothDeviceItemFragment.setPairedDevices(pairedDevices);
        return bluetoothDeviceItemFragment;
    }

    /**
     * Both progress methods do nothing until onCreateView has found the container, so earlier
     * calls have no effect.
     */
    public void showProgressBar() {
        if (this.mProgressBarContainer != null) {
            this.mProgressBarContainer.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar() {
        if (this.mProgressBarContainer != null) {
            this.mProgressBarContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Only replaces the reference; a list set after onCreateView reaches the screen only when
     * enableRecyclerView builds a new adapter.
     */
    public void setPairedDevices(List<BluetoothDevice> pairedDevices) {
        this.mPairedDevices = pairedDevices;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mParentView = inflater.inflate(R.layout.fragment_bluetoothdeviceitem_list, container, false);
        this.mProgressBarContainer = mParentView.findViewById(R.id.progressBarContainer);
        this.mProgressBar = mParentView.findViewById(R.id.progressBar);
        this.mRecyclerView = mParentView.findViewById(R.id.deviceList);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(mParentView.getContext()));

        mRecyclerView.setAdapter(new BluetoothDeviceItemViewAdapter(mPairedDevices, mListener, mParentView));
        mRecyclerView.setClickable(true);

        // While the RecyclerView is not clickable, every touch is intercepted, so no row receives
        // it; enableRecyclerView makes it clickable again.
        mRecyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return !mRecyclerView.isClickable();
            }
        });

        return mParentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing here ensures mListener is set before onCreateView passes it to the adapter.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * Must be called after onCreateView, since mRecyclerView is null before then; the new adapter
     * picks up the current mPairedDevices and mListener.
     */
    public void enableRecyclerView() {
        this.mRecyclerView.setClickable(true);

        mRecyclerView.setAdapter(new BluetoothDeviceItemViewAdapter(mPairedDevices, mListener, mParentView));
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Receives the chosen device; the listener reaches the list only through
         * BluetoothDeviceItemViewAdapter.
         */
        void onListFragmentInteraction(BluetoothDevice device);
    }
}
