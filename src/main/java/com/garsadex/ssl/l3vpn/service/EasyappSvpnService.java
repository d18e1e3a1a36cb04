/*
 * Runs the Android VpnService that hosts the tunnel, forwarding each lifecycle callback to the
 * VpnServiceManager singleton. On start it hands over a TunnelManager bound to this service,
 * together with the launch mode and login state read from the start intent. The manager side then
 * calls openTunnel, which fills a VpnService.Builder from a TunConfig (address, MTU, session, DNS
 * servers, routes, allowed apps) and establishes the tun descriptor, and protect, which keeps
 * sockets outside the VPN. RouteUtil turns each start-end address range into aligned CIDR routes.
 * onCreate must run first, because the other callbacks use the two fields it sets.
 */
package com.garsadex.ssl.l3vpn.service;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Pair;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.utils.IOUtils;

import java.net.Socket;
import java.util.List;

public class EasyappSvpnService extends VpnService {

    private static final String TAG = "TunnelService";
    static final String LAUNCH_TYPE_KEY = "vpnservice.launch.nettype";
    static final String LOGIN_STATE_KEY = "vpnservice.launch.loginstate";

    private VpnServiceManager mVpnManager;
    private IManager mTunManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.info(TAG, "VpnService onCreate.");
        mVpnManager = VpnServiceManager.getInstance();
        mTunManager = new TunnelManager(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Log.info(TAG, "VpnService onStartCommand, TunnelService start." + Log.getTimestamp());
        // START_STICKY lets Android recreate the service after it is killed, and such a restart
        // brings a null intent, which is only logged and not forwarded to the manager.
        if (intent == null) {
            Log.info(TAG, "VpnService onStartCommand, TunnelService start. intent is null");
        } else {
            mVpnManager.onServiceStart(mTunManager, getLaunchMode(intent), getLoginState(intent));
        }
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        super.onRevoke();

        Log.info(TAG, "VpnService onRevoke, TunnelService permission already revoke.");
        // Revocation is forwarded together with the tunnel manager; the service itself does not
        // close the descriptor here.
        mVpnManager.onServiceRevoke(mTunManager);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.info(TAG, "VpnService onDestroy, TunnelService stop.");
        mVpnManager.onServiceStop();
        mTunManager = null;
    }

    private LaunchMode getLaunchMode(Intent intent) {
        // A missing extra gives -1, which is passed to valueOf like any other value; getLoginState
        // does the same.
        int launchModeVal = intent.getIntExtra(LAUNCH_TYPE_KEY, -1);
        return LaunchMode.valueOf(launchModeVal);
    }

    private LoginState getLoginState(Intent intent) {
        int loginStateVal = intent.getIntExtra(LOGIN_STATE_KEY, -1);
        return LoginState.valueOf(loginStateVal);
    }

    /**
     * add Route Util
     */
    private static class RouteUtil {
        private static final String TAG = "RouteUtil";
        /**
         * SUBNETMASK[i] is the block size 2^i, from 1 up to 2^28, and SUBNETMASK_LEN[i] is the
         * matching prefix length 32 - i, so one step adds at most a /4 covering 2^28 addresses.
         */
        private static final long[] SUBNETMASK = { 1L, 2L, 4L, 8L, 16L, 32L, 64L, 128L, 256L, 512L, 1024L, 2048L,
                4096L, 8192L, 16384L, 32768L, 65536L, 131072L, 262144L, 524288L, 1048576L, 2097152L, 4194304L,
                8388608L, 16777216L, 33554432L, 67108864L, 134217728L, 268435456L };
        private static final int[] SUBNETMASK_LEN = { 32, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20, 19, 18, 17,
                16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4 };
        private static final int INVALID_HOST = -100;

        private VpnService.Builder mBuilder;

        public RouteUtil(VpnService.Builder builder) {
            mBuilder = builder;
        }

        public void addRoute(String host) throws IllegalArgumentException {
            addRoute(host, host);
        }

        /**
         * Failures of addDnsServer are logged and swallowed, so addRoutes still goes on to add the
         * route for the same server.
         */
        public void addDnsRoute(String host) {
            try {
                mBuilder.addDnsServer(host);
            } catch (Exception e) {
                Log.error(TAG, "add Dns Server failed, address is " + host);
            }
        }

        /**
         * Rejects the pair with IllegalArgumentException when either end equals INVALID_HOST or
         * the range runs backwards; an equal start and end is one address and becomes a /32.
         */
        public void addRoute(String startHost, String endHost) throws IllegalArgumentException {

            long startIp, endIp;
            startIp = IPRcManager.ipToLong(startHost);
            endIp = IPRcManager.ipToLong(endHost);

            if ((startIp == INVALID_HOST) || (endIp == INVALID_HOST) || startIp > endIp) {
                throw  new IllegalArgumentException("Invalid host, start = " + startIp + ",end = " + endIp);
            }
            addRoute(startIp, endIp, mBuilder);
        }

