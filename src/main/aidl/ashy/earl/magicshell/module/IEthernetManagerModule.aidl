package ashy.earl.magicshell.module;

import ashy.earl.magicshell.data.ethernet.EthernetConfig;
import ashy.earl.magicshell.module.IEthernetServiceListener;

/** Module "ethernet": the wired network's configuration and state. */
interface IEthernetManagerModule {
    void addListener(IEthernetServiceListener listener, int flags);
    EthernetConfig getConfig();
    void setConfig(in EthernetConfig config);
    boolean isConnected();
    int getSpeed();
    boolean isEnabled();
}
