/*
 * Lists the feature tags a MeridianLogger can carry; MAPS is the only one.
 */
package com.valrorio.meridian.log;

/**
 * Areas of the SDK a logger can be tagged with.
 */
public enum MeridianLogger$Feature
{
    MAPS
}
