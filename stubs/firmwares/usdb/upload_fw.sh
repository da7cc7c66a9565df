#!/bin/sh
# Stand-in for the USDB (Lantronix) firmware upload script the plug-in runs with the device's address: it reports
# its progress the way the real one does ("__#<percent>" lines) and uploads nothing.
echo "Uploading firmware to $1"
for p in 20 40 60 80 100; do
    echo "__#$p"
done
echo "Upload finished"
