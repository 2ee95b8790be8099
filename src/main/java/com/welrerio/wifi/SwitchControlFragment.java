/*
 * Shows an on/off control for each channel of the selected multi-channel switch device and sends a
 * command when a channel is tapped. onCreateView picks a layout from the device's channel count,
 * then onViewCreated calls bindViews, which reads the device's current states into the per-channel
 * flags and wires the labels, icons and buttons. A tap calls sendChannelCommand with the flipped
 * flag. Only after the asynchronous send finishes does the fragment update that flag and icon,
 * write all four flags into every listed device that has a state, and dismiss the loading dialog.
 */
package com.welrerio.wifi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrerio.wifi.COMM.Protocol.SwitchCommandBuilder;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.BaseType.SwitchDeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The per-channel flags are the fragment's own copy of the switch state. Each click reads one of
 * them, and each completed send writes one of them back.
 */
public class SwitchControlFragment extends BaseFragment {
   private SwitchDeviceInfo switchDevice;
   /**
    * All four flags start true. Channels that this layout does not bind keep that value, and it is
    * what gets pushed to the devices after every send.
    */
   private boolean channel1On = true;
   private boolean channel2On = true;
   private boolean channel3On = true;
   private boolean channel4On = true;
   /**
    * These labels and the icons below stay null for channels that bindViews does not bind.
    */
   private TextView label1;
   private TextView label2;
   private TextView label3;
   private TextView label4;
   private ImageView icon1;
   private ImageView icon2;
   private ImageView icon3;
   private ImageView icon4;

