package ashy.earl.magicshell.module;

oneway interface IEthernetServiceListener {
    void onEthernetStateChanged(boolean inserted);
    void onLinkStateChanged(boolean connected);
    void onCableChanged(boolean available);
    void onErrorChanged(int state);
}
