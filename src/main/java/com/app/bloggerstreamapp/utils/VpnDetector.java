/*
 * Blocks use of the app with a non-cancelable dialog while a VPN is detected and one of its
 * activities is in the foreground. startMonitoring registers lifecycle callbacks and builds a
 * polling runnable. onActivityResumed tracks the foreground activity and starts polling every
 * three seconds on the main-looper handler. onActivityPaused stops polling and closes the dialog.
 * Each poll compares Tools.isVpnConnectionDetected with isDialogShowing and shows or closes the
 * dialog only when they disagree.
 */
package com.app.bloggerstreamapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.app.bloggerstreamapp.R;

public class VpnDetector implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "VpnDetector";
    /**
     * Milliseconds between checks: 3000 means one check every three seconds.
     */
    private static final long CHECK_INTERVAL = 3000; // 3 segundos
    
    private Handler handler;
    private Runnable vpnCheckRunnable;
    private Activity currentActivity;
    private AlertDialog vpnDialog;
    /**
     * Stops each poll from creating the dialog again and tells a poll when the VPN has gone so the
     * dialog can be closed.
     */
    private boolean isDialogShowing = false;
    
    public VpnDetector() {
        // The main looper makes the checks and the dialog work run on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * Inicia el monitoreo de VPN
     */
    public void startMonitoring(Application application) {
        application.registerActivityLifecycleCallbacks(this);
        
        vpnCheckRunnable = new Runnable() {
            @Override
            public void run() {
                checkVpnStatus();
                // The runnable reposts itself, so polling continues until removeCallbacks in the
                // pause or resume handler.
                handler.postDelayed(this, CHECK_INTERVAL);
            }
        };
    }
    
    /**
     * Verifica el estado del VPN
     */
    private void checkVpnStatus() {
        // With no usable foreground activity the check is skipped, but the runnable still
        // reschedules.
        if (currentActivity == null || currentActivity.isFinishing()) {
            return;
        }
        
        boolean isVpnActive = Tools.isVpnConnectionDetected();
        
        // Only changes of state act: VPN on with the dialog already showing, or off with none,
        // does nothing.
        if (isVpnActive && !isDialogShowing) {
            Log.d(TAG, "⚠️ VPN detectado, mostrando diálogo");
            mostrarDialogoVpn();
        } else if (!isVpnActive && isDialogShowing) {
            Log.d(TAG, "✅ VPN desactivado, cerrando diálogo");
            cerrarDialogoVpn();
        }
    }
    
    /**
     * Muestra el diálogo bloqueante de VPN
     */
    private void mostrarDialogoVpn() {
        if (currentActivity == null || currentActivity.isFinishing()) {
            return;
        }
        
        try {
            // Ejecutar en UI thread
            currentActivity.runOnUiThread(() -> {
                if (vpnDialog != null && vpnDialog.isShowing()) {
                    return; // Ya está mostrándose
                }
                
                vpnDialog = new AlertDialog.Builder(currentActivity)
                        .setTitle(currentActivity.getString(R.string.vpn_detected))
                        .setMessage(currentActivity.getString(R.string.close_vpn))
                        .setCancelable(false)  // No se puede cerrar
                        .setPositiveButton(currentActivity.getString(R.string.dialog_option_ok), (dialog, which) -> {
                            // Verificar si realmente se desactivó
                            if (Tools.isVpnConnectionDetected()) {
                                // Si aún está activo, cerrar la app
                                if (currentActivity != null) {
                                    // The VPN is still on when OK is pressed, so finishAffinity
                                    // closes this activity and those below it in its task.
                                    currentActivity.finishAffinity();
                                }
                            } else {
                                // Si se desactivó, cerrar el diálogo
                                dialog.dismiss();
                                // Clearing the flag lets a later poll show the dialog again if the
                                // VPN comes back.
                                isDialogShowing = false;
                            }
                        })
                        .create();
                
                vpnDialog.show();
                isDialogShowing = true;
            });
            
        } catch (Exception e) {
            Log.e(TAG, "Error mostrando diálogo VPN: " + e.getMessage());
        }
    }
    
    /**
     * Cierra el diálogo de VPN
     */
    private void cerrarDialogoVpn() {
        try {
            if (vpnDialog != null && vpnDialog.isShowing()) {
                vpnDialog.dismiss();
            }
            // The reference is dropped so the next detection builds a dialog for the current
            // activity.
            vpnDialog = null;
            isDialogShowing = false;
        } catch (Exception e) {
            Log.e(TAG, "Error cerrando diálogo VPN: " + e.getMessage());
        }
    }
    
    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        
        // Reiniciar el chequeo
        handler.removeCallbacks(vpnCheckRunnable);
        // Removing before posting keeps a single polling chain, so two resumes do not double the
        // check rate. The post also runs a check at once.
        handler.post(vpnCheckRunnable);
        
        Log.d(TAG, "▶️ VPN Monitor activo en: " + activity.getClass().getSimpleName());
    }
    
    @Override
    public void onActivityPaused(Activity activity) {
        // Detener el chequeo cuando la activity se pausa
        handler.removeCallbacks(vpnCheckRunnable);
        
        // Si el diálogo está mostrándose, cerrarlo
        if (isDialogShowing) {
            // If the VPN is still on, the immediate check on the next resume shows the dialog
            // again.
            cerrarDialogoVpn();
        }
        
        Log.d(TAG, "⏸️ VPN Monitor pausado en: " + activity.getClass().getSimpleName());
    }
    
    @Override
    public void onActivityStopped(Activity activity) {
        // Limpiar referencia si la activity se detiene
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
    
    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
    
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    
    @Override
    public void onActivityStarted(Activity activity) {}
    
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
