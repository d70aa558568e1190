/*
 * Holds one accelerometer sample, with its three axes and its time, for code in the same package.
 */
package com.lanveria.engine.device;

/**
 * One accelerometer sample in g, turned with the screen; timestamp in seconds from the first one.
 */
class AccelerometerData {
    float x;
    float y;
    float z;
    double timestamp;
}
