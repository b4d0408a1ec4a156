@echo off
rem Starts the sample server in the foreground.
set SERVER_HOME=..
set CLASS_PATH=%SERVER_HOME%\lib\*
set JAVA_OPTS=-Xmx1024m
java %JAVA_OPTS% -cp "%CLASS_PATH%" com.calvodex.servicedesk.Server
