#!/bin/sh
# Stand-in for the device's file system layout: the app-data folder and chmod that the encoder install uses.
set -e
mkdir -p /data/data/global.smartalbum
mkdir -p /system/bin
[ -e /system/bin/chmod ] || ln -s "$(command -v chmod)" /system/bin/chmod
