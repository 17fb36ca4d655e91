#!/usr/bin/env bash
# Starts the stand-ins on this machine unless they already answer: the panorama-project server
# (server.py, port 8090) and the 360° camera (CameraStandIn.java, port 8091). Logs go to target/,
# and the process ids of what this run starts to target/stand-ins.pid.
cd "$(dirname "$0")/.." && mkdir -p target && : > target/stand-ins.pid
up() { curl -s -o /dev/null -X POST "$1"; }
up http://127.0.0.1:8090/ || { nohup python3 stubs/server.py 8090 > target/server.log 2>&1 & echo $! >> target/stand-ins.pid; }
up http://127.0.0.1:8091/osc/state || { nohup java -Djava.awt.headless=true stubs/CameraStandIn.java 8091 > target/camera.log 2>&1 & echo $! >> target/stand-ins.pid; }
for i in $(seq 60); do
  up http://127.0.0.1:8090/ && up http://127.0.0.1:8091/osc/state && exit 0
  sleep 0.5
done
echo "the stand-ins did not start: see target/server.log and target/camera.log" >&2; exit 1
