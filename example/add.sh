#!/bin/sh
# Gibt für jede Eingabezeile die Summe ihrer Zahlen aus
while read -r line; do
  sum=0
  for n in $line; do sum=$((sum + n)); done
  echo "$sum"
done
