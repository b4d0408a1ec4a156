#!/bin/sh
# Starts the sample server in the foreground.
SERVER_HOME=..
CLASS_PATH="$SERVER_HOME/lib/*"
JAVA_OPTS="-Xmx1024m"
exec java $JAVA_OPTS -cp "$CLASS_PATH" com.calvodex.servicedesk.Server
