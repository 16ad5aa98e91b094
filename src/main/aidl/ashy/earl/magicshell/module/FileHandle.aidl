package ashy.earl.magicshell.module;

parcelable FileHandle;
