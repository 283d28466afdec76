/*
 * Hosts WhiteboardRecordFragment in a window without a title, passing it a DIALOG flag, and
 * refreshes the widget named by the launching intent's appWidgetId and wsize extras when the
 * activity is destroyed.
 */
package com.pelritix.whiteboardpro;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class DialogActivity extends FragmentActivity {
    private WhiteboardRecordFragment WAF;
    private int wid;
    private int wsize;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(1);
        setContentView(R.layout.dialog_activity);
        Bundle extras = getIntent().getExtras();
        this.wid = extras.getInt("appWidgetId", 0);
        this.wsize = extras.getInt("com.pelritix.whiteboardpro.wsize");
        Bundle b = new Bundle();
        b.putBoolean("com.pelritix.whiteboardpro.DIALOG", true);
        FragmentManager fragmentManager = getSupportFragmentManager();
        this.WAF = (WhiteboardRecordFragment) fragmentManager.findFragmentById(R.id.dialog_fragment);
        // After a recreation the fragment manager already holds the fragment, so a new one is
        // added only when none is found.
        if (this.WAF == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            this.WAF = new WhiteboardRecordFragment();
            this.WAF.setArguments(b);
            fragmentTransaction.add(R.id.dialog_fragment, this.WAF);
            fragmentTransaction.commit();
        }
        // The result is set to RESULT_OK as soon as the activity is created.
        setResult(-1);
    }

    public WhiteboardRecordFragment getWAF() {
        return this.WAF;
    }

    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, pushing changes to the widget; wid falls back to 0 when the extra
        // is absent.
        WhiteboardUtils.updateWidgets(this, this.wid, this.wsize);
    }
}
