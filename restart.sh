#!/usr/bin/env bash
# Run by POST /restart as "nohup bash ./restart.sh" in the service's working directory (the
# project root), its output going to restart-log.txt: stops the service that started this script,
# waits for it to end, then starts it again the way the README does.
service=$PPID
kill "$service"
while kill -0 "$service" 2>/dev/null; do
    sleep 1
done
exec java -jar target/imbalance-trader.jar
