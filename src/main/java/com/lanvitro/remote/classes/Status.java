/*
 * Holds one status snapshot that groups heating status, immersion status, ESRI status and a list
 * of service errors. Heating and immersion parts can be replaced through setters after
 * construction. The ESRI part and the error list are final and fixed when the object is built. The
 * no-arg constructor leaves all four null, so each getter's result must be null-checked before
 * use.
 */
package com.lanvitro.remote.classes;

import com.lanvitro.remote.classes.esri.ESRIStatus;
import com.lanvitro.remote.classes.heating.HeatingStatus;
import com.lanvitro.remote.classes.immersion.ImmersionStatus;

import java.util.ArrayList;

public class Status {

    private HeatingStatus heatingStatus;
    private ImmersionStatus immersionStatus;
    private final ESRIStatus esriStatus;
    /**
     * Stored exactly as passed in, and the getter returns this same list, so any change a caller
     * makes to it is seen here.
     */
    private final ArrayList<ServiceError> serviceErrors;

    public Status() {
        heatingStatus = null;
        immersionStatus = null;
        esriStatus = null;
        serviceErrors = null;
    }

    public Status(HeatingStatus heatingStatus, ImmersionStatus immersionStatus, ESRIStatus esriStatus, ArrayList<ServiceError> serviceErrors) {
        this.heatingStatus = heatingStatus;
        this.immersionStatus = immersionStatus;
        this.esriStatus = esriStatus;
        this.serviceErrors = serviceErrors;
    }

    public HeatingStatus getHeatingStatus() {
        return heatingStatus;
    }

    public void setHeatingStatus(HeatingStatus heatingStatus) {
        this.heatingStatus = heatingStatus;
    }

    public ImmersionStatus getImmersionStatus() {
        return immersionStatus;
    }

    public void setImmersionStatus(ImmersionStatus immersionStatus) {
        this.immersionStatus = immersionStatus;
    }

    public ESRIStatus getEsriStatus() {
        return esriStatus;
    }

    public ArrayList<ServiceError> getServiceErrors() {
        return serviceErrors;
    }

}
