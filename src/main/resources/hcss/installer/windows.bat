@echo off
rem Usage: _launch.bat program mainclass [arguments...]
rem Runs hcss.Launcher from the launcher.jar in this directory.
"${java.home}\bin\java" -cp "%~dp0launcher.jar" hcss.Launcher %*
