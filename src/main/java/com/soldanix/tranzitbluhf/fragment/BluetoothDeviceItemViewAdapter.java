/*
 * Binds a list of Bluetooth devices to RecyclerView rows that show each device's name. On a tap,
 * the adapter locks the list and reveals a progress container, both looked up in mParentView,
 * before passing the device to the listener. The list and the parent view are held by reference,
 * not copied.
 */
package com.soldanix.tranzitbluhf.fragment;

import android.bluetooth.BluetoothDevice;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldanix.tranzitbluhf.R;
import com.soldanix.tranzitbluhf.fragment.BluetoothDeviceItemFragment.OnListFragmentInteractionListener;

import java.util.List;

/**
 * One row a device, showing its name. A tap makes the list not clickable, shows the progress
 * container of parentView and hands the device to the listener.
 */
public class BluetoothDeviceItemViewAdapter extends RecyclerView.Adapter<BluetoothDeviceItemViewAdapter.ViewHolder> {

    private final List<BluetoothDevice> mDevices;
    private final OnListFragmentInteractionListener mListener;
    /**
     * Must contain views with the deviceList and progressBarContainer ids, since both are looked
     * up on every tap.
     */
    private final View mParentView;

    public BluetoothDeviceItemViewAdapter(List<BluetoothDevice> devices, OnListFragmentInteractionListener listener, View parentView) {
        mDevices = devices;
        mListener = listener;
        mParentView = parentView;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_bluetoothdeviceitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each bind sets a new click listener, so a recycled holder reports the device it shows
        // now.
        final BluetoothDevice device = mDevices.get(position);
        holder.mNameView.setText(device.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParentView.findViewById(R.id.deviceList).setClickable(false);
                mParentView.findViewById(R.id.progressBarContainer).setVisibility(View.VISIBLE);
                // With a null listener the list is still locked and the progress still shown.
                if (mListener != null) {
                    mListener.onListFragmentInteraction(device);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so onBindViewHolder is never reached with it.
        return mDevices == null ? 0 : mDevices.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mNameView;

        ViewHolder(View view) {
            super(view);
            mNameView = view.findViewById(R.id.deviceName);
        }
    }
}
