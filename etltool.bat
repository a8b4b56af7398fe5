@echo off
rem Runs the EtlTool load of this folder; the scheduled task made by the window's Run starts it.
rem Copy etltool.jar beside this file, in the data folder that holds control_file.xml.
cd /d "%~dp0"
java -jar "%~dp0etltool.jar" "%~dp0control_file.xml"
