package ashy.earl.player_normal;

oneway interface IHdmiCallback {
    void onStateChanged(int state);
}
