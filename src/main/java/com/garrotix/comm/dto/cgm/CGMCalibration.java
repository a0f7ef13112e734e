package com.garrotix.comm.dto.cgm;

/** TODO */
public class CGMCalibration {
}
