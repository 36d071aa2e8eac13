#!/bin/sh
# The demo service: greets $who (the service's option), keeping the greeting in hello.txt of
# the spooler the service runs in.
greeting="Hello, ${who:-world}!"
printf '%s\n' "$greeting" > hello.txt
printf '%s\n' "$greeting"
