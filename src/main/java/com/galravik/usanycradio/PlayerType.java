package com.galravik.usanycradio;

// How a station plays its tracks
public enum PlayerType {
    STREAM
}
