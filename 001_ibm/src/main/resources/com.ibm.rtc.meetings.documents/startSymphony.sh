#!/bin/sh
# Starts the office process for local document conversion (UNO on 127.0.0.1:8101).
SymphonyInstallPath/program/soffice --headless --norestore "--accept=socket,host=127.0.0.1,port=8101;urp;StarOffice.ServiceManager" &
