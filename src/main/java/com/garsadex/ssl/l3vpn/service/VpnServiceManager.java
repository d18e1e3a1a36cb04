/*
 * Process-wide singleton that starts and stops EasyappSvpnService through intents and, as the
 * service's ICallback, records what the service reports. When the service calls onServiceStart, it
 * stores the tunnel manager, launch mode and login state. getTunnelManager then returns non-null
 * until onServiceStop clears it. Status events go from dispatchVpnStatusChangedEvent to every
 * registered listener in the order they were added. A revoke both closes the tunnel and sends a
 * DISCONNECTED event.
 */
package com.garsadex.ssl.l3vpn.service;

import android.content.Context;
import android.content.Intent;

import com.garsadex.bugreport.logger.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts and stops EasyappSvpnService, and hands the app the tunnel manager of the running
 * service.
 */
public final class VpnServiceManager implements EasyappSvpnService.ICallback {

    private static final String TAG = "VpnServiceManager";
    private static final VpnServiceManager INSTANCE = new VpnServiceManager();

    /**
     * Hears the VPN's status changes.
     */
    public interface VpnStatusListener {
        void onVpnStatusChanged(int status, int errorCode);
    }

    /**
     * Copy-on-write, so dispatch walks a snapshot: a listener may add or remove listeners during
     * its callback without a ConcurrentModificationException. Adding the same listener twice makes
     * it fire twice.
     */
    private final List<VpnStatusListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a manager written by a service callback is seen by callers on other threads. It
     * is null before the first onServiceStart and after onServiceStop.
     */
    private volatile EasyappSvpnService.IManager mTunManager;
    private volatile LaunchMode mLaunchMode = LaunchMode.UNKNOWN;
    private volatile LoginState mLoginState = LoginState.UNKNOWN;

    private VpnServiceManager() {
    }

    public static VpnServiceManager getInstance() {
        return INSTANCE;
    }

    public void startVpnService(Context context, LaunchMode launchMode, LoginState loginState) {
        Intent intent = new Intent(context, EasyappSvpnService.class);
        // Both enums travel as int codes. LaunchMode.valueOf and LoginState.valueOf map them back
        // and turn any unknown code into UNKNOWN.
        intent.putExtra(EasyappSvpnService.LAUNCH_TYPE_KEY, launchMode.intValue());
        intent.putExtra(EasyappSvpnService.LOGIN_STATE_KEY, loginState.intValue());
        Log.info(TAG, "startVpnService, launchMode = " + launchMode + ", loginState = " + loginState);
        context.startService(intent);
    }

    public void stopVpnService(Context context) {
        Log.info(TAG, "stopVpnService");
        context.stopService(new Intent(context, EasyappSvpnService.class));
    }

    /**
     * The running service's tunnel manager, or null while no service runs.
     */
    public EasyappSvpnService.IManager getTunnelManager() {
        return mTunManager;
    }

    public LaunchMode getLaunchMode() {
        return mLaunchMode;
    }

    public LoginState getLoginState() {
        return mLoginState;
    }

    public void addVpnStatusListener(VpnStatusListener listener) {
        mListeners.add(listener);
    }

    public void removeVpnStatusListener(VpnStatusListener listener) {
        mListeners.remove(listener);
    }

    public void dispatchVpnStatusChangedEvent(int status, int errorCode) {
        Log.info(TAG, "vpn status changed, status = " + status + ", errorCode = " + errorCode);
        for (VpnStatusListener listener : mListeners) {
            listener.onVpnStatusChanged(status, errorCode);
        }
    }

    @Override
    public void onServiceStart(EasyappSvpnService.IManager manager, LaunchMode launchType, LoginState loginState) {
        mTunManager = manager;
        mLaunchMode = launchType;
        mLoginState = loginState;
    }

    @Override
    public void onServiceStop() {
        // Only the manager is cleared; getLaunchMode and getLoginState keep returning the last
        // values reported.
        mTunManager = null;
    }

    @Override
    public void onServiceRevoke(EasyappSvpnService.IManager manager) {
        // The tunnel is closed before listeners are told. By the time they receive DISCONNECTED
        // with error code 0, the tunnel is already down.
        manager.closeTunnel();
        dispatchVpnStatusChangedEvent(VpnStatus.VPN_STATUS_DISCONNECTED.intValue(), 0);
    }
}