        /**
         * Covers start to end greedily from the low end: each step takes the largest block 2^i
         * that is aligned at currentHost and no larger than the addresses left. Because block size
         * 1 always qualifies, every pass advances and the loop ends. Example for hosts 4 to 11,
         * residue 8: 4 divides by 4 but not by 8, so a /30 covers 4-7; at 8 the block of 8 is too
         * big for the 4 left, so a /30 covers 8-11 and currentHost becomes 12.
         */
        private  void addRoute(long start, long end, VpnService.Builder vpnBuilder) {
            long currentHost = start;
            long residueHost;

            if (end == -1L) {
                end -= 1L;
            }

            residueHost = end - currentHost + 1L;

            while (currentHost <= end) {
                // An odd address is aligned only to a block of 1, so it takes a /32 directly, the
                // same choice the loop below would make.
                if ((currentHost % 2L) == 1L) {
                    String ipAddress = IPRcManager.makeIpStr(currentHost);
                    try {
                        Log.debug(TAG, "add route,host: " + ipAddress + ", subnetmask: " + 32);
                        vpnBuilder.addRoute(ipAddress, 32);
                    } catch (IllegalArgumentException e) {
                        Log.error(TAG, "add route failed, invalid argument, host = " + ipAddress);
                    }
                    currentHost += 1;
                    residueHost -= 1;
                    continue;
                }
                for (int i = SUBNETMASK.length - 1; i >= 0; i--) {
                    if (((currentHost % SUBNETMASK[i]) == 0L) && (SUBNETMASK[i] <= residueHost)) {
                        String ipAddress = IPRcManager.makeIpStr(currentHost);
                        try {
                            Log.debug(TAG, "add route,host: " + ipAddress + ", subnetmask: " + SUBNETMASK_LEN[i]);
                            vpnBuilder.addRoute(ipAddress, SUBNETMASK_LEN[i]);
                        } catch (IllegalArgumentException e) {
                            Log.error(TAG, "add route failed, invalid host = " + ipAddress + ",submasklen = "
                                    + SUBNETMASK_LEN[i]);
                        }
                        // The cursor and residue advance even when addRoute threw, so a rejected
                        // block is skipped rather than retried.
                        currentHost += SUBNETMASK[i];
                        residueHost -= SUBNETMASK[i];
                        break;
                    }
                }
            }
        }
    }

    /**
     * 隧道管理
     */
    public static final class TunnelManager implements IManager {

        private ParcelFileDescriptor mDescriptor;
        private VpnService mService;

        public TunnelManager(VpnService service) {
            mService = service;
            mDescriptor = null;
        }

        @Override
        public ParcelFileDescriptor openTunnel(TunConfig config) {
            Log.info(TAG, "openTunnel begin..." + Log.getTimestamp());
            if (config == null || !config.isValid()) {
                throw new IllegalArgumentException(" config is " + config);
            }

            // Any earlier tunnel is closed first, so this manager holds at most one descriptor.
            closeTunnel();

            try {
                Builder builder = mService.new Builder();
                setupConfig(builder, config);
                // establish returns null when the app is not prepared for VPN use, and that null
                // is returned as is.
                mDescriptor = builder.establish();

            } catch (Exception e) {
                Log.error(TAG, "openTunnel failed, config is " + config.toString());
                e.printStackTrace();
                // On failure mDescriptor stays null, since closeTunnel cleared it, so the caller
                // gets null after a disconnected status event has been sent.
                VpnServiceManager.getInstance().dispatchVpnStatusChangedEvent(VpnStatus.VPN_STATUS_DISCONNECTED.intValue(), 32);
            }

            Log.info(TAG, "openTunnel end..." + Log.getTimestamp());
            return mDescriptor;
        }

        @Override
        public boolean protect(int socket) {
            // Protecting a socket makes its traffic bypass the tunnel and use the underlying
            // network; false means the service could not protect it.
            return mService.protect(socket);
        }

        @Override
        public boolean protect(Socket socket) {
            return mService.protect(socket);
        }

        @Override
        public void closeTunnel() {
            IOUtils.closeQuietly(mDescriptor);
            mDescriptor = null;
            Log.info(TAG, "opt_l3vpn_close_tunnel");
        }

        private void setupConfig(Builder builder, TunConfig config) {
            // The virtual IP is added as a single /32 address; routes come only from the DNS
            // servers and ranges added next.
            builder.addAddress(config.virIp, 32);
            builder.setMtu(config.mtu);
            builder.setSession(config.description);
            addRoutes(builder, config);

            addAllowedApplications(builder, config);
        }

