/*
 * An immutable pairing of a tag and an optional feature. forTag starts with no feature, and
 * andFeature returns a new logger, leaving the original unchanged.
 */
package com.valrorio.meridian.log;

/**
 * A tagged logger; the SDK names the logger by tag and feature.
 */
public final class MeridianLogger
{
    private final String tag;
    private final MeridianLogger$Feature feature;

    private MeridianLogger(String tag, MeridianLogger$Feature feature)
    {
        this.tag = tag;
        this.feature = feature;
    }

    public static MeridianLogger forTag(String tag)
    {
        return new MeridianLogger(tag, null);
    }

    public MeridianLogger andFeature(MeridianLogger$Feature feature)
    {
        return new MeridianLogger(tag, feature);
    }

}
