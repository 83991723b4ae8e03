/*
 * A horizontal step pager that keeps a route and a step index and redraws its text and buttons
 * from them after every change. Button clicks go through changeStep, which moves the step and then
 * notifies the listener. setRoute and setStepIndex are for the owner and never notify. Tapping the
 * step text reports a directions-button click instead of moving the step.
 */
package com.valrorio.meridian.maps.directions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The step pager shown in directions mode: previous and next buttons around the current step's
 * text, and a button that reports a directions click.
 */
public class DirectionsControl extends LinearLayout {
    private final Button previousButton;
    private final Button nextButton;
    private final TextView stepText;
    private DirectionsControlListener listener;
    private Route route;
    /**
     * Starts at -1, so nothing is shown and both buttons stay disabled until a route and an index
     * are set.
     */
    private int stepIndex = -1;

    public DirectionsControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        previousButton = new Button(context);
        previousButton.setText("\u2039");
        previousButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is not checked here; changeStep ignores moves below 0, so pressing
                // previous on the first step does nothing.
                changeStep(stepIndex - 1);
            }
        });
        stepText = new TextView(context);
        stepText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; with none set, taps on the text are dropped.
                if (listener != null) listener.onDirectionsButtonClick();
            }
        });
        nextButton = new Button(context);
        nextButton.setText("\u203A");
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeStep(stepIndex + 1);
            }
        });
        addView(previousButton);
        // A zero width with weight 1 gives the text all the room the two buttons leave.
        addView(stepText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(nextButton);
    }

    public void setListener(DirectionsControlListener listener) {
        this.listener = listener;
    }

    public void setRoute(Route route) {
        this.route = route;
        update();
    }

    /** -1 means the shown step is not part of the route: no text, both buttons off. */
    public void setStepIndex(int index) {
        stepIndex = index;
        update();
    }

    private void changeStep(int index) {
        // Out-of-range indexes, a missing route and re-selecting the current step are all ignored,
        // so the listener only hears real moves.
        if (route != null && index >= 0 && index < route.getSteps().size() && index != stepIndex) {
            setStepIndex(index);
            // The view is updated before the listener runs, so the listener already sees the new
            // step displayed.
            if (listener != null) listener.onDirectionsStepChanged(index);
        }
    }

    private void update() {
        int count = route == null ? 0 : route.getSteps().size();
        // For example, with 3 steps and index 2 the text shows step 2, previous is enabled and
        // next is disabled because 2 equals count - 1.
        boolean valid = stepIndex >= 0 && stepIndex < count;
        stepText.setText(valid ? route.getSteps().get(stepIndex).getText() : "");
        previousButton.setEnabled(valid && stepIndex > 0);
        nextButton.setEnabled(valid && stepIndex < count - 1);
    }

    public interface DirectionsControlListener {
        void onDirectionsButtonClick();

        void onDirectionsStepChanged(int newIndex);
    }
}
