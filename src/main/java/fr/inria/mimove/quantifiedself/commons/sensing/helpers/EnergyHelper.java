/*
 * Broadcast receiver that logs whether a battery-status broadcast reports charging; getInstance
 * gives one shared instance to register.
 */
package fr.inria.mimove.quantifiedself.commons.sensing.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

public class EnergyHelper extends BroadcastReceiver {
    
    private static final String Tag = "EnergyHelper";
    private static EnergyHelper instance;

    public static EnergyHelper getInstance(){
        if(instance==null)
                instance = new EnergyHelper();
        return instance;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(Tag, "Battery status change");
        // A missing status extra gives -1, which counts as not charging; a FULL status counts as
        // charging along with CHARGING.
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL);
        if(isCharging){
            Log.d(Tag, "Battery charging");
        }else{
            Log.d(Tag, "Battery NOT charging");
        }
        
    }
}
