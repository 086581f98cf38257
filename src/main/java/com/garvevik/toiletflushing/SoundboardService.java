package com.garvevik.toiletflushing;

/** The player service that the soundboard screens bind; it plays as AudioService does. */
public class SoundboardService extends AudioService {
}