   /**
    * Casts the tab activity's current device to SwitchDeviceInfo, so that device must be a switch
    * for the fragment to open.
    */
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      this.switchDevice = (SwitchDeviceInfo)this.getTabActivity().getCurrentDevice();
      if (this.switchDevice.getChannelCount2() == 1) {
         return inflater.inflate(LayoutIds.switchOneChannel, null);
      } else if (this.switchDevice.getChannelCount2() == 2) {
         return inflater.inflate(LayoutIds.switchTwoChannels, null);
      } else if (this.switchDevice.getChannelCount2() == 4) {
         return inflater.inflate(LayoutIds.switchFourChannels, null);
      } else {
         // For any channel count other than 1, 2 or 4, the host activity is asked to finish. The
         // one-channel layout is still inflated so that this method never returns null.
         this.getTabActivity().finish();
         return inflater.inflate(LayoutIds.switchOneChannel, null);
      }
   }

   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // Binding has to wait until the view exists, because bindViews looks up its widgets by id.
      this.bindViews(view);
   }

   /**
    * Channel 1 is bound for every layout. Channel 2 is bound only for counts 2 and 4, and channels
    * 3 and 4 only for count 4. This matches the layouts chosen in onCreateView.
    */
   private void bindViews(View view) {
      this.channel1On = this.switchDevice.isChannel1On();
      this.label1 = (TextView)view.findViewById(ViewIds.channel1Label);
      this.label1.setText(this.switchDevice.getChannel1Name());
      this.icon1 = (ImageView)view.findViewById(ViewIds.channel1Icon);
      // One tint marks a channel as on and the other marks it off. The same pair is reused
      // wherever an icon is refreshed.
      this.icon1.setColorFilter(this.channel1On ? -1 : -7829368);
      view.findViewById(ViewIds.channel1Button).setOnClickListener(new android.view.View.OnClickListener() {
         public void onClick(View clicked) {
            // The click reads the flag at the moment of the tap. The flag only changes after the
            // send completes, so a second tap before that sends the same target state again.
            SwitchControlFragment.this.sendChannelCommand(1, !SwitchControlFragment.this.channel1On);
         }
      });
      if (this.switchDevice.getChannelCount2() == 2) {
         this.channel2On = this.switchDevice.isChannel2On();
         this.label2 = (TextView)view.findViewById(ViewIds.channel2Label);
         this.label2.setText(this.switchDevice.getChannel2Name());
         this.icon2 = (ImageView)view.findViewById(ViewIds.channel2Icon);
         this.icon2.setColorFilter(this.channel2On ? -1 : -7829368);
         view.findViewById(ViewIds.channel2Button).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View clicked) {
               SwitchControlFragment.this.sendChannelCommand(2, !SwitchControlFragment.this.channel2On);
            }
         });
      }

      // Four-channel layouts rebind channel 2 here as well, because the count == 2 branch above
      // does not run for them.
      if (this.switchDevice.getChannelCount2() == 4) {
         this.channel2On = this.switchDevice.isChannel2On();
         this.channel3On = this.switchDevice.isChannel3On();
         this.channel4On = this.switchDevice.isChannel4On();
         this.label2 = (TextView)view.findViewById(ViewIds.channel2Label);
         this.label3 = (TextView)view.findViewById(ViewIds.channel3Label);
         this.label4 = (TextView)view.findViewById(ViewIds.channel4Label);
         this.label2.setText(this.switchDevice.getChannel2Name());
         this.label3.setText(this.switchDevice.getChannel3Name());
         this.label4.setText(this.switchDevice.getChannel4Name());
         this.icon2 = (ImageView)view.findViewById(ViewIds.channel2Icon);
         this.icon3 = (ImageView)view.findViewById(ViewIds.channel3Icon);
         this.icon4 = (ImageView)view.findViewById(ViewIds.channel4Icon);
         this.icon2.setColorFilter(this.channel2On ? -1 : -7829368);
         this.icon3.setColorFilter(this.channel3On ? -1 : -7829368);
         this.icon4.setColorFilter(this.channel4On ? -1 : -7829368);
         view.findViewById(ViewIds.channel2Button).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View clicked) {
               SwitchControlFragment.this.sendChannelCommand(2, !SwitchControlFragment.this.channel2On);
            }
         });
         view.findViewById(ViewIds.channel3Button).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View clicked) {
               SwitchControlFragment.this.sendChannelCommand(3, !SwitchControlFragment.this.channel3On);
            }
         });
         view.findViewById(ViewIds.channel4Button).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View clicked) {
               SwitchControlFragment.this.sendChannelCommand(4, !SwitchControlFragment.this.channel4On);
            }
         });
      }

   }

   /**
    * Sends the target state to the local and the remote device lists as two separate command
    * builders, sharing one loading dialog and one completion callback.
    */
   private void sendChannelCommand(final int channel, final boolean on) {
      final ArrayList primaryDevices = this.getTabActivity().getLocalDeviceInfos();
      final ArrayList secondaryDevices = this.getTabActivity().getRemoteDeviceInfos();
      SwitchCommandBuilder primaryCommand = new SwitchCommandBuilder(primaryDevices, channel, on);
      SwitchCommandBuilder secondaryCommand = new SwitchCommandBuilder(secondaryDevices, channel, on);
      // The loading dialog is shown before the send starts and is closed only at the end of
      // onDone.
      this.getTabActivity().updateLoadingDialog(this.getString(StringIds.loadingMessage));
      this.getTabActivity().sendCommandsAsync(primaryCommand, secondaryCommand, new ActivityBase.DoneCallback() {
         public void onDone() {
            // Example: channel 1 is on and the user taps it. The tap sends (1, false), so this
            // sets channel1On to false and re-tints icon1 as off. Every device below then receives
            // (false, channel2On, channel3On, channel4On).
            switch(channel) {
            case 1:
               SwitchControlFragment.this.channel1On = on;
               SwitchControlFragment.this.icon1.setColorFilter(SwitchControlFragment.this.channel1On ? -1 : -7829368);
               break;
            case 2:
               SwitchControlFragment.this.channel2On = on;
               SwitchControlFragment.this.icon2.setColorFilter(SwitchControlFragment.this.channel2On ? -1 : -7829368);
               break;
            case 3:
               SwitchControlFragment.this.channel3On = on;
               SwitchControlFragment.this.icon3.setColorFilter(SwitchControlFragment.this.channel3On ? -1 : -7829368);
               break;
            case 4:
               SwitchControlFragment.this.channel4On = on;
               SwitchControlFragment.this.icon4.setColorFilter(SwitchControlFragment.this.channel4On ? -1 : -7829368);
            }

            // Each device must be a SwitchDeviceInfo, because it is cast without a check. The full
            // set of four flags is written to both the set and the sync method.
            Iterator iterator = primaryDevices.iterator();

            while(iterator.hasNext()) {
               BaseDeviceInfo device = (BaseDeviceInfo)iterator.next();
               // Devices that have no state are skipped.
               if (device.getDeviceState() != null) {
                  ((SwitchDeviceInfo)device).setChannelStates(SwitchControlFragment.this.channel1On, SwitchControlFragment.this.channel2On, SwitchControlFragment.this.channel3On, SwitchControlFragment.this.channel4On);
                  ((SwitchDeviceInfo)device).syncChannelStates(SwitchControlFragment.this.channel1On, SwitchControlFragment.this.channel2On, SwitchControlFragment.this.channel3On, SwitchControlFragment.this.channel4On);
               }
            }

            // The remote list gets the same treatment as the local list, so both hold identical
            // channel states after a send.
            iterator = secondaryDevices.iterator();

            while(iterator.hasNext()) {
               BaseDeviceInfo device = (BaseDeviceInfo)iterator.next();
               if (device.getDeviceState() != null) {
                  ((SwitchDeviceInfo)device).setChannelStates(SwitchControlFragment.this.channel1On, SwitchControlFragment.this.channel2On, SwitchControlFragment.this.channel3On, SwitchControlFragment.this.channel4On);
                  ((SwitchDeviceInfo)device).syncChannelStates(SwitchControlFragment.this.channel1On, SwitchControlFragment.this.channel2On, SwitchControlFragment.this.channel3On, SwitchControlFragment.this.channel4On);
               }
            }

            // The dialog is dismissed only after both lists have been updated.
            SwitchControlFragment.this.getTabActivity().dismissLoadingDialog();
         }
      });
   }
}