        private void addRoutes(Builder builder, TunConfig tunConfig) {
            // An invalid host is logged and skipped, and the DNS and route entries after it are
            // still added.
            // 用于路由算法
            RouteUtil util = new RouteUtil(builder);
            List<String> dnsServers = tunConfig.dnsServer;
            if (dnsServers != null) {
                // 下发dns路由
                int dnsNum = dnsServers.size();
                for (int i = 0; i < dnsNum; ++i) {
                    if (!TextUtils.equals(dnsServers.get(i), "0.0.0.0")) {
                        try {
                            util.addDnsRoute(dnsServers.get(i));
                            util.addRoute(dnsServers.get(i));
                        } catch (IllegalArgumentException e) {
                            Log.error(TAG, "setupConfig failed, invalid host.");
                            e.printStackTrace();
                        }
                    }
                }
            }
            List<Pair<String, String>> routes = tunConfig.routes;
            if (routes != null) {
                for (int i = 0; i < routes.size(); i++) {
                    Pair<String, String> route = routes.get(i);
                    try {
                        // Each pair is an inclusive start-end range, split by RouteUtil into CIDR
                        // routes.
                        util.addRoute(route.first, route.second);
                    } catch (IllegalArgumentException e) {
                        Log.error(TAG, "setupConfig failed, invalid host.");
                        e.printStackTrace();
                    }
                }
            }
        }

        private void addAllowedApplications(Builder builder, TunConfig tunConfig) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                List<String> whitelistApps = tunConfig.whiteList;
                // With no allowed applications added, Android sends the traffic of every app
                // through the VPN.
                if (whitelistApps == null || whitelistApps.size() == 0) {
                    Log.error(TAG, "whitelistApps is empty!");
                    return;
                }
                // 逐条添加白名单应用
                int appCount = whitelistApps.size();
                for (int i = 0; i < appCount; i++) {
                    String whitelistApp = whitelistApps.get(i);

                    // An unknown package throws NameNotFoundException. It is logged and skipped,
                    // and the packages after it are still added.
                    try {
                        builder.addAllowedApplication(whitelistApp);
                        Log.info(TAG, "add whitelistApp: " + whitelistApp);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.error(TAG, "addAllowedApplications failed, invalid host.");
                        e.printStackTrace();
                    }
                }
            } else {
                Log.error(TAG, "addallowedApplication is not support," +
                        "for android version is lowwer than 5.0 ");
            }
        }

        /**
         * Excludes each listed package from the VPN. Unlike the allowed list, an empty list passes
         * the check and adds nothing, and only null is logged.
         */
        private void addDisAllowedApplications(Builder builder, TunConfig tunConfig) {
            // Same API 21 requirement. An unknown package is skipped, as in the allowed list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                List<String> blacklistApps = tunConfig.blackList;
                if (blacklistApps == null) {
                    Log.error(TAG, "blackListApps is null!!");
                    return;
                }
                // 逐条添加黑名单应用
                int appCount = blacklistApps.size();
                for (int i = 0; i < appCount; i++) {
                    String blacklistApp = blacklistApps.get(i);

                    try {
                        builder.addDisallowedApplication(blacklistApp);
                        Log.info(TAG, " add blacklistApp: " + blacklistApp);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.error(TAG, "addDisAllowedApplications failed, invalid host.");
                        e.printStackTrace();
                    }
                }
            } else {
                Log.error(TAG, "adddisallowedApplication is not support," +
                        "for android version is lowwer than 5.0 ");
            }
        }

    }

    public interface IManager {
        /**
         * 打开一条tun虚拟网卡。
         *
         * @return 虚拟网卡fd。
         */
        ParcelFileDescriptor openTunnel(TunConfig config);

        /**
         * protect建立隧道用的socket
         *
         * @param fd 套接字文件描述符。
         */
        boolean protect(int fd);

        boolean protect(Socket socket);

        /**
         * 关闭之前打开的tun虚拟网卡。
         */
        void closeTunnel();
    }

    /**
     * Lifecycle callbacks with the same shape as the calls this service makes on VpnServiceManager
     * from onStartCommand, onDestroy and onRevoke.
     */
    public interface ICallback {
        /**
         * 当service已启动后调用该接口。
         */
        void onServiceStart(IManager manager, LaunchMode launchType,LoginState loginState);

        /**
         * 当service成功停止后调用该接口
         */
        void onServiceStop();

        /**
         * 当service的VPN权限被撤销（如被其他VPN抢占）时调用该接口。
         */
        void onServiceRevoke(IManager manager);
    }
}
