#!/bin/sh
# Usage: _launch.sh program mainclass [arguments...]
# Runs hcss.Launcher from the launcher.jar in this directory.
bindir=`dirname "$0"`
exec "${java.home}/bin/java" -cp "${bindir}/launcher.jar" hcss.Launcher "$@"
