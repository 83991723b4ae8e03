/*
 * A thin wrapper over the app's step object that exposes its map id and text and hands back the
 * wrapped step for drawing.
 */
package com.valrorio.meridian.maps.directions;

import meridian.routing.RouteStep2;

/**
 * One step of a route, over the app's {@link RouteStep2}: its map, its text and its path.
 */
public class RouteStep {
    private final RouteStep2 step;

    public RouteStep(RouteStep2 step) {
        this.step = step;
    }

    /** The app's form of the step (nodes, path, bounds). */
    public RouteStep2 getStep() {
        return step;
    }

    public String getMapKey() {
        // For steps built by Route.fromJson this is never null, because steps without a map id are
        // filtered out there.
        return step.getMapId();
    }

    public String getText() {
        return step.text;
    }
}
