package com.solrovik.tictactoe;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.net.InetAddress;

/**
 * Dialog for choosing how to play against another device: mode 1 is Bluetooth, mode 2 is network,
 * with an optional manually entered address for network play. OK stores the choices and returns
 * them as "mode", "manual" and "IP" extras. Cancel returns RESULT_CANCELED with no extras.
 */
public class MultiDialogActivity extends Activity {

    private SettingsStore settings;
    /**
     * Holds 99 until onCreate reads the stored mode. Any value other than 2 is treated as
     * Bluetooth when the views are set up, unless the device has no Bluetooth.
     */
    private int mode = 99;
    private boolean manual = false;
    private String ipAddress = "";

    public void onCancelTapped(View view){
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_multi_dialog);
            TextView txtMyIP = findViewById(R.id.txtMyIP);
            RadioButton radBluetooth = findViewById(R.id.radBluetooth);
            RadioButton radWiFi = findViewById(R.id.radWiFi);
            CheckBox chkManualIP = findViewById(R.id.chkManual);
            EditText txtOtherIP = findViewById(R.id.txtOtherIP);

            //Get my IP address to display
            AppUtils appUtils = new AppUtils();
            InetAddress inetAddress = appUtils.getLocalIpAddress();
            //A device without an IPv4 address, such as one using Bluetooth alone, shows none
            if(inetAddress != null) txtMyIP.setText(String.format(getResources().getString(R.string.myIP), inetAddress.getHostAddress()));

            //Store mode in the tags (1 = Bluetooth, 2 = network)
            radBluetooth.setTag(R.id.MODE, 1);
            radWiFi.setTag(R.id.MODE, 2);

            //Check for a bluetooth adapter and disable if necessary
            if(BluetoothAdapter.getDefaultAdapter() == null){
                radBluetooth.setEnabled(false);
            }

            //Populate
            settings = new SettingsStore(this);
            mode = settings.getMultimode();
            manual = settings.isManual();
            ipAddress = settings.getOtherIp();

            // The checkbox state must be restored before the mode is selected, because the network
            // branch below reads it to decide whether the address field is enabled.
            chkManualIP.setChecked(manual);
            txtOtherIP.setText(ipAddress);

            //Without Bluetooth only network play is possible
            if(!radBluetooth.isEnabled()) mode = 2;

            //If stored mode is network select it, otherwise default to Bluetooth
            if(mode == 2) {
                radWiFi.setChecked(true);
                // In network mode the checkbox is always usable. The address field is editable
                // only while manual entry is ticked.
                chkManualIP.setEnabled(true);
                if(chkManualIP.isChecked()) txtOtherIP.setEnabled(true);
            }
            else{
                //If BT is enabled check it
                if(radBluetooth.isEnabled()) radBluetooth.setChecked(true);
                else radWiFi.setChecked(true);
            }

            //Ensure keyboard hidden
            View vw = getCurrentFocus();
            if(vw != null) vw.clearFocus();

        }
        catch(Exception ex){
            // Any failure is only logged. The steps after the failing one are skipped, so those
            // views keep their layout defaults.
            Log.d("MULTIDIALOG", ex.toString());
        }
    }

    public void onManualTapped(View view){
        CheckBox chkManual = (CheckBox)view;
        EditText txtOtherAddr = findViewById(R.id.txtOtherIP);

        txtOtherAddr.setEnabled(chkManual.isChecked());
        manual = chkManual.isChecked();
    }

    public void onModeTapped(View view){
        RadioButton radMultiMode = (RadioButton)view;
        CheckBox chkManual = findViewById(R.id.chkManual);
        EditText txtOtherIP = findViewById(R.id.txtOtherIP);

        //Client mode can be determined by the button's tag
        mode = (int)radMultiMode.getTag(R.id.MODE);

        boolean enable = false;

        if(mode == 2) {
            chkManual.setEnabled(true);
            enable = chkManual.isChecked();
        }
        else chkManual.setEnabled(false);

        // Outside network mode the address field is always disabled, whatever the checkbox says.
        txtOtherIP.setEnabled(enable);
    }

    public void onOKTapped(View view){
        EditText txtOtherIP = findViewById(R.id.txtOtherIP);

        //Set variables
        settings.setOtherIp(txtOtherIP.getText().toString());
        settings.setManual(manual);
        settings.setMultimode(mode);
        //Persist
        settings.save();

        //Set up intent to return mode, manual and IP values
        Intent returnIntent = new Intent();

        returnIntent.putExtra("mode", mode);
        returnIntent.putExtra("manual", manual);
        returnIntent.putExtra("IP", txtOtherIP.getText().toString());
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
