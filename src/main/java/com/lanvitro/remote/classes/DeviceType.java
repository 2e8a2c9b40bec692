/*
 * Declares the two device kinds, heating and immersion, matching the two parts held by DeviceInfo.
 */
package com.lanvitro.remote.classes;

public enum DeviceType {
    heating,
    immersion
}
