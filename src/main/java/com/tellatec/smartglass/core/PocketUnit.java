package com.tellatec.smartglass.core;

/**
 * A connected Pocket Unit, reported through TellatecConnection2.
 */
public abstract class PocketUnit {
}
