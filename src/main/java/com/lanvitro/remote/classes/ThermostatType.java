/*
 * Lists the three kinds of thermostat that a heating zone can report.
 */
package com.lanvitro.remote.classes;

public enum ThermostatType {
    internal,
    remote,
    cylinder
}
