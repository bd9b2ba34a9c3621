package dev.jalrivex.highlandsranch
