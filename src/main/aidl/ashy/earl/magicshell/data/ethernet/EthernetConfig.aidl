package ashy.earl.magicshell.data.ethernet;

parcelable EthernetConfig;
