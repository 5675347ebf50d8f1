#!/bin/sh
# Starts the office process for local document conversion (UNO on 127.0.0.1:8101) through the
# StartSymphony3 launcher, with the variables of UserHomeDir/symlin.ini set.
cd UserHomeDir
java -cp ConfigDir -Djava.library.path=ConfigDir com.ibm.symphony.internal.StartSymphony3 UserHomeDir/symlin.ini "SymphonyInstallPath/program/soffice --headless --norestore --accept=socket,host=127.0.0.1,port=8101;urp;StarOffice.ServiceManager" UserHomeDir &
